/*
 * Contract for sending content out of the app through an email or share chooser, with optional URL
 * masking applied to shared links. The overloads of email and share differ only in which of
 * message, chooser title and image Uri the caller supplies.
 */
package com.sollario.reader_sdk.component.sharing;

import android.content.Context;
import android.net.Uri;

public interface ISharingManager {

    void enableUrlMasking(boolean isEnabled);

    void setUrlMask(String mask);

    void email(Context context, String email, String subject, String message);
    void email(Context context, String email, String subject, String message, String popupTitle);

    void share(Context context, String subject, String url);
    void share(Context context, String subject, String message, String url);
    void share(Context context, String subject, String message, String url, Uri imageUrl);
    void share(Context context, String subject, String message, String url, String popupTitle);
    void share(Context context, String subject, String message, String url, String popupTitle, Uri imageUrl);
}
