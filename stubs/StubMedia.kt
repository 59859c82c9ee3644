package dev.pixelapi.lensora.stubs

import java.awt.AlphaComposite
import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.Base64
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.atan2
import kotlin.math.hypot
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

// Image, video and archive work of the stand-in backend (java.awt / javax.imageio, no models).

internal fun decodeImage(bytes: ByteArray): BufferedImage? =
    runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

/** Encodes as "png" or "jpg" (JPEG has no alpha, so the image is drawn onto white first). */
internal fun encodeImage(img: BufferedImage, format: String): ByteArray {
    val src = if (format == "png") img else BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB).also {
        val g = it.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.drawImage(img, 0, 0, null)
        g.dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(src, format, it) }.toByteArray()
}

/** [img] scaled to fit a w×h frame, centred on black. */
internal fun fitInto(img: BufferedImage, w: Int, h: Int): BufferedImage {
    val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val s = min(w.toDouble() / img.width, h.toDouble() / img.height)
    val dw = (img.width * s).toInt().coerceAtLeast(1)
    val dh = (img.height * s).toInt().coerceAtLeast(1)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(img, (w - dw) / 2, (h - dh) / 2, dw, dh, null)
    g.dispose()
    return out
}

private fun colourOf(key: String, brightness: Float) =
    Color.getHSBColor((key.hashCode() and 0xffff) / 65535f, 0.55f, brightness)

/** A title card: a gradient coloured by [key] with [lines] written on it (if this JVM has fonts). */
internal fun card(w: Int, h: Int, key: String, lines: List<String>): BufferedImage {
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.paint = GradientPaint(0f, 0f, colourOf(key, 0.35f), w.toFloat(), h.toFloat(), colourOf(key.reversed(), 0.75f))
    g.fillRect(0, 0, w, h)
    runCatching {
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
        g.color = Color.WHITE
        g.font = Font(Font.SERIF, Font.BOLD, 24)
        val top = (h - lines.size * 34) / 2 + 24
        lines.forEachIndexed { i, line ->
            val x = (w - g.fontMetrics.stringWidth(line)) / 2
            g.drawString(line, x.coerceAtLeast(8), top + i * 34)
        }
    }
    g.dispose()
    return img
}

/** A background made from a compose prompt when none was uploaded. */
internal fun backdrop(w: Int, h: Int, prompt: String): BufferedImage =
    card(w.coerceAtLeast(16), h.coerceAtLeast(16), prompt.ifBlank { "backdrop" }, emptyList())

private fun luma(rgb: Int) = ((rgb shr 16 and 255) * 299 + (rgb shr 8 and 255) * 587 + (rgb and 255) * 114) / 1000.0

/** No detector here: one face box over the image centre, with a thumbnail and quality figures taken from it. */
internal fun detectFace(img: BufferedImage): JSONObject {
    val w = img.width
    val h = img.height
    val side = (min(w, h) / 2).coerceAtLeast(1)
    val x = (w - side) / 2
    val y = (h - side) / 2
    val pad = side / 4
    val x1 = (x - pad).coerceAtLeast(0)
    val y1 = (y - pad).coerceAtLeast(0)
    val x2 = (x + side + pad).coerceAtMost(w)
    val y2 = (y + side + pad).coerceAtMost(h)
    val crop = img.getSubimage(x1, y1, x2 - x1, y2 - y1)
    val scale = min(1.0, 160.0 / maxOf(crop.width, crop.height))
    val thumb = fitInto(crop, (crop.width * scale).toInt().coerceAtLeast(1), (crop.height * scale).toInt().coerceAtLeast(1))
    // Grey when no sampled pixel has a colour cast; sharpness as the variance of a Laplacian on a 64×64 grid.
    val n = 64
    val grid = Array(n) { j -> DoubleArray(n) { i -> luma(img.getRGB(x + i * side / n, y + j * side / n)) } }
    val grey = (0 until n * n).all { k ->
        val rgb = img.getRGB(x + (k % n) * side / n, y + (k / n) * side / n)
        maxOf(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255) - minOf(rgb shr 16 and 255, rgb shr 8 and 255, rgb and 255) < 12
    }
    val lap = (1 until n - 1).flatMap { j ->
        (1 until n - 1).map { i -> grid[j - 1][i] + grid[j + 1][i] + grid[j][i - 1] + grid[j][i + 1] - 4 * grid[j][i] }
    }
    val mean = lap.average()
    val blur = lap.sumOf { (it - mean) * (it - mean) } / lap.size
    val face = obj(
        "x" to x, "y" to y, "w" to side, "h" to side,
        "crop_x1" to x1, "crop_y1" to y1, "crop_x2" to x2, "crop_y2" to y2,
        "thumb_b64" to Base64.getEncoder().encodeToString(encodeImage(thumb, "jpg")),
        "suggest_restore" to (blur < 50.0 || side < 128), "is_grayscale" to grey,
        "blur_score" to blur, "face_pixel_size" to side,
    )
    return obj("count" to 1, "image_width" to w, "image_height" to h, "faces" to JSONArray(listOf(face)))
}

/** Where the foreground would stand: 60% of the background's height, centred, feet at 90%. */
internal fun suggestedBox(fg: BufferedImage, bg: BufferedImage): List<Int> {
    var h = bg.height * 0.6
    var w = h * fg.width / fg.height
    if (w > bg.width * 0.8) {
        w = bg.width * 0.8
        h = w * fg.height / fg.width
    }
    return listOf(((bg.width - w) / 2).toInt(), (bg.height * 0.9 - h).toInt(), w.toInt(), h.toInt())
}

internal class Light(val angle: Double, val confidence: Double, val source: String)

/** The light direction guessed from which side of the background is brighter. */
internal fun lightOf(bg: BufferedImage): Light {
    fun mean(x0: Int, y0: Int, x1: Int, y1: Int): Double {
        var sum = 0.0
        var count = 0
        for (j in y0 until y1 step maxOf(1, (y1 - y0) / 32)) for (i in x0 until x1 step maxOf(1, (x1 - x0) / 32)) {
            sum += luma(bg.getRGB(i, j)); count++
        }
        return if (count == 0) 0.0 else sum / count
    }
    val w = bg.width
    val h = bg.height
    val dx = mean(w * 2 / 3, 0, w, h) - mean(0, 0, w / 3, h)
    val dy = mean(0, 0, w, h / 3) - mean(0, h * 2 / 3, w, h)
    val strength = hypot(dx, dy)
    if (strength < 4.0) return Light(35.0, 0.5, "ambient")
    val source = if (dy > kotlin.math.abs(dx)) "top" else if (dx > 0) "right" else "left"
    return Light(Math.toDegrees(atan2(dy, dx)), min(1.0, strength / 64.0), source)
}

/** The foreground drawn into the background at the box, turned by [angle] degrees, over an optional shadow. */
internal fun composite(bg: BufferedImage, fg: BufferedImage, x: Int, y: Int, w: Int, h: Int, angle: Double, shadowOpacity: Int?): BufferedImage {
    val out = BufferedImage(bg.width, bg.height, BufferedImage.TYPE_INT_RGB)
    val g = out.createGraphics()
    g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
    g.drawImage(bg, 0, 0, null)
    if (shadowOpacity != null && shadowOpacity > 0) {
        g.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, shadowOpacity.coerceAtMost(100) / 100f)
        g.color = Color.BLACK
        g.fillOval(x, y + h - h / 20, w, h / 10)
        g.composite = AlphaComposite.SrcOver
    }
    g.rotate(Math.toRadians(angle), x + w / 2.0, y + h / 2.0)
    g.drawImage(fg, x, y, w, h, null)
    g.dispose()
    return out
}

/** A Motion-JPEG AVI of [frames] (JPEG bytes, all w×h) at rate/scale frames per second. */
internal fun mjpegAvi(frames: List<ByteArray>, w: Int, h: Int, scale: Int, rate: Int, info: Map<String, String>): ByteArray {
    class Le : ByteArrayOutputStream() {
        fun i32(v: Int) = apply { write(v); write(v shr 8); write(v shr 16); write(v shr 24) }
        fun i16(v: Int) = apply { write(v); write(v shr 8) }
        fun cc(s: String) = apply { write(s.toByteArray(Charsets.US_ASCII)) }
        fun chunk(id: String, data: ByteArray) = apply {
            cc(id).i32(data.size).write(data)
            if (data.size % 2 == 1) write(0)
        }
        fun list(type: String, body: Le) = apply { cc("LIST").i32(body.size() + 4).cc(type).write(body.toByteArray()) }
    }
    val maxFrame = frames.maxOf { it.size }
    val avih = Le().i32((1_000_000L * scale / rate).toInt()).i32(maxFrame * rate / scale + 1).i32(0).i32(0x10)
        .i32(frames.size).i32(0).i32(1).i32(maxFrame).i32(w).i32(h).i32(0).i32(0).i32(0).i32(0)
    val strh = Le().cc("vids").cc("MJPG").i32(0).i16(0).i16(0).i32(0).i32(scale).i32(rate).i32(0)
        .i32(frames.size).i32(maxFrame).i32(-1).i32(0).i16(0).i16(0).i16(w).i16(h)
    val strf = Le().i32(40).i32(w).i32(h).i16(1).i16(24).cc("MJPG").i32(w * h * 3).i32(0).i32(0).i32(0).i32(0)
    val hdrl = Le().chunk("avih", avih.toByteArray())
        .list("strl", Le().chunk("strh", strh.toByteArray()).chunk("strf", strf.toByteArray()))
    val infoList = Le().apply { info.filterValues { it.isNotEmpty() }.forEach { (k, v) -> chunk(k, v.toByteArray() + byteArrayOf(0)) } }
    val movi = Le()
    val idx = Le()
    for (f in frames) {
        idx.cc("00dc").i32(0x10).i32(movi.size() + 4).i32(f.size)
        movi.chunk("00dc", f)
    }
    val avi = Le().cc("AVI ").list("hdrl", hdrl).list("INFO", infoList).list("movi", movi).chunk("idx1", idx.toByteArray())
    return Le().cc("RIFF").i32(avi.size()).apply { write(avi.toByteArray()) }.toByteArray()
}

/** A ZIP of the files; a repeated name gets " (2)", " (3)"... before its extension. */
internal fun zip(files: List<Pair<String, ByteArray>>): ByteArray = ByteArrayOutputStream().also { bytes ->
    val used = HashSet<String>()
    ZipOutputStream(bytes).use { z ->
        files.forEach { (name, data) ->
            var entry = name
            var n = 2
            while (!used.add(entry)) entry = name.substringBeforeLast('.') + " (${n++})." + name.substringAfterLast('.')
            z.putNextEntry(ZipEntry(entry))
            z.write(data)
            z.closeEntry()
        }
    }
}.toByteArray()
