/*
 * Passes buffers to Ab.fillRandom while tolerating null, and tests statuses where only the value 1
 * counts as success.
 */
package com.ralrero.controllers.hsm;

import com.ralrero.lib.level1.Ab;

public class RandomUtil
{
    private static final String LOG_TAG = RandomUtil.class.getSimpleName();

    public static byte[] fillRandom(byte[] aBuf)
    {
        if(aBuf == null)
        {
            return null;
        }

        return Ab.fillRandom(aBuf);
    }//public static byte[] fillRandom(...)

    public static boolean isSuccess(int aStatus)
    {
        return aStatus == 1;
    }
}//public class RandomUtil...
