/*
 * Holds a byte array as the TLV value under the fixed tag KnlCmd.CLCMD_ADD_AID. getValue returns a
 * copy, while setValue only updates the base field and leaves data as it was built.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level2.ScCmd.KnlCmd;

public class DataPlainValue extends DataTlv {

private static final String logTag = DataPlainValue.class.getSimpleName();
	
	private byte[] data;
	
	public DataPlainValue(boolean constructed, byte[] data) {
		reset();
		this.data = data;
		this.constructed = constructed;
	}

	private void reset() {
		tag = KnlCmd.CLCMD_ADD_AID;
		data = null;
	}
	
	@Override
	public int getLength()
	{
		return 0;
	}
	
	@Override
	public byte[] getValue()
	{
		return copyBytes(data);
	}
	
	@Override
	public void setValue(byte[] value)
	{
		super.setValue(value);
	}

}
