/*
 * Runs a USB serial link as a bound Android service. A receiver and onCreate both lead to
 * findSerialPortDevice, which picks the device and interface and then opens the port directly or
 * after the user grants permission. openPort sends the line coding and starts a thread whose
 * readLoop sends each packet either to the callback or into readBuffer. closePort, called on
 * detach or destroy, clears the connected flag so that loop ends. write and read are called from
 * the caller's thread, while reception happens on the loop thread.
 */
package com.ralrero.lib.level2.usb;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.ralrero.lib.level2.usb.felhr.usbserial.UsbSerialInterface;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Serial port over a CDC-ACM USB device, for ComUsb. On create it takes the first attached device
 * with an interface holding a bulk IN and a bulk OUT endpoint, asks for permission when needed,
 * then opens it with the line coding given to setConfig. It reports through the
 * com.felhr.usbservice.* broadcasts. Received data goes to the read callback when one is set,
 * otherwise it is kept for read().
 */
public class UsbService extends Service {
    /**
     * The package's own action for the permission PendingIntent, matched by usbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "com.ralrero.lib.level2.usb.USB_PERMISSION";
    private static final String ACTION_USB_PERMISSION_GRANTED = "com.felhr.usbservice.USB_PERMISSION_GRANTED";
    private static final String ACTION_USB_PERMISSION_NOT_GRANTED = "com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED";
    private static final String ACTION_NO_USB = "com.felhr.usbservice.NO_USB";
    private static final String ACTION_USB_DISCONNECTED = "com.felhr.usbservice.USB_DISCONNECTED";
    private static final String ACTION_USB_NOT_SUPPORTED = "com.felhr.usbservice.USB_NOT_SUPPORTED";

    /**
     * True from onCreate until onDestroy, readable without binding.
     */
    public static boolean SERVICE_CONNECTED = false;

    /**
     * Static, and read only when openPort builds the line coding, so setConfig must come before
     * the port opens and does not change a port that is already open.
     */
    private static int baudRate = 9600;
    private static int dataBits = 8;
    private static int parity = 0;
    private static int stopBits = 1;

    private final IBinder binder = new UsbBinder();
    /**
     * Guarded by its own monitor, because readLoop writes to it while read() drains it on another
     * thread.
     */
    private final ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
    private UsbManager usbManager;
    private UsbDevice device;
    private UsbInterface dataInterface;
    private UsbEndpoint inEndpoint;
    private UsbEndpoint outEndpoint;
    /**
     * Id of the interface that receives the class control requests, not an array index.
     */
    private int controlIndex;
    private UsbDeviceConnection connection;
    private Thread readThread;
    /**
     * Volatile because closePort and readLoop run on different threads and the loop tests this
     * flag on every pass.
     */
    private volatile boolean serialPortConnected;
    private volatile UsbSerialInterface.UsbReadCallback readCallback;

    public class UsbBinder extends Binder {
        public UsbService getService() {
            return UsbService.this;
        }
    }

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    broadcast(ACTION_USB_PERMISSION_GRANTED);
                    // A grant opens the device and interface already stored by
                    // findSerialPortDevice.
                    openPort();
                } else {
                    broadcast(ACTION_USB_PERMISSION_NOT_GRANTED);
                }
            } else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                // Attaching a device starts a new search only while no port is open, so a second
                // device leaves the current link alone.
                if (!serialPortConnected)
                    findSerialPortDevice();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                // Any detach closes the open port, whichever device left.
                broadcast(ACTION_USB_DISCONNECTED);
                closePort();
            }
        }
    };

    /**
     * Line coding for the next port opened. Parity and stop bits use felhr's values: parity 0 none,
     * 1 odd, 2 even, 3 mark, 4 space; stop bits 1, 2, or 3 for 1.5.
     */
    public static void setConfig(int aBaudRate, int aDataBits, int aParity, int aStopBits) {
        baudRate = aBaudRate;
        dataBits = aDataBits;
        parity = aParity;
        stopBits = aStopBits;
    }

    @Override
    public void onCreate() {
        SERVICE_CONNECTED = true;
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // RECEIVER_NOT_EXPORTED needs API 33. The permission intent is sent with setPackage, so it
        // still arrives.
        if (Build.VERSION.SDK_INT >= 33)
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(usbReceiver, filter);
        // The search runs at once, so a device attached before the service starts is found.
        findSerialPortDevice();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        // The port is closed before the receiver goes, so a late detach cannot call closePort
        // again.
        closePort();
        unregisterReceiver(usbReceiver);
        SERVICE_CONNECTED = false;
    }

    public boolean isSerialPortConnected() {
        return serialPortConnected;
    }

    /**
     * Sends data in one bulk transfer. Null or empty data sends nothing and reports whether the
     * port is open.
     */
    public boolean write(byte[] data) {
        if (!serialPortConnected)
            return false;
        if (data == null || data.length == 0)
            return true;
        // A single transfer with a one-second timeout; sending fewer bytes than asked counts as
        // failure.
        return connection.bulkTransfer(outEndpoint, data, data.length, 1000) == data.length;
    }

    /**
     * Takes up to maxBytes of the received data, oldest first; null when none is waiting.
     */
    public byte[] read(int maxBytes) {
        synchronized (readBuffer) {
            if (readBuffer.size() == 0)
                return null;
            // With ten bytes waiting and maxBytes 4, the caller gets the first four and six stay
            // buffered in order.
            byte[] all = readBuffer.toByteArray();
            int n = Math.min(maxBytes, all.length);
            readBuffer.reset();
            readBuffer.write(all, n, all.length - n);
            return Arrays.copyOf(all, n);
        }
    }

    /**
     * Received data goes to the callback, on the reading thread, while one is set.
     */
    public void setUsbReadCallback(UsbSerialInterface.UsbReadCallback callback) {
        readCallback = callback;
    }

    public int getDeviceVendorId() {
        return (device != null) ? device.getVendorId() : -1;
    }

    public int getDeviceProductId() {
        return (device != null) ? device.getProductId() : -1;
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
    }

    /**
     * Scans every device and interface in order and stops at the first interface holding both a
     * bulk IN and a bulk OUT endpoint.
     */
    private void findSerialPortDevice() {
        if (usbManager.getDeviceList().isEmpty()) {
            broadcast(ACTION_NO_USB);
            return;
        }
        for (UsbDevice d : usbManager.getDeviceList().values()) {
            // Reset for each device, so the communication interface found belongs to the same
            // device as the data interface.
            controlIndex = -1;
            for (int i = 0; i < d.getInterfaceCount(); i++) {
                UsbInterface intf = d.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM && controlIndex < 0)
                    controlIndex = intf.getId();
                // Cleared for each interface, so both endpoints must come from one interface; with
                // several bulk endpoints, the last one in each direction wins.
                inEndpoint = outEndpoint = null;
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint ep = intf.getEndpoint(e);
                    if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK)
                        continue;
                    if (ep.getDirection() == UsbConstants.USB_DIR_IN)
                        inEndpoint = ep;
                    else
                        outEndpoint = ep;
                }
                if (inEndpoint != null && outEndpoint != null) {
                    device = d;
                    dataInterface = intf;
                    // The line coding goes to the communication interface, or to the data
                    // interface on a device that has one interface for both.
                    if (controlIndex < 0)
                        controlIndex = intf.getId();
                    // Without permission the port is opened later from usbReceiver, once the grant
                    // arrives.
                    if (usbManager.hasPermission(d)) {
                        broadcast(ACTION_USB_PERMISSION_GRANTED);
                        openPort();
                    } else {
                        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName());
                        // From API 31 the PendingIntent must be mutable so the system can add
                        // EXTRA_PERMISSION_GRANTED.
                        usbManager.requestPermission(d, PendingIntent.getBroadcast(this, 0, intent,
                                (Build.VERSION.SDK_INT >= 31) ? PendingIntent.FLAG_MUTABLE : 0));
                    }
                    return;
                }
            }
        }
        // Reached only when devices exist but none has an interface with both bulk endpoints.
        broadcast(ACTION_USB_NOT_SUPPORTED);
    }

    private void openPort() {
        connection = usbManager.openDevice(device);
        // Forcing the claim detaches any kernel driver from the data interface.
        if (connection == null || !connection.claimInterface(dataInterface, true)) {
            broadcast(ACTION_USB_NOT_SUPPORTED);
            return;
        }
        // Seven bytes: the baud rate in four little-endian bytes, then the stop-bit code, parity
        // and data bits. 9600 gives 80 25 00 00, and stopBits 1, 3 and 2 map to 0, 1 and 2.
        byte[] lineCoding = {(byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) ((stopBits == 2) ? 2 : (stopBits == 3) ? 1 : 0), (byte) parity, (byte) dataBits};
        // CDC-ACM class requests to the interface: SET_LINE_CODING, then SET_CONTROL_LINE_STATE
        // with DTR and RTS on.
        connection.controlTransfer(0x21, 0x20, 0, controlIndex, lineCoding, lineCoding.length, 1000);
        connection.controlTransfer(0x21, 0x22, 0x03, controlIndex, null, 0, 1000);
        final UsbRequest request = new UsbRequest();
        request.initialize(connection, inEndpoint);
        // The flag is set before the thread starts so readLoop's first test passes.
        serialPortConnected = true;
        readThread = new Thread(() -> readLoop(request));
        readThread.start();
    }

    private void readLoop(UsbRequest request) {
        // One buffer of the endpoint's packet size is reused for every read.
        ByteBuffer buffer = ByteBuffer.allocate(inEndpoint.getMaxPacketSize());
        // The loop ends when the flag clears, queuing fails, or requestWait returns anything other
        // than this request.
        while (serialPortConnected && request.queue(buffer, buffer.capacity()) && connection.requestWait() == request) {
            // position is the number of bytes the completed request filled.
            byte[] data = Arrays.copyOf(buffer.array(), buffer.position());
            buffer.clear();
            // The callback is read once per packet, so a concurrent setUsbReadCallback cannot
            // split one packet between the callback and the buffer.
            UsbSerialInterface.UsbReadCallback callback = readCallback;
            if (data.length == 0)
                continue;
            if (callback != null)
                callback.onReceivedData(data);
            else
                synchronized (readBuffer) {
                    readBuffer.write(data, 0, data.length);
                }
        }
        request.close();
    }

    private void closePort() {
        // Makes a second close, or a detach with no port open, do nothing.
        if (!serialPortConnected)
            return;
        // Cleared first so the read loop stops at its next test.
        serialPortConnected = false;
        // On a device, closing the connection ends a pending requestWait; the interrupt ends a
        // queued read that waits in Java instead (as under Robolectric).
        readThread.interrupt();
        connection.releaseInterface(dataInterface);
        connection.close();
    }
}
