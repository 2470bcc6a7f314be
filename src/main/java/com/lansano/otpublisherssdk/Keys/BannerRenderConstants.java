package com.lansano.otpublisherssdk.Keys;

/*
*Constants to be used by Banner and listener for rendering purposes
* */
public class BannerRenderConstants {
    /**
     * Rendering modes shared by the banner and its listener.
     */
    public static final int DEFAULT = 1;
    public static final int FLAG_FULLSCREEN = 2;
}
