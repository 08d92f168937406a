/*
 * Connects through the bridge to a CcapiCamera stub that serves CCAPI over HTTP on the loopback
 * address. The tests cover login, live view, capture, focus hold, address forms, SSDP discovery,
 * version fallback, digest algorithms and busy handling. Each test checks the bridge's answers,
 * the requests the stub records, and its button log. A new Booth and stub are started before every
 * test, so settings such as busy or rootList hold only within one test.
 */
package com.raldedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.raldedor.android.stubs.Booth;
import com.raldedor.android.stubs.CcapiCamera;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CcapiCameraTest {
    private Booth booth;
    private CcapiCamera camera;

    @Before
    public void start() throws Exception {
        booth = Booth.start();
        camera = booth.ccapi;
    }

    /**
     * Always uses the wifi transport and the stub's user; only the address and password vary.
     */
    private JSONObject connect(String address, String password) throws Exception {
        return new JSONObject(booth.bridge.connectCamera("canon-ccapi", "wifi", address, camera.user, password));
    }

    /**
     * Fails the test with the raw answer when success is false, otherwise returns the data URL or
     * the empty string.
     */
    private String image(String answer) throws Exception {
        JSONObject json = new JSONObject(answer);
        assertTrue(answer, json.getBoolean("success"));
        return json.getString("image");
    }

    @Test
    public void connectsWithTheCamerasAccountOnly() throws Exception {
        // An empty account is refused before login with a hint pointing to the settings, a wrong
        // password gets the credentials message, and the right one reports the model and firmware.
        JSONObject anonymous = new JSONObject(booth.bridge.connectCamera(
                "canon-ccapi", "wifi", camera.address(), "", ""));
        assertEquals("Máy Canon yêu cầu tài khoản CCAPI. Hãy nhập tên tài khoản và mật khẩu trong Cài đặt máy ảnh.",
                anonymous.getString("message"));
        assertEquals("Tên tài khoản hoặc mật khẩu CCAPI không đúng.",
                connect(camera.address(), camera.password + "x").getString("message"));
        JSONObject connected = connect(camera.address(), camera.password);
        assertTrue(connected.getBoolean("connected"));
        assertEquals("Canon EOS R6 Mark II", connected.getString("model"));
        assertEquals("1.3.0", connected.getString("firmware"));
        assertTrue(new JSONObject(booth.bridge.cameraStatus("canon-ccapi")).getBoolean("connected"));
    }

    @Test
    public void liveViewAndCaptureGiveTheCamerasJpegs() throws Exception {
        connect(camera.address(), camera.password);
        assertTrue(image(booth.bridge.liveView("canon-ccapi")).startsWith("data:image/jpeg;base64,/9j/"));
        // Two captures give different images, the second longer than 80,000 Base64 characters, and
        // the second image is fetched from the card's 100CANON folder as IMG_0002.JPG.
        String first = image(booth.bridge.capture("canon-ccapi", false));
        String second = image(booth.bridge.capture("canon-ccapi", false));
        assertTrue(second.length() > 80_000);
        assertFalse(first.equals(second));
        assertTrue(camera.requests.contains("GET /ccapi/ver110/contents/card1/100CANON/IMG_0002.JPG"));

        assertFalse(new JSONObject(booth.bridge.disconnectCamera("canon-ccapi")).getBoolean("connected"));
        // Disconnect answers connected false, and the last request it makes is a POST to the live
        // view endpoint.
        assertEquals("POST /ccapi/ver100/shooting/liveview", camera.requests.get(camera.requests.size() - 1));
    }

    @Test
    public void heldFocusGoesThroughTheManualShutter() throws Exception {
        connect(camera.address(), camera.password);
        assertTrue(new JSONObject(booth.bridge.setFocusHold("canon-ccapi", true)).getBoolean("focus_enabled"));
        image(booth.bridge.capture("canon-ccapi", true));
        assertFalse(new JSONObject(booth.bridge.setFocusHold("canon-ccapi", false)).getBoolean("focus_enabled"));
        // The button log must match this exact order across holding focus, the held capture and
        // releasing the hold.
        assertEquals(List.of("S1 down", "S2 down", "released", "S1 down", "released"), camera.buttons);
    }

    @Test
    public void addressFormsWithAndWithoutPortOrPath() throws Exception {
        // A full URL with scheme and version path connects, and the stub is on port 8080. A bare
        // host connects too, and base_url keeps a given path with port 8080 added; port 1 has no
        // camera, so that connect answers success false.
        assertTrue(connect("http://" + camera.address() + "/ccapi/ver100/", camera.password).getBoolean("connected"));
        assertEquals(8080, camera.port);
        assertTrue(connect("127.0.0.1", camera.password).getBoolean("connected"));
        assertEquals("http://127.0.0.1:8080/ccapi", connect("127.0.0.1/ccapi", camera.password).getString("base_url"));
        JSONObject nobody = connect("127.0.0.1:1", camera.password);
        assertFalse(nobody.getBoolean("success"));
        assertFalse(nobody.getBoolean("connected"));
    }

    @Test
    public void anEmptyAddressFindsTheCameraBySsdp() throws Exception {
        // An empty address starts SSDP discovery, which leads to the stub's description.xml and a
        // base URL on its port. Once the stub stops answering discovery, connect reports that no
        // camera was found.
        JSONObject connected = connect("", camera.password);
        assertTrue(connected.toString(), connected.getBoolean("connected"));
        assertEquals("Canon EOS R6 Mark II", connected.getString("model"));
        assertEquals("http://127.0.0.1:" + camera.port + "/ccapi", connected.getString("base_url"));
        assertTrue(camera.requests.contains("GET /description.xml"));

        camera.discoverable = false;
        JSONObject nobody = connect("", camera.password);
        assertFalse(nobody.getBoolean("connected"));
        assertEquals("Không tìm thấy máy ảnh Canon CCAPI trên mạng hiện tại.", nobody.getString("message"));
    }

    @Test
    public void withoutTheRootListTheNewestVersionListAnswersAfterBusyReplies() throws Exception {
        // Without the root listing and with two busy replies, requests go to the ver140 and ver110
        // topurlfordev paths but not ver100, and live view then uses the ver110 flip path.
        camera.rootList = false;
        camera.busy = 2;
        assertTrue(connect(camera.address(), camera.password).getBoolean("connected"));
        assertTrue(camera.requests.contains("GET /ccapi/ver140/topurlfordev"));
        assertTrue(camera.requests.contains("GET /ccapi/ver110/topurlfordev"));
        assertFalse(camera.requests.contains("GET /ccapi/ver100/topurlfordev"));
        assertTrue(image(booth.bridge.liveView("canon-ccapi")).startsWith("data:image/jpeg"));
        assertTrue(camera.requests.contains("GET /ccapi/ver110/shooting/liveview/flip"));
    }

    @Test
    public void digestWithAnotherAlgorithmIsRefused() throws Exception {
        // A digest challenge that names SHA-256 is refused, and the message names the algorithm.
        camera.algorithm = "SHA-256";
        assertEquals("Canon yêu cầu thuật toán xác thực chưa hỗ trợ: SHA-256",
                connect(camera.address(), camera.password).getString("message"));
    }

    @Test
    public void liveViewWaitsOutBusyFramesThenGivesAnEmptyImage() throws Exception {
        connect(camera.address(), camera.password);
        image(booth.bridge.liveView("canon-ccapi"));
        // Three busy frames are waited out and a JPEG follows. With four, the answer is success
        // with an empty image, which MainActivity's image helper produces from an empty byte
        // array.
        camera.busy = 3;
        assertTrue(image(booth.bridge.liveView("canon-ccapi")).startsWith("data:image/jpeg"));
        camera.busy = 4;
        assertEquals("", image(booth.bridge.liveView("canon-ccapi")));
    }
}
