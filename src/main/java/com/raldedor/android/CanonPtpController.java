/*
 * Drives a USB-attached Canon camera over PTP on Android. It finds a Canon device with a bulk
 * endpoint pair, claims that interface and opens a session. It then switches the camera into the
 * EOS or the older PowerShot remote command set, depending on which operations GetDeviceInfo
 * reports. Every PTP operation goes through execute, which writes a command container, plus an
 * optional data container, and reads containers back until the response arrives. On top of that
 * sit live view polling, shutter release with an optional held half-press, event polling for the
 * new JPEG, and chunked download. Connection state, endpoints, the transaction counter and the
 * operation set are shared fields used under one lock; connect must succeed before live view,
 * capture or focus hold will run.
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

import java.io.ByteArrayOutputStream;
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

final class CanonPtpController {
    static final int CANON_VENDOR_ID = 0x04A9;

    private static final String TAG = "CanonPtpController";
    /**
     * Container type values written into the 16-bit type field of every PTP container header;
     * execute sends COMMAND and DATA and expects DATA and RESPONSE back.
     */
    private static final int CONTAINER_COMMAND = 1;
    private static final int CONTAINER_DATA = 2;
    private static final int CONTAINER_RESPONSE = 3;
    /**
     * Upper bound of 160 MiB, applied both to a single container's declared length and to the
     * reported size of a captured object before any buffer is sized from it.
     */
    private static final int MAX_CONTAINER_BYTES = 160 * 1024 * 1024;
    /**
     * Bytes requested per partial-object call when downloading. A 2.5 MiB image is fetched as 1
     * MiB, 1 MiB and 0.5 MiB.
     */
    private static final int OBJECT_CHUNK_BYTES = 1024 * 1024;
    /**
     * Size of each bulk transfer in both directions. Outgoing packets are split at this size, and
     * each read uses a fresh buffer of this size.
     */
    private static final int USB_CHUNK_BYTES = 16 * 1024;

    private static final int OP_GET_DEVICE_INFO = 0x1001;
    private static final int OP_OPEN_SESSION = 0x1002;
    private static final int OP_CLOSE_SESSION = 0x1003;
    private static final int OP_GET_OBJECT = 0x1009;
    private static final int OP_GET_PARTIAL_OBJECT = 0x101B;

    private static final int OP_CANON_INITIATE_RELEASE_CONTROL = 0x9008;
    private static final int OP_CANON_TERMINATE_RELEASE_CONTROL = 0x9009;
    private static final int OP_CANON_VIEWFINDER_ON = 0x900B;
    private static final int OP_CANON_VIEWFINDER_OFF = 0x900C;
    private static final int OP_CANON_GET_VIEWFINDER_IMAGE = 0x901D;

    private static final int OP_EOS_SET_REMOTE_MODE = 0x9114;
    private static final int OP_EOS_SET_EVENT_MODE = 0x9115;
    private static final int OP_EOS_REMOTE_RELEASE = 0x910F;
    private static final int OP_EOS_GET_OBJECT = 0x9104;
    private static final int OP_EOS_GET_PARTIAL_OBJECT = 0x9107;
    private static final int OP_EOS_SET_PROP_VALUE_EX = 0x9110;
    private static final int OP_EOS_GET_EVENT = 0x9116;
    private static final int OP_EOS_TRANSFER_COMPLETE = 0x9117;
    private static final int OP_EOS_KEEP_DEVICE_ON = 0x911D;
    private static final int OP_EOS_REMOTE_RELEASE_ON = 0x9128;
    private static final int OP_EOS_REMOTE_RELEASE_OFF = 0x9129;
    private static final int OP_EOS_PC_HDD_CAPACITY = 0x911A;
    private static final int OP_EOS_INITIATE_VIEWFINDER = 0x9151;
    private static final int OP_EOS_TERMINATE_VIEWFINDER = 0x9152;
    private static final int OP_EOS_GET_VIEWFINDER_DATA = 0x9153;

    private static final int PROP_EOS_CAPTURE_DESTINATION = 0xD11C;
    private static final long CAPTURE_DESTINATION_PC = 0x00000004L;
    private static final long EVF_OUTPUT_PC = 0x00000002L;
    private static final int PROP_EOS_EVF_OUTPUT_DEVICE = 0xD1B0;
    private static final int PROP_EOS_EVF_MODE = 0xD1B1;

    private static final int RESPONSE_OK = 0x2001;
    private static final int RESPONSE_GENERAL_ERROR = 0x2002;
    private static final int RESPONSE_OPERATION_NOT_SUPPORTED = 0x2005;
    private static final int RESPONSE_SESSION_ALREADY_OPEN = 0x201E;
    private static final int RESPONSE_DEVICE_BUSY = 0x2019;
    private static final int RESPONSE_CANON_NOT_READY = 0xA102;

    /**
     * Taken by the methods that talk to the camera or change connection state. The private helpers
     * below assume the caller already holds it, because they share the endpoints, the transaction
     * counter and the inbound buffer.
     */
    private final UsbManager usbManager;
    private final Object ioLock = new Object();
    /**
     * Operation codes announced by the camera in GetDeviceInfo. supports() reads only this set, so
     * before GetDeviceInfo has been parsed every operation counts as unsupported.
     */
    private final Set<Integer> supportedOperations = new HashSet<>();

    private UsbDevice device;
    private UsbDeviceConnection connection;
    private UsbInterface ptpInterface;
    private UsbEndpoint bulkIn;
    private UsbEndpoint bulkOut;
    private UsbEndpoint interruptIn;
    /**
     * Translates the shutter helper's half and full press and release into REMOTE_RELEASE_ON/OFF
     * calls. Presses use the parameter 1 for half or 2 for full and must pass
     * requireCaptureAccepted; releases only need an OK response.
     */
    private final HalfPressShutter focusHold = new HalfPressShutter(new HalfPressShutter.Transport() {
        @Override
        public void pressHalf() throws IOException {
            requireCaptureAccepted(execute(OP_EOS_REMOTE_RELEASE_ON, new long[]{1L, 0L}, null, 5000));
        }

        @Override
        public void releaseHalf() throws IOException {
            requireOk(execute(OP_EOS_REMOTE_RELEASE_OFF, new long[]{1L}, null, 3000), "Nhả S1 Canon");
        }

        @Override
        public void pressFull() throws IOException {
            requireCaptureAccepted(execute(OP_EOS_REMOTE_RELEASE_ON, new long[]{2L, 1L}, null, 5000));
        }

        @Override
        public void releaseFull() throws IOException {
            requireOk(execute(OP_EOS_REMOTE_RELEASE_OFF, new long[]{2L}, null, 3000), "Nhả S2 Canon");
        }
    }, false);

    /**
     * Bytes left over from a bulk read that went past the amount takeInboundBytes needed. They are
     * served first on the next read, so one USB packet can carry the end of one container and the
     * start of the next.
     */
    private byte[] inboundBytes = new byte[0];
    private int inboundOffset;
    /**
     * Starts at -1 so the first nextTransactionId call yields 0. The same reset happens whenever a
     * new interface is opened or the connection is torn down.
     */
    private int transactionId = 0xffffffff;

    private boolean connected;
    private boolean permissionPending;
    private boolean eosProtocol;
    private boolean liveViewReady;
    /**
     * Remote-mode value the camera accepted in initializeEosRemote. Any value other than 1 makes
     * usesEosMShutterStyle choose the single-call shutter sequence.
     */
    private int eosRemoteMode = 1;
    /**
     * Counts live view polls that ended in a busy or not-ready response in a row. It is reset on
     * any successful frame.
     */
    private int consecutiveLiveViewMisses;
    /**
     * Time of the last keep-alive the camera accepted. At zero, the first keepAliveIfNeeded call
     * always sends one.
     */
    private long lastKeepAliveAt;
    /**
     * Operation code of the command execute is currently running, kept so usbError can name it in
     * transfer failure messages.
     */
    private int activeOperationCode;
    private String cameraModel = "Canon Camera";
    private String status = "Chưa kết nối Canon USB";
    private String lastError = "";
    private int lastOperationCode;
    private int lastResponseCode;

    CanonPtpController(Context context) {
        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Focus hold needs a live EOS session with both remote-release-on and -off operations. The EOS
     * M shutter style is excluded because its sequence uses a single combined press value, not
     * separate half and full presses.
     */
    private boolean supportsFocusHold() {
        return connected && eosProtocol && !usesEosMShutterStyle() && supports(OP_EOS_REMOTE_RELEASE_ON) && supports(OP_EOS_REMOTE_RELEASE_OFF);
    }

    /**
     * Enabling checks that the app is in the foreground both before connecting work starts and
     * again after ensureLiveView, because live view setup can retry and sleep for over a second.
     * Disabling skips all checks and only releases the hold. Failures come back as a JSON status,
     * not as an exception.
     */
    JSONObject setFocusEnabled(boolean enabled, BooleanSupplier activeApp) {
        synchronized (ioLock) {
            try {
                if (enabled) {
                    if (!activeApp.getAsBoolean()) throw new IOException("App đang ở nền, không thể giữ S1.");
                    ensureConnected();
                    if (!supportsFocusHold()) throw new IOException("Máy Canon này không hỗ trợ giữ S1 qua kết nối USB hiện tại.");
                    ensureLiveView();
                    if (!activeApp.getAsBoolean()) throw new IOException("App đang ở nền, không thể giữ S1.");
                }
                focusHold.setEnabled(enabled);
                return statusJson(true, enabled
                        ? "Đang giữ S1 Canon. Hãy bật Servo AF trên máy ảnh."
                        : "Đã nhả S1 Canon.");
            } catch (IOException error) {
                return statusJson(false, readableError(error));
            }
        }
    }

    /**
     * Returns the first attached device with Canon's vendor ID that has at least one interface
     * offering both bulk directions, or null if none qualifies.
     */
    UsbDevice findCanonDevice() {
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (candidate.getVendorId() != CANON_VENDOR_ID) continue;
            if (!endpointSelections(candidate).isEmpty()) return candidate;
        }
        return null;
    }

    boolean hasPermission(UsbDevice candidate) {
        return candidate != null && usbManager.hasPermission(candidate);
    }

    /**
     * Only sets the status text when a permission request starts; clearing the flag leaves the
     * current status untouched.
     */
    void setPermissionPending(boolean pending) {
        synchronized (ioLock) {
            permissionPending = pending;
            if (pending) status = "Chờ cấp quyền truy cập máy ảnh Canon";
        }
    }

    /**
     * Each interface from endpointSelections is tried in order with the full open-and-session
     * sequence, and the first one that works wins. After a failed attempt the connection is torn
     * down without clearing the error, and device is restored so the final status JSON still shows
     * the vendor and product IDs. If every attempt fails, or none exist, the last error is
     * returned with setup advice appended.
     */
    JSONObject connect(UsbDevice candidate) {
        synchronized (ioLock) {
            permissionPending = false;
            if (candidate == null) return failure("Không tìm thấy máy ảnh Canon qua cáp USB.");
            if (candidate.getVendorId() != CANON_VENDOR_ID) return failure("Thiết bị USB không phải máy ảnh Canon.");
            if (!usbManager.hasPermission(candidate)) {
                permissionPending = true;
                return failure("Cần cấp quyền truy cập USB cho máy ảnh Canon.");
            }

            // Closes any previous session before the new device is stored, since disconnectLocked
            // clears device and all endpoint fields.
            disconnectLocked(false);
            device = candidate;
            status = "Đang mở phiên Canon PTP...";
            List<EndpointSelection> candidates = endpointSelections(candidate);
            String lastFailure = "Không mở được giao diện USB Canon.";

            for (EndpointSelection selection : candidates) {
                try {
                    openInterface(candidate, selection);
                    openCanonSession();
                    connected = true;
                    lastError = "";
                    status = "Đã kết nối " + cameraModel + " qua Canon USB PTP";
                    return statusJson(true, "Kết nối máy ảnh Canon thành công.");
                } catch (Exception error) {
                    lastFailure = readableError(error);
                    Log.w(TAG, "Canon interface attempt failed", error);
                    disconnectLocked(false);
                    device = candidate;
                }
            }

            return failure(lastFailure + " Hãy đóng ứng dụng Canon khác, bật máy ảnh và chọn chế độ USB/PC phù hợp.");
        }
    }

    JSONObject disconnect() {
        synchronized (ioLock) {
            disconnectLocked(true);
            return statusJson(true, "Đã ngắt kết nối máy ảnh Canon.");
        }
    }

    JSONObject statusJson() {
        return statusJson(true, status);
    }

    /**
     * Returns an empty array when the camera answers busy or not ready, so the caller can treat
     * that poll as "no frame" and retry. After eight such misses in a row liveViewReady is
     * cleared, and the next call runs ensureLiveView again. EOS cameras get a frame-data request
     * with three parameters; older models get the parameterless viewfinder-image operation. The
     * JPEG is then cut out by the matching CanonPtpProtocol helper.
     */
    byte[] getLiveViewJpeg() throws IOException {
        synchronized (ioLock) {
            ensureConnected();
            keepAliveIfNeeded();
            ensureLiveView();

            PtpResult response = execute(
                    eosProtocol ? OP_EOS_GET_VIEWFINDER_DATA : OP_CANON_GET_VIEWFINDER_IMAGE,
                    eosProtocol ? new long[]{0x00200000L, 0L, 0L} : null,
                    null,
                    3500);
            if (isTransient(response.responseCode)) {
                consecutiveLiveViewMisses++;
                if (consecutiveLiveViewMisses >= 8) {
                    liveViewReady = false;
                    consecutiveLiveViewMisses = 0;
                }
                return new byte[0];
            }
            requireOk(response, "Đọc Live View Canon");
            consecutiveLiveViewMisses = 0;
            return eosProtocol
                    ? CanonPtpProtocol.extractLiveViewJpeg(response.data)
                    : CanonPtpProtocol.extractLargestJpeg(response.data);
        }
    }

    byte[] captureJpeg() throws IOException {
        return captureJpeg(false);
    }

    byte[] captureJpeg(boolean holdFocus) throws IOException {
        return captureJpeg(holdFocus, () -> true);
    }

    /**
     * Only EOS sessions can capture. Pending events are drained first so that waitForCapturedJpeg
     * sees only events produced by this shot. With holdFocus the held half-press path fires the
     * shutter; otherwise any hold is released and a full press-and-release sequence is sent. After
     * download, TransferComplete is sent if supported, and its failure is only logged because the
     * image bytes are already in hand.
     */
    byte[] captureJpeg(boolean holdFocus, BooleanSupplier activeApp) throws IOException {
        synchronized (ioLock) {
            ensureConnected();
            keepAliveIfNeeded();
            if (!eosProtocol) {
                throw new IOException("Máy Canon này chỉ hỗ trợ Live View PTP cũ; chụp và tải ảnh trực tiếp chưa được máy công bố hỗ trợ.");
            }
            drainEosEvents();
            // If the app went to the background, the half-press is released before giving up, so
            // the camera is not left focusing.
            if (holdFocus && !activeApp.getAsBoolean()) {
                focusHold.setEnabled(false);
                throw new IOException("App đã xuống nền, đã hủy chụp AF-C và nhả S1.");
            }
            if (holdFocus) {
                focusHold.fire();
            } else {
                focusHold.setEnabled(false);
                triggerEosShutter();
            }

            CanonPtpProtocol.TransferEvent transfer = waitForCapturedJpeg();
            byte[] rawImage = downloadTransferredObject(transfer);
            if (supports(OP_EOS_TRANSFER_COMPLETE)) {
                try {
                    execute(OP_EOS_TRANSFER_COMPLETE, new long[]{transfer.handle}, null, 3000);
                } catch (Exception error) {
                    Log.w(TAG, "Canon TransferComplete failed", error);
                }
            }
            return CanonPtpProtocol.extractLargestJpeg(rawImage);
        }
    }

    /**
     * The interface is claimed with force, which detaches any kernel driver. On claim failure the
     * just-opened connection is closed before throwing, so nothing stays open. All per-connection
     * state is reset here, and then after a short pause any stale bytes still queued on the
     * bulk-in endpoint are discarded, so the first command's response is not mixed with old data.
     */
    private void openInterface(UsbDevice candidate, EndpointSelection selection) throws IOException {
        UsbDeviceConnection nativeConnection = usbManager.openDevice(candidate);
        if (nativeConnection == null) throw new IOException("Android không mở được thiết bị USB Canon.");
        if (!nativeConnection.claimInterface(selection.usbInterface, true)) {
            nativeConnection.close();
            throw new IOException("Không chiếm được USB interface Canon " + selection.usbInterface.getId() + ".");
        }

        connection = nativeConnection;
        ptpInterface = selection.usbInterface;
        bulkIn = selection.bulkIn;
        bulkOut = selection.bulkOut;
        interruptIn = selection.interruptIn;
        transactionId = 0xffffffff;
        inboundBytes = new byte[0];
        inboundOffset = 0;
        supportedOperations.clear();
        liveViewReady = false;
        consecutiveLiveViewMisses = 0;
        sleep(250);
        drainInboundPipe();
    }

    /**
     * GetDeviceInfo has to run first, because it fills supportedOperations and every later step is
     * chosen from that set. The camera counts as Canon if any one of vendor ID, PTP vendor
     * extension ID or manufacturer text matches. OpenSession uses session ID 1; if the camera says
     * a session is already open, it is closed and opened again once. The EOS path is chosen only
     * when remote mode, event mode and GetEvent are all announced.
     */
    private void openCanonSession() throws IOException {
        PtpResult deviceInfo = execute(OP_GET_DEVICE_INFO, null, null, 5000);
        requireOk(deviceInfo, "GetDeviceInfo Canon");
        CanonPtpProtocol.DeviceInfo parsed = CanonPtpProtocol.parseDeviceInfo(deviceInfo.data);
        supportedOperations.addAll(parsed.operations);
        // Prefers the model string from DeviceInfo and falls back to the USB product name;
        // otherwise the previous value stays.
        if (!parsed.model.trim().isEmpty()) cameraModel = parsed.model.trim();
        else if (device != null && device.getProductName() != null) cameraModel = device.getProductName().trim();

        boolean looksCanon = (device != null && device.getVendorId() == CANON_VENDOR_ID)
                || parsed.vendorExtensionId == CanonPtpProtocol.CANON_VENDOR_EXTENSION_ID
                || parsed.manufacturer.toLowerCase(Locale.ROOT).contains("canon");
        if (!looksCanon) throw new IOException("DeviceInfo không xác nhận đây là máy ảnh Canon.");

        PtpResult openSession = execute(OP_OPEN_SESSION, new long[]{1L}, null, 5000);
        if (openSession.responseCode == RESPONSE_SESSION_ALREADY_OPEN) {
            try { execute(OP_CLOSE_SESSION, null, null, 1800); } catch (Exception ignored) {}
            openSession = execute(OP_OPEN_SESSION, new long[]{1L}, null, 5000);
        }
        requireOk(openSession, "OpenSession Canon");

        eosProtocol = supports(OP_EOS_SET_REMOTE_MODE)
                && supports(OP_EOS_SET_EVENT_MODE)
                && supports(OP_EOS_GET_EVENT);
        if (eosProtocol) initializeEosRemote();
        else {
            if (!supports(OP_CANON_INITIATE_RELEASE_CONTROL)) {
                throw new IOException("Máy Canon không công bố bộ lệnh chụp từ xa EOS/PowerShot cần thiết.");
            }
            initializeLegacyRemote();
        }
    }

    /**
     * Remote-mode values are tried in order, and models containing "EOS M" get a third value to
     * try. A busy, not-ready or general-error answer waits 200 ms and moves to the next value. Any
     * other refusal stops the loop, and the last response then decides success through requireOk.
     * The capture-destination property and the PC disk-capacity call are best effort: their
     * failures are only logged or ignored.
     */
    private void initializeEosRemote() throws IOException {
        int[] modes = cameraModel.toUpperCase(Locale.ROOT).contains("EOS M")
                ? new int[]{1, 0x15, 0x11}
                : new int[]{1, 0x15};
        PtpResult response = null;
        for (int mode : modes) {
            response = execute(OP_EOS_SET_REMOTE_MODE, new long[]{mode}, null, 5000);
            if (response.responseCode == RESPONSE_OK) {
                eosRemoteMode = mode;
                break;
            }
            if (isTransient(response.responseCode) || response.responseCode == RESPONSE_GENERAL_ERROR) sleep(200);
            else break;
        }
        requireOk(response, "Bật Canon Remote Mode");
        requireOk(execute(OP_EOS_SET_EVENT_MODE, new long[]{1L}, null, 5000), "Bật Canon Event Mode");
        drainEosEvents();

        trySetEosProperty(PROP_EOS_CAPTURE_DESTINATION, CAPTURE_DESTINATION_PC, false);
        if (supports(OP_EOS_PC_HDD_CAPACITY)) {
            PtpResult capacityResponse = execute(
                    OP_EOS_PC_HDD_CAPACITY,
                    new long[]{0x0fffffffL, 0x00001000L, 1L},
                    null,
                    4000);
            if (capacityResponse.responseCode != RESPONSE_OK) {
                Log.w(TAG, "Canon PCHDDCapacity: " + responseName(capacityResponse.responseCode));
            }
        }
        drainEosEvents();
    }

    private void initializeLegacyRemote() throws IOException {
        requireOk(execute(OP_CANON_INITIATE_RELEASE_CONTROL, null, null, 5000), "Bật Canon Release Control");
    }

    /**
     * No-op once live view is marked ready. On EOS both the mode property (16-bit) and the
     * output-device property (32-bit) must be accepted, or an error explains likely camera-side
     * causes. The flag is set before the 250 ms settle pause, so an interrupted sleep still leaves
     * live view marked ready.
     */
    private void ensureLiveView() throws IOException {
        if (liveViewReady) return;
        if (eosProtocol) {
            if (!supports(OP_EOS_SET_PROP_VALUE_EX) || !supports(OP_EOS_GET_VIEWFINDER_DATA)) {
                throw new IOException("Máy Canon không công bố đủ lệnh Live View EOS (0x9110/0x9153).");
            }
            boolean evfModeSet = trySetEosProperty(PROP_EOS_EVF_MODE, 1, true);
            boolean evfOutputSet = trySetEosProperty(PROP_EOS_EVF_OUTPUT_DEVICE, EVF_OUTPUT_PC, false);
            if (!evfModeSet || !evfOutputSet) {
                throw new IOException("Canon từ chối bật Live View qua PTP. Kiểm tra máy đang ở chế độ chụp ảnh, tắt Wi-Fi và đóng ứng dụng Canon khác.");
            }
            drainEosEvents();
        } else {
            requireOk(execute(OP_CANON_VIEWFINDER_ON, null, null, 4000), "Bật Canon Live View");
        }
        liveViewReady = true;
        sleep(250);
    }

    /**
     * Sends the property as data with no command parameters. Busy or not-ready answers are retried
     * up to four times, draining events and backing off 150, 300, 450 and 600 ms, about 1.5 s in
     * total; any other refusal stops at once. Returns false both when the operation is unsupported
     * and when the camera refuses, logging the last response in the second case.
     */
    private boolean trySetEosProperty(int property, long value, boolean unsigned16) throws IOException {
        if (!supports(OP_EOS_SET_PROP_VALUE_EX)) return false;
        byte[] payload = unsigned16
                ? CanonPtpProtocol.setUInt16PropertyPayload(property, (int) value)
                : CanonPtpProtocol.setUInt32PropertyPayload(property, value);
        PtpResult response = null;
        for (int attempt = 0; attempt < 4; attempt++) {
            response = execute(OP_EOS_SET_PROP_VALUE_EX, null, payload, 4000);
            if (response.responseCode == RESPONSE_OK) return true;
            if (!isTransient(response.responseCode)) break;
            drainEosEvents();
            sleep(150L * (attempt + 1));
        }
        if (response != null) {
            Log.w(TAG, String.format(Locale.ROOT, "Canon property 0x%04X: %s", property, responseName(response.responseCode)));
        }
        return false;
    }

    /**
     * Three strategies, chosen from the announced operations. The EOS M style sends one press with
     * value 3 and releases it. Other cameras get a half press, a 150 ms pause and a full press,
     * then release full before half. If only the single remote-release operation exists, that one
     * call is used. The releases sit in finally blocks and swallow errors, so the button is let go
     * even when the press was refused.
     */
    private void triggerEosShutter() throws IOException {
        if (supports(OP_EOS_REMOTE_RELEASE_ON) && supports(OP_EOS_REMOTE_RELEASE_OFF)) {
            if (usesEosMShutterStyle()) {
                PtpResult fullPress = execute(OP_EOS_REMOTE_RELEASE_ON, new long[]{3L, 0L}, null, 5000);
                try {
                    requireCaptureAccepted(fullPress);
                    sleep(100);
                } finally {
                    try { execute(OP_EOS_REMOTE_RELEASE_OFF, new long[]{3L}, null, 3000); } catch (Exception ignored) {}
                }
                return;
            }
            requireCaptureAccepted(execute(OP_EOS_REMOTE_RELEASE_ON, new long[]{1L, 0L}, null, 5000));
            sleep(150);
            PtpResult fullPress = execute(OP_EOS_REMOTE_RELEASE_ON, new long[]{2L, 0L}, null, 5000);
            try {
                requireCaptureAccepted(fullPress);
            } finally {
                try { execute(OP_EOS_REMOTE_RELEASE_OFF, new long[]{2L}, null, 2500); } catch (Exception ignored) {}
                try { execute(OP_EOS_REMOTE_RELEASE_OFF, new long[]{1L}, null, 2500); } catch (Exception ignored) {}
            }
        } else if (supports(OP_EOS_REMOTE_RELEASE)) {
            requireCaptureAccepted(execute(OP_EOS_REMOTE_RELEASE, null, null, 5000));
        } else {
            throw new IOException("Máy Canon không công bố lệnh Remote Release.");
        }
    }

    /**
     * Busy and not-ready are reported with a focus hint, because those are the answers a press
     * usually gets when the camera cannot shoot yet; any other non-OK code gets the generic
     * failure message.
     */
    private void requireCaptureAccepted(PtpResult response) throws IOException {
        if (response.responseCode == RESPONSE_DEVICE_BUSY
                || response.responseCode == RESPONSE_CANON_NOT_READY) {
            throw new IOException("Máy ảnh chưa chụp được. Vui lòng kiểm tra lấy nét rồi thử lại.");
        }
        requireOk(response, "Chụp ảnh Canon");
    }

    /**
     * Polls GetEvent roughly every 150 ms for up to 30 s, ignoring events with handle 0 or a
     * non-JPEG format. An event flagged as a requested transfer is returned at once. Otherwise the
     * newest JPEG event is kept and returned once 1200 ms pass without another one. Busy and
     * not-ready polls are skipped; any other error code aborts. At the deadline the newest JPEG
     * seen is returned, or an error if none arrived.
     */
    private CanonPtpProtocol.TransferEvent waitForCapturedJpeg() throws IOException {
        long deadline = System.currentTimeMillis() + 30_000;
        CanonPtpProtocol.TransferEvent latest = null;
        long latestSeenAt = 0L;
        while (System.currentTimeMillis() < deadline) {
            PtpResult response = execute(OP_EOS_GET_EVENT, null, null, 4000);
            if (response.responseCode == RESPONSE_OK) {
                for (CanonPtpProtocol.TransferEvent event : CanonPtpProtocol.parseTransferEvents(response.data)) {
                    if (event.handle == 0 || !CanonPtpProtocol.isJpegFormat(event.objectFormat, event.filename)) continue;
                    if (event.requestedTransfer) return event;
                    latestSeenAt = System.currentTimeMillis();
                    latest = event;
                }
            } else if (!isTransient(response.responseCode)) {
                requireOk(response, "Đọc sự kiện ảnh Canon");
            }
            // Không có yêu cầu truyền rõ ràng: dùng ảnh JPEG cuối cùng khi máy đã im lặng một lúc.
            if (latest != null && System.currentTimeMillis() - latestSeenAt >= 1200) return latest;
            sleep(150);
        }
        if (latest == null) {
            throw new IOException("Máy ảnh chưa gửi ảnh mới. Vui lòng kiểm tra lấy nét và định dạng JPEG/RAW+JPEG rồi thử lại.");
        }
        return latest;
    }

    /**
     * With a positive reported size and a partial-object operation (standard preferred over EOS),
     * the object is fetched in 1 MiB ranges. An empty chunk, or a short chunk while bytes remain,
     * aborts instead of looping. The initial buffer is capped at 16 MiB so a large reported size
     * does not allocate everything up front. Without a size or partial support, the whole object
     * is fetched in one call with a 60 s timeout.
     */
    private byte[] downloadTransferredObject(CanonPtpProtocol.TransferEvent transfer) throws IOException {
        if (transfer.objectSize > MAX_CONTAINER_BYTES) {
            throw new IOException("Ảnh Canon vượt giới hạn bộ nhớ an toàn của ứng dụng.");
        }

        int partialOpcode = supports(OP_GET_PARTIAL_OBJECT)
                ? OP_GET_PARTIAL_OBJECT
                : (supports(OP_EOS_GET_PARTIAL_OBJECT) ? OP_EOS_GET_PARTIAL_OBJECT : 0);
        boolean knownSizeTransfer = transfer.objectSize > 0 && partialOpcode != 0;

        if (knownSizeTransfer) {
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) Math.min(transfer.objectSize, 16L * 1024 * 1024));
            long offset = 0;
            while (offset < transfer.objectSize) {
                int length = (int) Math.min(OBJECT_CHUNK_BYTES, transfer.objectSize - offset);
                PtpResult part = execute(partialOpcode, new long[]{transfer.handle, offset, length}, null, 30_000);
                requireOk(part, "Tải ảnh Canon");
                if (part.data.length == 0) {
                    throw new IOException("Canon kết thúc truyền ảnh sớm hơn kích thước đã báo.");
                }
                output.write(part.data, 0, part.data.length);
                offset += part.data.length;
                if (part.data.length < length && offset < transfer.objectSize) {
                    throw new IOException("Ảnh Canon nhận chưa đầy đủ.");
                }
            }
            return output.toByteArray();
        }

        int objectOpcode = supports(OP_GET_OBJECT) ? OP_GET_OBJECT : OP_EOS_GET_OBJECT;
        PtpResult object = execute(objectOpcode, new long[]{transfer.handle}, null, 60_000);
        requireOk(object, "Tải ảnh Canon");
        return object.data;
    }

    /**
     * Reads at most eight event batches. It stops on the first non-OK answer or a reply of 8 bytes
     * or fewer, which it treats as nothing more to read. Non-OK answers are not raised here.
     */
    private void drainEosEvents() throws IOException {
        if (!supports(OP_EOS_GET_EVENT)) return;
        for (int i = 0; i < 8; i++) {
            PtpResult response = execute(OP_EOS_GET_EVENT, null, null, 2500);
            if (response.responseCode != RESPONSE_OK || response.data.length <= 8) break;
        }
    }

    /**
     * Sends the keep-device-on operation at most once every 15 s. The timestamp only moves on an
     * OK answer, so a refused keep-alive is retried on the next call.
     */
    private void keepAliveIfNeeded() throws IOException {
        if (!supports(OP_EOS_KEEP_DEVICE_ON)) return;
        long now = System.currentTimeMillis();
        if (now - lastKeepAliveAt < 15_000) return;
        PtpResult response = execute(OP_EOS_KEEP_DEVICE_ON, null, null, 2500);
        if (response.responseCode == RESPONSE_OK) lastKeepAliveAt = now;
    }

    /**
     * Builds the PTP command container: a little-endian length, a type, an operation code, the
     * transaction ID and up to five 32-bit parameters. Three parameters give a 24-byte container.
     * Extra parameters are dropped, and each value is cut to its low 32 bits. Up to five
     * containers are then read: a data container replaces any earlier data, and a response
     * container ends the exchange. A transaction ID mismatch aborts, since the stream would be out
     * of step.
     */
    private PtpResult execute(int operationCode, long[] parameters, byte[] sendData, int timeoutMs) throws IOException {
        if (connection == null || bulkIn == null || bulkOut == null) {
            throw new IOException("Kết nối USB Canon đã đóng.");
        }
        activeOperationCode = operationCode;

        int currentTransaction = nextTransactionId();
        int parameterCount = parameters == null ? 0 : Math.min(parameters.length, 5);
        ByteBuffer command = ByteBuffer.allocate(12 + parameterCount * 4).order(ByteOrder.LITTLE_ENDIAN);
        command.putInt(command.capacity());
        command.putShort((short) CONTAINER_COMMAND);
        command.putShort((short) operationCode);
        command.putInt(currentTransaction);
        for (int i = 0; i < parameterCount; i++) command.putInt((int) parameters[i]);
        writeFully(command.array(), timeoutMs);

        if (sendData != null) {
            ByteBuffer data = ByteBuffer.allocate(12 + sendData.length).order(ByteOrder.LITTLE_ENDIAN);
            data.putInt(data.capacity());
            data.putShort((short) CONTAINER_DATA);
            data.putShort((short) operationCode);
            data.putInt(currentTransaction);
            data.put(sendData);
            writeFully(data.array(), timeoutMs);
        }

        byte[] incomingData = new byte[0];
        for (int attempt = 0; attempt < 5; attempt++) {
            PtpContainer container = readContainer(timeoutMs);
            if (container.transactionId != currentTransaction) throw new IOException("Sai Transaction ID trong phản hồi Canon PTP.");
            if (container.type == CONTAINER_DATA) {
                incomingData = container.payload;
            } else if (container.type == CONTAINER_RESPONSE) {
                lastOperationCode = operationCode;
                lastResponseCode = container.code;
                return new PtpResult(container.code, incomingData, unpackResponseParams(container.payload));
            }
        }
        throw new IOException("Không nhận được gói Response từ máy ảnh Canon.");
    }

    /**
     * Reads the 12-byte header first and then exactly the payload it announces. The length is read
     * unsigned and must be between 12 and 160 MiB, which rejects garbage before a payload buffer
     * is allocated.
     */
    private PtpContainer readContainer(int timeoutMs) throws IOException {
        ByteBuffer header = ByteBuffer.wrap(takeInboundBytes(12, timeoutMs)).order(ByteOrder.LITTLE_ENDIAN);
        long containerLength = Integer.toUnsignedLong(header.getInt());
        int containerType = Short.toUnsignedInt(header.getShort());
        int code = Short.toUnsignedInt(header.getShort());
        int responseTransaction = header.getInt();
        if (containerLength < 12 || containerLength > MAX_CONTAINER_BYTES) {
            throw new IOException("Kích thước gói Canon PTP không hợp lệ: " + containerLength);
        }
        byte[] payload = containerLength == 12
                ? new byte[0]
                : takeInboundBytes((int) containerLength - 12, timeoutMs);
        return new PtpContainer(containerType, code, responseTransaction, payload);
    }

    /**
     * Response parameters are 32-bit values following the header. A 10-byte payload yields two of
     * them, and anything past five is ignored.
     */
    private long[] unpackResponseParams(byte[] payload) {
        int count = Math.min(5, payload.length / 4);
        long[] params = new long[count];
        for (int i = 0; i < count; i++) params[i] = CanonPtpProtocol.readU32(payload, i * 4);
        return params;
    }

    /**
     * Counts up from 0 and wraps back to 1 (not 0) once the counter passes 0x0FFFFFFF or goes
     * negative.
     */
    private int nextTransactionId() {
        transactionId++;
        if (transactionId < 0 || transactionId > 0x0fffffff) transactionId = 1;
        return transactionId;
    }

    /**
     * Sends the packet in 16 KiB pieces and advances by the bytes actually sent, so a partial send
     * continues from where it stopped. A 40 KiB packet goes out as 16, 16 and 8 KiB. A zero or
     * negative result clears a halt on the endpoint and retries that piece once before failing.
     */
    private void writeFully(byte[] packet, int timeoutMs) throws IOException {
        int offset = 0;
        while (offset < packet.length) {
            int requested = Math.min(USB_CHUNK_BYTES, packet.length - offset);
            // A packet that fits in one piece is passed as is, avoiding a copy.
            byte[] chunk = offset == 0 && requested == packet.length
                    ? packet
                    : Arrays.copyOfRange(packet, offset, offset + requested);
            int sent = connection.bulkTransfer(bulkOut, chunk, requested, timeoutMs);
            if (sent <= 0) {
                clearEndpointHalt(bulkOut);
                sent = connection.bulkTransfer(bulkOut, chunk, requested, timeoutMs);
            }
            if (sent <= 0) throw usbError("Không gửi được", sent, bulkOut);
            offset += sent;
        }
    }

    /**
     * Serves buffered leftovers first. If that does not satisfy the request, the buffer has been
     * fully consumed and reset, so a new leftover can safely replace it. For example, a 512-byte
     * read answering a 12-byte header request keeps 500 bytes for the following payload request.
     */
    private byte[] takeInboundBytes(int length, int timeoutMs) throws IOException {
        byte[] result = new byte[length];
        int filled = 0;
        int available = inboundBytes.length - inboundOffset;
        if (available > 0) {
            filled = Math.min(length, available);
            System.arraycopy(inboundBytes, inboundOffset, result, 0, filled);
            inboundOffset += filled;
            if (inboundOffset >= inboundBytes.length) {
                inboundBytes = new byte[0];
                inboundOffset = 0;
            }
        }

        int zeroReads = 0;
        while (filled < length) {
            byte[] read = new byte[USB_CHUNK_BYTES];
            int received = connection.bulkTransfer(bulkIn, read, read.length, timeoutMs);
            // Up to eight zero-length reads are skipped. The ninth falls through and fails as no
            // response.
            if (received == 0 && ++zeroReads <= 8) continue;
            // A negative result clears the endpoint halt and retries once, but only before any
            // byte of this request has arrived. Retrying mid-container could splice unrelated
            // data.
            if (received < 0 && filled == 0) {
                clearEndpointHalt(bulkIn);
                received = connection.bulkTransfer(bulkIn, read, read.length, timeoutMs);
            }
            if (received <= 0) throw usbError("Máy ảnh không phản hồi", received, bulkIn);
            int copied = Math.min(length - filled, received);
            System.arraycopy(read, 0, result, filled, copied);
            filled += copied;
            if (received > copied) {
                inboundBytes = Arrays.copyOfRange(read, copied, received);
                inboundOffset = 0;
            }
        }
        return result;
    }

    private IOException usbError(String action, int code, UsbEndpoint endpoint) {
        return new IOException(String.format(Locale.ROOT,
                "%s lệnh Canon PTP 0x%04X trên interface %d, endpoint 0x%02X (kết quả %d).",
                action, activeOperationCode, ptpInterface == null ? -1 : ptpInterface.getId(),
                endpoint == null ? 0 : endpoint.getAddress(), code));
    }

    /**
     * Issues the standard USB CLEAR_FEATURE(ENDPOINT_HALT) request addressed to the endpoint.
     * Errors are swallowed because the caller retries the transfer and reports its own failure.
     */
    private void clearEndpointHalt(UsbEndpoint endpoint) {
        if (connection == null || endpoint == null) return;
        try {
            connection.controlTransfer(0x02, 0x01, 0, endpoint.getAddress(), null, 0, 1000);
        } catch (Exception ignored) {}
    }

    /**
     * Performs up to twelve 4 KiB reads with an 80 ms timeout, stopping at the first empty or
     * failed read. The leftover buffer is cleared too, so the next container starts from fresh
     * bytes.
     */
    private void drainInboundPipe() {
        if (connection == null || bulkIn == null) return;
        byte[] trash = new byte[4096];
        for (int i = 0; i < 12; i++) {
            try {
                if (connection.bulkTransfer(bulkIn, trash, trash.length, 80) <= 0) break;
            } catch (Exception ignored) {
                break;
            }
        }
        inboundBytes = new byte[0];
        inboundOffset = 0;
    }

    /**
     * For each interface it keeps the last bulk-in, bulk-out and interrupt-in endpoint it meets.
     * Interfaces without both bulk directions are skipped, and an interrupt endpoint is optional.
     */
    private List<EndpointSelection> endpointSelections(UsbDevice candidate) {
        List<EndpointSelection> selections = new ArrayList<>();
        for (int i = 0; i < candidate.getInterfaceCount(); i++) {
            UsbInterface face = candidate.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            UsbEndpoint event = null;
            for (int e = 0; e < face.getEndpointCount(); e++) {
                UsbEndpoint endpoint = face.getEndpoint(e);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) in = endpoint;
                    else out = endpoint;
                } else if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_INT
                        && endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    event = endpoint;
                }
            }
            if (in != null && out != null) selections.add(new EndpointSelection(face, in, out, event));
        }
        // Ưu tiên interface PTP chuẩn (class 6/1/1); nếu có thì chỉ dùng các interface đó.
        selections.sort(Comparator.comparingInt(item -> item.strictPtp ? 0 : 1));
        boolean hasStrict = false;
        for (EndpointSelection item : selections) hasStrict |= item.strictPtp;
        if (!hasStrict) return selections;
        List<EndpointSelection> strict = new ArrayList<>();
        for (EndpointSelection item : selections) if (item.strictPtp) strict.add(item);
        return strict;
    }

    private boolean supports(int operationCode) {
        return supportedOperations.contains(operationCode);
    }

    /**
     * Any remote mode other than 1 forces this style. Otherwise the model name decides. "CANON EOS
     * M50" matches, while "CANON EOS M50 MARK II" contains an excluded name and returns false.
     */
    private boolean usesEosMShutterStyle() {
        if (eosRemoteMode != 1) return true;
        String model = cameraModel.toUpperCase(Locale.ROOT);
        return model.contains("EOS M")
                && !model.contains("EOS M6 MARK II")
                && !model.contains("EOS M50 MARK II");
    }

    /**
     * A null response is reported with code 0, which responseName formats as "0x0000".
     */
    private void requireOk(PtpResult response, String action) throws IOException {
        if (response == null || response.responseCode != RESPONSE_OK) {
            throw new IOException(action + " thất bại (PTP "
                    + responseName(response == null ? 0 : response.responseCode) + ").");
        }
    }

    /**
     * Known codes get a name plus hex value, for example 0xA102 becomes "CameraNotReady 0xA102".
     * Unknown codes become four-digit hex, such as "0x2003".
     */
    private String responseName(int code) {
        switch (code) {
            case RESPONSE_OK:
                return "OK";
            case RESPONSE_OPERATION_NOT_SUPPORTED:
                return "OperationNotSupported 0x2005";
            case 0x2007:
                return "IncompleteTransfer 0x2007";
            case 0x2009:
                return "InvalidObjectHandle 0x2009";
            case 0x200f:
                return "AccessDenied 0x200F";
            case RESPONSE_DEVICE_BUSY:
                return "DeviceBusy 0x2019";
            case RESPONSE_SESSION_ALREADY_OPEN:
                return "SessionAlreadyOpen 0x201E";
            case 0x201d:
                return "InvalidParameter 0x201D";
            case RESPONSE_GENERAL_ERROR:
                return "GeneralError 0x2002";
            case RESPONSE_CANON_NOT_READY:
                return "CameraNotReady 0xA102";
            default:
                return String.format(Locale.ROOT, "0x%04X", code);
        }
    }

    /**
     * Requires both the flag and an open connection, because a failed connect leaves connected
     * false even though a device is recorded.
     */
    private void ensureConnected() throws IOException {
        if (!connected || connection == null) throw new IOException("Máy ảnh Canon USB chưa kết nối.");
    }

    /**
     * Teardown runs while the connection and endpoints still exist, because execute refuses to run
     * once they are cleared. The order is: release focus hold, stop live view if it was on, end
     * event mode or release control, close the session, release the interface, close the
     * connection. Every step swallows errors so a dead camera cannot block cleanup. With
     * clearError false the status text, last error and model name survive, as connect needs when
     * reporting a failed attempt.
     */
    private void disconnectLocked(boolean clearError) {
        try {
            focusHold.setEnabled(false);
        } catch (Exception ignored) {}
        connected = false;
        if (connection != null) {
            if (liveViewReady) {
                try {
                    if (eosProtocol) {
                        trySetEosProperty(PROP_EOS_EVF_OUTPUT_DEVICE, 0, false);
                        trySetEosProperty(PROP_EOS_EVF_MODE, 0, true);
                    } else if (supports(OP_CANON_VIEWFINDER_OFF)) {
                        execute(OP_CANON_VIEWFINDER_OFF, null, null, 1200);
                    }
                } catch (Exception ignored) {}
            }
            try {
                if (eosProtocol && supports(OP_EOS_SET_EVENT_MODE)) {
                    execute(OP_EOS_SET_EVENT_MODE, new long[]{0L}, null, 1200);
                } else if (!eosProtocol && supports(OP_CANON_TERMINATE_RELEASE_CONTROL)) {
                    execute(OP_CANON_TERMINATE_RELEASE_CONTROL, null, null, 1200);
                }
            } catch (Exception ignored) {}
            try { execute(OP_CLOSE_SESSION, null, null, 1200); } catch (Exception ignored) {}
            try { if (ptpInterface != null) connection.releaseInterface(ptpInterface); } catch (Exception ignored) {}
            connection.close();
        }
        connection = null;
        // Lets the shutter helper drop any state tied to the old connection, after the connection
        // field is already null.
        focusHold.disconnected();
        ptpInterface = null;
        bulkIn = null;
        bulkOut = null;
        interruptIn = null;
        device = null;
        supportedOperations.clear();
        inboundBytes = new byte[0];
        inboundOffset = 0;
        transactionId = 0xffffffff;
        eosProtocol = false;
        liveViewReady = false;
        consecutiveLiveViewMisses = 0;
        permissionPending = false;
        if (clearError) {
            status = "Chưa kết nối Canon USB";
            lastError = "";
            cameraModel = "Canon Camera";
        }
    }

    /**
     * While a USB permission request is pending the status shows the wait instead of the error,
     * but the error still goes out in the message and "error" fields.
     */
    private JSONObject failure(String message) {
        connected = false;
        lastError = message == null ? "Lỗi Canon PTP không xác định." : message;
        status = permissionPending ? "Chờ cấp quyền USB Canon" : lastError;
        return statusJson(false, lastError);
    }

    /**
     * Assembles a snapshot of the connection fields and the announced capabilities. focus_enabled
     * is forced false while disconnected. The JSON exception that put can declare is swallowed, so
     * a partly filled object is returned in that case.
     */
    private JSONObject statusJson(boolean success, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("success", success);
            json.put("connected", connected);
            json.put("focus_supported", supportsFocusHold());
            json.put("focus_enabled", connected && focusHold.isEnabled());
            json.put("permission_required", permissionPending);
            json.put("status", status);
            json.put("message", message == null ? status : message);
            json.put("protocol", eosProtocol ? "Canon EOS PTP" : "Canon PowerShot PTP");
            json.put("model", cameraModel);
            json.put("vendor_id", device == null ? 0 : device.getVendorId());
            json.put("product_id", device == null ? 0 : device.getProductId());
            json.put("interface_id", ptpInterface == null ? -1 : ptpInterface.getId());
            json.put("bulk_in", bulkIn == null ? 0 : bulkIn.getAddress());
            json.put("bulk_out", bulkOut == null ? 0 : bulkOut.getAddress());
            json.put("supports_liveview", supports(OP_EOS_GET_VIEWFINDER_DATA) && supports(OP_EOS_SET_PROP_VALUE_EX));
            json.put("supports_remote_release", supports(OP_EOS_REMOTE_RELEASE_ON) && supports(OP_EOS_REMOTE_RELEASE_OFF));
            json.put("supports_partial_object", supports(OP_GET_PARTIAL_OBJECT) || supports(OP_EOS_GET_PARTIAL_OBJECT));
            json.put("last_operation", String.format(Locale.ROOT, "0x%04X", lastOperationCode));
            json.put("last_response", responseName(lastResponseCode));
            if (!lastError.isEmpty()) json.put("error", lastError);
        } catch (Exception ignored) {}
        return json;
    }

    /**
     * Falls back to a generic message for a null exception, a null message or a blank message, so
     * the JSON never carries an empty error.
     */
    private String readableError(Exception error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty() ? "Lỗi kết nối Canon PTP." : message;
    }

    /**
     * Restores the thread's interrupt flag and turns the interruption into an IOException, so
     * every caller aborts through its normal IOException handling.
     */
    private static void sleep(long milliseconds) throws IOException {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Tác vụ Canon PTP bị gián đoạn.", error);
        }
    }

    /**
     * Busy and not-ready are the only codes the retry loops treat as worth waiting for.
     */
    private boolean isTransient(int responseCode) {
        return responseCode == RESPONSE_DEVICE_BUSY || responseCode == RESPONSE_CANON_NOT_READY;
    }

    /**
     * Outcome of one execute call. Null data or parameters are replaced by empty arrays, so
     * callers can test data.length without null checks.
     */
    private static final class PtpResult {
        final int responseCode;
        final byte[] data;
        final long[] responseParams;

        PtpResult(int responseCode, byte[] data, long[] responseParams) {
            this.responseCode = responseCode;
            this.data = data == null ? new byte[0] : data;
            this.responseParams = responseParams == null ? new long[0] : responseParams;
        }
    }

    /**
     * One decoded container. code holds the operation code for command and data containers and the
     * response code for response containers.
     */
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
     * One usable interface with its bulk pair and optional interrupt endpoint. strictPtp marks
     * interfaces whose class, subclass and protocol are exactly 6, 1 and 1.
     */
    private static final class EndpointSelection {
        final UsbInterface usbInterface;
        final UsbEndpoint bulkIn;
        final UsbEndpoint bulkOut;
        final UsbEndpoint interruptIn;
        final boolean strictPtp;

        EndpointSelection(UsbInterface usbInterface, UsbEndpoint bulkIn, UsbEndpoint bulkOut, UsbEndpoint interruptIn) {
            this.usbInterface = usbInterface;
            this.bulkIn = bulkIn;
            this.bulkOut = bulkOut;
            this.interruptIn = interruptIn;
            strictPtp = usbInterface.getInterfaceClass() == 6
                    && usbInterface.getInterfaceSubclass() == 1
                    && usbInterface.getInterfaceProtocol() == 1;
        }
    }
}
