/*
 * Scales 16-bit PCM samples by a fixed gain inside a Media3 audio chain. The input format passes
 * through unchanged, and the gain is only applied when it is below 0.999.
 */
package com.belravik.videopro.editor

import androidx.annotation.OptIn
import androidx.media3.common.audio.AudioProcessor
import androidx.media3.common.audio.BaseAudioProcessor
import androidx.media3.common.util.UnstableApi
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** معالج صوتي لتطبيق مستوى الصوت (0..1) لمقطع معيّن. */
@OptIn(UnstableApi::class)
class AudioGainProcessor(private val gain: Float) : BaseAudioProcessor() {

    override fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        inputAudioFormat // نترك التنسيق كما هو

    /**
     * At 0.999 or above the processor reports itself inactive, so Media3 bypasses it and gains
     * above 1 have no effect.
     */
    override fun isActive(): Boolean = gain < 0.999f

    override fun queueInput(inputBuffer: ByteBuffer) {
        val output = replaceOutputBuffer(inputBuffer.remaining())
        output.order(ByteOrder.LITTLE_ENDIAN)
        while (inputBuffer.hasRemaining()) {
            val s = inputBuffer.short.toInt()
            // Example: sample 20000 at gain 0.5 gives 10000; the clamp keeps every result inside
            // the signed 16-bit range.
            val scaled = (s * gain).toInt().coerceIn(-32768, 32767)
            output.putShort(scaled.toShort())
        }
        output.flip()
    }
}
