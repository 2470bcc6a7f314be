/*
 * Turns a JSON array of product objects into AmemberProProduct instances: parseAmemberProductsList
 * walks the array and hands each element to parseAmemberProduct, keeping only the non-null
 * results. Each product gets its id, title and description, a list of non-empty category strings
 * and a map of billing plans whose values are strings. Neither method throws; both print any
 * exception and return null, and the list method also returns null when no product survives.
 */
package com.sollario.subscriptionservice.subscription.service.thirdparty.amember;

import android.text.TextUtils;

import com.sollario.subscriptionservice.subscription.object.thirdparty.amember.AmemberProProduct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmemberProParser {

    public AmemberProParser() {

    }

    /**
     * Returns null for a null array, when no element yields a product, or on any exception;
     * otherwise the products in array order. Example: for [{"product_id":1}, 5, null],
     * optJSONObject gives null for 5 and for null, so the list holds one product.
     */
    public ArrayList<AmemberProProduct> parseAmemberProductsList(JSONArray amemberPros) {
        try {
            if(amemberPros != null) {
                int numProducts = amemberPros.length();
                ArrayList<AmemberProProduct> products = new ArrayList<>();

                for (int i = 0; i < numProducts; i++) {
                    // Non-object elements reach parseAmemberProduct as null and come back as null,
                    // so they are skipped.
                    AmemberProProduct product = parseAmemberProduct(amemberPros.optJSONObject(i));
                    if (product != null) {
                        products.add(product);
                    }
                }

                //If products is valid, return it
                if(products.size() > 0) {
                    return products;
                }
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null only for null input or an exception; an object with none of the expected keys
     * still yields a product built from the defaults.
     */
    protected AmemberProProduct parseAmemberProduct(JSONObject amemberPro) {
        try {
            if(amemberPro != null) {
                AmemberProProduct product = new AmemberProProduct();

                //Parse productId
                product.productid = amemberPro.optInt("product_id");
                // The empty-string defaults mean title and description are set even when the key
                // is absent.
                product.title = amemberPro.optString("title", "");
                product.description = amemberPro.optString("description", "");

                //Parse categories
                JSONArray categories = amemberPro.optJSONArray("categories");
                // When "categories" is missing or not an array, product.categories is left as the
                // object was constructed.
                if(categories != null) {
                    ArrayList<String> productCategories = new ArrayList<>();
                    int numCategories = categories.length();
                    for(int j = 0; j < numCategories; j++) {
                        String category = categories.optString(j, "");
                        // Empty entries are dropped, so ["news", "", "sport"] keeps two
                        // categories.
                        if(!TextUtils.isEmpty(category)) {
                            productCategories.add(category);
                        }
                    }
                    // Only a non-empty list is assigned, so an array of blanks leaves the field
                    // untouched.
                    if(productCategories.size() > 0) {
                        product.categories = productCategories;
                    }
                }

                //Parse billing plans
                JSONObject billingPlans = amemberPro.optJSONObject("billing_plans");
                if(billingPlans != null) {
                    HashMap<String, String> plans = new HashMap<>();
                    Iterator<?> billingPlanKeys = billingPlans.keys();

                    //Loop through billing plans
                    while(billingPlanKeys.hasNext()) {
                        String key = (String)billingPlanKeys.next();
                        Object value = billingPlans.get(key);

                        // Only string values are kept; {"monthly":"a","yearly":2} keeps just
                        // "monthly", while numbers, arrays and nested objects are dropped.
                        if(value instanceof String) {
                            plans.put(key, (String)value);
                        }
                    }

                    // Like categories, the map is assigned only when at least one plan survives.
                    if(plans.size() > 0) {
                        product.billingplans = plans;
                    }
                }

                return product;
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
