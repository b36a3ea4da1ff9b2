/*
 * Holds one Card together with one Hit as a pair.
 */
package com.dorlarex.reader.plugin.libby

internal data class Pick(val card: Card, val hit: Hit)
