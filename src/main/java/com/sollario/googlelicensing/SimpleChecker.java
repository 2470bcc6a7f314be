/*
 * Wraps the Play licensing library's LicenseChecker. The constructor builds a policy and a checker
 * from the public key, and doCheck records the caller's listener and starts a check. The inner
 * callback then forwards the outcome to that listener. The policy reports the server's user id
 * into mUserId through a listener, and each callback passes that value along.
 */
package com.sollario.googlelicensing;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

import java.security.SecureRandom;

public class SimpleChecker {

    private LicenseChecker mChecker;
    private Listeners.LicenceListener mListener;
    private String mUserId;
    private LicenseCheckerCallback mLicenseCheckerCallback;

    /**
     * Every exception is caught and printed, including the one thrown for an empty key, so a
     * failed constructor leaves mChecker null. A later doCheck then fails inside its own try, and
     * the listener is never called.
     */
    public SimpleChecker(Context con, String base64Key) {

        try {
            if(TextUtils.isEmpty(base64Key)){
                throw new Exception("Error - Base64 Key is null / empty");
            }
            String deviceId = Settings.Secure.getString(con.getContentResolver(), Settings.Secure.ANDROID_ID);
            mLicenseCheckerCallback = new MyLicenseCheckerCallback();
            byte[] salt = new byte[20];
            SecureRandom random = new SecureRandom();
            random.nextBytes(salt);
            AESObfuscator obfuscator = new AESObfuscator(salt, con.getPackageName(), deviceId);
            final SollaRioPolicy policy = new SollaRioPolicy(con,  obfuscator, new Listeners.UserIdentityListener() {
                @Override
                public void setUserId(String userId) {
                    mUserId = userId;
                }
            });

            mChecker = new LicenseChecker(con, policy, base64Key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void doCheck(Listeners.LicenceListener licenceListener) {
        try {
            // The listener is stored before checkAccess because the callback reads mListener when
            // the result arrives.
            mListener = licenceListener;
            mChecker.checkAccess(mLicenseCheckerCallback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onDestroy() {
        mChecker.onDestroy();
        mChecker = null;
    }


    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int reason) {
            if (mListener != null) {
                mListener.success(reason, mUserId);
            }
        }

        @Override
        public void dontAllow(int reason) {
            if (mListener != null) {
                mListener.failed(reason, mUserId);
            }
        }

        @Override
        public void applicationError(int errorCode) {
            if (mListener != null) {
                mListener.developerError(errorCode, mUserId);
            }
        }
    }
}
