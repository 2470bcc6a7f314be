package app.consent.core.prefs;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceCleaner {
    public final Context context;

    public PreferenceCleaner(Context context) {
        this.context = context;
    }

    // Forgets the previous domain's groups and the SDK event statuses sent for them.
    public void clear() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .remove("domainGroupsArray")
                .remove("optanonCookieConsentGroups")
                .remove("sdkEventsWithStatus")
                .apply();
    }
}
