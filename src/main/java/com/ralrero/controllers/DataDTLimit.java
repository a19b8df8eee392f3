/*
 * Plain holder for a tag together with a minimum length, a maximum length and a primary flag, each
 * one byte; setLimit overwrites all four at once.
 */
package com.ralrero.controllers;

public class DataDTLimit
{
	private static final String logTag = DataDTLimit.class.getSimpleName();
	
	public int tag;
	public byte minLength;
    public byte maxLength;
    public byte primaryFlag;
    
    /**
     * Protected, so only subclasses and classes in this package can create a limit with every
     * field at 0.
     */
    protected DataDTLimit()
    {
    	reset();
    }
    
    public DataDTLimit(int tag, byte minLength, byte maxLength, byte primaryFlag)
    {
    	reset();
    	setLimit(tag, minLength, maxLength, primaryFlag);
    }

	private void reset() {
		tag = 0;
	    minLength = primaryFlag = maxLength= 0;
	}

	public void setLimit(int tag, byte minLength, byte maxLength, byte primaryFlag)
	{
		this.tag = tag;
		this.minLength = minLength;
		this.maxLength = maxLength;
		this.primaryFlag = primaryFlag;
		
	}

}
