// Stand-in for Firebase Instance ID (a push service): this device has no registration, so the token task fails.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public Task<InstanceIdResult> getInstanceId() { return new Task<>(null, false); }
}
