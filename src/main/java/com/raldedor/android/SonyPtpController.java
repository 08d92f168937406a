/*
 * Controls a USB-attached Sony camera over PTP bulk transfers: it picks a device whose interface
 * has a bulk in/out pair, claims that interface, opens a session, and runs a three-phase
 * SDIO_Connect handshake with an extension-info query between phases two and three. After that it
 * sends S1/S2 button controls and reads objects at fixed handles to get live view frames and
 * captured JPEGs. Each operation goes through execute, which writes a command container and an
 * optional data container, then reads containers until a response arrives. Reads pass through
 * takeInboundBytes, which keeps surplus bytes from one bulk read for the next container. The
 * connect, disconnect, focus, live view and capture paths hold ioLock, so the transport fields,
 * transaction counter and inbound buffer are changed by one of them at a time.
 */
package com.raldedor.android;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

/**
 * Direct Sony PTP/USB camera control and capture.
 */
final class SonyPtpController {
    private static final String TAG = "SonyPtpController";
    /**
     * Preferred vendor when choosing a device; it is also the only vendor findSonyDevice can
     * return.
     */
    static final int SONY_VENDOR_ID = 0x054C;

    /**
     * Container type values written at header offset 4; execute reads the type to tell data
     * containers from the response that ends a transaction.
     */
    private static final int CONTAINER_COMMAND = 1;
    private static final int CONTAINER_DATA = 2;
    private static final int CONTAINER_RESPONSE = 3;
    private static final int RESPONSE_OK = 0x2001;
    private static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;
    /**
     * The three codes from here to 41 are what isRetryable accepts, and live view treats them as
     * having no frame yet.
     */
    private static final int RESPONSE_DEVICE_BUSY = 0x2019;
    private static final int RESPONSE_INVALID_OBJECT_HANDLE = 0x2009;
    private static final int RESPONSE_ACCESS_DENIED = 0x200F;

    private static final int OP_GET_DEVICE_INFO = 0x1001;
    private static final int OP_OPEN_SESSION = 0x1002;
    private static final int OP_CLOSE_SESSION = 0x1003;
    private static final int OP_GET_OBJECT_INFO = 0x1008;
    private static final int OP_GET_OBJECT = 0x1009;
    private static final int OP_SDIO_GET_EXT_DEVICE_INFO = 0x9202;
    private static final int OP_SDIO_CONNECT = 0x9201;
    private static final int OP_SDIO_CONTROL_DEVICE = 0x9207;

    /**
     * Control codes passed as the first parameter of SDIO_ControlDevice; the button action travels
     * in the data phase.
     */
    private static final int CONTROL_S1 = 0xD2C1;
    private static final int CONTROL_S2 = 0xD2C2;
    private static final int CONTROL_ONE_SHOT_PTP2 = 0xD2C7;
    private static final int CONTROL_S1_S2_PTP3 = 0xD2E6;
    /**
     * Sent as a two-byte little-endian body, so BUTTON_DOWN goes out as 02 00.
     */
    private static final int BUTTON_UP = 1;
    private static final int BUTTON_DOWN = 2;

    /**
     * Object handles passed as the single parameter of GetObjectInfo and GetObject; the live view
     * handle returns a frame and the capture handle returns the latest shot.
     */
    private static final long LIVE_VIEW_HANDLE = 0xFFFFC002L;
    private static final long CAPTURE_HANDLE = 0xFFFFC001L;
    /**
     * Size of every bulk read buffer and the largest piece writeFully sends per bulkTransfer call.
     */
    private static final int USB_BULK_CHUNK_BYTES = 16 * 1024;
    /**
     * Upper bound on a container's header length; readContainer rejects anything above 128 MiB
     * before allocating a payload.
     */
    private static final int MAX_CONTAINER_BYTES = 128 * 1024 * 1024;

    private final UsbManager usbManager;
    private final Object ioLock = new Object();

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface ptpInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private UsbEndpoint interruptIn;

    /**
     * Incremented by nextTransactionId before each command; openInterface, openSonySession and
     * resetPtpTransport set it back to 0, so the next command uses ID 1.
     */
    private int transactionId = 0;
    private boolean connected = false;
    /**
     * Reported as permission_required, and it makes failure show a waiting status instead of the
     * error text.
     */
    private boolean permissionPending = false;
    /**
     * First u16 of the extension info; sendButton adds a second parameter when it is at least 300,
     * and protocolLabel formats it.
     */
    private int protocolVersion = 0;
    /**
     * Control codes announced by the camera. An empty set counts as unknown, and supportsFocusHold
     * then assumes S1/S2 work.
     */
    private final Set<Integer> supportedControls = new HashSet<>();
    /**
     * Bytes read past the end of the last container, consumed from inboundOffset before any new
     * bulk read; cleared whenever the transport is reset.
     */
    private byte[] inboundBytes = new byte[0];
    private int inboundOffset = 0;
    /**
     * Used only to name the operation in transport error messages.
     */
    private int activeOperationCode = 0;
    /**
     * Signature of the newest capture object already seen or returned; a capture is accepted only
     * when its signature differs from this one.
     */
    private String lastCaptureObjectSignature = "";

    private String status = "Chưa kết nối Sony USB";
    private String lastError = "";
    /**
     * Maps half press to S1 and full press to S2, each as a down or up control; pressFull waits
     * 100 ms after S2 goes down before returning.
     */
    private final HalfPressShutter focusHold = new HalfPressShutter(new HalfPressShutter.Transport() {
        @Override public void pressHalf() throws IOException {
            sendButton(CONTROL_S1, BUTTON_DOWN);
        }
        @Override public void releaseHalf() throws IOException {
            sendButton(CONTROL_S1, BUTTON_UP);
        }
        @Override public void pressFull() throws IOException {
            sendButton(CONTROL_S2, BUTTON_DOWN);
            sleep(100);
        }
        @Override public void releaseFull() throws IOException {
            sendButton(CONTROL_S2, BUTTON_UP);
        }
    }, false);

    /**
     * Holds one transaction's outcome; data is set to an empty array when no data container
     * arrived, so callers can test its length without a null check.
     */
    private static final class PtpResult {
        final int responseCode;
        final byte[] data;

        PtpResult(int responseCode, byte[] data) {
            this.responseCode = responseCode;
            this.data = data == null ? new byte[0] : data;
        }
    }

    SonyPtpController(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * True only while connected and either no control list was parsed or the list holds both S1
     * and S2; for example, a parsed list with S1 but not S2 gives false.
     */
    private boolean supportsFocusHold() {
        return connected && (supportedControls.isEmpty()
            || (supportedControls.contains(CONTROL_S1) && supportedControls.contains(CONTROL_S2)));
    }

    /** Keeps S1 pressed until the caller explicitly releases it. */
    JSONObject setFocusEnabled(boolean enabled, BooleanSupplier isForeground) {
        // Enabling checks the foreground state first, then the connection and S1/S2 support;
        // disabling skips all checks and passes false straight to focusHold. Any IOException,
        // including one from focusHold, comes back as a failure JSON instead of being thrown.
        synchronized (ioLock) {
            try {
                if (enabled) {
                    if (!isForeground.getAsBoolean()) throw new IOException("App đang ở nền, không thể giữ S1.");
                    ensureConnected();
                    if (!supportsFocusHold()) {
                        throw new IOException("Máy Sony không công bố điều khiển S1/S2 qua kết nối hiện tại.");
                    }
                }
                focusHold.setEnabled(enabled);
                return statusJson(true, enabled
                    ? "Đang giữ S1 Sony. Hãy bật AF-C trên máy ảnh."
                    : "Đã nhả S1 Sony.");
            } catch (IOException error) {
                return statusJson(false, readableError(error));
            }
        }
    }

    /**
     * Returns the first listed device that both has a bulk in/out interface and the Sony vendor
     * ID. A non-Sony device stored in firstPtpCompatible fails the final vendor check, so the
     * result is either such a Sony device or null.
     */
    UsbDevice findSonyDevice() {
        UsbDevice firstPtpCompatible = null;
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (!hasPtpBulkInterface(candidate)) continue;
            if (candidate.getVendorId() == SONY_VENDOR_ID) return candidate;
            if (firstPtpCompatible == null) firstPtpCompatible = candidate;
        }
        return firstPtpCompatible != null &&
            firstPtpCompatible.getVendorId() == SONY_VENDOR_ID ? firstPtpCompatible : null;
    }

    boolean hasPermission(UsbDevice candidate) {
        return candidate != null && usbManager.hasPermission(candidate);
    }

    /**
     * Clearing the flag leaves status unchanged; only setting it writes the waiting message.
     */
    void setPermissionPending(boolean pending) {
        synchronized (ioLock) {
            permissionPending = pending;
            if (pending) status = "Chờ cấp quyền truy cập máy ảnh Sony";
        }
    }

    JSONObject connect(UsbDevice candidate) {
        synchronized (ioLock) {
            // Reset on every attempt, and set again below only when permission is still missing.
            permissionPending = false;
            if (candidate == null) return failure("Không tìm thấy máy ảnh Sony qua cáp USB.");
            if (!usbManager.hasPermission(candidate)) {
                permissionPending = true;
                return failure("Cần cấp quyền truy cập USB cho máy ảnh Sony.");
            }

            // Closes any earlier session first, keeping the status text because this call sets its
            // own.
            disconnectLocked(false);
            status = "Đang mở phiên Sony PTP...";
            lastError = "";
            // Stored before the interface search so that a failure JSON still reports the model
            // and the vendor and product IDs.
            device = candidate;
            List<EndpointSelection> selections = endpointSelections(candidate);
            if (selections.isEmpty()) {
                return failure("Thiết bị Sony không cung cấp giao diện PTP/MTP USB phù hợp. Hãy đặt USB Connection Mode thành PC Remote.");
            }

            String lastOpenError = "Không mở được giao diện USB Sony.";
            // Tries the candidates in the order endpointSelections sorted them, still-image class
            // first; the first one whose handshake completes wins.
            for (EndpointSelection selection : selections) {
                try {
                    openInterface(candidate, selection);
                    openSonySession();
                    connected = true;
                    status = "Đã kết nối Sony USB PTP " + protocolLabel();
                    try {
                        // The live view object info is queried once with a 2.5 s timeout and its
                        // result is discarded.
                        execute(OP_GET_OBJECT_INFO, new long[] { LIVE_VIEW_HANDLE }, null, 2500);
                    } catch (Exception ignored) { /* A failed live view query does not abort the connection. */ }
                    // Records whatever object is already at the capture handle, so captureJpeg
                    // does not return an older image as a new shot.
                    primeCaptureObjectSignature();
                    return statusJson(true, "Kết nối máy ảnh Sony thành công.");
                } catch (Exception error) {
                    // Only the error from the last tried interface appears in the message returned
                    // below.
                    lastOpenError = readableError(error);
                    disconnectLocked(false);
                    device = candidate;
                }
            }
            return failure(lastOpenError + " Kiểm tra cáp dữ liệu/OTG và đặt USB Connection Mode của máy ảnh thành PC Remote.");
        }
    }

    /**
     * Opens the device, applies configuration 0 when there is one, and claims the interface. The
     * controller's connection and endpoint fields are filled in only after the claim succeeds.
     */
    private void openInterface(UsbDevice candidate, EndpointSelection selection) throws IOException {
        UsbDeviceConnection opened = usbManager.openDevice(candidate);
        if (opened == null) throw new IOException("Android không mở được thiết bị USB Sony.");

        // Apply the default USB configuration before claiming the PTP interface.
        if (candidate.getConfigurationCount() > 0) {
            boolean configured = false;
            try {
                // Errors here are only logged; the claim below goes ahead whether or not the
                // configuration was applied.
                configured = opened.setConfiguration(candidate.getConfiguration(0));
            } catch (Exception configurationError) {
                Log.w(TAG, "Could not apply Sony USB configuration", configurationError);
            }
            Log.d(TAG, "Sony USB configuration applied=" + configured);
        }

        // The true argument lets Android detach a kernel driver that holds the interface; without
        // it the claim can fail on an interface already in use.
        if (!opened.claimInterface(selection.usbInterface, true)) {
            // Closed here because connection has not been assigned yet, so disconnectLocked would
            // not close it.
            opened.close();
            throw new IOException("Không chiếm được USB interface " + selection.usbInterface.getId() + ".");
        }

        connection = opened;
        ptpInterface = selection.usbInterface;
        bulkIn = selection.bulkIn;
        bulkOut = selection.bulkOut;
        interruptIn = selection.interruptIn;
        // Per-connection state starts fresh, so IDs, control support, buffered bytes and the
        // capture signature from an older camera or interface do not carry over.
        transactionId = 0;
        supportedControls.clear();
        inboundBytes = new byte[0];
        inboundOffset = 0;
        lastCaptureObjectSignature = "";
        Log.d(TAG, String.format(Locale.ROOT,
            "Claimed interface=%d class=%d bulkIn=0x%02X bulkOut=0x%02X",
            selection.usbInterface.getId(), selection.usbInterface.getInterfaceClass(),
            selection.bulkIn.getAddress(), selection.bulkOut.getAddress()));
    }

    /**
     * The order matters: OpenSession, Connect phases 1 and 2, the extension info query, then
     * Connect phase 3. Any non-OK response throws, and connect then moves on to the next
     * interface.
     */
    private void openSonySession() throws IOException {
        transactionId = 0;
        inboundBytes = new byte[0];
        inboundOffset = 0;
        // Short pause after claiming the interface before opening the session.
        sleep(500);

        openSessionWithRecovery();

        PtpResult connect = execute(OP_SDIO_CONNECT, new long[] { 1, 0, 0 }, null, 5000);
        requireOk(connect, "SDIO_Connect phase 1");
        connect = execute(OP_SDIO_CONNECT, new long[] { 2, 0, 0 }, null, 5000);
        requireOk(connect, "SDIO_Connect phase 2");

        // The query is first made with the single parameter 200. If that does not give OK with at
        // least 2 bytes, it is repeated with parameters 300 and 1.
        PtpResult extension = getExtensionInfo(200, 0);
        if (extension.responseCode != RESPONSE_OK || extension.data.length < 2) {
            extension = getExtensionInfo(300, 1);
        }
        requireOk(extension, "SDIO_GetExtDeviceInfo");
        // At least two bytes are needed because parseExtensionInfo reads the version as a u16 at
        // offset 0.
        if (extension.data.length < 2) throw new IOException("Máy ảnh không trả về phiên bản Sony Camera Control PTP.");
        parseExtensionInfo(extension.data);

        connect = execute(OP_SDIO_CONNECT, new long[] { 3, 0, 0 }, null, 5000);
        requireOk(connect, "SDIO_Connect phase 3");
    }

    /**
     * Makes up to five OpenSession attempts. Before each retry it clears both bulk endpoint halts,
     * drains the inbound pipe and waits 500 ms. After a non-OK response or a transport error it
     * sends CloseSession and ignores that result.
     */
    private void openSessionWithRecovery() throws IOException {
        PtpResult result = null;
        IOException lastFailure = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            if (attempt > 0) {
                clearEndpointHalt(bulkIn);
                clearEndpointHalt(bulkOut);
                drainInboundPipe();
                sleep(500);
            }
            try {
                result = execute(OP_OPEN_SESSION, new long[] { 1 }, null, 5000);
                Log.d(TAG, String.format(Locale.ROOT,
                    "OpenSession attempt=%d response=0x%04X", attempt + 1, result.responseCode));
                if (result.responseCode == RESPONSE_OK) return;
                if (result.responseCode == RESPONSE_SESSION_ALREADY_OPEN) {
                    Log.d(TAG, "Sony reports an old PTP session; closing it before retry");
                }
                try { execute(OP_CLOSE_SESSION, null, null, 1800); } catch (Exception ignore) { }
            } catch (IOException error) {
                lastFailure = error;
                Log.w(TAG, "OpenSession attempt " + (attempt + 1) + " failed: " + error.getMessage());
                try { execute(OP_CLOSE_SESSION, null, null, 1800); } catch (Exception ignore) { }
            }
        }
        // Holds the most recent response received, even when a later attempt failed at the
        // transport level, so the thrown error names that response code.
        if (result != null) requireOk(result, "OpenSession");
        throw lastFailure == null
            ? new IOException("Không thể mở phiên Sony PTP sau 5 lần thử.") : lastFailure;
    }

    /**
     * Discards up to six 16 KiB reads with a 100 ms timeout each and stops at the first empty or
     * failed read. It then drops buffered leftovers so the next container header starts on fresh
     * bytes.
     */
    private void drainInboundPipe() {
        if (connection == null || bulkIn == null) return;
        byte[] buffer = new byte[USB_BULK_CHUNK_BYTES];
        int discarded = 0;
        for (int read = 0; read < 6; read++) {
            try {
                int count = connection.bulkTransfer(bulkIn, buffer, buffer.length, 100);
                if (count <= 0) break;
                discarded += count;
            } catch (Exception ignored) {
                break;
            }
        }
        inboundBytes = new byte[0];
        inboundOffset = 0;
        if (discarded > 0) Log.d(TAG, "Drained stale Sony PTP bytes=" + discarded);
    }

    /**
     * Passes true so the status text and last error return to the not-connected state.
     */
    JSONObject disconnect() {
        synchronized (ioLock) {
            disconnectLocked(true);
            return statusJson(true, "Đã ngắt kết nối máy ảnh Sony.");
        }
    }

    /**
     * Reads the current fields without taking ioLock and reports the status text as the message.
     */
    JSONObject statusJson() {
        return statusJson(true, status);
    }

    byte[] getLiveViewJpeg() throws IOException {
        synchronized (ioLock) {
            ensureConnected();
            PtpResult result = execute(OP_GET_OBJECT, new long[] { LIVE_VIEW_HANDLE }, null, 3000);
            // These three responses mean no frame is available, and they come back as an empty
            // array rather than an exception; callers must treat an empty result as a skipped
            // frame.
            if (result.responseCode == RESPONSE_ACCESS_DENIED ||
                result.responseCode == RESPONSE_DEVICE_BUSY ||
                result.responseCode == RESPONSE_INVALID_OBJECT_HANDLE) {
                // No frame available right now.
                return new byte[0];
            }
            requireOk(result, "GetObject Live View");
            return extractJpegFromLiveView(result.data);
        }
    }

    /**
     * Takes a one-shot capture with no held focus and no background check.
     */
    byte[] captureJpeg() throws IOException {
        return captureJpeg(false);
    }

    byte[] captureJpeg(boolean holdCurrentFocus) throws IOException {
        return captureJpeg(holdCurrentFocus, () -> true);
    }

    /**
     * Fires the shutter, then polls the capture handle for up to about 3 s until an object appears
     * whose signature differs from the baseline and the last accepted shot. That object is
     * downloaded and returned as JPEG bytes. Retryable responses keep the loop going; other error
     * responses throw.
     */
    byte[] captureJpeg(boolean holdCurrentFocus,
                       BooleanSupplier isForeground) throws IOException {
        synchronized (ioLock) {
            ensureConnected();
            String baseline = lastCaptureObjectSignature;
            // With nothing primed, the current object is read now with an 800 ms timeout. A
            // retryable response leaves the baseline empty, and then any new signature counts as a
            // new shot.
            if (baseline.isEmpty()) baseline = readCaptureObjectSignature(800);
            Log.d(TAG, "Capture baseline signature=" + baseline);
            // The foreground check applies only to the held-focus path, and it disables the hold
            // before failing so S1 is not left pressed.
            if (holdCurrentFocus && !isForeground.getAsBoolean()) {
                focusHold.setEnabled(false);
                throw new IOException("App đã xuống nền, đã hủy chụp AF-C và nhả S1.");
            }

            // With focus hold, S1 stays pressed and the held shutter fires;
            // otherwise S1 and S2 are pressed and released as a one-shot.
            if (holdCurrentFocus) {
                focusHold.fire();
            } else {
                focusHold.setEnabled(false);
                try {
                    sendButton(CONTROL_S1, BUTTON_DOWN);
                    sleep(100);
                    sendButton(CONTROL_S2, BUTTON_DOWN);
                    sleep(100);
                } finally {
                    try {
                        sendButton(CONTROL_S2, BUTTON_UP);
                    } finally {
                        sendButton(CONTROL_S1, BUTTON_UP);
                    }
                }
            }

            // Brief pause before polling for the new capture object.
            sleep(150);
            // The deadline is checked only between polls, and each GetObjectInfo may take up to
            // its 3 s timeout, so the total wait can exceed 3 s.
            long deadline = System.currentTimeMillis() + 3000;
            while (System.currentTimeMillis() < deadline) {
                PtpResult info = execute(OP_GET_OBJECT_INFO, new long[] { CAPTURE_HANDLE }, null, 3000);
                if (info.responseCode == RESPONSE_OK && info.data.length >= 12) {
                    String signature = captureObjectSignature(info.data);
                    // An unchanged signature means the camera still shows the previous object, so
                    // the loop waits 250 ms and asks again.
                    if (signature.isEmpty() || signature.equals(baseline) || signature.equals(lastCaptureObjectSignature)) {
                        sleep(250);
                        continue;
                    }
                    // In the PTP ObjectInfo dataset the object format is the u16 at offset 4 and
                    // the compressed size is the u32 at offset 8.
                    int format = readU16(info.data, 4);
                    long compressedSize = readU32(info.data, 8);
                    // Objects reported under 64 KiB are treated as not ready yet and polled again.
                    if (compressedSize < 65536) {
                        sleep(250);
                        continue;
                    }
                    PtpResult download = execute(OP_GET_OBJECT, new long[] { CAPTURE_HANDLE }, null, 30000);
                    if (download.responseCode == RESPONSE_OK && download.data.length > 0) {
                        // Here compressedSize is at least 65536, so the minimum is 65536. A
                        // download of 2,000,000 reported bytes that returns only 40,000 bytes is
                        // retried.
                        if (download.data.length < Math.min(compressedSize, 65536)) {
                            sleep(250);
                            continue;
                        }
                        boolean standardRgbJpeg = format == 0x0000 || format == 0x3801 || format == 0x3808;
                        // A format outside the three accepted codes fails at once instead of being
                        // retried, because polling again would return the same object.
                        if (!standardRgbJpeg) {
                            throw new IOException("Ảnh nhận từ Sony không phải JPEG. Hãy đặt File Format của máy ảnh thành JPEG hoặc RAW+JPEG.");
                        }
                        byte[] jpeg = extractJpeg(download.data);
                        // Stored only after extraction succeeds, so a failed extraction does not
                        // mark the object as already seen.
                        lastCaptureObjectSignature = signature;
                        Log.d(TAG, "Accepted new capture signature=" + signature + " bytes=" + jpeg.length);
                        return jpeg;
                    }
                    // A retryable download response falls through to the 180 ms pause and another
                    // poll.
                    if (!isRetryable(download.responseCode)) requireOk(download, "GetObject ảnh chụp");
                } else if (!isRetryable(info.responseCode)) {
                    requireOk(info, "GetObjectInfo ảnh chụp");
                }
                sleep(180);
            }
            // Reached after the polling window ends with no new object of 64 KiB or more accepted.
            throw new IOException("Máy ảnh chưa lấy nét được. Vui lòng giữ yên và thử chụp lại.");
        }
    }

    /**
     * Errors are only logged, so an empty or unreadable capture handle does not fail the
     * connection.
     */
    private void primeCaptureObjectSignature() {
        try {
            String signature = readCaptureObjectSignature(1800);
            if (!signature.isEmpty()) {
                lastCaptureObjectSignature = signature;
                Log.d(TAG, "Primed existing capture signature=" + signature);
            }
        } catch (Exception error) {
            Log.d(TAG, "Capture buffer is empty while connecting: " + readableError(error));
        }
    }

    /**
     * Returns an empty string for retryable responses and for an OK response with fewer than 12
     * bytes; any other non-OK response throws through requireOk.
     */
    private String readCaptureObjectSignature(int timeoutMs) throws IOException {
        PtpResult info = execute(OP_GET_OBJECT_INFO, new long[] { CAPTURE_HANDLE }, null, timeoutMs);
        if (info.responseCode == RESPONSE_OK && info.data.length >= 12) {
            return captureObjectSignature(info.data);
        }
        if (isRetryable(info.responseCode)) return "";
        requireOk(info, "GetObjectInfo ảnh chụp");
        return "";
    }

    /**
     * Combines the dataset length with the unsigned hash of all its bytes. A 180-byte dataset
     * hashing to -5 gives "180:4294967291", so any change in the object info bytes changes the
     * signature.
     */
    private String captureObjectSignature(byte[] objectInfo) {
        if (objectInfo == null || objectInfo.length < 12) return "";
        return objectInfo.length + ":" + Integer.toUnsignedString(Arrays.hashCode(objectInfo));
    }

    /**
     * Makes up to ten attempts 300 ms apart and stops at the first OK with data. Otherwise it
     * returns the last response, which openSonySession then checks.
     */
    private PtpResult getExtensionInfo(int primaryCode, int subCode) throws IOException {
        PtpResult result = null;
        for (int attempt = 0; attempt < 10; attempt++) {
            // A subCode of 0 sends a single parameter, and any other value sends two.
            long[] params = subCode == 0 ? new long[] { primaryCode } : new long[] { primaryCode, subCode };
            result = execute(OP_SDIO_GET_EXT_DEVICE_INFO, params, null, 5000);
            if (result.responseCode == RESPONSE_OK && result.data.length > 0) return result;
            sleep(300);
        }
        return result == null ? new PtpResult(0, new byte[0]) : result;
    }

    /**
     * Reads a u16 version at offset 0 and a u32 count at offset 2, skips count u16 entries, then
     * reads a u32 function count followed by that many u16 control codes. Any bounds failure
     * returns early with the set empty, and supportsFocusHold then treats S1/S2 as available.
     */
    private void parseExtensionInfo(byte[] data) {
        supportedControls.clear();
        protocolVersion = readU16(data, 0);
        int offset = 6;
        if (offset > data.length) return;
        long modes = readU32(data, 2);
        // With 20 bytes and modes = 2, the 4 skipped bytes fit in the 14 bytes after offset 6, so
        // offset becomes 10.
        if (modes < 0 || modes * 2L > data.length - offset) return;
        offset += (int) (modes * 2L);
        if (offset + 4 > data.length) return;
        long functions = readU32(data, offset);
        offset += 4;
        // Continuing that case, the function list starts at 14 and at most (20 - 14) / 2 = 3 codes
        // fit, so a count of 4 leaves the set empty.
        if (functions < 0 || functions > (data.length - offset) / 2L) return;
        for (int i = 0; i < functions; i++) {
            supportedControls.add(readU16(data, offset));
            offset += 2;
        }
    }

    /**
     * Sends one SDIO_ControlDevice with the action as a two-byte data phase and throws unless the
     * camera answers OK.
     */
    private void sendButton(int controlCode, int action) throws IOException {
        byte[] body = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
            .putShort((short) action).array();
        PtpResult result = execute(
            OP_SDIO_CONTROL_DEVICE,
            protocolVersion >= 300
                ? new long[] { controlCode, 0x0001 }
                : new long[] { controlCode },
            body,
            5000);
        requireOk(result, String.format(Locale.ROOT, "SDIO_ControlDevice 0x%04X", controlCode));
    }

    /**
     * Runs one PTP transaction: a command container, an optional data container with the same ID,
     * then up to four inbound containers. The last data payload is kept and returned with the
     * response code.
     */
    private PtpResult execute(int operationCode, long[] params, byte[] outgoingData, int timeoutMs)
        throws IOException {
        if (connection == null || bulkIn == null || bulkOut == null) {
            throw new IOException("Kết nối USB Sony chưa sẵn sàng.");
        }
        activeOperationCode = operationCode;
        int id = nextTransactionId();
        // Parameters beyond five are dropped, because the command container holds at most five.
        int parameterCount = params == null ? 0 : Math.min(params.length, 5);
        // The layout is a u32 total length, u16 type, u16 code, u32 transaction ID, then one u32
        // per parameter, all little-endian; OpenSession with one parameter is 12 + 4 = 16 bytes.
        ByteBuffer command = ByteBuffer.allocate(12 + parameterCount * 4).order(ByteOrder.LITTLE_ENDIAN);
        command.putInt(command.capacity());
        command.putShort((short) CONTAINER_COMMAND);
        command.putShort((short) operationCode);
        command.putInt(id);
        // Only the low 32 bits of each parameter are sent, which keeps unsigned values such as
        // 0xFFFFC002L intact on the wire.
        for (int i = 0; i < parameterCount; i++) command.putInt((int) params[i]);
        writeFully(command.array(), timeoutMs);

        if (outgoingData != null) {
            ByteBuffer data = ByteBuffer.allocate(12 + outgoingData.length).order(ByteOrder.LITTLE_ENDIAN);
            data.putInt(data.capacity());
            data.putShort((short) CONTAINER_DATA);
            data.putShort((short) operationCode);
            data.putInt(id);
            data.put(outgoingData);
            writeFully(data.array(), timeoutMs);
        }

        byte[] payload = new byte[0];
        // Containers of any other type are skipped but still use up one of the four reads; a fifth
        // container is never read.
        for (int packet = 0; packet < 4; packet++) {
            PtpContainer container = readContainer(timeoutMs);
            // A mismatched ID aborts the call, and the rest of that container stream stays in the
            // pipe for the next read.
            if (container.transactionId != id) {
                throw new IOException("Sai Transaction ID trong phản hồi PTP.");
            }
            if (container.type == CONTAINER_DATA) {
                payload = container.payload;
            } else if (container.type == CONTAINER_RESPONSE) {
                return new PtpResult(container.code, payload);
            }
        }
        throw new IOException("Không nhận được gói Response từ máy ảnh Sony.");
    }

    /**
     * Reads a 12-byte header and then exactly length - 12 payload bytes. Bytes past the container
     * stay in the inbound buffer for the next call.
     */
    private PtpContainer readContainer(int timeoutMs) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(takeInboundBytes(12, timeoutMs)).order(ByteOrder.LITTLE_ENDIAN);
        long length = Integer.toUnsignedLong(header.getInt());
        int type = Short.toUnsignedInt(header.getShort());
        int code = Short.toUnsignedInt(header.getShort());
        int id = header.getInt();
        if (length < 12 || length > MAX_CONTAINER_BYTES) {
            throw new IOException("Kích thước gói PTP không hợp lệ: " + length);
        }
        // The int cast is exact because length has already been capped at 128 MiB.
        byte[] payload = length == 12 ? new byte[0] : takeInboundBytes((int) length - 12, timeoutMs);
        return new PtpContainer(type, code, id, payload);
    }

    /**
     * IDs run from 1 to 0x0FFFFFFF and then wrap back to 1; 0 is never produced.
     */
    private int nextTransactionId() {
        transactionId++;
        if (transactionId <= 0 || transactionId > 0x0FFFFFFF) transactionId = 1;
        return transactionId;
    }

    /**
     * Sends data in pieces of at most 16 KiB; a 40,000-byte write goes out as 16384, 16384 and
     * 7232. A short write advances the offset by the count actually written.
     */
    private void writeFully(byte[] data, int timeoutMs) throws IOException {
        int offset = 0;
        while (offset < data.length) {
            int chunkSize = Math.min(USB_BULK_CHUNK_BYTES, data.length - offset);
            // A payload that fits in one piece is sent from the caller's array; larger payloads
            // are copied piece by piece into a new buffer.
            byte[] buffer = offset == 0 && chunkSize == data.length
                ? data : new byte[chunkSize];
            if (buffer != data) {
                System.arraycopy(data, offset, buffer, 0, chunkSize);
            }
            int written = connection.bulkTransfer(bulkOut, buffer, chunkSize, timeoutMs);
            if (written <= 0) {
                // Clear a possible endpoint stall and retry once.
                clearEndpointHalt(bulkOut);
                written = connection.bulkTransfer(bulkOut, buffer, chunkSize, timeoutMs);
            }
            if (written <= 0) {
                throw new IOException(String.format(Locale.ROOT,
                    "Không gửi được lệnh PTP 0x%04X qua USB interface %d, endpoint 0x%02X "
                        + "(kết quả %d).",
                    activeOperationCode,
                    ptpInterface == null ? -1 : ptpInterface.getId(),
                    bulkOut == null ? 0 : bulkOut.getAddress(),
                    written));
            }
            offset += written;
        }
    }

    /**
     * Fills the request from leftover bytes first, then from 16 KiB bulk reads. Surplus from the
     * final read is kept, so asking for 12 bytes after a 512-byte read leaves 500 bytes buffered.
     */
    private byte[] takeInboundBytes(int byteCount, int timeoutMs) throws IOException {
        byte[] output = new byte[byteCount];
        int outputOffset = 0;
        int available = inboundBytes.length - inboundOffset;
        if (available > 0) {
            int copied = Math.min(byteCount, available);
            System.arraycopy(inboundBytes, inboundOffset, output, 0, copied);
            inboundOffset += copied;
            outputOffset += copied;
            if (inboundOffset >= inboundBytes.length) {
                inboundBytes = new byte[0];
                inboundOffset = 0;
            }
        }
        int retries = 0;
        while (outputOffset < byteCount) {
            byte[] chunk = new byte[USB_BULK_CHUNK_BYTES];
            int received = connection.bulkTransfer(bulkIn, chunk, chunk.length, timeoutMs);
            // Zero-length reads are retried up to eight times before they count as a failure.
            if (received == 0 && ++retries <= 8) continue;
            if (received < 0 || retries > 8) {
                // The halt is cleared and the read retried only when nothing of this request has
                // arrived yet; once partial data is in, a failure throws directly.
                if (outputOffset == 0) {
                    clearEndpointHalt(bulkIn);
                    received = connection.bulkTransfer(bulkIn, chunk, chunk.length, timeoutMs);
                }
            }
            if (received <= 0) {
                throw new IOException(String.format(Locale.ROOT,
                    "Máy ảnh không phản hồi lệnh PTP 0x%04X trên interface %d, endpoint 0x%02X "
                        + "(kết quả %d).",
                    activeOperationCode,
                    ptpInterface == null ? -1 : ptpInterface.getId(),
                    bulkIn == null ? 0 : bulkIn.getAddress(),
                    received));
            }
            int toCopy = Math.min(byteCount - outputOffset, received);
            System.arraycopy(chunk, 0, output, outputOffset, toCopy);
            outputOffset += toCopy;
            // Surplus can exist only on the read that completes the request, so this overwrites a
            // buffer that is already empty.
            if (received > toCopy) {
                inboundBytes = Arrays.copyOfRange(chunk, toCopy, received);
                inboundOffset = 0;
            }
        }
        return output;
    }

    /**
     * Clears bulk-endpoint stalls, discards stale PTP bytes and resets the
     * transaction counter.
     */
    private void resetPtpTransport() throws IOException {
        if (connection == null) return;
        clearEndpointHalt(bulkOut);
        clearEndpointHalt(bulkIn);
        byte[] discard = new byte[4096];
        int discarded = 0;
        // Counts reads, not bytes: at most 16 reads of 4 KiB at 120 ms each, stopping at the first
        // empty or failed read.
        while (discarded < 16) {
            try {
                int count = connection.bulkTransfer(bulkIn, discard, discard.length, 120);
                if (count <= 0) break;
                discarded++;
            } catch (Exception ignored) {
                break;
            }
        }
        inboundBytes = new byte[0];
        inboundOffset = 0;
        transactionId = 0;
        sleep(250);
    }

    private void clearEndpointHalt(UsbEndpoint endpoint) {
        if (connection == null || endpoint == null) return;
        try {
            connection.controlTransfer(
                0x02, // standard request, host-to-device, endpoint recipient
                0x01, // CLEAR_FEATURE
                0,    // ENDPOINT_HALT
                endpoint.getAddress(),
                null,
                0,
                1000);
        } catch (Exception ignored) { /* Best-effort stall recovery. */ }
    }

    /**
     * When the first 8 bytes give an in-range offset and a nonzero length, only that slice is
     * searched for the JPEG. With offset 136, length 50,000 and a 50,200-byte response, bytes 136
     * to 50,135 are used; otherwise the whole response is scanned.
     */
    private byte[] extractJpegFromLiveView(byte[] response) throws IOException {
        if (response.length >= 8) {
            long offset = readU32(response, 0);
            long length = readU32(response, 4);
            if (length > 0 && offset >= 0 && offset + length <= response.length) {
                byte[] jpeg = new byte[(int) length];
                System.arraycopy(response, (int) offset, jpeg, 0, jpeg.length);
                return extractJpeg(jpeg);
            }
        }
        return extractJpeg(response);
    }

    /**
     * Cuts from the first FF D8 to the end of the last FF D9 at or after it, so trailing bytes are
     * dropped. Without an end marker the output runs to the end of the data; with no start marker
     * it throws.
     */
    private byte[] extractJpeg(byte[] data) throws IOException {
        int start = -1;
        for (int i = 0; i + 1 < data.length; i++) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD8) {
                start = i;
                break;
            }
        }
        if (start < 0) throw new IOException("Dữ liệu Sony nhận được không chứa ảnh JPEG.");
        int end = -1;
        for (int i = data.length - 2; i >= start; i--) {
            if ((data[i] & 0xFF) == 0xFF && (data[i + 1] & 0xFF) == 0xD9) {
                end = i + 2;
                break;
            }
        }
        byte[] output = new byte[(end < 0 ? data.length : end) - start];
        System.arraycopy(data, start, output, 0, output.length);
        return output;
    }

    private void ensureConnected() throws IOException {
        if (!connected || connection == null) throw new IOException("Máy ảnh Sony USB chưa kết nối.");
    }

    /**
     * A null result reports code 0, which responseName formats as 0x0000.
     */
    private void requireOk(PtpResult result, String operation) throws IOException {
        if (result == null || result.responseCode != RESPONSE_OK) {
            int code = result == null ? 0 : result.responseCode;
            throw new IOException(operation + " thất bại (PTP " + responseName(code) + ").");
        }
    }

    private String responseName(int code) {
        switch (code) {
            case RESPONSE_OK: return "OK";
            case 0x2002: return "GeneralError 0x2002";
            case 0x2005: return "OperationNotSupported 0x2005";
            case RESPONSE_ACCESS_DENIED: return "AccessDenied 0x200F";
            case RESPONSE_DEVICE_BUSY: return "DeviceBusy 0x2019";
            case RESPONSE_INVALID_OBJECT_HANDLE: return "InvalidObjectHandle 0x2009";
            case RESPONSE_SESSION_ALREADY_OPEN: return "SessionAlreadyOpen 0x201E";
            case 0xA101: return "AuthenticationFailed 0xA101";
            default: return String.format(Locale.ROOT, "0x%04X", code);
        }
    }

    /**
     * Stops the focus hold while the connection is still open, so any release it sends can reach
     * the camera. It then sends a best-effort CloseSession, releases and closes the connection,
     * and clears the transport fields. The device reference is kept, so statusJson still reports
     * the model and IDs.
     */
    private void disconnectLocked(boolean clearStatus) {
        try { focusHold.setEnabled(false); } catch (Exception ignored) { }
        connected = false;
        if (connection != null) {
            try {
                if (bulkIn != null && bulkOut != null) execute(OP_CLOSE_SESSION, null, null, 1500);
            } catch (Exception ignored) { }
            try {
                if (ptpInterface != null) connection.releaseInterface(ptpInterface);
            } catch (Exception ignored) { }
            connection.close();
        }
        connection = null;
        focusHold.disconnected();
        ptpInterface = null;
        bulkIn = null;
        bulkOut = null;
        interruptIn = null;
        supportedControls.clear();
        protocolVersion = 0;
        inboundBytes = new byte[0];
        inboundOffset = 0;
        if (clearStatus) {
            status = "Chưa kết nối Sony USB";
            lastError = "";
        }
    }

    /**
     * A device qualifies when at least one of its interfaces has both a bulk IN and a bulk OUT
     * endpoint.
     */
    private boolean hasPtpBulkInterface(UsbDevice candidate) {
        return !endpointSelections(candidate).isEmpty();
    }

    /**
     * Builds one selection for each interface that has a bulk IN and a bulk OUT endpoint. If an
     * interface has several of one kind, the last listed is used; an interrupt IN endpoint is
     * optional.
     */
    private List<EndpointSelection> endpointSelections(UsbDevice candidate) {
        List<EndpointSelection> selections = new ArrayList<>();
        for (int usbInterfaceIndex = 0; usbInterfaceIndex < candidate.getInterfaceCount();
            usbInterfaceIndex++) {
            UsbInterface usbInterface = candidate.getInterface(usbInterfaceIndex);
            UsbEndpoint input = null;
            UsbEndpoint output = null;
            UsbEndpoint interrupt = null;
            for (int endpointIndex = 0; endpointIndex < usbInterface.getEndpointCount();
                endpointIndex++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(endpointIndex);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        input = endpoint;
                    } else {
                        output = endpoint;
                    }
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                    && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    interrupt = endpoint;
                }
            }
            if (input != null && output != null) {
                selections.add(new EndpointSelection(usbInterface, input, output, interrupt));
            }
        }
        // List.sort is stable, so still-image class interfaces move to the front and the rest keep
        // their interface order.
        selections.sort(Comparator.comparingInt(selection ->
            selection.usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_STILL_IMAGE ? 0 : 1));
        return selections;
    }

    private static final class EndpointSelection {
        final UsbInterface usbInterface;
        final UsbEndpoint bulkIn;
        final UsbEndpoint bulkOut;
        final UsbEndpoint interruptIn;

        EndpointSelection(UsbInterface usbInterface, UsbEndpoint bulkIn, UsbEndpoint bulkOut,
                          UsbEndpoint interruptIn) {
            this.usbInterface = usbInterface;
            this.bulkIn = bulkIn;
            this.bulkOut = bulkOut;
            this.interruptIn = interruptIn;
        }
    }

    /**
     * Marks the controller disconnected. When a permission request is pending, status shows the
     * waiting text and the message carries the error.
     */
    private JSONObject failure(String message) {
        connected = false;
        lastError = message == null ? "Lỗi Sony PTP không xác định." : message;
        status = permissionPending ? "Chờ cấp quyền USB Sony" : lastError;
        return statusJson(false, lastError);
    }

    /**
     * JSON errors are swallowed, so a partly filled object can be returned. The error key is
     * present only when lastError is non-empty, and focus_enabled is false whenever disconnected.
     */
    private JSONObject statusJson(boolean success, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", success);
            result.put("connected", connected);
            result.put("focus_supported", supportsFocusHold());
            result.put("focus_enabled", connected && focusHold.isEnabled());
            result.put("permission_required", permissionPending);
            result.put("status", status);
            result.put("message", message == null ? status : message);
            result.put("protocol", protocolLabel());
            result.put("model", deviceName());
            result.put("vendor_id", device == null ? 0 : device.getVendorId());
            result.put("product_id", device == null ? 0 : device.getProductId());
            if (!lastError.isEmpty()) result.put("error", lastError);
        } catch (Exception ignored) { }
        return result;
    }

    /**
     * Formats the version as major.minor with two digits, so 300 gives "3.00" and 215 gives
     * "2.15"; values below 200 give an empty label.
     */
    private String protocolLabel() {
        if (protocolVersion < 200) return "";
        return String.format(Locale.ROOT, "%d.%02d", protocolVersion / 100, protocolVersion % 100);
    }

    private String deviceName() {
        if (device == null) return "Sony Camera";
        try {
            String product = device.getProductName();
            if (product != null && !product.trim().isEmpty()) return product.trim();
        } catch (Exception ignored) { }
        return "Sony Camera";
    }

    private String readableError(Exception error) {
        String message = error == null ? "Lỗi kết nối Sony PTP." : error.getMessage();
        return message == null || message.trim().isEmpty()
            ? "Lỗi kết nối Sony PTP." : message;
    }

    /**
     * These responses mean the object is not available yet, and capture polling keeps waiting
     * instead of failing.
     */
    private boolean isRetryable(int responseCode) {
        return responseCode == RESPONSE_DEVICE_BUSY
            || responseCode == RESPONSE_INVALID_OBJECT_HANDLE
            || responseCode == RESPONSE_ACCESS_DENIED;
    }

    private static final class PtpContainer {
        final int type;
        final int code;
        final int transactionId;
        final byte[] payload;

        PtpContainer(int type, int code, int transactionId, byte[] payload) {
            this.type = type;
            this.code = code;
            this.transactionId = transactionId;
            this.payload = payload;
        }
    }

    /**
     * Little-endian read that returns 0 when out of range; bytes 2C 01 give 300.
     */
    private static int readU16(byte[] data, int offset) {
        if (offset < 0 || offset + 2 > data.length) return 0;
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /**
     * Little-endian unsigned read that returns 0 when out of range; bytes 02 C0 FF FF give
     * 0xFFFFC002.
     */
    private static long readU32(byte[] data, int offset) {
        if (offset < 0 || offset + 4 > data.length) return 0;
        return (data[offset] & 0xFFL)
            | ((data[offset + 1] & 0xFFL) << 8)
            | ((data[offset + 2] & 0xFFL) << 16)
            | ((data[offset + 3] & 0xFFL) << 24);
    }

    /**
     * Restores the interrupt flag and rethrows as IOException, so callers' existing IOException
     * handling also covers cancellation.
     */
    private static void sleep(long milliseconds) throws IOException {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Tác vụ Sony PTP bị gián đoạn.", error);
        }
    }
}
