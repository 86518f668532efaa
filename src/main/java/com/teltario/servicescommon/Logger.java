/*
 * Gates each log level on a bitmask that is set once, when the class loads, from the ro.debuggable
 * system property.
 */
package com.teltario.servicescommon;

import android.os.SystemProperties;
import android.util.Log;

public final class Logger {
    /**
     * Bits 1, 2, 4, 8 and 16 enable verbose, debug, info, warn and error; 31 sets all five, and 30
     * clears only bit 1.
     */
    private static int DEBUG = 0;
    
    static {
        int devType = SystemProperties.getInt("ro.debuggable", 0);
        if(devType == 1) {
            // Debuggable build: all levels
            DEBUG = 31;
        } else {
            // Everything except verbose
            DEBUG = 30;
        }
    }
    
    public static final void verbose(String tag, String msg) {
        // With DEBUG at 30, 30 & 1 is 0, so verbose output is dropped.
        if ((DEBUG & 1) != 0) {
            Log.v(tag, msg);
        }
    }
    
    public static final void debug(String tag, String msg) {
        if ((DEBUG & 2) != 0) {
            Log.d(tag, msg);
        }
    }

    public static final void info(String tag, String msg) {
        if ((DEBUG & 4) != 0) {
            Log.i(tag, msg);
        }
    }

    public static final void warn(String tag, String msg) {
        if ((DEBUG & 8) != 0) {
            Log.w(tag, msg);
        }
    }

    public static final void error(String tag, String msg) {
        if ((DEBUG & 0x10) != 0) {
            Log.e(tag, msg);
        }
    }
}
