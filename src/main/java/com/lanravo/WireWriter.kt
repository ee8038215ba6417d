/*
 * Writes little-endian wire values into a pooled direct buffer. WireWriterPool hands out
 * PooledWireWriters whose buffer holds at least the capacity asked for; the caller sizes each
 * request for the worst case, and close gives the buffer back to the pool for the next acquire.
 */
package com.lanravo

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal class WireWriter(internal val buffer: ByteBuffer) {
    fun writeU32(value: UInt) {
        buffer.putInt(value.toInt())
    }

    fun writeU64(value: ULong) {
        buffer.putLong(value.toLong())
    }

    fun writeF32(value: Float) {
        buffer.putFloat(value)
    }

    fun writeF64(value: Double) {
        buffer.putDouble(value)
    }

    // A u32 byte length, then the UTF-8 bytes.
    fun writeString(value: String) {
        writeBytes(value.toByteArray(Charsets.UTF_8))
    }

    // A u32 length, then the bytes.
    fun writeBytes(value: ByteArray) {
        writeU32(value.size.toUInt())
        buffer.put(value)
    }
}

internal class PooledWireWriter(val writer: WireWriter) : AutoCloseable {
    fun directBuffer(): ByteBuffer = writer.buffer

    // Bytes written so far.
    fun size(): Int = writer.buffer.position()

    fun bytes(): ByteArray = ByteArray(size()).also { writer.buffer.get(0, it) }

    override fun close() {
        WireWriterPool.release(writer.buffer)
    }
}

internal object WireWriterPool {
    // Keeps at most this many idle buffers; any more are left to the garbage collector.
    private const val MAX_IDLE = 16
    private val idle = ArrayList<ByteBuffer>()

    fun acquire(capacity: Int): PooledWireWriter {
        val reused = synchronized(idle) {
            val index = idle.indexOfFirst { it.capacity() >= capacity }
            if (index >= 0) idle.removeAt(index) else null
        }
        val buffer = reused ?: ByteBuffer.allocateDirect(capacity)
        buffer.clear().order(ByteOrder.LITTLE_ENDIAN)
        return PooledWireWriter(WireWriter(buffer))
    }

    fun release(buffer: ByteBuffer) {
        synchronized(idle) {
            if (idle.size < MAX_IDLE) idle += buffer
        }
    }
}
