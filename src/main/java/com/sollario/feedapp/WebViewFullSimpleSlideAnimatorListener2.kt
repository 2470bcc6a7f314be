package com.sollario.feedapp

import android.animation.ValueAnimator
import android.view.View
import android.view.ViewGroup

internal class WebViewFullSimpleSlideAnimatorListener2(val view:View): ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Update Height
        val value = animation.animatedValue as Int

        val layoutParams: ViewGroup.LayoutParams = view.layoutParams
        layoutParams.height = value

        view.requestLayout()
    }}
