/*
 * Base for key holders with an id byte mKId and mRid, letting callers ask whether the private or
 * the public half is present.
 */
package com.ralrero.lib.level1;

public abstract class DPairKey
{
    public byte                 mKId        = 0;
    public byte[]               mRid        = null;

    public DPairKey()
    {
    }

    public abstract boolean isPriKeyReady();

    public abstract boolean isPubKeyReady();
}
