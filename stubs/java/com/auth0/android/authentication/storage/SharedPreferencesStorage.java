// Stand-in for Auth0's SharedPreferencesStorage: values in the SDK's SharedPreferences file.
package com.auth0.android.authentication.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesStorage implements Storage {
    private final SharedPreferences sp;

    public SharedPreferencesStorage(Context context) {
        sp = context.getSharedPreferences("com.auth0.authentication.storage", Context.MODE_PRIVATE);
    }

    @Override
    public void store(String name, String value) {
        sp.edit().putString(name, value).apply();
    }

    @Override
    public String retrieveString(String name) {
        return sp.getString(name, null);
    }
}
