/*
 * Control transfers return 0 without reaching the camera, and close does nothing. On Android these
 * calls go to the device and report the bytes moved or a negative failure.
 */
package com.raldedor.android.stubs;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a USB connection to a camera (Robolectric's own sends every bulk transfer, IN too,
 * to one outgoing pipe): bulk OUT goes to the camera, bulk IN reads what it answers.
 */
@Implements(UsbDeviceConnection.class)
public class CameraCable {
    PtpCamera camera;

    @Implementation
    protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
        return camera != null;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface usbInterface) {
        return true;
    }

    @Implementation
    protected boolean setConfiguration(UsbConfiguration configuration) {
        return true;
    }

    @Implementation
    protected int controlTransfer(int type, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        return 0;
    }

    @Implementation
    protected void close() {
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            camera.receive(buffer, offset, length);
            return length;
        }
        return camera.send(buffer, offset, length);
    }
}
