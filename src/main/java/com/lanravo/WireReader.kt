/*
 * Reads little-endian wire values from a byte array, in the layout WireWriter writes: strings and
 * byte arrays as a u32 length and their bytes, sequences and arrays as a u32 count and their elements.
 */
package com.lanravo

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class WireReader(bytes: ByteArray) {
    private val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)

    fun readU32(): UInt = buffer.getInt().toUInt()

    fun readU64(): ULong = buffer.getLong().toULong()

    fun readF32(): Float = buffer.getFloat()

    fun readF64(): Double = buffer.getDouble()

    fun readString(): String = String(readBytes(), Charsets.UTF_8)

    fun readBytes(): ByteArray = ByteArray(readU32().toInt()).also { buffer.get(it) }

    fun readFloatArray(): FloatArray = FloatArray(readU32().toInt()) { readF32() }

    fun readULongArray(): ULongArray = ULongArray(readU32().toInt()) { readU64() }

    fun <T> readSequence(readElement: (WireReader) -> T): List<T> = List(readU32().toInt()) { readElement(this) }
}
