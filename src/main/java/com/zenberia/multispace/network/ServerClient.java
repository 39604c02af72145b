package com.zenberia.multispace.network;

import O0ooO0O0ooo0o.OOOOOoOoOO0o;
import O0ooO0O0ooo0o.o0OO00oO0OO;
import O0ooO0O0ooo0o.o0OOo00oo0;
import O0ooO0O0ooo0o.oOO0ooOOOo0;

import android.os.Build;
import android.text.TextUtils;

import com.zenberia.multispace.base.AppEnvironment;
import com.zenberia.multispace.util.CpuInfoHelper;
import com.zenberia.multispace.util.MemInfoHelper;
import com.zenberia.multispace.util.StorageUtils;
import com.unity3d.tools.device.OO0Oooo00O;
import com.unity3d.tools.device.OOooOOo00o0o;
import com.unity3d.tools.device.ooOOOOO0o_2;
import com.unity3d.tools.oOO00OO0Oo0.ooOoo0O0.o00ooOOOo0OO_2;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerClient {
    private static final String TAG = "HttpClient";

    private static ServerClient instance;
    private static o0OOo00oo0 moduleManager;
    private static String baseInfoJson;

    static {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("appVer", 6);
            jsonObject.put("channel", "multispace");
            jsonObject.put("mid", com.unity3d.tools.oOO00OO0Oo0.o00ooOOOo0OO_2.oOO00OO0Oo0());
            jsonObject.put("cpu_id",  CpuInfoHelper.getCpuId());
            jsonObject.put("ram_size", MemInfoHelper.getRamSize());
            jsonObject.put("rom_size", OOooOOo00o0o.OOO0ooOoO0O(StorageUtils.getTotalRomSize()));
            jsonObject.put("lang", AppEnvironment.language);
            jsonObject.put("user_country", AppEnvironment.userCountry);
            jsonObject.put("area", "apse");
            baseInfoJson = jsonObject.toString();
        } catch (JSONException e) {
            o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, e);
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

    public static o0OOo00oo0 getModuleManager() {
        if (moduleManager == null) {
            moduleManager = new o0OOo00oo0();
        }
        return moduleManager;
    }

    public void postModuleAsync(final com.zenberia.multispace.network.NetworkModule module) {
        OO0Oooo00O.o0oOoooOoo00o(new Runnable() {
            @Override
            public void run() {
                // Reached with a null module too. In that case nothing is reported back.
                final JSONObject jsonObject = postSingleModule(module);
                if (module != null) {
                    OO0Oooo00O.oOoOOooO0o(new Runnable() {
                        @Override
                        public void run() {
                            // moduleJson is also null when the server's reply has no entry under
                            // this module's name.
                            JSONObject moduleJson = jsonObject != null ? jsonObject.optJSONObject(module.getModuleName()) : null;
                            module.onResult(jsonObject != null, moduleJson);
                        }
                    });
                }
            }
        });
    }

    private JSONObject postSingleModule(com.zenberia.multispace.network.NetworkModule module) {
        return postModules(com.unity3d.tools.device.OOOoo0O0OO0o.Oo00oOooOoooO.oOO00OO0Oo0(module));
    }

    public void postModulesAsync(final List<com.zenberia.multispace.network.NetworkModule> modules) {
        OO0Oooo00O.o0oOoooOoo00o(new Runnable() {
            @Override
            public void run() {
                final JSONObject jsonObject = postModules(modules);
                if (modules != null) {
                    OO0Oooo00O.oOoOOooO0o(new Runnable() {
                        @Override
                        public void run() {
                            for (com.zenberia.multispace.network.NetworkModule module : modules) {
                                JSONObject moduleJson = jsonObject != null ? jsonObject.optJSONObject(module.getModuleName()) : null;
                                module.onResult(jsonObject != null, moduleJson);
                            }
                        }
                    });
                }
            }
        });
    }

    public JSONObject postModuleSync(final com.zenberia.multispace.network.NetworkModule module) {
        if (module != null) {
            List<com.zenberia.multispace.network.NetworkModule> modules = new ArrayList<>(1);
            modules.add(module);
            return postModules(modules);
        } else {
            o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, "shit, module is null");
        }
        return null;
    }

    /**
     * Any exception during execution counts as failure rather than propagating.
     */
    public boolean isRequestSuccessful(o0OO00oO0OO req) {
        try {
            if (getModuleManager().Oo00oOooOoooO(req).execute().OO0Oooo00O()) {
                return true;
            }
        } catch (Throwable e) {
            o00ooOOOo0OO_2.OOO0ooOoO0O(TAG, e);
        }
        return false;
    }

    private JSONObject postModules(List<com.zenberia.multispace.network.NetworkModule> modules) {
        if (com.unity3d.tools.device.OOOoo0O0OO0o.Oo00oOooOoooO.Oo00oOooOoooO(modules)) {
            o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, "shit, module list is empty");
            return null;
        }
        // A fresh copy is made per request, so the timestamp and modules added here never touch
        // the shared base string.
        JSONObject root = buildBaseObject();
        try {
            JSONObject modulesObject = new JSONObject();
            // getPostData is evaluated up to three times per module. When two modules share a
            // name, the later one replaces the earlier in the request.
            for (com.zenberia.multispace.network.NetworkModule module : modules) {
                if (TextUtils.isEmpty(module.getModuleName())) {
                    o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, String.format("shit, module %s got empty moduleName", module.getClass().getSimpleName()));
                    continue;
                }
                if (module.getPostData() != null) {
                    modulesObject.put(module.getModuleName(), module.getPostData());
                    o00ooOOOo0OO_2.Oo00oOooOoooO(TAG, module.getModuleName(), module.getPostData().toString());
                } else {
                    o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, String.format("shit, module %s post null object", module.getModuleName()));
                }
            }
            root.put("modules", modulesObject);
        } catch (Throwable e) {
            o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, "shit, construct post data failed, module list: " + modules.toString(), e);
            return null;
        }

        String postData = ooOOOOO0o_2.oOO00OO0Oo0(ooOOOOO0o_2.oOO00OO0Oo0(root.toString()));
        String url = String.format("", buildSignature(postData));

        oOO0ooOOOo0 formBody = new oOO0ooOOOo0.Oo00oOooOoooO()
                .Oo00oOooOoooO("data", postData)
                .Oo00oOooOoooO();
        o0OO00oO0OO request = new o0OO00oO0OO.Oo00oOooOoooO()
                .o0oOoooOoo00o(url)
                .o0oOoooOoo00o(formBody)
                .Oo00oOooOoooO();
        try {
            OOOOOoOoOO0o response = getModuleManager().Oo00oOooOoooO(request).execute();
            // The body is read before the status check so it can be logged on failure. It can only
            // be read once.
            final String json = response.OoOOo0ooO00O0().string();
            if (response.OO0Oooo00O() && !TextUtils.isEmpty(json)) {
                try {
                    JSONObject jsonObject = new JSONObject(json);
                    // Success needs both a successful HTTP response and errno 0. The returned
                    // modules object can still be null if the reply omits it, and callers treat
                    // that as failure.
                    boolean success = jsonObject.optInt(ResponseKeys.errnoKey, -1) == 0;
                    o00ooOOOo0OO_2.Oo00oOooOoooO(TAG, String.format("success to get result from multispace server, errno=%d, msg=%s", jsonObject.optInt("errno", -1), jsonObject.optString("msg")));
                    if (success) {
                        return jsonObject.optJSONObject("modules");
                    }
                } catch (Throwable e) {
                    o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, "invalid response: " + json, e);
                }
            } else {
                o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, "post failed, responseCode:" + response.o0oo00OOoOo0() + " str:" + json);
            }
        } catch (Throwable e) {
            o00ooOOOo0OO_2.oOO00OO0Oo0(TAG, "post failed becoz of unknown reason", e);
        }
        return null;
    }

    public static JSONObject buildBaseObject() {
        try {
            JSONObject jsonObject = new JSONObject(baseInfoJson);
            jsonObject.put("t", System.currentTimeMillis());
            return jsonObject;
        } catch (Throwable e) {
            o00ooOOOo0OO_2.OOO0ooOoO0O(TAG, "build base object failed", e);
        }
        return null;
    }

    /**
     * Runs onResult on the calling thread for every module. Returns true only when the server
     * replied with errno 0 and a modules object.
     */
    public boolean postModulesSync(List<com.zenberia.multispace.network.NetworkModule> modules) {
        JSONObject response = postModules(modules);
        if (modules != null) {
            for (com.zenberia.multispace.network.NetworkModule module : modules) {
                JSONObject moduleJson = response != null ? response.optJSONObject(module.getModuleName()) : null;
                module.onResult(response != null, moduleJson);
            }
        }
        return response != null;
    }

    /**
     * The string hashed a second time has the form "multispace_" + once-transformed param +
     * "_mobile_sstart". For example, param "p" becomes "multispace_" + f("p") + "_mobile_sstart".
     */
    private static String buildSignature(String param) {
        StringBuilder builder = new StringBuilder();
        builder.append("multispace");
        builder.append('_');
        builder.append(ooOOOOO0o_2.o0oOoooOoo00o(param));
        builder.append('_');
        builder.append("mobile");
        builder.append('_');
        builder.append("sstart");
        return ooOOOOO0o_2.o0oOoooOoo00o(builder.toString());
    }

    /**
     * Returns the body only for a successful response. Any other status or exception gives null.
     */
    public String executeRequestForBody(o0OO00oO0OO request) {
        try {
            OOOOOoOoOO0o response = getModuleManager().Oo00oOooOoooO(request).execute();
            final String body = response.OoOOo0ooO00O0().string();
            if (response.OO0Oooo00O()) {
                return body;
            }
        } catch (Throwable e) {
            o00ooOOOo0OO_2.OOO0ooOoO0O(TAG, e);
        }
        return null;
    }

    interface Defaults {
        String EMPTY = "";
    }
}
