/*
 * A static logging front end whose one private instance holds all shared state: release mode, a
 * threshold level, an optional TextView and an optional ILog listener. Each call from v, d, i, w
 * or e passes a level from 1 to 5 to dispatch, which sends the message to the Android system log,
 * then the TextView, then the listener, in that order. The threshold filters only the TextView and
 * the listener, while release mode silences only the system log. A formatting error stops the
 * outputs not yet reached for that message.
 */
package com.ralrero.lib.level2;

import android.widget.TextView;

public class Log {
    private static final String TAG = Log.class.getSimpleName();

    /**
     * Levels run from 1 to 5, and v, d, i, w and e use them in that order, so a larger number
     * means a more severe message.
     */
    public static final int LV_MIN = 1;    // 1 - 5

    public static final int LV_MAX = 5;
    public static final int LV_NORMAL = 3;
    /**
     * Setting the threshold to this lowest level also makes appendToView print each message's tag
     * on its own line.
     */
    public static final int LV_FULL = LV_MIN;

    private static final Log INSTANCE = new Log();
    private boolean releaseMode = false;    // 出荷時にtrue
    /**
     * Threshold for the TextView and the listener: a message reaches them only if its level is at
     * least this value.
     */
    private int level = LV_NORMAL;
    
    private TextView logView = null;
    private ILog logListener = null;
    
    public interface ILog {
        public void logOut(int level, String tag, String fmt, Object... args);
        public void logClear();
    }
    
    /**
     * Only one listener is kept; a new call replaces it and null removes it.
     */
    public static void setILog(ILog listener) {
        INSTANCE.logListener = listener;
    }

    private Log() {}

    public static boolean setReleaseMode(boolean sw) {
        INSTANCE.releaseMode = sw;
        return INSTANCE.releaseMode;
    }
    private static void logToSystem(int level, String tag, String fmt, Object... args) {
        if (INSTANCE.releaseMode) {
            return;
        }
        // Levels outside 1 to 5 reach the default branch and write nothing, and the message is
        // formatted only in a matching case.
        switch(level) {
        case LV_MIN:                            // 最低
            // Report as verbose
            android.util.Log.v(tag, String.format(fmt, args));
            break;
        case LV_MIN + 1:                        //　低
            // Report as debug
            android.util.Log.d(tag, String.format(fmt, args));
            break;
        case LV_NORMAL:                         // 普通
            // Report as info
            android.util.Log.i(tag, String.format(fmt, args));
            break;
        case LV_NORMAL + 1:                     // 高
            // Report as warning
            android.util.Log.w(tag, String.format(fmt, args));
            break;
        case LV_MAX:                            // 最高
            // Report as error
            android.util.Log.e(tag, String.format(fmt, args));
            break;
        default:
            break;
        }
    }
    private static void appendToView(int level, String tag, String fmt, Object... args) {
        if (INSTANCE.logView == null) {
            return;
        }
        if (level < INSTANCE.level) {
            return;
        }
        // Example: with the threshold at 1, w("Net", "x=%d", 5) appends "Net" and then "x=5", each
        // on its own line.
        if (INSTANCE.level == Log.LV_FULL) {
            INSTANCE.logView.append(tag + "\n");
        }
        INSTANCE.logView.append(String.format(fmt, args) + "\n");
    }
    private static void dispatch(int level, String tag, String fmt, Object... args) {
        try {
            logToSystem(level, tag, fmt, args); // システムへの出力
            appendToView(level, tag, fmt, args); // User画面のテキストビューに出力
            if (INSTANCE.logListener != null) {
                if (level >= INSTANCE.level) {
                    // The listener gets the raw pattern and arguments, so formatting them is up to
                    // the listener.
                    INSTANCE.logListener.logOut(level, tag, fmt, args);
                }
            }
        } catch (Exception ex) {
            // A format/argument mismatch from String.format is caught here, so logging never
            // throws to the caller. The unformatted pattern is logged instead (unless release mode
            // is on), and any outputs not yet reached are skipped for that message.
            if (!INSTANCE.releaseMode)
                android.util.Log.e(tag, String.format("xxxxx:LogFmtException(%s):[%s]%s", ex, tag, fmt));
        }
    }

    public static void v(String tag, String fmt, Object... args) {
        // 最低
        dispatch(LV_MIN, tag, fmt, args);
    }
    public static void d(String tag, String fmt, Object... args) {
        // 低
        dispatch(LV_MIN + 1, tag, fmt, args);
    }

    public static void i(String tag, String fmt, Object... args) {
        // 普通
        dispatch(LV_NORMAL, tag, fmt, args);
    }
    public static void w(String tag, String fmt, Object... args) {
        // 高 
        dispatch(LV_NORMAL + 1, tag, fmt, args);
    }

    public static void e(String tag, String fmt, Object... args) {
        // 最高
        dispatch(LV_MAX, tag, fmt, args);
    }

    public static void setLog(TextView v) {
        INSTANCE.logView = v;
    }
    /**
     * A value outside 1 to 5 is ignored and the current threshold is returned, e.g. setLogLv(7)
     * with the threshold at 3 returns 3.
     */
    public static int setLogLv(int lv) {
        if (lv >= LV_MIN && lv <= LV_MAX) {
            INSTANCE.level = lv;
        }
        return INSTANCE.level;
    }
    /**
     * Clears the TextView and tells the listener; the system log is not affected.
     */
    public static void clear() {
        if (INSTANCE.logView != null) {
            INSTANCE.logView.setText("");
        }
        if (INSTANCE.logListener != null) {
            INSTANCE.logListener.logClear();
        }
    }
}
