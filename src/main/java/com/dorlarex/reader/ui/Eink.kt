package com.dorlarex.reader.ui

import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat

/**
 * E-ink design helpers shared by the panels. Pure black/white, no shadows, no animation:
 * a SELECTED control is blacked out (2dp border stays).
 */
internal object Eink {
    /**
     * applyDimension gives a float and toInt truncates, so 6dp at density 1.3 is 7.8 and becomes
     * 7px.
     */
    fun dp(ctx: Context, v: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics).toInt()

    /** B&W framed button: idle = white fill + black text; the caller flips text/fill per state. */
    fun button(ctx: Context, label: String, onClick: (View) -> Unit) = Button(ctx).apply {
        text = label; isAllCaps = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        // Tap target = the button BOX: at least MIN_TOUCH_DP in both directions.
        minWidth = dp(ctx, MIN_TOUCH_DP.toFloat())
        minHeight = dp(ctx, MIN_TOUCH_DP.toFloat())
        val pad = dp(ctx, 12f)
        setPadding(pad, dp(ctx, 6f), pad, dp(ctx, 6f))
        stateListAnimator = null; elevation = 0f   // no press animation/lift: e-ink has no reaction
        // Called at build time so a new button starts framed and idle instead of with the platform
        // background.
        setSelected(ctx, this, false)
        setOnClickListener(onClick)
    }

    /** Paints a framed button as selected (black fill, white text) or idle (white fill, black text). */
    fun setSelected(ctx: Context, b: Button, on: Boolean) {
        // Each call makes a fresh drawable, so buttons never share fill state. The black stroke is
        // the same in both states, so the frame always shows.
        b.background = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(ctx, 6f).toFloat()
            setStroke(dp(ctx, 2f), 0xFF000000.toInt())
            setColor(if (on) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
        }
        b.setTextColor(if (on) 0xFFFFFFFF.toInt() else 0xFF000000.toInt())
        // Kept in step with the paint so the state can be read back from the view.
        b.isSelected = on
    }

    fun label(ctx: Context, text: String, sizeSp: Float = 15f) = TextView(ctx).apply {
        this.text = text; setTextColor(0xFF000000.toInt())
        setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
        gravity = Gravity.CENTER_VERTICAL
    }

    fun row(ctx: Context) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 8f), dp(ctx, 6f), dp(ctx, 8f), dp(ctx, 6f))
        // Full parent width and content height.
        layoutParams = LinearLayout.LayoutParams(-1, -2)
    }

    /** Pads the panel's top edge by the status-bar inset. With [keepRoom], a smaller inset
     *  arriving while the window has no focus leaves the existing padding in place. Also
     *  tells [PanelClean] when the keyboard closes and matches the status-bar icons to
     *  the palette. */
    fun insetForStatusBar(root: View, keepRoom: Boolean = true) {
        // Held per listener and starts false, so the first dispatch can never report a closing
        // keyboard.
        var imeUp = false
        root.setOnApplyWindowInsetsListener { v, insets ->
            val top = insets.getInsets(WindowInsets.Type.statusBars()).top
            // The padding changes when keepRoom is off, when the inset grows, or when the window
            // has focus.
            if (!keepRoom || top >= v.paddingTop || v.hasWindowFocus())
                v.setPadding(v.paddingLeft, top, v.paddingRight, v.paddingBottom)
            // Keyboard just CLOSED → let PanelClean repaint the screen.
            val up = insets.isVisible(WindowInsets.Type.ime())
            // Fires only on the shown-to-hidden change, not on every dispatch while the keyboard
            // is hidden.
            if (imeUp && !up) PanelClean.activityOf(v.context)?.let(PanelClean::keyboardGone)
            imeUp = up
            // Insets are returned as they came, so child views still receive them.
            insets
        }
        // Forces a dispatch so the padding is set even if insets were already applied before the
        // listener existed.
        root.requestApplyInsets()
        (root.context as? Activity)?.window?.let { statusIcons(it, Design.dark) }
    }

    /** Light or dark status-bar icons to match the content palette. */
    fun statusIcons(w: Window, dark: Boolean) =
        WindowCompat.getInsetsController(w, w.decorView).run { isAppearanceLightStatusBars = !dark }

    fun divider(ctx: Context) = View(ctx).apply {
        setBackgroundColor(0xFF000000.toInt())
        layoutParams = LinearLayout.LayoutParams(-1, dp(ctx, 1f))
    }

    /** Flexible gap (weight = how much it grows vs other fillers). */
    fun spacer(ctx: Context, weight: Float = 1f) = View(ctx).apply {
        // Zero width lets the weight alone decide the size. A 1px height keeps it from adding
        // vertical bulk.
        layoutParams = LinearLayout.LayoutParams(0, 1, weight)
    }

    /** Minimum touch-target side in dp. */
    const val MIN_TOUCH_DP = 48
}
