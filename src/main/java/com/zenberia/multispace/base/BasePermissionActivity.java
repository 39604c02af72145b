/*
 * Runs the startup storage-permission flow. checkPermissions chooses between an all-files-access
 * settings dialog (Android 11+, once the policy flag is set or the app was updated), runtime
 * storage permissions, or immediate success. Runtime requests go through
 * requestPermissionsWithCallback, which records a code for each permission in permissionResults
 * and then either shows a rationale or privacy-guide dialog the first time or calls the system
 * request. onRequestPermissionsResult records the outcomes and then delivers them once through
 * clearPermissionCallback or shows a denial dialog. Dialogs are created lazily, are not shown once
 * the activity is finishing or destroyed, and are dismissed in onDestroy.
 */
package com.zenberia.multispace.base;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.zenberia.multispace.R;
import com.zenberia.multispace.apps.FeatureFlags;
import com.zenberia.multispace.permission.PermissionCallback;
import com.zenberia.multispace.permission.PermissionPoller;
import com.zenberia.multispace.permission.PermissionUtils;
import com.zenberia.multispace.ui.dialog.PermissionDialog;
import com.zenberia.multispace.ui.dialog.PermissionRequestDialog;
import com.zenberia.multispace.ui.dialog.PrivacyPolicyDialog;
import com.zenberia.multispace.ui.activity.WebActivity;
import com.unity3d.tools.device.analytics.StatisticsHelper;
import com.unity3d.tools.device.log.Logger;
import com.unity3d.tools.device.permission.StorageAccess;

import java.util.HashMap;
import java.util.Map;

public abstract class BasePermissionActivity extends BaseActivity implements PrivacyPolicyDialog.PolicyCallback {
    /**
     * Matched in onRequestPermissionsResult; results with other request codes are ignored.
     */
    protected static final int REQUEST_CODE_PERMISSIONS = 1000;

    /**
     * Set for each request and cleared right after it has received results once.
     */
    protected PermissionResultCallback permissionCallback;
    /**
     * Filled by checkPermissions on API 23+ and reused by onAgree after the guide dialog.
     */
    protected String[] pendingPermissions;
    /**
     * Set to true when a system request, the rationale dialog or the guide dialog starts.
     */
    protected boolean waitingForPermission;
    /**
     * Blocks a second system request until onRequestPermissionsResult clears it.
     */
    private boolean requestingPermissions; // Is requesting permissions.

    /**
     * Maps each permission to a PermissionUtils RESULT_ code. It is created for each request and
     * cleared and set to null after delivery, so it is null between requests.
     */
    protected Map<String, Integer> permissionResults;

    /**
     * Privacy-policy guide dialog; this activity receives its button events as its PolicyCallback.
     */
    public PrivacyPolicyDialog guildDialog;
    private PermissionRequestDialog rationaleDialog;
    private PermissionDialog settingsDialog;
    private AlertDialog permissionDialog;
    public static final int REQUEST_CODE_STORAGE = 10002;
    /**
     * A new poller is created on each showSettingsDialog call, and it runs only after the user
     * taps the dialog's action while access is still missing.
     */
    private PermissionPoller storageMonitor;

    /**
     * An abstract method, called when permissions granted.
     */
    protected abstract void onPermissionsGranted();

    /**
     * Call this method to check a set of permissions, each permission's result is recorded in
     * {@code permissionResults} and passed to the callback:
     * <ul>
     * <li>0 if granted</li>
     * <li>-1 if SHOW_RATIONALE or permissions are not granted yet</li>
     * <li>-2 if NEVER_ASK_AGAIN</li>
     * </ul>
     * Permissions not granted yet are requested directly if they were requested before, otherwise the rationale
     * dialog or the guide dialog is shown first.
     *
     * @param permissionCallback result check result callback.
     */
    public void requestPermissionsWithCallback(String[] permissions, boolean isStart,
                                                  PermissionResultCallback permissionCallback) {
        // A new request is dropped while any of the three request dialogs is showing. The earlier
        // callback stays in place because these returns come before the assignment.
        if (guildDialog != null && guildDialog.isShowing()){
            return;
        }
        if (rationaleDialog != null && rationaleDialog.isShowing()){
            return;
        }
        if (permissionDialog != null && permissionDialog.isShowing()){
            return;
        }
        this.permissionCallback = permissionCallback;
        // A fresh map sized to the request replaces any earlier one; isAllGranted and
        // recordResults need it to be non-null.
        permissionResults = new HashMap<>(permissions.length);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!isAllGranted(permissions)) {
                // Permissions requested before go straight to the system dialog. The first time, a
                // flow started by the start button gets the rationale dialog and any other flow
                // gets the privacy guide.
                if (PermissionUtils.wasRequested(permissions)) {
                    requestPermissions(permissions);
                } else {
                    if (isStart) {
                        showRationaleDialog(permissions);
                    } else{
                        showGuildDialog();
                    }
                }
            } else {
                // Everything is already granted, so the callback gets a map with every entry set
                // to RESULT_GRANTED.
                clearPermissionCallback();
            }
        } else {
            // Below API 23 isAllGranted is never called, so the callback receives an empty map.
            clearPermissionCallback();
        }
    }

    /**
     * Request permissions through the system dialog, unless a request is already running.
     */
    public void requestPermissions(String[] permissions) {
        // A call made before the previous system request has returned is dropped, not queued.
        if (requestingPermissions) {
            return;
        }
        requestingPermissions = true;
        waitingForPermission = true;
        FeatureFlags.setInMemoryFlag(true);
        ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE_PERMISSIONS);
    }

    /**
     * Check if all permissions are granted, and record each permission's check result.
     *
     * @return true if all granted, each permission's result in {@code permissionResults}
     */
    public boolean isAllGranted(String[] permissions) {
        boolean isAllGranted = true;
        // The loop does not stop at the first denial, so every permission gets an entry in the
        // map.
        for (String permission : permissions) {
            int result;
            if (com.unity3d.tools.device.permission.PermissionUtils.isPermissionGranted(permission)) {
                // granted
                result = PermissionUtils.RESULT_GRANTED;
            } else {
                isAllGranted = false;
                // not granted yet
                result = PermissionUtils.RESULT_DENIED;
            }
            permissionResults.put(permission, result);
        }
        return isAllGranted;
    }

    /**
     * Record results from permission request and check if all permission granted, also set each permission's result in
     * {@code permissionResults}.
     *
     * @return true if all granted, each permission's result in {@code permissionResults}
     */
    public boolean recordResults(Activity activity, @NonNull String[] permissions, @NonNull int[] grantResults) {
        boolean allGranted = true;
        // grantResults[i] belongs to permissions[i], as the system result callback delivers them.
        for (int i = 0; i < permissions.length; i++) {
            String permission = permissions[i];
            int grantResult = grantResults[i];
            Log.d("basic", "result: "+grantResult);
            int result;
            if (grantResult == PackageManager.PERMISSION_GRANTED) {
                result = PermissionUtils.RESULT_GRANTED;
            } else {
                allGranted = false;
                // A denial where a rationale should be shown can still be asked again. A denial
                // without one is recorded as never-ask-again. For example, {READ granted, WRITE
                // denied, no rationale} gives {READ: RESULT_GRANTED, WRITE: RESULT_NEVER_ASK} and
                // returns false.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // rationale should be shown
                    result = PermissionUtils.RESULT_DENIED;
                } else {
                    // never ask again
                    result = PermissionUtils.RESULT_NEVER_ASK;
                }
            }
            permissionResults.put(permission, result);
        }
        return allGranted;
    }

    /**
     * Show a dialog about the denied permissions, built from {@code permissionResults}.
     *
     * @param permissions requested permissions.
     */
    private void showDeniedDialog(final String[] permissions) {
        com.zenberia.multispace.permission.DialogInfo dialogInfo = PermissionUtils.buildDialogInfo(this, permissionResults);
        // Rebuilt on each denial while not showing, so its message and buttons match the latest
        // results.
        if (permissionDialog == null || !permissionDialog.isShowing()) {
            permissionDialog = new AlertDialog.Builder(this, R.style.RequestPermissionDialogTheme)
                    .setMessage(dialogInfo.message)
                    .setNegativeButton(dialogInfo.negativeText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling delivers the denied results right away, which is how
                            // checkPermissions ends up finishing the activity.
                            clearPermissionCallback();
                        }
                    })
                    .setPositiveButton(dialogInfo.positiveText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // If any permission is never-ask-again, only the settings screen can
                            // grant it, so the results are delivered after opening settings.
                            // Otherwise the system request is repeated and the callback stays
                            // pending.
                            if (PermissionUtils.hasNeverAskAgain(permissionResults)) {
                                com.unity3d.tools.device.permission.PermissionUtils.openAppSettings(BasePermissionActivity.this);
                                clearPermissionCallback();
                            } else {
                                requestPermissions(permissions);
                            }
                        }
                    })
                    .setCancelable(false)
                    .create();
        }

        // The dialog may already be built at this point; only showing it is skipped for an
        // activity that is going away.
        if (isFinishing() || isActivityDestroyed()) {
            return;
        }
        if (permissionDialog != null && !permissionDialog.isShowing()) {
            permissionDialog.show();
        }
    }

    /**
     * 显示系统权限申请对话框或提前弹出的guild页
     * @param isStart 是否是点击"开始"按钮开启的权限申请flow
     */
    protected void checkPermissions(boolean isStart) {
        // On Android 11+, once the policy flag is set or the app was updated, only all-files
        // access is checked and runtime permissions are skipped. isStart decides whether the
        // settings dialog can be dismissed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                (FeatureFlags.isShowPrivacyPolicy() ||
                        AppPrefs.hasUpdated())) {
            if(!StorageAccess.hasAllFilesAccess()){
                showSettingsDialog(isStart);
            }else{
                onPermissionsGranted();
            }
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingPermissions = PermissionUtils.STORAGE_PERMISSIONS.toArray(
                    new String[PermissionUtils.STORAGE_PERMISSIONS.size()]);
            if (!PermissionUtils.hasPermissions(pendingPermissions)) {
                requestPermissionsWithCallback(pendingPermissions, isStart, new PermissionResultCallback() {
                    @Override
                    public void onResult(Map<String, Integer> permissionResults) {
                        // Results arrive here after an all-granted system response, or from the
                        // denial dialog's negative button or settings path. In those last two
                        // cases any denial finishes the activity and kills its process.
                        if (PermissionUtils.hasAnyDenied(permissionResults)) {
                            finish();
                            Process.killProcess(Process.myPid());
                        } else {
                            onPermissionsGranted();
                        }
                    }
                });
            } else {
                // If permissions are granted but were never marked as requested and there was no
                // update, the privacy guide is still shown once, and its onAgree then reports
                // success.
                if (!PermissionUtils.wasRequested(pendingPermissions) && !AppPrefs.hasUpdated()){
                    showGuildDialog();
                }else {
                    onPermissionsGranted();
                }
            }
        } else {
            onPermissionsGranted();
        }
    }

    /**
     * Show rationale dialog if some permissions are needed notice to user.
     */
    private void showRationaleDialog(final String[] permissions) {
        // Built only once, so its click listener keeps the permissions array from the first call.
        if (rationaleDialog == null) {
            rationaleDialog = new PermissionRequestDialog(this);
            rationaleDialog.setOkClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Marking the request first means later calls to
                    // requestPermissionsWithCallback skip the rationale and go straight to the
                    // system dialog.
                    PermissionUtils.markRequested();
                    if (rationaleDialog.isShowing()) {
                        rationaleDialog.dismiss();
                    }
                    requestPermissions(permissions);
                }
            });
        }
        if (isFinishing() || isActivityDestroyed()) {
            return;
        }
        if (rationaleDialog != null && !rationaleDialog.isShowing()) {
            rationaleDialog.show();
            waitingForPermission = true;
            FeatureFlags.setInMemoryFlag(true);
        }
    }

    /**
     * Show the dialog that leads to the all files access settings.
     */
    private void showSettingsDialog(boolean isCancelable) {
        storageMonitor = new PermissionPoller();

        if (settingsDialog == null) {
            settingsDialog = new PermissionDialog(this, R.style.dialog_permission);
            Window dialogWindow = settingsDialog.getWindow();
            dialogWindow.setWindowAnimations(R.style.PermissionDialogExit); // set window animations
        }
        // checkPermissions passes isStart here, and onAgree passes false, so the dialog cannot be
        // dismissed after the guide.
        settingsDialog.setDismissible(isCancelable);
        settingsDialog.setOnCloseClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ((settingsDialog != null && settingsDialog.isShowing())) {
                    settingsDialog.dismiss();
                }
                // Closing always finishes the activity, and the dismiss listener below would also
                // finish it when access is missing.
                finish();
            }
        });
        settingsDialog.setOnActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if(!StorageAccess.hasAllFilesAccess()){
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                        intent.setData(Uri.parse("package:com.zenberia.multispace.androidx"));
                        // Opens the system all-files access screen for the package URI as written.
                        // Its result comes back to onActivityResult with REQUEST_CODE_STORAGE.
                        startActivityForResult(intent, REQUEST_CODE_STORAGE);
                        storageMonitor.start(new PermissionCallback() {
                            @Override
                            public void onTimeout() {
                                Logger.d("storagePermissionMonitor failure");
                            }

                            @Override
                            public void success() {
                                Logger.d("storagePermissionMonitor success");
                                // Closes the settings screen started with REQUEST_CODE_STORAGE, so
                                // the user comes back here and onActivityResult checks access
                                // again.
                                finishActivity(REQUEST_CODE_STORAGE);
                            }
                        });
                    }else{
                        if ((settingsDialog != null && settingsDialog.isShowing())) {
                            settingsDialog.dismiss();
                        }
                        onPermissionsGranted();

                    }
                }
            }
        });

        settingsDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Any dismissal while access is still missing finishes the activity. A
                    // dismissal after the grant leaves it running.
                    if(!StorageAccess.hasAllFilesAccess()){
                        finish();
                    }
                }
            }
        });
        settingsDialog.show();
    }

    /**
     * Deliver the results to the pending callback and remove the request record.
     */
    private void clearPermissionCallback() {
        // Without a pending callback this does nothing, so results are delivered at most once per
        // request.
        if (permissionCallback == null) {
            return;
        }
        // The callback runs before the map is cleared and the field set to null, so it must not
        // keep the map to use later.
        permissionCallback.onResult(permissionResults);
        permissionCallback = null;
        if (permissionResults != null) {
            permissionResults.clear();
            permissionResults = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        Logger.i("MainActivity", "onRequestPermissionsResult "+requestingPermissions);
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            requestingPermissions = false;
            // Empty arrays mean the request was interrupted, so the whole flow restarts as if the
            // start button had been pressed.
            if (permissions.length == 0 || grantResults.length == 0) {
                checkPermissions(true);
                return;
            }

            if (recordResults(this, permissions, grantResults)) {
                clearPermissionCallback();
            } else {
                showDeniedDialog(permissions);
            }
        }
    }

    @Override
    public void onPrivacyPolicy() {
        StatisticsHelper.getInstance().sendNormalStatistics("start_guild", "click_privacy_policy", false);
        // Opens the policy page in WebActivity with a localized title; the guide dialog stays as
        // it is.
        startActivity(WebActivity.createIntent("https://app.example/privacy-policy", getResources().getString(R.string.privacy_policy)));
    }

    @Override
    public void onTermServer() {
        StatisticsHelper.getInstance().sendNormalStatistics("start_guild", "click_term_of_server", false);
        startActivity(WebActivity.createIntent("https://app.example/terms-of-service",getResources().getString(R.string.term_of_server)));
    }

    @Override
    public void onAgree() {
        StatisticsHelper.getInstance().sendNormalStatistics("start_guild", "start_button_click", false);
        // Marking the request and setting the policy flag sends later checkPermissions calls down
        // the all-files path on Android 11+ and straight to the system request on older versions.
        PermissionUtils.markRequested();
        FeatureFlags.setShowPrivacyPolicy(true);
        // guildDialog is not null here, because this callback comes from that dialog.
        if(guildDialog.isShowing()){
            guildDialog.dismiss();
        }
        FeatureFlags.reset();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!StorageAccess.hasAllFilesAccess()){
                showSettingsDialog(false);
            }else{
                onPermissionsGranted();
            }
            return;
        }
        // On this path checkPermissions filled pendingPermissions before the guide could appear.
        boolean hasPermission = PermissionUtils.hasPermissions(pendingPermissions);
        if(hasPermission){
            onPermissionsGranted();
        }else{
            requestPermissions(pendingPermissions);
        }
    }

    protected void showGuildDialog(){
        if (guildDialog == null) {
            guildDialog = new PrivacyPolicyDialog(this);
            guildDialog.setListener(this);
        }

        if (isFinishing() || isActivityDestroyed()) {
            // this#onDestroy have mark isDestroyed.
            return;
        }

        if (guildDialog != null && !guildDialog.isShowing()) {
            guildDialog.show();
            StatisticsHelper.getInstance().sendNormalStatistics("start_guild", "start_guild_show", false);
            waitingForPermission = true;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {

        if (requestCode == REQUEST_CODE_STORAGE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Access is read directly here; resultCode is not consulted.
                if(StorageAccess.hasAllFilesAccess()){
                    if(settingsDialog != null && settingsDialog.isShowing()){
                        settingsDialog.dismiss();
                    }
                    onPermissionsGranted();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only dialogs that are showing are dismissed and have their references set to null.
        if (rationaleDialog != null && rationaleDialog.isShowing()) {
            rationaleDialog.dismiss();
            rationaleDialog = null;
        }
        if (permissionDialog != null && permissionDialog.isShowing()) {
            permissionDialog.dismiss();
            permissionDialog = null;
        }
        if (guildDialog != null && guildDialog.isShowing()) {
            guildDialog.dismiss();
            guildDialog = null;
        }
        if (settingsDialog != null && settingsDialog.isShowing()) {
            settingsDialog.dismiss();
            settingsDialog = null;
        }
        // The poller holds this activity through its callback, so it ends with it.
        if (storageMonitor != null) {
            storageMonitor.stop();
        }
    }

    /**
     * Receives the permission check results of {@link #requestPermissionsWithCallback}.
     */
    public interface PermissionResultCallback {

        void onResult(Map<String, Integer> permissionResults);
    }
}
