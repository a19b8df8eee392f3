/*
 * Abstract IComDev base that sets the shared 4096-byte read size.
 */
package com.ralrero.lib.level2.ComDev;

public abstract class ComBase implements IComDev
{
    public final static int     MAX_DATA_SIZE           = (4*1024);

    public ComBase()
    {
        super();
    }
}
