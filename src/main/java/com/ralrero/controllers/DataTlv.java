/*
 * Base TLV entry holding a tag, a constructed flag and a value. Subclasses fix the tag and
 * override getValue. setValue is marked @CallSuper, so overrides are expected to call it and keep
 * storing the value here.
 */
package com.ralrero.controllers;

import android.support.annotation.CallSuper;

import com.ralrero.lib.level1.Ab;

public class DataTlv
{
	private static final String logTag = DataTlv.class.getSimpleName();
	
	protected int tag;
	protected boolean constructed;
	
    protected byte[] value;
	
	public DataTlv() {
		reset();
	}

	private void reset() {
		tag = 0;
		constructed = false;
	}
	
	public int getTag()
	{
		return tag;
	}
	
	public boolean isConstructed()
	{
		return constructed;
	}

	public int getLength()
	{
		return 0;
	}
	
	public byte[] getValue()
	{
		return new byte[0];
	}
	
	@CallSuper
	public void setValue(byte[] value)
	{
		this.value = value;
	}
	
	/**
	 * Delegates to Ab.clone; subclasses use it to produce the copy their getValue returns.
	 */
	protected byte[] copyBytes(byte[] src) {
		return Ab.clone(src);
	}

}
