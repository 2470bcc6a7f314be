// Stand-in for androidx.multidex.MultiDex: the JVM loads every class from one classpath, so there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    public static void install(Context context) {
    }
}
