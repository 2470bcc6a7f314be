/*
 * Builds a per-publication config URL by putting the edition's publication id into a string
 * resource's {PUBGUID} placeholder. It falls back to the base endpoint when the edition is null or
 * building the URL fails.
 */
package com.sollario.feedapp;

import android.net.Uri;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;
import com.sollario.reader_sdk.component.object.content.ReaderEdition;

class FlutterEndpointManager extends PSEndpointManager {


    @Override
    public Uri getConfigEndpoint(ReaderEdition readerEdition) {
        if (readerEdition != null) {
            try {
                // A null publication id makes replace throw, which leads to the fallback.
                String urlWithGuid = ReaderManager.getInstance().getApplicationContext().getString(R.string.urls_endPoints_configPublication).replace("{PUBGUID}", readerEdition.getPublicationId());
                return Uri.parse(urlWithGuid);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return super.getConfigEndpoint(readerEdition);
    }
}
