/*
 * Reuses ErrorCardVH's views and listener wiring with the ps_popup_error_card layout in place of
 * the default one.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.View;
import android.view.ViewGroup;

import com.sollario.reader_sdk.R;

/**
 * The error card of an article.
 */
public class PopupErrorCardVH extends ErrorCardVH {

    public PopupErrorCardVH(ViewGroup parent, View.OnClickListener listener, View.OnClickListener secondaryListener) {
        super(parent, R.layout.ps_popup_error_card, listener, secondaryListener);
    }
}
