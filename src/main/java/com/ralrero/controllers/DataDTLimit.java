package com.ralrero.controllers;

public class DataDTLimit
{
	private static final String logTag = DataDTLimit.class.getSimpleName();
	
	public int limitValue;
	public byte typeCode;
    public byte unitCode;
    public byte checkCode;
    
    /**
     * Used by subclass constructors that fill the fields themselves; all four start at zero.
     */
    protected DataDTLimit()
    {
    	reset();
    }
    
    public DataDTLimit(int limitValue, byte typeCode, byte unitCode, byte checkCode)
    {
    	reset();
    	setLimit(limitValue, typeCode, unitCode, checkCode);
    }

	private void reset() {
		limitValue = 0;
	    typeCode = checkCode = unitCode= 0;
	}

	public void setLimit(int limitValue, byte typeCode, byte unitCode, byte checkCode)
	{
		this.limitValue = limitValue;
		this.typeCode = typeCode;
		this.unitCode = unitCode;
		this.checkCode = checkCode;
		
	}

}
