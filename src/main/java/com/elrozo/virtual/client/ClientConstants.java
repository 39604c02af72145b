/*
 * Gathers constants for the client side: package names of apps that get special handling, store
 * service components, activity, action and service names, install-option keys and file paths. Most
 * values are literals fixed at compile time. LEGACY_HTTP_JAR_PATH is resolved once, when the class
 * loads, by checking the file system. The five PROVIDER_* suffixes are produced through
 * StringDecoder during the same class initialization, so the first access to any field runs both.
 * ContentNotifier builds its provider URI and its file-name argument from these suffixes.
 */
package com.elrozo.virtual.client;

import android.content.ComponentName;

import com.elrozo.virtual.helper.utils.FileUtils;
import com.elrozo.virtual.helper.utils.StringDecoder;

public class ClientConstants {
    public static final String VIRTUAL_TAG = "virtual";

    public static final String GMS_UI_PACKAGE = "com.google.android.gms.ui";
    public static final String CHROME_PACKAGE = "com.android.chrome";
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";
    public static final String W4B_PACKAGE = "com.whatsapp.w4b";
    public static final String SHARECHAT_PACKAGE = "in.mohalla.sharechat";
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";
    public static final String MESSENGER_PACKAGE = "com.facebook.orca";
    public static final String TACHYON_PACKAGE = "com.google.android.apps.tachyon";
    public static final String WEARABLE_PACKAGE = "com.google.android.wearable.app";
    public static final String POKOTA_PACKAGE = "com.dena.pokota";
    public static final String INSTAGRAM_PACKAGE = "com.instagram.android";
    public static final String GOOGLE_SEARCH_PACKAGE = "com.google.android.googlequicksearchbox";
    public static final String MOBILE_LEGENDS_PACKAGE = "com.mobile.legends";
    public static final String LORDS_MOBILE_PACKAGE = "com.igg.android.lordsmobile";
    public static final String FACEAPP_PACKAGE = "io.faceapp";
    public static final String TRICHROME_PACKAGE = "com.google.android.trichromelibrary";

    public static final String EMPTY_STRING_THREE = "";
    public static final String EMPTY_STRING_FOUR = "";
    public static final String EMPTY_STRING_FIVE = "";

    /**
     * Each pairs the store package with a fully qualified service class, naming one exact
     * component rather than an action that several components could answer.
     */
    public static final ComponentName LICENSING_COMPONENT = new ComponentName("com.android.vending", "com.google.android.finsky.services.LicensingService");
    public static final ComponentName ASSET_MODULE_COMPONENT = new ComponentName("com.android.vending", "com.google.android.finsky.assetmoduleservice.AssetModuleService");

    public static final String ACTIVITY_PAROLE_BLOCK = "com.whatsapp.registration.parole.CustomRegistrationBlockActivity";
    public static final String MINUTE_MAID_ACTIVITY = "com.google.android.gms.auth.uiflows.minutemaid.MinuteMaidActivity";
    public static final String PRE_ADD_ACCOUNT_ACTIVITY = "com.google.android.gms.auth.uiflows.addaccount.PreAddAccountActivity";
    public static final String APP_BRAND_UI_ACTIVITY = "com.tencent.mm.plugin.appbrand.ui.AppBrandUI";
    public static final String C2DM_RECEIVE_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    public static final String LICENSING_SERVICE_ACTION = "com.android.vending.licensing.ILicensingService";
    public static final String ANALYTICS_UPLOAD_SERVICE = "com.facebook.analytics2.logger.LollipopUploadService";
    public static final String DELEGATE_SERVICE_NAME = "com.elrozo.virtual.server.IBinderDelegateService";
    public static final String SYSTEM_FRAMEWORK_PATH = "/system/framework";
    public static final String CHAT_DEFAULTS_KEY = "individual_chat_defaults";
    public static final String CHANNEL_GROUP_CHATS = "channel_group_chats";
    public static final String APACHE_HTTP_LEGACY_PACKAGE = "org.apache.http.legacy";
    /**
     * These keys hold install details: the base APK path, whether the install is an update, the
     * previous version code, the mode and the installer, plus a user id.
     */
    public static final String BASE_APK_PATH_KEY = "base.apk.path";
    public static final String INSTALL_UPDATE_KEY = "apk.install.update";
    public static final String INSTALL_OLD_VERSION_KEY = "apk.install.old_versioncode";
    public static final String INSTALL_MODE_KEY = "apk.install.mode";
    public static final String INSTALLER_KEY = "apk.install.installer";
    public static final String USER_ID_KEY = "user.id";

    /**
     * Not final because the static block below assigns it; any code can still reassign it later.
     */
    public static String LEGACY_HTTP_JAR_PATH;

    static {
        // The .boot.jar file wins when it exists. Otherwise the plain jar path is used without
        // checking it, so a device with only org.apache.http.legacy.jar gets that path.
        LEGACY_HTTP_JAR_PATH = (!FileUtils.exists("/system/framework/org.apache.http.legacy.boot.jar")) ? "/system/framework/org.apache.http.legacy.jar" : "/system/framework/org.apache.http.legacy.boot.jar";
    }

    /**
     * The pairs share values: a value of 1 equals both MODE_ONE and MODE_ONE_ALT, and 0 equals
     * both zero constants, so comparisons cannot tell the members of a pair apart.
     */
    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_ONE_ALT = 1;
    public static final int MODE_ZERO_ALT = 0;
    public static final String SAFETYNET_START_ACTION = "com.google.android.gms.safetynet.service.START";
    public static final String DELAY_MEASUREMENT_INIT_ACTION = "com.google.android.gms.ads.DELAY_APP_MEASUREMENT_INIT";
    public static final String TEST_BASE_LIBRARY = "android.test.base";
    public static final String TEST_RUNNER_LIBRARY = "android.test.runner";

    public static final String APK_EXTENSION = ".apk";
    public static final String ASSET_MODULE_SERVICE_ACTION = "com.google.android.play.core.assetpacks.protocol.IAssetModuleService";
    public static final String BIND_ASSET_MODULE_ACTION = "com.google.android.play.core.assetmoduleservice.BIND_ASSET_MODULE_SERVICE";

    public static final String PROVIDER_URI_SUFFIX = StringDecoder.decode("");
    public static final String PROVIDER_TYPE_SUFFIX = StringDecoder.decode("");
    public static final String PROVIDER_FILE_SUFFIX = StringDecoder.decode("");
    public static final String PROVIDER_KEY_SUFFIX = StringDecoder.decode("");
    public static final String PROVIDER_VALUE_SUFFIX = StringDecoder.decode("");

    /**
     * These actions sit in the host namespace, so they are distinct from the platform's
     * android.intent.action.PACKAGE_ADDED and PACKAGE_REMOVED broadcasts.
     */
    public static final String ACTION_PACKAGE_ADDED = "com.elrozo.virtual.client.pm.PACKAGE_ADDED";
    public static final String ACTION_PACKAGE_REMOVED = "com.elrozo.virtual.client.pm.PACKAGE_REMOVED";

    /**
     * The trailing slash lets a file name be appended directly to form a full path.
     */
    public static final String COPY_APK_DIRECTORY = "/sdcard/zenberia/copyapk/";

    public static final String PROVIDER_AUTHORITY_TAG = "_VA_|_stop_foreground_";

    /**
     * The array holds eight entries. A final reference does not freeze the elements, so any code
     * can overwrite them.
     */
    public static final String[] EMPTY_STRING_ARRAY = new String[]{"", "", "", "", "", "", "", ""};
}
