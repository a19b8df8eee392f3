/*
 * Turns the asynchronous SCFunction send into a blocking call and builds the module commands for
 * enciphering, saving key blocks and deleting keys. sendRequestBlocking shares a RequestState
 * between the caller and the callback. The caller holds the lock while sending and then waits; a
 * callback sets done and notifies, so a reply that arrives before the wait is not lost. The
 * command helpers go through ScfSender.sendRequest and read a status field from the reply, where 1
 * means success. putSCKeyKeyBlockData parses the key block by its type byte, can delete the old
 * key first, and maps failure statuses through mapErrorCode.
 */
package com.ralrero.controllers.hsm;

import com.ralrero.controllers.TraceLog;
import com.ralrero.controllers.hsm.block.PacketHeader;
import com.ralrero.controllers.hsm.block.RawPacket;
import com.ralrero.controllers.hsm.block.SettingsPacket;
import com.ralrero.controllers.hsm.block.StatusPacket;
import com.ralrero.controllers.hsm.block.TablePacket;
import com.ralrero.lib.level1.Ab;
import com.ralrero.scfmanager.SCFunction;
import com.ralrero.scfmanager.ScfRequest;
import com.ralrero.scfmanager.ScfRequestCallback;
import com.ralrero.scfmanager.SysCmdClassHsm;

public class ScfRequestHelper
{
    private static final String LOG_TAG = ScfRequestHelper.class.getSimpleName();

    /**
     * Returns null for a null request and an empty array when the payload length is zero or less.
     * Otherwise it returns a new array made by concatenating the payload onto an empty one.
     */
    public static byte[] getPayloadBytes(ScfRequest aScfRequest)
    {
        byte[] mData = null;

        if(aScfRequest == null)
        {
            return mData;
        }
    
        mData = new byte[0];
    
        if(aScfRequest.getPayloadLength() > 0)
        {
            mData = Ab.cat(mData, aScfRequest.getPayload());
        }
    
        return mData;
    }

    /**
     * Only positive return codes from SendSCFuncRequest count as a successful hand-off.
     */
    public static boolean isSuccessCode(int aReturnCode)
    {
        return aReturnCode > 0;
    }

    /**
     * Shared between the waiting caller and the callbacks; its fields are read and written under
     * lock, and response starts with every field null.
     */
    static class RequestState
    {
        public Object lock;
        public boolean done;
        public ScfResponse response;

        public RequestState()
        {
            lock = new Object();
            done = false;
            response = new ScfResponse();
        }
    }

    // Sends the request and waits until the reply arrives or the send fails
    public static ScfResponse sendRequestBlocking(SCFunction aFunction, ScfRequest aScfRequest)
    {
        RequestState state = new RequestState();

        ScfRequestCallback callback = new ScfRequestCallback()
        {
            // Only called inside synchronized(state.lock). Woken waiters cannot resume until the
            // lock is released, so setting done after notifyAll is still seen in time.
            private void notifyDone()
            {
                state.lock.notifyAll();
                state.done = true;
            }

            @Override
            public void onSendComplete(int aSendStatus)
            {
                synchronized(state.lock)
                {
                    // Status 6 ends nothing here, so the caller keeps waiting for onReplyComplete.
                    // Any other status is recorded as the send failure and releases the caller
                    // with no reply data.
                    if(aSendStatus != 6)
                    {
                        TraceLog.debug(LOG_TAG, "onSendComplete returnCode " + aSendStatus + " != " + 6);
                        state.response.sendStatus = aSendStatus;
                        notifyDone();
                    }
                }
            }

            @Override
            public void onReplyComplete(byte[] aRespData)
            {
                synchronized(state.lock)
                {
                    if(aRespData == null)
                    {
                        TraceLog.debug(LOG_TAG, "onReplyComplete, respData == null");
                    }

                    // Logs at most the first 32 bytes; a null reply is still stored and still
                    // releases the caller.
                    int length = aRespData == null ? 0 : aRespData.length;
                    if(length > 0)
                    {
                        String strRespData = Ab.toHStr(aRespData, 0, length > 32 ? 32 : length);
                        TraceLog.debug(LOG_TAG, "onReplyComplete, len " + length + ", " + strRespData);
                    }
                    state.response.respData = aRespData;
                    notifyDone();
                }
            }
        };

        // Holding the lock across the send makes a callback on another thread block until wait
        // releases it. A callback run on this thread sets done, so the wait is skipped.
        synchronized(state.lock)
        {
            state.response.returnCode = aFunction.SendSCFuncRequest(aScfRequest, callback);
            logRequest(aScfRequest);

            if(isSuccessCode(state.response.returnCode) && !state.done)
            {
                try
                {
                    // An interrupt ends the wait early and returns the response as it stands,
                    // possibly without reply data.
                    state.lock.wait();
                } catch(InterruptedException e)
                {
                    e.printStackTrace();
                }
            }//if(isSuccessCode(...))...
        }

        // With a non-positive return code no callback was awaited, so the response carries only
        // that code.
        if(!isSuccessCode(state.response.returnCode))
        {
            TraceLog.debug(LOG_TAG, "SendSCFuncRequest_blocking, request NOT success " + state.response.returnCode);
        }

        return state.response;
    }

    public static void logRequest(ScfRequest aScfRequest)
    {
        if(aScfRequest == null)
        {
            TraceLog.debug(LOG_TAG, "debugScfRequest, aScfRequest == null");
        }
        else
        {
            byte [] mData      = getPayloadBytes(aScfRequest);
            // Builds a line such as (0x0A,0x01,4) followed by the payload hex.
            String   strClassId = String.format("0x%02X", aScfRequest.getClassId());
            String   strFuncId  = String.format("0x%02X", aScfRequest.getFuncId());
            int      len        = mData == null ? 0 : mData.length;
            String   strData    = Ab.toHStr(mData);
            String   strText    = "(" + strClassId + "," + strFuncId + "," + len + ") " + strData;

            TraceLog.debug(LOG_TAG, "send " + strText);
        }
    }//public static void logRequest(ScfRequest aScfRequest)

    /**
     * Returns the cipher data when the device reports status 1. Returns null on null input, on
     * input longer than aDataLength, or on a failed request. The request always carries
     * aDataLength bytes.
     */
    public static byte[] encipherData(short aAppUid, short aKeyIdx, short aAreaIdx, short aMode, short aDataLength, byte[] aPlainData, short aPlainSrcOffset)
    {
        final String ksFunction = "cipherSC";
        byte[] mReturnValue = null;

        if (null == aPlainData)
        {
            TraceLog.debug(LOG_TAG,"%s: cipherData == null", ksFunction);
            return null;
        }
        //if(null == aPlainData)...
        if (aPlainData.length > aDataLength)
        {
            TraceLog.debug(LOG_TAG,"%s: cipherData.length > dataLength", ksFunction, aPlainData.length, aDataLength);
            return null;
        }
        //if(aPlainData.length > aDataLength)...

        byte[] dataValidPlainData = new byte[aDataLength];
        // The plain data is copied into a buffer of aDataLength bytes, so shorter input is
        // zero-padded; 5 bytes with aDataLength 8 are sent with three trailing zeros.
        Ab.copy(aPlainData, 0, dataValidPlainData, 0, aPlainData.length);

        final short PLAIN_TEXT_LENGTH = (short) ((dataValidPlainData.length) & 0xFFFF);
        SysCmdClassHsm.SysFuncHsmCipherRequest dataCipherRequestPar = new SysCmdClassHsm.SysFuncHsmCipherRequest(
                aKeyIdx,
                aAreaIdx,
                aAppUid,
                aMode,
                PLAIN_TEXT_LENGTH,
                dataValidPlainData
        );//new SysFuncHsmCipherRequest(...)

        RandomUtil.fillRandom(dataValidPlainData);
        byte[] respData = ScfSender.sendRequest(dataCipherRequestPar);

        if (null != respData)
        {
            SysCmdClassHsm.SysFuncHsmCipherResponse dataCipherResponse = new SysCmdClassHsm.SysFuncHsmCipherResponse(respData);
            short iStatus = dataCipherResponse.getStatus();
            // Only status 1 gives cipher data; a null reply or any other status leaves null.
            if (iStatus == 1)
            {
                mReturnValue = dataCipherResponse.getCipherData();
            }//if(iStatus == 1)...
        }//if(null != respData)...

        TraceLog.debug(LOG_TAG,"%s:Out=%s", ksFunction, Ab.toHStr(mReturnValue));

        return mReturnValue;

    }//static byte[] encipherData(...)


    /**
     * Reads the type field of the packet header, which putSCKeyKeyBlockData uses to pick the body
     * length and the packet class.
     */
    public static byte getKeyBlockType(byte[] aKb)
    {
        RawPacket mKbData = new RawPacket();
        mKbData.load(aKb);
        return mKbData.getType();
    }

    /**
     * Returns the header count field, which is used as the slot number when the old key is
     * deleted.
     */
    public static short getKeyBlockSlotId(byte[] aKb)
    {
        RawPacket mKbData = new RawPacket();
        mKbData.load(aKb);
        return mKbData.getCount();
    }

    /**
     * Takes the low 16 bits of mStatus as a signed short: 0xFFFF is -1 and gives 236, 0xFFFE is -2
     * and gives 232. Any other value returns mReturnValue unchanged.
     */
    public static int mapErrorCode(int mStatus, int mReturnValue)
    {
        short mRet = (short)(mStatus & 0xFFFF);

        switch(mRet)
        {
            case -2:
                mReturnValue = 232;
                break;
            case -1:
                mReturnValue = 236;
                break;
            default:
                break;
        }//switch((short) (mStatus & 0xFFFF))...

        return mReturnValue;
    }//public static int mapErrorCode(...)

    /**
     * Returns 1 when the module stores the block. Bad input, a missing reply or a failed delete
     * give -16, and a failing status gives the mapErrorCode result. The do-while(false) lets each
     * check break straight to the return.
     */
    public static int putSCKeyKeyBlockData(short aFlagKey, byte[] aKb, short aKeyId, int aFlagSlot, byte[] aSign, boolean aFlagDeleteBeforeSave)
    {
        final String ksFunction = "putSCKeyKeyBlockData";
        int mReturnValue = -16;
        int iRet = -16;

        do
        {
            if (null == aKb)
            {
                TraceLog.debug(LOG_TAG,"%s: aKb == null", ksFunction);
                break;
            }
            //if(null == aKb)...
            if(aKb.length < 28)
            {
                TraceLog.debug(LOG_TAG,"%s: aKb.length %d < SysCmdClassHsm.TKeyBlock.K_HEADER_LENGTH %d", ksFunction, aKb.length, 28);
                break;
            }//if(aKb.length < 28)...
            
            byte kbType = getKeyBlockType(aKb);
            int lenKeyBlock = -1;
            
            // Each known type needs the 28-byte header plus a body: 56 bytes in all for type 0, 72
            // for type 1 and 808 for type 3. Other types keep -1 and are rejected when no packet
            // class matches below.
            switch(kbType)
            {
                case 0:
                    lenKeyBlock = 28;
                    break;
                case 1:
                    lenKeyBlock = 44;
                    break;
                case 3:
                    lenKeyBlock = 780;
                    break;
                default: break;
            }//switch(kbType)...

            if(lenKeyBlock < -1)
            {
                TraceLog.debug(LOG_TAG,"%s: lenKeyBlock < -1", ksFunction);
                break;
            }//if(lenKeyBlock < -1)...
            if(aKb.length < 28 + lenKeyBlock)
            {
                TraceLog.debug(LOG_TAG,"%s: aKb.length %d < (SysCmdClassHsm.TKeyBlock.K_HEADER_LENGTH %d + lenKeyBlock %d)", ksFunction, aKb.length, 28, lenKeyBlock);
                break;
            }//if(aKb.length < 28 + lenKeyBlock)...
            
            PacketHeader dataTKeyBlock = null;
    
            switch(kbType)
            {
                case 0:
                    dataTKeyBlock = new StatusPacket(aKb);
                    break;
                case 1:
                    dataTKeyBlock = new SettingsPacket(aKb);
                    break;
                case 3:
                    dataTKeyBlock = new TablePacket(aKb);
                    break;
                default: break;
            }//switch(kbType)...
    
            if(dataTKeyBlock == null)
            {
                TraceLog.debug(LOG_TAG,"%s: dataTKeyBlock == null", ksFunction);
                break;
            }//if(dataTKeyBlock == null)...

            // The key id and version for the delete step come from the packet's sequence and flags
            // fields, not from the aKeyId argument.
            short keyId      = dataTKeyBlock.getSequence();
            short keyVersion = dataTKeyBlock.getFlags();
            TraceLog.debug(LOG_TAG, "%s: key block keyId %d, keyVersion %d", ksFunction, (int) keyId & 0xffff, (int) keyVersion & 0xffff);
    
            byte[] commandData = null;
    
            // The command starts with aFlagKey and aKeyId, each as two bytes little-endian; flag 7
            // with id 44 gives 07 00 2C 00.
            byte[] commandHeadCommon = new byte[]{
                    (byte) (aFlagKey & 0xFF), (byte) ((aFlagKey >> 8) & 0xFF),
                    (byte) ((aKeyId) & 0xFF), (byte) ((aKeyId >> 8) & 0xFF)
            };
            commandData = Ab.cat(commandData, commandHeadCommon);
            commandData = Ab.cat(commandData, dataTKeyBlock.toBytes());
    
            // When bit 0 of aFlagKey is set, four little-endian bytes of aFlagSlot follow the
            // packet, then aSign if it is non-empty; 0x00020005 is sent as 05 00 02 00.
            if((aFlagKey & 1) == 1)
            {
                //additional command head
                byte[] commandHeadExtra = new byte[]{
                        //flagSlot
                        (byte) ((aFlagSlot >> 0 ) & 0xFF), (byte) ((aFlagSlot >> 8 ) & 0xFF),
                        (byte) ((aFlagSlot >> 16) & 0xFF), (byte) ((aFlagSlot >> 24) & 0xFF),
                };
                commandData = Ab.cat(commandData, commandHeadExtra);
                if(aSign != null && aSign.length > 0)
                {
                    commandData = Ab.cat(commandData, aSign);
                }
            }//if((aFlagKey & 1) == 1)

            // A failed delete stops the save and returns the delete result, which deleteKey limits
            // to -16.
            if(aFlagDeleteBeforeSave)
            {
                //iRet is value of function call
                iRet = deleteKey(keyId, keyVersion, getKeyBlockSlotId(aKb));
                if(!RandomUtil.isSuccess(iRet))
                {
                    TraceLog.debug(LOG_TAG,"%s:, deleteSCKey iRet %d < 0", ksFunction, iRet);
                    mReturnValue = iRet; //returnCode is value of function call
                    break;
                }//if(!RandomUtil.isSuccess(iRet))...

            }//if(aFlagDeleteBeforeSave)...
    
            //the request is built empty and carries the command data as its payload
            SysCmdClassHsm.SysFuncHsmSaveKeyRequest dataSaveKeyRequest = new SysCmdClassHsm.SysFuncHsmSaveKeyRequest((short) 0, (short) 0, new byte[0], 0, null);
            dataSaveKeyRequest.setPayload(commandData);
            final byte[] dataTSaveKeyResponse = ScfSender.sendRequest(dataSaveKeyRequest);
            // A null reply leaves the -16 result in place.
            if(null != dataTSaveKeyResponse)
            {
                SysCmdClassHsm.SysFuncHsmSaveKeyResponse dataCmdTable = new SysCmdClassHsm.SysFuncHsmSaveKeyResponse(dataTSaveKeyResponse);
                final short iStatus = dataCmdTable.getStatus();
                if(iStatus == 1)
                {
                    mReturnValue = 1;
                }
                else
                {
                    mReturnValue = mapErrorCode(iStatus, mReturnValue);
                }//if(iStatus == 1)...else...
            }//if(null != dataTSaveKeyResponse)...
        } while(false);

        return mReturnValue;
    }//public static int putSCKeyKeyBlockData(...)

    /**
     * Sends -1 as both key id and version and passes aKeyId in the slot-number position.
     */
    public static int deleteKey(short aKeyId)
    {
        return deleteKey((short) -1, (short) -1, aKeyId);
    }

    public static int deleteKey(short aKeyId, short aVersion, short aSlotNo)
    {
        // Returns 1 only for a reply with status 1; no reply or any other status gives -16.
        int mReturnValue = -16;
        final byte[] dataTKeyDeleteResponse = ScfSender.sendRequest(new SysCmdClassHsm.SysFuncHsmKeyDeleteRequest(aKeyId, aVersion, aSlotNo));

        if(dataTKeyDeleteResponse != null)
        {
            SysCmdClassHsm.SysFuncHsmKeyDeleteResponse dataCmdTable = new SysCmdClassHsm.SysFuncHsmKeyDeleteResponse(dataTKeyDeleteResponse);
    
            if(1 == dataCmdTable.getStatus())
            {
                mReturnValue = 1;
            }
        }//if(dataTKeyDeleteResponse != null)...

        return mReturnValue;
    }//public static int deleteKey(...)
}//public class ScfRequestHelper...
