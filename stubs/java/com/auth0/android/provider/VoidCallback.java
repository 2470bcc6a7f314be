// Stand-in for Auth0's VoidCallback (web logout results).
package com.auth0.android.provider;

import com.auth0.android.Auth0Exception;
import com.auth0.android.callback.BaseCallback;

public interface VoidCallback extends BaseCallback<Void, Auth0Exception> {
}
