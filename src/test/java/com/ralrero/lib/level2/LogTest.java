/*
 * Checks that Log sends each message to the Android system log, an optional TextView and an
 * optional ILog listener, each filtered its own way. It also checks release mode and bad format
 * strings. Log's settings are static, so tearDown restores them after each test.
 */
package com.ralrero.lib.level2;

import static org.junit.Assert.*;

import android.widget.TextView;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {
    /**
     * Each call is recorded as level, tag and formatted text run together, and logClear is
     * recorded as clear.
     */
    private final List<String> heard = new ArrayList<>();
    private final Log.ILog listener = new Log.ILog() {
        @Override public void logOut(int level, String tag, String fmt, Object... args) {
            heard.add(level + tag + String.format(fmt, args));
        }
        @Override public void logClear() { heard.add("clear"); }
    };

    @After
    public void tearDown() {
        Log.setLog(null);
        Log.setILog(null);
        Log.setReleaseMode(false);
        Log.setLogLv(Log.LV_NORMAL);
    }

    private static String system(String tag) {
        String s = "";
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            s += item.type + ":" + item.msg + ";";
        return s;
    }

    @Test
    public void writesToSystemViewAndListener() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        Log.setLog(view);
        Log.setILog(listener);
        assertEquals(Log.LV_NORMAL, Log.setLogLv(7));
        Log.v("T", "v%d", 1);
        Log.d("T", "d");
        Log.i("T", "i=%s", "x");
        Log.w("T", "w");
        Log.e("T", "e");
        // At level 7 the system log takes every call, with Android priorities 2 to 6. The view and
        // listener keep only i, w and e, which the listener numbers 3, 4 and 5.
        assertEquals("2:v1;3:d;4:i=x;5:w;6:e;", system("T"));
        assertEquals("i=x\nw\ne\n", view.getText().toString());
        assertEquals(List.of("3Ti=x", "4Tw", "5Te"), heard);

        assertEquals(Log.LV_FULL, Log.setLogLv(Log.LV_FULL));
        Log.clear();
        Log.v("U", "v");
        // clear empties the view and reaches the listener. At LV_FULL the view also gets the tag
        // line before v.
        assertEquals("U\nv\n", view.getText().toString());
        assertEquals("clear", heard.get(3));
        assertEquals("1Uv", heard.get(4));
    }

    @Test
    public void releaseModeAndBadFormats() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        Log.setLog(view);
        assertTrue(Log.setReleaseMode(true));
        Log.e("R", "kept %d", 1);
        assertEquals("", system("R"));
        assertEquals("kept 1\n", view.getText().toString());
        Log.setReleaseMode(false);
        Log.i("R", "%d", "x");
        assertEquals("kept 1\n", view.getText().toString());
        // A format that does not match its arguments leaves the view unchanged; an error entry
        // goes to the system log instead.
        assertTrue(system("R").startsWith("6:xxxxx:LogFmtException("));
    }
}
