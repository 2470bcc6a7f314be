// Stands in for com.bumptech.glide.TransitionOptions (Glide): how an image appears (this stand-in shows it at once).
package com.bumptech.glide;

public abstract class TransitionOptions<CHILD extends TransitionOptions<CHILD, TranscodeType>, TranscodeType> {
}
