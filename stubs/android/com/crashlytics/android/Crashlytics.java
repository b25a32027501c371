// Stand-in for Fabric Crashlytics, the crash reporter (no registry serves it): writes to the device log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {
    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }

    public static void log(String msg) {
        Log.i("Crashlytics", msg);
    }
}
