/*
 * Reads the Play install referrer through InstallReferrerClient and reports it to Firebase
 * analytics. fetchInstallReferrer opens an asynchronous connection. When the listener gets OK, it
 * fetches the referrer string and sends it as one event. It then parses the utm_source parameter
 * from that string and sends it as a second event if it is not empty. The connection is ended
 * after each setup result, and failures are only printed or logged.
 */
package com.zenberia.multispace.receiver;

import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.log.Logger;
import com.unity3d.tools.device.analytics.FirebaseStatistics;

public class InstallReferrerHelper {
    private static final String TAG = "InstallReferrer";


    public static void fetchInstallReferrer() {

        try {
            // The surrounding try covers building the client and starting the connection. The
            // listener body runs later, when setup finishes.
            final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(AppContext.getContext()).build();
            referrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    switch (responseCode) {
                        case InstallReferrerResponse.OK:
                            ReferrerDetails referrerDetails = null;
                            try {
                                // If this throws RemoteException, referrerDetails stays null,
                                // nothing is reported, and the connection is still ended below.
                                referrerDetails = referrerClient.getInstallReferrer();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                            if (referrerDetails != null) {
                                final String installReferrer = referrerDetails.getInstallReferrer();
                                Logger.logInfo(TAG, "installReferrer =" + installReferrer);
                                FirebaseStatistics.getInstance().sendEventWithValue("app_new_install_referrer", "install_referrer", installReferrer);


                                // Prefixing "?" turns the raw referrer into a query string Uri can
                                // parse. For example "utm_source=google-play&utm_medium=organic"
                                // becomes "?utm_source=google-play&…", and the channel read is
                                // "google-play".
                                Uri uri = Uri.parse("?" + installReferrer);
                                String channel = uri.getQueryParameter("utm_source");
                                Logger.logInfo(TAG, "onReceive channel " + channel);
                                // This break leaves only the switch, so endConnection below still
                                // runs.
                                if (TextUtils.isEmpty(channel)) break;

                                FirebaseStatistics.getInstance().sendEventWithValue("app_new_install_channel", "channel", channel);
                            }
                            break;
                        case InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Logger.logWarn(TAG, "API not available on the current Play Store app");
                            break;
                        case InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Logger.logWarn(TAG, "Connection could not be established");
                            break;
                    }
                    // Reached for every response code, including codes the switch does not list.
                    referrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
