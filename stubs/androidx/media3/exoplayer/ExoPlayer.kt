/*
 * Stand-in for androidx.media3's ExoPlayer (not served; a decoder and renderer). It decodes
 * nothing: it keeps the media item, the play state, the speed, the volume and the video effects,
 * and its position runs on the main clock while playing, so play, pause and seek behave.
 */
package androidx.media3.exoplayer

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.media3.common.Effect
import androidx.media3.common.MediaItem
import androidx.media3.common.Player

class ExoPlayer private constructor() : Player {

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        fun build() = ExoPlayer()
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = mutableListOf<Player.Listener>()
    private var basePositionMs = 0L
    private var baseTimeMs = 0L
    private var speed = 1f

    var currentMediaItem: MediaItem? = null
        private set
    var playbackState = Player.STATE_IDLE
        private set
    var isPlaying = false
        private set
    var volume = 1f
    var videoEffects: List<Effect> = emptyList()
        private set

    val currentPosition: Long
        get() = if (!isPlaying) basePositionMs
        else basePositionMs + ((SystemClock.uptimeMillis() - baseTimeMs) * speed).toLong()

    fun addListener(listener: Player.Listener) { listeners += listener }

    fun setMediaItem(item: MediaItem) {
        currentMediaItem = item
        basePositionMs = 0L
    }

    /** Becomes ready on the next turn of the main looper, as a real prepare finishes later. */
    fun prepare() {
        handler.post {
            if (currentMediaItem != null && playbackState == Player.STATE_IDLE) {
                playbackState = Player.STATE_READY
                listeners.toList().forEach { it.onPlaybackStateChanged(playbackState) }
            }
        }
    }

    fun play() {
        if (isPlaying) return
        baseTimeMs = SystemClock.uptimeMillis()
        isPlaying = true
        listeners.toList().forEach { it.onIsPlayingChanged(true) }
    }

    fun pause() {
        if (!isPlaying) return
        basePositionMs = currentPosition
        isPlaying = false
        listeners.toList().forEach { it.onIsPlayingChanged(false) }
    }

    fun seekTo(positionMs: Long) {
        basePositionMs = positionMs.coerceAtLeast(0L)
        baseTimeMs = SystemClock.uptimeMillis()
    }

    fun setPlaybackSpeed(speed: Float) {
        basePositionMs = currentPosition
        baseTimeMs = SystemClock.uptimeMillis()
        this.speed = speed
    }

    fun setVideoEffects(effects: List<Effect>) { videoEffects = effects }

    fun release() {
        pause()
        listeners.clear()
        playbackState = Player.STATE_IDLE
    }
}
