/*
 * Sends and receives bytes over a USB serial link through UsbService, which connectBlk starts and
 * binds. The service reference is static and arrives later in
 * serviceConnection.onServiceConnected. Every ComUsb instance therefore shares it, and tx, rx and
 * setRxCallback fail until that callback has run. _connected is a local flag that connectBlk sets
 * and disconnect clears; tx and rx need both it and the service. Broadcasts from the service only
 * raise toasts and change no state.
 */
package com.ralrero.lib.level2.ComDev;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.Toast;

import com.ralrero.lib.level1.Ab;
import com.ralrero.lib.level1.USys;
import com.ralrero.lib.level2.Log;
import com.ralrero.lib.level2.usb.UsbService;
import com.ralrero.lib.level2.usb.felhr.usbserial.UsbSerialInterface;

public class ComUsb
        extends
            ComBase
{
    private final static String  TAG         = ComUsb.class.getSimpleName();

    /**
     * All instances share this field, and only serviceConnection writes it. It is null before
     * binding completes and after the service disconnects.
     */
    private static UsbService    usbService  = null;

    private Context     _context    = null;

    /**
     * connectBlk accepts only MODE_8N1; any other mode makes it return -1.
     */
    private int         _mode       = MODE_8N1;
    private int         _baudRate   = 115200;
    /**
     * This flag does not track the physical port; tx checks the port separately through
     * isSerialPortConnected.
     */
    private boolean     _connected  = false;


    public final static int     MODE_8N1                = 0;



    /**
     * connectBlk calls this each time it reaches the 8N1 branch, registering usbReceiver for the
     * five service actions.
     */
    private void registerUsbReceiver()
    {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_GRANTED");
        filter.addAction("com.felhr.usbservice.NO_USB");
        filter.addAction("com.felhr.usbservice.USB_DISCONNECTED");
        filter.addAction("com.felhr.usbservice.USB_NOT_SUPPORTED");
        filter.addAction("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED");

        _context.registerReceiver(usbReceiver, filter);
    }


    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        // Maps each service action to a short toast. Other actions are ignored, and no field
        // changes in any case.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.felhr.usbservice.USB_PERMISSION_GRANTED")) // USB PERMISSION GRANTED
            {
                Toast.makeText(context, "USB Ready", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED")) // USB PERMISSION NOT GRANTED
            {
                Toast.makeText(context, "USB Permission not granted", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.felhr.usbservice.NO_USB")) // NO USB CONNECTED
            {
                Toast.makeText(context, "No USB connected", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.felhr.usbservice.USB_DISCONNECTED")) // USB DISCONNECTED
            {
                Toast.makeText(context, "USB disconnected", Toast.LENGTH_SHORT).show();
            } else if (intent.getAction().equals("com.felhr.usbservice.USB_NOT_SUPPORTED")) // USB NOT SUPPORTED
            {
                Toast.makeText(context, "USB device not supported", Toast.LENGTH_SHORT).show();
            }
        }
    };

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            // The binder must be a UsbService.UsbBinder, or this cast throws.
            usbService = ((UsbService.UsbBinder) arg1).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            usbService = null;
        }
    };


    /**
     * Starts the service only while UsbService.SERVICE_CONNECTED is false, copying each extra
     * through getString, so any value that is not a string arrives as null. It then always binds
     * with BIND_AUTO_CREATE, and the binding completes later through aServiceConnection.
     */
    private void startAndBindService(Class<?> aService, ServiceConnection aServiceConnection, Bundle aExtras)
    {
        if (!UsbService.SERVICE_CONNECTED)
        {
            Intent startService = new Intent(_context, aService);
            if (aExtras != null && !aExtras.isEmpty())
            {
                for (String key: aExtras.keySet())
                {
                    String extra = aExtras.getString(key);
                    startService.putExtra(key, extra);
                }
            }
            _context.startService(startService);
        }
        Intent bindingIntent = new Intent(_context, aService);
        _context.bindService(bindingIntent, aServiceConnection, Context.BIND_AUTO_CREATE);
    }



    /**
     * Only stores its arguments; nothing is started until connectBlk.
     */
    public ComUsb(
            final Context   aContext,
            final int       aMode,
            final int       aBaudRate
    )
    {
        super();

        _context    = aContext;

        _mode       = aMode;
        _baudRate   = aBaudRate;
    }

    @Override
    public int  connectBlk(
            final int       aTimeout
    )
    {
        // Once a service is bound, even by another instance, connecting only sets the flag and
        // returns 0.
        if  ( usbService != null )
        {
            _connected      = true;
            return( 0 );
        }

        if  ( _connected == true )
        {
            disconnect();
        }


        if  ( _mode == MODE_8N1 )
        {
            // The 8, 0, 1 arguments match the 8N1 framing named by the mode.
            UsbService.setConfig( _baudRate, 8, 0, 1 );

            registerUsbReceiver();

            startAndBindService( UsbService.class, serviceConnection, null );

            // This returns 0 before binding has finished, so usbService may still be null, and tx
            // or rx return -1 or null until onServiceConnected runs.
            _connected      = true;
            return( 0 );
        }
        else
        {
            Log.e( TAG, "open: mode not supported"  );
            return( -1 );
        }
    }

    /**
     * Clears only the flag. The bound service and the static usbService remain, so the next
     * connectBlk returns 0 through its first check.
     */
    @Override
    public int  disconnect()
    {
        _connected      = false;

        return( 0 );
    }

    /**
     * Returns the number of bytes written, or 0 for the probe path. It returns -1 when not
     * connected, when the service or port is missing, when the offset is negative, or when the
     * write fails.
     */
    public int  tx(
            final byte[]    aData,
            final int       aOffset,
            final int       aLen
    )
    {
        if  ( _connected != true )
        {
            return( -1 );
        }

        if  ( usbService == null )
        {
            return( -1 );
        }

        if  ( usbService.isSerialPortConnected() == false )
        {
            return( -1 );
        }


        int     nnDataLen   = Ab.nnLen( aData );
        // Data for which Ab.nnLen gives 0 is still handed to usbService.write, and isConnected
        // relies on this path through tx(null).
        if  ( nnDataLen == 0 )
        {
            boolean     rc  = usbService.write( aData );
            if  ( rc == true )
            {
                return( 0 );
            }
            else
            {
                return( -1 );
            }
        }




        if  (
                ( aOffset < 0 )
            )
        {
            return( -1 );
        }


        int     actualLen       = aLen;
        // A non-positive or too long aLen means the rest of the array is sent. With 10 bytes and
        // offset 2, both aLen 0 and aLen 20 give 8.
        if  (
                ( actualLen <= 0 )
            ||  ( (aOffset + actualLen)    > aData.length )
        )
        {
            actualLen       = (aData.length - aOffset);
        }

        byte[]  targetData  = Ab.sub( aData, aOffset, actualLen );

        boolean     rc      = usbService.write( targetData );

        if  ( rc == true )
        {
            return( actualLen );
        }
        else
        {
            return( -1 );
        }
    }
    @Override
    public int  tx(
            final byte[]    aData
    )
    {
        // Passing aLen 0 makes the three-argument tx send the whole array from offset 0.
        return( tx( aData, 0, 0 ) );
    }

    @Override
    public byte[]  rx()
    {
        if  ( _connected != true )
        {
            return( null );
        }

        if  ( usbService == null )
        {
            return( null );
        }

        // Returns whatever the service read when asked for up to MAX_DATA_SIZE bytes.
        byte[]  data    = usbService.read( MAX_DATA_SIZE );

        return( data );
    }

    /**
     * Polls rx, calling USys.sleep(100) between tries, and returns only once rx gives a non-null
     * array. There is no timeout, and nothing else ends the loop.
     */
    @Override
    public byte[]  rxBlk()
    {
        final String method         = "rxBlk";
        byte[]  rspDat;

        do
        {
            rspDat  = rx();

            if  ( rspDat != null )
            {
                break;
            }

            USys.sleep( 100 );

        } while( true );


        return( rspDat );
    }

    @Override
    public boolean  isConnected()
    {
        // tx(null) returns 0 or more only when _connected is set, usbService exists, its serial
        // port is connected and the probe write succeeds.
        if  ( tx( null ) >= 0 )
        {
            return( true );
        }
        else
        {
            return( false );
        }
    }


    /**
     * Needs the bound service, so it returns -1 if called before onServiceConnected has run, such
     * as right after connectBlk. A null callback also gives -1.
     */
    public int  setRxCallback(
            final UsbSerialInterface.UsbReadCallback    aUsbReadCallback
    )
    {
        final String method         = "setRxCallback";

        if  ( usbService == null )
        {
            Log.w( TAG, "%s:mUsbService == null", method );
            return( -1 );
        }


        if  ( aUsbReadCallback == null )
        {
            Log.w( TAG, "%s:aUsbReadCallback==null", method );
            return( -1 );
        }




        usbService.setUsbReadCallback( aUsbReadCallback );

        return( 0 );
    }

    /**
     * A return of -1 means no service is bound yet; the same holds for getDeviceProductId.
     */
    public int  getDeviceVendorId()
    {
        if  ( usbService != null )
        {
            return( usbService.getDeviceVendorId() );
        }
        else
        {
            return( -1 );
        }
    }

    public int  getDeviceProductId()
    {
        if  ( usbService != null )
        {
            return( usbService.getDeviceProductId() );
        }
        else
        {
            return( -1 );
        }
    }
}
