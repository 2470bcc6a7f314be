/*
 * Inflates an error-card layout into the parent without attaching it; taps on the card go to the
 * first listener and taps on retry to the second.
 */
package com.sollario.reader_sdk.component.viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.sollario.reader_sdk.R;

/**
 * The card a page shows when its content could not be loaded: a message, and a retry button.
 */
public class ErrorCardVH extends RecyclerView.ViewHolder {

    public final TextView message;
    public final TextView retry;

    public ErrorCardVH(ViewGroup parent, View.OnClickListener listener, View.OnClickListener secondaryListener) {
        this(parent, R.layout.ps_error_card, listener, secondaryListener);
    }

    /**
     * Any layout passed here must hold errorCard_message and errorCard_retry, since retry is used
     * at once and a missing one throws a NullPointerException.
     */
    protected ErrorCardVH(ViewGroup parent, int layout, View.OnClickListener listener, View.OnClickListener secondaryListener) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        message = itemView.findViewById(R.id.errorCard_message);
        retry = itemView.findViewById(R.id.errorCard_retry);
        itemView.setOnClickListener(listener);
        retry.setOnClickListener(secondaryListener);
    }
}
