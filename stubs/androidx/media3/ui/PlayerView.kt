/*
 * Stand-in for androidx.media3's PlayerView (not served): a plain frame that holds its player;
 * nothing is rendered into it.
 */
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    var player: Player? = null
}
