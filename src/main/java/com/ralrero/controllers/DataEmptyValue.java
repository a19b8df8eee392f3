/*
 * A TLV entry with the fixed tag KnlCmd.CLCMD_CLR_AID that carries no value: getValue returns null
 * and getLength 0, though setValue still stores into the base field.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level2.ScCmd.KnlCmd;

public class DataEmptyValue extends DataTlv {
	
	private static final String logTag = DataEmptyValue.class.getSimpleName();

	public DataEmptyValue(boolean constructed) {
		reset();
		this.constructed = constructed;
	}

	private void reset() {
		tag = KnlCmd.CLCMD_CLR_AID;
	}
	
	@Override
	public int getLength()
	{
		return 0;
	}
	
	@Override
	public byte[] getValue()
	{
		return null;
	}
	
	@Override
	public void setValue(byte[] value)
	{
		super.setValue(value);
	}

}
