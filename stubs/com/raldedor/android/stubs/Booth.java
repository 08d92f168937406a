/*
 * Each start clears the recorded page pushes and attaches both USB cameras. It then starts the
 * CCAPI camera, joins a loopback Wi-Fi network, starts the update server and prepares storage and
 * signing. Only after all that does it set up MainActivity, so the activity sees everything when
 * it is created. idleFor drains the main looper at least twice, with a 20 ms sleep between, even
 * for zero millis.
 */
package com.raldedor.android.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.raldedor.android.MainActivity;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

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
    public final CcapiCamera ccapi;
    public final UpdateServer update;

    private Booth() throws Exception {
        PageWebView.pushed.clear();
        UsbHost usb = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE));
        usb.attach(canon);
        usb.attach(sony);
        ccapi = CcapiCamera.start();
        joinWifi();
        update = UpdateServer.start();
        prepareDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (MainActivity.AndroidNativeBridge) shadowOf(page)
                .getJavascriptInterface("AndroidNativeBridge");
    }

    public static Booth start() throws Exception {
        return new Booth();
    }

    /** The tablet's Wi-Fi, on this machine's loopback interface, where the CCAPI camera is. */
    private static void joinWifi() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = ShadowNetwork.newInstance(1001);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("lo");
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED));
        shadowOf(connectivity).setNetworkCapabilities(wifi, capabilities);
        shadowOf(connectivity).setLinkProperties(wifi, link);
    }

    /**
     * The device as the update finds it: storage with room, the install permission refused, and
     * the installed app signed with the app's key.
     */
    private static void prepareDevice() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ShadowStatFs.registerStats(app.getFilesDir(), 1_000_000, 500_000, 500_000);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        installedSignedBy(certificate("signing.p12", "app"));
    }

    /** A certificate from one of the build's key stores under target/update. */
    public static Certificate certificate(String store, String alias) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/update/" + store)) {
            keys.load(input, "changeit".toCharArray());
        }
        return keys.getCertificate(alias);
    }

    public static void installedSignedBy(Certificate signer) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .signingInfo = ArchivePackageManager.signedBy(signer);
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
