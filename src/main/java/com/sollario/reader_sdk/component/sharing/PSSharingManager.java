/*
 * Builds ACTION_SENDTO and ACTION_SEND intents and starts them through a system chooser. The
 * chooser is titled by the caller, or by a string resource when the given title is empty. Text
 * shares put the URL, masked if masking is on, into EXTRA_TEXT, with subject and message prepended
 * when a message is given. Image shares also attach a content Uri as EXTRA_STREAM. Masking state
 * lives in two fields set by enableUrlMasking and setUrlMask and read by maskUrl at share time.
 */
package com.sollario.reader_sdk.component.sharing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.sollario.reader_sdk.R;
import com.sollario.reader_sdk.component.downloads2.PSEndpointManager;

import java.net.URL;

public class PSSharingManager implements ISharingManager {

    /**
     * When false, maskUrl returns URLs unchanged.
     */
    protected boolean isUrlMasked = false;
    /**
     * Empty means no mask has been chosen yet; maskUrl then fills it from a string resource and
     * keeps that value for later calls.
     */
    protected String urlMask = "";

    @Override
    public void enableUrlMasking(boolean isEnabled) {
        isUrlMasked = isEnabled;
    }

    @Override
    public void setUrlMask(String mask) {
        urlMask = mask;
    }


    @Override
    public void email(Context context, String email, String subject, String message) {
        // Passing an empty title makes the full overload use the default email chooser title
        // resource.
        email(context, email, subject, message, "");
    }

    @Override
    public void email(Context context, String email, String subject, String message, String popupTitle) {
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        // EXTRA_EMAIL takes an array of recipients; here it holds only the single address given.
        i.putExtra(Intent.EXTRA_EMAIL  , new String[]{email});
        i.putExtra(Intent.EXTRA_SUBJECT, subject);
        i.putExtra(Intent.EXTRA_TEXT   , message);
        // popupTitle must not be null, because isEmpty is called on it directly.
        if (!popupTitle.isEmpty())
            context.startActivity(Intent.createChooser(i, popupTitle));
        else
            context.startActivity(Intent.createChooser(i, context.getString(R.string.email_via_title)));
    }

    @Override
    public void share(Context context, String subject, String url) {
        share(context, subject, "", url, "");
    }

    @Override
    public void share(Context context, String subject, String message, String url) {
        share(context, subject, message, url, "");
    }

    @Override
    public void share(Context context, String subject, String message, String url, Uri imageUrl) {
        share(context, subject, message, url, "", imageUrl);
    }
    @Override
    public void share(Context context, String subject, String message, String url, String popupTitle) {

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);

        // url and message must be non-null. With an empty url only the message is sent as text,
        // and the subject appears only in EXTRA_SUBJECT.
        if (!url.isEmpty())
        {
            String shareUrl = maskUrl(context, url);

            if (!message.isEmpty())
                shareUrl = subject + "\n" + message + "\n \n" + shareUrl;

            i.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
        }
        else
        {
            i.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }

        if (!popupTitle.isEmpty())
            context.startActivity(Intent.createChooser(i, popupTitle));
        else
            context.startActivity(Intent.createChooser(i, context.getString(R.string.share_via_title)));

    }

    @Override
    public void share(Context context, String subject, String message, String url, String popupTitle, Uri imageUrl) {

        Intent i = new Intent(Intent.ACTION_SEND);
        // The MIME type is image/jpeg even when imageUrl is null; in that case only the text is
        // attached.
        i.setType("image/jpeg");
        i.putExtra(Intent.EXTRA_SUBJECT, subject);

        if (imageUrl != null) {
            i.putExtra(Intent.EXTRA_STREAM, imageUrl);
        }
        // Lets the receiving app read the attached content Uri without holding its own permission
        // for it.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (!url.isEmpty()) {
            String shareUrl = maskUrl(context, url);
            String subjectPrefix = "";
            if (!subject.isEmpty())
                subjectPrefix = subject+"\n\n";

            if (!message.isEmpty())
                shareUrl = subjectPrefix.trim() + "\n\n" + message + "\n \n" + shareUrl;
            else
                shareUrl = subjectPrefix.trim() + "\n\n" + "".trim()+shareUrl;

            i.putExtra(android.content.Intent.EXTRA_TEXT, shareUrl);
        } else {
            i.putExtra(android.content.Intent.EXTRA_TEXT, message);
        }

        // Only this overload catches a failed startActivity, such as when no app can handle the
        // intent.
        try {
            if (!popupTitle.isEmpty())
                context.startActivity(Intent.createChooser(i, popupTitle));
            else
                context.startActivity(Intent.createChooser(i, context.getString(R.string.share_via_title)));
        }catch(Exception e){
            e.printStackTrace();
        }

    }



    protected String maskUrl(Context context, String url)
    {
        try
        {
            if (isUrlMasked)
            {
                if (TextUtils.isEmpty(urlMask))
                    urlMask = context.getResources().getString(R.string.reader_share_urlmask);

                if (!TextUtils.isEmpty(urlMask))
                {
                    // The URL is parsed before url is reassigned, so a MalformedURLException
                    // leaves url holding the original string for the return.
                    URL sharedUrl = new URL(url);
                    url = PSEndpointManager.BASE_HTTPS + urlMask;
                    url += sharedUrl.getPath();

                    String query = sharedUrl.getQuery();
                    if (!TextUtils.isEmpty(query))
                        url += "?" + query;
                }
            }

        }catch (Exception e)
        {
            e.printStackTrace();
        }
        return url;
    }
}
