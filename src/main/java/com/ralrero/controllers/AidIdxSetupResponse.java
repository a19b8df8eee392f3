/*
 * Builds the tag and value that select one AID index, and parses the bytes later passed to
 * setValue into readable configuration. A caller constructs it with a contactless flag and an
 * index, takes getTag and getValue, then hands the returned bytes to setValue, which builds the
 * nested AidIdxConfig returned by getAidConfig. AidIdxConfig copies the bytes, measures the TLV
 * list after a fixed region, loads both into a DataEBitField and looks up single tags through
 * KnlSetupManager using numbers from the TagConfig defaults map. describe renders the result as
 * text and toHashtable as hex strings, and both stop early when parsing failed.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.Dd;
import com.ralrero.lib.level1.HStr;
import com.ralrero.lib.level1.Int;
import com.ralrero.lib.level1.Tlv;
import com.ralrero.lib.level2.ScCmd.KnlCmd;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class AidIdxSetupResponse extends DataTlv {
    /**
     * Parsed view of one AID configuration. Every field starts null and is filled only by a
     * successful parseFields, which the constructor runs when the data is long enough.
     */
    public class AidIdxConfig
    {
        /**
         * Holds the loaded fixed region plus TLV list. It stays null when parsing was skipped or
         * DataEBitField.load failed, and describe and toHashtable check it before reading anything
         * else.
         */
        public DataEBitField bitfieldByte;
        /**
         * Passed to the DataEBitField constructor, and used by toHashtable to choose between the
         * contact and contactless TAC key names; setValue sets it from the outer constructed flag.
         */
        public boolean contactless;
        public byte[] aidBytes;
        public byte[] tidBytes;
        public byte[] terminalTypeBytes;
        /**
         * Hex form of aidBytes. parseFields stores an empty string rather than null when the AID
         * tag is absent, as it also does for tidHex and terminalTypeHex.
         */
        public String aidHex;
        public String terminalCapabilities;
        public String additTermCapabilities;
        public String appVersion;
        public String terminalFloorLimit;
        public String overseaFloorLimit;
        /**
         * Text of the form target-max built from the RSTarget and RSBMax bytes, not a computed
         * percentage.
         */
        public String targetPercent;
        public String tacDefault;
        public String tacDenial;
        public String tacOnline;
        public String defaultTDOL;
        public String defaultDDOL;

        public String clTransactionLimit;
        public String clCvmRequiredLimit;
        public String clFloorLimit;
        public String terminalCountryCode;
        public String transCurrencyCode;
        public String terminalTypeHex;
        public String tidHex;

        /**
         * Private copy of the data given to setRawData; parseFields reads only from it.
         */
        private byte[] rawData = null;

        /**
         * Resets every field first, so a rejected input leaves everything null except the
         * contactless flag. Null data or data shorter than 23 bytes is only logged and skips
         * parsing.
         */
        public AidIdxConfig(boolean isClFlag, byte[] aData){
            this.bitfieldByte = null;
            this.contactless = false;
            this.aidBytes = null;
            this.tidBytes = null;
            this.terminalTypeBytes = null;
            this.aidHex = null;
            this.terminalCapabilities = null;
            this.additTermCapabilities = null;
            this.appVersion = null;
            this.terminalFloorLimit = null;
            this.overseaFloorLimit = null;
            this.targetPercent = null;
            this.tacDefault = null;
            this.tacDenial = null;
            this.tacOnline = null;
            this.defaultTDOL = null;
            this.defaultDDOL = null;

            this.clTransactionLimit = null;
            this.clCvmRequiredLimit = null;
            this.clFloorLimit = null;

            this.terminalCountryCode = null;
            this.transCurrencyCode = null;
            this.terminalTypeHex = null;
            this.tidHex = null;

            this.rawData = null;

            this.contactless = isClFlag;
            if (aData == null) {
                TraceLog.debug(TAG, "DataKnlSetup_readAIDIdxResponse, aData == null");
                return;
            }
            if (aData.length < 23) {
                TraceLog.debug(TAG, "DataKnlSetup_readAIDIdxResponse, aData == null");
                return;
            }
            setRawData(aData);

        }
        /**
         * Walks TLV elements from aOffset until it meets one whose tag and length are both zero,
         * and returns how many bytes the elements before it take. For example, starting at offset
         * 10 in a 30-byte array holding elements of 5 and 7 bytes followed by a zero tag and
         * length, the offset moves from 10 to 15 to 22, and 12 is returned.
         */
        private int getValidTlvLength(byte[] aData, int aOffset) {
            String FN = "getValidTlvDataLength";
            int tag = 0;
            int len = 0;
            int length = 0;
            int offset = aOffset;
            for (tag = Tlv.tag(aData, offset), len = Tlv.len(aData, offset); !(tag == 0 && len == 0); tag = Tlv.tag(aData, offset), len = Tlv.len(aData, offset)) {
                int sizeOf = Tlv.sizeOf(aData, offset);
                // The check comes before the offset advances, so an element that would reach or
                // pass the end of the array ends the walk and is not counted.
                if (offset + sizeOf >= aData.length) {
                    TraceLog.debug(TAG, "%s: tag 0x%08X over input size", FN, tag);
                    break;
                }
                offset += sizeOf;
            }
            length = offset - aOffset;
            TraceLog.debug(TAG, "%s: valid length %d", FN, length);
            return length;
        }
        /**
         * Replaces rawData with a copy and parses it, returning the number of bytes kept. Null or
         * empty input yields a zero-length buffer, skips parseFields and leaves the previously
         * parsed fields as they were.
         */
        public int setRawData(byte [] aData) {
            this.rawData = new byte [aData == null ? 0 : aData.length];
            if (this.rawData.length > 0) {
                System.arraycopy(aData, 0, this.rawData, 0, this.rawData.length);
                parseFields();
            }
            return this.rawData.length;
        }
        /**
         * Loads the fixed region and the TLV list into a fresh DataEBitField, then fills the
         * string fields from it. Returns -1 when the load fails, leaving bitfieldByte and every
         * other field unchanged, and otherwise returns the raw data length.
         */
        public int parseFields(){

            String FN = "load";
            DataEBitField data = new DataEBitField(this.contactless);
            // Only the TLV bytes counted after ACFG_OSET_TLV are handed to the loader, so bytes
            // past the point where the walk stopped are left out.
            int validAdditionalLength = getValidTlvLength(this.rawData, KnlCmd.ACFG_OSET_TLV);
            boolean loadFlag = data.load(this.rawData, 0, KnlCmd.ACFG_OSET_TLV + validAdditionalLength);
            if (!loadFlag) {
                TraceLog.debug(TAG, "%s: dataAIDCfgBitfieldByte.load FALSE", FN);
                return -1;
            }
            this.bitfieldByte = data;

            // Each name looked up below must be present in this map with a non-null int value,
            // because get and getIntValue are dereferenced without checks. That int is passed as
            // the first argument of each KnlSetupManager lookup.
            LinkedHashMap<String, NameValue> hashItems = TagConfig.ConfigDefaults.getConfigItems();
            KnlSetupManager kManager = KnlSetupManager.getInstance();
            byte[] aCFG = this.bitfieldByte.getTlv();
            // A missing TLV list becomes an empty array, so the lookups below still receive a
            // buffer.
            if (aCFG == null) aCFG = new byte[0];
            this.aidBytes = kManager.getTlvBytes(hashItems.get("aid").getIntValue().intValue(), 5, aCFG);
            this.aidHex = this.aidBytes == null ? "" : Ab.toHStr(this.aidBytes);

            // TID
            this.tidBytes = kManager.getTlvBytes(hashItems.get("tid").getIntValue().intValue(), 8, aCFG);
            this.tidHex = this.tidBytes == null ? "" : Ab.toHStr(this.tidBytes);

            // Terminal Type
            this.terminalTypeBytes = kManager.getTlvBytes(hashItems.get("terminalType").getIntValue().intValue(), 1, aCFG);
            this.terminalTypeHex = this.terminalTypeBytes == null ? "" : Ab.toHStr(this.terminalTypeBytes);

            byte[] tempData = this.bitfieldByte.getTACDenial();
            this.tacDenial = Ab.toHStr(tempData);
            // The TAC read from the loaded data is written back through setTacDenial. A refusal is
            // only logged, and the hex string is kept either way; the same holds for the Online
            // and Default TACs below.
            if (!data.setTacDenial(tempData))
            {
                // The CL or CT label comes from the outer object's constructed flag, not from
                // contactless, although setValue gives both the same value.
                TraceLog.debug(TAG, "%s: [%s] setETACDenial error", FN, AidIdxSetupResponse.this.constructed ? "CL" : "CT");
            }
            tempData = this.bitfieldByte.getTACOnline();
            this.tacOnline = Ab.toHStr(tempData);
            if (!data.setTacOnline(tempData))
            {
                TraceLog.debug(TAG, "%s: [%s] setETACOnline error", FN, AidIdxSetupResponse.this.constructed ? "CL" : "CT");
            }
            tempData = this.bitfieldByte.getTACDefault();
            this.tacDefault = Ab.toHStr(tempData);
            if (!data.setTacDefault(tempData))
            {
                TraceLog.debug(TAG, "%s: [%s] setETACDefault error", FN, AidIdxSetupResponse.this.constructed ? "CL" : "CT");
            }

            this.defaultTDOL = kManager.getTlvHexValue(hashItems.get("defaultTDOL").getIntValue().intValue(), 3, aCFG);
            this.defaultDDOL = kManager.getTlvHexValue(hashItems.get("defaultDDOL").getIntValue().intValue(), 3, aCFG);
            this.terminalCapabilities = kManager.getTlvHexValue(hashItems.get("terminalCapabilities").getIntValue().intValue(), 3, aCFG);
            this.additTermCapabilities = kManager.getTlvHexValue(hashItems.get("additTermCapabilities").getIntValue().intValue(), 5, aCFG);
            this.appVersion = kManager.getTlvHexValue(hashItems.get("appVersion").getIntValue().intValue(), 2, aCFG);
            this.terminalFloorLimit = kManager.getTlvHexValue(hashItems.get("terminalFloorLimit").getIntValue().intValue(), 4, aCFG);
            this.overseaFloorLimit = kManager.getTlvHexValue(hashItems.get("overseaFloorLimit").getIntValue().intValue(), 4, aCFG);
            this.terminalCountryCode = kManager.getTlvHexValue(hashItems.get("terminalCountryCode").getIntValue().intValue(), 2, aCFG);
            this.transCurrencyCode = kManager.getTlvHexValue(hashItems.get("transCurrencyCode").getIntValue().intValue(), 2, aCFG);
            // Both byte arrays are converted with Ab.toDd and joined, so a target of 20 and a
            // maximum of 99 produce the string 20-99.
            long targetPercentNumerator = Ab.toDd(this.bitfieldByte.getRSTarget());
            long targetPercentDenominator = Ab.toDd(this.bitfieldByte.getRSBMax());
            this.targetPercent = String.format("%d-%d", targetPercentNumerator, targetPercentDenominator);

            this.clTransactionLimit = kManager.getTlvHexValue(hashItems.get("contactlessTransactionLimit").getIntValue().intValue(), 6, aCFG);
            this.clCvmRequiredLimit = kManager.getTlvHexValue(hashItems.get("contactlessCVMRequiredLimit").getIntValue().intValue(), 6, aCFG);
            this.clFloorLimit = kManager.getTlvHexValue(hashItems.get("contactlessFloorLimit").getIntValue().intValue(), 6, aCFG);

            // data is the object already assigned to bitfieldByte above, so this keeps the same
            // reference.
            this.bitfieldByte = data;
            return this.rawData.length;
        }
        /**
         * Returns a multi-line text dump. The AID, TID and terminal type lines are always written,
         * and every line after them needs a loaded bitfieldByte.
         */
        public String describe() {
            KnlSetupManager kManager = KnlSetupManager.getInstance();
            String output = "";

            // Reports the outer object's constructed flag through isConstructed, not the
            // contactless field.
            output += "isCl: " + (isConstructed() ? "TRUE" : "FALSE") + "\n";

            output += "AID:0x" + this.aidHex + "\n";
            output += "TID:0x" + this.tidHex + "\n";
            output += "Terminal type:0x" + this.terminalTypeHex + "\n";
            if (this.bitfieldByte == null) {
                output += "mDataAIDCfgBitfieldByte == null" + "\n";
                return output;
            }
            output += "Type:0x" + Ab.toHStr(this.bitfieldByte.getType()) + "\n";
            output += "Version:0x" + this.appVersion + "\n";
            byte[] labeledBuffer = this.bitfieldByte.getDataBitField();
            output += "BitField: 0x" + Ab.toHStr(labeledBuffer) + "\n";
            // Each flag line tests one bit of the first bitfield byte with
            // KnlSetupManager.bitMatch, so the bitfield must hold at least one byte.
            output += "Non-Default Profile (bitfield with bit 0x80):" + kManager.bitMatch(labeledBuffer[0], (byte)0x80) + "\n";
            output += "No Partial AID (bitfield with bit 0x01):" + kManager.bitMatch(labeledBuffer[0], (byte)0x01) + "\n";
            output += "Referral Disable (bitfield with bit 0x02):" + kManager.bitMatch(labeledBuffer[0], (byte)0x02) + "\n";
            output += "PIN Bypass Enable (bitfield with bit 0x04):" + kManager.bitMatch(labeledBuffer[0], (byte)0x04) + "\n";
            output += "Force TRM (bitefield with bit 0x08):" + kManager.bitMatch(labeledBuffer[0], (byte)0x08) + "\n";

            String buffer = null;
            // A floor limit is shown both as hex and as a decimal, converted from hex text to
            // bytes, to int, then through Dd.toStrDec. A null limit prints null for both parts.
            if (this.terminalFloorLimit != null) {
                buffer = Dd.toStrDec(Ab.toInt(HStr.toAb(this.terminalFloorLimit)), 2);
            }
            output += "Terminal Floor Limit (0x" + this.terminalFloorLimit + "):" + buffer + "\n";
            buffer = null;
            if (this.overseaFloorLimit != null) {
                buffer = Dd.toStrDec(Ab.toInt(HStr.toAb(this.overseaFloorLimit)), 2);
            }
            output += "Floor Limit(Oversea) (0x" + this.overseaFloorLimit + "):" + buffer + "\n";

            output += "Terminal Country Code:0x" + this.terminalCountryCode + "\n";
            output += "Currency Code:0x" + this.transCurrencyCode + "\n";

            labeledBuffer = this.bitfieldByte.getRSBThresh();
            String data = Ab.toHStr(labeledBuffer);
            output += "Basic Random (eRSBThresh: 0x" + data + "):" + Dd.toStrDec(Ab.toInt(labeledBuffer), 2) + "\n";
            data = Ab.toHStr(this.bitfieldByte.getRSTarget());
            labeledBuffer = this.bitfieldByte.getRSBMax();
            String data2 = Ab.toHStr(labeledBuffer);
            output += "Target (eRSTargret: 0x" + data + ", eRSBMax: 0x" + data2 + ") %:" + this.targetPercent + "\n";

            output += "TAC Denial:0x" + this.tacDenial + "\n";
            output += "TAC Online:0x" + this.tacOnline + "\n";
            output += "TAC Default:0x" + this.tacDefault + "\n";

            output += "Termminal Capabilities:0x" + this.terminalCapabilities + "\n";
            output += "Add. Term Cap:0x" + this.additTermCapabilities + "\n";

            output += "DefaultTDOL:0x" + this.defaultTDOL + "\n";
            output += "DefaultDDOL:0x" + this.defaultDDOL + "\n";

            buffer = null;
            // For the contactless limits, a null value prints the label and null with no hex part,
            // unlike the floor limits above.
            if (this.clTransactionLimit != null) {
                buffer = Dd.toStrDec(Ab.toInt(HStr.toAb(this.clTransactionLimit)), 2);
                output += "ClTransLimit (0x" + this.clTransactionLimit + "):" + buffer + "\n";
            }
            else
            {
                output += "ClTransLimit:" + buffer + "\n";
            }

            buffer = null;
            if (this.clCvmRequiredLimit != null) {
                buffer = Dd.toStrDec(Ab.toInt(HStr.toAb(this.clCvmRequiredLimit)), 2);
                output += "ClCvmLimit (0x" + this.clCvmRequiredLimit + "):" + buffer + "\n";
            }
            else
            {
                output += "ClCvmLimit:" + buffer + "\n";
            }

            buffer = null;
            if (this.clFloorLimit != null) {
                buffer = Dd.toStrDec(Ab.toInt(HStr.toAb(this.clFloorLimit)), 2);
                output += "ClFloorLimit (0x" + this.clFloorLimit + "):" + buffer + "\n";
            }
            else
            {
                output += "ClFloorLimit:" + buffer + "\n";
            }

            // The TLV line shows the length as null when getTlv returns null.
            labeledBuffer = this.bitfieldByte.getTlv();
            data = Ab.toHStr(labeledBuffer);
            output += "Tlv (len" + (labeledBuffer == null ? "null" : labeledBuffer.length) + "):" + data + "\n";
            return output;
        }


        /**
         * Adds the parsed fields as hex strings to the given table and returns it; terminal type,
         * TID and targetPercent are not included. Apart from the TAC keys and the e-prefixed
         * bitfield keys, the keys match the names looked up in parseFields.
         */
        public Hashtable<String, Object> toHashtable(Hashtable<String, Object> aHashResult) {
            String FN = "getHashTable";
            // A null table is replaced by a new one, so the result is never null.
            if (aHashResult == null) aHashResult = new Hashtable<String, Object>();
            // Without a loaded bitfield, the table is returned untouched.
            if (this.bitfieldByte == null) {
                TraceLog.debug(TAG, "%s: mDataAIDCfgBitfieldByte == null", FN);
                return aHashResult;
            }

            byte [] data;
            String  buffer;

            data = this.bitfieldByte.getType();
            // Every put is guarded because Hashtable rejects null values with a
            // NullPointerException.
            if (data != null) {
                aHashResult.put("eType", Ab.toHStr(data));
            }

            data = this.bitfieldByte.getDataBitField();
            if (data != null) {
                aHashResult.put("eBitField", Ab.toHStr(data));
            }

            data = this.bitfieldByte.getRSBThresh();
            if (data != null) {
                aHashResult.put("eRSBThresh", Ab.toHStr(data));
            }

            data = this.bitfieldByte.getRSTarget();
            if (data != null) {
                aHashResult.put("eRSTarget", Ab.toHStr(data));
            }

            data = this.bitfieldByte.getRSBMax();
            if (data != null) {
                aHashResult.put("eRSBMax", Ab.toHStr(data));
            }


            // Identifier

            buffer =    this.aidHex == null ?
                                    "" :
                                    this.aidHex.trim();
            // buffer is never null here, because a null aidHex becomes an empty string, so the aid
            // key is always written once the bitfield is loaded.
            if (buffer != null) {
                aHashResult.put("aid", buffer);
            }
            if (this.appVersion != null) {
                aHashResult.put("appVersion", this.appVersion);
            }
            // The TAC keys depend on contactless: when it is set, tacDefault goes under
            // contactlessTACDefault, and otherwise under contactTACDefault.
            if (this.tacDefault != null)
                aHashResult.put(this.contactless ? "contactlessTACDefault" : "contactTACDefault", this.tacDefault);
            if (this.tacDenial != null)
                aHashResult.put(this.contactless ? "contactlessTACDenial" : "contactTACDenial", this.tacDenial);
            if (this.tacOnline != null)
                aHashResult.put(this.contactless ? "contactlessTACOnline" : "contactTACOnline", this.tacOnline);
            if (this.defaultTDOL != null)
                aHashResult.put("defaultTDOL", this.defaultTDOL);
            if (this.defaultDDOL != null)
                aHashResult.put("defaultDDOL", this.defaultDDOL);

            if (this.clTransactionLimit != null) {
                aHashResult.put("contactlessTransactionLimit", this.clTransactionLimit);
            }
            if (this.clCvmRequiredLimit != null) {
                aHashResult.put("contactlessCVMRequiredLimit", this.clCvmRequiredLimit);
            }
            if (this.clFloorLimit != null) {
                aHashResult.put("contactlessFloorLimit", this.clFloorLimit);
            }
            if (this.terminalFloorLimit != null) {
                aHashResult.put("terminalFloorLimit", this.terminalFloorLimit);
            }


            if (this.terminalCapabilities != null) {
                aHashResult.put("terminalCapabilities", this.terminalCapabilities);
            }
            if (this.additTermCapabilities != null) {
                aHashResult.put("additTermCapabilities", this.additTermCapabilities);
            }
            if (this.overseaFloorLimit != null) {
                aHashResult.put("overseaFloorLimit", this.overseaFloorLimit);
            }
            if (this.terminalCountryCode != null) {
                aHashResult.put("terminalCountryCode", this.terminalCountryCode);
            }
            if (this.transCurrencyCode != null) {
                aHashResult.put("transCurrencyCode", this.transCurrencyCode);
            }
            return aHashResult;
        }
    }

    private static final String TAG = AidIdxSetupResponse.class.getSimpleName();

    /**
     * Index returned by getValue; -1 means none was given, as after the no-argument constructor.
     */
    private int index = -1;
    private AidIdxConfig aidConfig = null;

    public AidIdxSetupResponse(){
        resetFields();
    }

    /**
     * Restores only the tag and the index; constructed and aidConfig are left to the constructors.
     */
    private void resetFields() {
        this.tag = KnlCmd.CLCMD_READ_AIDIDX;
        this.index = -1;
    }

    /**
     * The constructed flag set here drives the bit that getTag adds and the contactless mode of
     * the parsed config.
     */
    public AidIdxSetupResponse(boolean isCl, int indexNumber) {
        resetFields();
        this.index = indexNumber;
        this.aidConfig = null;
        this.constructed = isCl;
    }

    /**
     * The stored tag is never modified. The flag bit is combined in on each call, so changing
     * constructed changes the result without a reset.
     */
    @Override
    public int getTag() {
        int tag = this.tag;
        // constructed flag is carried in bit 30 of the tag
        if (constructed) {
            tag |= KnlCmd.CLCMDX_CFG_PLUS;
        }
        return tag;
    }

    /**
     * Null until setValue has run.
     */
    public AidIdxConfig getAidConfig() {
       return this.aidConfig;
    }

    /**
     * Fixed at 23, the same minimum length that AidIdxConfig requires before it parses data.
     */
    @Override
    public int getLength(){

        return  23;
    }
    /**
     * The value is the index alone, encoded by Int.toAb.
     */
    @Override
    public byte[] getValue() {
        return Int.toAb(this.index);
    }

    /**
     * Each call replaces aidConfig with one parsed from the value field as set by super.setValue,
     * so the superclass call must come first.
     */
    @Override
    public void setValue(byte[] aValue)
    {
        super.setValue(aValue);
        this.aidConfig = new AidIdxConfig(this.constructed, value);
    }


}
