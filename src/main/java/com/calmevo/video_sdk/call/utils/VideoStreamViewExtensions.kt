package com.calmevo.video_sdk.call.utils

import android.graphics.Matrix
import androidx.compose.ui.unit.IntSize
import com.calmevo.video.conference.StreamView
import com.calmevo.video.conference.VideoStreamView
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map

internal object VideoStreamViewExtensions {

    private fun VideoStreamView.getTransformationMatrix(): Flow<Matrix> {
        // Non-rendering states are filtered out, so the matrix flow of the last Rendering state
        // keeps emitting until a newer Rendering state replaces it.
        return state.filterIsInstance<StreamView.State.Rendering>().flatMapLatest { it.matrix }
    }

    // Emits the x and y scale of the rendering matrix, or zeros when the matrix is not affine
    internal fun VideoStreamView.getScale() = getTransformationMatrix().map {
        return@map if (it.isAffine.not()) floatArrayOf(0f, 0f)
        else FloatArray(9).run {
            // Matrix.getValues needs an array of at least nine floats and fills all nine entries
            // of the 3x3 matrix.
            it.getValues(this)
            floatArrayOf(get(Matrix.MSCALE_X), get(Matrix.MSCALE_Y))
        }
    }

    internal fun VideoStreamView.getSize() = videoSize.map { size -> IntSize(size.width, size.height) }

    // Emits the x and y translation of the rendering matrix, or zeros when the matrix is not affine
    internal fun VideoStreamView.getTranslation() = getTransformationMatrix().map {
        return@map if (it.isAffine.not()) floatArrayOf(0f, 0f)
        else FloatArray(9).run {
            it.getValues(this)
            floatArrayOf(get(Matrix.MTRANS_X), get(Matrix.MTRANS_Y))
        }
    }
}
