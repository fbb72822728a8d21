/*
 * Runs a celebration effect on a crown view inside a ConstraintLayout. animateCrown shows a
 * congratulation toast, shrinks the view toward zero scale and queues a rotation back to 0° whose
 * end action, CrownRotation, pins the view to a random corner of the parent and scales it up. The
 * scale value lives in the companion object, so every call and every view shares it, and each
 * CrownRotation run grows it by 0.1. resetCrown only puts the view's own scale back to 1 and
 * leaves the stored value unchanged.
 */
package com.fenmeren.xboxStream.effects

import android.content.Context
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.fenmeren.xboxStream.R
import com.fenmeren.xboxStream.utils.DialogHelper
import kotlin.random.Random

internal class CrownEffect {
    companion object {
        /**
         * Shared target scale. It starts at 1f and is only changed through setScale.
         */
        private var scale = 1f

        fun setScale(scale: Float) {
            Companion.scale = scale
        }

        fun getScale() : Float{
            return scale
        }

        /**
         * Any anchor that is not passed is reset to UNSET, so the constraints of a previously
         * chosen corner are cleared. The view's layoutParams must be
         * ConstraintLayout.LayoutParams, or the cast throws ClassCastException.
         */
        private fun setConstraints(view: View, startToStart: Int = ConstraintLayout.LayoutParams.UNSET, topToTop: Int = ConstraintLayout.LayoutParams.UNSET,
                                   endToEnd: Int = ConstraintLayout.LayoutParams.UNSET, bottomToBottom: Int = ConstraintLayout.LayoutParams.UNSET, rotation: Float) {
            val layoutParams = view.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.startToStart = startToStart
            layoutParams.topToTop = topToTop
            layoutParams.endToEnd = endToEnd
            layoutParams.bottomToBottom = bottomToBottom
            view.layoutParams = layoutParams
            view.rotation = rotation
        }


        // Pins the crown to a random corner of its parent and grows it a little
        private class CrownRotation(private val crownIV: View, private val parentId: Int) : Runnable {
            override fun run() {
                // nextInt(4) yields 0 to 3, one per corner. For example, 2 anchors start and
                // bottom, which is the bottom-start corner, with a rotation of -315°.
                when (Random.nextInt(4)) {
                    0 -> setConstraints(crownIV,
                        startToStart = parentId,
                        topToTop = parentId, rotation = -225f)
                    1 -> setConstraints(crownIV,
                        topToTop = parentId,
                        endToEnd = parentId, rotation = 225f)
                    2 -> setConstraints(crownIV,
                        startToStart = parentId,
                        bottomToBottom = parentId, rotation = -315f)
                    3 -> setConstraints(crownIV,
                        endToEnd = parentId,
                        bottomToBottom = parentId, rotation = 315f)
                }
                // The first run from 1f targets 1.1f and the second targets 1.2f. The growth adds
                // up across runs because resetCrown does not touch the stored scale.
                setScale(getScale().plus(0.1f))
                crownIV.animate().scaleX(getScale()).setDuration(1800).start()
                crownIV.animate().scaleY(getScale()).setDuration(1800).start()
            }
        }

        fun animateCrown(context: Context, parentId: Int, crownIV: View) {
            DialogHelper.showToast(context, context.getString(R.string.congratulate_user))
            crownIV.animate().scaleX(0f).setDuration(1800).start()
            crownIV.animate().scaleY(0f).setDuration(1800).start()
            crownIV.animate()
                .rotation(0f)
                .setDuration(2000)
                .withEndAction(CrownRotation(crownIV = crownIV, parentId = parentId))
        }

        /**
         * Sets only the view's scale and does not call setScale.
         */
        fun resetCrown(crownIV: AppCompatImageView) {
            crownIV.scaleX = 1f
            crownIV.scaleY = 1f
        }
    }
}
