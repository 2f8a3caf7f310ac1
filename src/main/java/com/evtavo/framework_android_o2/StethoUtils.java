package com.evtavo.framework_android_o2;

import android.app.Application;

public class StethoUtils {
    /**
     * Does nothing, so callers can call it in every build.
     */
    public static void install(Application application) {
        // no-op in this build
    }
}
