/*
 * Stand-in for androidx.media3.transformer (not served; it is an encoder and renderer). The edit
 * classes keep what they are given. Transformer keeps the composition, renders nothing: on a
 * background thread it copies the first clip's source to the output file as it is, with progress
 * from the bytes copied, then reports completion, or the error when the source can't be read, to
 * its listeners on the main looper.
 */
package androidx.media3.transformer

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.audio.AudioProcessor
import java.io.File
import java.io.IOException

class Effects(val audioProcessors: List<AudioProcessor>, val videoEffects: List<Effect>)

class EditedMediaItem private constructor(
    val mediaItem: MediaItem, val effects: Effects, val removeVideo: Boolean
) {
    class Builder(private val mediaItem: MediaItem) {
        private var effects = Effects(emptyList(), emptyList())
        private var removeVideo = false
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun setRemoveVideo(removeVideo: Boolean) = apply { this.removeVideo = removeVideo }
        fun build() = EditedMediaItem(mediaItem, effects, removeVideo)
    }
}

class EditedMediaItemSequence(val editedMediaItems: List<EditedMediaItem>)

class Composition private constructor(val sequences: List<EditedMediaItemSequence>, val effects: Effects) {
    class Builder(private val sequences: List<EditedMediaItemSequence>) {
        private var effects = Effects(emptyList(), emptyList())
        fun setEffects(effects: Effects) = apply { this.effects = effects }
        fun build() = Composition(sequences, effects)
    }
}

class ExportResult(val fileSizeBytes: Long)

class ExportException(message: String, cause: Throwable?) : Exception(message, cause)

class ProgressHolder {
    var progress = 0
}

class Transformer private constructor(private val context: Context, private val listeners: List<Listener>) {

    interface Listener {
        fun onCompleted(composition: Composition, exportResult: ExportResult) {}
        fun onError(composition: Composition, exportResult: ExportResult, exportException: ExportException) {}
    }

    class Builder(private val context: Context) {
        private val listeners = mutableListOf<Listener>()
        fun addListener(listener: Listener) = apply { listeners += listener }
        fun build() = Transformer(context.applicationContext, listeners.toList())
    }

    var composition: Composition? = null
        private set
    @Volatile private var copied = 0L
    @Volatile private var total = -1L
    @Volatile private var state = PROGRESS_STATE_NOT_STARTED
    @Volatile private var cancelled = false
    /**
     * Callbacks here always go to the main looper, whereas the library's Transformer uses the
     * looper of the thread that built it, which its builder can change.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * This stub does not check for an export that is already running: a second call starts another
     * copy thread that shares these counters, whereas the library's start throws
     * IllegalStateException.
     */
    fun start(composition: Composition, path: String) {
        this.composition = composition
        state = PROGRESS_STATE_WAITING_FOR_AVAILABILITY
        Thread {
            val result = runCatching {
                val uri = composition.sequences.first().editedMediaItems.first().mediaItem.uri
                val resolver = context.contentResolver
                total = runCatching { resolver.openAssetFileDescriptor(uri, "r")?.use { it.length } }.getOrNull() ?: -1L
                state = if (total > 0) PROGRESS_STATE_AVAILABLE else PROGRESS_STATE_UNAVAILABLE
                val input = resolver.openInputStream(uri) ?: throw IOException("cannot open $uri")
                input.use { src ->
                    File(path).outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (!cancelled) {
                            val n = src.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            copied += n
                        }
                    }
                }
                File(path).length()
            }
            state = PROGRESS_STATE_NOT_STARTED
            if (cancelled) return@Thread
            handler.post {
                result.onSuccess { size -> listeners.forEach { it.onCompleted(composition, ExportResult(size)) } }
                    .onFailure { e ->
                        val error = ExportException(e.message ?: "export failed", e)
                        listeners.forEach { it.onError(composition, ExportResult(0), error) }
                    }
            }
        }.start()
    }

    fun getProgress(progressHolder: ProgressHolder): Int {
        if (state == PROGRESS_STATE_AVAILABLE) progressHolder.progress = (copied * 100 / total).toInt().coerceIn(0, 100)
        return state
    }

    /**
     * The flag is never cleared, so a later start on this object copies nothing and reports
     * nothing, whereas the library's Transformer can start again after a cancel.
     */
    fun cancel() { cancelled = true }

    companion object {
        const val PROGRESS_STATE_NOT_STARTED = 0
        const val PROGRESS_STATE_WAITING_FOR_AVAILABILITY = 1
        const val PROGRESS_STATE_AVAILABLE = 2
        const val PROGRESS_STATE_UNAVAILABLE = 3
    }
}
