// Stand-in for felhr's UsbSerial library (com.felhr.usbserial.UsbSerialInterface, vendored under this
// package and not served here): only the read callback that ComUsb and UsbService call.
package com.ralrero.lib.level2.usb.felhr.usbserial;

public interface UsbSerialInterface {
    interface UsbReadCallback {
        void onReceivedData(byte[] data);
    }
}
