package com.sollario.reader_sdk.component.content;

import android.content.Intent;
import android.os.Bundle;

/**
 * Hands objects to the screen or fragment being opened, without parcelling them: the object is kept in memory and
 * the bundle or intent carries its reference.
 */
public interface ICourierManager {

    void passObjectViaBundle(Bundle bundle, Object obj, String classReference);

    void passObjectViaBundle(Bundle bundle, Object obj, String classReference, String extraId);

    void passObjectViaIntent(Intent intent, Object obj, String classReference);

    void passObjectViaIntent(Intent intent, Object obj, String classReference, String extraId);

    Object obtainObjectFromBundle(Bundle bundle);

    Object obtainObjectFromBundle(Bundle bundle, String extraId);

    Object obtainObjectFromIntent(Intent intent);

    Object obtainObjectFromIntent(Intent intent, String extraId);
}
