// Stand-in for Firebase Remote Config (not served here): reads its values from a JSON file.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.unity3d.tools.device.AppContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Firebase Remote Config. fetchAndActivate reads the values from a JSON object file
 * (key -> string or JSON value) named by the system property "remote.config.file", else
 * "remote_config.json" in the app's files dir. No file means a failed fetch.
 */
public class FirebaseRemoteConfig {
    public static final String CONFIG_FILE_PROPERTY = "remote.config.file";
    public static final String CONFIG_FILE_NAME = "remote_config.json";

    private static FirebaseRemoteConfig instance;

    private Map<String, String> values = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return new Task<>(null, true);
    }

    public Task<Boolean> fetchAndActivate() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        File file = path != null ? new File(path) : new File(AppContext.getContext().getFilesDir(), CONFIG_FILE_NAME);
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            Map<String, String> fetched = new HashMap<>();
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, String.valueOf(json.get(key)));
            }
            boolean changed = !fetched.equals(values);
            values = fetched;
            return new Task<>(changed, true);
        } catch (Exception e) {
            return new Task<>(false, false);
        }
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = values.get(key);
        return () -> value != null ? value : "";
    }
}
