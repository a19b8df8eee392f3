/*
 * Common transport contract: connect, send bytes, poll or block to receive, query link state,
 * disconnect.
 */
package com.ralrero.lib.level2.ComDev;

public interface IComDev
{
    public final static int     PORT_USB_115200_8N1     = -1001;



    public int  connectBlk( final int aTimeout );
    public int  tx( final byte[] aData );
    public byte[]  rx();
    public byte[]  rxBlk();
    public boolean  isConnected();
    public int  disconnect();
}
