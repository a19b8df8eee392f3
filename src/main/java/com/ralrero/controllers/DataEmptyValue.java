package com.ralrero.controllers;

public class DataEmptyValue extends DataTlv {
	
	private static final String logTag = DataEmptyValue.class.getSimpleName();

	public DataEmptyValue(boolean constructed) {
		reset();
		this.constructed = constructed;
	}

	private void reset() {
		tag = 3;
	}
	
	@Override
	public int getLength()
	{
		return 0;
	}
	
	@Override
	public byte[] getValue()
	{
		// Always null, even after setValue stores a value.
		return null;
	}
	
	@Override
	public void setValue(byte[] value)
	{
		super.setValue(value);
	}

}
