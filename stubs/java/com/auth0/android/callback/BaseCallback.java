// Stand-in for Auth0's BaseCallback.
package com.auth0.android.callback;

import com.auth0.android.Auth0Exception;

public interface BaseCallback<T, U extends Auth0Exception> {
    void onSuccess(T payload);

    void onFailure(U error);
}
