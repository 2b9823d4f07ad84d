/*
 * Supplies a constant colour matrix to Media3's RgbMatrix effect, returning the same array for
 * every frame whatever the timestamp or HDR flag.
 */
package com.belravik.videopro.editor

import androidx.annotation.OptIn
import androidx.media3.common.util.UnstableApi
import androidx.media3.effect.RgbMatrix

/**
 * RgbMatrix عامة: تُرجِع مصفوفة ألوان ثابتة (4×4). تُستخدم لفلاتر الألوان.
 */
@OptIn(UnstableApi::class)
class MatrixRgb(private val matrix: FloatArray) : RgbMatrix {
    override fun getMatrix(presentationTimeUs: Long, useHdr: Boolean): FloatArray = matrix
}
