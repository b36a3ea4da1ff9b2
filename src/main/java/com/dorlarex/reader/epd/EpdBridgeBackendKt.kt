@file:JvmName("EpdBridgeBackendKt")

package com.dorlarex.reader.epd

/**
 * FAST and TICK get waves 4 and 5. Every other quality maps to GC16.
 */
internal fun getWave(quality: UpdateQuality): Byte =
    when (quality) {
        UpdateQuality.FAST -> 4
        UpdateQuality.TEXT,
        UpdateQuality.CLEAN,
        UpdateQuality.FLASH,
        UpdateQuality.TURN,
        UpdateQuality.RESET -> EpdBridgeBackend.WAVE_GC16.toByte()
        UpdateQuality.TICK -> 5
    }
