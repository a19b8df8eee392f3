/*
 * Gates debug output behind a static enabled flag that init sets. debug writes formatted messages
 * to logcat only, while writeLog also appends timestamped lines to log.txt on external storage.
 * Until init enables logging, both stay silent.
 */
package com.ralrero.controllers;

import android.os.Build;
import android.os.Environment;

import com.ralrero.lib.level2.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TraceLog {
    private static final String TAG = TraceLog.class.getSimpleName();
    private static boolean verbose = false;
    private static boolean enabled = false;

    // Enables logging and records device information when enabled
    protected static void init( boolean enable, String apiVersion ) {
        // Enabling writes maker, model, OS release and apiVersion as the first lines;
        // Log.setReleaseMode receives the opposite of enable.
        enabled = enable;
        if( enabled ) {
            writeLog( Build.MANUFACTURER );
            writeLog( Build.MODEL );
            writeLog( Build.VERSION.RELEASE );
            writeLog( apiVersion );
        }
        Log.setReleaseMode( ! enabled );
    }

    protected static boolean isEnabled() {
        return enabled;
    }

    protected static void writeLog( String s ) {
        if( enabled ) {
            android.util.Log.d(TAG, s);
            Calendar c = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            String ts = sdf.format( c.getTime() );
            ts = "(" + ts + ") " + s + "\n";
            String f = "log.txt";
            // The directory is created when missing. Each call opens the file in append mode,
            // writes one line and closes it, and any exception is swallowed so logging cannot
            // break callers.
            String d = Environment.getExternalStorageDirectory().getAbsolutePath() +
                    "/Android/data/com.ralrero.transactionflow/";
            try {
                File di = new File( d );
                if( ! di.isDirectory() ) {
                    di.mkdirs();
                }
                try( FileOutputStream o = new FileOutputStream( d + f, true ) ) {
                    o.write( ts.getBytes() );
                    o.flush();
                }
            } catch( Exception e ) {
            }
        }
    }

    public static void debug(String tag, String msg, Object... args) {
        if (enabled) {
            // Formats only when enabled; unlike writeLog, nothing goes to the file.
            android.util.Log.d(tag, String.format(msg, args));
        }
    }
}
