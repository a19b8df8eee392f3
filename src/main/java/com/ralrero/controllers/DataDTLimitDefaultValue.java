/*
 * Extends a tag limit with a default value and an enabled flag. Each byte array it receives is
 * copied, so later changes to the caller's array are not seen here.
 */
package com.ralrero.controllers;

import com.ralrero.lib.level1.Ab;

public class DataDTLimitDefaultValue extends DataDTLimit
{
	private static String logTag = DataDTLimitDefaultValue.class.getSimpleName();
	public byte[] value;
	public boolean enabled;
	
	
	/**
	 * Requires a non-null source: a null one is only logged, and copyFrom then dereferences it,
	 * which throws a NullPointerException.
	 */
	public DataDTLimitDefaultValue(DataDTLimitDefaultValue source)
	{
		reset();
		if(source == null)
		{
			TraceLog.debug(logTag, "constructor DataDTLimitDefaultValue is null");
		}
		copyFrom(source);
	}
	
	public DataDTLimitDefaultValue(int tag, byte minLength, byte maxLength,
			byte primaryFlag, byte[] value)
	{
		this(tag, minLength, maxLength, primaryFlag, value, false);
	}
	
	public DataDTLimitDefaultValue(int tag, byte minLength, byte maxLength,
			byte primaryFlag, byte[] value, boolean enabled)
	{
		super(tag, minLength, maxLength, primaryFlag);
		// Runs after super, so value and enabled start cleared before the copy below; a null value
		// stays null.
		reset();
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

	/**
	 * A null source.value leaves this object's current value in place rather than clearing it.
	 */
	public void copyFrom(DataDTLimitDefaultValue source) {
		super.setLimit(source.tag, source.minLength,
                source.maxLength, source.primaryFlag);

		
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
		// Returns null when there is no value and an empty string for a zero-length one; otherwise
		// it returns the hex text from Ab.toHStr.
		if (value == null) return null;
		if (value.length == 0) return "";
		return Ab.toHStr(value);
	}
	
	
	
	

}
