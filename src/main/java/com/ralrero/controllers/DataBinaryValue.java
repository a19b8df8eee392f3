package com.ralrero.controllers;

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
		tag = 7;
		data = null;
	}

	@Override
	public int getLength() {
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
