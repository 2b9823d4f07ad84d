/*
 * Stand-in for androidx.media3.effect (not served; it is a GPU renderer). The effect classes only
 * hold their settings, so that a composition can be built and inspected; nothing is drawn.
 */
package androidx.media3.effect

import android.graphics.Bitmap
import androidx.media3.common.Effect

class Brightness(val brightness: Float) : Effect

class Contrast(val contrast: Float) : Effect

class SpeedChangeEffect(val speed: Float) : Effect

class HslAdjustment private constructor(val saturationAdjustment: Float) : Effect {
    class Builder {
        private var saturation = 0f
        fun adjustSaturation(saturation: Float) = apply { this.saturation += saturation }
        fun build() = HslAdjustment(saturation)
    }
}

class ScaleAndRotateTransformation private constructor(val rotationDegrees: Float) : Effect {
    class Builder {
        private var rotation = 0f
        fun setRotationDegrees(degrees: Float) = apply { rotation = degrees }
        fun build() = ScaleAndRotateTransformation(rotation)
    }
}

class Presentation private constructor(val width: Int, val height: Int, val layout: Int) : Effect {
    companion object {
        const val LAYOUT_SCALE_TO_FIT = 0
        fun createForWidthAndHeight(width: Int, height: Int, layout: Int) = Presentation(width, height, layout)
    }
}

interface RgbMatrix : Effect {
    fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray
}

class OverlaySettings private constructor(val alphaScale: Float) {
    class Builder {
        private var alpha = 1f
        /**
         * This stub's setScale and setBackgroundFrameAnchor ignore their arguments, whereas the
         * library's builder stores the scale and anchor in the settings it builds.
         */
        fun setScale(x: Float, y: Float) = this
        fun setBackgroundFrameAnchor(x: Float, y: Float) = this
        fun setAlphaScale(alpha: Float) = apply { this.alpha = alpha }
        fun build() = OverlaySettings(alpha)
    }
}

abstract class BitmapOverlay {
    abstract fun getBitmap(presentationTimeUs: Long): Bitmap
    abstract fun getOverlaySettings(presentationTimeUs: Long): OverlaySettings
}

class OverlayEffect(val overlays: List<BitmapOverlay>) : Effect
