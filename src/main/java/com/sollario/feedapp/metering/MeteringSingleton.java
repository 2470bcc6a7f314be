/*
 * Holds one shared string-to-string map behind a lazily created single instance, which the
 * metering code fills and reads page by page.
 */
package com.sollario.feedapp.metering;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

public class MeteringSingleton {


    private static MeteringSingleton INSTANCE;
    /**
     * Static and null until setMeteringMap installs a map, so put and getMeteringHashMap need that
     * call first.
     */
    private static HashMap<String, String> map;

    private MeteringSingleton() {
    }

    public static synchronized MeteringSingleton getInstance(){
        if(INSTANCE==null){
            INSTANCE= new MeteringSingleton();

        }
        return INSTANCE;
    }

    public void put(String key, String val){
        map.put(key,val);
    }




    public String getHashMapString(){
        // Wraps the map twice, so a map {a=b} prints as [[{a=b}]].
        return String.valueOf(Collections.singletonList(Arrays.asList(map)));

    }


    public HashMap<String, String> getMeteringHashMap(){
        return map;
    }

    public HashMap<String, String> setMeteringMap(HashMap<String, String> metering){
        map = metering;
        return map;
    }


    public int getMapLength(){
        if(map!=null){
            return map.size();
        }else{
            return 0;
        }
    }



}
