package com.dorlarex.reader.ui

import android.app.AlertDialog
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.InputType
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.dorlarex.reader.R

/**
 * The look every screen shares: ink on paper, flat colours, thin rules, no shadows and no
 * animation. The colours are read when a view is built, so a screen sets [dark] (from
 * Prefs.darkMode) before it builds anything, and rebuilds when the theme changes.
 */
object Design {
    /** Dark palette: white ink on black paper. */
    var dark = false

    /** The same as setting [dark]; the JVM name keeps it apart from the property's own setter. */
    @JvmName("applyDark")
    fun setDark(on: Boolean) { dark = on }

    // Greys stay few and far apart: an e-ink panel shows only a handful of levels.
    val INK get() = if (dark) 0xFFFFFFFF.toInt() else 0xFF000000.toInt()
    val PAPER get() = if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
    val SECONDARY get() = if (dark) 0xFFBBBBBB.toInt() else 0xFF444444.toInt()
    val TERTIARY get() = if (dark) 0xFF999999.toInt() else 0xFF666666.toInt()
    val OUTLINE get() = if (dark) 0xFF777777.toInt() else 0xFF888888.toInt()
    val HAIRLINE get() = if (dark) 0xFF555555.toInt() else 0xFFBBBBBB.toInt()
    val DISABLED get() = if (dark) 0xFF555555.toInt() else 0xFFAAAAAA.toInt()
    /** Text on a [dialog]'s own window, which follows the same theme. */
    val DIALOG_INK get() = INK

    fun dp(ctx: Context, v: Float): Int = dpf(ctx, v).toInt()

    fun dpf(ctx: Context, v: Float): Float =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, ctx.resources.displayMetrics)

    /** A text in the sans face at [weight] (400 regular, 500 medium, 600 semibold). */
    fun text(ctx: Context, text: String, sizeSp: Float, weight: Int = 400, color: Int = INK) =
        TextView(ctx).apply {
            this.text = text
            setTextColor(color)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp)
            // Weights other than regular and bold need API 28; before it, 600 and up is bold.
            typeface = if (Build.VERSION.SDK_INT >= 28) Typeface.create(Typeface.DEFAULT, weight, false)
                else if (weight >= 600) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        }

    /** The top bar of a screen: a back chevron (the whole left square takes the tap) and the title. */
    fun header(ctx: Context, title: String, onBack: () -> Unit): View = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 4f), 0, dp(ctx, 20f), 0)
        layoutParams = LinearLayout.LayoutParams(-1, dp(ctx, 56f))
        addView(ImageView(ctx).apply {
            // The right chevron turned round points back.
            setImageDrawable(IconDrawable(Icon.CHEVRON_RIGHT, dp(ctx, 20f), INK))
            scaleX = -1f
            scaleType = ImageView.ScaleType.CENTER
            contentDescription = "Back"
            setOnClickListener { onBack() }
        }, LinearLayout.LayoutParams(dp(ctx, 48f), dp(ctx, 48f)))   // the least a tap target should be
        addView(text(ctx, title, 20f, 600).apply {
            maxLines = 1
            setPadding(dp(ctx, 4f), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    /** A full-width rule under a header or over a footer. */
    fun hairline(ctx: Context) = View(ctx).apply {
        setBackgroundColor(HAIRLINE)
        layoutParams = LinearLayout.LayoutParams(-1, dp(ctx, 1f).coerceAtLeast(1))
    }

    /** The rule between two rows of a list, inset to the rows' text. */
    fun rowRule(ctx: Context) = View(ctx).apply {
        setBackgroundColor(HAIRLINE)
        layoutParams = LinearLayout.LayoutParams(-1, 1).apply {
            leftMargin = dp(ctx, 20f); rightMargin = dp(ctx, 20f)
        }
    }

    /** The small heading over a group of rows. */
    fun sectionLabel(ctx: Context, label: String) = text(ctx, label.uppercase(), 12.5f, 600, SECONDARY).apply {
        letterSpacing = 0.06f
        setPadding(dp(ctx, 20f), dp(ctx, 24f), dp(ctx, 20f), dp(ctx, 6f))
    }

    /**
     * A tappable row: [label] with [hint] under it (when not empty), [value] at the right, a check
     * mark when [checked], and a chevron when the row opens something further. A plain action row
     * sets [strong] off for a regular-weight label.
     */
    fun choiceRow(
        ctx: Context, label: String, hint: String, value: String, checked: Boolean,
        chevron: Boolean = true, strong: Boolean = true, onTap: () -> Unit,
    ): View = row(ctx, label, hint, if (strong) 500 else 400).apply {
        if (value.isNotEmpty()) addView(text(ctx, value, 14f, 400, SECONDARY).apply {
            maxLines = 1
            setPadding(dp(ctx, 12f), 0, 0, 0)
        })
        if (checked) addView(text(ctx, "\u2713", 18f, 600).apply { setPadding(dp(ctx, 12f), 0, 0, 0) })
        if (chevron) addView(ImageView(ctx).apply {
            setImageDrawable(IconDrawable(Icon.CHEVRON_RIGHT, dp(ctx, 16f), SECONDARY))
        }, LinearLayout.LayoutParams(dp(ctx, 16f), dp(ctx, 16f)).apply { leftMargin = dp(ctx, 10f) })
        setOnClickListener { onTap() }
    }

    /**
     * A row with an On/Off box at the right. A row that is not [enabled] is drawn dim and takes no
     * tap; its [hint] says why.
     */
    fun switchRow(
        ctx: Context, label: String, on: Boolean, enabled: Boolean, hint: String = "", onTap: () -> Unit,
    ): View = row(ctx, label, hint, 500, if (enabled) INK else DISABLED).apply {
        // Filled with ink when on, framed when off, like Eink's selected buttons.
        val edge = if (enabled) INK else DISABLED
        addView(text(ctx, if (on) "On" else "Off", 13.5f, 500, if (on) PAPER else edge).apply {
            gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                cornerRadius = dpf(ctx, 8f)
                setColor(if (on) edge else PAPER)
                setStroke(dp(ctx, 1.5f), edge)
            }
        }, LinearLayout.LayoutParams(dp(ctx, 56f), dp(ctx, 32f)).apply { leftMargin = dp(ctx, 12f) })
        if (enabled) setOnClickListener { onTap() }
    }

    /** The left part shared by [choiceRow] and [switchRow]: the label, and the hint under it. */
    private fun row(ctx: Context, label: String, hint: String, weight: Int, color: Int = INK) = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        minimumHeight = dp(ctx, 56f)
        setPadding(dp(ctx, 20f), dp(ctx, 12f), dp(ctx, 20f), dp(ctx, 12f))
        addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            addView(text(ctx, label, 15.5f, weight, color))
            if (hint.isNotEmpty()) addView(text(ctx, hint, 13f, 400, SECONDARY).apply {
                setPadding(0, dp(ctx, 3f), 0, 0)
                setLineSpacing(0f, 1.25f)
            })
        }, LinearLayout.LayoutParams(0, -2, 1f))
    }

    /** A flexible gap in a horizontal row, pushing what follows to the end. */
    fun spacer(ctx: Context) = View(ctx).apply { layoutParams = LinearLayout.LayoutParams(0, 1, 1f) }

    /** A platform dialog in the palette's theme; PanelClean cleans the screen once it is gone. */
    fun dialog(ctx: Context): AlertDialog.Builder =
        object : AlertDialog.Builder(ctx, if (dark) R.style.Theme_Reader_DialogDark else R.style.Theme_Reader_DialogLight) {
            // show() builds through create(), so every dialog from here tells PanelClean.
            override fun create(): AlertDialog = super.create().also { d ->
                d.setOnShowListener { PanelClean.dialogShown(d) }
                d.setOnDismissListener { PanelClean.dialogGone(d, ctx) }
            }
        }

    /**
     * A rounded button with an ink frame; [solid] fills it with ink. An [icon] goes before the
     * label. Callers give its size.
     */
    fun pillButton(ctx: Context, label: String, icon: Icon?, solid: Boolean, onTap: () -> Unit): TextView =
        text(ctx, label, 14.5f, 500, if (solid) PAPER else INK).apply {
            gravity = Gravity.CENTER
            maxLines = 1
            setPadding(dp(ctx, 18f), 0, dp(ctx, 18f), 0)
            background = GradientDrawable().apply {
                cornerRadius = dpf(ctx, 12f)
                setColor(if (solid) INK else PAPER)
                setStroke(dp(ctx, 1.5f), INK)
            }
            if (icon != null) {
                setCompoundDrawablesRelative(IconDrawable(icon, dp(ctx, 18f), currentTextColor)
                    .apply { setBounds(0, 0, intrinsicWidth, intrinsicHeight) }, null, null, null)
                compoundDrawablePadding = dp(ctx, 8f)
            }
            isClickable = true
            setOnClickListener { onTap() }
        }

    /** A framed one-line text field with an [icon] before it; [fieldEdit] gives its EditText. */
    fun field(ctx: Context, hint: String, icon: Icon?): LinearLayout = LinearLayout(ctx).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(ctx, 14f), 0, dp(ctx, 8f), 0)
        background = GradientDrawable().apply {
            cornerRadius = dpf(ctx, 12f)
            setColor(PAPER)
            setStroke(dp(ctx, 1.5f), OUTLINE)
        }
        if (icon != null) addView(ImageView(ctx).apply {
            setImageDrawable(IconDrawable(icon, dp(ctx, 20f), SECONDARY))
        }, LinearLayout.LayoutParams(dp(ctx, 20f), dp(ctx, 20f)).apply { rightMargin = dp(ctx, 10f) })
        val edit = SteadyEdit(ctx).apply {
            this.hint = hint
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
            setTextColor(INK); setHintTextColor(SECONDARY)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f)
            background = null
            setPadding(0, 0, 0, 0)
        }
        addView(edit, LinearLayout.LayoutParams(0, -2, 1f))
        tag = edit
    }

    fun fieldEdit(field: View): EditText = field.tag as EditText

    /** The small print at the foot of a sheet. */
    fun sheetNote(ctx: Context, note: String) = text(ctx, note, 12.5f, 400, SECONDARY).apply {
        setLineSpacing(0f, 1.35f)
        setPadding(dp(ctx, 20f), dp(ctx, 20f), dp(ctx, 20f), dp(ctx, 28f))
    }

    enum class Icon { SEARCH, CHEVRON_RIGHT, CARD, ADD }

    /**
     * An [icon] drawn as plain strokes, [size] pixels square, in [color]; [stroke] thins or
     * thickens the line (1 is a twelfth of the size).
     */
    class IconDrawable(
        private val icon: Icon, private val size: Int, color: Int, stroke: Float = 1f,
    ) : Drawable() {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            style = Paint.Style.STROKE
            strokeWidth = size / 12f * stroke
            strokeCap = Paint.Cap.ROUND
            strokeJoin = Paint.Join.ROUND
        }
        private val box = RectF()

        override fun draw(c: Canvas) {
            val b = bounds
            val s = minOf(b.width(), b.height()).toFloat()
            // Points are given on a unit square, centred in the bounds.
            val x0 = b.exactCenterX() - s / 2; val y0 = b.exactCenterY() - s / 2
            fun x(f: Float) = x0 + f * s
            fun y(f: Float) = y0 + f * s
            fun line(ax: Float, ay: Float, bx: Float, by: Float) = c.drawLine(x(ax), y(ay), x(bx), y(by), paint)
            when (icon) {
                Icon.SEARCH -> {
                    c.drawCircle(x(0.42f), y(0.42f), 0.28f * s, paint)
                    line(0.63f, 0.63f, 0.88f, 0.88f)
                }
                Icon.CHEVRON_RIGHT -> { line(0.36f, 0.16f, 0.68f, 0.5f); line(0.68f, 0.5f, 0.36f, 0.84f) }
                Icon.CARD -> {
                    box.set(x(0.08f), y(0.22f), x(0.92f), y(0.78f))
                    c.drawRoundRect(box, 0.08f * s, 0.08f * s, paint)
                    line(0.08f, 0.4f, 0.92f, 0.4f)
                    line(0.2f, 0.62f, 0.45f, 0.62f)
                }
                Icon.ADD -> { line(0.5f, 0.2f, 0.5f, 0.8f); line(0.2f, 0.5f, 0.8f, 0.5f) }
            }
        }

        override fun getIntrinsicWidth() = size
        override fun getIntrinsicHeight() = size
        override fun setAlpha(alpha: Int) { paint.alpha = alpha }
        override fun setColorFilter(filter: ColorFilter?) { paint.colorFilter = filter }
        @Deprecated("Deprecated in Java")
        override fun getOpacity() = PixelFormat.TRANSLUCENT
    }
}
