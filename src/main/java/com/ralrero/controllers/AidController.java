/*
 * Manages AID configuration records kept by KnlSetupManager for either the contact or the
 * contactless interface, chosen by the aIsCtls flag on every public method. Reading methods list
 * the stored AIDs, decode one index's TLV block into a string table, or build a field table
 * through convert2AIDHashtable and then turn four-byte numeric fields back into decimal digits
 * with convertTlvValueDataInverse. updateAid validates a string table of fields and converts BCD
 * amounts to four-byte form via convertTlvValue. It then merges them over the TLV of any stored
 * entry with the same AID and over terminal settings from TerminalTlvStore, and hands the packed
 * record to KnlSetupManager.addAID. getTlvConfigList is the one field list both directions share,
 * so a field added there is validated and written on update and, when its value type is 1,
 * converted back on read.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Bcd;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * AID configuration controller.
 */
public class AidController {

    // Debug and error log tag
    private static final String TAG = AidController.class.getSimpleName();

    /**
     * Shared instance returned by getInstance; it stays null until the first call creates it, and
     * nothing in this class resets it afterwards.
     */
    private static AidController instance = null;

    /**
     * Get the AidController singleton instance
     * @return AidController singleton instance
     */
    public static final AidController getInstance() {
        // Lazy creation with no locking: the first caller builds the controller and every later
        // call gets the same object back.
        if (instance == null) {
            instance = new AidController();
        }
        return instance;
    }

    /**
     * Retrieve AID index information by searching AID's data
     *
     * @param aIsCtls True if contactless
     * @param aidBytes AID data
     * @return List<AidIdxSetupResponse.AidIdxConfig> the list of AID index information matching AID's data
     */
    private List<AidIdxSetupResponse.AidIdxConfig> searchEMVAIDIdx(boolean aIsCtls, byte[] aidBytes) {
        final String METHOD_TAG = "searchAID";
        List<AidIdxSetupResponse.AidIdxConfig> result = null;

        // Filter invalid AID data
        if (!AidDataValidator.isValidAIDData(aidBytes)) {
            // An AID rejected by AidDataValidator gives null rather than an empty list, so a
            // caller can tell an unusable AID apart from one that is simply not stored.
            return result;
        }

        Hashtable<String, AidIdxSetupResponse> tmpList;
        KnlSetupManager knlSetup = KnlSetupManager.getInstance();
        tmpList = knlSetup.readAllAIDIndices(aIsCtls);
        // From here on the result is a list, empty when the store holds no indices or none of them
        // match.
        result = new ArrayList<AidIdxSetupResponse.AidIdxConfig>();
        if (tmpList.size() == 0) {
            TraceLog.debug(TAG, "%s: [%s] tmpList.size() == 0", METHOD_TAG, aIsCtls ? "CL" : "CT");
            return result;
        }
        // Every stored index is scanned, so several indices holding the same AID all land in the
        // list, in the hashtable's iteration order; updateAid only looks at the first element.
        for ( Map.Entry<String, AidIdxSetupResponse> entry : tmpList.entrySet() ) {
            String key = entry.getKey();
            AidIdxSetupResponse aidIdxResponse = entry.getValue();
            AidIdxSetupResponse.AidIdxConfig readAIDIdxResponse = aidIdxResponse.getAidConfig();
            if ( readAIDIdxResponse == null ) {
                TraceLog.debug(TAG, "%s: [%s] readAIDIdxResponse == null with key %s", METHOD_TAG, aIsCtls ? "CL" : "CT", key);
                continue;
            }
            // Null and blank stored AIDs are treated alike and skipped; trimming first means a
            // stored value with surrounding spaces is still converted and compared.
            String strAID = readAIDIdxResponse.aidHex == null ? "" : readAIDIdxResponse.aidHex.trim();
            if ( strAID.isEmpty() ) {
                TraceLog.debug(TAG, "%s: [%s] strAID isEmpty with key %s", METHOD_TAG, aIsCtls ? "CL" : "CT", key);
                continue;
            }
            byte[] storedAidBytes = HStr.toAb(strAID);
            // The comparison is done on bytes rather than text, so the match depends on what
            // HStr.toAb produces for the stored string, not on how that string is spelled.
            if (Arrays.equals(aidBytes, storedAidBytes)) {
                result.add(readAIDIdxResponse);
            }
        }
        return result;
    }

    /**
     * Convert the AidIdxSetupResponse into a hashtable
     * @param aHash Destination Hashtable
     * @param aStrAppIndex APP index
     * @param aDataObj AidIdxSetupResponse object
     * @return Hashtable the AidIdxSetupResponse converted into a hashtable,
     *         return null if unable to convert aDataObj into the hashtable
     */
    private final Hashtable<String, Object> convert2AIDHashtable(Hashtable<String, Object> aHash, String aStrAppIndex, AidIdxSetupResponse aDataObj) {
        final String METHOD_TAG = "convert2AIDHashtable";
        Hashtable<String, Object> aidHashTable = null;
        // Each failing step along the AID chain (response object, its config, its hex AID) logs
        // which step failed and returns null; getAidInfo passes that null on to its own caller.
        if ( aDataObj == null ) {
            TraceLog.debug(TAG, "%s: aDataObj == null", METHOD_TAG);
            return aidHashTable;
        }

        AidIdxSetupResponse.AidIdxConfig readAIDIdxResponse = aDataObj.getAidConfig();
        if ( readAIDIdxResponse == null ) {
            TraceLog.debug(TAG, "%s: readAIDIdxResponse == null", METHOD_TAG);
            return aidHashTable;
        }

        if ( readAIDIdxResponse.aidHex == null ) {
            TraceLog.debug(TAG, "%s: readAIDIdxResponse.mStrAID == null", METHOD_TAG);
            return aidHashTable;
        }
        if ( readAIDIdxResponse.aidHex.isEmpty() ) {
            TraceLog.debug(TAG, "%s: readAIDIdxResponse.mStrAID.isEmpty", METHOD_TAG);
            return aidHashTable;
        }

        // The AID checks run first. The caller's table is changed only by the "appIndex" put and
        // by toHashtable, so every early null return leaves it untouched.
        if ( aHash == null ) {
            // A null destination gets a fresh table, so a caller may pass null and still receive
            // the filled table as the return value.
            aHash = new Hashtable<String, Object>();
        }
        if ( aStrAppIndex == null ) {
            TraceLog.debug(TAG, "%s: aStrAppIndex == null", METHOD_TAG);
            return null;
        }

        // The index string is turned into bytes and then into an int only so that
        // AidDataValidator.isValidAIDIndex can range-check it; the original string, not the parsed
        // number, is what gets stored under appIndex.
        byte[] appIndexBytes = HStr.toAb(aStrAppIndex);
        if ( appIndexBytes == null ) {
            TraceLog.debug(TAG, "%s: appIndexBytes == null", METHOD_TAG);
            return null;
        }
        if ( !AidDataValidator.isValidAIDIndex(Ab.toInt(appIndexBytes)) ) {
            TraceLog.debug(TAG, "%s: appIndex INVALID %s", METHOD_TAG, aStrAppIndex);
            return null;
        }
        aHash.put("appIndex", aStrAppIndex);

        // The remaining fields come from the AidIdxConfig itself; whatever toHashtable returns
        // becomes this method's result, and getAidInfo then passes it to
        // convertTlvValueDataInverse.
        return readAIDIdxResponse.toHashtable(aHash);
    }

    /**
     * Get all AID
     * @param aIsCtls True if contactless
     * @return Hashtable<String, String> KEY: AID index, VALUE: AID
     */
    public Hashtable<String, String> getAllAids(boolean aIsCtls) {
        final String METHOD_TAG = "getAllAid";
        // The result is built fresh, so when no index holds a usable AID the caller gets an empty
        // table rather than null.
        Hashtable<String, String> retHash = new Hashtable<String, String>();

        Hashtable<String, AidIdxSetupResponse> tmpList;
        KnlSetupManager knlSetup = KnlSetupManager.getInstance();
        tmpList = knlSetup.readAllAIDIndices(aIsCtls);
        // An empty store is only logged; the loop below then runs zero times and the empty table
        // is returned.
        if (tmpList.size() == 0) {
            TraceLog.debug(TAG, "%s: [%s] tmpList.size() == 0", METHOD_TAG, aIsCtls ? "CL" : "CT");
        }
        for ( Map.Entry<String, AidIdxSetupResponse> entry : tmpList.entrySet() ) {
            String key = entry.getKey();
            AidIdxSetupResponse aidIdxResponse = entry.getValue();
            AidIdxSetupResponse.AidIdxConfig readAIDIdxResponse = aidIdxResponse.getAidConfig();
            if ( readAIDIdxResponse == null ) {
                TraceLog.debug(TAG, "%s: [%s] readAIDIdxResponse == null with key %s", METHOD_TAG, aIsCtls ? "CL" : "CT", key);
                continue;
            }
            String strAID = readAIDIdxResponse.aidHex == null ? "" : readAIDIdxResponse.aidHex.trim();
            if ( strAID.isEmpty() ) {
                TraceLog.debug(TAG, "%s: [%s] strAID isEmpty with key %s", METHOD_TAG, aIsCtls ? "CL" : "CT", key);
                continue;
            }
            // Keys are the store's own index keys and values the trimmed AID hex; entries with a
            // missing config or a blank AID are left out, so the table can hold fewer entries than
            // the store.
            retHash.put(key, strAID);
        }

        return retHash;
    }

    /**
     * Read AID information at an established AID index
     *
     * @param aIsCtls True if contactless
     * @param aStrIndex AID index
     * @return Hashtable TLV info
     */
    public Hashtable<String, String> readAidTlvField(boolean aIsCtls, String aStrIndex) {
        final String METHOD_TAG = "readAIDTlvField";

        // Null, empty, negative and too large indices all return plain null here, with no status
        // entry such as getAidInfo produces for the same cases.
        if (aStrIndex == null) {
            TraceLog.debug(TAG, "%s: [%s] appIndex == null", METHOD_TAG, aIsCtls ? "CL" : "CT");
            return null;
        }
        if (aStrIndex.isEmpty()) {
            TraceLog.debug(TAG, "%s: [%s] appIndex.isEmpty", METHOD_TAG, aIsCtls ? "CL" : "CT");
            return null;
        }
        // The index goes through HStr.toInt; the log text names the exclusive upper bound 18 as
        // KEmvDefines.MAX_APP_CFG, so only indices 0 to 17 reach the store.
        int idx = HStr.toInt(aStrIndex);
        if (idx < 0) {
            TraceLog.debug(TAG, "%s: [%s] idx %d < 0", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            return null;
        }
        if (idx >= 18 ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d >= KEmvDefines.MAX_APP_CFG %d", METHOD_TAG, aIsCtls ? "CL" : "CT", idx,  18);
            return null;
        }

        Hashtable<String, String> tlvInfoHash = null;
        KnlSetupManager knlSetup = KnlSetupManager.getInstance();
        TraceLog.debug(TAG, "%s: [%s] knlSetup_readAIDIndex", METHOD_TAG, aIsCtls ? "CL" : "CT");
        // Reads one index directly instead of scanning all indices as searchEMVAIDIdx and
        // getAllAids do.
        AidIdxSetupResponse dataKnlSetup_readAIDIdx = knlSetup.readAIDIndex(aIsCtls, idx);
        if ( dataKnlSetup_readAIDIdx == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, dataKnlSetup_readAIDIdx == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            return null;
        }
        AidIdxSetupResponse.AidIdxConfig readAIDIdxResponse = dataKnlSetup_readAIDIdx.getAidConfig();
        if ( readAIDIdxResponse == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, readAIDIdxResponse == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            return null;
        }
        // The TLV block lives inside the config's bitfield object; without that object or its TLV
        // bytes there is nothing to decode and null is returned.
        if ( readAIDIdxResponse.bitfieldByte == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, readAIDIdxResponse.mDataAIDCfgBitfieldByte == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            return null;
        }
        byte[] aidCfgPtr = readAIDIdxResponse.bitfieldByte.getTlv();
        if ( aidCfgPtr == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, tlv == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            return null;
        }

        //TLV info
        String strTlvData = Ab.toHStr(aidCfgPtr);
        // The TLV bytes are decoded into a string table with no call to
        // convertTlvValueDataInverse, so four-byte amount fields come back in their stored
        // encoding, not as the decimal digits getAidInfo gives.
        tlvInfoHash = TransactionFlowController.decodeTlv(strTlvData);

        return tlvInfoHash;
    }

    /**
     * Check if an AID index is defined. If it is created, then read out all fields of EMV AID definition.
     * @param aIsCtls true for contactless, false for contact
     * @param aStrIndex AID index
     * @return Hashtable
     */
    public Hashtable<String, Object> getAidInfo( boolean aIsCtls, String aStrIndex ) {
        final String METHOD_TAG = "getAidInfo";
        // Null or empty index returns null, while every later failure returns a table mapping the
        // given index string to TAG_NOT_FOUND, so callers see two different failure shapes.
        Hashtable<String, Object> retHash = null;
        if ( aStrIndex == null ) {
            TraceLog.debug(TAG, "%s: [%s] appIndex == null", METHOD_TAG, aIsCtls ? "CL" : "CT");
            return retHash;
        }
        if ( aStrIndex.isEmpty() ) {
            TraceLog.debug(TAG, "%s: [%s] appIndex.isEmpty", METHOD_TAG, aIsCtls ? "CL" : "CT");
            return retHash;
        }
        retHash = new Hashtable<String, Object>();
        int idx = HStr.toInt(aStrIndex);
        if ( idx < 0 ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d < 0", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            // The status key is the caller's own index string, so the caller can look the failure
            // up under exactly what it passed in.
            retHash.put(aStrIndex, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }
        if ( idx >= 18 ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d >= KEmvDefines.MAX_APP_CFG %d", METHOD_TAG, aIsCtls ? "CL" : "CT", idx,  18);
            retHash.put(aStrIndex, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }

        KnlSetupManager knlSetup = KnlSetupManager.getInstance();
        TraceLog.debug(TAG, "%s: [%s] knlSetup_readAIDIndex", METHOD_TAG, aIsCtls ? "CL" : "CT");
        // Same read and checks as readAidTlvField, but failures are reported as TAG_NOT_FOUND
        // entries instead of null.
        AidIdxSetupResponse dataKnlSetup_readAIDIdx = knlSetup.readAIDIndex(aIsCtls, idx);
        if ( dataKnlSetup_readAIDIdx == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, dataKnlSetup_readAIDIdx == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            retHash.put(aStrIndex, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }
        AidIdxSetupResponse.AidIdxConfig readAIDIdxResponse = dataKnlSetup_readAIDIdx.getAidConfig();
        if ( readAIDIdxResponse == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, readAIDIdxResponse == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            retHash.put(aStrIndex, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }
        if ( readAIDIdxResponse.bitfieldByte == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, readAIDIdxResponse.mDataAIDCfgBitfieldByte == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            retHash.put(aStrIndex, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }
        byte[] aidCfgPtr = readAIDIdxResponse.bitfieldByte.getTlv();
        if ( aidCfgPtr == null ) {
            TraceLog.debug(TAG, "%s: [%s] idx %d, tlv == null", METHOD_TAG, aIsCtls ? "CL" : "CT", idx);
            retHash.put(aStrIndex, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }

        // The still-empty table is filled by convert2AIDHashtable; if that method rejects the
        // record it returns null, so getAidInfo can return null even after every check here has
        // passed.
        retHash = convert2AIDHashtable( retHash, aStrIndex, dataKnlSetup_readAIDIdx );
        // Runs after the table is built so the four-byte fields it looks up are already present; a
        // null table from the line above makes this call a no-op.
        convertTlvValueDataInverse(retHash, aIsCtls);

        return retHash;
    }

    /**
     * Convert numeric value TLV values inverse
     * @param aDataList Table to the TLV info
     * @param aIsCtls True if contactless
     */
    private void convertTlvValueDataInverse( Hashtable<String, Object> aDataList, boolean aIsCtls ) {
        final String METHOD_TAG = "convertTlvValueDataInverse";
        if ( aDataList == null ) {
            return;
        }
        String key;
        Object value;
        // Uses the same field list as updateAid for this interface; only entries with value type 1
        // (terminalFloorLimit and eRSBThresh in both lists) are rewritten, and every other key
        // keeps its stored value.
        List<TlvConfigEntry> items = getTlvConfigList(aIsCtls);
        TlvConfigEntry item;
        for (int i=0; i<items.size(); i++) {
            item = items.get(i);
            key = item.name;
            int keyTypeValue = item.valueType;
            value = aDataList.get(key);
            // Only String values are converted; a missing key or a value of another type under the
            // same name is skipped.
            if ( value != null && value instanceof String ) {
                String strHex = (String)value;
                switch( keyTypeValue ) {
                    // KUPDATEAID_INPUTCONVERT_FOURBYTES
                    case 1: {
                        TraceLog.debug(TAG, "%s: [%s] %s,KUPDATEAID_INPUTCONVERT_FOURBYTES %s", METHOD_TAG,  aIsCtls ? "CL" : "CT", key, strHex);
                        value = convertTlvValueInverse(strHex, item);
                        if ( value == null ) {
                            TraceLog.debug(TAG, "%s: [%s] %s KUPDATEAID_INPUTCONVERT_FOURBYTES error", METHOD_TAG,  aIsCtls ? "CL" : "CT", key);
                            // A value that cannot be converted is removed rather than left in
                            // stored form, so a raw four-byte value is not mixed in with the
                            // converted decimal ones.
                            aDataList.remove(key);
                        } else {
                            TraceLog.debug(TAG, "%s: [%s] %s KUPDATEAID_INPUTCONVERT_FOURBYTES %s -> %s", METHOD_TAG,  aIsCtls ? "CL" : "CT", key, strHex, (String)value);
                            aDataList.put(key, value);
                        }
                    }
                    break;
                }
            }
        }

    }

    /**
     * Convert a stored TLV value back into its input form
     * @param aStrHex Stored value
     * @param aUpdateAIDCfgTagUpdateObject TLV field configuration
     * @return String Converted value, null on error
     */
    private String convertTlvValueInverse( String aStrHex, TlvConfigEntry aUpdateAIDCfgTagUpdateObject ) {
        final String METHOD_TAG = "convertTlvValueDataInverse";
        // Null text or a null entry gives null, empty text passes through as empty, and any value
        // type other than 1 returns the input unchanged.
        if ( aStrHex == null ) {
            TraceLog.debug(TAG, "%s: aStrHex == null", METHOD_TAG);
            return null;
        }
        if ( aUpdateAIDCfgTagUpdateObject == null ) {
            TraceLog.debug(TAG, "%s: aStrHex == null", METHOD_TAG);
            return null;
        }
        if ( aStrHex.isEmpty() ) {
            return "";
        }
        switch( aUpdateAIDCfgTagUpdateObject.valueType ) {
            // KUPDATEAID_INPUTCONVERT_FOURBYTES
            case 1: {
                String strValue = aStrHex;
                byte[] data = HStr.toAb(strValue);
                switch( aUpdateAIDCfgTagUpdateObject.valueType ) {
                    case 1:
                        // A stored four-byte field must fit in four bytes; a longer stored value
                        // makes the whole conversion return null.
                        if ( data.length > 4 ) {
                            TraceLog.debug(TAG, "%s: KUPDATEAID_INPUTCONVERT_FOURBYTES, data.length %d > 4", METHOD_TAG, data.length );
                            return null;
                        }
                        break;
                }
                // The bytes are turned back into text here, so a type-1 field that is not BCD is
                // returned as this string; only BCD entries go on to the decimal step.
                strValue = Ab.toHStr(data);

                switch( aUpdateAIDCfgTagUpdateObject.valueType ) {
                    case 1:
                        if ( aUpdateAIDCfgTagUpdateObject.bcdEncoded ) {
                            // A negative expected length would make the padding target negative,
                            // so it is rejected before any number is read.
                            if ( aUpdateAIDCfgTagUpdateObject.expectedLength < 0 ) {
                                TraceLog.debug(TAG, "%s: KUPDATEAID_INPUTCONVERT_FOURBYTES, aUpdateAIDCfgTagUpdateObject.mExpectValidLength %d < 0", METHOD_TAG, aUpdateAIDCfgTagUpdateObject.expectedLength );
                                return null;
                            }
                            final long Ul = 0xFFFFFFFFL;
                            // The stored bytes are read as a number and must lie in 0..0xFFFFFFFF,
                            // the range four unsigned bytes can hold.
                            long val = Ab.toDd(data);
                            if ( val < 0 ) {
                                TraceLog.debug(TAG, "%s: val %d < 0", METHOD_TAG, val );
                                return null;
                            }
                            if ( val > Ul ) {
                                TraceLog.debug(TAG, "%s: val %d > %d", METHOD_TAG, val, Ul );
                                return null;
                            }
                            // The BCD form is rebuilt as decimal text: the number is printed in
                            // base ten, then checked against two digits per expected byte.
                            String strBcd = String.format("%d", val);
                            if ( strBcd == null ) {
                                TraceLog.debug(TAG, "%s: strBcd == null", METHOD_TAG );
                                return null;
                            }
                            // Too many digits fail and too few are padded on the left. With
                            // expectedLength 6 the target is 12 digits, so a value of 1000 (4
                            // digits) gets 8 leading zeros and becomes 000000001000.
                            if ( strBcd.length() > aUpdateAIDCfgTagUpdateObject.expectedLength*2 ) {
                                TraceLog.debug(TAG, "%s: strBcd.length() %d > aUpdateAIDCfgTagUpdateObject.mExpectValidLength*2 %d", METHOD_TAG, strBcd.length(), aUpdateAIDCfgTagUpdateObject.expectedLength*2 );
                                return null;
                            }
                            if ( strBcd.length() < aUpdateAIDCfgTagUpdateObject.expectedLength*2 ) {
                                int len = aUpdateAIDCfgTagUpdateObject.expectedLength*2 - strBcd.length();
                                for(int i=0; i<len; i++) {
                                    strBcd = "0" + strBcd;
                                }
                            }
                            strValue = strBcd;
                        }
                        break;
                }
                return strValue;
            }
        }
        //String
        return aStrHex;
    }

    /**
     * Convert numeric value TLV values
     * @param aStrHex Converted numeric value
     * @param aUpdateAIDCfgTagUpdateObject TLV field configuration
     * @return String Converted numeric value
     */
    private String convertTlvValue( String aStrHex, TlvConfigEntry aUpdateAIDCfgTagUpdateObject ) {
        final String METHOD_TAG = "convertTlvValueData";
        // The input checks mirror convertTlvValueInverse: null gives null, empty gives empty, and
        // a value type other than 1 returns the text unchanged.
        if ( aStrHex == null ) {
            TraceLog.debug(TAG, "%s: aStrHex == null", METHOD_TAG);
            return null;
        }
        if ( aUpdateAIDCfgTagUpdateObject == null ) {
            TraceLog.debug(TAG, "%s: aStrHex == null", METHOD_TAG);
            return null;
        }
        if ( aStrHex.isEmpty() ) {
            return "";
        }
        switch( aUpdateAIDCfgTagUpdateObject.valueType ) {
            // KUPDATEAID_INPUTCONVERT_FOURBYTES
            case 1: {
                String strValue = aStrHex;
                byte[] data = HStr.toAb(strValue);

                switch( aUpdateAIDCfgTagUpdateObject.valueType ) {
                    case 1:
                        if ( aUpdateAIDCfgTagUpdateObject.bcdEncoded ) {
                            // BCD input holds two digits per byte, so at most eight bytes (16
                            // digits) are read; anything longer fails before decoding.
                            if ( data.length > 8 ) {
                                TraceLog.debug(TAG, "%s: data.length %d > 8", METHOD_TAG, data.length );
                                return null;
                            }
                            final long Ul = 0xFFFFFFFFL;
                            // The decoded decimal value must fit in four unsigned bytes; if the 12
                            // digits 000000001000 decode to 1000, that is well inside
                            // 0..4294967295.
                            long val = Bcd.toDd(data);
                            if ( val < 0 ) {
                                TraceLog.debug(TAG, "%s: val %d < 0", METHOD_TAG, val );
                                return null;
                            }
                            if ( val > Ul ) {
                                TraceLog.debug(TAG, "%s: val %d > %d", METHOD_TAG, val, Ul );
                                return null;
                            }
                            final long MASK = 0xFFFFFFFF;
                            val &= MASK;
                            // After the bounds check the value fits in 32 bits, so the cast keeps
                            // every bit; values above 2147483647 become negative ints, for example
                            // 4294967295 becomes -1.
                            int ival = (int)val;
                            data = Int.toAb(ival);
                        }
                        break;
                }

                switch( aUpdateAIDCfgTagUpdateObject.valueType ) {
                    case 1: {
                        // Every type-1 result, BCD or not, must come to at most four bytes; a
                        // non-BCD input of five or more bytes fails here.
                        if ( data.length > 4 ) {
                            TraceLog.debug(TAG, "%s: KUPDATEAID_INPUTCONVERT_FOURBYTES, data.length %d > 4", METHOD_TAG, data.length );
                            return null;
                        }
                        break;
                    }
                }

                switch( aUpdateAIDCfgTagUpdateObject.valueType ) {
                    case 1: {
                        // Shorter results are brought up to four bytes: for a two-byte value len
                        // is 2, and a two-byte zero array is built and joined with the data, zero
                        // array given first.
                        if ( data.length < 4 ) {
                            final int MAX = 4;
                            int len = MAX - data.length;
                            byte[] zero = new byte[len];
                            data = Ab.cat(zero, data);
                        }
                        break;
                    }
                }
                strValue = Ab.toHStr(data);
                return strValue;
            }
        }
        //String
        return aStrHex;
    }

    /**
     * Get each AID TLV field
     * CT = contact
     * CL = contact less
     * @param aIsCtls True if contactless
     * @return List<TlvConfigEntry> Existing TLV field
     */
    List<TlvConfigEntry> getTlvConfigList(boolean aIsCtls ) {
        // A new list is built on each call in a fixed order: the 22 shared fields, then either the
        // contactless-only or the contact-only fields.
        List<TlvConfigEntry> items = new ArrayList<TlvConfigEntry>();
        TlvConfigEntry item;
        // The expected length is what updateAid hands to AidDataValidator.isValidUpdateAIDData; -1
        // is used for fields whose length is not fixed.
        item = new TlvConfigEntry("defaultTDOL", null, -1 );
        items.add(item);
        item = new TlvConfigEntry("defaultDDOL", null, -1 );
        items.add(item);
        // Only this entry and eRSBThresh carry value type 1, so they are the only fields converted
        // from BCD digits to four-byte form on update and back on read.
        item = new TlvConfigEntry("terminalFloorLimit", null, 6, true, 1 );
        items.add(item);
        item = new TlvConfigEntry("terminalCapabilities", null, 3 );
        items.add(item);
        item = new TlvConfigEntry("additTermCapabilities", null, 5 );
        items.add(item);
        // BCD fields without value type 1, such as this one, are checked as BCD by updateAid but
        // stored as given, with no four-byte conversion.
        item = new TlvConfigEntry("overseaFloorLimit", null, 6, true );
        items.add(item);
        item = new TlvConfigEntry("terminalCountryCode", null, 2 );
        items.add(item);
        item = new TlvConfigEntry("transCurrencyCode", null, 2 );
        items.add(item);
        item = new TlvConfigEntry("eType", null, 1 );
        items.add(item);
        item = new TlvConfigEntry("eBitField", null, 1 );
        items.add(item);
        item = new TlvConfigEntry("eRSBThresh", null, 6, true, 1 );
        items.add(item);
        item = new TlvConfigEntry("eRSTarget", null, 1 );
        items.add(item);
        item = new TlvConfigEntry("eRSBMax", null, 1 );
        items.add(item);
        item = new TlvConfigEntry("acquirerIdentifier", null, 6 );
        items.add(item);
        item = new TlvConfigEntry("transCurrencyExponent", null, 1 );
        items.add(item);
        item = new TlvConfigEntry("merchantNameAndLocation", null, -1);
        items.add(item);
        item = new TlvConfigEntry("merchantCatCode", null, 2 );
        items.add(item);
        item = new TlvConfigEntry("merchantIdentifier", null, 15 );
        items.add(item);
        item = new TlvConfigEntry("terminalType", null, 1 );
        items.add(item);
        item = new TlvConfigEntry("tid", null, 8 );
        items.add(item);
        item = new TlvConfigEntry("appVersion", null, 2 );
        items.add(item);
        item = new TlvConfigEntry("terminalRiskMgmData", null, 8 );
        items.add(item);
        // The TAC fields differ by interface: contactless gets its own TAC names along with its
        // limit and kernel fields, contact only the three contact TAC names; updateAid reads the
        // TAC keys by these exact names.
        if ( aIsCtls == true ) {
            item = new TlvConfigEntry("ttqOrPunatc", null, 4 );
            items.add(item);
            item = new TlvConfigEntry("transactionType", null, 1 );
            items.add(item);
            item = new TlvConfigEntry("pwaveEnchancedDDAIdr", null, 1 );
            items.add(item);
            item = new TlvConfigEntry("pwaveCVMRequirement", null, 1 );
            items.add(item);
            item = new TlvConfigEntry("pwaveDispOfflFundIdr", null, 1 );
            items.add(item);
            item = new TlvConfigEntry("cltTermEntryCap", null, 1 );
            items.add(item);
            item = new TlvConfigEntry("cltVFlag", null, 1 );
            items.add(item);
            item = new TlvConfigEntry("cltPpInFlag", null, 1 );
            items.add(item);
            item = new TlvConfigEntry("contactlessTACDefault", null, 5 );
            items.add(item);
            item = new TlvConfigEntry("contactlessTACDenial", null, 5 );
            items.add(item);
            item = new TlvConfigEntry("contactlessTACOnline", null, 5 );
            items.add(item);
            item = new TlvConfigEntry("contactlessTransactionLimit", null, 6, true );
            items.add(item);
            item = new TlvConfigEntry("contactlessTransactionLimitODCV", null, 6, true );
            items.add(item);
            item = new TlvConfigEntry("contactlessCVMRequiredLimit", null, 6, true );
            items.add(item);
            item = new TlvConfigEntry("contactlessFloorLimit", null, 6, true );
            items.add(item);
            item = new TlvConfigEntry("contactlessKernelInfo", null, 1, true );
            items.add(item);
            item = new TlvConfigEntry("combinationOptions", null, 2, true );
            items.add(item);
            item = new TlvConfigEntry("xpTermCap", null, -1 );
            items.add(item);
            item = new TlvConfigEntry("xpTxnCap", null, -1 );
            items.add(item);
            item = new TlvConfigEntry("mcCvmCapCvmReq", null, 1, true );
            items.add(item);
            item = new TlvConfigEntry("mcCvmCapNoCvmReq", null, 1, true );
            items.add(item);
            item = new TlvConfigEntry("mcKernelCfg", null, 1, true );
            items.add(item);
            item = new TlvConfigEntry("mcTCCjsTIP", null, -1 );
            items.add(item);
            item = new TlvConfigEntry("mcSecurityCap", null, 1 );
            items.add(item);
        }
        else {
            item = new TlvConfigEntry("contactTACDefault", null, 5 );
            items.add(item);
            item = new TlvConfigEntry("contactTACDenial", null, 5 );
            items.add(item);
            item = new TlvConfigEntry("contactTACOnline", null, 5 );
            items.add(item);
        }
        return items;
    }

    /**
     * Update AID TLV field
     * @param aIsCtls True if contactless
     * @param aHash AID, action ("UPDATE" or "REMOVE") and the corresponding TLV information
     * @return Hashtable If this call has succeeded, then Hashtable will contain the written TLV fields with SUCCESS;
     *                   else Hashtable will contain the failing field and its status
     */
    public Hashtable<String, ConfigurationController.ConfigurationStatus> updateAid(boolean aIsCtls, Hashtable<String, String> aHash) {
        final String METHOD_TAG = "updateAid";
        // A null table is the only case that returns null; every other failure returns a table
        // naming the first field that failed and its status.
        if (aHash == null) {
            TraceLog.debug(TAG, "%s: [%s] aHash == null", METHOD_TAG, aIsCtls ? "CL" : "CT");
            return null;
        }
        // work on a copy of the input table
        Hashtable<String, String> objValue = new Hashtable<String, String>(aHash);
        // retHash collects failures and the remove result, while successes go to retHash2, which
        // is only returned once addAID succeeds, so a caller never sees SUCCESS entries next to a
        // failure.
        Hashtable<String, ConfigurationController.ConfigurationStatus> retHash = new Hashtable<String, ConfigurationController.ConfigurationStatus>();
        final String KEY_ACTION = "action";
        if ( !objValue.containsKey(KEY_ACTION) ) {
            TraceLog.debug(TAG, "%s: [%s] aHash no %s", METHOD_TAG, aIsCtls ? "CL" : "CT", KEY_ACTION);
            retHash.put(KEY_ACTION, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }
        String strValue = objValue.get(KEY_ACTION);
        if ( strValue == null ) {
            TraceLog.debug(TAG, "%s: [%s] strAction == null", METHOD_TAG, aIsCtls ? "CL" : "CT" );
            retHash.put(KEY_ACTION, ConfigurationController.ConfigurationStatus.INVALID_VALUE);
            return retHash;
        }
        // The action is compared after upper-casing, so "update" and "Remove" are both accepted;
        // any other value is INVALID_VALUE.
        String strAction = strValue.toUpperCase();
        if ( !"UPDATE".equals(strAction) && !"REMOVE".equals(strAction) ) {
            TraceLog.debug(TAG, "%s: [%s] strAction %s does not support", METHOD_TAG, aIsCtls ? "CL" : "CT", strAction);
            retHash.put(KEY_ACTION, ConfigurationController.ConfigurationStatus.INVALID_VALUE);
            return retHash;
        }
        // The action reuses the CapkManager.CapkAction enum; UPDATE is the default and only REMOVE
        // changes it.
        CapkManager.CapkAction action = CapkManager.CapkAction.ACTION_UPDATE;
        if ( "REMOVE".equals(strAction) ) {
            action = CapkManager.CapkAction.ACTION_REMOVE;
        }
        TraceLog.debug(TAG, "%s: [%s] action %s", METHOD_TAG, aIsCtls ? "CL" : "CT", strAction);

        final String KEY_AID = "aid";
        if ( !objValue.containsKey(KEY_AID) ) {
            TraceLog.debug(TAG, "%s: [%s] aHash no %s", METHOD_TAG, aIsCtls ? "CL" : "CT", KEY_AID);
            retHash.put(KEY_AID, ConfigurationController.ConfigurationStatus.TAG_NOT_FOUND);
            return retHash;
        }
        strValue = objValue.get(KEY_AID);
        String strAID = strValue;
        // A missing aid key is TAG_NOT_FOUND, but a present key with a null or empty value counts
        // as INVALID_LENGTH, the same status as an AID that AidDataValidator rejects.
        if ( strAID == null || strAID.isEmpty() ) {
            TraceLog.debug(TAG, "%s: [%s] aidStr == null or empty", METHOD_TAG, aIsCtls ? "CL" : "CT" );
            retHash.put(KEY_AID, ConfigurationController.ConfigurationStatus.INVALID_LENGTH);
            return retHash;
        }

        byte[] aid = HStr.toAb(strAID);
        if ( !AidDataValidator.isValidAIDData(aid) ) {
            TraceLog.debug(TAG, "%s: [%s] aidBytes invalid length", METHOD_TAG, aIsCtls ? "CL" : "CT");
            retHash.put(KEY_AID, ConfigurationController.ConfigurationStatus.INVALID_LENGTH);
            return retHash;
        }

        Hashtable<String, ConfigurationController.ConfigurationStatus> retHash2 = new Hashtable<String, ConfigurationController.ConfigurationStatus>();
        // The action is marked successful in the success table up front, since it has already been
        // validated by this point.
        retHash2.put(KEY_ACTION, ConfigurationController.ConfigurationStatus.SUCCESS);

        boolean blnOK = true;
        KnlSetupManager knlSetup = KnlSetupManager.getInstance();
        // Removal needs only the AID: all other fields in the input are ignored, and the returned
        // table holds just the aid status, without the action entry.
        if ( action == CapkManager.CapkAction.ACTION_REMOVE ) {
            blnOK = knlSetup.deleteAID(aIsCtls, aid);
            if ( blnOK ) {
                retHash.put(KEY_AID, ConfigurationController.ConfigurationStatus.SUCCESS);
            }
            else {
                retHash.put(KEY_AID, ConfigurationController.ConfigurationStatus.TAG_NOT_WRITTEN_CORRECTLY);
            }
            return retHash;
        }

        final String KEY_APP_VERSION = "appVersion";
        // appVersion, when present, is length-checked against 2 here first, before the general
        // loop checks it again through its own list entry.
        if ( objValue.containsKey(KEY_APP_VERSION) ) {
            int lenExpected = 2;
            if ( !AidDataValidator.isValidUpdateAIDLength(KEY_APP_VERSION, objValue, lenExpected) ) {
                retHash.put(KEY_APP_VERSION, ConfigurationController.ConfigurationStatus.INVALID_LENGTH);
                return retHash;
            }
        }

        // map links each field name to its NameValue tag, aliasMap links upper-cased terminal
        // setting keys to field names for this interface, and settingMap holds the current
        // terminal settings.
        LinkedHashMap<String, NameValue> map = TagConfig.ConfigDefaults.getConfigItems();
        TerminalTlvStore terminalTlvStore = TerminalTlvStore.getInstance();
        LinkedHashMap<String, String> aliasMap = TagConfig.ConfigDefaults.getAliases(aIsCtls);
        Hashtable<String, String> settingMap = terminalTlvStore.getTerminalSettings();
        Hashtable<String, String> tlvCfgTableOther = new Hashtable<String, String>();
        // Only settings whose upper-cased key appears in aliasMap are kept, renamed to the field
        // name; they are used at the end only for tags the AID record leaves empty.
        for ( Map.Entry<String, String> entry : settingMap.entrySet() ) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ( value instanceof String && key != null ) {
                key = key.toUpperCase();
                String strVal = (String)value;
                String keyRet = aliasMap.get(key);
                if ( keyRet == null ) {
                    continue;
                }
                TraceLog.debug(TAG, "%s: put key '%s' tag '%s' with value '%s' from readTerminalSetting", METHOD_TAG, keyRet, key, strVal);
                tlvCfgTableOther.put(keyRet, strVal);
            }
        }
        List<TlvConfigEntry> items = getTlvConfigList(aIsCtls );
        // convert values
        String key;
        TlvConfigEntry item;
        // Validation and conversion share one pass: the first field failing isValidUpdateAIDData
        // or conversion returns TAG_NOT_WRITTEN_CORRECTLY before anything is stored, since addAID
        // is only reached at the end.
        for (int i=0; i<items.size(); i++) {
            item = items.get(i);
            key = item.name;
            int expectedLength = item.expectedLength;
            boolean bcdEncoded = item.bcdEncoded;
            int keyTypeValue = item.valueType;

            strValue = objValue.get(key);
            if ( strValue == null ) {
                continue;
            }
            if ( AidDataValidator.isValidUpdateAIDData(key, objValue, expectedLength, bcdEncoded) == false) {
                TraceLog.debug(TAG, "%s: [%s] %s error", METHOD_TAG, aIsCtls ? "CL" : "CT", key);
                retHash.put(key, ConfigurationController.ConfigurationStatus.TAG_NOT_WRITTEN_CORRECTLY);
                return retHash;
            }

            String strHex = strValue;
            switch( keyTypeValue ) {
                // KUPDATEAID_INPUTCONVERT_FOURBYTES
                case 1: {
                    TraceLog.debug(TAG, "%s: [%s] %s,KUPDATEAID_INPUTCONVERT_FOURBYTES %s", METHOD_TAG,  aIsCtls ? "CL" : "CT", key, strHex);
                    String strConvertedHex = convertTlvValue(strHex, item);

                    if ( strConvertedHex == null ) {
                        TraceLog.debug(TAG, "%s: [%s] %s KUPDATEAID_INPUTCONVERT_FOURBYTES error", METHOD_TAG,  aIsCtls ? "CL" : "CT", key);
                        retHash.put(key, ConfigurationController.ConfigurationStatus.TAG_NOT_WRITTEN_CORRECTLY);
                        return retHash;
                    }
                    TraceLog.debug(TAG, "%s: [%s] %s KUPDATEAID_INPUTCONVERT_FOURBYTES %s -> %s", METHOD_TAG,  aIsCtls ? "CL" : "CT", key, strHex, strConvertedHex);
                    // The converted four-byte hex replaces the caller's value in the copy, so the
                    // writing loop below stores the converted form rather than the BCD digits.
                    objValue.put(key, strConvertedHex);
                }
                break;
            }
        }

        ShadowTable<String, String> tlvCfgTable = null;
        DataEBitField aDataFeatureField = null;

        // When the AID is already stored, its bitfield object and decoded TLV become the starting
        // point, so fields not given in this call keep their stored values.
        List<AidIdxSetupResponse.AidIdxConfig> existAIDList = searchEMVAIDIdx(aIsCtls, aid);
        if ( existAIDList != null && existAIDList.size() > 0 ) {
            String aidStr = strAID;
            TraceLog.debug(TAG, "%s: [%s] aid %s exist, list size %d", METHOD_TAG, aIsCtls ? "CL" : "CT", aidStr, existAIDList.size());
            // i stays 0, so the block reads only the first matching element.
            int i=0;
            {
                AidIdxSetupResponse.AidIdxConfig existAIDObject = existAIDList.get(i);
                if (existAIDObject == null) {
                    TraceLog.debug(TAG, "%s: [%s] existAIDObject == null at index %d", METHOD_TAG, aIsCtls ? "CL" : "CT", i);
                }
                else {
                    aDataFeatureField = existAIDObject.bitfieldByte;
                    if ( aDataFeatureField == null ) {
                        TraceLog.debug(TAG, "%s: [%s] dataAIDCfgBitfieldByte == null from existAIDObject at index %d", METHOD_TAG, aIsCtls ? "CL" : "CT", i);
                    }
                    else {
                        // reuse the existing configuration and its TLV data
                        if ( !aDataFeatureField.isTlvEmpty() ) {
                            // TLV
                            byte[] tlv = aDataFeatureField.getTlv();
                            if ( tlv != null ) {
                                String strTlvData = Ab.toHStr(tlv);
                                Hashtable<String, String> tlvInfoHash = TransactionFlowController.decodeTlv(strTlvData);
                                if ( tlvInfoHash != null ) {
                                    tlvCfgTable = new ShadowTable(tlvInfoHash);
                                }
                            }
                        }
                    }
                }

            }
        }
        // No stored AID, or one without usable TLV bytes, starts from an empty table and a new
        // DataEBitField for this interface.
        if ( tlvCfgTable == null ) {
            tlvCfgTable = new ShadowTable<String, String>();
        }

        if ( aDataFeatureField == null ) {
            aDataFeatureField = new DataEBitField(aIsCtls);
        }

        Hashtable<String, String> aidInfoTable = new Hashtable<String, String>();

        NameValue configItem;
        configItem = map.get("aid");

        // The AID tag is moved out of the field table into aidInfoTable so it is encoded
        // separately and placed first in the final byte string.
        if ( tlvCfgTable.containsKey(configItem.getValue()) ) {
            tlvCfgTable.remove(configItem.getValue());
        }
        aidInfoTable.put(configItem.getValue(), strAID);
        retHash2.put(KEY_AID, ConfigurationController.ConfigurationStatus.SUCCESS);

        key = "eType";
        // Each feature field follows one pattern: an input value is set and reported as SUCCESS,
        // and if the field is still unset afterwards the local default is applied; eType defaults
        // to one byte of 1.
        byte[] eTypeData = {1};
        if (objValue.get(key) != null) {
            strValue = objValue.get(key);
            eTypeData = HStr.toAb(strValue);
            aDataFeatureField.setEType(eTypeData);
            retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
        }
        if (aDataFeatureField.isETypeUnset() == true) {
            aDataFeatureField.setEType(eTypeData);
        }
        key = "eBitField";
        byte[] sBitFieldData = {0};
        if( objValue.get(key) != null ) {
            strValue = objValue.get(key);
            sBitFieldData = HStr.toAb(strValue);
            aDataFeatureField.copyBytes(sBitFieldData);
            retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
        }
        // Here the fallback depends on checkBitField rather than an unset test; when it reports
        // true, the input bytes, or the single zero byte when none were given, are copied in
        // again.
        if ( aDataFeatureField.checkBitField() == true ) {
            aDataFeatureField.copyBytes(sBitFieldData);
        }
        key = "eRSBThresh";
        // eRSBThresh defaults to four zero bytes, while eRSTarget and eRSBMax below default to one
        // zero byte each.
        byte[] thresData = new byte[4];
        if( objValue.get(key) != null ) {
            strValue = objValue.get(key);
            thresData = HStr.toAb(strValue);
            aDataFeatureField.setRsbThresh(thresData);
            retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
        }
        if ( aDataFeatureField.isRsbThreshUnset() == true) {
            aDataFeatureField.setRsbThresh(thresData);
        }
        key = "eRSTarget";
        byte[] targetData = new byte[1];
        if( objValue.get(key) != null ) {
            strValue = objValue.get(key);
            targetData = HStr.toAb(strValue);
            aDataFeatureField.setRsTarget(targetData);
            retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
        }
        if ( aDataFeatureField.isRsTargetUnset() == true) {
            aDataFeatureField.setRsTarget(targetData );
        }
        key = "eRSBMax";
        byte[] maxData = new byte[1];
        if( objValue.get(key) != null ) {
            strValue = objValue.get(key);
            maxData = HStr.toAb(strValue);
            aDataFeatureField.setRsbMax(maxData);
            retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
        }
        if ( aDataFeatureField.isRsbMaxUnset() == true) {
            aDataFeatureField.setRsbMax(maxData);
        }

        byte[] tacDefaultData;
        byte[] tacDenialData;
        byte[] tacOnlineData;
        // Contact and contactless TACs go through the same setters, and only the input key names
        // differ; each TAC defaults to five zero bytes when neither the input nor the stored
        // record sets it.
        if ( aIsCtls != true ) {
            key = "contactTACDefault";
            tacDefaultData = new byte[5];
            if (objValue.get(key) != null) {
                strValue = objValue.get(key);
                tacDefaultData = HStr.toAb(strValue);
                aDataFeatureField.setTacDefault(tacDefaultData);
                retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
            }
            if (aDataFeatureField.isTacDefaultUnset() == true) {
                aDataFeatureField.setTacDefault(tacDefaultData);
            }
            key = "contactTACDenial";
            tacDenialData = new byte[5];
            if (objValue.get(key) != null) {
                strValue = objValue.get(key);
                tacDenialData = HStr.toAb(strValue);
                aDataFeatureField.setTacDenial(tacDenialData);
                retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
            }
            if (aDataFeatureField.isTacDenialUnset() == true) {
                aDataFeatureField.setTacDenial(tacDenialData);
            }
            key = "contactTACOnline";
            tacOnlineData = new byte[5];
            if (objValue.get(key) != null) {
                strValue = objValue.get(key);
                tacOnlineData = HStr.toAb(strValue);
                aDataFeatureField.setTacOnline(tacOnlineData);
                retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
            }
            if (aDataFeatureField.isTacOnlineUnset() == true) {
                aDataFeatureField.setTacOnline(tacOnlineData);
            }
        }
        else {
            key = "contactlessTACDefault";
            tacDefaultData = new byte[5];
            if (objValue.get(key) != null) {
                strValue = objValue.get(key);
                tacDefaultData = HStr.toAb(strValue);
                aDataFeatureField.setTacDefault(tacDefaultData);
                retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
            }
            if (aDataFeatureField.isTacDefaultUnset() == true) {
                aDataFeatureField.setTacDefault(tacDefaultData);
            }
            key = "contactlessTACDenial";
            tacDenialData = new byte[5];
            if (objValue.get(key) != null) {
                strValue = objValue.get(key);
                tacDenialData = HStr.toAb(strValue);
                aDataFeatureField.setTacDenial(tacDenialData);
                retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
            }
            if (aDataFeatureField.isTacDenialUnset() == true) {
                aDataFeatureField.setTacDenial(tacDenialData);
            }
            key = "contactlessTACOnline";
            tacOnlineData = new byte[5];
            if (objValue.get(key) != null) {
                strValue = objValue.get(key);
                tacOnlineData = HStr.toAb(strValue);
                aDataFeatureField.setTacOnline(tacOnlineData);
                retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
            }
            if (aDataFeatureField.isTacOnlineUnset() == true) {
                aDataFeatureField.setTacOnline(tacOnlineData);
            }
        }
        // A second pass over the field list writes the input values, converted where needed, into
        // the TLV table.
        for (int i=0; i<items.size(); i++) {
            item = items.get(i);
            key = item.name;
            configItem = map.get(key);
            // variable length fields are not written here
            if (configItem.getIntValue().intValue() == -1) {
                continue;
            }

            if (objValue.get(key) != null) {
                strValue = objValue.get(key);
                // putWithShadow stores the value under the field's tag and under every extra tag
                // TagConfig lists for that field, so they all carry the new value.
                tlvCfgTable.putWithShadow(configItem, strValue);
                retHash2.put(key, ConfigurationController.ConfigurationStatus.SUCCESS);
            }

            // A field with neither an input value nor a stored one falls back to its list entry's
            // default value, when that entry has one.
            if ( tlvCfgTable.get(configItem.getValue()) == null ) {
                byte[] defaultValue = item.defaultValue;
                if ( defaultValue != null ) {
                    String strEmvDataDefault = Ab.toHStr(defaultValue);
                    TraceLog.debug(TAG, "%s: tlvCfgTable.get from key %s null, put default value %s", METHOD_TAG, configItem.getValue(), strEmvDataDefault);
                    tlvCfgTable.put(configItem.getValue(), strEmvDataDefault);
                }
            }
        }

        // get other terminal tag
        LinkedHashMap<String, String> tagMap = TagConfig.TagTable.getNames();
        // Terminal settings only fill tags that are still empty after the AID fields and the
        // stored TLV have been applied; null or empty settings are skipped.
        for ( Map.Entry<String, String> entry : tlvCfgTableOther.entrySet() ) {
            String itemName = entry.getKey();
            String tag = tagMap.get(itemName);
            if (tlvCfgTable.get(tag) != null) {
                continue;
            }
            strValue = entry.getValue();
            if ( strValue == null ) {
                TraceLog.debug(TAG, "%s: terminal setting, other keys, key %s, tag %s, value NULL", METHOD_TAG, itemName, tag);
                continue;
            }
            if ( strValue.isEmpty() ) {
                TraceLog.debug(TAG, "%s: terminal setting, other keys, key %s, tag %s, value EMPTY", METHOD_TAG, itemName, tag);
                continue;
            }

            TraceLog.debug(TAG, "%s: put terminal setting, other keys, key %s, tag %s value %s", METHOD_TAG, itemName, tag, strValue);
            tlvCfgTable.put(tag, strValue);
        }

        // The AID part is encoded first and the other fields after it, so the AID TLV leads the
        // byte string.
        String tlvHStrStr = TransactionFlowController.encodeTlv(aidInfoTable);
        String tlvHStrData = TransactionFlowController.encodeTlv(tlvCfgTable);
        String tlvFinalHStr = tlvHStrStr + tlvHStrData;
        byte[] data = HStr.toAb(tlvFinalHStr);

        // Custom TLV data
        key = "customTlvData";
        // customTlvData is taken as hex and appended after the encoded fields, with no length
        // check or shadow handling in this method.
        if (objValue.get(key) != null) {
            byte[] data1;
            String strValue1;
            strValue1 = objValue.get(key);
            data1 = HStr.toAb(strValue1);
            data = Ab.cat(data, data1);
        }
        // setTlvData can refuse the bytes; that is reported as a failed write of the aid.
        blnOK = aDataFeatureField.setTlvData(data);
        if ( !blnOK ) {
            retHash.put(KEY_AID, ConfigurationController.ConfigurationStatus.TAG_NOT_WRITTEN_CORRECTLY);
            return retHash;
        }

        // The whole record, feature fields plus TLV, is serialized by toBytes and written in one
        // call; only success here returns retHash2.
        blnOK = knlSetup.addAID(aIsCtls, aDataFeatureField.toBytes());
        if ( blnOK ) {
            return retHash2;
        }
        retHash.put(KEY_AID, ConfigurationController.ConfigurationStatus.TAG_NOT_WRITTEN_CORRECTLY);
        return retHash;
    }

    /**
     * Clear all AID
     * @param aIsCtls True if contactless
     * @return boolean True if the operation has succeeded
     */
    public boolean hasAidSetup(boolean aIsCtls) {
        // Delegates to KnlSetupManager.clearAID for the chosen interface and returns its result.
        KnlSetupManager knlSetup = KnlSetupManager.getInstance();
        return knlSetup.clearAID(aIsCtls);
    }

    /**
     * TLV field configuration
     */
    private static class TlvConfigEntry {
        /**
         * Item name
         */
        public String name = null;
        /**
         * Default value
         */
         public byte[] defaultValue = null;
        /**
         * Length that this field is expected
         */
         public int expectedLength = 0;
        /**
         * BCD encoded
         */
        public boolean bcdEncoded = false;
        /**
         * Value type, 1 converts to four bytes
         */
        public int valueType = 0;

        /**
         * Initialization
         * @param aName Item name
         * @param aDefaultValue Default value
         * @param aExpectLen Length that this field is expected
         */
        public TlvConfigEntry(String aName, byte[] aDefaultValue, int aExpectLen ) {
            // Chains to the four-argument form with the BCD flag off.
            this( aName, aDefaultValue, aExpectLen, false );
        }

        /**
         * Initialization
         * @param aName Item name
         * @param aDefaultValue Default value
         * @param aExpectLen Length that this field is expected
         * @param aIsBcd If this is BCD encoded
         */
        public TlvConfigEntry(String aName, byte[] aDefaultValue, int aExpectLen, boolean aIsBcd ) {
            // Chains to the full constructor with value type 0, which every conversion switch in
            // this class leaves unchanged.
            this( aName, aDefaultValue, aExpectLen, aIsBcd, 0 );
        }

        /**
         * Initialization
         * @param aName Item name
         * @param aDefaultValue Default value
         * @param aExpectLen Length that this field is expected
         * @param aIsBcd If this is BCD encoded
         * @param aKeyTypeValue Value type
         */
        public TlvConfigEntry(String aName, byte[] aDefaultValue, int aExpectLen,
                              boolean aIsBcd, int aKeyTypeValue) {
            name = aName;
            defaultValue = aDefaultValue;
            expectedLength = aExpectLen;
            bcdEncoded = aIsBcd;
            valueType = aKeyTypeValue;
        }
    }

    /**
     * Raw Hashtable subclass that updateAid uses as the TLV field table; as a non-static inner
     * class it is created from an AidController instance, and putWithShadow writes one value under
     * several tags.
     */
    class ShadowTable<K, V> extends Hashtable {

        public ShadowTable() {
            super();
        }

        /**
         * Copies an existing table; updateAid uses this to start from the decoded TLV of a stored
         * AID.
         */
        public ShadowTable(Map<? extends K, ? extends V> t){
            super(t);
        }

        /**
         * Put a value under the item's tag and under all of its shadow tags
         */
        public synchronized void putWithShadow(NameValue item, String value) {
            final String METHOD_TAG = "putWithShadow";
            // The primary tag comes from item.getValue(), while the shadow list is looked up by
            // item.toString(); the casts are unchecked because the superclass is the raw
            // Hashtable.
            super.put((K)item.getValue(), (V)value);
            String key = item.toString();
            NameValue[] map = TagConfig.ConfigDefaults.getArrayDefaults(key);
            // With no shadow list, only the primary tag is written.
            if ( map == null ) {
                return;
            }
            for(int i=0; i<map.length; i++) {
                NameValue shadowItem = map[i];
                super.put((K)shadowItem.getValue(), (V)value);
                TraceLog.debug(AidController.TAG,"%s: put tag 0x%s, shadow tag 0x%s with value 0x%s", METHOD_TAG, item.getValue(), shadowItem.getValue(), value );
            }
        }
    }
}
