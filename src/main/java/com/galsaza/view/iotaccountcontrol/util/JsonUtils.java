/*
 * Parses a JSON string into an instance of the given class with a fresh default Gson.
 */
package com.galsaza.view.iotaccountcontrol.util;

import com.google.gson.Gson;

public class JsonUtils {
    public static <T> T fromJson(String json, Class<T> cls) {
        return new Gson().fromJson(json, cls);
    }
}
