/*
 * Static helpers for runtime permission requests. They check whether permissions are granted, keep
 * a persisted "already requested" flag and scan maps of permission results coded as
 * RESULT_GRANTED, RESULT_DENIED or RESULT_NEVER_ASK. buildDialogInfo uses one such map to decide
 * whether the follow-up dialog mentions the settings route. STORAGE_PERMISSIONS is filled once by
 * the static block when the class loads.
 */
package com.zenberia.multispace.permission;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PermissionUtils {
    private static final String REQUESTED_FLAG_KEY = "key_required_permission_requested_flag";

    public static final int RESULT_GRANTED = 0;
    public static final int RESULT_DENIED = -1;
    public static final int RESULT_NEVER_ASK = -2;

    public static final List<String> STORAGE_PERMISSIONS = new ArrayList<>();

    public static boolean hasPermissions(@NonNull String[] permissions) {
        // An empty request counts as granted. Below Android M (API 23), permissions are granted at
        // install time, so those devices also report true.
        if (permissions.length == 0) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return com.unity3d.tools.device.permission.PermissionUtils.arePermissionsGranted(permissions);
    }


    public static boolean wasRequested(String[] permissions) {
        if (permissions == null || permissions.length == 0) {
            return false;
        }
        // A single stored flag answers for every non-empty array, so it says whether any request
        // was recorded by markRequested, not whether these particular permissions were requested.
        return FeatureFlags.getFlag(REQUESTED_FLAG_KEY);
    }

    public static boolean hasAnyDenied(Map results) {
        if (results == null) {
            return false;
        }
        for (Object p : results.keySet()) {
            // Any code other than 0 counts as denied. For example {"CAMERA": -1} gives true, and a
            // map whose entries are all 0 gives false.
            if (RESULT_GRANTED != ((Integer) results.get(p)).intValue()) {
                return true;
            }
        }
        return false;
    }


    public static boolean hasNeverAskAgain(Map<String, Integer> results) {
        if (results == null) {
            return false;
        }

        for (String p : results.keySet()) {
            // Only the never-ask code matters here. For example {"CAMERA": -1} gives false, while
            // {"CAMERA": -2} gives true.
            if (RESULT_NEVER_ASK == results.get(p)) {
                return true;
            }
        }
        return false;
    }


    public static void markRequested() {
        FeatureFlags.setFlagByKey(REQUESTED_FLAG_KEY);
    }

    @NonNull
    public static DialogInfo buildDialogInfo(@NonNull Context context, @NonNull Map<String, Integer> results) {

        DialogInfo info = new DialogInfo();
        StringBuilder builder = new StringBuilder();
        builder.append(context.getString(R.string.permission_request_result_desc));
        // The settings-route line is added on a new line only when some result is
        // RESULT_NEVER_ASK. Otherwise the message is just the result description.
        if (hasNeverAskAgain(results)) {
            builder.append("\n");
            builder.append(context.getString(R.string.permission_request_result_setting_route));
        }
        info.message = builder.toString();
        info.negativeText = context.getString(R.string.permission_request_result_cancel);
        info.positiveText = context.getString(R.string.permission_request_result_ok);
        return info;
    }

    static {
        // READ_EXTERNAL_STORAGE is listed first and only from API 16 (JELLY_BEAN) on.
        // WRITE_EXTERNAL_STORAGE is always added, so the list holds one or two entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            PermissionUtils.STORAGE_PERMISSIONS.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        PermissionUtils.STORAGE_PERMISSIONS.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }
}
