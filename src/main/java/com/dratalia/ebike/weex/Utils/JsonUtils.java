/*
 * Converts org.json trees into plain Java collections by recursion: objects become HashMaps and
 * arrays become ArrayLists, so the result can be passed to the Weex page as ordinary data. Any
 * other value, including JSONObject.NULL, is stored exactly as get returns it.
 */
package com.dratalia.ebike.weex.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static ArrayList<Object> toList(JSONArray array) {
        ArrayList<Object> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            try {

                // An element whose read throws JSONException is logged and skipped, so the list
                // can be shorter than the array.
                if(array.get(i) instanceof JSONObject){
                    list.add(toMap((JSONObject)array.get(i)));
                } else if(array.get(i) instanceof JSONArray){
                    list.add(toList((JSONArray)array.get(i)));
                } else {
                    list.add(array.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    public static HashMap<String, Object> toMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keysItr = json.keys();
        while(keysItr.hasNext()) {
            try {
                // A key whose read fails is logged and left out of the map.
                String key = keysItr.next();
                if(json.get(key) instanceof JSONObject){
                    map.put(key,toMap((JSONObject)json.get(key)));
                } else if(json.get(key) instanceof JSONArray){
                    map.put(key,toList((JSONArray)json.get(key)));
                } else {
                    map.put(key,json.get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return map;
    }
}
