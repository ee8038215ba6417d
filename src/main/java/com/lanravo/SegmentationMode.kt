/*
 * Pairs each background-removal mode with an integer code; fromValue throws NoSuchElementException
 * on unknown codes.
 */
package com.lanravo

/** Background-removal mode. */
enum class SegmentationMode(val value: Int) {
    U2_NET(0),
    CLEAN_PLATE(1);

    companion object {
        fun fromValue(value: Int): SegmentationMode = entries.first { it.value == value }
    }
}
