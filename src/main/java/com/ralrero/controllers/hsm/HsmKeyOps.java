/*
 * Loads a key into the secure module and can check it against a key check value; it also offers a
 * module-side CBC-MAC and a byte padding helper. injectKey hands off to keyInjectOnStart. That
 * method wraps the raw key in an algorithm-specific body and packs it into a TKeyBlock with slot,
 * usage and flag data. It then derives save-mode bits and passes the block bytes to
 * ScfRequestHelper.putSCKeyKeyBlockData. Every module request here ends in ScfSender.sendRequest,
 * so its SCFunction must be set first or the calls report failure.
 */
package com.ralrero.controllers.hsm;

import com.ralrero.controllers.KKeyDllController;
import com.ralrero.controllers.PEDDLL;
import com.ralrero.controllers.TraceLog;
import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Cryto;
import com.ralrero.scfmanager.SysCmdClassHsm;

import java.util.Arrays;

public class HsmKeyOps
{
    private static final String LOG_TAG = HsmKeyOps.class.getSimpleName();

    /**
     * Passes an extra save mode of 0, so only the bits that keyInjectOnStart derives from the
     * index and the usage are sent.
     */
    public static int injectKey(byte[] aKsn, //only for dukpt
                                short aKeyIndex, byte[] aKbHeader,
                                short aFlagSlot, byte[] mKb, byte mType, byte mUsage, //part of key block
                                byte[] mKvc, //optional, key check value
                                short aVersion, short aSlotNo, short aFlagKey)
    {
        return keyInjectOnStart(aKsn, aKeyIndex, aKbHeader,
                                aFlagSlot, mKb, mType, mUsage,
                                mKvc,
                                aVersion, aSlotNo, aFlagKey, (short) 0);
    }

    // returns -1 on success, 1002 on invalid parameter, 1005 on failure, 1006 on key check value mismatch
    private static int keyInjectOnStart(byte[] aKsn, //only for dukpt
                                        short aKeyIndex, byte[] aKbHeader,
                                        short aFlagSlot, byte[] mKb, byte mType, byte mUsage, //part of key block
                                        byte[] mKvc, //optional, key check value
                                        short aVersion, short aSlotNo, short aFlagKey, short aSaveMode)
    {
        final String ksFunction = "keyInjectOnStart";
        int iReturnValue = PEDDLL.ACTIVITY_RESULT_KEY_NOT_INJECTED;
        Object dataKeyBody = null;

        // Picks the key body by algorithm. TDEA and AES take the key block as given. DUKPT needs a
        // 10-byte KSN and a 16-byte key and gives a parameter error otherwise.
        switch (mType)
        {
            case KKeyDllController.TKeyBlockConstant.K_ALGORITHM_TDEA:
                dataKeyBody = new SysCmdClassHsm.TDeaKb(mKb);
                break;
            case KKeyDllController.TKeyBlockConstant.K_ALGORITHM_AES:
                dataKeyBody = new SysCmdClassHsm.TAesKb(mKb);
                break;
            case KKeyDllController.TKeyBlockConstant.K_ALGORITHM_DUKPT:
                if(aKsn == null)
                {
                    TraceLog.debug(LOG_TAG, "K_ALGORITHM_DUKPT, aKsn == null");
                    iReturnValue = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;
                } 
                else if(aKsn.length != 10) 
                {
                    TraceLog.debug(LOG_TAG, "K_ALGORITHM_DUKPT, aKsn.length %d != 10", aKsn.length);
                    iReturnValue = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;
                } 
                else if(mKb == null) 
                {
                    TraceLog.debug(LOG_TAG, "K_ALGORITHM_DUKPT, mKeyDat == null");
                    iReturnValue = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;
                } 
                else if(mKb.length != 16) 
                {
                    TraceLog.debug(LOG_TAG, "K_ALGORITHM_DUKPT, mKeyDat.length %d != SC_DUKPT_SUPPORT_KEYLENGTH %d", mKb.length, 16);
                    iReturnValue = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;
                } 
                else
                {
                    SysCmdClassHsm.TDukptKb sDukptTypePar = new SysCmdClassHsm.TDukptKb();
                    sDukptTypePar.setKeyData(20, mKb);
                    sDukptTypePar.setKeyLen((short) mKb.length);

                    byte[] mKsnArray = new byte[10];
                    // Copies exactly 10 bytes, which the length check above has confirmed are
                    // present.
                    Ab.copy(aKsn, 0, mKsnArray, 0, mKsnArray.length);
                    sDukptTypePar.setKSN(mKsnArray);
                    dataKeyBody = sDukptTypePar;
                }
                break;
            default:
                // An unknown algorithm byte ends as a parameter error, so nothing is sent to the
                // module.
                iReturnValue = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;
                break;
        }//switch(mType)...

        // Only parameter errors skip the save; otherwise iReturnValue still holds the not-injected
        // code until the save result replaces it.
        if(iReturnValue != PEDDLL.ACTIVITY_RESULT_PARAM_ERR) 
        {
            SysCmdClassHsm.TKeyBlock mKeyBlock = new SysCmdClassHsm.TKeyBlock((SysCmdClassHsm.TKb) dataKeyBody, mKb.length, aFlagSlot, aSlotNo, mType, mUsage, aFlagKey);

            // Save-mode bits: a key index other than -1 adds 1 and 2, any usage except PIN adds 4,
            // and aSaveMode is ORed in last. Index 5 with a non-PIN usage gives 1|2|4 = 7; index
            // -1 with PIN usage stays 0.
            short iSaveMode = 0;
            if(aKeyIndex != -1)
            {
                iSaveMode |= 1;
                iSaveMode |= 2;
            }
            if(mUsage != KKeyDllController.TKeyBlockConstant.K_USAGE_PIN)
            {
                TraceLog.debug(LOG_TAG, "%s: add saveMode K_SaveKeyNoCheckMode", ksFunction);
                iSaveMode |= 4; //K_SaveKeyNoCheckMode
            }

            if(aSaveMode != 0)
            {
                iSaveMode |= aSaveMode;
            }
            // The existing key is deleted before saving, except for TMK usage, which is saved
            // without the delete step.
            boolean bFlagDeleteBeforeSave = true;

            //special process for TMK injection
            if(mUsage == KKeyDllController.TKeyBlockConstant.K_USAGE_TMK)
            {
                bFlagDeleteBeforeSave = false;
                TraceLog.debug(LOG_TAG, "%s: mUsage == K_USAGE_TMK, set flagDeleteBeforeSave %s", ksFunction, bFlagDeleteBeforeSave ? "TRUE" : "FALSE");
            }//if(mUsage == 1)...

            // The save mode goes in as the flag word, the block length as the key id, and
            // (aVersion << 16 | aKeyIndex) as the slot word. Version 2 with index 5 gives
            // 0x00020005; index -1 sign-extends and gives -1 whatever the version. Any result
            // other than 1 counts as not injected.
            iReturnValue = ScfRequestHelper.putSCKeyKeyBlockData(iSaveMode, mKeyBlock.toBytes(), (short) mKeyBlock.getKbLen(), aVersion << 16 | aKeyIndex, aKbHeader, bFlagDeleteBeforeSave) == 1 ? PEDDLL.ACTIVITY_RESULT_OK : PEDDLL.ACTIVITY_RESULT_KEY_NOT_INJECTED;
            // The check value is only verified after a successful save and only when a KVC was
            // supplied; without one, the successful save result is returned.
            if(iReturnValue == PEDDLL.ACTIVITY_RESULT_OK && mKvc != null)
            {
                byte[] mCheckData = {
                        0, 0, 0, 0, 0, 0, 0, 0
                };
                // Keys whose usage is decrypt are tested in decrypt mode, all others in encrypt
                // mode.
                short cipherMode = KKeyDllController.CipherModeConstant.K_Encrypt;
                if(mUsage == KKeyDllController.TKeyBlockConstant.K_USAGE_DECRYPT) 
                {
                    cipherMode = KKeyDllController.CipherModeConstant.K_Decrypt;
                }
                byte[] aCommand;

                switch (mType)
                {
                    case KKeyDllController.TKeyBlockConstant.K_ALGORITHM_DUKPT:
                        // For DUKPT the check value is computed here with DES over the raw key
                        // bytes, not by the module.
                        aCommand = Cryto.desEnc(mKb, mCheckData, 0, mCheckData.length);
                        break;
                    default:
                        // Other algorithms are checked by the module, which enciphers the zero
                        // block under the key addressed by aFlagKey, aFlagSlot and aSlotNo.
                        aCommand = ScfRequestHelper.encipherData(aFlagKey, aFlagSlot, aSlotNo, cipherMode, (short) mCheckData.length, mCheckData, (short) 0);
                        break;
                }//switch(mType)...

                TraceLog.debug(LOG_TAG, "mKvc:%s", Ab.toHStr(mKvc));
                TraceLog.debug(LOG_TAG, "Kvc:%s", Ab.toHStr(aCommand));
                // Assumes a mismatch until the first four computed bytes equal the first four
                // bytes of mKvc.
                iReturnValue = PEDDLL.ACTIVITY_RESULT_INVALID_KVC;

                if(Ab.isEqual(Ab.sub(aCommand, 0, 4), mKvc, 4)) 
                {
                    iReturnValue = PEDDLL.ACTIVITY_RESULT_OK; //OK
                }
            }//if(iReturnValue == -1 && mKvc != null)
        }//if(iReturnValue != 1002)

        TraceLog.debug(LOG_TAG, "%s:Stop(%d)", ksFunction, iReturnValue);
        return iReturnValue;
    }//static private int keyInjectOnStart(...)

    /**
     * Asks the module for a CBC-MAC over aPlainData with the given key, area and app ids. Returns
     * null for null, empty or non-multiple-of-8 input, for a missing or short reply, and for any
     * status other than 1.
     */
    public static byte[] computeCbcMac(short aKeyIndex, short aAreaIdx, short aAppUid, short aMode, byte[] aPlainData)
    {
        final String ksFunction = "hsmCbcMac";
        byte[] mReturnValue = null;

        if(aPlainData == null)
        {
            TraceLog.debug(LOG_TAG, "%s: aData == null", ksFunction);
        } else if(aPlainData.length == 0)
        {
            TraceLog.debug(LOG_TAG, "%s: aData.length == 0", ksFunction);
        } else if(aPlainData.length % 8 != 0)
        {
            TraceLog.debug(LOG_TAG, "%s: aData.length %d is not divisible by 8", ksFunction);
        } 
        else 
        {
            byte[] mRespData = ScfSender.sendRequest(new SysCmdClassHsm.SysFuncHsmCbcMacRequest(aKeyIndex, aAreaIdx, aAppUid, aMode, aPlainData));

            if(mRespData == null)
            {
                TraceLog.debug(LOG_TAG, "%s: respData == null", ksFunction);
            } 
            else if(mRespData.length < 2)
            {
                TraceLog.debug(LOG_TAG, "%s: respData.length %d < 2", ksFunction, mRespData.length);
            } 
            else
            {
                SysCmdClassHsm.SysFuncHsmCbcMacResponse mDataCbcMacResponse = new SysCmdClassHsm.SysFuncHsmCbcMacResponse(mRespData);
                short mStatus = mDataCbcMacResponse.getStatus();
                if(mStatus != 1)
                {
                    TraceLog.debug(LOG_TAG, "%s: status %d != KDefines.CMD_OK %d", ksFunction, (int) mStatus, (byte) 1);
                } 
                else 
                {
                    // The first two reply bytes hold the status, so the MAC is what follows them;
                    // a 10-byte reply gives an 8-byte MAC.
                    mReturnValue = Ab.sub(mRespData, 2, mRespData.length - 2);
                }
            }//if(mRespData == null)...else if...else...
        }//if(null == aData) {}...else...else...

        return mReturnValue;
    }//static public byte[] computeCbcMac(...)

    /**
     * @param aData      待填充的数据
     * @param aMask      填充的内容
     * @param iLengthMin 填充的块长度, 小于1时只复制数据
     * @return 填充后的数据
     */
    public static byte[] padData(byte[] aData, byte aMask, int iLengthMin)
    {
        final String ksFunction = "padData";
        byte[] mReturnValue = null;

        if(aData == null)
        {
            TraceLog.debug(LOG_TAG, "%s: aData == null", ksFunction);
        } else if(aData.length == 0)
        {
            TraceLog.debug(LOG_TAG, "%s: aData.length == 0", ksFunction);
            // Empty input gives a new empty array rather than null.
            mReturnValue = new byte[0];
        } else if(iLengthMin < 1)
        {
            // A block length below 1 returns a plain copy with no padding.
            mReturnValue = new byte[aData.length];
            System.arraycopy(aData, 0, mReturnValue, 0, aData.length);
        } else
        {
            int iExtraPadLength = 0;
            int iFillSize = aData.length;

            // A block length of 1 skips padding.
            if(iLengthMin > 1)
            {
                // Pads up to the next multiple of iLengthMin. 13 bytes with block 8 leave
                // remainder 5, so 3 pad bytes give 16; 16 bytes leave remainder 0 and get none.
                iExtraPadLength = iFillSize % iLengthMin;
                iExtraPadLength = iExtraPadLength > 0 ? iLengthMin - iExtraPadLength : 0;
                if(iExtraPadLength < 0)
                {
                    TraceLog.debug(LOG_TAG, "%s: extraPadLength %d < 0", ksFunction, iExtraPadLength);
                }
                else
                {
                    iFillSize += iExtraPadLength;
                }//if(iExtraPadLength < 0)...else...
            }//if(iLengthMin > 1)...

            mReturnValue = new byte[iFillSize];
            // The whole result is prefilled with aMask and the data is then copied over its front,
            // so the mask remains only in the tail.
            Arrays.fill(mReturnValue, aMask);
            System.arraycopy(aData, 0, mReturnValue, 0, aData.length);
        }//if(aData == null)...else...

        return mReturnValue;
    }//static public byte[] padData(...)
}//public class HsmKeyOps...
