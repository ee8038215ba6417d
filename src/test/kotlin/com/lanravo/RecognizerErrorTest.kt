/*
 * Checks that every RecognizerError variant survives its wire encoding and that unknown tags are refused.
 */
package com.lanravo

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Eight variants are each sent through their wire encoding and back.
 */
class RecognizerErrorTest {
    @Test
    fun everyVariantRoundTrips() {
        // The VectorDb message holds a BMP symbol and a surrogate-pair emoji, so its UTF-8 byte
        // length differs from its char count.
        val errors = listOf(
            RecognizerError.Initialization("bad model"), RecognizerError.ImageDecode("no image"),
            RecognizerError.InvalidMetadata("not json"), RecognizerError.Inference("failed"),
            RecognizerError.VectorDb("unreadable ☃ 😀"), RecognizerError.Serialization("bad line"),
            RecognizerError.NoSubjectFound, RecognizerError.NoCleanPlate("no plate"),
        )
        for (error in errors) assertEquals(error, RecognizerError.fromByteArray(error.toByteArray()))
        // These four bytes carry a tag no variant uses, and decoding must refuse them with
        // IllegalArgumentException rather than build a value.
        assertThrows<IllegalArgumentException> { RecognizerError.fromByteArray(byteArrayOf(8, 0, 0, 0)) }
    }
}
