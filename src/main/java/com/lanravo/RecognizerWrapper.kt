/*
 * Wraps a native recognizer object in a Kotlin class that owns the object's native handle and
 * forwards each call to a matching entry point on Native. Nearly every method follows the same
 * path: it encodes string or byte arguments into pooled wire writers, passes the handle plus each
 * writer's direct buffer and size to native code, and turns a BoltFfiErrorBufferException into a
 * decoded RecognizerError. Any returned buffer is decoded with a WireReader. The handle is read
 * through boltffiHandle on every call, so once close or __boltffiTakeHandle has zeroed it, further
 * calls fail with IllegalStateException.
 */
package com.lanravo

import java.util.concurrent.atomic.AtomicLong

class RecognizerWrapper
    /**
     * The AtomicLong holds the native handle, with 0 meaning closed or handed off; its atomic
     * swaps let close and __boltffiTakeHandle run at most one release or transfer per handle.
     */
    constructor(
        private val __boltffi_handle: AtomicLong,
    ) : AutoCloseable {
        // Builds a temporary wrapper through new and adopts that wrapper's AtomicLong itself
        // rather than copying its value, so the two objects share one handle cell and the
        // temporary is simply dropped.
        constructor(
            segmenterModelPath: String,
            extractorModelPath: String,
            vecdbPath: String,
        ) : this(
            new(
                segmenterModelPath = segmenterModelPath,
                extractorModelPath = extractorModelPath,
                vecdbPath = vecdbPath,
            ).__boltffi_handle,
        )

        companion object {
            // Creates the native recognizer from three paths and returns a wrapper around the
            // handle it yields; a native failure surfaces as a RecognizerError instead of a
            // wrapper.
            private fun new(
                segmenterModelPath: String,
                extractorModelPath: String,
                vecdbPath: String,
            ): RecognizerWrapper {
                // Each buffer asks the pool for four bytes on top of the largest UTF-8 size
                // Utf8Codec.maxBytes reports for the string; all three are filled before the
                // native call so they can be passed together.
                val segmenterModelPath_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(segmenterModelPath))
                segmenterModelPath_wire.writer.writeString(segmenterModelPath)
                val extractorModelPath_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(extractorModelPath))
                extractorModelPath_wire.writer.writeString(extractorModelPath)
                val vecdbPath_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(vecdbPath))
                vecdbPath_wire.writer.writeString(vecdbPath)
                try {
                    val handle = try {
                        Native.boltffi_init_class_21object_recognizer_ffi17RecognizerWrapper3new(segmenterModelPath_wire.directBuffer(), segmenterModelPath_wire.size(), extractorModelPath_wire.directBuffer(), extractorModelPath_wire.size(), vecdbPath_wire.directBuffer(), vecdbPath_wire.size())
                    } catch (__e: BoltFfiErrorBufferException) {
                        // The exception's bytes are a wire-encoded error payload;
                        // RecognizerError.fromByteArray decodes it into the typed error thrown to
                        // the caller.
                        throw RecognizerError.fromByteArray(__e.bytes)
                    }
                    // The raw Long handle is wrapped in a fresh AtomicLong so it starts out open
                    // and non-zero.
                    return RecognizerWrapper(__boltffi_handle = AtomicLong(handle))
                } finally {
                    // Runs on success and on failure alike, returning all three pooled writers
                    // after the native call has finished reading their buffers.
                    segmenterModelPath_wire.close()
                    extractorModelPath_wire.close()
                    vecdbPath_wire.close()
                }
            }
        }

        override fun close() {
            // getAndSet swaps in 0 and returns the old value in one step, so only the first close,
            // even among concurrent callers, sees the live handle.
            val handle = __boltffi_handle.getAndSet(0L)
            // A repeated close, or a close after __boltffiTakeHandle, reads 0 and does nothing,
            // which makes close idempotent.
            if (handle != 0L) {
                Native.boltffi_release_class_21object_recognizer_ffi17RecognizerWrapper(handle)
            }
        }

        // Hands the native handle over to the caller; this wrapper is closed afterwards.
        internal fun __boltffiTakeHandle(): Long {
            val current = __boltffi_handle.getAndSet(0L)
            // A second take, or a take after close, finds 0 and throws IllegalStateException
            // through error.
            if (current == 0L) {
                error("RecognizerWrapper is closed")
            }
            return current
        }

        internal fun boltffiHandle(): Long {
            // Reads without clearing, so the wrapper keeps ownership; every forwarding method
            // calls this first and therefore fails fast on a closed wrapper.
            val current = __boltffi_handle.get()
            if (current == 0L) {
                error("RecognizerWrapper is closed")
            }
            return current
        }

        fun timings(): List<OperationTiming> {
            // The native side returns a buffer, or null, which the elvis operator turns into an
            // IllegalStateException.
            val result = Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper7timings(boltffiHandle())
                ?: error("null buffer returned")
            return run {
                val reader = WireReader(result)
                // readSequence decodes each element with OperationTiming.fromReader, so an empty
                // sequence yields an empty list.
                reader.readSequence { OperationTiming.fromReader(it) }
            }
        }

        fun setMode(mode: SegmentationMode) {
            // The enum is sent as its numeric value, and mode() maps the number back through
            // SegmentationMode.fromValue.
            Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8set_mode(boltffiHandle(), mode.value)
        }

        fun mode(): SegmentationMode {
            return SegmentationMode.fromValue(Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper4mode(boltffiHandle()))
        }

        fun setCleanPlate(imageBytes: ByteArray) {
            // The pool request is the byte count plus four, so a 1000-byte image asks for a
            // 1004-byte writer.
            val imageBytes_wire = WireWriterPool.acquire(4 + imageBytes.size)
            imageBytes_wire.writer.writeBytes(imageBytes)
            try {
                // boltffiHandle is called inside the try, so a closed-wrapper error still reaches
                // the finally and returns the writer.
                Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper15set_clean_plate(boltffiHandle(), imageBytes_wire.directBuffer(), imageBytes_wire.size())
            } catch (__e: BoltFfiErrorBufferException) {
                throw RecognizerError.fromByteArray(__e.bytes)
            } finally {
                imageBytes_wire.close()
            }
        }

        // Takes raw pixel bytes with their geometry, unlike setCleanPlate, which takes a single
        // encoded byte array.
        fun setCleanPlatePixels(pixels: ByteArray, width: UInt, height: UInt, stride: UInt) {
            val pixels_wire = WireWriterPool.acquire(4 + pixels.size)
            pixels_wire.writer.writeBytes(pixels)
            try {
                // UInt.toInt keeps the bit pattern, so a dimension above Int.MAX_VALUE such as
                // 3000000000u reaches native code as -1294967296.
                Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper22set_clean_plate_pixels(boltffiHandle(), pixels_wire.directBuffer(), pixels_wire.size(), width.toInt(), height.toInt(), stride.toInt())
            } catch (__e: BoltFfiErrorBufferException) {
                throw RecognizerError.fromByteArray(__e.bytes)
            } finally {
                pixels_wire.close()
            }
        }

        fun clearCleanPlate() {
            Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper17clear_clean_plate(boltffiHandle())
        }

        fun hasCleanPlate(): Boolean {
            // Returns the native boolean directly, and this call declares no RecognizerError path.
            return Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper15has_clean_plate(boltffiHandle())
        }

        fun segment(imageBytes: ByteArray): List<ByteArray> {
            val imageBytes_wire = WireWriterPool.acquire(4 + imageBytes.size)
            imageBytes_wire.writer.writeBytes(imageBytes)
            try {
                val result = try {
                    // The elvis after the inner try applies to the try expression's value, so a
                    // null return without an exception becomes an IllegalStateException.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper7segment(boltffiHandle(), imageBytes_wire.directBuffer(), imageBytes_wire.size())
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    // Each element of the returned sequence is read as one byte array, so the
                    // result holds one array per segment the native side produced.
                    reader.readSequence { it.readBytes() }
                }
            } finally {
                imageBytes_wire.close()
            }
        }

        fun segmentPixels(pixels: ByteArray, width: UInt, height: UInt, stride: UInt): List<ByteArray> {
            val pixels_wire = WireWriterPool.acquire(4 + pixels.size)
            pixels_wire.writer.writeBytes(pixels)
            try {
                val result = try {
                    // Same geometry as setCleanPlatePixels: width, height and stride travel as
                    // separate Int arguments next to the pixel buffer.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper14segment_pixels(boltffiHandle(), pixels_wire.directBuffer(), pixels_wire.size(), width.toInt(), height.toInt(), stride.toInt())
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    reader.readSequence { it.readBytes() }
                }
            } finally {
                pixels_wire.close()
            }
        }

        // Produces a feature vector for an encoded image, decoded from the native buffer as a
        // FloatArray.
        fun embed(imageBytes: ByteArray): FloatArray {
            val imageBytes_wire = WireWriterPool.acquire(4 + imageBytes.size)
            imageBytes_wire.writer.writeBytes(imageBytes)
            try {
                val result = try {
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5embed(boltffiHandle(), imageBytes_wire.directBuffer(), imageBytes_wire.size())
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    // readFloatArray decodes the whole buffer as one float array, whose length is
                    // whatever the native side wrote.
                    reader.readFloatArray()
                }
            } finally {
                imageBytes_wire.close()
            }
        }

        fun embedPixels(pixels: ByteArray, width: UInt, height: UInt, stride: UInt): FloatArray {
            val pixels_wire = WireWriterPool.acquire(4 + pixels.size)
            pixels_wire.writer.writeBytes(pixels)
            try {
                val result = try {
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper12embed_pixels(boltffiHandle(), pixels_wire.directBuffer(), pixels_wire.size(), width.toInt(), height.toInt(), stride.toInt())
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    reader.readFloatArray()
                }
            } finally {
                pixels_wire.close()
            }
        }

        // The vector is passed to native code as a FloatArray with no wire encoding; only the
        // metadata string goes through a pooled writer.
        fun insert(vector: FloatArray, metadataJson: String): ULong {
            val metadataJson_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(metadataJson))
            metadataJson_wire.writer.writeString(metadataJson)
            try {
                return try {
                    // The native Long is reinterpreted as ULong, so a returned -1 would become
                    // 18446744073709551615 rather than a negative id.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper6insert(boltffiHandle(), vector, metadataJson_wire.directBuffer(), metadataJson_wire.size()).toULong()
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                }
            } finally {
                metadataJson_wire.close()
            }
        }

        fun search(queryVector: FloatArray, k: ULong): List<Hit> {
            val result = try {
                // k is converted with toLong, which keeps bits, so values above Long.MAX_VALUE
                // arrive as negative numbers.
                Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper6search(boltffiHandle(), queryVector, k.toLong())
            } catch (__e: BoltFfiErrorBufferException) {
                throw RecognizerError.fromByteArray(__e.bytes)
            } ?: error("null buffer returned")
            return run {
                val reader = WireReader(result)
                // Each hit is decoded with Hit.fromReader in the order the native side wrote them.
                reader.readSequence { Hit.fromReader(it) }
            }
        }

        fun count(): ULong {
            return try {
                // Returns the stored entry count, with the native signed result reinterpreted as
                // unsigned.
                Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5count(boltffiHandle()).toULong()
            } catch (__e: BoltFfiErrorBufferException) {
                throw RecognizerError.fromByteArray(__e.bytes)
            }
        }

        fun countBy(key: String): List<KeyCount> {
            val key_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
            key_wire.writer.writeString(key)
            try {
                val result = try {
                    // Groups entries by the given metadata key natively; the key goes over as a
                    // wire-encoded string.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8count_by(boltffiHandle(), key_wire.directBuffer(), key_wire.size())
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    // Each element decodes through KeyCount.fromReader, yielding one entry per
                    // distinct value the native side reports.
                    reader.readSequence { KeyCount.fromReader(it) }
                }
            } finally {
                key_wire.close()
            }
        }

        fun delete(id: ULong): Boolean {
            return try {
                // id.toLong keeps the bit pattern, and the native boolean result is returned
                // unchanged.
                Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper6delete(boltffiHandle(), id.toLong())
            } catch (__e: BoltFfiErrorBufferException) {
                throw RecognizerError.fromByteArray(__e.bytes)
            }
        }

        fun deleteWhere(key: String, value: String): ULong {
            val key_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(key))
            key_wire.writer.writeString(key)
            val value_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(value))
            value_wire.writer.writeString(value)
            try {
                return try {
                    // Both strings go over as separate buffer and size pairs, and the returned
                    // count is reinterpreted as ULong.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper12delete_where(boltffiHandle(), key_wire.directBuffer(), key_wire.size(), value_wire.directBuffer(), value_wire.size()).toULong()
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                }
            } finally {
                // The two writers are closed in order once the call has returned or thrown.
                key_wire.close()
                value_wire.close()
            }
        }

        fun optimize() {
            try {
                // Takes no arguments beyond the handle and returns nothing; a native failure still
                // surfaces as RecognizerError.
                Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8optimize(boltffiHandle())
            } catch (__e: BoltFfiErrorBufferException) {
                throw RecognizerError.fromByteArray(__e.bytes)
            }
        }

        fun exportTo(path: String): ULong {
            val path_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(path))
            path_wire.writer.writeString(path)
            try {
                return try {
                    // The path is sent as a wire-encoded string, and the native Long result comes
                    // back as a ULong.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper9export_to(boltffiHandle(), path_wire.directBuffer(), path_wire.size()).toULong()
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                }
            } finally {
                path_wire.close()
            }
        }

        fun importFrom(path: String, replace: Boolean): ULong {
            val path_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(path))
            path_wire.writer.writeString(path)
            try {
                return try {
                    // The replace flag is passed straight through as a Boolean after the path
                    // buffer and size.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper11import_from(boltffiHandle(), path_wire.directBuffer(), path_wire.size(), replace).toULong()
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                }
            } finally {
                path_wire.close()
            }
        }

        fun clear() {
            try {
                // Like optimize, only the handle is sent, and errors arrive as a decoded
                // RecognizerError.
                Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5clear(boltffiHandle())
            } catch (__e: BoltFfiErrorBufferException) {
                throw RecognizerError.fromByteArray(__e.bytes)
            }
        }

        // Sends an encoded image and its metadata together and returns a ULongArray decoded from
        // the native buffer.
        fun train(imageBytes: ByteArray, metadataJson: String): ULongArray {
            val imageBytes_wire = WireWriterPool.acquire(4 + imageBytes.size)
            imageBytes_wire.writer.writeBytes(imageBytes)
            val metadataJson_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(metadataJson))
            metadataJson_wire.writer.writeString(metadataJson)
            try {
                val result = try {
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5train(boltffiHandle(), imageBytes_wire.directBuffer(), imageBytes_wire.size(), metadataJson_wire.directBuffer(), metadataJson_wire.size())
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    // readULongArray decodes the whole returned buffer as one array of unsigned
                    // longs.
                    reader.readULongArray()
                }
            } finally {
                imageBytes_wire.close()
                metadataJson_wire.close()
            }
        }

        fun trainPixels(pixels: ByteArray, width: UInt, height: UInt, stride: UInt, metadataJson: String): ULongArray {
            val pixels_wire = WireWriterPool.acquire(4 + pixels.size)
            pixels_wire.writer.writeBytes(pixels)
            val metadataJson_wire = WireWriterPool.acquire(4 + Utf8Codec.maxBytes(metadataJson))
            metadataJson_wire.writer.writeString(metadataJson)
            try {
                val result = try {
                    // The argument order is pixel buffer and size, then width, height and stride,
                    // then the metadata buffer and size.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper12train_pixels(boltffiHandle(), pixels_wire.directBuffer(), pixels_wire.size(), width.toInt(), height.toInt(), stride.toInt(), metadataJson_wire.directBuffer(), metadataJson_wire.size())
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    reader.readULongArray()
                }
            } finally {
                pixels_wire.close()
                metadataJson_wire.close()
            }
        }

        // Sends an encoded image with a result limit and a score threshold and decodes the matches
        // as a list of Hit.
        fun classify(imageBytes: ByteArray, topN: ULong, minScore: Float): List<Hit> {
            val imageBytes_wire = WireWriterPool.acquire(4 + imageBytes.size)
            imageBytes_wire.writer.writeBytes(imageBytes)
            try {
                val result = try {
                    // topN is narrowed with toLong, which keeps bits, and minScore is passed as a
                    // plain Float.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8classify(boltffiHandle(), imageBytes_wire.directBuffer(), imageBytes_wire.size(), topN.toLong(), minScore)
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    reader.readSequence { Hit.fromReader(it) }
                }
            } finally {
                imageBytes_wire.close()
            }
        }

        fun classifyPixels(pixels: ByteArray, width: UInt, height: UInt, stride: UInt, topN: ULong, minScore: Float): List<Hit> {
            val pixels_wire = WireWriterPool.acquire(4 + pixels.size)
            pixels_wire.writer.writeBytes(pixels)
            try {
                val result = try {
                    // Combines the pixel geometry of the other pixel variants with classify's topN
                    // and minScore, converting each unsigned value by bit pattern.
                    Native.boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper15classify_pixels(boltffiHandle(), pixels_wire.directBuffer(), pixels_wire.size(), width.toInt(), height.toInt(), stride.toInt(), topN.toLong(), minScore)
                } catch (__e: BoltFfiErrorBufferException) {
                    throw RecognizerError.fromByteArray(__e.bytes)
                } ?: error("null buffer returned")
                return run {
                    val reader = WireReader(result)
                    reader.readSequence { Hit.fromReader(it) }
                }
            } finally {
                pixels_wire.close()
            }
        }
    }
