/*
 * Returns the device id that TelephonyManager reports for the given context.
 */
package com.jalmeza.dream.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SystemUtils {

    public static String getIMEI(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getDeviceId();
    }
}
