/*
 * Wraps the org.json JSONObject(String) constructor so callers get no checked JSONException: a
 * parse failure is printed to standard error and reported as null.
 */
package com.melrevik.ehelathcardsdk;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

    /**
     * @return the JSONObject that str holds, or null when str is null or not a JSON object
     */
    public static JSONObject getJsonObject(String str) {
        if (null == str) {
            return null;
        }
        try {
            return new JSONObject(str);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
