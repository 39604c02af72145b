/*
 * Holds event-name constants for the app and a thin entry point that forwards a named action to
 * FirebaseStatistics. sendNormalStatistics checks its inputs, then sends only the action string as
 * the event name, and FirebaseStatistics adds its common device parameters. The from and isService
 * arguments do not reach the event. The nested interfaces group event names by screen or feature,
 * and their fields are implicitly public static final.
 */
package com.unity3d.tools.device.analytics;

import android.text.TextUtils;

import com.unity3d.tools.device.log.Logger;

public class StatisticsHelper {
    /**
     * Uses the same tag as FirebaseStatistics, so log lines from both classes appear under one
     * tag.
     */
    private static final String TAG = "FireStatistics";

    /**
     * Not volatile; getInstance is synchronized, so every call takes the lock, and that lock keeps
     * the lazy creation consistent across threads.
     */
    private static StatisticsHelper instance;

    private StatisticsHelper() {
    }

    public static synchronized StatisticsHelper getInstance() {
        if (instance == null) {
            instance = new StatisticsHelper();
        }
        return instance;
    }

    /**
     * A null or empty from or action is logged as a warning and nothing is sent, even though from
     * is not otherwise used.
     */
    public void sendNormalStatistics(String from, String action, boolean isService) {
        if (TextUtils.isEmpty(from) || TextUtils.isEmpty(action)) {
            Logger.w(TAG, "sendNormalStatistics error!!, type:" + from + " action:" + action);
            return;
        }
        FirebaseStatistics.getInstance().sendEvent(action);
    }

    public static final String PACKAGE_NAME_KEY = "package_name";
    /**
     * Parameter key strings; they match the names of the first two arguments of
     * sendNormalStatistics.
     */
    public interface StatParamKeys {
        String FROM = "from";
        String ACTION = "action";
    }

    /**
     * APP_NEW_INSTALL_REFERRER here has the same string as
     * AppInfoEventNames.APP_NEW_INSTALL_REFERRER, so both report as one event.
     */
    public interface AppEventNames {
        String APP_ENV = "app_env";
        String APP_OPEN = "app_open";
        String APP_UPDATE = "app_update";

        String APP_NEW_INSTALL = "app_new_install";
        String APP_NEW_INSTALL_CHANNEL = "app_new_install_channel";
        String APP_NEW_INSTALL_REFERRER = "app_new_install_referrer";

        String NEW_INSTALL_REFERRER = "new_install_referrer";
        String NEW_INSTALL_CHANNEL = "new_install_channel";
    }

    /**
     * Install details are split into separate package-name, signature and referrer events rather
     * than parameters on one event.
     */
    public interface AppInfoEventNames {
        String APP_INFO = "app_info";

        String APP_NEW_INSTALL_PKGNAME = "app_new_install_pkgname";
        String APP_NEW_INSTALL_SIGNATURE = "app_new_install_signature";

        String APP_NEW_INSTALL_REFERRER = "app_new_install_referrer";
    }

    public interface VappEventNames {
        String INSTALL_VAPP = "install_vapp";
        String UNINSTALL_VAPP = "uninstall_vapp";
    }

    public interface LaunchEventNames {
        String LAUNCH_64BIT = "launch_64bit";
        String LAUNCH_32BIT = "launch_32bit";
        String LAUNCH_VAPP = "launch_vapp";
        String LAUNCH_32BIT_PLUGIN = "launch_32bit_plugin";
    }

    /**
     * SHORTCUT names the group, and the create and launch names separate the two actions.
     */
    public interface ShortcutEventNames {
        String SHORTCUT = "shortcut";
        String CREATE_SHORTCUT = "create_shortcut";
        String LAUNCH_SHORTCUT = "launch_shortcut";
    }

    public interface HomeEventNames {
        String MAIN_CLICK = "main_click";
        String ADD_ITEM_CLICK = "add_item_click";
        String APP_ITEM_CLICK = "app_item_click";
        String APP_ITEM_UPDATE = "app_item_update";
        String HOME_TELEGRAM_CLICK = "home_telegram_click";
    }

    /**
     * The names follow the rating flow: click, praise prompt shown, praise or close, then feedback
     * with cancel or submit.
     */
    public interface FiveStarEventNames {
        String FIVE_STAR_CLICK = "five_star_click";
        String FIVE_STAR_PRAISE_SHOW = "five_star_praise_show";

        String FIVE_STAR_PRAISE = "five_star_praise";
        String FIVE_STAR_CLOSE = "five_star_close";

        String FIVE_STAR_FEEDBACK = "five_star_feedback";
        String FIVE_STAR_CANCEL = "five_star_cancel";
        String FIVE_STAR_SUBMIT = "five_star_submit";
    }

    public interface FeedbackEventNames {
        String FEEDBACK = "feedback";
        String GZ_FEEDBACK_CLICK = "gz_feedback_click";
        String FEEDBACK_BY_EMAIL = "feedback_by_email";
    }

    /**
     * ADMOB_SHOW, ADMOB_SHOW_2 and ADMOB_SHOW_3 are all "admob_show", and MAX_SHOW and MAX_SHOW_2
     * are both "max_show". Events sent under the numbered variants therefore cannot be told apart
     * from the plain ones.
     */
    public interface AdEventNames {
        String FBPROXY_SHOW = "fbproxy_show";
        String FBPROXY_CLICK = "fbproxy_click";
        String ADMOB_O_SHOW = "admob_o_show";

        String ADMOB_SHOW_3 = "admob_show";
        String MAX_SHOW_2 = "max_show";
        String ADMOB_SHOW = "admob_show";
        String MAX_SHOW = "max_show";
        String ADMOB_SHOW_2 = "admob_show";

    }

    public interface FbProxyInsertEventNames {
        String FBPROXY_INSERT_DONE = "fbproxy_insert_done";
        String FBPROXY_INSERT_LOADING = "fbproxy_insert_loading";
        String FBPROXY_INSERT_FAILED = "fbproxy_insert_failed";
    }

    /**
     * The strings begin with "32bit", so the Java names put PLUGIN32 first, because an identifier
     * cannot start with a digit.
     */
    public interface Plugin32EventNames {
        String PLUGIN32_LAUNCH = "32bit_plugin_launch";
        String PLUGIN32_LAUNCH_SUCCESS = "32bit_plugin_launch_success";
        String PLUGIN32_LAUNCH_FAILURE = "32bit_plugin_launch_failure";

        String PLUGIN32_DIALOG_SHOW = "32bit_plugin_dialog_show";
        String PLUGIN32_DIALOG_CLICK_INSTALL = "32bit_plugin_dialog_click_install";
        String PLUGIN32_DIALOG_CLOSE = "32bit_plugin_dialog_close";
    }

    /**
     * Delete-warning show and confirm are separate events, so their counts can be compared.
     */
    public interface AppMenuEventNames {
        String APP_ITEM_MENU = "app_item_menu";
        String APP_MENU_RENAME_CLICK = "app_menu_rename_click";
        String APP_MENU_DELETE_WARM_SHOW = "app_menu_delete_warm_show";
        String APP_MENU_DELETE_WARM_CONFIRM = "app_menu_delete_warm_confirm";
    }

    /**
     * MENU is the only all-uppercase value, and Firebase event names are case-sensitive, so it
     * differs from a lowercase "menu".
     */
    public interface MenuEventNames {
        String MENU = "MENU";
        String MENU_CLICK = "menu_click";

        String MENU_CLICK_PRIVACY_POLICY = "menu_click_privacy_policy";
        String MENU_CLICK_TERM_OF_SERVER = "menu_click_term_of_server";

        String MENU_CLICK_FEEDBACK = "menu_click_feedback";
        String MENU_CLICK_FIVE_STAR = "menu_click_five_star";
    }

    /**
     * START_GUILD_SHOW and START_GUILD are distinct strings, one with the _show suffix and one
     * without.
     */
    public interface StartEventNames {
        String START_BUTTON_CLICK = "start_button_click";

        String START_GUILD_SHOW = "start_guild_show";
        String CLICK_PRIVACY_POLICY = "click_privacy_policy";
        String CLICK_TERM_OF_SERVER = "click_term_of_server";
        String START_GUILD = "start_guild";
    }

    public interface PolicyEventNames {
        String WEB_PRIVACY_POLICY_SHOW = "web_privacy_policy_show";
        String WEB_TERM_OF_SERVER_SHOW = "web_term_of_server_show";
    }

    public interface SplashEventNames {
        String SPLASH_PAGE_SHOW = "splash_page_show";
    }

    /**
     * The first two blocks pair a show event with a click event for each dialog. The last block
     * holds short words without the web_ prefix.
     */
    public interface WebEventNames {
        String WEB_PAGE_SHOW = "web_page_show";
        String WEB_CLONE_DIALOG_SHOW = "web_clone_dialog_show";
        String WEB_VAOPEN_DIALOG_SHOW = "web_vaopen_dialog_show";
        String WEB_SWITCH_DIALOG_SHOW = "web_switch_dialog_show";
        String WEB_BANNED_DIALOG_SHOW = "web_banned_dialog_show";
        String WEB_BACK_DIALOG_SHOW = "web_back_dialog_show";

        String WEB_CLICK = "web_click";
        String WEB_CLONE_DIALOG_CLICK = "web_clone_dialog_click";
        String WEB_VAOPEN_DIALOG_CLICK = "web_vaopen_dialog_click";
        String WEB_SWITCH_DIALOG_CLICK = "web_switch_dialog_click";
        String WEB_BANNED_DIALOG_CLICK = "web_banned_dialog_click";
        String WEB_BACK_DIALOG_CLICK = "web_back_dialog_click";

        String WEB_START = "web_start";
        String SWITCH = "switch";
        String REFRESH = "refresh";
        String CANCEL = "cancel";
        String BASIC = "basic";
        String ADVANCED = "advanced";
        String IGNORE = "ignore";
        String CONFIRM = "confirm";
    }
}
