/*
 * Holds one EMV configuration record as byte arrays and validates each field in its setter.
 * Setters reject null or wrongly sized input and store what cloneBytes returns. Getters return
 * null for an unset field, otherwise a cloneBytes result. toBytes first runs a full validation and
 * returns null if any field, or the subclass bit field, is missing or mis-sized. The extended mode
 * fixed at construction decides the ACFG maximum and the padded ACFG size.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;

/**
 * Base for EMV configuration records. Subclasses supply the bit field, and toBytes lays out all
 * fields in a fixed order.
 */
abstract public class EmvConfigData {

	//----------
	
	private static final String logTag = EmvConfigData.class.getSimpleName();
	
	//----------
	
	protected boolean extendedMode;
	/**
	 * Each field stays null until its setter accepts a value. Sizes enforced: type, RS target and
	 * RS max 1 byte, RS threshold 4, each TAC 5, ACFG 1 up to getMaxAcfgLength.
	 */
	protected byte eType[];
	protected byte eRSBThresh[];
	protected byte eRSTarget[];
	protected byte eRSBMax[];
	protected byte eTACDenial[];
	protected byte eTACOnline[];
	protected byte eTACDefault[];
	protected byte eACFG[];
	
	// type, RS, TACs
	
	public EmvConfigData(boolean isExtended) {
		// reset sets extendedMode to false, so the mode has to be assigned after it or the
		// argument would be lost.
		this.reset();
		this.extendedMode = isExtended;
	}
	
	private void reset() {
		this.extendedMode = false;
		this.eType = null;
		
		this.eRSBThresh = null;
		this.eRSTarget = null;
		this.eRSBMax = null;
		
		this.eTACDenial = null;
		this.eTACOnline = null;
		this.eTACDefault = null;
		
		this.eACFG = null;
	}
	
	/**
	 * Supplied by subclasses. isValidData consults isValidDataBitField, and toBytes inserts
	 * getDataBitField right after the type byte.
	 */
	abstract public boolean isValidDataBitField();
	
	abstract public byte[] getDataBitField();
	
	/**
	 * The ACFG limit, which is also the exact length ACFG takes in toBytes output: 512 bytes in
	 * extended mode, 200 otherwise.
	 */
	private int getMaxAcfgLength() {
		if (this.extendedMode) {
			return 512;
		} else {
			return 200;
		}
	}
	
	/**
	 * Checks fields in the order toBytes writes them and stops at the first failure, logging it.
	 * The ACFG upper bound follows the current extended mode.
	 */
	private boolean isValidData() {
		final String funcName = "isValidData";
		
		if (null == this.eType) {
			TraceLog.debug(logTag, "%s: eType == null", funcName);
			
			return false;
		}
		
		final int expectLength = 1;
		if (this.eType.length != expectLength) {
			TraceLog.debug(logTag, "%s: eType.length %d != %d", funcName, this.eType.length, expectLength); 
			
			return false;
		}
		
		if (!this.isValidDataBitField()) {
			TraceLog.debug(logTag, "%s: isValidDataBitField FALSE", funcName);
			
			return false;
		}
		
		if (null == this.eRSBThresh) {
			TraceLog.debug(logTag, "%s: eRSBThresh == null", funcName);
			
			return false;
		}
		
		if (this.eRSBThresh.length != 4) {
			TraceLog.debug(logTag, "%s: eRSBThresh.length %d != %d", funcName, this.eRSBThresh.length, 4);
			
			return false;
		}
		
		if (null == this.eRSTarget) {
			TraceLog.debug(logTag, "%s: eRSTarget == null", funcName);
			
			return false;
		}
		
		if (this.eRSTarget.length != 1) {
			TraceLog.debug(logTag, "%s: eRSTarget.length %d != %d", funcName, this.eRSTarget.length, 1);
			
			return false;
		}
		
		if (null == this.eRSBMax) {
			TraceLog.debug(logTag, "%s: eRSBMax == null", funcName);
			
			return false;
		}
		
		if (this.eRSBMax.length != 1) {
			TraceLog.debug(logTag, "%s: eRSBMax.length %d != %d", funcName, this.eRSBMax.length, 1);
			
			return false;
		}
		
		if (null == this.eTACDenial) {
			TraceLog.debug(logTag, "%s: eTACDenial == null", funcName);
			
			return false;
		}
		
		if (this.eTACDenial.length != 5) {
			TraceLog.debug(logTag, "%s: eTACDenial.length %d != %d", funcName, this.eTACDenial.length, 5);
			
			return false;
		}
		
		if (null == this.eTACOnline) {
			TraceLog.debug(logTag, "%s: eTACOnline == null", funcName);
			
			return false;
		}
		
		if (this.eTACOnline.length != 5) {
			TraceLog.debug(logTag, "%s: eTACOnline.length %d != %d", funcName, this.eTACOnline.length, 5);
			
			return false;
		}
		
		if (null == this.eTACDefault) {
			TraceLog.debug(logTag, "%s: eTACDefault == null", funcName);
			
			return false;
		}
		
		if (this.eTACDefault.length != 5) {
			TraceLog.debug(logTag, "%s: eTACDefault.length %d != %d", funcName, this.eTACDefault.length, 5);
			
			return false;
		}
		
		if (null == this.eACFG) {
			TraceLog.debug(logTag, "%s: eACFG == null", funcName);
			
			return false;
		}
		
		if (this.eACFG.length < 1) {
			TraceLog.debug(logTag, "%s: eACFG.length %d < 1", funcName, this.eACFG.length);
			
			return false;
		}
		
		int maxAcfgLength = this.getMaxAcfgLength();
		
		if (this.eACFG.length > maxAcfgLength) {
			TraceLog.debug(logTag, "%s: eACFG.length %d > maxAcfgLength %d", funcName, this.eACFG.length, maxAcfgLength);
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Null and zero-length arrays both count as unset; every isXxxUnset query depends on this.
	 */
	protected boolean isEmpty(byte[] abValue) {
		if (null == abValue) {
			return true;
		} else {
			if (abValue.length == 0) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isETypeUnset() {
		return this.isEmpty(this.eType);
	}
	
	/**
	 * Setter pattern shared by all fixed-size fields: null or a wrong length returns false and
	 * leaves the previous value in place.
	 */
	public boolean setEType(byte[] abValue) {
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length != 1) {
			return false;
		}
		
		this.eType = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getType() {
		return this.copyBytes(eType);
	}
	
	public boolean isRsbThreshUnset() {
		return this.isEmpty(this.eRSBThresh);
	}
	
	public boolean setRsbThresh(byte[] abValue) {
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length != 4) {
			return false;
		}
		
		this.eRSBThresh = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getRSBThresh() {
		return this.copyBytes(this.eRSBThresh);
	}

	public boolean isRsTargetUnset() {
		return this.isEmpty(this.eRSTarget);
	}
	
	public boolean setRsTarget(byte[] abValue) {
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length != 1) {
			return false;
		}
		
		this.eRSTarget = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getRSTarget() {
		return this.copyBytes(this.eRSTarget);
	}
	
	public boolean isRsbMaxUnset() {
		return this.isEmpty(this.eRSBMax);
	}
	
	public boolean setRsbMax(byte[] abValue) {
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length != 1) {
			return false;
		}
		
		this.eRSBMax = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getRSBMax() {
		return this.copyBytes(this.eRSBMax);
	}
	
	public boolean isTacDenialUnset() {
		return this.isEmpty(this.eTACDenial);
	}
	
	public boolean setTacDenial(byte[] abValue) {
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length != 5) {
			return false;
		}
		
		this.eTACDenial = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getTACDenial() {
		return this.copyBytes(this.eTACDenial);
	}
	
	public boolean isTacOnlineUnset() {
		return this.isEmpty(this.eTACOnline);
	}
	
	public boolean setTacOnline(byte[] abValue) {
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length != 5) {
			return false;
		}
		
		this.eTACOnline = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getTACOnline() {
		return this.copyBytes(this.eTACOnline);
	}
	
	public boolean isTacDefaultUnset() {
		return this.isEmpty(this.eTACDefault);
	}
	
	public boolean setTacDefault(byte[] abValue) {
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length != 5) {
			return false;
		}
		
		this.eTACDefault = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getTACDefault() {
		return this.copyBytes(this.eTACDefault);
	}
	
	public boolean isTlvEmpty() {
		return this.isEmpty(this.eACFG);
	}
	
	/**
	 * Accepts 1 byte up to getMaxAcfgLength. A 300-byte array is accepted in extended mode and
	 * refused otherwise. Only the oversize rejection is logged.
	 */
	public boolean setTlvData(byte[] abValue) {
		final String funcName = "setEACFG";
		
		if (null == abValue) {
			return false;
		}
		
		if (abValue.length < 1) {
			return false;
		}
		
		int maxAcfgLength = this.getMaxAcfgLength();
		
		if (abValue.length > maxAcfgLength) {
			TraceLog.debug(logTag, "%s: eACFG.length %d > maxAcfgLength %d", funcName, abValue.length, maxAcfgLength);
			
			return false;
		}
		
		this.eACFG = this.cloneBytes(abValue);
		
		return true;
	}
	
	public byte[] getTlv() {
		return this.copyBytes(this.eACFG);
	}
	
	/**
	 * Null stays null, so getters on unset fields return null instead of throwing.
	 */
	private byte[] copyBytes(byte[] abValue) {
		if (null == abValue) {
			return null;
		}
		
		return this.cloneBytes(abValue);
	}
	
	public byte[] toBytes() {
		final String funcName = "toBytes";
		
		if (!isValidData()) {
			TraceLog.debug(logTag, "%s: isValidData FALSE", funcName);
			
			return null;
		}
		
		// With this constant true, the threshold is written reversed: a stored {0x01, 0x02, 0x03,
		// 0x04} is output as {0x04, 0x03, 0x02, 0x01}.
		final boolean reverseByteRSBThresh = true;
		
		// Output layout: type (1), bit field (subclass length), RS threshold (4), RS target (1),
		// RS max (1), TAC denial, online and default (5 each), then ACFG padded to its maximum. In
		// non-extended mode the total is 22 + bit field + 200 bytes.
		byte[] abRet = Ab.cat(null, this.eType);
		abRet = Ab.cat(abRet, this.getDataBitField());
		
		if (reverseByteRSBThresh) {
			// RS threshold bytes are written in reversed order
			byte[] abTemp = new byte[this.eRSBThresh.length];
			for (int idx = 0; idx < this.eRSBThresh.length; ++idx) {
				abTemp[idx] = this.eRSBThresh[this.eRSBThresh.length - 1 - idx];
			}
			
			abRet = Ab.cat(abRet, abTemp);
		} else {
			abRet = Ab.cat(abRet, this.eRSBThresh);
		}
		
		abRet = Ab.cat(abRet, this.eRSTarget);
		abRet = Ab.cat(abRet, this.eRSBMax);
		
		abRet = Ab.cat(abRet, this.eTACDenial);
		abRet = Ab.cat(abRet, this.eTACOnline);
		abRet = Ab.cat(abRet, this.eTACDefault);
		
		// Taken before appending. For a 150-byte ACFG in non-extended mode this is 50. isValidData
		// has already kept it from going negative.
		int extraLength = this.getMaxAcfgLength() - this.eACFG.length;
		
		abRet = Ab.cat(abRet, this.eACFG);
		
		// pad the ACFG field with zeros up to its maximum length
		if (extraLength > 0) {
			abRet = Ab.cat(abRet, new byte[extraLength]);
		}
		
		return abRet;
	}
	
	protected byte[] cloneBytes(byte[] abData) {
		return Ab.clone(abData);
	}
	
}
