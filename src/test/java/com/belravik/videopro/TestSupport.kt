/*
 * Shared helpers of the Robolectric tests: a video file that MediaMetadataRetriever's shadow can
 * read, a saved project on it, the editor's tools and dialogs, and a wait that runs the main looper while IO work finishes.
 */
package com.belravik.videopro

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.belravik.videopro.data.ProjectStore
import com.belravik.videopro.model.Project
import com.belravik.videopro.ui.EditorActivity
import java.io.File
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

val app get() = RuntimeEnvironment.getApplication()

/** A file of `bytes` bytes whose metadata says a video of the given length and size. */
fun video(name: String, durationMs: Long = 5000, w: Int = 1080, h: Int = 1920, bytes: Int = 4096): Uri {
    val file = File(app.cacheDir, name).apply { writeBytes(ByteArray(bytes) { it.toByte() }) }
    val uri = Uri.fromFile(file)
    val source = DataSource.toDataSource(app, uri)
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "$durationMs")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "$w")
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "$h")
    for (t in listOf(0L, durationMs * 100)) ShadowMediaMetadataRetriever.addFrame(source, t,
        Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888))
    return uri
}

fun savedProject(name: String = "مشروع", durationMs: Long = 5000): Project =
    Project.newFromVideo(video("$name.mp4", durationMs).toString(), name, durationMs, 1080, 1920)
        .also { ProjectStore(app).save(it) }

/** Runs the main looper until cond holds, for work that hops to Dispatchers.IO and back. */
fun waitFor(cond: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (!cond()) {
        check(System.nanoTime() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Clicks the editor's tool labelled with the string label. */
fun EditorActivity.tool(label: Int) {
    val row = findViewById<LinearLayout>(R.id.tools_row)
    (0 until row.childCount).map { row.getChildAt(it) as Button }.first { it.text == getString(label) }.performClick()
}

fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

/** Clicks a button of the latest dialog; AlertDialog hands the click on through the looper. */
fun press(which: Int) {
    dialog().getButton(which).performClick()
    ShadowLooper.idleMainLooper()
}
