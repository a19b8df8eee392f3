/*
 * Holds an SM2 key as public bytes mPubXY and private bytes mPrvD. Each readiness check only tests
 * its field for null and does not look at its length.
 */
package com.ralrero.lib.level1;

public class DPairKeySm2 extends DPairKey
{
    public byte[]               mPubXY      = null;
    public byte[]               mPrvD       = null;

    public DPairKeySm2()
    {
    }

    public DPairKeySm2(byte byKid,byte[] byRid,byte[] baPub,byte[] baPrv)
    {
        mKId                    =  byKid;
        mRid                    =  byRid;
        mPubXY                  =  baPub;
        mPrvD                   =  baPrv;
    }

    public boolean isPriKeyReady()
    {
        if(mPrvD==null)			return false;
        return true;
    }

    public boolean isPubKeyReady()
    {
        if(mPubXY==null)		return false;
        return true;
    }

}
