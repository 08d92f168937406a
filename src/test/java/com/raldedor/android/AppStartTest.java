/*
 * Starts the app through Booth and checks that the page URL is loaded, that the index.html asset
 * exists, and that the bridge answers status, version and errors while no camera is connected.
 */
package com.raldedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import com.raldedor.android.stubs.Booth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startsWithTheScreenAndAnAnsweringBridge() throws Exception {
        Booth booth = Booth.start();
        assertEquals("file:///android_asset/index.html", shadowOf(booth.page).getLastLoadedUrl());
        assertNotNull(booth.activity.getAssets().open("index.html"));
        // Before any connect, the Sony USB status reports connected false together with its idle
        // status text.
        JSONObject status = new JSONObject(booth.bridge.cameraStatus("sony-usb"));
        assertFalse(status.getBoolean("connected"));
        assertEquals("Chưa kết nối Sony USB", status.getString("status"));
        assertEquals("0.5.9", new JSONObject(booth.bridge.updateStatus()).getString("currentVersion"));
    }

    @Test
    public void cameraCallsBeforeConnectAnswerTheControllersMessage() throws Exception {
        Booth booth = Booth.start();
        // Each call that needs a connected camera answers success false with that controller's own
        // not-connected message, which shows these answers come through MainActivity's IOException
        // path.
        JSONObject liveView = new JSONObject(booth.bridge.liveView("canon-usb"));
        assertFalse(liveView.getBoolean("success"));
        assertEquals("Máy ảnh Canon USB chưa kết nối.", liveView.getString("message"));
        assertEquals("Máy ảnh Sony USB chưa kết nối.",
                new JSONObject(booth.bridge.capture("sony-usb", false)).getString("message"));
        assertEquals("Máy ảnh Canon CCAPI chưa kết nối.",
                new JSONObject(booth.bridge.setFocusHold("canon-ccapi", true)).getString("message"));
    }
}
