package com.dorlarex.reader.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.widget.EditText

/**
 * An EditText whose caret doesn't blink: the framework cursor is turned
 * off and a steady line is drawn by hand at the caret, only while the
 * field is focused and nothing is selected. It redraws on every caret
 * move and focus change.
 */
class SteadyEdit(ctx: Context) : EditText(ctx) {
    private val caret = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Design.INK
        strokeWidth = Design.dpf(ctx, 2f) }

    init { isCursorVisible = false }   // the caret is drawn in onDraw instead

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // No caret is drawn while a range is selected.
        if (!isFocused || selectionStart != selectionEnd) return
        // Follows the current text colour on every draw, replacing the INK set at construction.
        caret.color = currentTextColor
        // Before the first layout there is nothing to measure, so nothing is drawn.
        val l = layout ?: return
        // Clamped so the offset is valid for the layout's text.
        val o = selectionEnd.coerceIn(0, l.text.length)
        val line = l.getLineForOffset(o)
        val x = totalPaddingLeft + l.getPrimaryHorizontal(o)
        // Inset 2px at each end so the caret stays inside the line box.
        canvas.drawLine(x, l.getLineTop(line) + totalPaddingTop + 2f,
            x, l.getLineBottom(line) + totalPaddingTop - 2f, caret)
    }

    /**
     * The hand-drawn caret only moves when the view is redrawn.
     */
    override fun onSelectionChanged(selStart: Int, selEnd: Int) { super.onSelectionChanged(selStart, selEnd); invalidate() }
    override fun onFocusChanged(focused: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect); invalidate() }
}
