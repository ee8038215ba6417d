/*
 * Stands in for the native recognizer library: a JVM object with the entry points RecognizerWrapper
 * calls. Each takes a handle from new, decodes its wire-encoded arguments from (direct buffer, size)
 * pairs, runs the call on that handle's NativeRecognizer and wire-encodes what it returns. A failure
 * travels as a BoltFfiErrorBufferException holding the encoded RecognizerError.
 */
package com.lanravo

import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

internal object Native {
    private val recognizers = ConcurrentHashMap<Long, NativeRecognizer>()
    private val nextHandle = AtomicLong(1)

    private fun <T> failing(work: () -> T): T = try {
        work()
    } catch (e: RecognizerError) {
        throw BoltFfiErrorBufferException(e.toByteArray())
    }

    // Runs one call on the handle's recognizer, one call at a time per recognizer.
    private fun <T> call(handle: Long, work: (NativeRecognizer) -> T): T {
        val recognizer = recognizers[handle] ?: error("no recognizer has handle $handle")
        return synchronized(recognizer) {
            recognizer.beginCall()
            failing { work(recognizer) }
        }
    }

    private fun reader(buffer: ByteBuffer, size: Int) = WireReader(ByteArray(size).also { buffer.get(0, it) })

    private fun string(buffer: ByteBuffer, size: Int): String = reader(buffer, size).readString()

    private fun bytes(buffer: ByteBuffer, size: Int): ByteArray = reader(buffer, size).readBytes()

    // A u32 count, then each item; sizeOf gives an item's worst-case encoded size.
    private fun <T> sequence(items: List<T>, sizeOf: (T) -> Int, write: WireWriter.(T) -> Unit): ByteArray =
        WireWriterPool.acquire(4 + items.sumOf(sizeOf)).use { pooled ->
            pooled.writer.writeU32(items.size.toUInt())
            items.forEach { pooled.writer.write(it) }
            pooled.bytes()
        }

    private fun floats(values: FloatArray) = sequence(values.toList(), { 4 }) { writeF32(it) }

    private fun ids(ids: List<Long>) = sequence(ids, { 8 }) { writeU64(it.toULong()) }

    private fun hits(hits: List<Hit>) = sequence(hits, { 16 + Utf8Codec.maxBytes(it.metadataJson) }) { it.writeTo(this) }

    private fun pngs(images: List<BufferedImage>) =
        sequence(images.map { NativeImages.png(it) }, { 4 + it.size }) { writeBytes(it) }

    // An unsigned count that arrived as a Long, capped to what a list can hold.
    private fun limit(count: Long): Int = count.toULong().coerceAtMost(Int.MAX_VALUE.toULong()).toInt()

    fun boltffi_init_class_21object_recognizer_ffi17RecognizerWrapper3new(segmenterModelPath: ByteBuffer, segmenterModelPathSize: Int, extractorModelPath: ByteBuffer, extractorModelPathSize: Int, vecdbPath: ByteBuffer, vecdbPathSize: Int): Long {
        val recognizer = failing {
            NativeRecognizer(string(segmenterModelPath, segmenterModelPathSize), string(extractorModelPath, extractorModelPathSize), string(vecdbPath, vecdbPathSize))
        }
        val handle = nextHandle.getAndIncrement()
        recognizers[handle] = recognizer
        return handle
    }

    fun boltffi_release_class_21object_recognizer_ffi17RecognizerWrapper(handle: Long) {
        recognizers.remove(handle)?.let { synchronized(it) { it.close() } }
    }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper7timings(handle: Long): ByteArray? =
        call(handle) { sequence(it.timings, { 12 + Utf8Codec.maxBytes(it.operation) }) { timing -> timing.writeTo(this) } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8set_mode(handle: Long, mode: Int) =
        call(handle) { it.mode = mode }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper4mode(handle: Long): Int = call(handle) { it.mode }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper15set_clean_plate(handle: Long, imageBytes: ByteBuffer, imageBytesSize: Int) =
        call(handle) { it.cleanPlate = it.decode(bytes(imageBytes, imageBytesSize)) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper22set_clean_plate_pixels(handle: Long, pixels: ByteBuffer, pixelsSize: Int, width: Int, height: Int, stride: Int) =
        call(handle) { it.cleanPlate = it.decodePixels(bytes(pixels, pixelsSize), width, height, stride) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper17clear_clean_plate(handle: Long) = call(handle) { it.cleanPlate = null }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper15has_clean_plate(handle: Long): Boolean = call(handle) { it.cleanPlate != null }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper7segment(handle: Long, imageBytes: ByteBuffer, imageBytesSize: Int): ByteArray? =
        call(handle) { pngs(it.segment(it.decode(bytes(imageBytes, imageBytesSize)))) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper14segment_pixels(handle: Long, pixels: ByteBuffer, pixelsSize: Int, width: Int, height: Int, stride: Int): ByteArray? =
        call(handle) { pngs(it.segment(it.decodePixels(bytes(pixels, pixelsSize), width, height, stride))) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5embed(handle: Long, imageBytes: ByteBuffer, imageBytesSize: Int): ByteArray? =
        call(handle) { floats(it.embed(it.decode(bytes(imageBytes, imageBytesSize)))) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper12embed_pixels(handle: Long, pixels: ByteBuffer, pixelsSize: Int, width: Int, height: Int, stride: Int): ByteArray? =
        call(handle) { floats(it.embed(it.decodePixels(bytes(pixels, pixelsSize), width, height, stride))) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper6insert(handle: Long, vector: FloatArray, metadataJson: ByteBuffer, metadataJsonSize: Int): Long =
        call(handle) { val metadata = it.metadata(string(metadataJson, metadataJsonSize)); it.step("insert") { it.store.insert(vector, metadata) } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper6search(handle: Long, queryVector: FloatArray, k: Long): ByteArray? =
        call(handle) { hits(it.step("search") { it.store.search(queryVector, limit(k)) }) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5count(handle: Long): Long = call(handle) { it.store.count.toLong() }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8count_by(handle: Long, key: ByteBuffer, keySize: Int): ByteArray? =
        call(handle) {
            val counts = it.step("count_by") { it.store.countBy(string(key, keySize)) }
            sequence(counts, { 12 + Utf8Codec.maxBytes(it.value) }) { count -> count.writeTo(this) }
        }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper6delete(handle: Long, id: Long): Boolean =
        call(handle) { it.step("delete") { it.store.delete(id) } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper12delete_where(handle: Long, key: ByteBuffer, keySize: Int, value: ByteBuffer, valueSize: Int): Long =
        call(handle) { it.step("delete") { it.store.deleteWhere(string(key, keySize), string(value, valueSize)).toLong() } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8optimize(handle: Long) = call(handle) { it.step("optimize") { it.store.optimize() } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper9export_to(handle: Long, path: ByteBuffer, pathSize: Int): Long =
        call(handle) { it.step("export") { it.store.exportTo(File(string(path, pathSize))).toLong() } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper11import_from(handle: Long, path: ByteBuffer, pathSize: Int, replace: Boolean): Long =
        call(handle) { it.step("import") { it.store.importFrom(File(string(path, pathSize)), replace).toLong() } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5clear(handle: Long) = call(handle) { it.step("clear") { it.store.clear() } }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper5train(handle: Long, imageBytes: ByteBuffer, imageBytesSize: Int, metadataJson: ByteBuffer, metadataJsonSize: Int): ByteArray? =
        call(handle) { ids(it.train(it.metadata(string(metadataJson, metadataJsonSize)), it.decode(bytes(imageBytes, imageBytesSize)))) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper12train_pixels(handle: Long, pixels: ByteBuffer, pixelsSize: Int, width: Int, height: Int, stride: Int, metadataJson: ByteBuffer, metadataJsonSize: Int): ByteArray? =
        call(handle) { ids(it.train(it.metadata(string(metadataJson, metadataJsonSize)), it.decodePixels(bytes(pixels, pixelsSize), width, height, stride))) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper8classify(handle: Long, imageBytes: ByteBuffer, imageBytesSize: Int, topN: Long, minScore: Float): ByteArray? =
        call(handle) { hits(it.classify(it.decode(bytes(imageBytes, imageBytesSize)), limit(topN), minScore)) }

    fun boltffi_method_class_21object_recognizer_ffi17RecognizerWrapper15classify_pixels(handle: Long, pixels: ByteBuffer, pixelsSize: Int, width: Int, height: Int, stride: Int, topN: Long, minScore: Float): ByteArray? =
        call(handle) { hits(it.classify(it.decodePixels(bytes(pixels, pixelsSize), width, height, stride), limit(topN), minScore)) }
}
