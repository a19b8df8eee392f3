package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;

public class DataDTLimitDefaultValue extends DataDTLimit
{
	private static String logTag3 = DataDTLimitDefaultValue.class.getSimpleName();
	public byte[] value;
	public boolean enabled;
	
	
	/**
	 * Copies the limit fields, value and enabled from source; the value array gets its own copy.
	 */
	public DataDTLimitDefaultValue(DataDTLimitDefaultValue source)
	{
		reset();
		if(source == null)
		{
			TraceLog.debug(logTag3, "constructor DataDTLimitDefaultValue is null");
		}
		copyFrom(source);
	}
	
	public DataDTLimitDefaultValue(int limitValue, byte typeCode, byte unitCode,
			byte checkCode, byte[] value)
	{
		this(limitValue, typeCode, unitCode, checkCode, value, false);
	}
	
	public DataDTLimitDefaultValue(int limitValue, byte typeCode, byte unitCode,
			byte checkCode, byte[] value, boolean enabled)
	{
		super(limitValue, typeCode, unitCode, checkCode);
		// This reset is the class's own and clears only value and enabled, so the limit set by
		// super stays.
		reset();
		// A null value stays null; otherwise the bytes are copied, so later changes to the
		// caller's array do not show here.
		if (value != null)
		{
			this.value = new byte[value.length];
			if (value.length != 0)
				System.arraycopy(value, 0, this.value, 0, this.value.length); //redundant check on 0 length
		}
		this.enabled = enabled;
	}
	
	private void reset()
	{
		value = null;
		enabled = false;
	}

	public void copyFrom(DataDTLimitDefaultValue source) {
		super.setLimit(source.limitValue, source.typeCode,
                source.unitCode, source.checkCode);

		
		// When source has no value, the current value is kept rather than cleared.
		if (source.value != null)
		{
			value = new byte[source.value.length];
			if (source.value.length != 0)
				System.arraycopy(source.value, 0, value, 0, value.length); //redundant check on 0 length
		}
		enabled = source.enabled;
		
	}
	
	@Override
	public String toString()
	{
		// Null when no value is set, an empty string for an empty array, otherwise hex.
		if (value == null) return null;
		if (value.length == 0) return "";
		return Ab.toHStr(value);
	}
	
	
	
	

}
