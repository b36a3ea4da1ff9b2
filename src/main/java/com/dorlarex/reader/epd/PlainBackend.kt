package com.dorlarex.reader.epd

import android.graphics.Rect

/**
 * The everywhere case: standard Android drawing only.
 *
 * This backend adds nothing; it exists so the rest of the code can hold
 * one interface and never ask "which device am I on".
 */
class PlainBackend : DeviceBackend {

    override val describe = "Standard Android drawing"

    // Never accelerated.
    override val fastPathAvailable = false
    override val fastPathConfirmed = false

    /**
     * False: no refresh is issued, so ordinary view drawing is the only update.
     */
    override fun requestUpdate(rect: Rect, quality: UpdateQuality) = false

    /**
     * Claims nothing, so releaseWritingSurface has nothing to undo.
     */
    override fun claimWritingSurface(screenRect: Rect) {}

    override fun releaseWritingSurface() {}
}
