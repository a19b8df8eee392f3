/*
 * Converts certificate-authority public keys between the string-field CAPK form and the key
 * structures of KnlSetupManager, for one of two key sets picked by isClAid and logged as CL or CT.
 * updateCapk and removeCapk validate strings, fill a key object and hand it to loadKeys.
 * getCapkInfo finds a slot with readKeyInfo, then fetches the full key with readKeyIndex;
 * getAllCapk lists slots from readAllKeyInfos without key material. Failures are logged through
 * TraceLog and reported as false, null or a skipped entry rather than thrown. The last four public
 * methods pass straight through to AidController.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

public class CapkManager {

    private static final String logTag = CapkManager.class.getSimpleName();

    public enum CapkAction {
        ACTION_UNKNOWN,
        ACTION_UPDATE,
        ACTION_REMOVE
    }

    /**
     * Builds a CAPK from a response that carries full key data. It returns null when the response,
     * its key data, its RID hex string or its key index array is missing. Missing key material
     * does not fail the build: with no caKey, exponent, size and modulus stay unset, and a
     * negative key size leaves size and modulus unset.
     */
    private static final CAPK buildCapkFromRequest(FlagDataResponse aDataObj) {

        String strFuncName = "convert2CAPK";

        CAPK rtnObj = null;

        if (aDataObj == null) {
            TraceLog.debug(logTag, "%s: aDataObj == null", strFuncName);
            return rtnObj;
        }

        DataCAPublicKey dataKeyRoom = aDataObj.getKeyData();

        if (dataKeyRoom == null) {
            TraceLog.debug(logTag, "%s: dataKeyRoom == null", strFuncName);
            return rtnObj;
        }

        String strRid = dataKeyRoom.getRIDHexString();

        if (strRid == null) {
            TraceLog.debug(logTag, "%s: strRid == null", strFuncName);
            return rtnObj;
        }

        if (dataKeyRoom.keyIdx == null) {
            TraceLog.debug(logTag, "%s: dataKeyRoom.KeyIdx == null", strFuncName);
            return rtnObj;
        }

        // keyIdx must hold at least one byte; only element 0 is used as the key index.
        byte ucKeyIdx = dataKeyRoom.keyIdx[0];

        // %02X on a byte prints it unsigned, so (byte)-110 gives "92" rather than a signed value.
        final String strRidIndex = String.format("%02X", ucKeyIdx);

        final CAPK capk = new CAPK();
        final String strLocation;
        {
            // Only the low 8 bits of getKeyIndex() name the slot, so 0x1A3 becomes "A3". Unlike
            // getCapkLocation, a -1 is not rejected here and formats as "FF".
            int keyIdx = aDataObj.getKeyIndex();

            final byte ucLocation = (byte)(keyIdx & 0xFF);
            strLocation = String.format("%02X", ucLocation);
        }

        capk.location = strLocation;

        capk.rid = strRid;
        capk.index = strRidIndex;

        if (dataKeyRoom.caKey == null) {
            TraceLog.debug(logTag, "%s: dataKeyRoom.CAKey == null", strFuncName);
        } else {
            // exponent is the hex of the whole exponent array; updateCapk accepts any one to four
            // bytes of it back, because it left-pads them to four.
            final String strExponent = Ab.toHStr(dataKeyRoom.caKey.exponent);

            capk.exponent = strExponent;

            final int iLength = dataKeyRoom.caKey.getKeySize();

            if (iLength < 0) {
                TraceLog.debug(logTag, "%s: keySize %d < 0", strFuncName, iLength);
            } else {
                // size is the hex of every keySize byte, while modulus takes only the first
                // getKeySize() bytes of the key buffer.
                final String strSize = Ab.toHStr(dataKeyRoom.caKey.keySize, 0, dataKeyRoom.caKey.keySize.length);
                final String strModulus = Ab.toHStr(dataKeyRoom.caKey.key, 0, iLength);

                capk.size = strSize;
                capk.modulus = strModulus;
            }
        }

        // Dates are copied even when key material was skipped above; updateCapk later expects each
        // as four hex characters that pass the MMYY check.
        capk.expirydate = Ab.toHStr(dataKeyRoom.expiryDate);
        capk.effectdate = Ab.toHStr(dataKeyRoom.effectDate);

        return capk;
    }

    /**
     * Builds a CAPK from a key-identifier response under the same null rules as
     * buildCapkFromRequest, with the same rid, index and location fields. The identifier carries
     * no key material, so exponent, size and modulus are never set on the result.
     */
    private static final CAPK buildCapkFromKeyInfo(KeyIndexResponse aDataObj) {

        String strFuncName = "convert2CAPK";

        CAPK rtnObj = null;

        if (aDataObj == null) {
            TraceLog.debug(logTag, "%s: aDataObj == null", strFuncName);
            return rtnObj;
        }

        DataCAKeyIdentifier dataKeyInfo = aDataObj.getKeyData();

        if (dataKeyInfo == null) {
            TraceLog.debug(logTag, "%s: dataKeyInfo == null", strFuncName);
            return rtnObj;
        }

        String strRid = dataKeyInfo.getRIDHexString();

        if (strRid == null) {
            TraceLog.debug(logTag, "%s: strRid == null", strFuncName);
            return rtnObj;
        }

        if (dataKeyInfo.keyIdx == null) {
            TraceLog.debug(logTag, "%s: dataKeyInfo.KeyIdx == null", strFuncName);
            return rtnObj;
        }

        byte ucKeyIdx = dataKeyInfo.keyIdx[0];

        final String strRidIndex = String.format("%02X", ucKeyIdx);

        final CAPK capk = new CAPK();
        final String strLocation;
        {
            int keyIdx = aDataObj.getKeyIndex();

            final byte ucLocation = (byte)(keyIdx & 0xFF);
            strLocation = String.format("%02X", ucLocation);
        }

        capk.location = strLocation;

        capk.rid = strRid;
        capk.index = strRidIndex;

        capk.expirydate = Ab.toHStr(dataKeyInfo.expiryDate);
        capk.effectdate = Ab.toHStr(dataKeyInfo.effectDate);

        return capk;
    }

    /**
     * Returns the key index reported by the identifier, or -1 when the response or its key data is
     * missing; getCapkInfo stops on -1.
     */
    private static int getRidIndex(KeyIndexResponse aDataObj_readAidInfo) {
        String strFuncName = "getRIDIndex";

        int rtnO = -1;

        if (aDataObj_readAidInfo == null) {
            TraceLog.debug(logTag, "dataKnlSetup_readKeyInfo == null");
            return rtnO;
        }

        DataCAKeyIdentifier dataKeyInfo = aDataObj_readAidInfo.getKeyData();

        if (dataKeyInfo == null) {
            TraceLog.debug(logTag, "%s: dataKeyInfo == null", strFuncName);
            return rtnO;
        }

        return dataKeyInfo.getKeyIdx();
    }

    /**
     * Returns the RID bytes from the identifier, or null when the response or its key data is
     * missing; getCapkInfo then requires exactly 5 bytes.
     */
    private static byte[] getRidBytes(KeyIndexResponse aDataObj_readAidInfo) {
        String strFuncName = "getRIDBytes";

        byte[] rtnO = null;

        if (aDataObj_readAidInfo == null) {
            TraceLog.debug(logTag, "dataKnlSetup_readKeyInfo == null");
            return rtnO;
        }

        DataCAKeyIdentifier dataKeyInfo = aDataObj_readAidInfo.getKeyData();

        if (dataKeyInfo == null) {
            TraceLog.debug(logTag, "%s: dataKeyInfo == null", strFuncName);
            return rtnO;
        }

        return dataKeyInfo.getRID();
    }

    /**
     * Returns the slot as a one-byte hex string taken from the low 8 bits of getKeyIndex(), or null
     * when getKeyIndex() gives -1.
     */
    private static String getCapkLocation(KeyIndexResponse aDataObj_readAidInfo) {
        String strFuncName = "getCAPKLocation";
        String rtnO = null;

        if (aDataObj_readAidInfo == null) {
            TraceLog.debug(logTag, "dataKnlSetup_readKeyInfo == null");
            return rtnO;
        }

        int iKeyIdx = aDataObj_readAidInfo.getKeyIndex();

        if (iKeyIdx == -1) {
            TraceLog.debug(logTag, "%s: keyIdx == -1", strFuncName);
            return rtnO;
        }

        final byte ucLocation = (byte)(iKeyIdx & 0xFF);

        rtnO = Ab.toHStr(new byte[]{ucLocation});

        return rtnO;
    }

    /**
     * Validates every string field of aCapkObj, converts them to bytes and loads the result as one
     * key into the set chosen by isClAid. It returns true only when loadKeys gives zero or more.
     * Checks run in a fixed order, and the first failure logs and returns false, so nothing is
     * loaded from a partly valid object. Accepted forms are listed here. Dates are four hex
     * characters valid as MMYY. Index is a hex value from 00 to FF, and rid is exactly five bytes.
     * Exponent is one to four bytes, size a hex length from 1 to 256, and modulus exactly that
     * many bytes.
     */
    public static boolean updateCapk(boolean isClAid, CAPK aCapkObj) {
        String strFuncName = "updateCapk";
        boolean rtnO = false;
        boolean isValid = true;

        if (aCapkObj == null) {
            TraceLog.debug(logTag, "%s: [%s] capk == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        final byte[] bufExpiryDate;

        // A date must be exactly four hex characters, which HStr.toAb turns into the two bytes
        // that AidDataValidator checks as MMYY.
        if (aCapkObj.expirydate == null || aCapkObj.expirydate.length() != 4) {

            if (aCapkObj.expirydate == null) {
                TraceLog.debug(logTag, "%s: [%s] capk.expirydate == null)", strFuncName, isClAid ? "CL" : "CT");
            } else {
                TraceLog.debug(logTag, "%s: [%s] capk.expirydate.length() %d != 4)", strFuncName, isClAid ? "CL" : "CT", aCapkObj.expirydate.length());
            }

            return rtnO;
        } else {
            bufExpiryDate = HStr.toAb(aCapkObj.expirydate);

            if (! AidDataValidator.isValidDateMMYY(bufExpiryDate)) {
                TraceLog.debug(logTag, "%s: [%s] capk.expirydate (%s) is not valid", strFuncName, isClAid ? "CL" : "CT", aCapkObj.expirydate == null ? "null" : aCapkObj.expirydate);
                return rtnO;
            }
        }

        final byte[] bufEffectDate;

        if (aCapkObj.effectdate == null || aCapkObj.effectdate.length() != 4) {

            if (aCapkObj.effectdate == null) {
                TraceLog.debug(logTag, "%s: [%s] capk.effectdate == null)", strFuncName, isClAid ? "CL" : "CT");
            } else {
                TraceLog.debug(logTag, "%s: [%s] capk.effectdate.length() %d != 4)", strFuncName, isClAid ? "CL" : "CT", aCapkObj.effectdate.length());
            }

            return rtnO;
        } else {
            bufEffectDate = HStr.toAb(aCapkObj.effectdate);

            if (! AidDataValidator.isValidDateMMYY(bufEffectDate)) {
                TraceLog.debug(logTag, "%s: [%s] capk.effectdate (%s) is not valid", strFuncName, isClAid ? "CL" : "CT", aCapkObj.effectdate == null ? "null" : aCapkObj.effectdate);
                return rtnO;
            }
        }

        if (aCapkObj.index == null) {
            TraceLog.debug(logTag, "%s: [%s] capk.index == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (aCapkObj.index.isEmpty()) {
            TraceLog.debug(logTag, "%s: [%s] capk.index.isEmpty", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        // index is parsed as hex, so "92" gives 146; the two range checks keep it within one
        // unsigned byte before the cast below.
        final int iRidIdx = HStr.toInt(aCapkObj.index);

        if (iRidIdx < 0) {
            TraceLog.debug(logTag, "%s: [%s] ridIdx %d < 0", strFuncName, isClAid ? "CL" : "CT", iRidIdx);
            return rtnO;
        }

        if (iRidIdx > 0xFF) {
            TraceLog.debug(logTag, "%s: [%s] ridIdx %d > 0xFF", strFuncName, isClAid ? "CL" : "CT", iRidIdx);
            return rtnO;
        }

        // Values 128 to 255 become negative bytes here; setKeyIdx receives the bit pattern, e.g.
        // 146 becomes (byte)-110.
        final byte ucRidIdx = (byte)(iRidIdx & 0xFF);

        if (aCapkObj.rid == null) {
            TraceLog.debug(logTag, "%s: [%s] capk.rid == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (aCapkObj.rid.isEmpty()) {
            TraceLog.debug(logTag, "%s: [%s] capk.rid.isEmpty", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        byte[] bufRid = HStr.toAb(aCapkObj.rid);

        if (bufRid == null) {
            TraceLog.debug(logTag, "%s: [%s] ridBytes == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        // The RID must be exactly five bytes here, unlike removeCapk, which left-pads shorter ones
        // with zeros.
        if (bufRid.length != 5) {
            TraceLog.debug(logTag, "%s: [%s] ridBytes.length %d != KEmvDefines.RID_LENGTH %d", strFuncName, isClAid ? "CL" : "CT", bufRid.length, 5);
            return rtnO;
        }

        final byte[] bufExponent;

        if (aCapkObj.exponent == null) {
            TraceLog.debug(logTag, "%s: [%s] capk.exponent == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (aCapkObj.exponent.isEmpty()) {
            TraceLog.debug(logTag, "%s: [%s] capk.exponent.isEmpty", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        bufExponent = HStr.toAb(aCapkObj.exponent);

        if (bufExponent == null) {
            TraceLog.debug(logTag, "%s: [%s] exponentBytes == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (bufExponent.length == 0) {
            TraceLog.debug(logTag, "%s: [%s] exponentBytes.length == 0", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (bufExponent.length > 4) {
            TraceLog.debug(logTag, "%s: [%s] exponentBytes.length %d > 4", strFuncName, isClAid ? "CL" : "CT", bufExponent.length);
            return rtnO;
        }

        // The exponent is left-padded with zero bytes to four, so "03" becomes 00 00 00 03 and
        // "010001" becomes 00 01 00 01. As a result, setRsaKeyData always receives four exponent
        // bytes.
        final int iExponentPadding = bufExponent.length != 4 ? 4 - bufExponent.length : 0;

        byte[] bufExponentWithPadding = bufExponent;

        if (iExponentPadding > 0) {
            bufExponentWithPadding = Ab.cat(new byte[iExponentPadding], bufExponent);
        }

        // size is read as hex, so "80" means a 128-byte modulus and "0100" means 256, the largest
        // value allowed.
        final int iKeySize = HStr.toInt(aCapkObj.size);

        if (iKeySize < 1) {
            TraceLog.debug(logTag, "%s: [%s] keySize %d < 1", strFuncName, isClAid ? "CL" : "CT", iKeySize);
            return rtnO;
        }

        if (iKeySize > 256) {
            TraceLog.debug(logTag, "%s: [%s] keySize %d > DataRsaKey.MAXIMUM_KEYDATA_LENGTH %d", strFuncName, isClAid ? "CL" : "CT", iKeySize, 256);
            return rtnO;
        }

        // The key length is re-encoded as four bytes from the parsed int for setRsaKeyData, rather
        // than taken from the size string's own bytes.
        final byte[] bufSize = Int.toAb(iKeySize, 4);

        final byte[] bufModulus;

        if (aCapkObj.modulus == null) {
            TraceLog.debug(logTag, "%s: [%s] capk.modulus == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (aCapkObj.modulus.isEmpty()) {
            TraceLog.debug(logTag, "%s: [%s] capk.modulus.isEmpty", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        bufModulus = HStr.toAb(aCapkObj.modulus);

        if (bufModulus == null) {
            TraceLog.debug(logTag, "%s: [%s] capk.modulus == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        // The modulus length must equal the declared size, so size "80" needs 256 hex characters
        // of modulus.
        if (bufModulus.length != iKeySize) {
            TraceLog.debug(logTag, "%s: [%s] keyData.length %d != keySize %d", strFuncName, isClAid ? "CL" : "CT", bufModulus.length, iKeySize);
            return rtnO;
        }

        if (bufModulus.length > 256) {
            TraceLog.debug(logTag, "%s: [%s] keyData.length %d > DataRsaKey.MAXIMUM_KEYDATA_LENGTH %d", strFuncName, isClAid ? "CL" : "CT", bufModulus.length, 256);
            return rtnO;
        }

        // The setters below run as an else-if chain, so the first false result skips the rest and
        // leaves isValid false.
        final DataCAPublicKey dataKeyRoom = new DataCAPublicKey();
        dataKeyRoom.setKeyIdx(ucRidIdx);

        if (!dataKeyRoom.setRID(bufRid)) {
            TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setRID FAIL", strFuncName, isClAid ? "CL" : "CT");
            isValid = false;
        } else if (!dataKeyRoom.setRsaKeyData(bufExponentWithPadding, bufSize, bufModulus)) {
            TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setRsaKeyData FAIL", strFuncName, isClAid ? "CL" : "CT");
            isValid = false;
        } else if (!dataKeyRoom.setExpiryDate(bufExpiryDate)) {
            TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setExpiryDate FAIL", strFuncName, isClAid ? "CL" : "CT");
            isValid = false;
        } else if (!dataKeyRoom.setEffectDate(bufEffectDate)) {
            TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setEffectDate FAIL", strFuncName, isClAid ? "CL" : "CT");
            isValid = false;
        } else if (!dataKeyRoom.setChksum(new byte[2])) {
            TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setChksum FAIL", strFuncName, isClAid ? "CL" : "CT");
            isValid = false;
        }

        if (!isValid) {
            return rtnO;
        }

        KnlSetupManager knlSetupManager = KnlSetupManager.getInstance();
        // Only a negative result counts as failure, so zero from loadKeys is reported as success.
        final int iRet = knlSetupManager.loadKeys(isClAid, dataKeyRoom);

        if (iRet < 0) {
            TraceLog.debug(logTag, "%s: [%s] knlSetup_keyLoading returns %d < 1", strFuncName, isClAid ? "CL" : "CT", iRet);
            return rtnO;
        }

        return true;
    }

    /**
     * Reads the full key stored at one slot of the set chosen by isClAid and returns it as a CAPK,
     * or null on any failure. aCapkLocation is a hex slot number, such as a location from
     * getAllCapk, so "A3" reads slot 163. readKeyInfo supplies the slot's identifier first. Its
     * key index and five-byte RID are then used to ask readKeyIndex for the complete key.
     */
    public static CAPK getCapkInfo(boolean isClAid, String aCapkLocation) {
        String strFuncName = "getCapkInfo";
        CAPK rtnO = null;

        if (aCapkLocation == null) {
            TraceLog.debug(logTag, "%s: location == null", strFuncName);
            return rtnO;
        }

        if (aCapkLocation.isEmpty()) {
            TraceLog.debug(logTag, "%s: location.isEmpty", strFuncName);
            return rtnO;
        }

        // Parsed as hex; only negative values are rejected here, and no upper bound is applied
        // before readKeyInfo.
        int iIdx = HStr.toInt(aCapkLocation);

        if (iIdx < 0) {
            TraceLog.debug(logTag, "%s: idx %d < 0", strFuncName, iIdx);
            return rtnO;
        }

        final KnlSetupManager knlSetup = KnlSetupManager.getInstance();

        final KeyIndexResponse dataKnlSetup_readKeyInfo = knlSetup.readKeyInfo(isClAid, iIdx);

        if (dataKnlSetup_readKeyInfo == null) {
            TraceLog.debug(logTag, "%s: dataKnlSetup_readKeyInfo == null at location %s", strFuncName, aCapkLocation);
            return rtnO;
        }

        int iRidIndex = getRidIndex(dataKnlSetup_readKeyInfo);

        if (iRidIndex == -1) {
            TraceLog.debug(logTag, "%s: ridIdx == -1 at location %s", strFuncName, aCapkLocation);
            return rtnO;
        }

        byte[] bufRid = getRidBytes(dataKnlSetup_readKeyInfo);

        if (bufRid == null) {
            TraceLog.debug(logTag, "%s: ridBytes == null at location %s", strFuncName, aCapkLocation);
            return rtnO;
        }

        if (bufRid.length != 5) {
            TraceLog.debug(logTag, "%s: ridBytes.length %d != KEmvDefines.RID_LENGTH %d at location %s", strFuncName, bufRid.length, 5, aCapkLocation);
            return rtnO;
        }

        TraceLog.debug(logTag, "%s: readFullKeyInfo, ridIdx 0x%X(%d), rid %s", strFuncName, iRidIndex, iRidIndex, Ab.toHStr(bufRid));

        // The request is filled with the slot, key index and RID, and this same object is
        // converted after readKeyIndex returns, so the key data is read back from it.
        final FlagDataResponse requestingObj = new FlagDataResponse(isClAid, iIdx, iRidIndex, bufRid);

        final int iRet = knlSetup.readKeyIndex(requestingObj);

        // A result of 0 is a failure here, unlike loadKeys in updateCapk and removeCapk, where
        // only negative results fail.
        if (iRet < 1) {
            TraceLog.debug(logTag, "%s: knlSetup_readKeyIndex iRet %d < 1 at index %d", strFuncName, iRet, iIdx);
            return rtnO;
        }

        rtnO = buildCapkFromRequest(requestingObj);

        // A built CAPK with a null or empty rid is turned into null, the same filter getAllCapk
        // applies to its entries.
        if (rtnO == null) {
            TraceLog.debug(logTag, "%s: capk == null at index %d", strFuncName, iIdx);
        } else if (rtnO.rid == null) {
            TraceLog.debug(logTag, "%s: capk.rid == null at index %d", strFuncName, iIdx);
            rtnO = null;
        } else if (rtnO.rid.isEmpty()) {
            TraceLog.debug(logTag, "%s: capk.rid isEmpty at index %d", strFuncName, iIdx);
            rtnO = null;
        }

        return rtnO;
    }

    /**
     * Sends loadKeys, for the set chosen by isClAid, a key object with the given RID and key index
     * and zero or default RSA data, dates and checksum. It returns true when loadKeys gives zero
     * or more. aCapkTableObj must hold both "rid" and "index" entries, because their values are
     * used without a null check. Index follows the same hex 00 to FF rule as updateCapk.
     */
    public static boolean removeCapk(boolean isClAid, Hashtable<String, String> aCapkTableObj) {
        String strFuncName = "removeCapk";
        boolean rtnO = false;

        final String strRid = aCapkTableObj.get("rid");
        final String strRidIndex = aCapkTableObj.get("index");

        if (strRid.isEmpty()) {
            TraceLog.debug(logTag, "%s: [%s] ridString.isEmpty", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (strRidIndex.isEmpty()) {
            TraceLog.debug(logTag, "%s: [%s] ridIdxString.isEmpty", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        final int iRidIdx = HStr.toInt(strRidIndex);

        if (iRidIdx < 0) {
            TraceLog.debug(logTag, "%s: [%s] ridIdx %d < 0", strFuncName, isClAid ? "CL" : "CT", iRidIdx);
            return rtnO;
        }

        if (iRidIdx > 0xFF) {
            TraceLog.debug(logTag, "%s: [%s] ridIdx %d > 0xFF", strFuncName, isClAid ? "CL" : "CT", iRidIdx);
            return rtnO;
        }

        final byte ucRidIdx = (byte)(iRidIdx & 0xFF);

        byte[] bufRid = HStr.toAb(strRid);

        if (bufRid == null) {
            TraceLog.debug(logTag, "%s: [%s] ridBytes == null", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (bufRid.length == 0) {
            TraceLog.debug(logTag, "%s: [%s] ridBytes.length == 0", strFuncName, isClAid ? "CL" : "CT");
            return rtnO;
        }

        if (bufRid.length > 5) {
            TraceLog.debug(logTag, "%s: [%s] ridBytes.length %d > KEmvDefines.RID_LENGTH %d", strFuncName, isClAid ? "CL" : "CT", bufRid.length, 5);
            return rtnO;
        }

        // A RID may be one to five bytes; shorter ones are left-padded with zero bytes, so "03"
        // becomes 00 00 00 00 03 and "00" becomes all zeros.
        if (bufRid.length != 5) {
            bufRid = Ab.cat(new byte[5 - bufRid.length], bufRid);
        }

        DataProvider dataObj_keyLoading;

        // index 0 with an all-zero RID removes every key
        if (iRidIdx == 0x00 && Arrays.equals(new byte[5], bufRid) ) {
            TraceLog.debug(logTag, "%s: [%s] REMOVE ALL", strFuncName, isClAid ? "CL" : "CT");

            // In this case loadKeys receives a DataKeyIdxRid on which no field is set.
            DataKeyIdxRid dataKeyIdxRid = new DataKeyIdxRid();

            dataObj_keyLoading = dataKeyIdxRid;

        } else {
            boolean isValid = true;

            final DataCAPublicKey dataKeyRoom = new DataCAPublicKey();
            dataKeyRoom.setKeyIdx(ucRidIdx);

            if (! dataKeyRoom.setRID(bufRid)) {
                TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setRID FAIL", strFuncName, isClAid ? "CL" : "CT");
                isValid = false;
            } else if (! dataKeyRoom.setDefaultRsaKey()) {
                TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setRsaKeyDataAllZero FAIL", strFuncName, isClAid ? "CL" : "CT");
                isValid = false;
            } else if (! dataKeyRoom.setExpiryDate(new byte[2])) {
                TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setExpiryDate FAIL", strFuncName, isClAid ? "CL" : "CT");
                isValid = false;
            } else if (! dataKeyRoom.setEffectDate(new byte[2])) {
                TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setEffectDate FAIL", strFuncName, isClAid ? "CL" : "CT");
                isValid = false;
            } else if (! dataKeyRoom.setChksum(new byte[2])) {
                TraceLog.debug(logTag, "%s: [%s] dataKeyRoom.setChksum FAIL", strFuncName, isClAid ? "CL" : "CT");
                isValid = false;
            }

            if (!isValid) {
                return rtnO;
            }

            dataObj_keyLoading = dataKeyRoom;
        }

        final KnlSetupManager knlSetupManager = KnlSetupManager.getInstance();
        final int iRet = knlSetupManager.loadKeys(isClAid, dataObj_keyLoading);

        if (iRet < 0) {
            TraceLog.debug(logTag, "%s: [%s] knlSetup_keyLoading returns %d < 1", strFuncName, isClAid ? "CL" : "CT", iRet);
            return rtnO;
        }

        return true;
    }

    /**
     * Returns AidController.getAllAids for the same flag, unchanged.
     */
    public static Hashtable<String, String> getCapkTable(boolean isClAid) {
        return AidController.getInstance().getAllAids(isClAid);
    }

    /**
     * Lists every slot reported by readAllKeyInfos for the set chosen by isClAid, in the order
     * returned. Each entry is a CAPK with rid, index, location and dates, but no exponent, size or
     * modulus. A negative result yields an empty list rather than null. Entries that are null,
     * have getKeyIndex() of -1 or lack a rid are skipped with a log line, so the list can be
     * shorter than the number of slots read.
     */
    public static List<CAPK> getAllCapk(boolean isClAid) {
        String strFuncName = "getAllCapk";

        final KnlSetupManager knlSetup = KnlSetupManager.getInstance();
        final List<CAPK> rtnO = new ArrayList<>();

        final List<KeyIndexResponse> arraylistKeyInfo = new ArrayList<>();

        // readAllKeyInfos fills the list passed in; its return value is only checked for failure,
        // and the loop runs over whatever the list holds.
        final int iRet = knlSetup.readAllKeyInfos(isClAid, arraylistKeyInfo);

        if (iRet < 0) {
            TraceLog.debug(logTag, "%s: [%s] iRet %d < 0", strFuncName, isClAid ? "CL" : "CT", iRet);
        } else {
            KeyIndexResponse dataKnlSetup_readKeyInfo;

            for (int iKeyInfoIdx = 0; iKeyInfoIdx < arraylistKeyInfo.size(); iKeyInfoIdx ++) {

                dataKnlSetup_readKeyInfo = arraylistKeyInfo.get(iKeyInfoIdx);

                if (dataKnlSetup_readKeyInfo == null) {
                    TraceLog.debug(logTag, "%s: [%s] dataKnlSetup_readKeyInfo == null at index %d", strFuncName, isClAid ? "CL" : "CT", iKeyInfoIdx);
                    continue;
                }

                // A slot whose getKeyIndex() is -1 gives null here and is skipped before any CAPK
                // is built.
                final String strLocation = getCapkLocation(dataKnlSetup_readKeyInfo);

                if (strLocation == null || strLocation.isEmpty()) {
                    TraceLog.debug(logTag, "%s: [%s] strLocation is null or empty at index %d", strFuncName, isClAid ? "CL" : "CT", iKeyInfoIdx);
                    continue;
                }

                final CAPK capk = buildCapkFromKeyInfo(dataKnlSetup_readKeyInfo);

                if (capk == null) {
                    TraceLog.debug(logTag, "%s: [%s] capk == null at index %d", strFuncName, isClAid ? "CL" : "CT", iKeyInfoIdx);
                    continue;
                }

                if (capk.rid == null) {
                    TraceLog.debug(logTag, "%s: [%s] capk.rid == null at index %d", strFuncName, isClAid ? "CL" : "CT", iKeyInfoIdx);
                    continue;
                }

                if (capk.rid.isEmpty()) {
                    TraceLog.debug(logTag, "%s: [%s] capk.rid isEmpty at index %d", strFuncName, isClAid ? "CL" : "CT", iKeyInfoIdx);
                    continue;
                }

                // The slot from getCapkLocation replaces the one set in buildCapkFromKeyInfo; both
                // come from the low byte of getKeyIndex().
                capk.location = strLocation;

                TraceLog.debug(logTag, "%s: [%s] add rid %s with ridIdx 0x%s location 0x%s", strFuncName, isClAid ? "CL" : "CT", capk.rid, capk.index, capk.location);

                rtnO.add(capk);
            }
        }

        // Logs the final count, which is zero after a failed read.
        TraceLog.debug(logTag, "%s: [%s] list size %d", strFuncName, isClAid ? "CL" : "CT", rtnO.size());

        return rtnO;
    }


    /**
     * Delegates to AidController.hasAidSetup with the same flag.
     */
    public static boolean hasCapkData(boolean isClAid) {
        return AidController.getInstance().hasAidSetup(isClAid);
    }

    /**
     * Passes the table to AidController.updateAid and returns its status table unchanged.
     */
    public static Hashtable<String, ConfigurationController.ConfigurationStatus> loadCapkStatus(boolean isClAid, Hashtable<String, String> capkTable) {
        return AidController.getInstance().updateAid(isClAid, capkTable);
    }

    /**
     * Returns AidController.getAidInfo for the given flag and location, unchanged.
     */
    public static Hashtable<String, Object> getCapkDetail(boolean isClAid, String capkLocation){
        return AidController.getInstance().getAidInfo(isClAid, capkLocation);
    }
}
