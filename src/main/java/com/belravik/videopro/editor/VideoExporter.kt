/*
 * Builds the Media3 composition of a project and runs it through Transformer. The clips play back
 * to back as one sequence, each with its trim, speed and Filters.effectsFor effects and the video
 * volume; the music is a second, audio-only sequence cut to the project's length. Text items are
 * rendered once at the output size and timed by TimedTextOverlay over the whole output, after the
 * Presentation that sets that size. publishToGallery copies a finished file into MediaStore.
 */
package com.belravik.videopro.editor

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.annotation.OptIn
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.SonicAudioProcessor
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.OverlayEffect
import androidx.media3.effect.Presentation
import androidx.media3.effect.SpeedChangeEffect
import androidx.media3.transformer.Composition
import androidx.media3.transformer.EditedMediaItem
import androidx.media3.transformer.EditedMediaItemSequence
import androidx.media3.transformer.Effects
import androidx.media3.transformer.Transformer
import com.belravik.videopro.model.Project
import java.io.File
import kotlin.math.abs

@OptIn(UnstableApi::class)
object VideoExporter {

    /** Short sides offered by the resolution choice. */
    val resolutions = listOf(480, 720, 1080)

    /**
     * Output size for an aspect such as "9:16" and a short side, both sides even; e.g. 9:16 at
     * 720 gives 720×1280 and 16:9 gives 1280×720. An unreadable aspect counts as square.
     */
    fun outputSize(aspect: String, shortSide: Int): Pair<Int, Int> {
        val parts = aspect.split(":").mapNotNull { it.trim().toIntOrNull() }.filter { it > 0 }
        val (a, b) = if (parts.size == 2) parts[0] to parts[1] else 1 to 1
        val long = (shortSide.toLong() * maxOf(a, b) / minOf(a, b)).toInt() / 2 * 2
        return if (a <= b) shortSide to long else long to shortSide
    }

    /** Rough size of the output at about two bits a pixel per second. */
    fun estimatedBytes(project: Project, width: Int, height: Int): Long =
        (project.totalMs / 1000.0 * width * height / 4.0).toLong()

    fun buildComposition(context: Context, project: Project, width: Int, height: Int): Composition {
        val source = Uri.parse(project.sourceUri)
        val videoVolume = project.music?.videoVolume ?: 1f
        val clips = project.clips.map { clip ->
            val item = MediaItem.Builder().setUri(source).setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder()
                    .setStartPositionMs(clip.startMs).setEndPositionMs(clip.endMs).build()
            ).build()
            val audio = mutableListOf<AudioProcessor>(AudioGainProcessor(videoVolume))
            val video = mutableListOf<Effect>()
            if (abs(clip.speed - 1f) > 0.001f) {
                audio += SonicAudioProcessor().apply { setSpeed(clip.speed) }
                video += SpeedChangeEffect(clip.speed)
            }
            video += Filters.effectsFor(clip)
            EditedMediaItem.Builder(item).setEffects(Effects(audio, video)).build()
        }
        val sequences = mutableListOf(EditedMediaItemSequence(clips))
        project.music?.let { music ->
            val item = MediaItem.Builder().setUri(Uri.parse(music.uri)).setClippingConfiguration(
                MediaItem.ClippingConfiguration.Builder().setEndPositionMs(project.totalMs).build()
            ).build()
            sequences += EditedMediaItemSequence(listOf(
                EditedMediaItem.Builder(item).setRemoveVideo(true)
                    .setEffects(Effects(listOf(AudioGainProcessor(music.musicVolume)), emptyList())).build()
            ))
        }
        val overlays = project.texts.map { t ->
            TimedTextOverlay(
                TextRender.render(t, width, height, TextRender.typeface(context, t.fontId)),
                t.startMs, project.textEndMs(t)
            )
        }
        val videoEffects = mutableListOf<Effect>(
            Presentation.createForWidthAndHeight(width, height, Presentation.LAYOUT_SCALE_TO_FIT)
        )
        if (overlays.isNotEmpty()) videoEffects += OverlayEffect(overlays)
        return Composition.Builder(sequences).setEffects(Effects(emptyList(), videoEffects)).build()
    }

    /** Starts the export into output; the listener hears the end on the main thread. */
    fun export(
        context: Context, project: Project, width: Int, height: Int, output: File,
        listener: Transformer.Listener
    ): Transformer {
        val transformer = Transformer.Builder(context).addListener(listener).build()
        transformer.start(buildComposition(context, project, width, height), output.absolutePath)
        return transformer
    }

    /** Copies the file into the shared Movies collection; null when any step fails. */
    fun publishToGallery(context: Context, file: File, name: String): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, name)
            put(MediaStore.Video.Media.MIME_TYPE, "video/mp4")
            if (Build.VERSION.SDK_INT >= 29) put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
        }
        val uri = runCatching { resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) }.getOrNull()
            ?: return null
        val copied = runCatching {
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        }.isSuccess
        if (!copied) runCatching { resolver.delete(uri, null, null) }
        return if (copied) uri else null
    }
}
