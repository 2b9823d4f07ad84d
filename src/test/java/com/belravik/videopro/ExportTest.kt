/*
 * Checks the export path of the editor end to end and the composition VideoExporter builds from a
 * project. The shared project has a plain first clip, a faster second clip with a filter and
 * rotation, one timed text and music. The editor tests run the export through the tool dialog and
 * wait on a.exporting, then check the gallery result, the share intent and what is left in
 * cacheDir. The composition test calls buildComposition directly and inspects clipping ranges,
 * per-clip effects and audio processors, the music sequence's gain, and the global size and text
 * overlay.
 */
package com.belravik.videopro

import android.content.ContentUris
import android.content.Intent
import android.provider.MediaStore
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.SpeedChangeEffect
import com.belravik.videopro.data.ProjectStore
import com.belravik.videopro.editor.AudioGainProcessor
import com.belravik.videopro.editor.Filters
import com.belravik.videopro.editor.TimedTextOverlay
import com.belravik.videopro.editor.VideoExporter
import com.belravik.videopro.model.Clip
import com.belravik.videopro.model.MusicItem
import com.belravik.videopro.model.Project
import com.belravik.videopro.model.TextItem
import com.belravik.videopro.ui.EditorActivity
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ExportTest {

    /** Two clips of a 10 s video, the second at double speed and cool, a text and music. */
    private fun project(durationMs: Long = 10_000): Project =
        Project.newFromVideo(video("clip.mp4", durationMs, bytes = 200_000).toString(), "تصدير", durationMs, 1080, 1920).apply {
            // The source file is 200 000 bytes. The share check at the end expects the exported
            // item to have this same size.
            clips[0].endMs = 4000
            // At 2x speed this 6000 ms clip plays for 3000 ms, so totalMs is 4000 + 3000 = 7000.
            clips += Clip(startMs = 4000, endMs = durationMs, speed = 2f, filterId = "cool", rotation = 90)
            texts += TextItem(text = "مرحبا", startMs = 1000, endMs = 3000)
            music = MusicItem(uri = video("song.mp3").toString(), musicVolume = 0.3f, videoVolume = 1f)
        }

    /** Opens the editor on p and starts an export at 720p from the export tool. */
    private fun exportFromEditor(p: Project): EditorActivity {
        ProjectStore(app).save(p)
        val a = Robolectric.buildActivity(EditorActivity::class.java,
            Intent(app, EditorActivity::class.java).putExtra("project_id", p.id)).setup().get()
        a.tool(R.string.tool_export)
        // Item 1 of the resolution list is the 720p choice, per the comment above.
        dialog().listView.performItemClick(null, 1, 1)
        press(AlertDialog.BUTTON_POSITIVE)
        return a
    }

    @Test
    fun exportsFromTheEditorIntoTheGalleryAndShares() {
        val a = exportFromEditor(project())
        // exporting is set synchronously when the export starts, before any background work runs.
        assertTrue(a.exporting)
        waitFor { !a.exporting }
        assertEquals(a.getString(R.string.export_done), dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        // No export_ temp file is left in the cache after a successful publish.
        assertTrue(a.cacheDir.listFiles()!!.none { it.name.startsWith("export_") })

        press(AlertDialog.BUTTON_POSITIVE)
        // The started activity is a chooser; the actual send intent is its EXTRA_INTENT.
        val send = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val item = send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!
        assertEquals(200_000, a.contentResolver.openInputStream(item)!!.use { it.readBytes() }.size)
    }

    @Test
    fun refusesWithNoSpaceAndKeepsTheFileWhenPublishingFails() {
        // A source duration of 1 000 000 000 ms makes the export refuse with no_space before
        // starting, so exporting stays false.
        val a = exportFromEditor(project(durationMs = 1_000_000_000))
        assertEquals(a.getString(R.string.no_space), ShadowToast.getTextOfLatestToast())
        assertFalse(a.exporting)

        // The gallery's first item (id 1) can't be written.
        val broken = object : OutputStream() { override fun write(b: Int) = throw IOException("full") }
        // Registers a stream that throws on the first byte for the gallery uri with id 1, so
        // publishing fails.
        shadowOf(app.contentResolver).registerOutputStream(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 1), broken)
        val b = exportFromEditor(project())
        waitFor { !b.exporting }
        assertEquals(b.getString(R.string.export_failed), ShadowToast.getTextOfLatestToast())
        // When publishing fails, exactly one export_ file stays in the cache.
        assertEquals(1, b.cacheDir.listFiles()!!.count { it.name.startsWith("export_") })
    }

    @Test
    fun compositionCarriesTrimsSpeedEffectsTimedTextsAndGains() {
        val p = project()
        val c = VideoExporter.buildComposition(app, p, 720, 1280)
        // The composition has two sequences, the video clips first and the music second.
        val (video, music) = c.sequences
        assertEquals(listOf(0L to 4000L, 4000L to 10_000L), video.editedMediaItems.map {
            it.mediaItem.clippingConfiguration.let { r -> r.startPositionMs to r.endPositionMs } })
        val plain = video.editedMediaItems[0].effects
        val fast = video.editedMediaItems[1].effects
        assertEquals(emptyList<Any>(), plain.videoEffects)
        assertEquals(2f, (fast.videoEffects[0] as SpeedChangeEffect).speed)
        assertEquals(Filters.effectsFor(p.clips[1]).map { it.javaClass }, fast.videoEffects.drop(1).map { it.javaClass })
        // Index 1 is the Sonic speed processor; the clip's gain processor is its only other audio
        // processor.
        assertEquals(2f, (fast.audioProcessors[1] as SonicAudioProcessor).speed)

        // Video at full volume is bypassed; the music at 0.3 scales its samples.
        val videoGain = plain.audioProcessors.single() as AudioGainProcessor
        val musicItem = music.editedMediaItems.single()
        val musicGain = musicItem.effects.audioProcessors.single() as AudioGainProcessor
        assertFalse(videoGain.isActive())
        assertTrue(musicGain.isActive() && musicItem.removeVideo)
        // The music is clipped to the edited length, 7000 ms here, not to the source's 10 000.
        assertEquals(p.totalMs, musicItem.mediaItem.clippingConfiguration.endPositionMs)
        musicGain.queueInput(ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN).putShort(20000).flip() as ByteBuffer)
        // One 16-bit sample of 20 000 scaled by 0.3 gives 6000.
        assertEquals(6000.toShort(), musicGain.getOutput().order(ByteOrder.LITTLE_ENDIAN).short)

        val size = c.effects.videoEffects[0] as Presentation
        assertEquals(720 to 1280, size.width to size.height)
        val text = (c.effects.videoEffects[1] as OverlayEffect).overlays.single() as TimedTextOverlay
        // Times are in microseconds. At 0.5 s and 3.5 s the overlay is fully transparent; at 2 s,
        // inside the text's 1000–3000 ms window, alpha is 1.
        assertArrayEquals(floatArrayOf(0f, 1f, 0f),
            floatArrayOf(text.getOverlaySettings(500_000).alphaScale, text.getOverlaySettings(2_000_000).alphaScale,
                text.getOverlaySettings(3_500_000).alphaScale), 0f)
    }
}
