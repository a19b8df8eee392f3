/*
 * Parses a 10-byte record at a given offset into a key index, a five-byte RID and two two-byte
 * dates, and exposes them through getters and a hex text dump. Fields stay null until load
 * succeeds. A failed load leaves the earlier values untouched, because its checks run before any
 * field is assigned.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;

public class DataCAKeyIdentifier {
	private static final String logTag = DataCAKeyIdentifier.class.getSimpleName();

	// Variables
	public byte[] keyIdx; // [0]:<1 byte>
	public byte[] rid; // [1]:<5 bytes>
	public byte[] expiryDate; // [6]:<2 bytes>
	public byte[] effectDate; // [8]:<2 bytes>

	public DataCAKeyIdentifier() {
		reset();
	}

	private void reset() {
		keyIdx = null;
		rid = null;
		expiryDate = null;
		effectDate = null;
	}

	public Integer getKeyIdx() {
		String logTagFuncName = "getKeyIdx";

		if (keyIdx == null) {
			TraceLog.debug(logTag, "%s: KeyIdx == null", logTagFuncName);
			return null;
		}
		// Masks with 0xff so a byte such as 0x90 yields 144 rather than -112.
		return keyIdx[0] & 0xff;
	}

	public String getRIDHexString() {
		String logTagFuncName = "getRIDHexString";

		if (rid == null) {
			TraceLog.debug(logTag, "%s: RID == null", logTagFuncName);
			return null;
		}
		return Ab.toHStr(rid);
	}

	public byte[] getRID() {
		String logTagFuncName = "getRID";

		if (rid == null) {
			TraceLog.debug(logTag, "%s: RID == null", logTagFuncName);
			return null;
		}
		// Hands back a fresh copy, so edits by the caller do not reach the stored RID.
		return copyBytes(rid);
	}

	private byte[] copyBytes(byte[] aSrc) {
		if (aSrc == null)
			return aSrc;
		if (aSrc.length == 0)
			return new byte[0];

		byte[] dst = new byte[aSrc.length];
		System.arraycopy(aSrc, 0, dst, 0, dst.length);
		return dst;
	}

	public boolean load(byte[] aSrc) {
		return load(aSrc, 0);
	}

	public boolean load(byte[] aSrc, int aOffset) {
		String logTagFuncName = "load";

		if (aSrc == null) {
			TraceLog.debug(logTag, "%s: aSrc == null", logTagFuncName);
			return false;
		}

		// All 10 bytes must fit from aOffset on; for example, a 12-byte array allows offsets 0 to
		// 2.
		if (aSrc.length < (aOffset + 10)) {
			TraceLog.debug(logTag, "%s: aSrc.length %d < aOffset %d + EXPECTED_DATA_LENGTH %d",
					logTagFuncName, aSrc.length, aOffset, 10);
			return false;
		}

		int start, len, offset;

		start = 0;

		offset = aOffset;

		len = 1;
		keyIdx = new byte[len];
		keyIdx[0] = aSrc[offset + start];
		start += keyIdx.length;
		len = 5;
		rid = new byte[len];
		System.arraycopy(aSrc, offset + start, rid, 0, rid.length);
		start += rid.length;

		// dates are stored in reversed byte order
		len = 2;
		expiryDate = new byte[len];
		int i = 0;
		for (i = 0; i < expiryDate.length; i++) {
			// With start at 6, expiryDate[0] takes aSrc[offset+7] and expiryDate[1] takes
			// aSrc[offset+6].
			expiryDate[i] = aSrc[offset + start + (expiryDate.length - 1 - i)];
		}
		start += expiryDate.length;

		len = 2;
		effectDate = new byte[len];
		for (i = 0; i < effectDate.length; i++) {
			effectDate[i] = aSrc[offset + start + (effectDate.length - 1 - i)];
		}
		start += effectDate.length;

		return true;
	}

	public String describe() {
		KnlSetupManager.getInstance();
		StringBuilder sb = new StringBuilder();
		
		sb.append("Key index: 0x").append(Ab.toHStr(keyIdx)).append("\n");
		sb.append("RID:").append(Ab.toHStr(rid)).append("\n");
		sb.append("Expiry date:").append(Ab.toHStr(expiryDate)).append("\n");
		sb.append("Effect date:").append(Ab.toHStr(effectDate)).append("\n");

		return sb.toString();
	}
}
