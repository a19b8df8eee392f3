/*
 * Checks DbHelper's column reads and writes against an in-memory Provider registered under
 * dbhelper.test. It covers plain and typed puts and typed string reads. It also covers what each
 * call gives for a missing _ID, an unknown column, an empty result or an Application context, and
 * what the static cursor helpers give.
 */
package com.ralrero.lib.level2;

import static com.ralrero.lib.level2.DbHelper.KColumnType.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHelperTest {
    /**
     * The app's provider, kept in memory without SQLite: table t holds the row _ID 1 with columns
     * n, b and s; table e is empty. An unknown column is refused, as a database would.
     */
    public static class Provider extends ContentProvider {
        /**
         * One row's values by column name; the key set doubles as the table's column list, which
         * check enforces.
         */
        final Map<String, Object> row = new HashMap<>();

        @Override public boolean onCreate() {
            row.put("n", null);
            row.put("b", null);
            row.put("s", null);
            return true;
        }
        /**
         * Throws on an unknown column as a database would, so that DbHelper's error handling is
         * reached.
         */
        private void check(Set<String> columns) {
            if (!row.keySet().containsAll(columns))
                throw new IllegalArgumentException("no such column: " + columns);
        }
        /**
         * The selection is ignored: table t always yields its single row in projection order, and
         * any other table yields an empty cursor with the requested columns.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            check(Set.of(p));
            MatrixCursor c = new MatrixCursor(p);
            if (u.getLastPathSegment().equals("t"))
                c.addRow(Arrays.stream(p).map(row::get).toArray());
            return c;
        }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) {
            check(v.keySet());
            // Only the exact selection _ID=? with argument 1 matches the row. Anything else
            // updates 0 rows, which is how put reports a missing _ID.
            if (!s.equals("_ID=?") || !a[0].equals("1"))
                return 0;
            for (String k : v.keySet())
                row.put(k, v.get(k));
            return 1;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
    }

    private static final Uri T = Uri.parse("content://dbhelper.test/t");
    private static final Uri EMPTY = Uri.parse("content://dbhelper.test/e");
    private DbHelper db;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(Provider.class, "dbhelper.test");
        // Built on a started Activity, which getBytes and getStr need.
        db = new DbHelper(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @Test
    public void putsAndGetsColumns() {
        assertEquals(1, db.put(T, "n", 42, 1));
        assertEquals(42, db.getInt(T, "n"));
        assertEquals(1, db.put(T, "b", new byte[]{1, 2}, 1));
        assertArrayEquals(new byte[]{1, 2}, db.getBytes(T, "b"));
        assertEquals(1, db.put(T, "s", "abc", 1));
        assertEquals("abc", db.getStr(T, "s"));

        assertEquals(1, db.put(T, "n", INTETER, "-7", 1));
        assertEquals("-7", db.getStr(T, "n", INTETER));
        // With a type, put takes the value as text and converts it. HEXBLOB turns 0A0B into the
        // bytes 10 and 11, which getBytes reads, and getStr with HEXBLOB turns them back into
        // 0A0B.
        assertEquals(1, db.put(T, "b", HEXBLOB, "0A0B", 1));
        assertArrayEquals(new byte[]{10, 11}, db.getBytes(T, "b"));
        assertEquals("0A0B", db.getStr(T, "b", HEXBLOB));
        assertEquals(1, db.put(T, "b", BLOB, "xy", 1));
        assertEquals("xy", db.getStr(T, "b", BLOB));
        assertEquals(1, db.put(T, "s", TEXT, "t", 1));
        assertEquals("t", db.getStr(T, "s", TEXT));
        // Without a type, put writes nothing and returns 0, and getStr with a null type gives an
        // empty string; the column still holds t.
        assertEquals(0, db.put(T, "s", null, "u", 1));
        assertEquals("", db.getStr(T, "s", null));
        assertEquals("t", db.getStr(T, "s"));
    }

    @Test
    public void failedWritesAndReads() {
        // No row with that _ID, or no such column: nothing is written.
        assertEquals(0, db.put(T, "n", 5, 2));
        // The provider throws on zz; put and getInt catch it and return 0.
        assertEquals(0, db.put(T, "zz", 5, 1));
        assertEquals(0, db.getInt(T, "zz"));
        // An empty result: getInt and getStr give their defaults, getBytes null.
        assertEquals(0, db.getInt(EMPTY, "n"));
        assertEquals("", db.getStr(EMPTY, "s"));
        assertNull(db.getBytes(EMPTY, "b"));
        // getBytes and getStr query outside their try, so a missing column or a context that is no
        // Activity reaches the caller; getInt catches both.
        assertThrows(RuntimeException.class, () -> db.getStr(T, "zz"));
        DbHelper appDb = new DbHelper(RuntimeEnvironment.getApplication());
        assertEquals(0, appDb.getInt(T, "n"));
        assertThrows(ClassCastException.class, () -> appDb.getBytes(T, "b"));

        // The cursor helpers read the current row, so moveToFirst must come first. An unknown
        // column yields the same defaults as an empty query.
        MatrixCursor c = new MatrixCursor(new String[]{"n", "s", "b"});
        c.addRow(new Object[]{3, "x", new byte[]{9}});
        c.moveToFirst();
        assertEquals(3, DbHelper.getIntFrCursor(c, "n"));
        assertEquals("x", DbHelper.getStrFrCursor(c, "s"));
        assertArrayEquals(new byte[]{9}, DbHelper.getBytesFrCursor(c, "b"));
        assertEquals(0, DbHelper.getIntFrCursor(c, "zz"));
        assertEquals("", DbHelper.getStrFrCursor(c, "zz"));
        assertNull(DbHelper.getBytesFrCursor(c, "zz"));
    }
}
