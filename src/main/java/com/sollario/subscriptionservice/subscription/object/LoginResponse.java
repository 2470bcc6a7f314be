package com.sollario.subscriptionservice.subscription.object;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

/** A service's login result; subclasses are saved to file, so the JSON arrays are not serialized. */
public class LoginResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    public long expiresIn;
    public String loginType;
    public String error;
    public ArrayList<String> unlocks;
    public ArrayList<String> mPublications;
    public ArrayList<String> mEditions;
    public transient JSONArray publicationsObj;
    public transient JSONArray editionsObj;
}
