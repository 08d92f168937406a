package com.raldedor.android.stubs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Stand-in for Android's USB permission dialog, which Robolectric lacks: requestPermission keeps
 * the request, and answer() is the user's choice, sent back through the app's PendingIntent as
 * the system would.
 */
@Implements(UsbManager.class)
public class UsbPermissionDialog extends ShadowUsbManager {
    private static UsbDevice device;
    private static PendingIntent reply;

    @Implementation
    protected void requestPermission(UsbDevice requested, PendingIntent pendingIntent) {
        device = requested;
        reply = pendingIntent;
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
