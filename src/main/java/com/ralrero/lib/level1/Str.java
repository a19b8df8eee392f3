/*
 * Converts strings to bytes and numbers, turning null, empty or unparsable input into null or 0
 * instead of an error, and logs parse failures through DBug. trimEnd strips a trailing run of one
 * character.
 */
package com.ralrero.lib.level1;

public class Str {

    private static final String className = Str.class.getSimpleName();

    public static byte[] toAb(String str) {
        if (str == null) {
            return null;
        } else {
            // getBytes uses the platform default charset, so results can differ between systems.
            return str.getBytes();
        }
    }

    /**
     * Parses a decimal int; null, empty or invalid input gives 0.
     */
    public static int toInt(String strA) {
        int result = 0;

        if (strA == null) {
            result = 0;

        } else if (strA.length() <= 0) {
            result = 0;

        } else {
            try {
                result = Integer.parseInt(strA);
            } catch (Exception ex) {
                result = 0;
                // The failure is only logged, so callers cannot tell bad input from a real 0.
                DBug.dbOut(className, "toInt Exception:" + ex);
            }
        }
        return result;
    }

    /**
     * Parses a decimal long; null, empty or invalid input gives 0.
     */
    public static long toDd(String strA) {
        long dresult = 0;

        if (strA == null) {
            dresult = 0;

        } else if (strA.length() <= 0) {
            dresult = 0;

        } else {
            try {
                dresult = Long.parseLong(strA);

            } catch (Exception ex) {
                dresult = 0;
                DBug.dbOut(className, "toDdword Exception:" + ex);

            }
        }
        return dresult;
    }

    /**
     * Removes the given character from the end of the string.
     */
    public static String trimEnd(String str, Character chTrim) {

        int ll = str.length();

        // Scans from the end; trimEnd("12  ", ' ') gives "12", and a string made only of the
        // character gives "".
        for (int i = ll - 1; i >= 0; i--) {
            if (str.charAt(i) != chTrim) {
                return str.substring(0, i + 1);
            }
        }
        return "";
    }
    ;

}
