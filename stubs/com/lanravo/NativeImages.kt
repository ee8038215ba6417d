/*
 * Stands in for the native recognizer library's image handling: decodes encoded images and RGBA
 * pixel buffers into ARGB images, splits a subject mask into connected regions, cuts each region out
 * as a transparent-backed image, encodes PNGs and samples images into normalised model input.
 */
package com.lanravo

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.FloatBuffer
import javax.imageio.ImageIO
import kotlin.math.abs

internal object NativeImages {
    private val MEAN = floatArrayOf(0.485f, 0.456f, 0.406f)
    private val STD = floatArrayOf(0.229f, 0.224f, 0.225f)

    // A clean-plate pixel counts as changed where a channel differs by more than this (0..255).
    private const val PLATE_DIFFERENCE = 48

    // The index on an axis of targetSize that the centre of index on an axis of size falls in.
    fun scaled(index: Int, size: Int, targetSize: Int): Int = ((2L * index + 1) * targetSize / (2L * size)).toInt()

    fun decode(bytes: ByteArray): BufferedImage {
        val decoded = try {
            ImageIO.read(ByteArrayInputStream(bytes))
        } catch (e: IOException) {
            null
        } ?: throw RecognizerError.ImageDecode("no image decoder takes these ${bytes.size} bytes")
        val image = BufferedImage(decoded.width, decoded.height, BufferedImage.TYPE_INT_ARGB)
        image.createGraphics().apply { drawImage(decoded, 0, 0, null) }.dispose()
        return image
    }

    // RGBA, 4 bytes a pixel, stride bytes a row.
    fun fromPixels(pixels: ByteArray, width: Int, height: Int, stride: Int): BufferedImage {
        if (width <= 0 || height <= 0 || stride < width * 4L || pixels.size < stride.toLong() * height) {
            throw RecognizerError.ImageDecode("${pixels.size} bytes are too few for $width x $height pixels at stride $stride")
        }
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val at = y * stride + x * 4
                val (r, g, b, a) = (0..3).map { pixels[at + it].toInt() and 0xff }
                image.setRGB(x, y, (a shl 24) or (r shl 16) or (g shl 8) or b)
            }
        }
        return image
    }

    fun png(image: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    // Subject where a pixel differs clearly from the plate, sampled at the image's size.
    fun plateMask(image: BufferedImage, plate: BufferedImage): BooleanArray =
        BooleanArray(image.width * image.height) { i ->
            val x = i % image.width
            val y = i / image.width
            val a = image.getRGB(x, y)
            val b = plate.getRGB(scaled(x, image.width, plate.width), scaled(y, image.height, plate.height))
            (0..16 step 8).any { shift -> abs((a shr shift and 0xff) - (b shr shift and 0xff)) > PLATE_DIFFERENCE }
        }

    // The 4-connected regions of the mask, specks dropped, largest first, each as its pixel indices.
    fun regions(mask: BooleanArray, width: Int): List<IntArray> {
        val minPixels = maxOf(8, mask.size / 2000)
        val seen = BooleanArray(mask.size)
        val regions = mutableListOf<IntArray>()
        for (start in mask.indices) {
            if (!mask[start] || seen[start]) continue
            val region = ArrayList<Int>()
            val pending = ArrayDeque(listOf(start))
            seen[start] = true
            while (pending.isNotEmpty()) {
                val i = pending.removeLast()
                region += i
                val x = i % width
                for (next in intArrayOf(if (x > 0) i - 1 else -1, if (x < width - 1) i + 1 else -1, i - width, i + width)) {
                    if (next in mask.indices && mask[next] && !seen[next]) {
                        seen[next] = true
                        pending += next
                    }
                }
            }
            if (region.size >= minPixels) regions += region.toIntArray()
        }
        return regions.sortedByDescending { it.size }
    }

    // The region's bounding box, with every pixel outside the region fully transparent.
    fun cutout(image: BufferedImage, region: IntArray): BufferedImage {
        val xs = region.map { it % image.width }
        val ys = region.map { it / image.width }
        val left = xs.min()
        val top = ys.min()
        val cut = BufferedImage(xs.max() - left + 1, ys.max() - top + 1, BufferedImage.TYPE_INT_ARGB)
        for (k in region.indices) cut.setRGB(xs[k] - left, ys[k] - top, image.getRGB(xs[k], ys[k]))
        return cut
    }

    // N x 3 x H x W input: nearest-pixel samples, transparency composited onto white, each channel
    // scaled to 0..1 and normalised with the mean and std.
    fun modelInput(image: BufferedImage, width: Int, height: Int): FloatBuffer {
        val data = FloatBuffer.allocate(3 * width * height)
        for (c in 0..2) {
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val argb = image.getRGB(scaled(x, width, image.width), scaled(y, height, image.height))
                    val alpha = (argb ushr 24) / 255f
                    val value = ((argb shr (16 - 8 * c)) and 0xff) / 255f * alpha + (1 - alpha)
                    data.put((value - MEAN[c]) / STD[c])
                }
            }
        }
        return data.flip()
    }
}
