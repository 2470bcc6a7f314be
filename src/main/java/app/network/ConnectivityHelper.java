/*
 * Reports network availability by delegating to NetworkUtils.isConnected with the given context.
 */
package app.network;

import android.content.Context;

import com.sollario.utilities.NetworkUtils;

public class ConnectivityHelper {

    public boolean isNetworkAvailable(Context context) {
        return NetworkUtils.isConnected(context);
    }
}
