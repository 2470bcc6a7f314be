// Stand-in for Auth0's Storage: where a credentials manager keeps its values.
package com.auth0.android.authentication.storage;

public interface Storage {
    void store(String name, String value);

    String retrieveString(String name);
}
