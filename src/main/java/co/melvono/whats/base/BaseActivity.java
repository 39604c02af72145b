/*
 * Base for the app's full-screen activities: onCreate inflates the subclass layout and then calls
 * initViews, each lifecycle callback logs through Logger with the concrete class name, and a
 * destroyed flag set in onDestroy feeds isActive. It also offers intent helpers, one carrying a
 * close action with a user id and one that targets another package's launcher activity, and holds
 * the extra keys and actions shared across screens.
 */
package co.melvono.whats.base;

import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.unity3d.tools.device.log.Logger;

import java.util.List;

public abstract class BaseActivity extends FragmentActivity {

    /**
     * Runtime class name, so log lines name the concrete subclass rather than BaseActivity.
     */
    private final String tag = this.getClass().getSimpleName();
    private FragmentActivity activity;
    private Fragment fragment;

    private boolean destroyed = false;

    protected abstract int getLayoutId();

    protected abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.d(tag + " -> onCreate()");
        super.onCreate(savedInstanceState);
        activity = this;
        destroyed = false;

        // The layout must be set before initViews so subclasses can look up their views;
        // getLayoutId must return a valid layout resource.
        setContentView(getLayoutId());
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.d(tag + " -> onDestroy()");
        destroyed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.d(tag + " -> onPause()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.d(tag + " -> onResume()");
    }

    private boolean isActivityDestroyed() {
        return destroyed;
    }

    protected boolean isActive() {
        // True only while the activity is neither finishing nor past onDestroy, so delayed work
        // can check it before touching views or showing dialogs.
        return !isFinishing() && !isActivityDestroyed();
    }

    public static Intent createCloseActivityIntent(int userId) {
        Intent intent = new Intent(IntentKeys.ACTION_CLOSE_ACTIVITY);
        intent.putExtra(IntentKeys.EXTRA_USER_ID, userId);
        return intent;
    }

    /**
     * Returns an intent for the first launcher activity of packageName that the package manager
     * lists, or null when no launcher activity of that package is found.
     */
    public Intent getLauncherIntent(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();

        Intent intentQuery = new Intent(Intent.ACTION_MAIN);
        intentQuery.addCategory(Intent.CATEGORY_LAUNCHER);
        // These flags stay on the returned intent, so the target app opens in its own task.
        intentQuery.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(intentQuery, PackageManager.GET_ACTIVITIES);

        String activityCls = null;
        for (int i = 0; i < resolveInfoList.size(); i++) {
            ResolveInfo resolveInfo = resolveInfoList.get(i);
            if (resolveInfo.activityInfo.packageName.equals(packageName)) {
                activityCls = resolveInfo.activityInfo.name;
                break;
            }
        }

        // No match leaves activityCls null, which TextUtils.isEmpty also treats as empty.
        if (TextUtils.isEmpty(activityCls)) {
            return null;
        }

        ComponentName cn = new ComponentName(packageName, activityCls);
        intentQuery.setComponent(cn);
        return intentQuery;
    }

    public static final class IntentKeys {
        public static final String KEY_FROM = "key_from";
        public static final String EXTRA_USER_ID = "extra_user_id";
        public static final String EXTRA_APP_ALIAS_NAME = "extra_app_alias_name";
        public static final String ENCODED_MEDIA_PATH = "%3AAndroid%2Fmedia";
        public static final String EXTRA_URL = "extra_url";
        public static final String EXTRA_IS_SHOW_TELEGRAM = "extra_is_show_telegram";
        public static final String ACTION_CLOSE_ACTIVITY = "COM.MULTI_WHATS.ACTION_CLOSE_ACTIVITY";

        public static final String ACTION_AD_SHOW_INSERT = "COM.MULTI_WHATS.AD_SHOW_INSERT";
        public static final String EXTRA_SHOW_INSERT = "extra_show_insert";

        public static final String EXTRA_TITLE = "extra_title";
        public static final int REQUEST_CODE_ONE = 1001;
        public static final int REQUEST_CODE_TWO = 1002;
    }
}
