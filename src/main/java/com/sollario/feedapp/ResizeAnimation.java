/*
 * Grows a view's layout height from zero to a target height by rewriting its LayoutParams on each
 * animation frame and requesting a new layout.
 */
package com.sollario.feedapp;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{
    View view;
    int targetHeight;

    public ResizeAnimation(View v, int targetHeight) {
        view = v;
        this.targetHeight = targetHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        try{
            // Height scales linearly with the interpolated time: a target of 200 at time 0.25
            // gives 50. The view's starting height is not used.
            view.getLayoutParams().height = (int)(targetHeight * interpolatedTime);
            view.requestLayout();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
