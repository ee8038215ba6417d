package com.lanravo

/** Worst-case UTF-8 size estimates for strings. */
internal object Utf8Codec {
    // At most 3 UTF-8 bytes per UTF-16 char.
    fun maxBytes(value: String): Int = value.length * 3
}
