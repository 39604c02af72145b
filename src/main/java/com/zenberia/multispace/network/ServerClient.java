/*
 * Posts requests to the multispace server over OkHttp, batching several request units into one
 * encrypted form post. Each request carries a device and app description built once at class load,
 * a timestamp, and a modules object holding each unit's post data under its name. postModules does
 * the blocking work. The async variants run it in the background and deliver results on the UI
 * thread, while the sync variants deliver on the calling thread. A reply counts as successful only
 * with HTTP success and errno 0, and each unit then gets the object stored under its name.
 */
package com.zenberia.multispace.network;

import android.os.Build;
import android.text.TextUtils;

import com.zenberia.multispace.base.AppEnvironment;
import com.zenberia.multispace.util.CpuInfoHelper;
import com.zenberia.multispace.util.MemInfoHelper;
import com.zenberia.multispace.util.StorageUtils;
import com.unity3d.tools.device.CryptoUtils;
import com.unity3d.tools.device.DeviceInfo;
import com.unity3d.tools.device.SizeFormatter;
import com.unity3d.tools.device.UiHandler;
import com.unity3d.tools.device.collections.CollectionUtils;
import com.unity3d.tools.device.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ServerClient {
    private static final String TAG = "HttpClient";

    private static ServerClient instance;
    /**
     * Shared OkHttp client, created lazily by getHttpClient and reused for every request.
     */
    private static OkHttpClient httpClient;
    /**
     * Device and app fields serialized once; buildBaseObject parses a fresh copy per request, so
     * the timestamp added there never changes this string.
     */
    private static String baseInfoJson;

    static {
        // Runs at class load; if any put throws, the error is only logged and baseInfoJson is
        // never assigned.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("appVer", 6);
            jsonObject.put("channel", "multispace");
            jsonObject.put("mid", DeviceInfo.getMid());
            jsonObject.put("cpu_id",  CpuInfoHelper.getCpuSignature());
            jsonObject.put("ram_size", MemInfoHelper.getTotalMemoryLabel());
            jsonObject.put("rom_size", SizeFormatter.formatMbOrGb(StorageUtils.getTotalRomSize()));
            jsonObject.put("lang", AppEnvironment.languageCode);
            jsonObject.put("user_country", AppEnvironment.countryCode);
            jsonObject.put("area", "apse");
            baseInfoJson = jsonObject.toString();
        } catch (JSONException e) {
            Logger.d(TAG, e);
        }
    }

    private ServerClient() {
    }

    public static ServerClient getInstance() {
        if (instance == null) {
            instance = new ServerClient();
        }
        return instance;
    }

    public static OkHttpClient getHttpClient() {
        if (httpClient == null) {
            httpClient = new OkHttpClient();
        }
        return httpClient;
    }

    /**
     * Posts one unit off the UI thread, then calls its onResult on the UI thread. Success means a
     * modules object came back, and the data is the object under the unit's name, or null.
     */
    public void postModuleAsync(final NetworkModule module) {
        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonObject = postSingleModule(module);
                if (module != null) {
                    UiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject moduleJson = jsonObject != null ? jsonObject.optJSONObject(module.getModuleName()) : null;
                            module.onResult(jsonObject != null, moduleJson);
                        }
                    });
                }
            }
        });
    }

    private JSONObject postSingleModule(NetworkModule module) {
        return postModules(CollectionUtils.listOf(module));
    }

    /**
     * Same as postModuleAsync for several units in one request. Every unit in the list receives
     * onResult, even one left out of the request for an empty name or null post data.
     */
    public void postModulesAsync(final List<NetworkModule> modules) {
        UiHandler.runInBackground(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonObject = postModules(modules);
                if (modules != null) {
                    UiHandler.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for (NetworkModule module : modules) {
                                JSONObject moduleJson = jsonObject != null ? jsonObject.optJSONObject(module.getModuleName()) : null;
                                module.onResult(jsonObject != null, moduleJson);
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Returns the reply's modules object without calling onResult; a null module is logged and
     * yields null.
     */
    public JSONObject postModuleSync(final NetworkModule module) {
        if (module != null) {
            List<NetworkModule> modules = new ArrayList<>(1);
            modules.add(module);
            return postModules(modules);
        } else {
            Logger.d(TAG, "shit, module is null");
        }
        return null;
    }

    /**
     * Runs the request synchronously on the calling thread; any exception, network errors
     * included, is logged and reported as false.
     */
    public boolean isRequestSuccessful(Request req) {
        try {
            if (getHttpClient().newCall(req).execute().isSuccessful()) {
                return true;
            }
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return false;
    }

    /**
     * Blocking core shared by every post method. It returns the reply's modules object, or null
     * for an empty list, a request that cannot be built, a network or HTTP failure, an unparsable
     * body, or an errno other than 0.
     */
    private JSONObject postModules(List<NetworkModule> modules) {
        if (CollectionUtils.isNullOrEmpty(modules)) {
            Logger.d(TAG, "shit, module list is empty");
            return null;
        }
        JSONObject root = buildBaseObject();
        // Any exception while collecting post data, including a JSONException from getPostData,
        // drops the whole batch and returns null.
        try {
            JSONObject modulesObject = new JSONObject();
            for (NetworkModule module : modules) {
                // A unit with an empty name is left out of the request, but the remaining units
                // are still sent.
                if (TextUtils.isEmpty(module.getModuleName())) {
                    Logger.d(TAG, String.format("shit, module %s got empty moduleName", module.getClass().getSimpleName()));
                    continue;
                }
                // getPostData is called up to three times here, so it must return the same data
                // each time and be cheap to repeat.
                if (module.getPostData() != null) {
                    modulesObject.put(module.getModuleName(), module.getPostData());
                    Logger.i(TAG, module.getModuleName(), module.getPostData().toString());
                } else {
                    Logger.d(TAG, String.format("shit, module %s post null object", module.getModuleName()));
                }
            }
            root.put("modules", modulesObject);
        } catch (Throwable e) {
            Logger.d(TAG, "shit, construct post data failed, module list: " + modules.toString(), e);
            return null;
        }

        // The whole request JSON is DES-encrypted, then Base64-encoded and sent as the single form
        // field data; the signature is computed over this encoded string.
        String postData = CryptoUtils.base64Encode(CryptoUtils.desEncrypt(root.toString()));
        String url = String.format("", buildSignature(postData));

        try {
            FormBody formBody = new FormBody.Builder()
                    .add("data", postData)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .post(formBody)
                    .build();
            // execute blocks the calling thread until the reply arrives.
            Response response = getHttpClient().newCall(request).execute();
            final String json = response.body().string();
            if (response.isSuccessful() && !TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // A missing errno defaults to -1, so only an explicit 0 counts. For example,
                    // {"errno":0,"modules":{"a":{}}} returns {"a":{}}, while errno 3 returns null.
                    boolean success = jsonObject.optInt(ResponseKeys.errnoKey, -1) == 0;
                    Logger.i(TAG, String.format("success to get result from multispace server, errno=%d, msg=%s", jsonObject.optInt("errno", -1), jsonObject.optString("msg")));
                    if (success) {
                        // Still null when the reply lacks a modules object, which every caller
                        // treats as failure.
                        return jsonObject.optJSONObject("modules");
                    }
                } catch (Throwable e) {
                    Logger.d(TAG, "invalid response: " + json, e);
                }
            } else {
                Logger.d(TAG, "post failed, responseCode:" + response.code() + " str:" + json);
            }
        } catch (Throwable e) {
            Logger.d(TAG, "post failed becoz of unknown reason", e);
        }
        return null;
    }

    /**
     * Each call parses a fresh copy of the base fields and stamps t with the current time in
     * milliseconds; any failure is logged and null returned.
     */
    public static JSONObject buildBaseObject() {
        try {
            JSONObject jsonObject = new JSONObject(baseInfoJson);
            jsonObject.put("t", System.currentTimeMillis());
            return jsonObject;
        } catch (Throwable e) {
            Logger.e(TAG, "build base object failed", e);
        }
        return null;
    }

    /**
     * Blocking counterpart of postModulesAsync: onResult runs on the calling thread for every
     * unit, and the return value tells whether a modules object came back.
     */
    public boolean postModulesSync(List<NetworkModule> modules) {
        JSONObject response = postModules(modules);
        if (modules != null) {
            for (NetworkModule module : modules) {
                JSONObject moduleJson = response != null ? response.optJSONObject(module.getModuleName()) : null;
                module.onResult(response != null, moduleJson);
            }
        }
        return response != null;
    }

    /**
     * The signature is md5 of the string multispace_, then md5 of the payload, then
     * _mobile_sstart. For example, payload P gives md5("multispace_" + md5(P) + "_mobile_sstart").
     */
    private static String buildSignature(String param) {
        StringBuilder builder = new StringBuilder();
        builder.append("multispace");
        builder.append('_');
        builder.append(CryptoUtils.md5(param));
        builder.append('_');
        builder.append("mobile");
        builder.append('_');
        builder.append("sstart");
        return CryptoUtils.md5(builder.toString());
    }

    /**
     * Reads the whole body before checking the status; returns it only for a successful HTTP
     * status, and null on an error status or exception.
     */
    public String executeRequestForBody(Request request) {
        try {
            Response response = getHttpClient().newCall(request).execute();
            final String body = response.body().string();
            if (response.isSuccessful()) {
                return body;
            }
        } catch (Throwable e) {
            Logger.e(TAG, e);
        }
        return null;
    }

    interface Defaults {
        String EMPTY = "";
    }
}
