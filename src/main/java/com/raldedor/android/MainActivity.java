/*
 * Shows the booth page in a WebView and serves it through a JavaScript bridge. Each bridge call is
 * routed by its camera name to one of three camera controllers, or goes to the update controller.
 * Results that arrive later, namely USB permission answers and update status changes, are pushed
 * into the page by evaluating onCameraStatus or onUpdateStatus with a JSON argument. The resumed
 * flag is set in onResume and cleared in onPause, and the controllers read it through the
 * foreground supplier. Camera work that the activity starts on its own runs on one background
 * thread, so those jobs run one at a time in the order they were queued.
 */
package com.raldedor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Hosts the booth screen (a WebView on assets/index.html) and joins it to the camera controllers
 * and the app updater through AndroidNativeBridge. Every bridge method answers JSON text.
 */
public class MainActivity extends Activity {
    /**
     * Action of the broadcast that the USB permission PendingIntent sends back. The receiver
     * filters on it, and requestPermission sets this app's package on the intent so the broadcast
     * is delivered only here.
     */
    private static final String ACTION_USB_PERMISSION = "com.raldedor.android.USB_PERMISSION";

    /**
     * One worker thread. The connect after a granted permission, the S1 release on pause and the
     * disconnects on destroy all queue here and run in order, away from the UI thread.
     */
    private final ExecutorService background = Executors.newSingleThreadExecutor();
    /**
     * The foreground check that the controllers take: true between onResume and onPause.
     */
    private final BooleanSupplier foreground = () -> MainActivity.this.resumed;
    /**
     * Marked volatile because the UI thread writes it in onResume and onPause, while it is read
     * through foreground on the background thread and on the threads that run bridge calls.
     */
    private volatile boolean resumed;

    private WebView webView;
    private UsbManager usbManager;
    /**
     * All four controllers are built in onCreate, and the receiver and the bridge use them without
     * null checks.
     */
    private CanonCcapiController canonCcapi;
    private CanonPtpController canonUsb;
    private SonyPtpController sonyUsb;
    private AppUpdateController updater;

    /**
     * Answers the USB permission request: a granted device is connected off the UI thread, a
     * refusal clears the pending flag; either way the page gets the camera's status.
     */
    private final BroadcastReceiver usbPermissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device == null) return;
            // The vendor ID picks the controller: a device with Canon's ID goes to canonUsb, and
            // any other device is handled as Sony.
            boolean canon = device.getVendorId() == CanonPtpController.CANON_VENDOR_ID;
            String camera = canon ? "canon-usb" : "sony-usb";
            // A refusal, or a missing extra (which defaults to false), clears the pending flag and
            // reports the current status right here, because no device I/O is needed.
            if (!intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                if (canon) canonUsb.setPermissionPending(false);
                else sonyUsb.setPermissionPending(false);
                pushCameraStatus(camera, canon ? canonUsb.statusJson() : sonyUsb.statusJson());
                return;
            }
            // connect talks to the USB device, so it runs on the background thread;
            // pushCameraStatus then posts the page call back to the UI thread.
            background.execute(() -> pushCameraStatus(camera,
                    canon ? canonUsb.connect(device) : sonyUsb.connect(device)));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // JavaScript is switched on and the bridge is added before loadUrl, so the page can reach
        // AndroidNativeBridge from the first script it runs.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new AndroidNativeBridge(), "AndroidNativeBridge");
        setContentView(webView);
        webView.loadUrl("file:///android_asset/index.html");

        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        canonCcapi = new CanonCcapiController(this);
        canonUsb = new CanonPtpController(this);
        sonyUsb = new SonyPtpController(this);
        // Status changes go straight to the page as onUpdateStatus. Before an install, a dialog
        // that cannot be dismissed makes the operator choose between installing and postponing,
        // and each button runs the matching callback.
        updater = new AppUpdateController(this, new AppUpdateController.Listener() {
            @Override
            public void changed(JSONObject status) {
                callPage("onUpdateStatus", status);
            }

            @Override
            public void beforeInstall(Runnable install, Runnable postpone) {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Cài bản cập nhật")
                        .setMessage("Chỉ cài khi không có khách đang chụp. Ứng dụng sẽ đóng trong lúc cài.")
                        .setCancelable(false)
                        .setPositiveButton("Cài ngay", (dialog, which) -> install.run())
                        .setNegativeButton("Để sau", (dialog, which) -> postpone.run())
                        .show();
            }
        });
        // RECEIVER_NOT_EXPORTED stops other apps from sending this action to the receiver.
        registerReceiver(usbPermissionReceiver, new IntentFilter(ACTION_USB_PERMISSION),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // resumed is set before the updater runs, so the foreground check already reads true.
        // check(false) is the non-user check; AppUpdateTest shows that a resume soon after a check
        // sends no second request.
        resumed = true;
        updater.resume();
        updater.check(false);
    }

    /**
     * A held S1 is released on every camera as the app leaves the foreground.
     */
    @Override
    protected void onPause() {
        // Cleared first, so the foreground supplier already reads false when the queued release
        // runs.
        resumed = false;
        // Releasing S1 needs camera I/O, so it is queued on the background thread rather than
        // blocking onPause.
        background.execute(() -> {
            canonCcapi.setFocusEnabled(false, foreground);
            canonUsb.setFocusEnabled(false, foreground);
            sonyUsb.setFocusEnabled(false, foreground);
        });
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The installer that the updater starts returns here with INSTALL_REQUEST; results with
        // any other request code are not passed to the updater.
        if (requestCode == AppUpdateController.INSTALL_REQUEST) updater.installReturned();
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed first, so no late permission answer can start a connect while
        // teardown is under way.
        unregisterReceiver(usbPermissionReceiver);
        updater.close();
        // The disconnects are queued before shutdown. shutdown lets queued jobs finish but refuses
        // new ones, so the disconnects run after any pending pause job.
        background.execute(() -> {
            canonCcapi.disconnect();
            canonUsb.disconnect();
            sonyUsb.disconnect();
        });
        background.shutdown();
        super.onDestroy();
    }

    private void pushCameraStatus(String camera, JSONObject status) {
        try {
            // Tags the status with its camera name so the page knows which camera it belongs to.
            // If the put fails, the status is still sent without the tag.
            status.put("camera", camera);
        } catch (Exception ignored) { }
        // The receiver's background path calls this off the UI thread, and WebView calls must run
        // on the UI thread, so the page call is posted there.
        runOnUiThread(() -> callPage("onCameraStatus", status));
    }

    private void callPage(String function, JSONObject argument) {
        // JSONObject.toString gives a JSON literal, so the page runs a call such as
        // onCameraStatus({"connected":false,...,"camera":"sony-usb"}); once the activity is
        // destroyed, the call is dropped.
        if (!isDestroyed()) webView.evaluateJavascript(function + "(" + argument + ");", null);
    }

    /**
     * An empty frame becomes success true with an empty image string, so the page can tell "no
     * frame" apart from an error. Any other frame becomes a single-line Base64 data URL; for
     * example, 3 JPEG bytes give 4 Base64 characters after the prefix.
     */
    private static String image(byte[] jpeg) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", true);
            json.put("image", jpeg.length == 0 ? ""
                    : "data:image/jpeg;base64," + Base64.encodeToString(jpeg, Base64.NO_WRAP));
        } catch (Exception ignored) { }
        return json.toString();
    }

    /**
     * The failure shape shared by controller IOExceptions and unknown camera names: success false
     * plus the message.
     */
    private static String error(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", false);
            json.put("message", message);
        } catch (Exception ignored) { }
        return json.toString();
    }

    /**
     * The page's interface. camera is "canon-ccapi", "canon-usb" or "sony-usb".
     */
    public final class AndroidNativeBridge {
        /**
         * Only canon-ccapi uses transport, address, user and password; the USB cases look up their
         * device themselves and ignore these arguments.
         */
        @JavascriptInterface
        public String connectCamera(String camera, String transport, String address, String user,
                                    String password) {
            switch (camera) {
                case "canon-ccapi":
                    return canonCcapi.connect(transport, address, user, password).toString();
                case "canon-usb": {
                    // The device found here is passed to connect as it is. When connect reports
                    // permission_required, the system permission request is made and this call
                    // returns at once; the answer arrives later in usbPermissionReceiver, which
                    // pushes the new status to the page.
                    UsbDevice device = canonUsb.findCanonDevice();
                    JSONObject result = canonUsb.connect(device);
                    if (result.optBoolean("permission_required")) requestPermission(device);
                    return result.toString();
                }
                case "sony-usb": {
                    UsbDevice device = sonyUsb.findSonyDevice();
                    JSONObject result = sonyUsb.connect(device);
                    if (result.optBoolean("permission_required")) requestPermission(device);
                    return result.toString();
                }
                default:
                    return unknown(camera);
            }
        }

        @JavascriptInterface
        public String cameraStatus(String camera) {
            switch (camera) {
                case "canon-ccapi": return canonCcapi.statusJson().toString();
                case "canon-usb": return canonUsb.statusJson().toString();
                case "sony-usb": return sonyUsb.statusJson().toString();
                default: return unknown(camera);
            }
        }

        @JavascriptInterface
        public String disconnectCamera(String camera) {
            switch (camera) {
                case "canon-ccapi": return canonCcapi.disconnect().toString();
                case "canon-usb": return canonUsb.disconnect().toString();
                case "sony-usb": return sonyUsb.disconnect().toString();
                default: return unknown(camera);
            }
        }

        /**
         * true presses and holds S1 and false releases it, as the CCAPI test's button log shows;
         * the foreground supplier goes along with each call.
         */
        @JavascriptInterface
        public String setFocusHold(String camera, boolean enabled) {
            switch (camera) {
                case "canon-ccapi": return canonCcapi.setFocusEnabled(enabled, foreground).toString();
                case "canon-usb": return canonUsb.setFocusEnabled(enabled, foreground).toString();
                case "sony-usb": return sonyUsb.setFocusEnabled(enabled, foreground).toString();
                default: return unknown(camera);
            }
        }

        /**
         * An IOException from a controller, such as "not connected", becomes an error answer that
         * carries its message; AppStartTest expects that message for each camera before any
         * connect.
         */
        @JavascriptInterface
        public String liveView(String camera) {
            try {
                switch (camera) {
                    case "canon-ccapi": return image(canonCcapi.getLiveViewJpeg());
                    case "canon-usb": return image(canonUsb.getLiveViewJpeg());
                    case "sony-usb": return image(sonyUsb.getLiveViewJpeg());
                    default: return unknown(camera);
                }
            } catch (IOException failure) {
                return error(failure.getMessage());
            }
        }

        /**
         * holdFocus and the foreground supplier go to the chosen controller. Both an empty JPEG
         * and a full one come back through image.
         */
        @JavascriptInterface
        public String capture(String camera, boolean holdFocus) {
            try {
                switch (camera) {
                    case "canon-ccapi": return image(canonCcapi.captureJpeg(holdFocus, foreground));
                    case "canon-usb": return image(canonUsb.captureJpeg(holdFocus, foreground));
                    case "sony-usb": return image(sonyUsb.captureJpeg(holdFocus, foreground));
                    default: return unknown(camera);
                }
            } catch (IOException failure) {
                return error(failure.getMessage());
            }
        }

        @JavascriptInterface
        public String updateStatus() {
            return updater.status().toString();
        }

        @JavascriptInterface
        public String checkUpdate() {
            // true marks a check the user asked for. Like every update action here, it only starts
            // the work and answers the status at once; later changes reach the page through
            // onUpdateStatus.
            updater.check(true);
            return updater.status().toString();
        }

        @JavascriptInterface
        public String downloadUpdate() {
            updater.download();
            return updater.status().toString();
        }

        @JavascriptInterface
        public String cancelUpdate() {
            updater.cancel();
            return updater.status().toString();
        }

        @JavascriptInterface
        public String installUpdate() {
            // install goes through the listener's beforeInstall dialog. AppUpdateTest shows that
            // it then moves to permission or installing, or stays ready when postponed.
            updater.install();
            return updater.status().toString();
        }

        private void requestPermission(UsbDevice device) {
            // Request code 0 with an explicit package. FLAG_MUTABLE lets the system fill in the
            // device and the grant extras that onReceive reads.
            PendingIntent answer = PendingIntent.getBroadcast(MainActivity.this, 0,
                    new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()),
                    PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, answer);
        }

        private String unknown(String camera) {
            // Any camera name other than the three cases ends here as an error answer that names
            // the camera.
            return error("Không có máy ảnh " + camera + ".");
        }
    }
}
