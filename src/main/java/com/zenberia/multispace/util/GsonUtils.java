/*
 * Wraps one shared Gson instance so conversion failures come back as null instead of exceptions.
 * The Class overload of fromJson and toJson log the exception message; the TypeToken overload
 * returns null silently.
 */
package com.zenberia.multispace.util;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.tools.device.log.Logger;

public class GsonUtils {

    private static final String TAG = "GsonUtils";
    private static Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> clazz) {
        try {
            return gson.fromJson(json, clazz);
        } catch (Exception e) {
            Logger.logMessage(TAG, new Object[]{e.getMessage()});
            return null;
        }
    }

    public static <T> String toJson(T value) {
        try {
            return gson.toJson(value);
        } catch (Exception e) {
            Logger.logMessage(TAG, new Object[]{e.getMessage()});
            return null;
        }
    }

    /**
     * TypeToken carries the full generic type, such as a List of a model class, which a Class
     * object can't express.
     */
    public static <T> T fromJson(String json, TypeToken<T> token) {
        try {
            return gson.fromJson(json, token.getType());
        } catch (Exception e) {
            return null;
        }
    }
}
