package com.dorlarex.reader.epd

import android.graphics.Rect

/**
 * Worker-facing boundary for device-specific e-paper policy.
 *
 * The reader core renders into an ordinary [android.graphics.Bitmap] and asks a backend to
 * present approved regions. Backends own panel addressing, refresh policy, and any EPD IPC.
 */
interface DeviceBackend {
    /** True if this backend has a usable device-specific panel update path. */
    val fastPathAvailable: Boolean

    /** True only after the device daemon has drained this process's update requests. */
    val fastPathConfirmed: Boolean

    /** Request presentation of a bitmap's matching slice using the approved update quality. */
    fun requestUpdate(rect: Rect, quality: UpdateQuality): Boolean

    /** Send a page-turn hint to the device; false when the backend has none. */
    fun turnHint(): Boolean = false

    /** Claim a panel region that the runtime owns. */
    fun claimWritingSurface(screenRect: Rect)

    /** Release the previously claimed writing surface, if the device requires one. */
    fun releaseWritingSurface()

    /** Human-readable description of the panel path. */
    val describe: String

    /**
     * The default does nothing, so a backend with nothing to release need not override it. Callers
     * can therefore call close on any backend.
     */
    fun close() {}
}
