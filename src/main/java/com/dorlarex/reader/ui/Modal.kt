package com.dorlarex.reader.ui

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/**
 * Modal dialogs.
 *
 * Every dialog built here goes through [Modal.prepare], which gives it a transparent window
 * with no dim behind it and no open animation, and hides the system bars unless the host
 * activity's status bar is showing.
 */
object Modal {

    /**
     * If the dialog has no window, nothing here is applied. Callers use it after setContentView
     * and before show, so the settings hold when the window first appears.
     */
    private fun prepare(d: Dialog, input: EditText?, act: Activity) {
        d.window?.apply {
            // Transparent window, no dim behind and no window animation.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setWindowAnimations(0)
            // Bars stay hidden unless the host's status bar is visible.
            val hostShowsBar = act.window?.decorView
                ?.rootWindowInsets?.isVisible(WindowInsets.Type.statusBars()) == true
            // Null insets, as when the host decor is not attached, count as no visible bar, so the
            // dialog hides its bars. WindowInsets.Type needs API 30.
            if (!hostShowsBar) {
                val controller = WindowCompat.getInsetsController(this, decorView)
                controller.hide(WindowInsetsCompat.Type.systemBars())
                // Hidden bars come back briefly on a swipe from the edge, then hide again on their
                // own.
                controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
            // A dialog with a field opens with the keyboard up and the field focused.
            if (input != null) {
                // STATE_ALWAYS_VISIBLE raises the keyboard when the window gains focus.
                // ADJUST_RESIZE shrinks the window so the field and buttons stay above the
                // keyboard.
                setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                )
                input.requestFocus()
            }
        }
    }

    /** Shows the dialog built by [b] with the keyboard up and [input] focused. */
    fun show(b: AlertDialog.Builder, input: EditText): AlertDialog {
        val dlg = b.create()
        // Set before show() so the keyboard comes up with the first appearance of the window.
        dlg.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE or
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )
        input.requestFocus()
        dlg.show()
        return dlg
    }

    /**
     * Run [onYes] only when the user confirms. Every way out of the card that is not "yes"
     * (the [no] button, back, a tap outside) runs [onNo].
     */
    fun ask(
        act: Activity,
        title: String,
        body: CharSequence,
        no: String,
        yes: String,
        onYes: () -> Unit,
        onNo: () -> Unit = { },
        cancelable: Boolean = true,
        /** Runs whenever the card is dismissed, after [onNo] where that applies. */
        onGone: () -> Unit = { },
        /** Extra content between the body and the buttons. */
        extra: View? = null,
    ): Dialog {
        fun dp(context: Context, v: Float): Int = Design.dp(context, v)
        val dm = act.resources.displayMetrics
        val dialog = Dialog(act)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // Set when a button closes the card, so the dismiss listener does not run onNo again.
        var chosen = false

        /** A card button: ink border, filled with ink for the primary action. */
        fun askButton(s: String, primary: Boolean, onClick: () -> Unit): TextView =
            Design.text(act, s, 14.5f, 500, if (primary) Design.PAPER else Design.INK).apply {
                gravity = Gravity.CENTER; setPadding(dp(act, 18f), 0, dp(act, 18f), 0); maxLines = 1
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(act, 44f)).apply { leftMargin = dp(act, 10f) }
                background = GradientDrawable().apply {
                    cornerRadius = Design.dpf(act, 12f); setColor(if (primary) Design.INK else Design.PAPER)
                    setStroke(dp(act, 1.5f), Design.INK)
                }
                isClickable = true
                // chosen is set before dismiss() so the dismiss listener, whenever it runs, sees
                // the card was closed by a button. The no button therefore runs onNo once, through
                // its click, not again through the listener.
                setOnClickListener { chosen = true; dialog.dismiss(); onClick() }
            }

        val side = dp(act, 24f)
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = Design.dpf(act, 16f); setColor(Design.PAPER); setStroke(dp(act, 2f), Design.INK)
            }
            setPadding(side, dp(act, 20f), side, dp(act, 16f))
        }
        card.addView(Design.text(act, title, 18f, 500).apply { setLineSpacing(0f, 1.15f) })
        // Setting text directly keeps body as a CharSequence, spans included.
        card.addView(Design.text(act, "", 15f, 400).apply {
            text = body; setLineSpacing(0f, 1.35f); setPadding(0, dp(act, 10f), 0, dp(act, 6f))
        })
        extra?.let { card.addView(it) }
        card.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(act, 14f), 0, 0)
            addView(Design.spacer(act))
            addView(askButton(no, false, onNo))
            addView(askButton(yes, true, onYes))
        })
        dialog.setContentView(card)
        prepare(dialog, null, act)
        // With cancelable false, back and taps outside do nothing, so only the two buttons close
        // the card.
        dialog.setCancelable(cancelable); dialog.setCanceledOnTouchOutside(cancelable)
        dialog.window?.apply {
            // Width is the screen less 48 dp, capped at 560 dp. On a 1080-pixel screen where
            // dp(48f) is 126 and dp(560f) is 1470, the card is 954 pixels wide.
            setLayout(minOf(dm.widthPixels - dp(act, 48f), dp(act, 560f)), WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
        dialog.setOnShowListener { PanelClean.dialogShown(dialog) }
        // Back or a tap outside leave chosen false, so onNo runs here, before onGone. onGone runs
        // on every dismissal.
        dialog.setOnDismissListener { if (!chosen) onNo(); onGone(); PanelClean.dialogGone(dialog, act) }
        dialog.show(); return dialog
    }

    /**
     * The note card: the passage, an edit field sized by orientation (5 lines portrait,
     * 3 landscape), and Delete (only when [onDelete] is given), Cancel and Save.
     */
    fun note(
        act: Activity,
        passage: String,
        initial: String,
        onSave: (String) -> Unit,
        onDelete: (() -> Unit)?,
        /** Runs after every way out of the card. */
        onGone: () -> Unit,
    ) {
        fun dp(context: Context, v: Float): Int = Design.dp(context, v)

        fun noteButton(context: Context, s: String, primary: Boolean, onClick: () -> Unit): TextView =
            Design.text(context, s, 14.5f, 500, if (primary) Design.PAPER else Design.INK).apply {
                gravity = Gravity.CENTER; setPadding(dp(context, 18f), 0, dp(context, 18f), 0)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(context, 40f)).apply { leftMargin = dp(context, 10f) }
                background = GradientDrawable().apply { cornerRadius = Design.dpf(context, 12f); setColor(if (primary) Design.INK else Design.PAPER); setStroke(dp(context, 1.5f), Design.INK) }
                isClickable = true; setOnClickListener { onClick() }
            }

        val dm = act.resources.displayMetrics
        // A square screen counts as portrait.
        val landscape = dm.widthPixels > dm.heightPixels
        val dialog = Dialog(act)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val card = LinearLayout(act).apply {
            orientation = LinearLayout.VERTICAL
            background = GradientDrawable().apply {
                cornerRadius = Design.dpf(act, 16f); setColor(Design.PAPER); setStroke(dp(act, 2f), Design.INK)
            }
            setPadding(dp(act, 22f), dp(act, 16f), dp(act, 22f), dp(act, 14f))
        }
        // The title follows onDelete alone: without it the note is treated as new.
        card.addView(Design.text(act, if (onDelete == null) "New note" else "Edit note", 17f, 500))
        // The passage, quoted and cut to 220 characters.
        card.addView(Design.text(act, "\u201c" + passage.take(220) + (if (passage.length > 220) "…" else "") + "\u201d", 14f, 400).apply {
            // The 220-character cut is a first limit. The 2 or 3 line cap with an end ellipsis can
            // shorten the quote further.
            setTypeface(typeface, Typeface.ITALIC); maxLines = if (landscape) 2 else 3
            ellipsize = TextUtils.TruncateAt.END; setLineSpacing(0f, 1.25f)
            setPadding(0, dp(act, 8f), 0, dp(act, 12f))
        })
        val input = SteadyEdit(act).apply {
            // The caret starts after the existing text.
            setText(initial); setSelection(initial.length); hint = "Write a note"
            setTextColor(Design.INK); setHintTextColor(Design.SECONDARY); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f)
            // The field grows from minLines to maxLines (5 to 9 in portrait, 3 to 5 in landscape)
            // and scrolls beyond that.
            gravity = Gravity.TOP; minLines = if (landscape) 3 else 5; maxLines = if (landscape) 5 else 9
            // Multi-line text, sentences capitalised.
            inputType = InputType.TYPE_CLASS_TEXT or
                InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
                InputType.TYPE_TEXT_FLAG_MULTI_LINE
            background = GradientDrawable().apply { cornerRadius = Design.dpf(act, 12f); setColor(Design.PAPER); setStroke(dp(act, 1.5f), Design.OUTLINE) }
            setPadding(dp(act, 14f), dp(act, 12f), dp(act, 14f), dp(act, 12f))
        }
        card.addView(input, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        card.addView(LinearLayout(act).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(act, 14f), 0, 0)
            if (onDelete != null) addView(Design.text(act, "Delete", 14.5f, 500).apply {
                gravity = Gravity.CENTER; setPadding(dp(act, 4f), 0, dp(act, 12f), 0)
                layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(act, 40f))
                // Dismissing first means onGone, from the dismiss listener, also runs on delete.
                isClickable = true; setOnClickListener { dialog.dismiss(); onDelete() }
            })
            addView(Design.spacer(act))
            // Cancel, back and a tap outside run no callback but onGone.
            addView(noteButton(act, "Cancel", false) { dialog.dismiss() })
            addView(noteButton(act, "Save", true) {
                // The text is read before dismiss. Whitespace-only input reaches onSave as an
                // empty string.
                val text = input.text.toString().trim(); dialog.dismiss(); onSave(text)
            })
        })
        dialog.setContentView(card)
        prepare(dialog, input, act)
        dialog.window?.setLayout(minOf(dm.widthPixels - dp(act, 48f), dp(act, 560f)), WindowManager.LayoutParams.WRAP_CONTENT)
        dialog.window?.setGravity(Gravity.CENTER)
        dialog.setOnShowListener { PanelClean.dialogShown(dialog) }
        // onGone runs after every exit, Save and Delete included.
        dialog.setOnDismissListener { onGone(); PanelClean.dialogGone(dialog, act) }
        dialog.show()
    }
}
