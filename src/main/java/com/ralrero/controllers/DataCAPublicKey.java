/*
 * Models a CA public key record that serializes to and from a fixed 278-byte layout: key index,
 * RID, two reserved bytes, a 264-byte RsaPublicKey block, expiry and effect dates, and a checksum.
 * Fields can be filled one by one through the setters, or all at once by load. getData writes them
 * back out only after isValidData finds every field present with its expected length. load takes a
 * flag that reverses the byte order of the two dates, while getData always writes them reversed,
 * so its output matches what loadReversed reads.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;

/***
 <table border="1">
 <tr>
 <td>Name</td>
 <td>Format</td>
 <td>Description</td>
 </tr>
 <tr>
 <td>keyIdx</td>
 <td>1 byte</td>
 <td>Index</td>
 </tr>
 <tr>
 <td>rid</td>
 <td>5 bytes</td>
 <td>RID</td>
 </tr>

 <tr>
 <td>caKey</td>
 <td>(0 <= length <= 264) bytes</td>
 <td>CAkey.</td>
 </tr>

 <tr>
 <td>expiryDate</td>
 <td>2 bytes</td>
 <td>Expiry date</td>
 </tr>

 <tr>
 <td>effectDate</td>
 <td>2 bytes</td>
 <td>Effect date</td>
 </tr>
 <tr>
 <td>checksum</td>
 <td>2 bytes</td>
 <td>Checksum</td>
 </tr>
 </table>
 */
public class DataCAPublicKey extends DataProvider {
	private static final String logTag = DataCAPublicKey.class.getSimpleName();

	// Variables

	public byte[] keyIdx; // [0]:<1 byte>
	public byte[] rid; // [1]:<5 bytes>

	/**
	 * Always a two-byte array. clearFields makes it zero-filled, and only load overwrites it, so
	 * after a successful load it holds bytes 6 and 7 of that record.
	 */
	private byte[] reserved; // [6]:<2 bytes>
	
	/**
	 * Always a 264-byte key block when set; setCaKey pads shorter input with zeros up to that
	 * size.
	 */
	public RsaPublicKey caKey; // [8]:<264 bytes>

	public byte[] expiryDate; // [272]:<2 bytes>
	public byte[] effectDate; // [274]:<2 bytes>
	public byte[] checksum; // [276]:<2 bytes>

	public DataCAPublicKey() {
		init();
	}

	private void init() {
		clearFields();
	}

	/**
	 * Runs at construction and when the key block inside load fails. In that case every field but
	 * reserved ends null, and reserved becomes two fresh zero bytes.
	 */
	private void clearFields() {
		keyIdx = null;
		rid = null;

		reserved = new byte[2];
		
		caKey = null;

		expiryDate = null;
		effectDate = null;
		checksum = null;
	}

	/**
	 * Allocates the one-byte array lazily and then overwrites its only byte, so repeated calls
	 * reuse the same array.
	 */
	public void setKeyIdx(byte aSrc) {
		if (keyIdx == null)
			keyIdx = new byte[1];
		keyIdx[0] = aSrc;
	}

	public boolean setRID(byte[] aRID) {
		String logTagFuncName = "setRID";

		if (aRID == null) {
			TraceLog.debug(logTag, "%s: aRID == null", logTagFuncName);
			rid = null;
			return false;
		}
		// Both failure paths null out rid, so a rejected call also discards an RID that was set
		// earlier.
		if (aRID.length != 5) {
			TraceLog.debug(logTag, "%s: aRID.length %d != RID.length %d",
					logTagFuncName, aRID.length, 5);
			rid = null;
			return false;
		}

		// Reuses the existing five-byte array when there is one and copies into it.
		if (rid == null)
			rid = new byte[5];

		System.arraycopy(aRID, 0, rid, 0, rid.length);
		return true;
	}

	/**
	 * Builds an all-zero block of 4 exponent bytes, 4 size bytes and 256 modulus bytes, 264 in
	 * all, so setCaKey needs no padding; the result is whatever setRsaKeyData returns.
	 */
	public boolean setDefaultRsaKey()
	{
		byte[] aExponent = new byte[4];
		byte[] aKeySize = new byte[4];
		byte[] aKeyData = new byte[256];

		return setRsaKeyData(aExponent, aKeySize, aKeyData);
	}

	public boolean setRsaKeyData(byte[] aExponent, byte[] aKeySize, byte[] aModulus) {
		String logTagFuncName = "setRsaKeyData";

		if (aExponent == null || aExponent.length != 4) {
			TraceLog.debug(logTag, "%s: aExponent Err", logTagFuncName);
			return false;
		}
		if (aKeySize == null || aKeySize.length != 4) {
			TraceLog.debug(logTag, "%s: aKeySize Err", logTagFuncName);
			return false;
		}
		
		byte[] aKeyData = null;
		// Joins exponent, size and modulus in that order. aModulus has no length check here, so
		// its length decides whether the total fits 264 bytes. For example, a 128-byte modulus
		// gives 136 bytes, which setCaKey pads with 128 zeros.
		aKeyData = Ab.cat(aKeyData, new byte[][] { aExponent });
		aKeyData = Ab.cat(aKeyData, new byte[][] { aKeySize });
		aKeyData = Ab.cat(aKeyData, new byte[][] { aModulus });
		
		return setCaKey(aKeyData);
	}

	/**
	 * Accepts 1 to 264 bytes. Any rejection, including a failed RsaPublicKey.load, leaves caKey
	 * null, so isValidData fails later.
	 */
	private boolean setCaKey(byte[] aKeyData)
	{
		String logTagFuncName = "setRsaKeyData";

		if (aKeyData == null) {
			TraceLog.debug(logTag, "%s: aKeyData == null", logTagFuncName);
			caKey = null;
			return false;
		}
		if (aKeyData.length == 0) {
			TraceLog.debug(logTag, "%s: aData.length == 0", logTagFuncName);
			caKey = null;
			return false;
		}
		if (aKeyData.length > 264) {
			TraceLog.debug(logTag, "%s: aKeyData.length %d > DataRsaKey.EXPECTED_DATA_LENGTH %d",
					logTagFuncName, aKeyData.length, 264);
			caKey = null;
			return false;
		}
		
		// pad the key data with zeros up to the full key block length
		byte[] aData = aKeyData;
		if (aData.length != 264) {
			// For 200 bytes of input, gapLen is 64, giving the 264 bytes that RsaPublicKey.load
			// receives.
			int gapLen = 264 - aData.length;
			aData = Ab.cat(aData,
					new byte[][] { new byte[gapLen] });
		}
		
		caKey = new RsaPublicKey();
		boolean flagLoad = caKey.load(aData);
		if (!flagLoad) {
			TraceLog.debug(logTag, "%s: flagLoad FALSE", logTagFuncName);
			caKey = null;
			return false;
		}

		return true;
	}

	/**
	 * Accepts only exactly 2 bytes and copies them in the given order, with no byte swap; any
	 * rejection also clears the stored expiry date.
	 */
	public boolean setExpiryDate(byte[] aData) {
		String logTagFuncName = "setExpiryDate";

		if (aData == null) {
			TraceLog.debug(logTag, "%s: aData == null", logTagFuncName);
			expiryDate = null;
			return false;
		}
		if (aData.length == 0) {
			TraceLog.debug(logTag, "%s: aData.length == 0", logTagFuncName);
			expiryDate = null;
			return false;
		}
		if (aData.length != 2) {
			TraceLog.debug(logTag, "%s: aData.length %d != 2", logTagFuncName, aData.length);
			expiryDate = null;
			return false;
		}

		expiryDate = new byte[2];
		System.arraycopy(aData, 0, expiryDate, 0, expiryDate.length);
		
		return true;
	}

	/**
	 * Same rule as setExpiryDate: exactly 2 bytes, copied in order, and any rejection clears
	 * effectDate.
	 */
	public boolean setEffectDate(byte[] aData) {
		String logTagFuncName = "setEffectDate";

		if (aData == null) {
			TraceLog.debug(logTag, "%s: aData == null", logTagFuncName);
			effectDate = null;
			return false;
		}
		if (aData.length == 0) {
			TraceLog.debug(logTag, "%s: aData.length == 0", logTagFuncName);
			effectDate = null;
			return false;
		}
		if (aData.length != 2) {
			TraceLog.debug(logTag, "%s: aData.length %d != 2", logTagFuncName, aData.length);
			effectDate = null;
			return false;
		}

		effectDate = new byte[2];
		System.arraycopy(aData, 0, effectDate, 0, effectDate.length);
		
		return true;
	}

	/**
	 * Same rule again for the checksum: exactly 2 bytes, copied in order, and a rejected call
	 * clears it.
	 */
	public boolean setChksum(byte[] aData) {
		String logTagFuncName = "setChksum";

		if (aData == null) {
			TraceLog.debug(logTag, "%s: aData == null", logTagFuncName);
			checksum = null;
			return false;
		}
		if (aData.length == 0) {
			TraceLog.debug(logTag, "%s: aData.length == 0", logTagFuncName);
			checksum = null;
			return false;
		}
		if (aData.length != 2) {
			TraceLog.debug(logTag, "%s: aData.length %d != 2", logTagFuncName, aData.length);
			checksum = null;
			return false;
		}

		checksum = new byte[2];
		System.arraycopy(aData, 0, checksum, 0, checksum.length);
		
		return true;
	}

	/**
	 * Reads a record starting at offset 0 with the two dates byte-swapped, which is the order
	 * getData writes.
	 */
	public boolean loadReversed(byte[] aSrc) {
		return load(true, aSrc, 0);
	}

	/**
	 * Fills the fields in layout order, with start tracking the position relative to aOffset. The
	 * flag swaps only the two date fields here and is also passed on to RsaPublicKey.load for the
	 * key block. The key index, RID, reserved bytes and checksum are copied as they are.
	 */
	public boolean load(boolean flagReversedBytes, byte[] aSrc, int aOffset) {
		String logTagFuncName = "load";

		if (aSrc == null) {
			TraceLog.debug(logTag, "%s: aSrc == null", logTagFuncName);
			return false;
		}

		// Needs 278 bytes from aOffset; failing here returns before any field changes.
		if (aSrc.length < (aOffset + 278)) {
			TraceLog.debug(logTag, "%s: aSrc.length %d < aOffset %d + EXPECTED_DATA_LENGTH %d",
					logTagFuncName, aSrc.length, aOffset, 278);
			return false;
		}

		int start, len, offset;

		start = 0;

		offset = aOffset;

		len = 1;
		keyIdx = new byte[len];
		int i = 0;
		System.arraycopy(aSrc, offset + start, keyIdx, 0, keyIdx.length);
		start += keyIdx.length;
		len = 5;
		rid = new byte[len];
		System.arraycopy(aSrc, offset + start, rid, 0, rid.length);
		start += rid.length;
		
		// reserved is always two bytes, so this step moves start from 6 to 8, the key block's
		// offset.
		if (reserved != null && reserved.length > 0) {
			len = reserved.length;
			System.arraycopy(aSrc, offset + start, reserved, 0, reserved.length);
			start += reserved.length;
		}
		
		caKey = new RsaPublicKey();
		boolean flagLoadCAKey = caKey.load(flagReversedBytes, aSrc, offset + start);
		if (!flagLoadCAKey) {
			TraceLog.debug(logTag, "%s: flagLoadCAKey FALSE", logTagFuncName);
			clearFields();
			return false;
		}
		// Advances by the fixed 264-byte block size rather than anything reported by caKey, so
		// expiry is read at offset 272.
		start += 264;

		len = 2;
		expiryDate = new byte[len];
		for (i = 0; i < expiryDate.length; i++) {
			if (flagReversedBytes) {
				// Reversed case: with start at 272, expiryDate[0] comes from aSrc[offset+273] and
				// expiryDate[1] from aSrc[offset+272].
				expiryDate[i] = aSrc[offset + start
						+ (expiryDate.length - 1 - i)];
			} else {
				expiryDate[i] = aSrc[offset + start + i];
			}
		}
		start += expiryDate.length;

		len = 2;
		effectDate = new byte[len];
		for (i = 0; i < effectDate.length; i++) {
			if (flagReversedBytes) {
				effectDate[i] = aSrc[offset + start
						+ (effectDate.length - 1 - i)];
			} else {
				effectDate[i] = aSrc[offset + start + i];
			}
		}
		start += effectDate.length;
		
		len = 2;
		checksum = new byte[len];
		// The checksum at offset 276 is copied without reversal, whatever the flag; nothing here
		// computes or compares it.
		System.arraycopy(aSrc, offset + start, checksum, 0, checksum.length);
		start += checksum.length;
		
		return true;
	}

	/**
	 * Checks each field for presence and exact size, deferring to RsaPublicKey.isValidData for the
	 * key. It stops at the first failure and logs which field failed.
	 */
	private boolean isValidData() {
		String logTagFuncName = "isValidData";

		if (keyIdx == null) {
			TraceLog.debug(logTag, "%s: KeyIdx == null", logTagFuncName);
			return false;
		}
		if (keyIdx.length != 1) {
			TraceLog.debug(logTag, "%s: KeyIdx.length %d != 1",
					logTagFuncName, keyIdx.length);
			return false;
		}

		if (rid == null) {
			TraceLog.debug(logTag, "%s: RID == null", logTagFuncName);
			return false;
		}
		if (rid.length != 5) {
			TraceLog.debug(logTag, "%s: RID.length %d != KEmvDefines.RID_LENGTH %d",
					logTagFuncName, rid.length, 5);
			return false;
		}

		if (caKey == null) {
			TraceLog.debug(logTag, "%s: CAKey == null", logTagFuncName);
			return false;
		}
		if (!caKey.isValidData()) {
			TraceLog.debug(logTag, "%s: CAKey.isValidData FALSE",
					logTagFuncName);
			return false;
		}

		if (expiryDate == null) {
			TraceLog.debug(logTag, "%s: ExpiryDate == null", logTagFuncName);
			return false;
		}
		if (expiryDate.length != 2) {
			TraceLog.debug(logTag, "%s: ExpiryDate.length %d != 2",
					logTagFuncName, expiryDate.length);
			return false;
		}

		if (effectDate == null) {
			TraceLog.debug(logTag, "%s: EffectDate == null", logTagFuncName);
			return false;
		}
		if (effectDate.length != 2) {
			TraceLog.debug(logTag, "%s: EffectDate.length %d != 2",
					logTagFuncName, effectDate.length);
			return false;
		}

		if (checksum == null) {
			TraceLog.debug(logTag, "%s: Chksum == null", logTagFuncName);
			return false;
		}
		if (checksum.length != 2) {
			TraceLog.debug(logTag, "%s: Chksum.length %d != 2",
					logTagFuncName, checksum.length);
			return false;
		}

		return true;
	}

	@Override
	public byte[] getData() {
		// Fixed to true, so dates are always written byte-swapped, matching what loadReversed
		// reads back.
		boolean flagReversedBytes = true;

		String logTagFuncName = "getData";

		if (!isValidData()) {
			TraceLog.debug(logTag, "%s: isValidData FALSE", logTagFuncName);
			return null;
		}

		// Fixed 278-byte output, with each block placed at the same offset load reads it from.
		byte[] aDst = new byte[278];
		int start = 0;

		if (keyIdx == null || keyIdx.length != 1) {
			TraceLog.debug(logTag, "%s: KeyIdx err", logTagFuncName);
			return null;
		}
		System.arraycopy(keyIdx, 0, aDst, start, keyIdx.length);
		start += keyIdx.length;

		if (rid == null || rid.length != 5) {
			TraceLog.debug(logTag, "%s: RID err", logTagFuncName);
			return null;
		}
		System.arraycopy(rid, 0, aDst, start, rid.length);
		start += rid.length;

		if (reserved != null && reserved.length > 0) {
			System.arraycopy(reserved, 0, aDst, start, reserved.length);
			start += reserved.length;
		}
		
		byte[] aCAKeyData = caKey.getData();
		if (aCAKeyData == null) {
			TraceLog.debug(logTag, "%s: caKeyData err", logTagFuncName);
			return null;
		}
		// The key block must serialize to exactly 264 bytes, or no record is produced, because the
		// later fields sit at fixed offsets after it.
		if (aCAKeyData.length != 264) {
			TraceLog.debug(logTag, "%s: caKeyData err", logTagFuncName);
			return null;
		}
		System.arraycopy(aCAKeyData, 0, aDst, start, aCAKeyData.length);

		start += 264;

		if (expiryDate == null || expiryDate.length != 2) {
			TraceLog.debug(logTag, "%s: ExpiryDate err", logTagFuncName);
			return null;
		}
		for (int i = 0; i < expiryDate.length; i++) {
			if (flagReversedBytes) {
				// With start at 272, expiryDate[0] goes to aDst[273] and expiryDate[1] to
				// aDst[272], undoing the swap made by a reversed load.
				aDst[start + (expiryDate.length - 1 - i)] = expiryDate[i];
			} else {
				aDst[start + i] = expiryDate[i];
			}
		}
		start += expiryDate.length;

		if (effectDate == null || effectDate.length != 2) {
			TraceLog.debug(logTag, "%s: EffectDate err", logTagFuncName);
			return null;
		}
		for (int i = 0; i < effectDate.length; i++) {
			if (flagReversedBytes) {
				aDst[start + (effectDate.length - 1 - i)] = effectDate[i];
			} else {
				aDst[start + i] = effectDate[i];
			}
		}
		start += effectDate.length;

		if (checksum == null || checksum.length != 2) {
			TraceLog.debug(logTag, "%s: Chksum err", logTagFuncName);
			return null;
		}
		System.arraycopy(checksum, 0, aDst, start, checksum.length);
		start += checksum.length;

		return aDst;
	}
	
	public String getRIDHexString() {
		String logTagFuncName = "getRIDHexString";

		if (rid == null) {
			TraceLog.debug(logTag, "%s: RID == null", logTagFuncName);
			return null;
		}
		return Ab.toHStr(rid);
	}

}
