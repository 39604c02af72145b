/*
 * Holds shared constants as static fields: package and provider names, the web client URL, extra
 * and preference keys, a broadcast action and a numeric default limit.
 */
package co.melvono.whats.config;

public class AppConstants {

    //WhatsApp包名
    public static final String WHATSAPP_PACKAGE = "webxxx.com.whatsapp";

    public static final String WHATSAPP_WEB_URL = "https://web.whatsapp.com/";

    public static final String FILE_PROVIDER_AUTHORITY = "com.zenberia.multispace.androidx.fileProvider";

    public static final String RESUME_ACTIVITY_PKG_NAME = "resume_activity_pkg_name";

    public static final String FROM_SHORTCUT = "from_shortcut";

    public static final int DEFAULT_LIMIT = 50;


    public static final String ACTION_FINISH_ACTIVITY = "com.zenberia.multispace.androidx.app.FINISH_ACTIVITY";

    // 模式保存key接口
    public interface ModeKeys {
        /**
         * ModeSwitchDialog reads this key with a default of true, so advanced mode counts as
         * chosen until a false value is stored.
         */
        String MODE_ADVANCED_KEY = "is_mode_advanced";
    }
}
