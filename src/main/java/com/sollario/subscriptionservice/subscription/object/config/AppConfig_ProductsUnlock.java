/*
 * Config holder of which products unlock the app, the reader and each edition, plus the free
 * editions and a nested instance of the same type used as a black list.
 */
package com.sollario.subscriptionservice.subscription.object.config;

import com.sollario.subscriptionservice.subscription.object.ProductUnlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AppConfig_ProductsUnlock {
    public ArrayList<ProductUnlock> mApp;
    public ArrayList<ProductUnlock> mReader;
    /** Edition id -> the products that unlock it. */
    public HashMap<String, ArrayList<ProductUnlock>> mEditionProductList;
    public AppConfig_ProductsUnlock mBlackListList;
    public List<String> mFreeEditions;
}
