/*
 * Drives MainActivity's JavaScript bridge under Robolectric against Booth's Canon and Sony USB
 * cameras, the way the page and the user would. Each test connects, answers the permission dialog
 * and waits for the pushed camera status. It then takes live view and captures, checking the
 * returned JPEGs and the release stages the camera recorded. A new Booth is built before each
 * test, so camera settings and recorded pushes start over.
 */
package com.raldedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.raldedor.android.stubs.Booth;
import com.raldedor.android.stubs.PageWebView;
import com.raldedor.android.stubs.PtpCamera;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UsbCameraTest {
    private Booth booth;

    @Before
    public void start() throws Exception {
        booth = Booth.start();
    }

    /** Connects as the page and the user do: connect, permission dialog, grant. */
    private JSONObject connect(String camera) throws Exception {
        // Until the permission dialog is answered, connectCamera only answers that permission is
        // required.
        JSONObject asked = new JSONObject(booth.bridge.connectCamera(camera, "", "", "", ""));
        assertTrue(asked.getBoolean("permission_required"));
        assertTrue(booth.answerUsbPermission(true));
        // The connection completes in background work, so this polls up to 100 times. Each round
        // idles at least 50 ms, about five seconds in all, waiting for the onCameraStatus push.
        for (int i = 0; i < 100; i++) {
            booth.idleFor(50);
            for (String push : PageWebView.pushed) {
                if (push.startsWith("onCameraStatus(")) {
                    // This drops the 15 characters of onCameraStatus( and the last two characters,
                    // leaving the JSON argument.
                    return new JSONObject(push.substring(15, push.length() - 2));
                }
            }
        }
        throw new AssertionError("no camera status was pushed");
    }

    private static byte[] image(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertTrue(answer, json.getBoolean("success"));
        String image = json.getString("image");
        // 23 is the length of data:image/jpeg;base64, and /9j/ is how the base64 of a JPEG's start
        // marker begins.
        assertTrue(image.startsWith("data:image/jpeg;base64,/9j/"));
        return Base64.decode(image.substring(23), Base64.DEFAULT);
    }

    private void shootsAndHoldsFocus(String camera, PtpCamera standIn) throws Exception {
        image(booth.bridge.liveView(camera));
        byte[] first = image(booth.bridge.capture(camera, false));
        byte[] second = image(booth.bridge.capture(camera, false));
        // The second shot must be over 64 KiB and must differ from the first in length or in its
        // byte at index 500, so the same picture twice fails.
        assertTrue(second.length > 65_536);
        assertNotEquals(first.length + ":" + first[500], second.length + ":" + second[500]);

        // Earlier release commands are cleared so that only the focus-held capture's stages are
        // compared.
        standIn.buttons.clear();
        assertTrue(new JSONObject(booth.bridge.setFocusHold(camera, true)).getBoolean("focus_enabled"));
        image(booth.bridge.capture(camera, true));
        // With focus hold on, the capture leaves S1 pressed after the shot.
        assertEquals(List.of("S1 down", "S2 down", "S2 up"), standIn.buttons);
        // Pausing the activity must send the pending S1 up within the 300 ms of idling.
        booth.controller.pause();
        booth.idleFor(300);
        assertEquals("S1 up", standIn.buttons.get(3));
        booth.controller.resume();
        assertFalse(new JSONObject(booth.bridge.disconnectCamera(camera)).getBoolean("connected"));
    }

    @Test
    public void canonConnectsAfterPermissionAndShoots() throws Exception {
        JSONObject status = connect("canon-usb");
        assertTrue(status.getBoolean("connected"));
        assertEquals("Canon EOS PTP", status.getString("protocol"));
        assertEquals("Canon EOS R6", status.getString("model"));
        shootsAndHoldsFocus("canon-usb", booth.canon);
    }

    @Test
    public void sonyConnectsAfterPermissionAndShoots() throws Exception {
        JSONObject status = connect("sony-usb");
        assertTrue(status.getBoolean("connected"));
        assertEquals("3.00", status.getString("protocol"));
        assertEquals("ILCE-7M4", status.getString("model"));
        shootsAndHoldsFocus("sony-usb", booth.sony);
    }

    @Test
    public void refusedPermissionLeavesNothingPending() throws Exception {
        // A refusal must clear the pending request, so the status reports neither connected nor
        // permission_required.
        booth.bridge.connectCamera("canon-usb", "", "", "", "");
        assertTrue(booth.answerUsbPermission(false));
        booth.idleFor(0);
        JSONObject status = new JSONObject(booth.bridge.cameraStatus("canon-usb"));
        assertFalse(status.getBoolean("connected"));
        assertFalse(status.getBoolean("permission_required"));
    }

    @Test
    public void canonModelsWithOnePressReleaseOfferNoFocusHold() throws Exception {
        booth.canon.model = "Canon EOS M50";
        assertTrue(connect("canon-usb").getBoolean("connected"));
        // An EOS M model must make setFocusHold refuse, while a plain capture still presses and
        // releases both stages.
        assertEquals("Máy Canon này không hỗ trợ giữ S1 qua kết nối USB hiện tại.",
                new JSONObject(booth.bridge.setFocusHold("canon-usb", true)).getString("message"));
        image(booth.bridge.capture("canon-usb", false));
        assertEquals(List.of("S1 down", "S2 down", "S2 up", "S1 up"), booth.canon.buttons);
    }

    @Test
    public void aSonyCaptureThatNeverArrivesFails() throws Exception {
        booth.sony.dropCaptures = true;
        connect("sony-usb");
        JSONObject answer = new JSONObject(booth.bridge.capture("sony-usb", false));
        assertFalse(answer.getBoolean("success"));
        assertEquals("Máy ảnh chưa lấy nét được. Vui lòng giữ yên và thử chụp lại.", answer.getString("message"));
    }
}
