package com.ralrero.lib.level1;

public class USys {
    private static final String logTag = USys.class.getSimpleName();

    /**
     * @return - long in millisecond of current time elapsed since January 1, 1970
     */
    static public long getTick() {
        return System.currentTimeMillis();
    }

    /**
     * @return - long in millisecond of current time elapsed since startTick
     */
    static public long runTick(long startTick) {
        long currentTick = getTick();

        if (currentTick >= startTick) {
            return (currentTick - startTick);
        }
        // Clock earlier than startTick gives Long.MAX_VALUE - startTick + currentTick, not a
        // negative difference.
        return (Long.MAX_VALUE - startTick + currentTick);
    }

    /**
     * pause the running time in millisecond
     *
     * @param ms - duration in millisecond
     * @return - 0:nothing happen, -1:exception while sleeping.
     */
    static public int sleep(int ms) {
        try {
            // Interruption or a negative ms is caught and reported as -1.
            Thread.sleep(ms);
            return 0;
        } catch (Exception ex) {
            DBug.dbOut(logTag, "sleep: Ex-" + ex);
        }
        return -1;
    }

    /**
     * pause the running time in second
     *
     * @param sec - duration in second
     * @return - same as sleep(int)
     * @see USys#sleep(int)
     */
    static public int sleepSec(int sec) {
        // sec above 2147483 overflows the int product.
        return sleep(sec * 1000);
    }

}
