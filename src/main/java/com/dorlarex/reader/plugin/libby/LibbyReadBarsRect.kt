/*
 * Hands the read screen's bars rectangle over, asked afresh on each call.
 */
package com.dorlarex.reader.plugin.libby

import android.graphics.Rect

class LibbyReadBarsRect(private val activity: LibbyReadActivity) : () -> Rect {
    override fun invoke(): Rect = activity.barsRect()
}
