/*
 * Serializes a one-byte key index followed by a five-byte RID into a six-byte array. Both arrays
 * are final and public, so callers fill them in place, starting from zeros.
 */
package com.ralrero.controllers;

import java.util.Arrays;

public class DataKeyIdxRid extends DataProvider {
	private static final String logTag = DataKeyIdxRid.class.getSimpleName();

	// Variables
	public final byte[] keyIdx = new byte[1]; // [0]:<1 byte>
	public final byte[] rid = new byte[5]; // [1]:<5 bytes>

	public DataKeyIdxRid() {
		reset();
	}

	private void reset() {
		Arrays.fill(keyIdx, (byte) 0);
		Arrays.fill(rid, (byte) 0);
	}

	@Override
	public byte[] getData() {
		String logTagFuncName = "getData";

		// Always 6, because both arrays are final with fixed sizes.
		int len = keyIdx.length + rid.length;
		byte[] dst = new byte[len];
		int offset = 0;

		if (keyIdx == null || keyIdx.length != 1) {
			TraceLog.debug(logTag, "%s: KeyIdx err", logTagFuncName);
			return null;
		}
		System.arraycopy(keyIdx, 0, dst, offset, keyIdx.length);
		offset += keyIdx.length;

		if (rid == null || rid.length != 5) {
			TraceLog.debug(logTag, "%s: RID err", logTagFuncName);
			return null;
		}
		System.arraycopy(rid, 0, dst, offset, rid.length);
		offset += rid.length;

		return dst;
	}

}
