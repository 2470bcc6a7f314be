/*
 * Meters the pages viewed in each edition against a page limit, keeping seen pages in the map held
 * by MeteringSingleton. setHashMap installs that map, either parsed from a saved string or empty.
 * checkAccess then registers a listener and passes the viewed-pages JSON to deserializeJsonObject,
 * which builds one key per page and hands each key to canAddItemToHashMap. A page already in the
 * map is let through and a new page is stored. Once the edition already has maxPageCount entries,
 * the listener records the page, sets the metering flag and closes the reader.
 */
package com.sollario.feedapp.metering;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.sollario.feedapp.PageEventListener;
import com.sollario.reader_sdk.ReaderManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserMetering {

    private static final String TAG = "MyActivity";
    private static boolean meteringBoolean;

    public static boolean getMeteringBoolean(){
        return meteringBoolean;
    }

    public static void setMyMeteringBoolean(boolean state){
        meteringBoolean = state;
    }

    /**
     * parseBoolean(null) returns false.
     */
    public static boolean meteringEnabled = Boolean.parseBoolean(null);
    public static boolean hasMetering = false;
    /**
     * With the default of 0 and a listener set, the first unseen page of an edition with no
     * entries yet fires the event.
     */
    public static int maxPageCount = 0;
    public static boolean hasExceded = false;

    private static PageEventListener mPageEventListener;

    public static void setOnEventListener(PageEventListener eventListener) {
        mPageEventListener = eventListener;
    }

    /**
     * The test is strictly greater: (5, 5) gives false and (5, 6) gives true.
     */
    public static Boolean exceedsMaxPageCount(int metering, int count){
        return count > metering;
    }
    public static void checkAccess(JSONObject pagesViewedObject, AppCompatActivity activity){

        try{

            // The listener sets the flag, stores it under "meteringBool" and then closes the
            // reader for this activity, in that order.
            UserMetering.setOnEventListener(new PageEventListener() {
                @Override
                public void onEvent() {
                    UserMetering.setMyMeteringBoolean(true);
                    MeteringSingleton.getInstance().put("meteringBool", String.valueOf(getMeteringBoolean()));
                    ReaderManager.getInstance().killReader(activity);

                }
            });
            UserMetering.deserializeJsonObject(pagesViewedObject);


        }catch(Exception ex) {
            ex.printStackTrace();
        }

    }
    /**
     * Parses text like {E13:E1, E14:E1} into a map by dropping the first and last characters,
     * splitting on commas, then splitting each piece on colons, with trimming. Any failure returns
     * null, including "{}", whose single empty piece has no second part.
     */
    public static HashMap<String,String> convertMapString(String mapString){
        try{
            String[] mapp;
            String myData = mapString;
            // strip the surrounding braces
            myData = myData.substring(1, myData.length() - 1);
            mapp = myData.split(",");

            HashMap<String,String> meteringMap = new HashMap<>();
            for (String value : mapp)
            {
                String[] entry = value.split(":");
                meteringMap.put(entry[0].trim(), entry[1].trim());
            }
        return meteringMap;
        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }

    public static HashMap<String,String> setHashMap(String mapString){
        try {
            if(mapString != null && !mapString.isEmpty()){
                Log.d(TAG, "existing Map");
                // If convertMapString returns null, that null is installed as the map as well.
                return MeteringSingleton.getInstance().setMeteringMap(convertMapString(mapString));
            }else{

                Log.d(TAG, "NEW Map");
                return MeteringSingleton.getInstance().setMeteringMap(new HashMap<>());
            }

        }catch (Exception ex){
            ex.printStackTrace();
            return null;
        }
    }
    public static void deserializeJsonObject(JSONObject pagesViewedObject){

        // This line runs outside the try, so the map must already be set.
        Log.d(TAG, MeteringSingleton.getInstance().getMeteringHashMap().toString());

        try {
            // Works on a copy made from the text; the reads below throw JSONException if keys are
            // missing.
            JSONObject obj = new JSONObject(pagesViewedObject.toString());

            //GET EDITION GUID
            String editionGuid =   obj.get("editionguid").toString() ;

            //GET PAGES VIEWED
            JSONArray pagesViewedArray =obj.getJSONArray("pagesViewed");

            //PUT BOOLEAN IN MAP
            MeteringSingleton.getInstance().put("meteringBool", String.valueOf(getMeteringBoolean()));

            // Builds one key per page: edition "E1" with pages [3, 4] gives E13 and E14. An empty
            // array makes getString(0) throw, and the catch logs it.
            if(pagesViewedArray.length() > 1){
                for(int i = 0; i < pagesViewedArray.length(); i++){
                    canAddItemToHashMap(editionGuid + pagesViewedArray.getString(i), editionGuid, pagesViewedArray.getInt(i));
                }

            }else {
                canAddItemToHashMap(editionGuid + pagesViewedArray.getString(0), editionGuid, pagesViewedArray.getInt(0));
            }

        } catch (JSONException err) {
            Log.d(TAG, err.toString());
        }
    }
    public static void canAddItemToHashMap(String key, String editionGuid, int pageIndex){
        try{
            //IF KEY ALREADY EXISTS, PAGE WAS SEEN BEFORE
            if(MeteringSingleton.getInstance().getMeteringHashMap().containsKey(key)){
                io.flutter.Log.d(TAG, "ALLOW");
            }else{
                // countEditionEntries counts the map values that contain the GUID. With a listener
                // set, maxPageCount 2 and E13 and E14 stored, a new page E15 fires the event
                // instead of being stored.
                if(mPageEventListener!= null && countEditionEntries(editionGuid) == maxPageCount) {
                    Log.d(TAG, String.valueOf(pageIndex));
                    MeteringSingleton.getInstance().put("lastPage", String.valueOf(pageIndex));
                    mPageEventListener.onEvent();
                    io.flutter.Log.d(TAG, "EXIT");
                }else{
                    MeteringSingleton.getInstance().put(key, editionGuid);
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Matches values by substring, so a GUID contained inside another stored value also counts.
     * Failures are logged and the count reached so far is returned.
     */
    public static int countEditionEntries(String editionGuid){
        int count = 0;
        try{
            for(Map.Entry<String,String> entry : MeteringSingleton.getInstance().getMeteringHashMap().entrySet()) {
                if(entry.getValue().contains(editionGuid)){
                    count++;
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        return count;
    }
}
