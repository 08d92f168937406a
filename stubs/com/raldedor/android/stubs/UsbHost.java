package com.raldedor.android.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for the parts of Android's USB host that Robolectric lacks: the permission dialog
 * (requestPermission keeps the request, answer() is the user's choice, sent back through the
 * app's PendingIntent as the system would) and the cable from an opened device to its camera.
 */
@Implements(UsbManager.class)
public class UsbHost extends ShadowUsbManager {
    private static final Map<String, PtpCamera> cameras = new HashMap<>();
    private static UsbDevice device;
    private static PendingIntent reply;

    /** Plugs the camera in, without permission yet. */
    public void attach(PtpCamera camera) {
        cameras.put(camera.device.getDeviceName(), camera);
        addOrUpdateUsbDevice(camera.device, false);
    }

    @Implementation
    protected void requestPermission(UsbDevice requested, PendingIntent pendingIntent) {
        device = requested;
        reply = pendingIntent;
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice opened) {
        UsbDeviceConnection connection = super.openDevice(opened);
        ((CameraCable) Shadow.extract(connection)).camera = cameras.get(opened.getDeviceName());
        return connection;
    }

    /** Returns false when no request is open. */
    public boolean answer(Context context, boolean granted) throws PendingIntent.CanceledException {
        if (reply == null) return false;
        if (granted) grantPermission(device);
        Intent result = new Intent()
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted);
        PendingIntent open = reply;
        reply = null;
        open.send(context, 0, result);
        return true;
    }
}
