/*
 * A TLV entry with the fixed tag KnlCmd.CLCMD_KEY_LOADING whose value comes from another
 * DataProvider on demand, so each getValue call reflects the source's current getData result.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level2.ScCmd.KnlCmd;

public class DataNestedValue extends DataTlv {

	private static final String logTag = DataNestedValue.class.getSimpleName();

	private DataProvider source;

	public DataNestedValue(boolean constructed, DataProvider source) {
		reset();
		this.source = source;
		this.constructed = constructed;
	}

	private void reset() {
		tag = KnlCmd.CLCMD_KEY_LOADING;
		source = null;
	}

	@Override
	public int getLength()
	{
		return 0;
	}

	@Override
	public byte[] getValue()
	{
		// A null source yields null.
		return (source != null)? source.getData() : null;
	}

	@Override
	public void setValue(byte[] value)
	{
		super.setValue(value);
	}

}
