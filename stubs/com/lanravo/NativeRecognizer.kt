/*
 * Stands in for the native recognizer library's recognizer object: the segmenter and extractor ONNX
 * models run with onnxruntime, the segmentation mode and clean plate, the vector store, and the
 * timed steps of the most recent call that did work.
 */
package com.lanravo

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtException
import ai.onnxruntime.OrtSession
import ai.onnxruntime.TensorInfo
import org.json.JSONException
import org.json.JSONObject
import java.awt.image.BufferedImage
import java.io.File
import kotlin.math.sqrt

internal class NativeRecognizer(segmenterModelPath: String, extractorModelPath: String, vecdbPath: String) : AutoCloseable {
    private val environment = OrtEnvironment.getEnvironment()
    val store = NativeVectorStore(File(vecdbPath))
    private val segmenter = open(segmenterModelPath)
    private val extractor = try {
        open(extractorModelPath)
    } catch (e: RecognizerError) {
        segmenter.close()
        throw e
    }
    var mode = SegmentationMode.U2_NET.value
    var cleanPlate: BufferedImage? = null

    // The steps of the most recent call that did work; a call's first step starts a new list.
    var timings: List<OperationTiming> = emptyList()
        private set
    private var callTimings: MutableList<OperationTiming>? = null

    private fun open(path: String): OrtSession {
        if (!File(path).isFile) throw RecognizerError.Initialization("model not found: $path")
        return try {
            environment.createSession(path)
        } catch (e: OrtException) {
            throw RecognizerError.Initialization("cannot load model $path: ${e.message}")
        }
    }

    fun beginCall() {
        callTimings = null
    }

    fun <T> step(operation: String, work: () -> T): T {
        val steps = callTimings ?: mutableListOf<OperationTiming>().also { callTimings = it; timings = it }
        val start = System.nanoTime()
        try {
            return work()
        } finally {
            steps += OperationTiming(operation, (System.nanoTime() - start) / 1e6)
        }
    }

    fun decode(bytes: ByteArray): BufferedImage = step("decode") { NativeImages.decode(bytes) }

    fun decodePixels(pixels: ByteArray, width: Int, height: Int, stride: Int): BufferedImage =
        step("decode") { NativeImages.fromPixels(pixels, width, height, stride) }

    fun metadata(json: String): JSONObject = try {
        JSONObject(json)
    } catch (e: JSONException) {
        throw RecognizerError.InvalidMetadata("metadata is not a JSON object: ${e.message}")
    }

    // The subjects cut out of the image, largest first.
    fun segment(image: BufferedImage): List<BufferedImage> = step("segment") {
        val mask = if (mode == SegmentationMode.CLEAN_PLATE.value) {
            NativeImages.plateMask(image, cleanPlate ?: throw RecognizerError.NoCleanPlate("no clean plate is set"))
        } else {
            val (values, shape) = infer(segmenter, image, 320)
            val maskHeight = shape[shape.size - 2].toInt()
            val maskWidth = shape.last().toInt()
            BooleanArray(image.width * image.height) { i ->
                val y = NativeImages.scaled(i / image.width, image.height, maskHeight)
                values[y * maskWidth + NativeImages.scaled(i % image.width, image.width, maskWidth)] >= 0.5f
            }
        }
        NativeImages.regions(mask, image.width).map { NativeImages.cutout(image, it) }
    }

    // The extractor's first output, flattened and L2-normalised.
    fun embed(image: BufferedImage): FloatArray = step("embed") {
        val values = infer(extractor, image, 224).first
        val norm = sqrt(values.sumOf { it.toDouble() * it }).toFloat()
        if (norm > 0f) values.indices.forEach { values[it] /= norm }
        values
    }

    fun train(metadata: JSONObject, image: BufferedImage): List<Long> {
        val vectors = subjectVectors(image)
        return step("insert") { vectors.map { store.insert(it, metadata) } }
    }

    // Each subject searched for; hits under minScore dropped, the best score kept per id.
    fun classify(image: BufferedImage, topN: Int, minScore: Float): List<Hit> {
        val vectors = subjectVectors(image)
        return step("search") {
            vectors.flatMap { store.search(it, store.count) }
                .filter { it.score >= minScore }
                .groupBy { it.id }
                .map { (_, hits) -> hits.maxBy { it.score } }
                .sortedByDescending { it.score }
                .take(topN)
        }
    }

    // The embedding of each subject; an image with none is refused.
    private fun subjectVectors(image: BufferedImage): List<FloatArray> =
        segment(image).ifEmpty { throw RecognizerError.NoSubjectFound }.map { embed(it) }

    // Runs the model on the image sampled to its input size (defaultSize where a dimension is not
    // fixed) and returns the first output's values and shape.
    private fun infer(session: OrtSession, image: BufferedImage, defaultSize: Int): Pair<FloatArray, LongArray> = try {
        val inputShape = (session.inputInfo.values.first().info as TensorInfo).shape
        val height = inputShape[2].takeIf { it > 0 }?.toInt() ?: defaultSize
        val width = inputShape[3].takeIf { it > 0 }?.toInt() ?: defaultSize
        val data = NativeImages.modelInput(image, width, height)
        OnnxTensor.createTensor(environment, data, longArrayOf(1, 3, height.toLong(), width.toLong())).use { input ->
            session.run(mapOf(session.inputNames.first() to input)).use { result ->
                val output = result.get(0) as OnnxTensor
                val values = output.floatBuffer
                FloatArray(values.remaining()).also { values.get(it) } to output.info.shape
            }
        }
    } catch (e: OrtException) {
        throw RecognizerError.Inference("inference failed: ${e.message}")
    }

    override fun close() {
        segmenter.close()
        extractor.close()
    }
}
