/*
 * Holds an RSA key as big-endian byte arrays in the layout that rsaKeyGen fills and rsaPublic and
 * rsaPrivate read: mPKey is the modulus and mExpo the public exponent, followed by P, Q, both CRT
 * exponents and the coefficient. The constructors cover full, CRT-only and public-only keys and
 * leave unset parts null.
 */
package com.ralrero.lib.level1;

public class DPairKeyRsa extends DPairKey
{
    public byte[]               mPKey       = null;
	public byte[]               mExpo       = null;
	public byte[]               mP          = null;
	public byte[]               mQ          = null;
	public byte[]               mPExpo      = null;
	public byte[]               mQExpo		= null;
	public byte[]               mCoef       = null;

	public DPairKeyRsa()
	{
	}

	public DPairKeyRsa(byte byKId,byte[] byRid,byte[] N,byte[] E,byte[] P,byte[] Q,byte[] PE,byte[] QE,byte[] CC)
	{
        mKId                    = byKId;
        mRid                    = byRid;
		mPKey                   = N;
		mExpo                   = E;
		mP                      = P;
		mQ                      = Q;
		mPExpo                  = PE;
		mQExpo                  = QE;
		mCoef                   = CC;
	}

	/**
	 * Leaves mPKey and mExpo null, so isPubKeyReady is false for keys built this way.
	 */
	public DPairKeyRsa(byte byKId,byte[] byRid,byte[] P,byte[] Q,byte[] PE,byte[] QE,byte[] CC)
	{
        mKId                    = byKId;
        mRid                    = byRid;
		mP                      = P;
		mQ                      = Q;
		mPExpo                  = PE;
		mQExpo                  = QE;
		mCoef                   = CC;
	}

    /**
     * The exponent comes before the modulus in this parameter list, unlike in the full
     * constructor.
     */
    public DPairKeyRsa(byte byKId,byte[] byRid,byte[] E,byte[] N)
    {
        mKId                    = byKId;
        mRid                    = byRid;
        mPKey                   = N;
        mExpo                   = E;
    }

    /**
     * Only the five CRT parts are checked, not the modulus or the public exponent.
     */
    public boolean isPriKeyReady()
	{
		if(mP==null)			return false;
		if(mQ==null)			return false;
		if(mPExpo==null)		return false;
		if(mQExpo==null)		return false;
		if(mCoef==null)			return false;
		return true;
	}

	public boolean isPubKeyReady()
	{
		if(mPKey==null)			return false;
        if(mExpo==null)			return false;
		return true;
	}

}
