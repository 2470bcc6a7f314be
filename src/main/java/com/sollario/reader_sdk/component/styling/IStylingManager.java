package com.sollario.reader_sdk.component.styling;

import android.graphics.Color;

/**
 * Styling of the reader's views from the config.
 */
public interface IStylingManager {

    /**
     * A config colour ("#RRGGBB" or "#AARRGGBB") as a colour int; transparent if it is not a colour.
     */
    static int colorHexStringToColorInt(String hex) {
        try {
            return Color.parseColor(hex);
        } catch (Exception e) {
            return Color.TRANSPARENT;
        }
    }
}
