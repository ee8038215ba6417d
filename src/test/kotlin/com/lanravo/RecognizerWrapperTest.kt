/*
 * Runs each RecognizerWrapper job through the native stand-in and the stand-in models, on pictures
 * the tests draw themselves (shapes on white) and stores in temporary folders.
 */
package com.lanravo

import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO

class RecognizerWrapperTest {
    @TempDir
    lateinit var folder: File

    /**
     * JUnit gives each test a fresh temporary folder, so every test starts on an empty store;
     * persistsAndOptimizes reopens this same file across several wrappers.
     */
    private val store get() = File(folder, "store.jsonl")

    private fun open(segmenter: String = "stubs/models/segmenter.onnx") =
        RecognizerWrapper(segmenter, "stubs/models/extractor.onnx", store.path)

    /**
     * use closes the wrapper even when the test body throws.
     */
    private fun recognizing(test: (RecognizerWrapper) -> Unit) = open().use(test)

    // An 80 x 50 white picture with the given shapes: a colour, then x, y, width, height; round
    // shapes are ovals.
    private fun picture(vararg shapes: Pair<Color, IntArray>, round: Boolean = false): BufferedImage {
        val image = BufferedImage(80, 50, BufferedImage.TYPE_INT_ARGB)
        val graphics = image.createGraphics()
        graphics.color = Color.WHITE
        graphics.fillRect(0, 0, 80, 50)
        for ((color, box) in shapes) {
            graphics.color = color
            // round applies to every shape in the call, not just one of them.
            if (round) graphics.fillOval(box[0], box[1], box[2], box[3]) else graphics.fillRect(box[0], box[1], box[2], box[3])
        }
        graphics.dispose()
        return image
    }

    private fun BufferedImage.png() = ByteArrayOutputStream().also { ImageIO.write(this, "png", it) }.toByteArray()

    /**
     * Byte i belongs to pixel i / 4 in row-major order, and the shift picks R, G, B or A for i % 4
     * = 0..3. For example, i = 6 is pixel (1, 0) at shift 0, its blue byte. The result is tightly
     * packed RGBA with stride width * 4, which is 320 for these 80-pixel pictures.
     */
    private fun BufferedImage.rgba() = ByteArray(width * height * 4) { i ->
        val argb = getRGB(i / 4 % width, i / 4 / width)
        (argb shr intArrayOf(16, 8, 0, 24)[i % 4]).toByte()
    }

    private fun decoded(png: ByteArray) = ImageIO.read(ByteArrayInputStream(png))

    /**
     * Red spans x 5..24 and blue spans x 50..59, so the two shapes never touch and segment as
     * separate regions.
     */
    private val red = Color.RED to intArrayOf(5, 5, 20, 10)
    private val blue = Color.BLUE to intArrayOf(50, 10, 10, 30)

    @Test
    fun opensAndCloses() {
        val recognizer = open()
        assertEquals(0uL, recognizer.count())
        recognizer.close()
        // Once closed, calls must throw IllegalStateException, while the second close must not
        // throw at all.
        assertThrows<IllegalStateException> { recognizer.count() }
        recognizer.close()
        // A model path with no file behind it fails construction with Initialization.
        assertThrows<RecognizerError.Initialization> { open("stubs/models/missing.onnx") }
    }

    /**
     * A new wrapper reports U2_NET and has no clean plate until one is set.
     */
    @Test
    fun setsModeAndCleanPlate() = recognizing { recognizer ->
        assertEquals(SegmentationMode.U2_NET, recognizer.mode())
        recognizer.setMode(SegmentationMode.CLEAN_PLATE)
        assertEquals(SegmentationMode.CLEAN_PLATE, recognizer.mode())
        assertFalse(recognizer.hasCleanPlate())
        recognizer.setCleanPlate(picture().png())
        assertTrue(recognizer.hasCleanPlate())
        recognizer.clearCleanPlate()
        assertFalse(recognizer.hasCleanPlate())
        // Stride 320 is 80 pixels * 4 bytes, exactly the packing rgba() produces.
        recognizer.setCleanPlatePixels(picture().rgba(), 80u, 50u, 320u)
        assertTrue(recognizer.hasCleanPlate())
        assertThrows<RecognizerError.ImageDecode> { recognizer.setCleanPlate("no image".toByteArray()) }
        // 100 bytes are far short of the 320 * 50 = 16000 needed, so raw pixels fail with
        // ImageDecode just as undecodable bytes do.
        assertThrows<RecognizerError.ImageDecode> { recognizer.setCleanPlatePixels(ByteArray(100), 80u, 50u, 320u) }
    }

    @Test
    fun segmentsShapesOnWhite() = recognizing { recognizer ->
        val shapes = picture(Color.RED to intArrayOf(5, 5, 12, 12), blue)
        val cutouts = recognizer.segment(shapes.png()).map { decoded(it) }
        // Cutouts come largest first: blue covers 300 pixels and red 144, and each cutout is sized
        // to its region's bounding box.
        assertEquals(listOf(10 to 30, 12 to 12), cutouts.map { it.width to it.height })
        val circle = picture(Color.RED to intArrayOf(5, 5, 20, 20), round = true)
        val round = decoded(recognizer.segment(circle.png()).single())
        // The oval misses the corner of its bounding box, so that pixel must be fully transparent
        // while the centre keeps opaque red.
        assertEquals(0, round.getRGB(0, 0) ushr 24)
        assertEquals(Color.RED.rgb, round.getRGB(round.width / 2, round.height / 2))
        // A plain white picture yields an empty list rather than an error.
        assertEquals(emptyList<ByteArray>(), recognizer.segment(picture().png()))
        val fromPixels = recognizer.segmentPixels(shapes.rgba(), 80u, 50u, 320u).map { decoded(it) }
        assertEquals(cutouts.map { it.width to it.height }, fromPixels.map { it.width to it.height })
    }

    @Test
    fun segmentsAgainstCleanPlate() = recognizing { recognizer ->
        recognizer.setMode(SegmentationMode.CLEAN_PLATE)
        // In CLEAN_PLATE mode, segmenting without a plate fails with NoCleanPlate.
        assertThrows<RecognizerError.NoCleanPlate> { recognizer.segment(picture(red).png()) }
        recognizer.setCleanPlate(picture(blue).png())
        // With blue on the plate, only the red rectangle differs from it, giving one 20 x 10
        // cutout.
        val cutout = decoded(recognizer.segment(picture(red, blue).png()).single())
        assertEquals(20 to 10, cutout.width to cutout.height)
    }

    @Test
    fun embedsByColour() = recognizing { recognizer ->
        val redPicture = picture(Color.RED to intArrayOf(0, 0, 80, 50))
        val redVector = recognizer.embed(redPicture.png())
        val blueVector = recognizer.embed(picture(Color.BLUE to intArrayOf(0, 0, 80, 50)).png())
        // The embedding has unit length: its squares sum to 1 within 1e-5.
        assertEquals(1.0, redVector.sumOf { it.toDouble() * it }, 1e-5)
        // For unit vectors this dot product is their cosine, so red and blue pictures must embed
        // well apart.
        assertTrue(redVector.indices.sumOf { redVector[it].toDouble() * blueVector[it] } < 0.5)
        assertArrayEquals(redVector, recognizer.embedPixels(redPicture.rgba(), 80u, 50u, 320u), 1e-6f)
    }

    @Test
    fun storesSearchesCountsAndDeletes() = recognizing { recognizer ->
        val first = recognizer.insert(floatArrayOf(1f, 0f), """{"label":"a"}""")
        // In an empty store the ids run 1, 2, 3, 4 in insert order.
        val second = recognizer.insert(floatArrayOf(0f, 1f), """{"label":"b"}""")
        recognizer.insert(floatArrayOf(1f, 1f), """{"label":"b"}""")
        recognizer.insert(floatArrayOf(1f, 2f), """{"label":"c"}""")
        // Against query (0, 2), entry (0, 1) has cosine 1. Entry (1, 2) has 2 / sqrt(5) ≈ 0.894,
        // (1, 1) has ≈ 0.707 and (1, 0) has 0, so the top two are second and then id 4.
        val hits = recognizer.search(floatArrayOf(0f, 2f), 2uL)
        assertEquals(listOf(second, 4uL), hits.map { it.id })
        assertEquals(1f, hits[0].score, 1e-6f)
        assertEquals("""{"label":"b"}""", hits[0].metadataJson)
        // Counts come largest first, so b with 2 leads, followed by a and c with 1 each.
        assertEquals(listOf(KeyCount("b", 2uL), KeyCount("a", 1uL), KeyCount("c", 1uL)), recognizer.countBy("label"))
        // Metadata must be a JSON object; an array is refused.
        assertThrows<RecognizerError.InvalidMetadata> { recognizer.insert(floatArrayOf(1f, 0f), "[1]") }
        // The store holds 2-dimensional vectors, so a 3-dimensional insert or a 1-dimensional
        // query is a VectorDb error.
        assertThrows<RecognizerError.VectorDb> { recognizer.insert(floatArrayOf(1f, 0f, 0f), "{}") }
        assertThrows<RecognizerError.VectorDb> { recognizer.search(floatArrayOf(1f), 1uL) }
        // delete reports true only while the id still exists.
        assertTrue(recognizer.delete(first))
        assertFalse(recognizer.delete(first))
        // Both "b" entries go, leaving only the "c" entry.
        assertEquals(2uL, recognizer.deleteWhere("label", "b"))
        assertEquals(1uL, recognizer.count())
        recognizer.clear()
        assertEquals(0uL, recognizer.count())
    }

    @Test
    fun persistsAndOptimizes() {
        open().use { recognizer ->
            (1..4).forEach { recognizer.insert(floatArrayOf(it.toFloat(), 1f), """{"n":$it}""") }
            // Ids 1 and 2 are removed, the second through the string "2" matched against the
            // numeric metadata value 2.
            recognizer.delete(1uL)
            recognizer.deleteWhere("n", "2")
        }
        val before = store.length()
        open().use { recognizer ->
            assertEquals(2uL, recognizer.count())
            // The file must shrink below its size before optimize, so the deleted entries still
            // took space in it until this call.
            recognizer.optimize()
        }
        assertTrue(store.length() < before)
        open().use { recognizer ->
            assertEquals(listOf(3uL, 4uL), recognizer.search(floatArrayOf(1f, 0f), 5uL).map { it.id }.sorted())
            // The next id is 5 although only two entries remain, so ids are not handed out again
            // after a delete.
            assertEquals(5uL, recognizer.insert(floatArrayOf(0f, 1f), "{}"))
        }
        store.writeText("not json\n")
        // A store line that is not JSON makes opening fail with Serialization.
        assertThrows<RecognizerError.Serialization> { open() }
    }

    @Test
    fun exportsAndImports() = recognizing { recognizer ->
        recognizer.insert(floatArrayOf(1f, 0f), """{"label":"a"}""")
        recognizer.insert(floatArrayOf(0f, 1f), """{"label":"b"}""")
        val exported = File(folder, "export.jsonl").path
        assertEquals(2uL, recognizer.exportTo(exported))
        // Importing with false adds the two exported entries to the two already there.
        assertEquals(2uL, recognizer.importFrom(exported, false))
        assertEquals(4uL, recognizer.count())
        assertEquals(2uL, recognizer.importFrom(exported, true))
        // The replacing import hands out fresh ids 5 and 6, after 1..4 were used, instead of
        // keeping the exported ids.
        assertEquals(listOf(5uL, 6uL), recognizer.search(floatArrayOf(1f, 1f), 9uL).map { it.id }.sorted())
        File(folder, "bad.jsonl").writeText("""{"id":1}""")
        assertThrows<RecognizerError.Serialization> { recognizer.importFrom(File(folder, "bad.jsonl").path, true) }
        // The failed replacing import leaves the two entries from the earlier import in place.
        assertEquals(2uL, recognizer.count())
        assertThrows<RecognizerError.VectorDb> { recognizer.importFrom(File(folder, "missing").path, false) }
    }

    @Test
    fun trainsAndClassifies() = recognizing { recognizer ->
        val redIds = recognizer.train(picture(red).png(), """{"label":"red"}""")
        recognizer.trainPixels(picture(blue).rgba(), 80u, 50u, 320u, """{"label":"blue"}""")
        // The red picture trained as one entry, id 1, and the blue one as id 2.
        assertEquals(2uL, recognizer.count())
        val newRed = picture(Color(200, 0, 0) to intArrayOf(30, 10, 30, 30), round = true)
        // A minimum score of -1 lets every score through, so both entries come back with red
        // first, even though the new circle is a darker red at another place.
        val hits = recognizer.classify(newRed.png(), 5uL, -1f)
        assertEquals(listOf(redIds.single(), 2uL), hits.map { it.id })
        assertEquals("""{"label":"red"}""", hits[0].metadataJson)
        assertEquals(1, recognizer.classify(newRed.png(), 1uL, -1f).size)
        // A minimum score of 0.9 drops the blue entry.
        assertEquals(listOf(redIds.single()), recognizer.classifyPixels(newRed.rgba(), 80u, 50u, 320u, 5uL, 0.9f).map { it.id })
        assertThrows<RecognizerError.InvalidMetadata> { recognizer.train(picture(red).png(), "label") }
        assertThrows<RecognizerError.NoSubjectFound> { recognizer.classify(picture().png(), 5uL, 0f) }
        // Timings cover only the most recent call: the classify that found no subject got through
        // decode and segment.
        assertEquals(listOf("decode", "segment"), recognizer.timings().map { it.operation })
    }
}
