/*
 * Shows a dialog with one tappable thumbnail cell per detected face and reports the tapped face
 * through a callback. It also holds two bitmap helpers used around that choice. Each cell turns
 * its thumbnail string into a Bitmap with decodeDataUri and remembers the result for that string,
 * so recompositions do not decode it again. A cell whose thumbnail fails to decode still appears
 * and can still be picked. cropToFace works separately on a full-size Bitmap: it clamps the face's
 * crop rectangle to the image bounds and then cuts that region out.
 */
package dev.pixelapi.lensora.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import dev.pixelapi.lensora.network.PixelApi
import dev.pixelapi.lensora.ui.theme.amber

// ─────────────────────────────────────────────────────────────────────────
// FacePickerDialog — lists the detected faces as thumbnails.
// User taps the one they want as their headshot; the chosen face is
// passed to onPicked.
// ─────────────────────────────────────────────────────────────────────────
@Composable
fun FacePickerDialog(
    faces: List<PixelApi.DetectedFace>,
    onDismiss: () -> Unit,
    onPicked: (PixelApi.DetectedFace) -> Unit,
) {
    // No confirm button is given because tapping a cell is the confirmation. The dialog never
    // hides itself, so after onPicked or onDismiss the caller decides whether it closes.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = {
            Text(
                "${faces.size} faces detected",
                fontWeight = FontWeight.Bold,
            )
        },
        text = {
            Column {
                Text(
                    "Tap the face to use for the headshot.",
                    fontSize = 13.sp,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Spacer(Modifier.height(12.dp))
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Cells appear in the same order as faces. An empty list gives an empty row
                    // under a "0 faces detected" title.
                    items(faces) { face ->
                        val bitmap = remember(face.thumbB64) {
                            // Thumbnail may come as a data URI ("data:image/jpeg;base64,AAAA");
                            // the prefix is stripped before Base64-decode.
                            decodeDataUri(face.thumbB64)
                        }
                        // clip comes before background and clickable, so both the fill and the
                        // touch ripple follow the rounded 12dp corners.
                        Box(
                            modifier = Modifier
                                .size(110.dp, 130.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .background(MaterialTheme.colorScheme.surfaceVariant)
                                .clickable { onPicked(face) },
                            contentAlignment = Alignment.Center,
                        ) {
                            // A null bitmap means decoding failed. The cell then shows "?" but
                            // keeps its click handler, so an undecodable face can still be chosen.
                            if (bitmap != null) {
                                // Crop scales the thumbnail to cover the whole 110×130dp cell and
                                // cuts off whatever overflows, so thumbnails of any aspect ratio
                                // fill the same tile.
                                Image(
                                    painter = BitmapPainter(bitmap.asImageBitmap()),
                                    contentDescription = null,
                                    modifier = Modifier.fillMaxSize(),
                                    contentScale = ContentScale.Crop,
                                )
                            } else {
                                Text("?", fontSize = 26.sp)
                            }
                            // Dark gradient at the bottom so the chip below stays readable.
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        Brush.verticalGradient(
                                            0.7f to Color.Transparent,
                                            1f to Color(0xCC000000),
                                        ),
                                    ),
                            )
                            // Auto-enhance chip when this face is flagged for restoration.
                            if (face.suggestRestore) {
                                // This chip is the last child of the Box, so it is drawn above
                                // both the image and the gradient.
                                Text(
                                    "Auto-enhance",
                                    modifier = Modifier
                                        .align(Alignment.BottomCenter)
                                        .padding(bottom = 6.dp),
                                    color = amber,
                                    fontSize = 9.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        }
                    }
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface,
        titleContentColor = MaterialTheme.colorScheme.onBackground,
        textContentColor = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/** Decode a "data:image/<jpeg|png>;base64,XXXX" string (or plain
 *  Base64) into a Bitmap, or null on any error. Everything up to the
 *  first comma is stripped before handing off to the Android base64
 *  decoder. */
internal fun decodeDataUri(dataUri: String): Bitmap? {
    // Any failure, including an IllegalArgumentException from malformed Base64, ends in null
    // instead of reaching the composable.
    return try {
        val comma = dataUri.indexOf(',')
        // Only the text after the first comma is kept. With no comma, the whole string is treated
        // as Base64.
        val payload = if (comma >= 0) dataUri.substring(comma + 1) else dataUri
        val bytes = Base64.decode(payload, Base64.DEFAULT)
        // decodeByteArray returns null when the bytes are not a supported image, so null can come
        // back even without an exception.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
    } catch (_: Throwable) {
        null
    }
}

/** Crop a Bitmap to the face rectangle. Clamps all four coords to the
 *  bitmap's actual dims so out-of-range rectangles still slice cleanly.
 *  Returns null on any error or an empty crop. */
fun cropToFace(src: Bitmap, face: PixelApi.DetectedFace): Bitmap? {
    // The start corner is clamped to the last valid pixel, and each end is clamped to at least one
    // past its start, so the crop is never narrower than one pixel. For example, on a 200×100
    // bitmap with crop (-20, 10)–(250, 90), x1 becomes 0, x2 becomes 200 and y stays 10–90, giving
    // a 200×80 crop. With x1 = 50 and x2 = 30, x2 becomes 51 and w = 1.
    val x1 = face.cropX1.coerceIn(0, src.width - 1)
    val y1 = face.cropY1.coerceIn(0, src.height - 1)
    val x2 = face.cropX2.coerceIn(x1 + 1, src.width)
    val y2 = face.cropY2.coerceIn(y1 + 1, src.height)
    val w = x2 - x1
    val h = y2 - y1
    if (w <= 0 || h <= 0) return null
    return try {
        // Cuts the clamped w×h region starting at (x1, y1). Any exception thrown here yields null.
        Bitmap.createBitmap(src, x1, y1, w, h)
    } catch (_: Throwable) {
        null
    }
}
