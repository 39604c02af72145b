/*
 * Opens a Telegram resolve link, starting the Telegram app installed on the device if present,
 * otherwise a copy installed inside the virtual space, and otherwise showing a short toast. Both
 * launch paths use the same intent from createTelegramIntent.
 */
package com.zenberia.multispace.util;

import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.zenberia.multispace.R;
import com.zenberia.multispace.application.MultiSpaceApplication;
import com.elrozo.virtual.client.core.VirtualCore;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.AppUtil;

/**
 * Telegram utility class
 */
public class TelegramUtil {
    private static final String TELEGRAM_PACKAGE = "org.telegram.messenger";

    private static final String defaultDomain = "";

    public static Intent createTelegramIntent() {
        Intent telegramIntent = new Intent(Intent.ACTION_VIEW);
        // Lets the intent be started from a context that is not an Activity, as startTelegram
        // does.
        telegramIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        telegramIntent.setData(Uri.parse("tg://resolve?domain=" + defaultDomain));
        // Limits resolution to the Telegram package, so no other app handling tg: links is picked.
        telegramIntent.setPackage(TELEGRAM_PACKAGE);
        return telegramIntent;
    }

    private static void startTelegram() {
        AppContext.getContext().startActivity(createTelegramIntent());
    }

    public static void openTelegram() {
        // The device install is checked first; the virtual space is consulted only when it is
        // absent.
        if (AppUtil.isAppInstalled(TELEGRAM_PACKAGE)) {
            startTelegram();
        } else if (VirtualCore.get().isAppInstalled(TELEGRAM_PACKAGE)) {
            launchInVirtualSpace();
        } else {
            Toast.makeText(MultiSpaceApplication.getInstance(), AppContext.getContext().getString(R.string.uninstall_telegram), Toast.LENGTH_SHORT).show();
        }
    }

    private static void launchInVirtualSpace() {
        Intent intent = createTelegramIntent();
        // Sends the intent through the virtual space's activity manager rather than the system
        // one, so the copy installed there handles it.
        com.elrozo.virtual.client.manager.ActivityManagerClient.get().startActivity(intent, 0);
    }
}
