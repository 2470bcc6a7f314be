/*
 * Hands objects between screens without serializing them. The sender stores the object in the
 * shared PSDataHolder under a classReference string and puts only that string into a Bundle or
 * Intent, under ARG_COURIER_ID unless another extra key is given. The receiver reads the string
 * back, fetches the object and removes it from the holder, so each stored object is handed out
 * once. Sender and receiver must use the same extra key.
 */
package com.sollario.reader_sdk.component.content;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sollario.reader_sdk.ReaderManager;
import com.sollario.reader_sdk.component.object.descriptor.ArgDescriptor;

public class PSCourierManager implements ICourierManager {

    private static final String TAG = "PS_" + PSCourierManager.class.getSimpleName();
    private ReaderManager mReaderManager;
    private final Application mApplication;

    public PSCourierManager(Application application) {
        this.mApplication = application;

        try {
            mReaderManager = ReaderManager.getInstance();
            // Starts from an empty holder, so any object saved earlier but not yet obtained is
            // dropped.
            PSDataHolder.getInstance().emptyTheVaults();
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void passObjectViaBundle(Bundle bundle, Object obj, String classReference) {
        passObjectViaBundle(bundle, obj, classReference, ArgDescriptor.ARG_COURIER_ID);
    }

    @Override
    public void passObjectViaBundle(Bundle bundle, Object obj, String classReference, String extraId) {
        try {
            // A second save under the same classReference before it is obtained replaces the first
            // object, and every extra holding that key then yields the second one.
            PSDataHolder.getInstance().saveData(classReference, obj);
            bundle.putString(extraId, classReference);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public void passObjectViaIntent(Intent intent, Object obj, String classReference) {
        passObjectViaIntent(intent, obj, classReference, ArgDescriptor.ARG_COURIER_ID);
    }

    @Override
    public void passObjectViaIntent(Intent intent, Object obj, String classReference, String extraId) {
        try {
            PSDataHolder.getInstance().saveData(classReference, obj);
            intent.putExtra(extraId, classReference);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public Object obtainObjectFromBundle(Bundle bundle) {
        return obtainObjectFromBundle(bundle, ArgDescriptor.ARG_COURIER_ID);
    }

    @Override
    public Object obtainObjectFromBundle(Bundle bundle, String extraId) {
        Object receivedObject = null;
        String objectClassReference;
        try {
            objectClassReference = bundle.getString(extraId);
            // A missing extra or an empty string returns null without touching the holder.
            if(TextUtils.isEmpty(objectClassReference)){
                return null;
            }
            receivedObject = PSDataHolder.getInstance().getData(objectClassReference);
            // Removing after the read makes the hand-off one-shot: obtaining again from the same
            // Bundle returns null. An object saved as null comes back as null and its key stays in
            // the holder.
            if(receivedObject != null) {
                PSDataHolder.getInstance().removeData(objectClassReference);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return receivedObject;
    }

    @Override
    public Object obtainObjectFromIntent(Intent intent) {
        return obtainObjectFromIntent(intent, ArgDescriptor.ARG_COURIER_ID);
    }

    @Override
    public Object obtainObjectFromIntent(Intent intent, String extraId) {
        Object receivedObject = null;
        String objectClassReference;
        try {
            // Same flow as the Bundle version, but the key is read with getStringExtra.
            objectClassReference = intent.getStringExtra(extraId);
            if(TextUtils.isEmpty(objectClassReference)){
                return null;
            }
            receivedObject = PSDataHolder.getInstance().getData(objectClassReference);
            if(receivedObject != null) {
                PSDataHolder.getInstance().removeData(objectClassReference);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return receivedObject;
    }
}
