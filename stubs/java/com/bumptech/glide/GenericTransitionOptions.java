// Stands in for com.bumptech.glide.GenericTransitionOptions (Glide): an animation resource as the transition.
package com.bumptech.glide;

public final class GenericTransitionOptions<TranscodeType>
        extends TransitionOptions<GenericTransitionOptions<TranscodeType>, TranscodeType> {
    public final int animationId;

    private GenericTransitionOptions(int animationId) {
        this.animationId = animationId;
    }

    public static <TranscodeType> GenericTransitionOptions<TranscodeType> with(int animationId) {
        return new GenericTransitionOptions<>(animationId);
    }
}
