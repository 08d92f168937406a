package com.raldedor.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.raldedor.android.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

/**
 * Sets up the stand-ins and starts MainActivity as Android would; used by the start driver and
 * the tests alike.
 */
public final class Booth {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final WebView page;
    public final MainActivity.AndroidNativeBridge bridge;
    public final CanonEosCamera canon = new CanonEosCamera();
    public final SonyCamera sony = new SonyCamera();

    private Booth() {
        PageWebView.pushed.clear();
        UsbHost usb = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        usb.attach(canon);
        usb.attach(sony);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.AndroidNativeBridge) shadowOf(page)
                .getJavascriptInterface("AndroidNativeBridge");
    }

    public static Booth start() {
        return new Booth();
    }

    /** The user's answer in the USB permission dialog. */
    public boolean answerUsbPermission(boolean granted) throws Exception {
        UsbHost usb = Shadow.extract(activity.getSystemService(Context.USB_SERVICE));
        return usb.answer(activity, granted);
    }

    /** Runs what background work has posted to the UI thread, for up to millis. */
    public void idleFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
