/*
 * Reports whether the GPS location provider is enabled, using the application context obtained
 * from AppContext.
 */
package com.unity3d.tools.device.location;

import android.content.Context;
import android.location.LocationManager;

import com.unity3d.tools.device.AppContext;
import com.unity3d.tools.device.log.Logger;

public class GpsUtils {

    private static final String TAG = "GPS";

    public static boolean isGpsEnabled() {
        try {
            Context context = AppContext.getApplication();
            LocationManager locationManger = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManger.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Throwable e) {
            Logger.logException(TAG, e);
            return false;
        }
    }

}
