/*
 * Reads a video's duration and size and grabs frames through MediaMetadataRetriever, and formats
 * times for labels. A source that can't be read gives null rather than throwing.
 */
package com.belravik.videopro.data

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.util.Locale

object MediaUtils {

    data class VideoInfo(val durationMs: Long, val width: Int, val height: Int)

    private fun <T> withRetriever(context: Context, uri: Uri, block: (MediaMetadataRetriever) -> T?): T? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            block(retriever)
        } catch (e: Exception) {
            null
        } finally {
            runCatching { retriever.release() }
        }
    }

    /** Null when the source has no duration or no video size; a 90° or 270° rotation swaps the size. */
    fun videoInfo(context: Context, uri: Uri): VideoInfo? = withRetriever(context, uri) { r ->
        fun int(key: Int) = r.extractMetadata(key)?.toIntOrNull()
        val duration = r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        val w = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
        val h = int(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
        if (duration == null || duration <= 0 || w == null || h == null) null
        else if ((int(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) ?: 0) % 180 != 0) VideoInfo(duration, h, w)
        else VideoInfo(duration, w, h)
    }

    fun thumbnail(context: Context, uri: Uri, timeMs: Long): Bitmap? = withRetriever(context, uri) {
        it.getFrameAtTime(timeMs * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
    }

    /** m:ss, or h:mm:ss from an hour on; e.g. 65,000 ms gives 1:05. */
    fun formatTime(ms: Long): String {
        val s = ms.coerceAtLeast(0) / 1000
        return if (s >= 3600) String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
        else String.format(Locale.US, "%d:%02d", s / 60, s % 60)
    }
}
