/*
 * The records the recognizer returns. Each writes its fields in order with writeTo, which the
 * native side uses, and fromReader reads them back in the same order.
 */
package com.lanravo

/** How long one step of the most recent call took. */
data class OperationTiming(val operation: String, val millis: Double) {
    internal fun writeTo(writer: WireWriter) {
        writer.writeString(operation)
        writer.writeF64(millis)
    }

    companion object {
        internal fun fromReader(reader: WireReader): OperationTiming = OperationTiming(reader.readString(), reader.readF64())
    }
}

/** A stored entry found by a search, with its similarity score and metadata. */
data class Hit(val id: ULong, val score: Float, val metadataJson: String) {
    internal fun writeTo(writer: WireWriter) {
        writer.writeU64(id)
        writer.writeF32(score)
        writer.writeString(metadataJson)
    }

    companion object {
        internal fun fromReader(reader: WireReader): Hit = Hit(reader.readU64(), reader.readF32(), reader.readString())
    }
}

/** How many entries carry one value of a metadata key. */
data class KeyCount(val value: String, val count: ULong) {
    internal fun writeTo(writer: WireWriter) {
        writer.writeString(value)
        writer.writeU64(count)
    }

    companion object {
        internal fun fromReader(reader: WireReader): KeyCount = KeyCount(reader.readString(), reader.readU64())
    }
}
