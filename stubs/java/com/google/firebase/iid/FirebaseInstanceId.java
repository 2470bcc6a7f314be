// Stand-in for Firebase Instance ID (a push service): there is no FCM server here, so this app's registration token
// is minted locally, once per run, and the token task succeeds with it.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
    /**
     * Unlike Firebase's token, this one changes every run.
     */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() { return INSTANCE; }

    public Task<InstanceIdResult> getInstanceId() { return new Task<>(() -> token, true); }
}
