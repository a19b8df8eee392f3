/*
 * Runs ComUsb and the UsbService behind it on Robolectric's USB shadows, using a CDC-ACM device
 * built from descriptors. CdcConnection is installed for every UsbDeviceConnection, so the test
 * can read the line settings the service sends and feed or drain the data pipes. The first test
 * goes from no service, through binding and starting UsbService, to sending, receiving, a
 * callback, reconnecting and detaching. The second drives UsbService alone through its broadcasts
 * for no device, an unsupported device, and a late device whose permission is refused, then
 * granted.
 */
package com.ralrero.lib.level2;

import static android.hardware.usb.UsbConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import com.ralrero.lib.level2.ComDev.ComUsb;
import com.ralrero.lib.level2.usb.UsbService;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComUsbTest.CdcConnection.class)
public class ComUsbTest {
    /** The serial device's end of the last connection opened: Robolectric's pipes, plus the CDC class requests. */
    @Implements(UsbDeviceConnection.class)
    public static class CdcConnection extends ShadowUsbDeviceConnection {
        /**
         * Static so the test can reach the connection the service opened; each new shadow
         * overwrites it, so it always refers to the latest one.
         */
        static CdcConnection last;
        /**
         * Bytes of the last matching line-settings request, cut to the transfer length; null until
         * such a request arrives.
         */
        byte[] lineCoding;
        int lineState = -1;

        public CdcConnection() {
            last = this;
        }

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if (type == 0x21 && request == 0x20 && index == 0)
                lineCoding = Arrays.copyOf(buffer, length);
            if (type == 0x21 && request == 0x22 && index == 0)
                lineState = value;
            return length;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowUsbManager usb = shadowOf(app.getSystemService(UsbManager.class));

    private static UsbInterface intf(int id, int cls, UsbEndpoint... endpoints) {
        UsbInterface i = new UsbInterface(id, 0, "i", cls, 0, 0);
        i.setEndpoints(endpoints);
        return i;
    }

    /** A CDC-ACM device: a communication interface, then a data interface with 2-byte IN packets. */
    private static UsbDevice device(int pid, boolean withData) {
        UsbConfiguration cfg = new UsbConfiguration(1, "c", 0, 0);
        UsbInterface comm = intf(0, USB_CLASS_COMM, new UsbEndpoint(0x83, USB_ENDPOINT_XFER_INT, 8, 16));
        // Without withData only the communication interface is present, which the second test
        // expects the service to report as not supported.
        cfg.setInterfaces(withData ? new UsbInterface[]{comm, intf(1, USB_CLASS_CDC_DATA,
                new UsbEndpoint(0x81, USB_ENDPOINT_XFER_BULK, 2, 0), new UsbEndpoint(0x02, USB_ENDPOINT_XFER_BULK, 64, 0))}
                : new UsbInterface[]{comm});
        // The product id also names the device path, so devices with different pids are distinct.
        // The vendor id 0x1234 is what getDeviceVendorId reports.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + pid, 0x1234, pid, 2, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{cfg}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private String lastBroadcast() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.isEmpty() ? null : sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void exchangesWithSerialDevice() throws Exception {
        UsbDevice dev = device(0x5678, true);
        usb.addOrUpdateUsbDevice(dev, true);
        ComUsb com = new ComUsb(app, ComUsb.MODE_8N1, 115200);
        assertEquals(-1, com.tx(new byte[]{1}));
        assertNull(com.rx());
        assertFalse(com.isConnected());
        assertEquals(-1, com.getDeviceVendorId());
        assertEquals(-1, com.setRxCallback(data -> {}));
        assertEquals(-1, new ComUsb(app, 1, 9600).connectBlk(0));

        ServiceController<UsbService> service = Robolectric.buildService(UsbService.class);
        // Registers the service's binder for bindService; connectBlk then succeeds and also starts
        // UsbService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, UsbService.class), service.get().onBind(null));
        assertEquals(0, com.connectBlk(0));
        assertEquals(UsbService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // create runs the service's start-up, which finds the already permitted device and opens
        // it. Idling the main looper then runs the work it posted, such as the toast.
        service.create();
        ShadowLooper.idleMainLooper();
        assertEquals("USB Ready", ShadowToast.getTextOfLatestToast());
        CdcConnection dce = CdcConnection.last;
        // 115200 baud, 1 stop bit, no parity, 8 data bits; DTR and RTS on.
        assertArrayEquals(new byte[]{0, (byte) 0xC2, 1, 0, 0, 0, 8}, dce.lineCoding);
        assertEquals(3, dce.lineState);
        assertTrue(com.isConnected());
        assertEquals(0x1234, com.getDeviceVendorId());
        assertEquals(0x5678, com.getDeviceProductId());

        assertEquals(3, com.tx("abc".getBytes()));
        // tx clips the span to the array. Offset 8 with length 5 leaves only 89, so 2 bytes go
        // out; offset 4 with length 2 sends 45; a negative offset sends nothing and returns -1.
        // The pipe therefore holds abc, 89 and 45 in that order.
        assertEquals(2, com.tx("0123456789".getBytes(), 8, 5));
        assertEquals(2, com.tx("0123456789".getBytes(), 4, 2));
        assertEquals(-1, com.tx("0123456789".getBytes(), -1, 2));
        byte[] sent = new byte[7];
        new DataInputStream(dce.getOutgoingDataStream()).readFully(sent);
        assertEquals("abc8945", new String(sent));

        dce.writeIncomingData("hi".getBytes());
        byte[] rx = null;
        for (int i = 0; i < 200 && rx == null; i++) {
            Thread.sleep(10);
            rx = com.rx();
        }
        assertArrayEquals("hi".getBytes(), rx);
        dce.writeIncomingData("yo".getBytes());
        assertArrayEquals("yo".getBytes(), com.rxBlk());

        BlockingQueue<byte[]> heard = new LinkedBlockingQueue<>();
        // Once a callback is set, incoming data goes to it and rx stays null. The following
        // setRxCallback(null) returns -1, and the first callback keeps receiving.
        assertEquals(0, com.setRxCallback(heard::add));
        assertEquals(-1, com.setRxCallback(null));
        dce.writeIncomingData("ok".getBytes());
        assertArrayEquals("ok".getBytes(), heard.poll(2, TimeUnit.SECONDS));
        assertNull(com.rx());

        // disconnect only clears the flag; connectBlk takes up the bound service again.
        assertEquals(0, com.disconnect());
        assertFalse(com.isConnected());
        assertEquals(0, com.connectBlk(0));
        assertTrue(com.isConnected());

        // Removing the device and broadcasting the detach makes the service drop the port, so
        // isConnected turns false and tx fails.
        usb.removeUsbDevice(dev);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        ShadowLooper.idleMainLooper();
        assertEquals("USB disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(com.isConnected());
        assertEquals(-1, com.tx(new byte[]{1}));
        service.destroy();
    }

    @Test
    public void serviceReportsMissingUnsupportedAndLateDevices() {
        // With no device attached, create still sets the static SERVICE_CONNECTED flag and
        // broadcasts NO_USB. The port calls then fail with false, null and -1, and destroy clears
        // the flag.
        ServiceController<UsbService> service = Robolectric.buildService(UsbService.class).create();
        assertTrue(UsbService.SERVICE_CONNECTED);
        assertEquals("com.felhr.usbservice.NO_USB", lastBroadcast());
        UsbService s = service.get();
        assertFalse(s.isSerialPortConnected());
        assertFalse(s.write(null));
        assertNull(s.read(10));
        assertEquals(-1, s.getDeviceProductId());
        service.destroy();
        assertFalse(UsbService.SERVICE_CONNECTED);

        usb.addOrUpdateUsbDevice(device(1, false), true);
        service = Robolectric.buildService(UsbService.class).create();
        assertEquals("com.felhr.usbservice.USB_NOT_SUPPORTED", lastBroadcast());

        // A second device arrives without permission. After the attach broadcast the service waits
        // for the user's answer, so nothing is connected yet.
        usb.addOrUpdateUsbDevice(device(2, true), false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        ShadowLooper.idleMainLooper();
        assertFalse(service.get().isSerialPortConnected());
        // The user's answer comes back through the service's permission PendingIntent.
        Intent answer = new Intent("com.ralrero.lib.level2.usb.USB_PERMISSION");
        // putExtra changes the same Intent, so the later send carries true in place of false.
        app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        ShadowLooper.idleMainLooper();
        assertEquals("com.felhr.usbservice.USB_PERMISSION_NOT_GRANTED", lastBroadcast());
        app.sendBroadcast(answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        ShadowLooper.idleMainLooper();
        assertEquals("com.felhr.usbservice.USB_PERMISSION_GRANTED", lastBroadcast());
        // On grant the service opens the new device and reports its product id, 2.
        assertTrue(service.get().isSerialPortConnected());
        assertEquals(2, service.get().getDeviceProductId());
        service.destroy();
        assertFalse(service.get().isSerialPortConnected());
    }
}
