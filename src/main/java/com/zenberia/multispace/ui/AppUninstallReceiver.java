/*
 * Keeps the virtual space in step with host package broadcasts. A removal that is not part of an
 * update uninstalls the package from VirtualAppManager and drops its list item from
 * VaPackageManager. A fresh addition is passed to VaPackageManager. An update of one fixed package
 * stops its running virtual copy, but only when its package setting exists with appMode 0.
 */
package com.zenberia.multispace.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenberia.multispace.apps.VaPackageManager;
import com.zenberia.multispace.va.VirtualAppManager;
import com.elrozo.virtual.client.core.VirtualCore;
import com.elrozo.virtual.server.pm.PackageSetting;

public class AppUninstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // EXTRA_REPLACING is true when a removal or addition is half of an update, and it defaults
        // to false when the extra is absent.
        boolean isReplacing = intent.getBooleanExtra(Intent.EXTRA_REPLACING, false);
        if (intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) && !isReplacing) {
            // The data URI has the form package:name, so the scheme-specific part is the bare
            // package name.
            String packageName = intent.getData().getSchemeSpecificPart();
            VirtualAppManager.getInstance().uninstallApp(packageName);
            VaPackageManager.getInstance().deleteAppItem(packageName);
        } else if (intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED) && !isReplacing) {
            String packageName = intent.getData().getSchemeSpecificPart();
            // A fresh host install offers the package for cloning again, while a removal also
            // uninstalls it from VirtualAppManager.
            VaPackageManager.getInstance().onPackageAdded(packageName);
        }

        // This check runs apart from the branches above, and only an added broadcast with
        // replacing true reaches it.
        if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()) && isReplacing) {
            // Any failure while looking up or stopping the virtual app is printed and swallowed,
            // so the broadcast still completes.
            try {
                String packageName = intent.getData().getSchemeSpecificPart();
                if ("com.whatsapp".equals(packageName)) {
                    PackageSetting ps = VirtualCore.get().getPackageSetting(packageName);
                    if (ps != null && ps.appMode == 0) {
                        VirtualCore.get().killApp(packageName, -1);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
}
