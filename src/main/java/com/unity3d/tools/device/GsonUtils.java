/*
 * Wraps one shared Gson instance for converting to and from JSON. Each method catches any
 * Exception, logs its message at debug level and returns null instead of throwing, so a null
 * result can mean either bad input or a null value.
 */
package com.unity3d.tools.device;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unity3d.tools.device.log.LogUtil;

public class GsonUtils {
    private static final String TAG = "GsonUtils";
    private static Gson gson = new Gson();

    public static <T> T fromJson(String json, Class<T> tClass) {
        T t = null;
        try {
            t = gson.fromJson(json, tClass);
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
        }
        return t;
    }

    /**
     * The TypeToken overload keeps generic type arguments, such as those of List<Foo>, which a
     * plain Class would lose.
     */
    public static <T> T fromJson(String json, TypeToken<T> type) {
        T t = null;
        try {
            t = gson.fromJson(json, type.getType());
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
        }
        return t;
    }

    public static <T> String toJson(T t) {
        String json = null;
        try {
            json = gson.toJson(t);
        } catch (Exception e) {
            LogUtil.d(TAG, e.getMessage());
        }
        return json;
    }
}
