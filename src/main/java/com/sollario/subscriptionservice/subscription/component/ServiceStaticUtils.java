/*
 * Static helpers for the subscription service: turning a JSON array into a string list and
 * URL-encoding a value.
 */
package com.sollario.subscriptionservice.subscription.component;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ServiceStaticUtils {

    /** The array's values as strings (an ArrayList, as callers cast it); empty for null. */
    public static List<String> jsonArrayToStringList(JSONArray array) {
        ArrayList<String> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(array.optString(i));
            }
        }
        return list;
    }

    public static String urlEncode(String value) {
        if (value == null) {
            return "";
        }
        try {
            // Form-encodes as UTF-8, so a space becomes '+'. A null value becomes an empty string,
            // and the unencoded value is returned if UTF-8 were unsupported.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
