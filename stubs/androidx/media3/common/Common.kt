/*
 * Stand-in for androidx.media3.common (not served): Effect, MediaItem with its clipping range, and
 * the Player constants and listener that the editor uses. Only the members the project calls.
 */
package androidx.media3.common

import android.net.Uri

interface Effect

class MediaItem private constructor(val uri: Uri, val clippingConfiguration: ClippingConfiguration) {

    class ClippingConfiguration private constructor(val startPositionMs: Long, val endPositionMs: Long) {
        class Builder {
            private var start = 0L
            private var end = Long.MIN_VALUE
            fun setStartPositionMs(ms: Long) = apply { start = ms }
            fun setEndPositionMs(ms: Long) = apply { end = ms }
            fun build() = ClippingConfiguration(start, end)
        }
    }

    class Builder {
        /**
         * With no URI set, uri stays Uri.EMPTY in this stub, whereas the library's MediaItem then
         * has a null localConfiguration and no URI.
         */
        private var uri: Uri = Uri.EMPTY
        private var clipping = ClippingConfiguration.Builder().build()
        fun setUri(uri: Uri) = apply { this.uri = uri }
        fun setClippingConfiguration(c: ClippingConfiguration) = apply { clipping = c }
        fun build() = MediaItem(uri, clipping)
    }

    companion object {
        fun fromUri(uri: Uri): MediaItem = Builder().setUri(uri).build()
    }
}

interface Player {
    interface Listener {
        fun onPlaybackStateChanged(playbackState: Int) {}
        fun onIsPlayingChanged(isPlaying: Boolean) {}
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_READY = 3
        const val STATE_ENDED = 4
    }
}
