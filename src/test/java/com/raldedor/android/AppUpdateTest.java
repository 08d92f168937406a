/*
 * Drives the in-app updater end to end through the bridge, with Booth starting the activity and an
 * UpdateServer stub serving the feed and the APK. Checks, downloads and installs finish
 * asynchronously, so the tests call idleFor in small steps and poll updateStatus until the
 * expected state appears. Together they cover the resume check and its throttle, download
 * verification and cancel, the install dialog and the unknown-sources permission, the provider for
 * the ready APK, feed validation, the redirect limit, a signer mismatch, and the cleanup of stale
 * files on start.
 */
package com.raldedor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.provider.Settings;

import com.raldedor.android.stubs.Booth;
import com.raldedor.android.stubs.PageWebView;
import com.raldedor.android.stubs.UpdateServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    /**
     * URI at which the provider serves the downloaded APK; the installer intent must carry exactly
     * this URI.
     */
    private static final Uri READY = Uri.parse("content://com.raldedor.android.updates/ready.apk");

    private Booth booth;

    /** Starts the app and lets its check on resume end. */
    private void start() throws Exception {
        booth = Booth.start();
        // Each start waits until the check on resume has found the stub's newer release.
        awaitState("available");
    }

    private JSONObject awaitState(String state) throws Exception {
        JSONObject status = null;
        // Up to 200 polls of 50 ms each, about 10 s of idle time in all, before the test fails
        // with the last status seen.
        for (int i = 0; i < 200; i++) {
            booth.idleFor(50);
            status = new JSONObject(booth.bridge.updateStatus());
            if (status.getString("state").equals(state)) return status;
        }
        throw new AssertionError("state never became " + state + ": " + status);
    }

    /**
     * A failed forced check is expected to settle back in available, with the failure text as its
     * message.
     */
    private String checkFails() throws Exception {
        booth.bridge.checkUpdate();
        return awaitState("available").getString("message");
    }

    private void answerDialog(int which) throws Exception {
        // Waits up to 100 steps for a dialog to show, clicks the requested button, then idles once
        // so the click's callback runs.
        for (int i = 0; i < 100 && !(ShadowAlertDialog.getLatestDialog() != null
                && ShadowAlertDialog.getLatestDialog().isShowing()); i++) {
            booth.idleFor(50);
        }
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        booth.idleFor(0);
    }

    @Test
    public void checkOnResumeIsThrottledAndFindsTheNewRelease() throws Exception {
        start();
        JSONObject status = new JSONObject(booth.bridge.updateStatus());
        assertEquals("0.6.0", status.getString("versionName"));
        assertEquals(Files.size(UpdateServer.APK.toPath()), status.getLong("sizeBytes"));
        assertFalse(status.getString("notes").isEmpty());
        // The first push to the page is the checking state, so the page hears that the check has
        // started.
        assertTrue(PageWebView.pushed.get(0).startsWith("onUpdateStatus({\"state\":\"checking\""));
        // Pausing and resuming right away triggers another check on resume, but no new request is
        // sent, so the count stays at one.
        booth.controller.pause().resume();
        booth.idleFor(300);
        assertEquals(1, booth.update.requests.size());

        // Lowering the feed's versionCode to 19 makes the release no newer than the app, and the
        // forced check reports up to date.
        booth.update.feed.put("versionCode", 19);
        booth.bridge.checkUpdate();
        assertEquals("Bạn đang dùng phiên bản mới nhất.", awaitState("up_to_date").getString("message"));
    }

    @Test
    public void downloadVerifiesOrCancels() throws Exception {
        start();
        booth.bridge.downloadUpdate();
        booth.idleFor(300);
        // A cancel during the download returns to available with the cancel message. A corrupt
        // file then fails verification, and finally a good file reaches ready at 100 percent
        // progress.
        booth.bridge.cancelUpdate();
        assertEquals("Đã huỷ tải. Bạn có thể tải lại sau.", awaitState("available").getString("message"));

        booth.update.corrupt = true;
        booth.bridge.downloadUpdate();
        booth.idleFor(300);
        assertEquals("Tệp cập nhật không toàn vẹn. Vui lòng tải lại.", awaitState("available").getString("message"));

        booth.update.corrupt = false;
        booth.bridge.downloadUpdate();
        assertEquals(100, awaitState("ready").getInt("progress"));
    }

    @Test
    public void installAsksThenWaitsForPermissionThenOpensTheInstaller() throws Exception {
        start();
        booth.bridge.downloadUpdate();
        awaitState("ready");
        booth.bridge.installUpdate();
        // Postponing leaves the downloaded release ready.
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        awaitState("ready");

        booth.bridge.installUpdate();
        // Without permission to install unknown apps, confirming opens the system settings screen
        // and waits in permission. Granting the permission and resuming brings the state back to
        // ready.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitState("permission");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                shadowOf(booth.activity).getNextStartedActivity().getAction());
        shadowOf(booth.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        booth.controller.pause().resume();
        awaitState("ready");

        booth.bridge.installUpdate();
        // With the permission granted, the installer is started for a result with the provider URI
        // and a read grant; a canceled result brings the state back to ready.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        awaitState("installing");
        ShadowActivity.IntentForResult installer = shadowOf(booth.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.intent.getAction());
        assertEquals(READY, installer.intent.getData());
        assertTrue((installer.intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(AppUpdateController.INSTALL_REQUEST, installer.requestCode);
        shadowOf(booth.activity).receiveResult(installer.intent, Activity.RESULT_CANCELED, null);
        awaitState("ready");
    }

    @Test
    public void providerServesTheReadyApkReadOnly() throws Exception {
        start();
        booth.bridge.downloadUpdate();
        awaitState("ready");
        ContentResolver resolver = booth.activity.getContentResolver();
        byte[] apk = Files.readAllBytes(UpdateServer.APK.toPath());
        // The provider reports a fixed display name and the real size, gives the APK MIME type,
        // streams identical bytes, refuses write mode, and knows no other path.
        try (Cursor cursor = resolver.query(READY, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("SE-Photobooth-update.apk", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(apk.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("application/vnd.android.package-archive", resolver.getType(READY));
        try (InputStream input = resolver.openInputStream(READY)) {
            assertArrayEquals(apk, input.readAllBytes());
        }
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(READY, "w"));
        Uri other = Uri.parse("content://com.raldedor.android.updates/other.apk");
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(other));
        assertNull(resolver.query(other, null, null, null, null));
    }

    @Test
    public void feedMetadataIsRejected() throws Exception {
        start();
        // Each step fixes the previous bad field and breaks the next one: application id, then
        // size, then hash, then a plain http APK URL.
        booth.update.feed.put("applicationId", "com.other.app");
        assertEquals("Không kiểm tra được cập nhật: Nguồn cập nhật không thuộc ứng dụng này.", checkFails());
        booth.update.feed.put("applicationId", "com.raldedor.android").put("sizeBytes", 100);
        assertEquals("Không kiểm tra được cập nhật: Dung lượng bản cập nhật không hợp lệ.", checkFails());
        booth.update.feed.put("sizeBytes", Files.size(UpdateServer.APK.toPath())).put("sha256", "abc");
        assertEquals("Không kiểm tra được cập nhật: Thông tin kiểm tra bản cập nhật không hợp lệ.", checkFails());
        booth.update.feed.put("sha256", UpdateServer.sha256()).put("apkUrl", "http://updates.example/apk/app.apk");
        assertEquals("Không kiểm tra được cập nhật: Nguồn cập nhật phải là địa chỉ HTTPS hợp lệ.", checkFails());
    }

    @Test
    public void redirectsAreFollowedUpToFive() throws Exception {
        start();
        // Five redirects still succeed and the hop path is requested; six redirects fail the check
        // with the too-many-redirects message.
        booth.update.redirects = 5;
        booth.bridge.checkUpdate();
        awaitState("available");
        assertTrue(booth.update.requests.contains("/hop/0"));
        booth.update.redirects = 6;
        assertEquals("Không kiểm tra được cập nhật: Nguồn cập nhật chuyển hướng quá nhiều lần.", checkFails());
    }

    @Test
    public void anApkFromAnotherSignerIsRefused() throws Exception {
        start();
        // The installed app is made to appear signed by another certificate, so the downloaded
        // APK's signer no longer matches and the download falls back to available with the
        // signature message.
        Booth.installedSignedBy(Booth.certificate("server.p12", "server"));
        booth.bridge.downloadUpdate();
        booth.idleFor(300);
        assertEquals("Chữ ký APK không khớp app đang dùng. Không thể cài đè; hãy liên hệ nhà cung cấp.",
                awaitState("available").getString("message"));
    }

    @Test
    public void aStoredReleaseNoNewerThanTheAppIsDroppedOnStart() throws Exception {
        // Leaves behind a ready APK, a partial download and a stored release with versionCode 19,
        // with lastAttemptAt set to now. On start, both files and the stored release are removed,
        // the state is idle, and no request reaches the server.
        Context app = RuntimeEnvironment.getApplication();
        File ready = new File(app.getFilesDir(), "app_updates/ready.apk");
        ready.getParentFile().mkdirs();
        Files.write(ready.toPath(), new byte[2048]);
        File killedDownload = new File(ready.getParentFile(), "download-killed.part");
        Files.write(killedDownload.toPath(), new byte[2048]);
        app.getSharedPreferences("se_android_updates", Context.MODE_PRIVATE).edit()
                .putString("release", new JSONObject().put("versionCode", 19).toString())
                .putLong("lastAttemptAt", System.currentTimeMillis()).commit();
        booth = Booth.start();
        booth.idleFor(300);
        assertFalse(ready.exists());
        assertFalse(killedDownload.exists());
        assertEquals("idle", new JSONObject(booth.bridge.updateStatus()).getString("state"));
        assertFalse(app.getSharedPreferences("se_android_updates", Context.MODE_PRIVATE).contains("release"));
        assertTrue(booth.update.requests.isEmpty());
    }
}
