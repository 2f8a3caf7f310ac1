/*
 * Reads the signal level, calling SignalStrength.getLevel directly on API 24 and above and through
 * reflection below that, where lookup errors come back as a failure.
 */
package com.evtavo.hdmeasure.compat;

import android.os.Build;
import android.telephony.SignalStrength;

public class SignalStrengthCompat {

    public static ValueOrFailure<Integer> getLevel(SignalStrength ss) {
        if (Build.VERSION.SDK_INT >= 24) {
            return ValueOrFailure.createOk(ss.getLevel());
        }
        // SDK < 24, getLevel() not available, use reflection:
        return ReflectUtils.call(ss, Integer.class, "getLevel");
    }

}
