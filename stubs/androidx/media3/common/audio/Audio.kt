/*
 * Stand-in for androidx.media3.common.audio (not served): the audio processor types that the
 * project's gain processor and the exporter use. BaseAudioProcessor keeps one output buffer, as
 * the library's does; SonicAudioProcessor only records its speed, since nothing renders here.
 */
package androidx.media3.common.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder

interface AudioProcessor {
    class AudioFormat(val sampleRate: Int, val channelCount: Int, val encoding: Int)
}

abstract class BaseAudioProcessor : AudioProcessor {
    private var buffer: ByteBuffer = ByteBuffer.allocate(0)
    var outputAudioFormat: AudioProcessor.AudioFormat? = null
        private set

    fun configure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat =
        onConfigure(inputAudioFormat).also { outputAudioFormat = it }

    protected abstract fun onConfigure(inputAudioFormat: AudioProcessor.AudioFormat): AudioProcessor.AudioFormat
    abstract fun isActive(): Boolean
    abstract fun queueInput(inputBuffer: ByteBuffer)

    protected fun replaceOutputBuffer(size: Int): ByteBuffer {
        if (buffer.capacity() < size) buffer = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder())
        buffer.clear()
        return buffer
    }

    fun getOutput(): ByteBuffer = buffer
}

class SonicAudioProcessor : AudioProcessor {
    var speed = 1f
        private set
    fun setSpeed(speed: Float) { this.speed = speed }
}
