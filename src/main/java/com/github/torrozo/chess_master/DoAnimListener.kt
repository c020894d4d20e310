/*
 * Animation listener that, when the animation ends, puts the view back at the stored x, y and z,
 * then runs onEnd, so the callback sees the view restored.
 */
package com.github.torrozo.chess_master

import android.view.View
import android.view.animation.Animation

class DoAnimListener(
    private val view: View,
    private val coordFromX: Float,
    private val coordFromY: Float,
    private val oldZ: Float,
    private val onEnd: () -> Unit,
) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {}

    override fun onAnimationEnd(animation: Animation) {
        view.x = coordFromX
        view.y = coordFromY
        view.z = oldZ
        onEnd()
    }

    override fun onAnimationRepeat(animation: Animation) {}

}
