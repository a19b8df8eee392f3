/*
 * Holds a raw byte array as a TLV value under the fixed tag KnlCmd.CLCMD_DEL_AID. getValue returns
 * a copy, and setValue stores the given array in both the base value field and data.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level2.ScCmd.KnlCmd;

public class DataBinaryValue extends DataTlv {

	private static final String logTag = DataBinaryValue.class.getSimpleName();

	private byte[] data;

	public DataBinaryValue(boolean constructed, byte[] data) {
		reset();
		// Kept without copying until setValue replaces it.
		this.data = data;
		this.constructed = constructed;
	}

	private void reset() {
		tag = KnlCmd.CLCMD_DEL_AID;
		data = null;
	}

	@Override
	public int getLength() {
		// Always reports 0, whatever data holds.
		return 0;
	}

	@Override
	public byte[] getValue() {
		return copyBytes(data);
	}

	@Override
	public void setValue(byte[] value) {
		super.setValue(value);
		this.data = value;
	}

}
