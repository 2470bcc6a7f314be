/*
 * Callbacks that pass on a licensing user id and report a check's outcome with its response code
 * and that user id.
 */
package com.sollario.googlelicensing;

public class Listeners {

    public interface UserIdentityListener {
        public void setUserId(String userId);
    }

    public interface LicenceListener{
        void developerError(int response, String userId);
        void failed(int response, String userId);
        void success(int response, String userId);
    }
}
