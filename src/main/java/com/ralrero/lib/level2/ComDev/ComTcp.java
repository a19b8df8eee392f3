/*
 * Carries raw bytes over a TCP socket to one host and port fixed at construction. connectBlk opens
 * the Socket and wraps its streams in buffers. tx, rx and rxBlk then use those fields, checking
 * them first and returning -1 or null when they are missing. Any read or write failure, or end of
 * stream, calls disconnect, which closes and nulls the streams and socket, so later calls fail
 * their checks until connectBlk runs again. rx polls without waiting, while rxBlk waits inside
 * read.
 */
package com.ralrero.lib.level2.ComDev;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.USys;
import com.ralrero.lib.level2.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class ComTcp
    extends
        ComBase
{
    private final static String                 TAG                     = ComTcp.class.getSimpleName();
    public final static int[]                   LOCALHOST_IP            = { 127,0,0,1 };

    public final static String                  LOCALHOST_STR           = "localhost";


    /**
     * The constructor replaces this with TAG plus the hex of USys.getTick(), so instances created
     * at different ticks log under different tags.
     */
    private String                              logTag                  = TAG;

    /**
     * These stay null until connectBlk succeeds and become null again after disconnect. The null
     * checks in tx, rx, rxBlk and isConnected rely on this.
     */
    private BufferedInputStream                 inputStream;
    private BufferedOutputStream                outputStream;
    private Socket                              socket;

    private String                              host;
    private int                                 port;



    public ComTcp(
            final String   aHost,
            final int      aPort
    )
    {
        super();

        this.logTag = String.format( "%s[%X]", TAG, USys.getTick() );


        if( aHost.equals( String.format( "%d.%d.%d.%d", LOCALHOST_IP[ 0 ],LOCALHOST_IP[ 1 ],LOCALHOST_IP[ 2 ],LOCALHOST_IP[ 3 ] ) ) == true  )
        {
            this.host = LOCALHOST_STR;
        }
        else
        {
            this.host = aHost;
        }


        this.port               = aPort;

        this.socket             = null;
        this.inputStream        = null;
        this.outputStream       = null;
    }

    @Override
    public int  connectBlk(
            final int timeout
    )
    {
        final String method         = "connectBlk";
        int     rc      = -1;


        Log.d( this.logTag, "%s:Server=%s Port=%d", method, this.host, this.port );
        try
        {
            this.socket         = new Socket();

            InetSocketAddress   isa = new InetSocketAddress( this.host, this.port );
            // timeout is in seconds, so 5 gives a 5000 ms connect limit, and 0 means
            // Socket.connect waits with no limit. A failed connect throws and is caught below,
            // which leaves rc at -1.
            this.socket.connect( isa, (timeout)*1000 );


            // A connect that returned normally leaves the socket bound, so this branch sets up
            // both streams and reports 0.
            if  ( this.socket.isBound()  ==  true )
            {
                // Output is buffered, so tx must flush after each write for the bytes to reach the
                // peer.
                this.outputStream       = new BufferedOutputStream(this.socket.getOutputStream());
                this.inputStream        = new BufferedInputStream(this.socket.getInputStream());


                Log.d( this.logTag, "%s:connected", method );
                rc      = 0;
            }
            else
            {
                Log.e( this.logTag, "%s:no bound", method );
            }
        }
        catch( final Exception e )
        {
            Log.e( this.logTag, "%s:E:%s", method, e);
        }

        return(rc);
    }

    /**
     * Returns -1 when the link is not ready and 0 without writing when Ab.nnLen gives 0. After a
     * flushed write it returns aData.length. If the write throws, it returns -2 after disconnect
     * has closed the link, so connectBlk must run again before the next send.
     */
    @Override
    public int  tx(
            final byte[]    aData
    )
    {
        final String method         = "tx";
        int     rc      = -1;


        try
        {
            // socket.isConnected stays true after a socket is closed, but disconnect nulls socket
            // and outputStream, so a torn-down link is still rejected here.
            if  (
                        ( this.socket  ==  null )
                    ||  ( this.socket.isConnected()  ==  false )
                    ||  ( this.outputStream  ==  null )

            )
            {
                Log.e( this.logTag, "%s:Err Conditions", method );
                return( (-1) );
            }
        }
        catch( final Exception e )
        {
            Log.e( this.logTag, "%s:E:%s", method, e);
            return( -1 );
        }


        int     datLen      = Ab.nnLen( aData );
        if  ( datLen  ==  0 )
        {
            return( 0 );
        }


        try
        {
            this.outputStream.write( aData );
            // Without this flush the bytes could sit in the buffer until it fills.
            this.outputStream.flush();

            rc      = aData.length;
        }
        catch( final Exception e )
        {
            Log.e( this.logTag, "%s:E:%s", method, e);
            disconnect();
            rc      = -2;
        }

        return(rc);
    }

    /**
     * Reads without blocking: returns null when nothing is waiting, otherwise the result of one
     * read of up to MAX_DATA_SIZE bytes. For example, with 10 bytes waiting one read returns at
     * most 10. With 6000 bytes waiting it returns at most 4096, and the rest comes on later calls.
     */
    @Override
    public byte[]  rx()
    {
        final String method         = "rx";

        try
        {
            if  (
                    ( this.socket  ==  null )
                    ||  ( this.socket.isBound()  ==  false )
                    ||  ( this.socket.isConnected()  ==  false )
                    ||  ( this.socket.isClosed()  ==  true )
                    ||  ( this.inputStream  ==  null )

            )
            {
                Log.e( this.logTag, "%s:Err Conditions", method );
                return( null );
            }
        }
        catch( final Exception e )
        {
            Log.e( this.logTag, "%s:E:%s", method, e);
            disconnect();
            return( null );
        }


        try
        {
            byte[]  inpDat  = new byte[ MAX_DATA_SIZE ];

            // Checking available first keeps read from blocking when no bytes are waiting.
            if  ( this.inputStream.available()  <=  0 )
            {
                return( null );
            }


            int     chbSize = this.inputStream.read( inpDat, 0, inpDat.length );
            // A result of -1 means the peer closed the stream, so the link is torn down. A result
            // of 0 just yields null.
            if  ( chbSize  <=  0 )
            {
                if  ( chbSize  <  0 )
                {
                    //EOS
                    disconnect();
                }

                return( null );
            }

            byte[] rspDat = Ab.sub( inpDat, 0, chbSize );


            return( rspDat );
        }
        catch( final Exception e )
        {
            Log.e( this.logTag, "%s:E:%s", method, e);
            disconnect();
            return( null );
        }
    }

    /**
     * Waits in read until at least one byte arrives, the stream ends or an exception occurs. This
     * class sets no socket read timeout, so the wait has no limit. Returns the received bytes, or
     * null after disconnect on end of stream or error.
     */
    @Override
    public byte[]  rxBlk()
    {
        final String method         = "rxBlk";

        try
        {
            if  (
                    ( this.socket  ==  null )
                            ||  ( this.socket.isBound()  ==  false )
                            ||  ( this.socket.isConnected()  ==  false )
                            ||  ( this.socket.isClosed()  ==  true )
                            ||  ( this.inputStream  ==  null )

                    )
            {
                Log.e( this.logTag, "%s:Err Conditions", method );
                return( null );
            }
        }
        catch( final Exception e )
        {
            Log.e( this.logTag, "%s:E:%s", method, e);
            disconnect();
            return( null );
        }



        try
        {
            byte[]  inpDat  = new byte[ MAX_DATA_SIZE ];

            int     chbSize = this.inputStream.read( inpDat, 0, inpDat.length );
            Log.d( this.logTag, "%s:Read(%d)", method, chbSize );
            // InputStream.read with a positive length blocks rather than return 0, so falling past
            // this branch means -1, the end of the stream.
            if  ( chbSize  >  0 )
            {
                byte[] rspDat = Ab.sub( inpDat, 0, chbSize );

                return( rspDat );
            }

            if  ( chbSize  <  0 )
            {
                //EOS
                disconnect();
            }
        }
        catch( final Exception e )
        {
            Log.e( this.logTag, "%s:E:%s", method, e);

            disconnect();
        }


        return( null );
    }

    /**
     * True only when the socket exists, is bound, is connected and is not closed, and both streams
     * exist. Otherwise each failing condition is logged and false is returned. The isClosed test
     * is needed because Socket.isConnected stays true after close.
     */
    @Override
    public boolean  isConnected()
    {
        final String method         = "isConnected";
        boolean  rc             = false;


        if  (
                    ( this.socket  !=  null )
                &&  ( this.socket.isBound()  ==  true )
                &&  ( this.socket.isConnected()  ==  true )
                &&  ( this.socket.isClosed()  ==  false )

                &&  ( this.outputStream  !=  null )
                &&  ( this.inputStream  !=  null )
        )
        {
            rc      = true;
        }
        else
        {
            if  ( this.socket  ==  null )
            {
                Log.e( this.logTag, "%s:Socket null", method );
            }
            else
            {
                if  ( this.socket.isBound()  ==  false )
                {
                    Log.e( this.logTag, "%s:Socket not bound", method );
                }

                if  ( this.socket.isConnected()  ==  false )
                {
                    Log.e( this.logTag, "%s:Socket not Connected", method );
                }

                if  ( this.socket.isClosed()  ==  true )
                {
                    Log.e( this.logTag, "%s:Socket not bound", method );
                }
            }


            if  ( this.outputStream  ==  null )
            {
                Log.e( this.logTag, "%s:Writer null", method );
            }


            if  ( this.inputStream  ==  null )
            {
                Log.e( this.logTag, "%s:Writer null", method );
            }
        }

        return( rc );
    }

    /**
     * Closes the output, then the input, then the socket, each in its own try so that one failure
     * does not skip the rest, and nulls each field. Closing the buffered output first flushes any
     * pending bytes. A repeated call finds the fields null and does nothing, and the method always
     * returns 0.
     */
    @Override
    public int  disconnect()
    {
        final String method     = "disconnect";


        if  ( this.outputStream  !=  null )
        {
            try
            {
                this.outputStream.close();
            }
            catch( final Exception e )
            {
                Log.e( this.logTag, "%s:E:%s", method, e );
            }

            this.outputStream       = null;
        }

        if  ( this.inputStream  !=  null )
        {
            try
            {
                this.inputStream.close();
            }
            catch( final Exception e )
            {
                Log.e( this.logTag, "%s:E:%s", method, e );
            }

            this.inputStream        = null;
        }


        if  ( this.socket  !=  null )
        {
            try
            {
                this.socket.close();
            }
            catch( final Exception e )
            {
                Log.e( this.logTag, "%s:E:%s", method, e );
            }

            this.socket         = null;
        }


        return(0);
    }
}
