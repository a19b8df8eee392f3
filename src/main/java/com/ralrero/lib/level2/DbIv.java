/*
 * Stores byte arrays in a SharedPreferences file under int keys, each key saved as its hexadecimal
 * text and each value as a string from ab2s. One Editor, created in the constructor, is shared by
 * every write. put, remove, clear and commit write it out at once, while putNc and appendNc leave
 * changes pending in it until a committing call. Reads go straight to the SharedPreferences
 * object, so they see only committed values. The typed getters and putters convert ints, longs and
 * strings to and from byte arrays on top of get and put.
 */
package com.ralrero.lib.level2;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Dd;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Str;

import java.util.HashMap;
import java.util.Map;

public class DbIv {
    private static final String logTag = DbIv.class.getSimpleName();

    private SharedPreferences prefs = null;
    private SharedPreferences.Editor editor = null;

    public DbIv(Context context, String pref, int mode) {
        prefs = context.getSharedPreferences(pref, mode);
        editor = prefs.edit();
    }

    protected SharedPreferences getSP() {
        if (prefs == null)
            Log.e(logTag, "getSP: null");
        return prefs;
    }

    protected SharedPreferences.Editor getEdit() {
        if (editor == null)
            Log.e(logTag, "getEdit: null");
        return editor;
    }

    protected static String i2k(int i) {
        return Integer.toHexString(i);
    }

    /**
     * Parses as long because Integer.toHexString stores a negative key as e.g. "ffffffff", which
     * is outside Integer.parseInt's range; the cast turns it back into -1, so every int key
     * survives the round trip.
     */
    protected static int k2i(String key) {
        return (int) Long.parseLong(key, 16);
    }

    protected static byte[] s2ab(String str) {
        return HStr.toAb(str);
    }

    protected static String ab2s(byte[] bytes) {
        return Ab.toHStr(bytes);
    }

    public boolean contains(int key) {
        SharedPreferences prefs = this.getSP();
        if (prefs == null)
            return false;
        return prefs.contains(i2k(key));
    }

    @Nullable
    public byte[] get(int key) {
        SharedPreferences prefs = this.getSP();
        if (prefs == null)
            return null;
        return s2ab(prefs.getString(i2k(key), null));
    }

    @Nullable
    public Map<Integer, byte[]> getAll() {
        SharedPreferences prefs = this.getSP();
        if (prefs == null)
            return null;

        Map<String, ?> prefMap = prefs.getAll();
        if (prefMap == null)
            return null;

        // Assumes every entry in the file is a string under a key written by i2k, as put stores
        // them.
        Map<Integer, byte[]> bytesMap = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefMap.entrySet())
            bytesMap.put(k2i(entry.getKey()), s2ab((String) entry.getValue()));
        return bytesMap;
    }

    protected int put(int key, byte[] value, boolean commit) {
        SharedPreferences.Editor edit = this.getEdit();
        if (edit == null)
            return -1;

        // Storing an empty string rather than removing keeps contains(key) true for an empty
        // array, while a null value deletes the key.
        if (value == null)
            edit.remove(i2k(key));
        else if(value.length == 0)
            edit.putString(i2k(key), "");
        else
            edit.putString(i2k(key), ab2s(value));

        // 0 is returned whether or not the write was committed or succeeded, since commit's result
        // is ignored.
        if (commit)
            edit.commit();
        return 0;
    }

    public int put(int key, byte[] value) {
        return put(key, value, true);
    }

    public int putNc(int key, byte[] value) {
        return put(key, value, false);
    }

    public int append(int key, byte[] value) {
        // get sees only committed data, so bytes from an uncommitted putNc or appendNc on this key
        // are not part of what gets extended.
        return this.put(key, Ab.cat(this.get(key), new byte[][]{value}));
    }

    public int appendNc(int key, byte[] value) {
        return this.putNc(key, Ab.cat(this.get(key), new byte[][]{value}));
    }

    /**
     * Committing here also writes any pending putNc edits.
     */
    public int remove(int key) {
        SharedPreferences.Editor edit = this.getEdit();
        if (edit == null)
            return -1;
        edit.remove(i2k(key));
        edit.commit();
        return 0;
    }

    public int clear() {
        SharedPreferences.Editor edit = this.getEdit();
        if (edit == null)
            return -1;
        // Removes every key in this preferences file, pending edits included: commit applies a
        // clear before the puts, so those are written first.
        edit.commit();
        edit.clear();
        edit.commit();
        return 0;
    }

    public int commit() {
        SharedPreferences.Editor edit = this.getEdit();
        if (edit == null)
            return -1;
        edit.commit();
        return 0;
    }

    public int getInt(int key, int dftVal) {
        byte[] valBa = this.get(key);
        if (valBa == null)
            return dftVal;
        else
            return Ab.toInt(valBa);
    }

    public int putInt(int key, int value) {
        return this.put(key, Int.toAb(value, 4));
    }

    public long getDd(int key, long dftVal) {
        byte[] valBa = this.get(key);
        if (valBa == null)
            return dftVal;
        else
            return Ab.toDd(valBa);
    }

    public int putDd(int key, long value) {
        return this.put(key, Dd.toAb(value, 8));
    }

    public String getStr(int key, String dftVal) {
        byte[] valBa = this.get(key);
        if (valBa == null)
            return dftVal;
        else
            return Ab.toStr(valBa);
    }

    /**
     * A null string reaches put as null and so removes the key.
     */
    public int putStr(int key, String value) {
        return this.put(key, value == null ? null : Str.toAb(value));
    }
}
