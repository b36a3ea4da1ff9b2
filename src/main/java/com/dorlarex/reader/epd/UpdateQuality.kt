package com.dorlarex.reader.epd

/**
 * What kind of refresh to request — the caller states INTENT, not
 * vendor mode names. Fallback backends ignore it entirely.
 */
enum class UpdateQuality {
    /**
     * PlainBackend ignores every value; its requestUpdate returns false regardless.
     */
    FAST,
    TEXT,
    CLEAN,
    FLASH,
    TICK,
    TURN,
    RESET,
}
