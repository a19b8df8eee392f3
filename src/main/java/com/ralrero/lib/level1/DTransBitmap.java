/*
 * Holds a message type, a bitmap, one processing-code byte and a sale flag. Malformed arrays are
 * replaced at construction, and all four values are exposed through getters.
 */
package com.ralrero.lib.level1;

public class DTransBitmap
{
    /**
     * The values are 0 and 1; the constructor stores bySaleFlag as given without comparing it with
     * them.
     */
    public static int                       SF_NON_SALE                     = 0;
    public static int                       SF_SALE_TYPE                    = 1;
    protected byte[]                        mMTI;
    protected byte[]                        mBitmap;
    protected byte                          mProcCode0;
    protected byte                          mSaleFlag;

    public DTransBitmap (byte[] byMTI,byte[] byBitmap,byte byProcCode0,byte bySaleFlag)
    {
        // A bitmap of any length other than 8 or 16 is replaced by 8 zero bytes, and an MTI not 2
        // bytes long by 2 zero bytes, so after construction the arrays have only those lengths. A
        // null array throws NullPointerException here.
        if(byBitmap.length==8  || byBitmap.length==16)  mBitmap = byBitmap;
        else                                            mBitmap = new byte[8];

        if(byMTI.length==2)                            mMTI = byMTI;
        else                                    mMTI = new byte[2];

        mProcCode0                              = byProcCode0;

        mSaleFlag                               = bySaleFlag;
    }

    /**
     * The stored array itself is returned, so writing into it changes this object.
     */
    public byte[]                   getmBitmap()
    {
        return mBitmap;
    }

    public byte[]                   getMTI()
    {
        return mMTI;
    }

    /**
     * The MTI rendered as text by Ab.toHStr.
     */
    public String                   getStrMTI() {
        return Ab.toHStr(mMTI);
    }

    public byte                      getProcCode0()
    {
        return mProcCode0;
    }

    public byte                      getmSaleFlag()
    {
        return mSaleFlag;
    }
}
