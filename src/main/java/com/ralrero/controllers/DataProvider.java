/*
 * Base for objects that turn themselves into bytes through getData.
 */
package com.ralrero.controllers;

public abstract class DataProvider
{
	private static final String logTag = DataProvider.class.getSimpleName();

	public abstract byte[] getData(); 
	
}
