/*
 * Declares a callback that receives an identifier once a purchase has been registered.
 */
package com.sollario.feedapp.utilities;

public class Listeners {

    public interface aMemberPurchaseRegListener{
        void onPurchaseRegistered(String identifier);
    }
}
