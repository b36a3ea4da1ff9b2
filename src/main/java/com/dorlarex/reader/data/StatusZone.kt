package com.dorlarex.reader.data

/** The six zones of the status bar — three along the top, three along the
 *  bottom. The key is what layouts persist. */
enum class StatusZone(val key: String, val top: Boolean) {
    /**
     * Keys are persisted, so renaming one orphans stored layouts.
     */
    TOP_LEFT("topLeft", true),
    TOP_CENTER("topCenter", true),
    TOP_RIGHT("topRight", true),
    BOTTOM_LEFT("bottomLeft", false),
    BOTTOM_CENTER("bottomCenter", false),
    BOTTOM_RIGHT("bottomRight", false);

    companion object {
        fun of(key: String): StatusZone? = entries.firstOrNull { it.key == key }
        /**
         * Zones come in declaration order, left to center to right; migration indexes bottom slots
         * by it.
         */
        fun bar(top: Boolean): List<StatusZone> = entries.filter { it.top == top }
    }
}
