/*
 * Static helpers for hashing, RSA, SM2, SM4, AES and DES/3DES, all working on plain byte arrays.
 * Digests go through msgDigest, which sends SM3 to SM3Digest and every other name to the JCA
 * MessageDigest. rsaKeyGen fills a DPairKeyRsa whose fields are fed back into rsaPublic and
 * rsaPrivate. sm2KeyGen returns D, Qx and Qy joined into one array, and the SM2 helpers build a
 * fresh SM2 from a DCurveSm2 on every call. No state is kept between calls, and the JCA-based
 * methods catch exceptions, log them through DBug.dbOut and return null instead of throwing.
 */
package com.ralrero.lib.level1;

import com.ralrero.lib.level1.sm.SM2;
import com.ralrero.lib.level1.sm.SM3Digest;
import com.ralrero.lib.level1.sm.SMS4;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

public class Cryto
{
    /**
     * Tag put in front of every DBug.dbOut line written by this class.
     */
    private static final String     logTag          = Cryto.class.getSimpleName();
    /**
     * Algorithm names for msgDigest; every value except ALGO_SM3 is handed unchanged to
     * MessageDigest.getInstance.
     */
    public static final String      ALGO_MD5        = "MD5";
    public static final String      ALGO_SHA1       = "SHA-1";
    public static final String      ALGO_SHA224     = "SHA-224";
    public static final String      ALGO_SHA256     = "SHA-256";
    public static final String      ALGO_SHA384     = "SHA-384";
    public static final String      ALGO_SHA521     = "SHA-512";
    public static final String      ALGO_SM3        = "SM3";
    public Cryto() {
    }

    /**
     * Returns the digest of the whole of inData, or null when the algorithm is unknown or hashing
     * fails. strAlgoName must not be null, because equals is called on it before any try block.
     * For SM3, a null inData also fails outside the try.
     */
    public static byte[]        msgDigest(byte[] inData,String strAlgoName)
    {
        byte[]                  outData         = null;

        if(strAlgoName.equals(ALGO_SM3)) {
            // SM3 output is always 32 bytes, so the buffer is sized for that and any other count
            // from doFinal is treated as failure and gives null.
            byte[]              md        = new byte[32];
            SM3Digest           digest    = new SM3Digest();

            digest.reset();
            digest.update(inData, 0, inData.length);
            if(digest.doFinal(md,0)!=32) {
                return null;
            } else {
                return md;
            }
        } else {
            // A name unknown to the installed providers makes getInstance throw; the exception is
            // caught and logged, and outData stays null.
            try {
                MessageDigest msgDigest = MessageDigest.getInstance(strAlgoName);

                msgDigest.reset();
                outData = msgDigest.digest(inData);
            } catch (Exception e) {
                DBug.dbOut(logTag, "msgDigest: Exception:" + e);
            }
        }
        return outData;
    }

	public static byte[]        sha1(byte[] byDat)
    {
        return msgDigest(byDat, Cryto.ALGO_SHA1);
    }

	public static byte[]        sha256(byte[] byDat)
    {
        return msgDigest(byDat, ALGO_SHA256);
    }

    /**
     * Generates an RSA key of nBitLen bits and copies each part out as a big-endian byte array.
     * Returns null if the provider rejects the size or generation fails. isFastExpo picks public
     * exponent F0 (3) instead of F4 (65537).
     */
    public static DPairKeyRsa   rsaKeyGen(int nBitLen,boolean isFastExpo)
	{
		try
        {
         	KeyPairGenerator    keyGen				= KeyPairGenerator.getInstance("RSA");
        	RSAKeyGenParameterSpec spec			= null;

			spec                                	= new RSAKeyGenParameterSpec(
                                                            nBitLen,
                                                            isFastExpo?RSAKeyGenParameterSpec.F0:RSAKeyGenParameterSpec.F4);
			keyGen.initialize(spec);
			KeyPair             keyPair			= keyGen.genKeyPair();
			RSAPrivateCrtKey    prvKey			= (RSAPrivateCrtKey)keyPair.getPrivate();
			RSAPublicKey        pubKey			= (RSAPublicKey)keyPair.getPublic();
			DPairKeyRsa         pairKey			= new DPairKeyRsa();
            // nModLenBy is the modulus length in bytes, e.g. 128 for 1024 bits.
            // BigInteger.toByteArray adds a leading sign byte when the top bit is set, giving 129
            // bytes, so the surplus count 129 - 128 = 1 is passed to Ab.rmLeadZero to bring mPKey
            // to 128 bytes.
            int                 nModLenBy       = nBitLen/8;

            pairKey.mPKey      = pubKey.getModulus().toByteArray();
            if(pairKey.mPKey!=null || pairKey.mPKey.length > nModLenBy)
                { pairKey.mPKey         = Ab.rmLeadZero(
                                                pairKey.mPKey,pairKey.mPKey.length-nModLenBy); }
            // The exponent and CRT parts are stored exactly as toByteArray returns them, so any of
            // them may carry a leading zero sign byte.
            pairKey.mExpo      = pubKey.getPublicExponent().toByteArray();
            pairKey.mP         = prvKey.getPrimeP().toByteArray();
            pairKey.mQ         = prvKey.getPrimeQ().toByteArray();
            pairKey.mPExpo     = prvKey.getPrimeExponentP().toByteArray();
            pairKey.mQExpo     = prvKey.getPrimeExponentQ().toByteArray();
            pairKey.mCoef      = prvKey.getCrtCoefficient().toByteArray();
			return pairKey;
        }
        catch(Exception e)
        {
        	DBug.dbOut(logTag, "rsaKeyGen: exception:" + e);
        	return null;
        }
	}

    /**
     * Raw RSA public-key operation on byDat with modulus publicKeyN and exponent publicKeyE,
     * returning null on any failure. With no padding the input is used as a number and must be
     * smaller than the modulus; otherwise doFinal throws and null comes back.
     */
    public static byte[]        rsaPublic(byte[] byDat,byte[] publicKeyN,byte[] publicKeyE)
    {
        byte[]                  byEncryptedData     = null;

        // Both key parts go through Ab.toHStr and are parsed in base 16, so they are read as
        // non-negative big-endian values. A leading zero byte, such as toByteArray can leave, does
        // not change the key.
        try {
            //Using KeySpec to get Public KEY
            RSAPublicKeySpec rsaPublicKeySpec   = new RSAPublicKeySpec(
                                                        new BigInteger(Ab.toHStr(publicKeyN),16),
                                                        new BigInteger(Ab.toHStr(publicKeyE),16));
            KeyFactory keyFactory               = KeyFactory.getInstance("RSA");
            PublicKey   publicKey               = keyFactory.generatePublic(rsaPublicKeySpec);

            //Encrypt with public Key
            Cipher      cipher                  = Cipher.getInstance("RSA/NONE/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE,publicKey);
            byEncryptedData                     = cipher.doFinal(byDat);

        } catch (Exception e) {
            DBug.dbOut(logTag, "rsaPublic: Exception:" + e);
        }

        return byEncryptedData;
    }

    /**
     * Public operation using mPKey and mExpo from pairKeys, the two fields isPubKeyReady checks.
     */
    public static byte[]        rsaPublic(byte[] byDat,DPairKeyRsa pairKeys)
    {
        return rsaPublic(byDat,pairKeys.mPKey,pairKeys.mExpo);
    }

    /**
     * Raw RSA private-key operation built from the modulus, the public exponent and the five CRT
     * values, each parsed in base 16 the same way as in rsaPublic. Returns null on any failure.
     */
    public static byte[]        rsaPrivate(
                                        byte[] byDat,
                                        byte[] publicKeyN,
                                        byte[] publicKeyE,
                                        byte[] primeP,
                                        byte[] primeQ,
                                        byte[] primeExponentP,
                                        byte[] primeExponentQ,
                                        byte[] crtCoefficient)
    {
        byte[]                  byDecryptedData     = null;

        try {
            RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(
                                                    new BigInteger(Ab.toHStr(publicKeyN),16),               // modulus
                                                    new BigInteger(Ab.toHStr(publicKeyE),16),               // publicExponent
                                                    new BigInteger("00",16),                                // privateExponent
                                                    new BigInteger(Ab.toHStr(primeP),16),                   // primeP
                                                    new BigInteger(Ab.toHStr(primeQ),16),                   // primeQ
                                                    new BigInteger(Ab.toHStr(primeExponentP),16),           // primeExponentP
                                                    new BigInteger(Ab.toHStr(primeExponentQ),16),           // primeExponentQ
                                                    new BigInteger(Ab.toHStr(crtCoefficient),16));          // crtCoefficient

            KeyFactory keyFactory               = KeyFactory.getInstance("RSA");
            PrivateKey privateKey               = keyFactory.generatePrivate(keySpec);

            //Decrypt with private Key
            Cipher      cipher                  = Cipher.getInstance("RSA/NONE/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE,privateKey);
            byDecryptedData                     = cipher.doFinal(byDat);

        } catch (Exception e) {
            DBug.dbOut(logTag, "rsaPrivate: Exception:" + e);
        }

        return byDecryptedData;
    }

    /**
     * Private operation using every field of pairKeys. isPriKeyReady covers only the five CRT
     * fields, so mPKey and mExpo need to be set as well.
     */
    public static byte[]        rsaPrivate(byte[] byDat,DPairKeyRsa pairKeys)
    {
        return rsaPrivate(
            byDat,
            pairKeys.mPKey,
            pairKeys.mExpo,
            pairKeys.mP,
            pairKeys.mQ,
            pairKeys.mPExpo,
            pairKeys.mQExpo,
            pairKeys.mCoef);
    }

    /**
     * Generates an SM2 key pair on the given curve and returns 96 bytes: the private scalar D,
     * then the public point's affine X and Y, each 32 bytes. Returns null if a part is missing or
     * cannot be brought to 32 bytes.
     */
    public static byte[]       sm2KeyGen(DCurveSm2 sm2Curve)
    {
        SM2                     mSm2                = new SM2(
                                                            sm2Curve.mA,
                                                            sm2Curve.mB,
                                                            sm2Curve.mP,
                                                            sm2Curve.mN,
                                                            sm2Curve.mGx,
                                                            sm2Curve.mGy);
        AsymmetricCipherKeyPair newKey              = mSm2.ecc_key_pair_generator.generateKeyPair();

        ECPrivateKeyParameters  priParam            = (ECPrivateKeyParameters)newKey.getPrivate();
        ECPublicKeyParameters   pubParam            = (ECPublicKeyParameters)newKey.getPublic();
        // D comes from BigInteger.toByteArray, so its length varies: 33 bytes when a sign byte is
        // added, fewer than 32 when its high bytes are zero.
        byte[]                  priD                = priParam.getD().toByteArray();
        byte[]                  pubQx               = pubParam.getQ().getAffineXCoord().getEncoded();
        byte[]                  pubQy               = pubParam.getQ().getAffineYCoord().getEncoded();

        if(priD==null || pubQx==null || pubQy==null) {
            DBug.dbOut(logTag,"sm2KeyGen: KeyNull");
            return null;
        }
        // A 33-byte D has its one surplus leading byte handed to Ab.rmLeadZero. A short D is
        // left-padded with zero bytes, e.g. 31 bytes get one zero byte in front, which leaves the
        // value unchanged.
        if(priD.length==33) {
            priD                = Ab.rmLeadZero(priD, 1);
        }
        if(priD.length<32) {
            priD                = Ab.cat(new byte[32-priD.length], priD);
        }
        if(pubQx.length==33) {
            pubQx               = Ab.rmLeadZero(pubQx,1);
        }
        if(pubQy.length==33) {
            pubQy               = Ab.rmLeadZero(pubQy,1);
        }
        // Any part still not 32 bytes long is logged with all three lengths and the whole result
        // is rejected.
        if(priD.length!=32 || pubQx.length!=32 || pubQy.length!=32) {
            DBug.dbOut(logTag,"sm2KeyGen: ErrLen(%d,%d,%d)",priD.length,pubQx.length,pubQy.length);
            return null;
        }

        return Ab.cat(priD,pubQx,pubQy);
    }

    /**
     * Builds an SM2 from the six curve fields and passes byKeyD, byKeyK, byDat and the id strUA to
     * SM2.signature, returning its result as is. Exceptions from SM2 are not caught here.
     */
    public static byte[]        sm2Signature(
                                        DCurveSm2 sm2Curve,
                                        byte[] byKeyD,
                                        byte[] byKeyK,
                                        byte[] byDat,
                                        String strUA)
    {
        SM2                     mSm2        = new SM2(
                                                sm2Curve.mA,
                                                sm2Curve.mB,
                                                sm2Curve.mP,
                                                sm2Curve.mN,
                                                sm2Curve.mGx,
                                                sm2Curve.mGy);

        return mSm2.signature(byKeyD, byKeyK, byDat, strUA);
    }

    /**
     * Uses a freshly built default DCurveSm2 and a fixed 16-character id string; the short
     * sm2Verify uses the same two defaults, so the short forms pair up.
     */
    public static byte[]        sm2Signature(byte[] byKeyD,byte[] byKeyK,byte[] byDat)
    {
        String          strUA               = "1234567812345678";
        DCurveSm2       mCurveSm2           = new DCurveSm2();

        return sm2Signature(mCurveSm2, byKeyD, byKeyK, byDat,strUA);
    }

    /**
     * Builds an SM2 from the curve and returns SM2.verify's answer for bySign over byDat with
     * byPubKey and id strUA; nothing is caught here.
     */
    public static boolean        sm2Verify(
                                        DCurveSm2 sm2Curve,
                                        byte[] byPubKey,
                                        byte[] bySign,
                                        byte[] byDat,
                                        String strUA)
    {
        SM2                     mSm2        = new SM2(
                                                sm2Curve.mA,
                                                sm2Curve.mB,
                                                sm2Curve.mP,
                                                sm2Curve.mN,
                                                sm2Curve.mGx,
                                                sm2Curve.mGy);

        return mSm2.verify(byPubKey, bySign, byDat, strUA);
    }

    /**
     * Counterpart of the short sm2Signature, with the same default curve and id string.
     */
    public static boolean        sm2Verify(byte[] byPubKey,byte[] bySign,byte[] byDat)
    {
        String          strUA               = "1234567812345678";
        DCurveSm2         mCurveSm2           = new DCurveSm2();
        return sm2Verify(mCurveSm2, byPubKey, bySign, byDat,strUA);
    }

    /**
     * SM3 digest of byDat, 32 bytes long. A null input gives null here instead of the exception
     * msgDigest would raise.
     */
    public static byte[]        sm3(byte[] byDat)
    {
        if(byDat==null) return null;
        return msgDigest(byDat,ALGO_SM3);
    }

    /**
     * Runs SMS4 over byDat with byKey and returns a new array of the same length, or null if
     * either input is null. No padding or length check happens here, so any block-size rule is
     * left to SMS4.sms4.
     */
    public static byte[]        sm4(byte[] byDat,byte[] byKey,boolean isEnc)
    {
        byte[]                  byRtn               = null;

        if(byDat!=null && byKey!=null) {
            SMS4                sms4                = new SMS4();
            byRtn                                   = new byte[byDat.length];
            // SMS4 mode flag: 0 when encrypting, 1 when decrypting
            sms4.sms4(byDat, byDat.length, byKey, byRtn, isEnc ? SMS4.ENCRYPT : SMS4.DECRYPT);
        }
        return byRtn;
    }

    /**
     * AES-ECB encryption of nLen bytes of byDat, starting at nOSet. Returns null for a null or
     * under-16-byte key, for null data, or when the cipher fails. AES takes 16, 24 or 32-byte
     * keys; any other length makes init throw, and the method returns null.
     */
    public static byte[]       aesEnc(byte[] key,byte[] byDat,int nOSet,int nLen)
    {
        byte[]                  nReal               = null;

        if(key==null || key.length<16)                  return null;
        if(byDat==null)                                 return null;
        // Bad bounds are clamped instead of rejected. An offset outside the array becomes 0, and a
        // negative or overrunning length becomes the rest of the array. E.g. 20 bytes with nOSet
        // 25 and nLen 30 gives nOSet 0, then 0 + 30 > 20 gives nLen 20.
        if(nOSet<0 || nOSet>=byDat.length)              nOSet = 0;
        if(nLen<0 || nOSet+nLen>byDat.length)           nLen = byDat.length-nOSet;
        // NoPadding needs whole 16-byte blocks, so the data is copied into a fresh buffer sized by
        // Int.getTotBSize(16,nLen). Bytes past nLen keep their zero start value and are encrypted
        // along with the data.
        nReal                                           =  new byte[Int.getTotBSize(16,nLen)];

        Ab.copy(byDat,nOSet,nReal,0,nLen);
        try
        {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            Cipher      cipher = Cipher.getInstance("AES/ECB/NoPadding");

            cipher.init(Cipher.ENCRYPT_MODE, sks);

            // The cipher output replaces the buffer, so the result has the buffer's length, not
            // nLen.
            nReal                                       = cipher.doFinal(nReal);
        }
        catch (Exception e)
        {
            nReal                                       = null;
            DBug.dbOut(logTag, "Exception:" + e);
        }
        return nReal;
    }

    /**
     * Inverse of aesEnc, with the same key checks, bound clamping and block buffer. Any zero bytes
     * added before encryption stay in the output, because nothing is stripped.
     */
    public static byte[]        aesDec(byte[] key,byte[] byDat,int nOSet,int nLen)
    {
        byte[]                  nReal               = null;

        if(key==null || key.length<16)                  return null;
        if(byDat==null)                                 return null;
        if(nOSet<0 || nOSet>=byDat.length)              nOSet = 0;
        if(nLen<0 || nOSet+nLen>byDat.length)           nLen = byDat.length-nOSet;
        nReal                                           =  new byte[Int.getTotBSize(16,nLen)];

        Ab.copy(byDat,nOSet,nReal,0,nLen);
        try
        {
            SecretKeySpec sks = new SecretKeySpec(key, "AES");
            Cipher      cipher = Cipher.getInstance("AES/ECB/NoPadding");

            cipher.init(Cipher.DECRYPT_MODE, sks);

            nReal                                       = cipher.doFinal(nReal);
        }
        catch (Exception e)
        {
            nReal                                       = null;
            DBug.dbOut(logTag, "Exception:" + e);
        }
        return nReal;
    }

    /**
     * DES or 3DES in ECB mode, with the same clamping and zero-filled buffer as aesEnc but on
     * 8-byte blocks and with a key of at least 8 bytes.
     */
    public static byte[]        desEnc(byte[] key,byte[] byDat,int nOSet,int nLen)
    {
        byte[]                  nReal               = null;

        if(key==null || key.length<8)                   return null;
        if(byDat==null)                                 return null;
        if(nOSet<0 || nOSet>=byDat.length)              nOSet = 0;
        if(nLen<0 || nOSet+nLen>byDat.length)           nLen = byDat.length-nOSet;
        nReal                                           =  new byte[Int.getTotBSize(8,nLen)];

        Ab.copy(byDat,nOSet,nReal,0,nLen);
        try
        {
            SecretKeySpec sks;
            Cipher      cipher;
            // A key of exactly 8 bytes selects single DES and any longer key selects DESede. A
            // length that DESede rejects makes init throw, and the method returns null.
            if(key.length<=8) {
                sks = new SecretKeySpec(key, "DES");
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
            } else {
                sks = new SecretKeySpec(key, "DESede");
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            }

            cipher.init(Cipher.ENCRYPT_MODE, sks);

            nReal                                       = cipher.doFinal(nReal);
        }
        catch (Exception e)
        {
            nReal                                       = null;
            DBug.dbOut(logTag, "Exception:" + e);
        }
        return nReal;
    }

    /**
     * Inverse of desEnc with the same key-length rule, so the same key picks the same algorithm;
     * trailing zero bytes from encryption are not removed.
     */
    public static byte[]        desDec(byte[] key,byte[] byDat,int nOSet,int nLen)
    {
        byte[]                  nReal               = null;

        if(key==null || key.length<8)                   return null;
        if(byDat==null)                                 return null;
        if(nOSet<0 || nOSet>=byDat.length)              nOSet = 0;
        if(nLen<0 || nOSet+nLen>byDat.length)           nLen = byDat.length-nOSet;
        nReal                                           =  new byte[Int.getTotBSize(8,nLen)];

        Ab.copy(byDat,nOSet,nReal,0,nLen);
        try
        {
            SecretKeySpec sks;
            Cipher      cipher;

            if(key.length<=8) {
                sks = new SecretKeySpec(key, "DES");
                cipher = Cipher.getInstance("DES/ECB/NoPadding");
            } else {
                sks = new SecretKeySpec(key, "DESede");
                cipher = Cipher.getInstance("DESede/ECB/NoPadding");
            }

            cipher.init(Cipher.DECRYPT_MODE, sks);
            nReal                                       = cipher.doFinal(nReal);
        }
        catch (Exception e)
        {
            nReal                                       = null;
            DBug.dbOut(logTag, "Exception:" + e);
        }
        return nReal;
    }
}
