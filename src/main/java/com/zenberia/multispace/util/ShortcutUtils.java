/*
 * Creates a home-screen shortcut that opens a given package for a given user id through this app's
 * shortcut action. buildShortcutIntent packs the target intent, optional splash intent, package
 * and user id into extras. createShortcut pins that intent through ShortcutManager on API 26 and
 * later, and otherwise sends the launcher's install-shortcut broadcast.
 */
package com.zenberia.multispace.util;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.zenberia.multispace.R;
import com.zenberia.multispace.data.model.AppItemModel;
import com.elrozo.virtual.client.env.Constants;
import com.elrozo.virtual.helper.utils.BitmapUtils;
import com.unity3d.tools.device.AppContext;

public class ShortcutUtils {

    /**
     * The intents are stored as URI strings from toUri(0), so whatever handles the shortcut action
     * has to parse them back. When splash is null, its extra is simply absent.
     */
    public static Intent buildShortcutIntent(Intent target, Intent splash, String pkg, int userId) {
        //VA的Action和Category
        Intent addIntent = new Intent();
        addIntent.addCategory(Intent.CATEGORY_DEFAULT);
        addIntent.setAction(Constants.ACTION_SHORTCUT);
        // An explicit package limits resolution of this action to that package.
        addIntent.setPackage("com.zenberia.multispace.androidx");
        if (splash != null) {
            addIntent.putExtra("_VA_|_splash_", splash.toUri(0));
        }
        //添加包名
        addIntent.putExtra("_VA_|_pkg_", pkg);
        //目标Intent的链接
        addIntent.putExtra("_VA_|_uri_", target.toUri(0));
        addIntent.putExtra("_VA_|_user_id_", userId);
        return addIntent;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean createShortcut(Intent target, Intent splash, String label, AppItemModel appData) {
        String pkg = appData.getPackageName();
        int userId = appData.getUserId();
        Drawable drawable = appData.getLogoDrawable();
        // The fully qualified name selects this app's BitmapUtils, while the unqualified
        // BitmapUtils further down is the imported one from another package. The app's launcher
        // icon is used when the item has no logo.
        Bitmap iconBtp = drawable != null ? com.zenberia.multispace.util.BitmapUtils.drawableToBitmap(drawable)
                : com.zenberia.multispace.util.BitmapUtils.drawableToBitmap(AppContext.getContext().getDrawable(R.mipmap.ic_launcher));

        Intent addIntent = buildShortcutIntent(target, splash, pkg, userId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id joins package, user id and label, for example com.example.app@0@Chat. So the
            // same package for two user ids gets two shortcuts, while repeating the same three
            // values reuses the id.
            ShortcutInfo shortcutInfo = new ShortcutInfo.Builder(AppContext.getContext(), pkg + "@" + userId + "@" + label)
                    .setLongLabel(label)
                    .setShortLabel(label)
                    .setIcon(Icon.createWithBitmap(iconBtp))
                    .setIntent(addIntent)
                    .build();
            ShortcutManager systemService = AppContext.getContext().getSystemService(ShortcutManager.class);
            if (systemService != null) {
                try {
                    // The PendingIntent only serves as the confirmation callback and wraps an
                    // empty intent. Its request code pkg.hashCode() + userId separates package and
                    // user pairs. FLAG_IMMUTABLE is added from API 31, where PendingIntent
                    // creation requires a mutability flag.
                    return systemService.requestPinShortcut(shortcutInfo, PendingIntent.getBroadcast(AppContext.getContext(),
                            pkg.hashCode() + userId, new Intent(), Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
                } catch (Throwable e) {
                    return false;
                }
            }
            // Reached when the ShortcutManager service is unavailable.
            return false;
        } else {
            // Before API 26 the shortcut is requested by broadcast, with the icon passed through
            // warrperIcon at 256 by 256.
            Intent shortcut = new Intent();
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, addIntent);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON, BitmapUtils.warrperIcon(iconBtp, 256, 256));
            shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
            try {
                AppContext.getContext().sendBroadcast(shortcut);
            } catch (Throwable e) {
                return false;
            }
        }
        return true;
    }
}
