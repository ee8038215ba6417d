/*
 * Runs the recognizer on the user's own images: opens it on the stand-in models and a vector-store
 * path, trains it on each image given as path=label, classifies the last image, given without a
 * label, and prints the ids trained, the counts, the hits and the timings of the classification.
 */
package com.lanravo.example

import com.lanravo.RecognizerError
import com.lanravo.RecognizerWrapper
import org.json.JSONObject
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) = try {
    val usage = "usage: <vector store path> <image>=<label>... <image>"
    require(args.size >= 2 && args.last().contains('=').not()) { usage }
    RecognizerWrapper("stubs/models/segmenter.onnx", "stubs/models/extractor.onnx", args.first()).use { recognizer ->
        for (training in args.drop(1).dropLast(1)) {
            val (path, label) = training.split("=", limit = 2).takeIf { it.size == 2 } ?: error(usage)
            val ids = recognizer.train(File(path).readBytes(), JSONObject().put("label", label).toString())
            println("trained $path as $label: ids ${ids.joinToString()}")
        }
        println("count: ${recognizer.count()}")
        println("by label: ${recognizer.countBy("label").joinToString { "${it.value} ${it.count}" }}")
        for (hit in recognizer.classify(File(args.last()).readBytes(), 5uL, 0f)) {
            println("hit: id ${hit.id}, score ${"%.3f".format(hit.score)}, metadata ${hit.metadataJson}")
        }
        println("timings: ${recognizer.timings().joinToString { "${it.operation} ${"%.2f".format(it.millis)} ms" }}")
    }
} catch (e: RecognizerError) {
    // The typed error names what failed, such as RecognizerError.ImageDecode for a file that is no image.
    System.err.println("failed: RecognizerError.${e.javaClass.simpleName}: ${e.message}")
    exitProcess(1)
}
