/*
 * Fronts hardware key operations for the calling app: key status, encrypt/decrypt, key injection,
 * key block loading, deletion and a retail MAC. Each public method validates its arguments,
 * narrows the app's Android UID to a short, builds a SysCmdClassHsm request or calls an
 * HsmKeyOps/ScfRequestHelper helper, and treats a response status of 1 as success. It maps each
 * outcome to a PEDDLL result code or a boolean. ScfSender is static shared state: setIsScConnected
 * hands it the connection function, and keyInject and keyLoad use its active flag as a busy lock
 * that every exit must clear through releaseBusy. A single instance lives in the inherited static
 * mSPDeviceController.
 */
package com.ralrero.controllers;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.ralrero.controllers.hsm.HsmKeyOps;
import com.ralrero.controllers.hsm.RandomUtil;
import com.ralrero.controllers.hsm.ScfRequestHelper;
import com.ralrero.controllers.hsm.ScfSender;
import com.ralrero.lib.level1.Ab;
import com.ralrero.scfmanager.SysCmdClassHsm;

import java.util.Arrays;

public class KeyDllController extends SPDeviceController
{
    /*****************************************************************************************/
    /** Interfaces                                                                           */
    /***************************************************************************************/

    public interface KeyDllDelegate extends SPDeviceDelegate
    {

    }


    /*****************************************************************************************/
    /** Classes/Structs                                                                       */
    /***************************************************************************************/
    public static class BaseResult
    {
        /**
         * Holds a PEDDLL.ACTIVITY_RESULT_* code once an operation finishes; stays null only on an
         * object nobody has filled in yet.
         */
        public Integer resultCode;
        /**
         * Set only on the success path of each operation, so it is null whenever resultCode is not
         * OK.
         */
        public byte[] responseBytes;

        public BaseResult()
        {
            init();
        }

        private void init()
        {
            resultCode = null;
            responseBytes = null;
        }
    }

    /**
     * On success responseBytes is exactly two bytes: the key's algorithm code, then its usage
     * code.
     */
    public static class KeyStatusResult extends BaseResult
    {

    }

    /**
     * On success responseBytes holds the device's output data, with the first 8 bytes removed in
     * CBC mode.
     */
    public static class CipherResult extends BaseResult
    {

    }

    /**
     * On success responseBytes holds the bytes returned by HsmKeyOps.computeCbcMac, unchanged.
     */
    public static class RetailMacResult extends BaseResult
    {

    }


    /*****************************************************************************************/
    /** Declarations                                                                         */
    /***************************************************************************************/
    protected KeyDllDelegate delegate;


    /*****************************************************************************************/
    /** Initialization Methods/Constructors                                                   */
    /***************************************************************************************/
    protected KeyDllController(Context aContext, KeyDllDelegate aDelegate) {
        // Protected so that instances are created through getControllerInstance, which stores the
        // one instance in the inherited static slot.
        super(aContext, aDelegate);
        TraceLog.debug("[KeyDllController]", "[ConfigurationController]");
        this.delegate = aDelegate;
    }


    /*****************************************************************************************/
    /** Static Methods                                                                       */
    /***************************************************************************************/
    public static KeyDllController getControllerInstance(Context aContext, KeyDllDelegate aDelegate)
    {
        TraceLog.debug("[KeyDllController]", "[getControllerInstance] context : " + aContext + ", listener : " + aDelegate);

        // The delegate is checked before the instance lookup, so a null delegate is rejected even
        // when an instance already exists.
        if (aDelegate == null)
        {
            throw new IllegalArgumentException("KeyDllDelegate cannot be null");
        }

        // The context is needed only to build the instance; later calls may pass null without
        // error and keep the original context.
        if (mSPDeviceController == null)
        {
            if (aContext == null)
            {
                throw new IllegalArgumentException("Context cannot be null");
            }

            mSPDeviceController = new KeyDllController(aContext, aDelegate);
        }
        else
        {
            ((KeyDllController) mSPDeviceController).delegate = aDelegate;
        }

        // The cast requires mSPDeviceController to hold a KeyDllController; if a different
        // SPDeviceController subclass filled the slot first, this throws ClassCastException.
        return (KeyDllController) mSPDeviceController;
    }


    /*****************************************************************************************/
    /** Overrides                                                                            */
    /***************************************************************************************/
    @Override
    protected boolean setIsScConnected(boolean isScConnected)
    {
        // ScfSender is updated before the base class records the new state, so the sender already
        // has the connection function (or has it cleared) by the time the state changes.
        if (isScConnected)
        {
            ScfSender.setSCFunction(mScFunc);
        }
        else
        {
            // Clearing the function on disconnect keeps ScfSender from holding a function object
            // after the connection it came from has gone.
            ScfSender.setSCFunction(null);
        }

        return super.setIsScConnected(isScConnected);
    }


    /*****************************************************************************************/
    /** Internal Override Methods                                                             */
    /***************************************************************************************/
    //*****************************************************************************************

    protected String getAppPackageName(Context aContext)
    {
        // Reads the name from the application context rather than the given context, so any
        // Activity or Service of the app yields the same package name.
        String strPkgName = aContext.getApplicationContext().getPackageName();
        TraceLog.debug("[KeyDllController]", strPkgName);
        return strPkgName;
    }

    //*****************************************************************************************

    protected int getAppUid(Context aContext)
    {
        String strPkgName = null;
        int iUid = 0;

        try {
            strPkgName = getAppPackageName(aContext);

            ApplicationInfo appInfo = aContext.getPackageManager().getApplicationInfo(strPkgName, 0);

            iUid = appInfo.uid;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        TraceLog.debug("[KeyDllController]", "UID:%d", iUid);

        return iUid;
    }

    //*****************************************************************************************

    protected int passResult(int aIn)
    {
        return aIn;
    }


    //*****************************************************************************************
    protected int releaseBusy(int aIn)
    {
        ScfSender.setActive(false);
        return aIn;
    }


    //*****************************************************************************************
    protected KeyStatusResult passKeyStatus(KeyStatusResult aIn)
    {
        return aIn;
    }


    //*****************************************************************************************

    protected CipherResult passCipher(CipherResult aIn)
    {
        return aIn;
    }


    /*****************************************************************************************/
    /** Internal Helper Methods                                                               */
    /***************************************************************************************/

    //*****************************************************************************************
    private KeyStatusResult queryKeyStatus( Context aContext, short aKeyIdx, short aAreaIdx, short aAppUID)
    {
        // The do/while(false) block uses break as a jump to the common exit. iRet is raised before
        // each check, so the code left after a break names the step that failed: no reply gives
        // OPERATION_ERR, status other than 1 gives KEY_NOT_INJECTED, an owner mismatch gives
        // INVALID_OWNER.
        String logId = "keyStatusOnStart";
        KeyStatusResult result = new KeyStatusResult();
        int iRet = PEDDLL.ACTIVITY_RESULT_OPERATION_ERR;

        do
        {
            byte[] pRet = ScfSender.sendRequest(new SysCmdClassHsm.SysFuncReadInfoRequest(aKeyIdx, aAreaIdx, aAppUID));
            if (pRet == null)
            {
                break;
            }

            iRet = PEDDLL.ACTIVITY_RESULT_KEY_NOT_INJECTED;
            // A status of 1 is the only value treated as success, here and in every other response
            // check in this class.
            SysCmdClassHsm.SysFuncReadInfoResponse rsp = new SysCmdClassHsm.SysFuncReadInfoResponse(pRet);
            if (rsp.getStatus() != 1)
            {
                break;
            }

            SysCmdClassHsm.TKeyInfo info = rsp.getKeyInfo();
            TraceLog.debug("[KeyDllController]", "MAC : %s", Ab.toHStr(info.getKbMac()));
            TraceLog.debug("[KeyDllController]", "KBLen : %d", info.getKbLen());
            TraceLog.debug("[KeyDllController]", "KeyIndex : %d", info.getKeyIdx());
            TraceLog.debug("[KeyDllController]", "KeyVersion : %d", info.getKeyVersion());
            TraceLog.debug("[KeyDllController]", "KeyAlgorithm : %d", info.getAlgorithm());
            TraceLog.debug("[KeyDllController]", "KeyUsage : %d", info.getUsage());
            TraceLog.debug("[KeyDllController]", "KVC : %s", Ab.toHStr(info.getKvc()));
            // The package-name lookup is for the log only and does not affect the result.
            TraceLog.debug("[KeyDllController]", "Owner : %d-%s", info.getOwner(), aContext.getPackageManager().getNameForUid(info.getOwner()));
            iRet = PEDDLL.ACTIVITY_RESULT_INVALID_OWNER;
            // A key is reported only to the app whose narrowed UID owns it, so another app asking
            // about the same index gets INVALID_OWNER and no bytes.
            if (info.getOwner() == aAppUID)
            {
                result.responseBytes = new byte[2];

                result.responseBytes[0] = info.getAlgorithm();
                result.responseBytes[1] = info.getUsage();
                iRet = PEDDLL.ACTIVITY_RESULT_OK;
            }
        }
        while (false);

        TraceLog.debug("[KeyDllController]", "%s:Stop()%d", logId, iRet);
        result.resultCode = iRet;
        return passKeyStatus(result);
    }


    //*****************************************************************************************
    public KeyStatusResult keyStatus(Context aContext, short aKeyIdx)
    {
        // Returns PARAM_ERR directly for a null context, without going through passKeyStatus;
        // otherwise the query always uses area index 0.
        String logId = "keyStatus";
        KeyStatusResult result;

        if ( aContext == null )
        {
            TraceLog.debug("[KeyDllController]", "%s: aContext == null", logId);
            result = new KeyStatusResult();
            result.resultCode = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;
            return result;
        }

        return queryKeyStatus(aContext, aKeyIdx, (short)0, (short) getAppUid(aContext));
    }


    //*****************************************************************************************
    // Returns the IV followed by the input data, or null when both are empty.
    private byte[] joinBuffers(byte[] aInputData, byte[] aIv)
    {
        byte[] cipherData = null;

        int iInputDataLen = 0;
        int iIvLen = 0;

        // A null buffer counts as length 0, so only null or empty in both inputs gives a total
        // below 1; for example an 8-byte IV with 16 bytes of data gives 24 and a 24-byte IV-first
        // buffer.
        iInputDataLen = ( aIv == null ? iIvLen : aIv.length ) + ( aInputData == null ? iInputDataLen : aInputData.length);

        if (iInputDataLen < 1)
        {
            return null;
        }

        cipherData = Ab.cat(cipherData, aIv);
        cipherData = Ab.cat(cipherData, aInputData);

        return cipherData;
    }

    //*****************************************************************************************
    public CipherResult cipher(Context aContext, short aKeyIdx, short aMode, byte[] aInputData)
    {
        // Supplies an all-zero 8-byte IV; it is sent only if aMode has the CBC bit, and is ignored
        // otherwise.
        byte[] aIv = new byte[8];
        Arrays.fill(aIv, (byte) 0);
        return cipher(aContext, aKeyIdx, aMode, aInputData, aIv);

    }


    //*****************************************************************************************
    public CipherResult cipher(Context aContext, short aKeyIdx, short aMode, byte[] aInputData, byte[] aIv)
    {
        String logId = "cipher";
        CipherResult result;
        // Every validation failure below returns a fresh result with PARAM_ERR at once, skipping
        // the Stop log and passCipher.
        int iRet = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;

        do
        {
            if ( aContext == null )
            {
                TraceLog.debug("[KeyDllController]", "%s: aContext == null", logId);
                result = new CipherResult();
                result.resultCode = iRet;
                return result;
            }

            short shAreaIdx = 0;
            // The UID is looked up before the remaining checks, so the package lookup runs even
            // for calls that then fail validation.
            short shAppUid  = (short) getAppUid(aContext);

            // Validation Begin
            if ( aKeyIdx == (short) 0xFFFF )
            {
                TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d) aInputData == null", logId, aKeyIdx);
                result = new CipherResult();
                result.resultCode = iRet;
                return result;
            }

            if ( aInputData == null )
            {
                TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d) aInputData == null", logId, aKeyIdx);
                result = new CipherResult();
                result.resultCode = iRet;
                return result;
            }

            if ( aInputData.length == 0 )
            {
                TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d) aInputData.length == 0", logId, aKeyIdx);
                result = new CipherResult();
                result.resultCode = iRet;
                return result;
            }

            // For example aMode 0x0020 or 0x0030 selects CBC, while 0x0000 or 0x0010 sends the
            // data alone with no IV.
            boolean bCbcMode = (( aMode & KKeyDllController.CipherModeConstant.K_CbcMode ) == KKeyDllController.CipherModeConstant.K_CbcMode);
            byte [] cipherData = aInputData;

            if (bCbcMode)
            {
                if ( aIv == null )
                {
                    TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d) aIv == null", logId, aKeyIdx);
                    result = new CipherResult();
                    result.resultCode = iRet;
                    return result;
                }

                // Only 8- and 16-byte IVs pass; any other length, including 0, is a parameter
                // error.
                if ( aIv.length != 8 && aIv.length != 16)
                {
                    TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d) aIv.length %d != 8", logId, aKeyIdx, aIv.length);
                    result = new CipherResult();
                    result.resultCode = iRet;
                    return result;
                }

                // The IV is placed in front of the data so the device gets one IV-then-data
                // buffer; an 8-byte IV and 16 bytes of data give a 24-byte request with shDataLen
                // 24.
                cipherData = joinBuffers(aInputData, aIv);
                if ( cipherData == null || cipherData.length == 0 )
                {
                    if (cipherData == null)
                    {
                        TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d) cipherData == null", logId, aKeyIdx);
                        result = new CipherResult();
                        result.resultCode = iRet;
                        return result;
                    }
                    else if(cipherData.length == 0)
                    {
                        TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d) cipherData.length == 0", logId, aKeyIdx);
                        result = new CipherResult();
                        result.resultCode = iRet;
                        return result;
                    }
                }
            }

            // The length travels as a short, so it matches the buffer only while the buffer is at
            // most 32767 bytes.
            short shDataLen = (short) cipherData.length;

            // From here on a failure means the device call went wrong rather than bad input, so
            // breaks report OPERATION_ERR.
            iRet = PEDDLL.ACTIVITY_RESULT_OPERATION_ERR;

            // Created before the request so that every break below still reaches a non-null result
            // at the shared exit.
            result = new CipherResult();

            // In CBC mode the leading 8 bytes of the response are dropped
            int iSkipCount = bCbcMode ? 8 : 0;
            byte[] pRet = ScfSender.sendRequest(new SysCmdClassHsm.SysFuncHsmCipherRequest(aKeyIdx, shAreaIdx, shAppUid, aMode, shDataLen, cipherData));
            if (pRet == null)
            {
                break;
            }
            SysCmdClassHsm.SysFuncHsmCipherResponse pRsp = new SysCmdClassHsm.SysFuncHsmCipherResponse(pRet);
            if (pRsp.getStatus() != 1)
            {
                break;
            }

            int shResLen = pRsp.getDataLength();

            TraceLog.debug("[KeyDllController]", "%s: ciphered result data length %d", logId, shResLen);

            // The reported length must be positive and, in CBC mode, at least the 8 bytes to be
            // dropped; for example a 24-byte CBC reply yields 16 bytes to the caller, and a 5-byte
            // one is an OPERATION_ERR.
            if(shResLen <= 0 || shResLen < iSkipCount)
            {
               break;
            }

            cipherData = pRsp.getCipherData();

            if ( iSkipCount > 0 )
            {
                cipherData = Ab.sub(cipherData, iSkipCount, -1);
            }

            TraceLog.debug("[KeyDllController]", "%s: ciphered data length %d", logId, cipherData.length);

            result.responseBytes = cipherData;
            iRet = PEDDLL.ACTIVITY_RESULT_OK;
        }
        while (false);

        TraceLog.debug("[KeyDllController]", "%s:Stop()%d", logId, iRet);
        // Only runs for calls that passed validation; it stamps the final code on the result and
        // hands it to passCipher.
        result.resultCode = iRet;
        return passCipher(result);
    }


    //*****************************************************************************************
    private int injectKeyBlock(byte[] dukptKsnInternal, 
                               short aTargetKeyIdx,
                               short aTargetKeySlot,
                               byte[] aKeyBlock,
                               byte aKeyAlgorithmEnum,
                               byte aKeyUsageEnum,
                               byte[] aKVC,
                               short aKeyVersion,
                               short aKeyExpDate,
                               short aAppuid, byte[] aDukptKsnToExt)
    {
        // Forwards to HsmKeyOps.injectKey in a different argument order: the external KSN goes
        // third, right after the target index, not last. Whatever code comes back, releaseBusy
        // clears the busy flag that keyInject set.
        int iRet = 0;
        
        iRet = HsmKeyOps.injectKey( dukptKsnInternal,
                aTargetKeyIdx,
                aDukptKsnToExt,
                aTargetKeySlot,
                aKeyBlock,
                aKeyAlgorithmEnum,
                aKeyUsageEnum,
                aKVC,
                aKeyVersion,
                aKeyExpDate,
                aAppuid);
        return releaseBusy(iRet);
    }


    /*****************************************************************************************/
    /** Key Inject public functions                                                           */
    /***************************************************************************************/

    //*****************************************************************************************
    public int keyInject(Context aContext, short aTargetKeyIdx, short aTargetKeySlot, byte[] aKeyBlock, byte aKeyAlgorithmEnum, byte aKeyUsageEnum, byte[] aKCV)
    {
       // Shorthand with no external KSN; it also passes no internal KSN, through the overload
       // below.
       return keyInject(aContext, aTargetKeyIdx,  aTargetKeySlot, aKeyBlock, aKeyAlgorithmEnum, aKeyUsageEnum, aKCV, null);
    }


    //*****************************************************************************************
    public int keyInject(Context aContext, short aTargetKeyIdx, short aTargetKeySlot, byte[] aKeyBlock, byte aKeyAlgorithmEnum, byte aKeyUsageEnum, byte[] aKVC, byte[] aDukptKsnToExt)
    {
        // Adds a null internal KSN and delegates to the full overload.
        return keyInject(aContext, null, aTargetKeyIdx, aTargetKeySlot, aKeyBlock, aKeyAlgorithmEnum, aKeyUsageEnum, aKVC, aDukptKsnToExt);
    }


    //*****************************************************************************************
    public int keyInject(Context aContext, byte[] dukptKsnInternal, short aTargetKeyIdx, short aTargetKeySlot, byte[] aKeyBlock, byte aKeyAlgorithmEnum, byte aKeyUsageEnum, byte[] aKVC)
    {
        // Adds a null external KSN and delegates to the full overload.
        return keyInject(aContext, dukptKsnInternal, aTargetKeyIdx, aTargetKeySlot, aKeyBlock, aKeyAlgorithmEnum, aKeyUsageEnum, aKVC, null);
    }


    //*****************************************************************************************
    public int keyInject(Context aContext, byte[] dukptKsnInternal, short aTargetKeyIdx, short aTargetKeySlot, byte[] aKeyBlock, byte aKeyAlgorithmEnum, byte aKeyUsageEnum, byte[] aKVC, byte[] aDukptKsnToExt)
    {
        // The full injection path that the other overloads reach. It takes the ScfSender busy
        // flag, validates the context, the slot and the key block, and then hands off to
        // injectKeyBlock, which releases the flag. The key version and expiry sent are always 0.
        String logId = "keyInject";
        int iRet = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;

        do
        {
            short shKeyVer = 0 ;
            short shExp    = 0;
            short shAppuid = 0;

            // A concurrent inject or load gets BUSY through passResult, which leaves the flag
            // alone so the operation already running keeps it.
            if(ScfSender.isActive())
            {
                TraceLog.debug("[KeyDllController]", "%s: BUSY", logId);
                iRet = PEDDLL.ACTIVITY_RESULT_BUSY;

                return passResult(iRet);
            }

            // The flag is set before validation, so validation failures break to the releaseBusy
            // at the end of the method rather than returning directly.
            ScfSender.setActive(true);

            if ( aContext == null )
            {
                TraceLog.debug("[KeyDllController]", "%s: aContext == null", logId);
                break;
            }

            // Only the slot and key block are checked here; the target index, KVC and both KSNs go
            // to HsmKeyOps.injectKey without checks, null included.
            if ( aTargetKeySlot == (short) 0xFFFF
                    || aKeyBlock == null)
            {
                TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d,%d)", logId, aTargetKeySlot, shExp);
                break;
            }

            shAppuid = (short) getAppUid(aContext);

            // Returns directly because injectKeyBlock itself calls releaseBusy; going on to the
            // end of the method would release the flag twice.
            return injectKeyBlock(dukptKsnInternal,
                                  aTargetKeyIdx,
                                  aTargetKeySlot,
                                  aKeyBlock,
                                  aKeyAlgorithmEnum,
                                  aKeyUsageEnum,
                                  aKVC,
                                  shKeyVer,
                                  shExp,
                                  shAppuid,
                                  aDukptKsnToExt );
        } while (false);

        return releaseBusy(iRet);
    }


    /*****************************************************************************************/
    /** Key Load public functions                                                             */
    /***************************************************************************************/

    //*****************************************************************************************
    public int keyLoad(Context aContext, short aEncryptedBlockLen, byte[] aKeyBlockData)
    {
        // Loads an already encrypted key block under the caller's UID, using the same busy flag as
        // keyInject. Validation failures return PARAM_ERR through releaseBusy at once; every other
        // path leaves the loop and releases once at the end.
        String logId = "keyLoad";
        int iRet = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;

        do
        {
            if(ScfSender.isActive())
            {
                TraceLog.debug("[KeyDllController]", "%s: BUSY", logId);
                iRet = PEDDLL.ACTIVITY_RESULT_BUSY;

                return passResult(iRet);
            }

            ScfSender.setActive(true);

            if ( aContext == null )
            {
                TraceLog.debug("[KeyDllController]", "%s: aContext == null", logId);
                return releaseBusy(iRet);
            }

            // The declared length is only checked to be positive and is sent separately from the
            // array; it is not compared with aKeyBlockData.length.
            if ( aEncryptedBlockLen < 1 )
            {
                TraceLog.debug("[KeyDllController]", "%s: aEncryptedKeyBlockLength %d < 1", logId, aEncryptedBlockLen);
                return releaseBusy(iRet);
            }

            if ( aKeyBlockData == null )
            {
                TraceLog.debug("[KeyDllController]", "%s: aKbData == null", logId);
                return releaseBusy(iRet);
            }

            if( aKeyBlockData.length < 1)
            {
                TraceLog.debug("[KeyDllController]", "%s: aKbData.length %d < 1", logId, aKeyBlockData.length);
                return releaseBusy(iRet);
            }

            short shAppuid = (short) getAppUid(aContext);

            byte[] pRet = ScfSender.sendRequest(new SysCmdClassHsm.SysFuncHsmKeyLoadRequest(shAppuid, aEncryptedBlockLen, aKeyBlockData));
            if (pRet == null)
            {
                // iRet has not been changed yet at this point, so a null reply reports PARAM_ERR;
                // only a reply whose status is not 1 reports OPERATION_ERR.
                break;
            }

            iRet = PEDDLL.ACTIVITY_RESULT_OPERATION_ERR;

            SysCmdClassHsm.SysFuncHsmKeyLoadResponse rsp = new SysCmdClassHsm.SysFuncHsmKeyLoadResponse(pRet);
            if (rsp.getStatus() != 1)
            {
                break;
            }

            iRet = PEDDLL.ACTIVITY_RESULT_OK;
        } while (false);

        TraceLog.debug("[KeyDllController]", "%s:Stop()%d", logId, iRet);
        return releaseBusy(iRet);
    }


    /*****************************************************************************************/
    /** Wipe all/Erase Key public functions                                                                    */
    /***************************************************************************************/

    //*****************************************************************************************
    public boolean keyDeleteAll(Context aContext)
    {
        // Asks ScfRequestHelper to delete every key owned by the caller's narrowed UID and returns
        // true only when RandomUtil.isSuccess accepts the code. It neither checks nor sets the
        // busy flag, and it returns no detail on failure.
        String logId = "keyDeleteAll";
        boolean bIsOk = false;

        do
        {
            if ( aContext == null )
            {
                TraceLog.debug("[KeyDllController]", "%s: aContext == null", logId);
                break;
            }

            short shAppuid = (short) getAppUid(aContext);

            int iRet = ScfRequestHelper.deleteKey(shAppuid);

            if (!RandomUtil.isSuccess(iRet))
            {
                TraceLog.debug("[KeyDllController]", "%s:, deleteSCKeysByAppId iRet %d < 0", logId, iRet);
                break;
            }

            bIsOk = true;
        } while (false);

        return bIsOk;
    }


    //*****************************************************************************************
    public boolean keyDelete(Context aContext, short aKeyIdx)
    {
        // Deletes one key at the given index for the caller's UID, always in slot 0. It returns
        // false for a null context, an index of -1, or a code that RandomUtil.isSuccess rejects.
        String logId = "keyDelete";
        boolean bIsOk = false;
        short shAppuid = 0;
        short shKeySlot = 0;

        do
        {
            if ( aContext == null )
            {
                TraceLog.debug("[KeyDllController]", "%s: aContext == null", logId);
                break;
            }

            if ( aKeyIdx == (short) 0xFFFF )
            {
                TraceLog.debug("[KeyDllController]", "%s:Invalid Idx(%d,%d)", logId, aKeyIdx, shKeySlot);
                break;
            }

            shAppuid = (short) getAppUid(aContext);

            int iRet = ScfRequestHelper.deleteKey(aKeyIdx, shKeySlot, shAppuid);

            if (!RandomUtil.isSuccess(iRet))
            {
                TraceLog.debug("[KeyDllController]", "%s:, deleteSCKey iRet %d < 0", logId, iRet);
                break;
            }

            bIsOk = true;
        } while (false);

        return bIsOk;
    }


    /*****************************************************************************************/
    /** Calculate/Compute RetailMac public functions                                                              */
    /***************************************************************************************/

    //*****************************************************************************************
    public RetailMacResult calcRetailMac(Context aContext, short aMacKeyIdx, byte[] aDataToMac)
    {
        // Builds the MAC input from an all-zero 8-byte vector followed by the padded data and
        // passes it, with mode 6 and area 0, to HsmKeyOps.computeCbcMac. Input failures leave
        // PARAM_ERR, and a null MAC gives OPERATION_ERR.
        String logId = "calcRetailMac";

        RetailMacResult result = new RetailMacResult();
        int iRet = PEDDLL.ACTIVITY_RESULT_PARAM_ERR;

        do
        {
            if (aContext == null)
            {
                TraceLog.debug("[KeyDllController]", "%s: aContext == null", logId);
                break;
            }

            if (aMacKeyIdx == (short) 0xFFFF)
            {
                TraceLog.debug("[KeyDllController]", "%s: aKeyIdx == -1", logId);
                break;
            }

            if (aDataToMac == null)
            {
                TraceLog.debug("[KeyDllController]", "%s: aData == null", logId);
                break;
            }

            if( aDataToMac.length == 0)
            {
                TraceLog.debug("[KeyDllController]", "%s: aData.length == 0", logId);
                break;
            }

            short shAreaIdx = 0;
            short shAppUid = (short) getAppUid(aContext);
            short shMode = 6;

            byte[] vector = new byte[8];
            Arrays.fill(vector, (byte) 0);

            // The data is passed to HsmKeyOps.padData with 0x00 and 8; a null result is treated as
            // bad input and reported as PARAM_ERR.
            byte[] paddedData = HsmKeyOps.padData(aDataToMac, (byte) 0x00, 8);

            if (paddedData == null)
            {
                TraceLog.debug("[KeyDllController]", "%s: padData == null", logId);
                break;
            }

            // Gives the same layout that cipher builds for CBC: vector first, then data, so the
            // device input is 8 bytes longer than the padded data.
            byte[] macInput = Ab.cat(vector, paddedData);

            iRet = PEDDLL.ACTIVITY_RESULT_OPERATION_ERR;

            byte computedData[] = HsmKeyOps.computeCbcMac(aMacKeyIdx, shAreaIdx, shAppUid, shMode, macInput);
            if (computedData == null)
            {
                break;
            }

            iRet = PEDDLL.ACTIVITY_RESULT_OK;

            result.responseBytes = computedData;
        } while (false);

        // The result goes back without an identity hook, unlike keyStatus and cipher.
        result.resultCode = iRet;

        return result;
    }

}
