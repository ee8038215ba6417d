/*
 * Turns each recognizer failure into a tagged binary record and back. Each variant's writeTo
 * writes a u32 tag and then, except NoSubjectFound, its message. toByteArray sizes a pooled writer
 * from wireSize, runs writeTo and returns the bytes. fromReader reads the tag first and rebuilds
 * the matching variant, so the tag numbers on both sides must stay in step.
 */
package com.lanravo

/**
 * Errors produced by the recognizer.
 */
sealed class RecognizerError : Exception() {
    data class Initialization(override val message: String) : RecognizerError() {
        /**
         * The size is 8 plus the message's worst-case UTF-8 length, so a 10-char message gives 8 +
         * 30 = 38 bytes; every message-carrying variant repeats this formula.
         */
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            // Tag 0 must match the 0u case in fromReader; every variant follows the same pairing.
            writer.writeU32(0u)
            writer.writeString(message)
        }
    }

    data class ImageDecode(override val message: String) : RecognizerError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(1u)
            writer.writeString(message)
        }
    }

    data class InvalidMetadata(override val message: String) : RecognizerError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(2u)
            writer.writeString(message)
        }
    }

    data class Inference(override val message: String) : RecognizerError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(3u)
            writer.writeString(message)
        }
    }

    data class VectorDb(override val message: String) : RecognizerError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(4u)
            writer.writeString(message)
        }
    }

    data class Serialization(override val message: String) : RecognizerError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(5u)
            writer.writeString(message)
        }
    }

    /** No subject was found in the image. */
    object NoSubjectFound : RecognizerError() {
        // Only the tag is written; this variant carries no message.
        override fun wireSize(): Int = 4

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(6u)
        }
    }

    data class NoCleanPlate(override val message: String) : RecognizerError() {
        override fun wireSize(): Int = 8 + Utf8Codec.maxBytes(message)

        override fun writeTo(writer: WireWriter) {
            writer.writeU32(7u)
            writer.writeString(message)
        }
    }

    internal fun toByteArray(): ByteArray {
        // The pooled buffer is requested at the worst-case size, so writeTo never needs more room
        // than the estimate allows.
        val pooled = WireWriterPool.acquire(wireSize())
        try {
            writeTo(pooled.writer)
            // The return value is produced before the finally block runs, so the bytes are taken
            // while the writer is still held.
            return pooled.bytes()
        } finally {
            // Releases the pooled writer even when writeTo throws.
            pooled.close()
        }
    }

    /**
     * Upper bound on what writeTo emits, used only to size the pooled buffer.
     */
    internal abstract fun wireSize(): Int

    internal abstract fun writeTo(writer: WireWriter)

    companion object {
        internal fun fromByteArray(bytes: ByteArray): RecognizerError = fromReader(WireReader(bytes))

        internal fun fromReader(reader: WireReader): RecognizerError {
            val typeTag = reader.readU32()
            return when (typeTag) {
                0u -> Initialization(reader.readString())
                1u -> ImageDecode(reader.readString())
                2u -> InvalidMetadata(reader.readString())
                3u -> Inference(reader.readString())
                4u -> VectorDb(reader.readString())
                5u -> Serialization(reader.readString())
                // No string is read here, mirroring NoSubjectFound.writeTo, which writes only the
                // tag.
                6u -> NoSubjectFound
                7u -> NoCleanPlate(reader.readString())
                else -> throw IllegalArgumentException("unknown RecognizerError tag: $typeTag")
            }
        }
    }
}
