/*
 * Extends the server-managed licensing policy: after the base class handles each server response,
 * the user id from the raw response data is handed to a listener.
 */
package com.sollario.googlelicensing;

import android.content.Context;

import com.google.android.vending.licensing.Obfuscator;
import com.google.android.vending.licensing.ResponseData;
import com.google.android.vending.licensing.ServerManagedPolicy;

public class SollaRioPolicy extends ServerManagedPolicy {

    Listeners.UserIdentityListener mListener;

    public SollaRioPolicy(Context context, Obfuscator obfuscator, Listeners.UserIdentityListener listener) {
        super(context, obfuscator);
        mListener = listener;
    }

    @Override
    public  void processServerResponse(int response, ResponseData rawData) {
        // Runs the base handling first. A null rawData skips only the user id step, and any
        // exception from the listener is caught and printed.
        super.processServerResponse(response, rawData);
        if (rawData != null) {
            try {
                if (mListener != null) {
                    mListener.setUserId(rawData.userId);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
