package net.obmetra.balance.natives;

import android.util.Log;

/**
 * The level from which the natives write to the Android log.
 */
public class NativeLogging {
    // Ordinal + 2 is the android.util.Log priority.
    public enum LogLvl { VERBOSE, DEBUG, INFO, WARN, ERROR }

    static LogLvl logLvl = LogLvl.DEBUG;

    public static void setLogLvl(LogLvl lvl) {
        logLvl = lvl;
    }

    static void log(LogLvl lvl, String tag, String msg) {
        if (lvl.compareTo(logLvl) >= 0) Log.println(Log.VERBOSE + lvl.ordinal(), tag, msg);
    }
}
