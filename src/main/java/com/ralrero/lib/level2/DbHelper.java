/*
 * Reads and writes single columns through the application ContentResolver. Each typed put updates
 * the row whose _ID equals id and returns the provider's count of updated rows. Each typed get
 * queries the whole Uri and reads the column from the first row. The KColumnType overloads convert
 * a string value before delegating to those typed methods, and the static FrCursor helpers read a
 * cursor the caller already holds. Failures inside the try blocks are logged and turned into a
 * default value instead of being thrown.
 */
package com.ralrero.lib.level2;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Str;

public class DbHelper {
    private static final String logTag = DbHelper.class.getSimpleName();
    protected Context mContext;
    protected ContentResolver mResolver;

    /**
     * A fieldType matching none of these, such as null, leaves the string overloads at 0 or an
     * empty string.
     */
    public enum KColumnType {TEXT, INTETER, BLOB, HEXBLOB}

    public DbHelper(@NonNull Context context) {
        mContext = context;
        // mContext is kept as given because the get methods cast it to Activity.
        mResolver = mContext.getApplicationContext().getContentResolver();
    }

    public int put(Uri uri, String fieldName, final int value, final int id) {
        int ret = 0;
        ContentValues values = new ContentValues();
        values.put(fieldName, value);
        try {
            // 0 means either no row had that _ID or the update threw; the exception is logged and
            // swallowed.
            ret = mResolver.update(uri, values, "_ID=?", new String[]{Int.toStr(id)});
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return ret;
    }

    public int getInt(Uri uri, String fieldName) {
        int fieldValue = 0;
        try {
            // No selection is passed, so the Uri itself must pick the row. An empty result, or a
            // context that is not an Activity, makes a step below throw inside the try, and 0 is
            // returned.
            Cursor csr = mResolver.query(uri, new String[]{fieldName}, null, null, null);
            ((Activity) mContext).startManagingCursor(csr);
            csr.moveToFirst();
            fieldValue = csr.getInt(csr.getColumnIndexOrThrow(fieldName));
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return fieldValue;
    }

    public int put(Uri uri, String fieldName, final byte[] value, final int id) {
        int ret = 0;
        ContentValues values = new ContentValues();
        values.put(fieldName, value);
        try {
            ret = mResolver.update(uri, values, "_ID=?", new String[]{Int.toStr(id)});
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return ret;
    }

    public byte[] getBytes(Uri uri, String fieldName) {
        byte[] fieldValue = null;
        // Unlike getInt, the query, the Activity cast and moveToFirst run outside the try, so
        // their exceptions reach the caller; only a failed column read gives null.
        Cursor csr = mResolver.query(uri, new String[]{fieldName}, null, null, null);
        ((Activity) mContext).startManagingCursor(csr);
        csr.moveToFirst();
        try {
            fieldValue = csr.getBlob(csr.getColumnIndexOrThrow(fieldName));
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return fieldValue;
    }

    public int put(Uri uri, String fieldName, final String value, final int id) {
        int ret = 0;
        ContentValues values = new ContentValues();
        values.put(fieldName, value);
        try {
            ret = mResolver.update(uri, values, "_ID=?", new String[]{Int.toStr(id)});
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return ret;
    }

    public String getStr(Uri uri, String fieldName) {
        String fieldValue = new String();
        // As in getBytes, only the column read is guarded; its failure leaves the empty string.
        Cursor csr = mResolver.query(uri, new String[]{fieldName}, null, null, null);
        ((Activity) mContext).startManagingCursor(csr);
        csr.moveToFirst();
        try {
            fieldValue = csr.getString(csr.getColumnIndexOrThrow(fieldName));
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return fieldValue;
    }

    /**
     * Converts value by fieldType and delegates, e.g. INTETER sends Str.toInt(value) to the int
     * overload; the result is that overload's updated row count.
     */
    public int put(Uri uri, String fieldName, KColumnType fieldType, final String value, final int id) {
        int ret = 0;
        if(fieldType==KColumnType.TEXT)
            ret = put(uri, fieldName, value, id);
        else if(fieldType==KColumnType.INTETER)
            ret = put(uri, fieldName, Str.toInt(value), id);
        else if(fieldType==KColumnType.BLOB)
            ret = put(uri, fieldName, Str.toAb(value), id);
        else if(fieldType==KColumnType.HEXBLOB)
            ret = put(uri, fieldName, HStr.toAb(value), id);
        return ret;
    }
    /**
     * BLOB and HEXBLOB both read bytes with getBytes but render them through different Ab
     * conversions.
     */
    public String getStr(Uri uri, String fieldName, KColumnType fieldType) {
        String fieldValue = new String();
        if(fieldType==KColumnType.INTETER)
            fieldValue = Int.toStr(getInt(uri, fieldName));
        else if(fieldType==KColumnType.BLOB)
            fieldValue = Ab.toStr(getBytes(uri,fieldName));
        else if(fieldType==KColumnType.HEXBLOB)
            fieldValue = Ab.toHStr(getBytes(uri,fieldName));
        else if(fieldType==KColumnType.TEXT)
            fieldValue = getStr(uri,fieldName);
        return fieldValue;
    }

    /**
     * Reads the cursor's current row without moving it, so the caller positions the cursor first;
     * failures give 0.
     */
    public static int getIntFrCursor(Cursor csr, String fieldName) {
        int fieldValue = 0;
        try {
            fieldValue = csr.getInt(csr.getColumnIndexOrThrow(fieldName));
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return fieldValue;
    }

    public static String getStrFrCursor(Cursor csr, String fieldName) {
        String fieldValue = new String();
        try {
            fieldValue = csr.getString(csr.getColumnIndexOrThrow(fieldName));
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return fieldValue;
    }

    /**
     * Follows the same pattern as the other FrCursor helpers; failure gives null.
     */
    public static byte[] getBytesFrCursor(Cursor csr, String fieldName) {
        byte[] fieldValue = null;
        try {
            fieldValue = csr.getBlob(csr.getColumnIndexOrThrow(fieldName));
        } catch (Exception e) {
            android.util.Log.e(logTag, e.toString());
        }
        return fieldValue;
    }
}
