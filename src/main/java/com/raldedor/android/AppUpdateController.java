/*
 * Manages in-app updates: it fetches a JSON release description over HTTPS, keeps the accepted
 * description in SharedPreferences, downloads the APK to a temporary file, verifies it and then
 * hands it to the Android package installer. A single state string, guarded by the object's
 * monitor, moves through checking, downloading, verifying and installing. publish() pushes a JSON
 * snapshot of that state to the listener on the UI thread. Network and file work runs on one
 * background thread, and the busy states reject new requests while a task is running. The normal
 * order of calls is check, then download, then install; close() stops everything for good.
 */
package com.raldedor.android;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class AppUpdateController {
    /**
     * Both callbacks run on the UI thread. beforeInstall receives two runnables: the first starts
     * the system installer, the second puts the state back to "ready" with a reminder message, and
     * the listener chooses which one to run.
     */
    interface Listener {
        void changed(JSONObject status);
        void beforeInstall(Runnable install, Runnable postpone);
    }

    /**
     * The activity receives this request code again in onActivityResult once the installer opened
     * by launchInstaller returns.
     */
    static final int INSTALL_REQUEST = 1005;
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, which is six hours. Unforced checks are spaced from
     * lastAttemptAt, so a failed attempt also waits the full interval.
     */
    private static final long CHECK_INTERVAL = 6L * 60L * 60L * 1000L;

    private final Activity activity;
    private final SharedPreferences prefs;
    /**
     * A single thread runs the check, download and install tasks one at a time, in the order they
     * were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Listener listener;
    private final File partial;
    private final File ready;
    private final File directory;
    /**
     * Read once in the constructor. If the package lookup fails, the code stays 0 and the name
     * stays "", so any remote versionCode of 1 or more counts as newer.
     */
    private final long installedCode;
    private final String installedName;

    /**
     * These flags are volatile because the worker reads them between chunks without holding the
     * lock, while close() and cancel() set them from other threads.
     */
    private volatile boolean closed;
    private volatile boolean cancelled;
    /**
     * Holds the open connection so cancel() or close() can disconnect it from another thread,
     * which makes a blocked read fail.
     */
    private volatile HttpURLConnection connection;
    /**
     * Takes the values idle, checking, available, ready, up_to_date, error, downloading,
     * verifying, installing and permission. It is written only inside publish(), under the lock.
     */
    private String state = "idle";
    private String message = "";
    private long received;
    /**
     * The last accepted release that is newer than the installed version, or null when there is
     * none.
     */
    private JSONObject release;

    AppUpdateController(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        prefs = activity.getSharedPreferences("se_android_updates", Activity.MODE_PRIVATE);
        directory = new File(activity.getFilesDir(), "app_updates");
        // A random name per controller keeps stale partial files from being reused. The
        // constructor deletes every partial file at its end, also those of a killed process.
        partial = new File(directory, "download-" + UUID.randomUUID() + ".part");
        ready = new File(directory, "ready.apk");

        // A stored feed different from the built-in one invalidates the cached release.
        if (prefs.contains("feedUrl")) {
            // The feedUrl key is removed in every case, so this block runs only once per stored
            // value. Only a mismatch also drops the cached release and timestamps; with
            // lastAttemptAt gone, the next unforced check runs right away.
            String storedFeedUrl = prefs.getString("feedUrl", "");
            SharedPreferences.Editor migration = prefs.edit().remove("feedUrl");
            if (!feedUrl().equals(storedFeedUrl.trim())) {
                migration.remove("release").remove("lastAttemptAt").remove("lastCheckedAt");
                ready.delete();
            }
            migration.apply();
        }

        long currentCode = 0;
        String currentName = "";
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            currentCode = versionCode(info);
            currentName = info.versionName;
        } catch (Exception ignored) { }
        installedCode = currentCode;
        installedName = currentName;

        // A stored release is kept only if it is newer and passes validate(). An empty store gives
        // "{}", optLong returns 0, and that goes to the else branch. Bad JSON or a failed
        // validation ends in the catch, which clears the same things.
        try {
            JSONObject stored = new JSONObject(prefs.getString("release", "{}"));
            if (stored.optLong("versionCode") > installedCode) {
                validate(stored);
                release = stored;
                // Here the state comes only from whether ready.apk exists; the file itself is
                // checked again by install().
                state = ready.isFile() ? "ready" : "available";
            } else {
                ready.delete();
                prefs.edit().remove("release").apply();
            }
        } catch (Exception ignored) {
            ready.delete();
            prefs.edit().remove("release").apply();
        }
        // listFiles returns null when the directory has not been created yet, hence the null
        // check.
        File[] partials = directory.listFiles((folder, name) -> name.endsWith(".part"));
        if (partials != null) for (File stale : partials) stale.delete();
    }

    private static long versionCode(PackageInfo info) {
        // From API 28, getLongVersionCode is used; older releases have only the int versionCode.
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode()
                : info.versionCode;
    }

    private String feedUrl() {
        return "https://updates.example/app-download";
    }

    /**
     * Builds a snapshot of the state under the lock. progress is capped at 100, and a sizeBytes of
     * 0 is replaced by 1 in the division. For example, 512 bytes received of 2048 gives 25. A JSON
     * error stops filling the object, and the fields added so far are returned.
     */
    synchronized JSONObject status() {
        JSONObject status = new JSONObject();
        try {
            status.put("state", state);
            status.put("message", message);
            status.put("currentVersion", installedName);
            status.put("currentVersionCode", installedCode);
            status.put("feedUrl", feedUrl());
            status.put("configured", !feedUrl().isEmpty());
            status.put("canInstall", activity.getPackageManager().canRequestPackageInstalls());
            status.put("receivedBytes", received);
            status.put("lastCheckedAt", prefs.getLong("lastCheckedAt", 0));
            if (release != null) {
                status.put("versionName", release.optString("versionName"));
                status.put("versionCode", release.optLong("versionCode"));
                status.put("notes", release.optString("notes"));
                status.put("sizeBytes", release.optLong("sizeBytes"));
                status.put("progress", Math.min(100, received * 100 / Math.max(
                        1, release.optLong("sizeBytes"))));
            }
        } catch (Exception ignored) { }
        return status;
    }

    /**
     * While one of these four states is set, check(), download() and install() return without
     * doing anything.
     */
    private synchronized boolean working() {
        return Arrays.asList("checking", "downloading", "verifying", "installing")
                .contains(state);
    }

    /**
     * state, message and the snapshot are set together under the lock so the payload matches the
     * new state. closed is checked again on the UI thread because close() can run before the
     * posted runnable does.
     */
    private void publish(String nextState, String nextMessage) {
        JSONObject payload;
        synchronized (this) {
            if (closed) return;
            state = nextState;
            message = nextMessage;
            payload = status();
        }
        activity.runOnUiThread(() -> {
            if (!closed) listener.changed(payload);
        });
    }

    /**
     * force skips the six-hour interval and reports a missing feed address. Otherwise a check that
     * comes too soon does nothing.
     */
    synchronized void check(boolean force) {
        if (closed || working()) return;
        String feed = feedUrl();
        if (feed.isEmpty()) {
            if (force) publish(state, "Chưa cấu hình nguồn cập nhật.");
            return;
        }
        long now = System.currentTimeMillis();
        // Example: a last attempt 7,200,000 ms ago is below 21,600,000, so the check returns
        // without running.
        if (!force && now - prefs.getLong("lastAttemptAt", 0) < CHECK_INTERVAL) return;
        // The time is stored before any network access, so attempts that fail also count toward
        // the interval.
        prefs.edit().putLong("lastAttemptAt", now).apply();
        // Computed before the worker starts. A failed check returns to this state when a release
        // is known: "ready" only if both the file and the release exist.
        String fallbackState = ready.isFile() && release != null ? "ready" : "available";
        cancelled = false;
        publish("checking", "Đang kiểm tra phiên bản mới...");
        worker.execute(() -> {
            try {
                HttpURLConnection current = openHttps(AppUpdatePolicy.httpsUrl(feed));
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                try (InputStream input = current.getInputStream()) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        requireRunning();
                        // The limit is 128 × 1024 = 131,072 bytes and is checked before each
                        // write, so the buffer never goes past it.
                        if (output.size() + count > 128 * 1024) {
                            throw new Exception("Thông tin cập nhật quá lớn.");
                        }
                        output.write(buffer, 0, count);
                    }
                }
                // On success, the connection is closed here and the field cleared. The catch block
                // does the same on failure.
                current.disconnect();
                connection = null;
                JSONObject metadata = new JSONObject(
                        output.toString(StandardCharsets.UTF_8.name()));
                // These checks run before validate() so that a feed for another package, or one
                // with a missing or non-positive versionCode, gets its own message.
                if (!activity.getPackageName().equals(metadata.optString("applicationId"))) {
                    throw new Exception("Nguồn cập nhật không thuộc ứng dụng này.");
                }
                if (!metadata.has("versionCode") || metadata.getLong("versionCode") < 1) {
                    throw new Exception("Thông tin phiên bản không hợp lệ.");
                }
                // An equal or lower versionCode means there is nothing to install, so any stored
                // release and downloaded file are thrown away.
                if (metadata.getLong("versionCode") <= installedCode) {
                    synchronized (this) {
                        release = null;
                    }
                    ready.delete();
                    prefs.edit().remove("release")
                            .putLong("lastCheckedAt", now).apply();
                    publish("up_to_date", "Bạn đang dùng phiên bản mới nhất.");
                    return;
                }
                validate(metadata);
                requireRunning();
                boolean sameRelease;
                // A feed entry with the same versionCode and the same sha256 (compared without
                // regard to case) as the current release keeps the downloaded ready.apk. A rebuild
                // with the same code but a new hash deletes it.
                synchronized (this) {
                    sameRelease = release != null
                            && metadata.getLong("versionCode") == release.optLong("versionCode")
                            && metadata.getString("sha256").equalsIgnoreCase(
                            release.optString("sha256"));
                    release = metadata;
                }
                if (!sameRelease) ready.delete();
                prefs.edit().putString("release", metadata.toString())
                        .putLong("lastCheckedAt", now).apply();
                publish(sameRelease && ready.isFile() ? "ready" : "available",
                        "Có phiên bản SE Photobooth mới.");
            } catch (Exception error) {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                // release is read here to choose the state: "error" when no release is known,
                // otherwise the fallback state saved before the task.
                publish(release == null ? "error" : fallbackState,
                        "Không kiểm tra được cập nhật: " + friendly(error));
            }
        });
    }

    /**
     * Throws if applicationId, versionCode, minSdk, sizeBytes, sha256, apkUrl or versionName is
     * missing, or if a policy check fails. versionName must not be blank and may have at most 100
     * characters; notes may have at most 8000. It runs on restore, after a check, before a
     * download and inside verifyApk.
     */
    private void validate(JSONObject metadata) throws Exception {
        AppUpdatePolicy.validateRelease(metadata.getString("applicationId"),
                activity.getPackageName(), metadata.getLong("versionCode"), installedCode,
                metadata.getInt("minSdk"), Build.VERSION.SDK_INT,
                metadata.getLong("sizeBytes"), metadata.getString("sha256"));
        AppUpdatePolicy.httpsUrl(metadata.getString("apkUrl"));
        if (metadata.getString("versionName").trim().isEmpty()
                || metadata.getString("versionName").length() > 100
                || metadata.optString("notes").length() > 8000) {
            throw new Exception("Thông tin phiên bản không hợp lệ.");
        }
    }

    /**
     * Makes at most six requests. A 3xx answer moves on to its Location; a sixth redirect in a row
     * ends the loop and throws. Only 200 is returned, and any other status outside 300–399 throws.
     */
    private HttpURLConnection openHttps(URL initial) throws Exception {
        URL url = initial;
        for (int redirects = 0; redirects <= 5; redirects++) {
            requireRunning();
            HttpURLConnection current = (HttpURLConnection) AppUpdatePolicy
                    .httpsUrl(url.toString()).openConnection();
            // Stored before the blocking getResponseCode so that cancel() or close() can
            // disconnect it while it waits.
            connection = current;
            current.setConnectTimeout(15_000);
            current.setReadTimeout(30_000);
            current.setInstanceFollowRedirects(false);
            // Asks for uncompressed bodies, so the Content-Length and the bytes read are compared
            // directly with the raw sizeBytes of the APK.
            current.setRequestProperty("Accept-Encoding", "identity");
            current.setRequestProperty("Accept", "application/json, "
                    + "application/vnd.android.package-archive;q=0.9, */*;q=0.8");
            current.setRequestProperty("Cache-Control", "no-cache");
            int code = current.getResponseCode();
            if (code < 300 || code > 399) {
                if (code != 200) {
                    current.disconnect();
                    throw new Exception("Máy chủ cập nhật trả về HTTP " + code + ".");
                }
                return current;
            }
            // Redirects are followed manually so every hop is checked to be HTTPS.
            String location = current.getHeaderField("Location");
            current.disconnect();
            if (location == null) {
                throw new Exception("Địa chỉ cập nhật chuyển hướng không hợp lệ.");
            }
            // A relative Location is resolved against the address just requested.
            url = AppUpdatePolicy.httpsUrl(new URL(url, location).toString());
        }
        throw new Exception("Nguồn cập nhật chuyển hướng quá nhiều lần.");
    }

    synchronized void download() {
        if (closed || working() || release == null) return;
        // The release is copied into target so that a later check replacing release does not
        // change what this download verifies.
        JSONObject target = release;
        cancelled = false;
        received = 0;
        publish("downloading", "Đang tải bản cập nhật...");
        worker.execute(() -> {
            try {
                validate(target);
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new Exception("Không tạo được thư mục tải cập nhật.");
                }
                long expected = target.getLong("sizeBytes");
                long usable = new StatFs(directory.getAbsolutePath()).getAvailableBytes();
                // Needs twice the APK size plus 50 MiB. For example, a 40 MiB APK needs at least
                // 130 MiB free.
                if (usable < expected * 2L + 50L * 1024L * 1024L) {
                    throw new Exception("Thiết bị không đủ dung lượng để cập nhật.");
                }
                HttpURLConnection current = openHttps(AppUpdatePolicy.httpsUrl(target.getString("apkUrl")));
                // getContentLengthLong returns -1 when the length is unknown, so only a positive
                // length that differs from sizeBytes is rejected.
                long declared = current.getContentLengthLong();
                if (declared > 0 && declared != expected) {
                    throw new Exception("Dung lượng tệp không khớp thông tin cập nhật.");
                }
                long total = 0;
                long lastPublished = 0;
                try (InputStream input = current.getInputStream();
                     FileOutputStream output = new FileOutputStream(partial)) {
                    byte[] buffer = new byte[64 * 1024];
                    int count;
                    while ((count = input.read(buffer)) != -1) {
                        requireRunning();
                        total += count;
                        // Stops as soon as the body is larger than announced, instead of writing
                        // the extra bytes.
                        if (total > expected) {
                            throw new Exception("Tệp cập nhật lớn hơn dung lượng công bố.");
                        }
                        output.write(buffer, 0, count);
                        synchronized (this) { received = total; }
                        // Progress updates are sent at most once every 250 ms, so the UI thread is
                        // not flooded with one message per 64 KiB chunk.
                        if (System.currentTimeMillis() - lastPublished > 250) {
                            lastPublished = System.currentTimeMillis();
                            publish("downloading", "Đang tải bản cập nhật...");
                        }
                    }
                    // Flushes the file to storage before it is hashed and renamed.
                    output.getFD().sync();
                }
                if (total != expected) {
                    throw new Exception("Tệp cập nhật chưa tải đủ. Vui lòng tải lại.");
                }
                current.disconnect();
                connection = null;
                publish("verifying", "Đang kiểm tra bản cập nhật...");
                verifyApk(partial, target);
                // close() is also synchronized, so it either runs before this block, and
                // requireRunning stops the rename, or it runs after ready.apk is in place.
                synchronized (this) {
                    requireRunning();
                    if (ready.exists() && !ready.delete()) {
                        throw new Exception("Không thay thế được tệp cập nhật cũ.");
                    }
                    if (!partial.renameTo(ready)) {
                        throw new Exception("Không lưu được tệp cập nhật.");
                    }
                }
                publish("ready", "Đã tải xong. Bạn có thể cài cập nhật khi phiên chụp kết thúc.");
            } catch (Exception error) {
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                // The partial file is removed on any failure. cancelled decides whether the user
                // sees the cancel message or the error.
                partial.delete();
                publish("available", cancelled ? "Đã huỷ tải. Bạn có thể tải lại sau."
                        : friendly(error));
            }
        });
    }

    /**
     * Checks in this order: size and SHA-256 first, then the parsed archive's package name,
     * versionCode, versionName and minSdkVersion, and last its signers against those of the
     * installed app.
     */
    private void verifyApk(File file, JSONObject target) throws Exception {
        // Downloaded metadata must still be internally valid before comparing the file.
        validate(target);
        if (file.length() != target.getLong("sizeBytes")
                || !AppUpdatePolicy.sha256(file)
                .equalsIgnoreCase(target.getString("sha256"))) {
            throw new Exception("Tệp cập nhật không toàn vẹn. Vui lòng tải lại.");
        }
        int signatureFlag = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), signatureFlag);
        PackageInfo current = pm.getPackageInfo(activity.getPackageName(), signatureFlag);
        if (archive == null
                || !activity.getPackageName().equals(archive.packageName)
                || versionCode(archive) != target.getLong("versionCode")
                || !target.getString("versionName").equals(archive.versionName)
                || archive.applicationInfo == null
                || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT) {
            throw new Exception("APK không khớp thông tin bản cập nhật hoặc không hỗ trợ thiết bị.");
        }
        // The signer sets must be equal. An empty set for the installed app is rejected, so two
        // empty sets never count as a match.
        if (!signatures(current).equals(signatures(archive)) || signatures(current).isEmpty()) {
            throw new Exception("Chữ ký APK không khớp app đang dùng. "
                    + "Không thể cài đè; hãy liên hệ nhà cung cấp.");
        }
    }

    /**
     * Turns each signer certificate into its string form. A missing signingInfo or signatures
     * array gives an empty set.
     */
    private Set<String> signatures(PackageInfo info) {
        Signature[] signers;
        if (Build.VERSION.SDK_INT >= 28) {
            signers = info.signingInfo == null ? null
                    : info.signingInfo.getApkContentsSigners();
        } else {
            signers = info.signatures;
        }
        Set<String> result = new HashSet<>();
        if (signers != null) {
            for (Signature signature : signers) {
                result.add(signature.toCharsString());
            }
        }
        return result;
    }

    /**
     * Requires a known release and an existing ready.apk. Verification runs on the worker, and the
     * listener is then asked on the UI thread whether to go ahead.
     */
    synchronized void install() {
        if (closed || working() || release == null || !ready.isFile()) return;
        JSONObject verifiedRelease = release;
        cancelled = false;
        publish("verifying", "Đang kiểm tra trước khi cài đặt...");
        worker.execute(() -> {
            try {
                // ready.apk is re-verified on every install, because it may have sat on disk since
                // it was downloaded. A failed check deletes it, unless close() stopped it, and sends
                // the state back to "available".
                verifyApk(ready, verifiedRelease);
                requireRunning();
                activity.runOnUiThread(() -> {
                    if (closed) return;
                    listener.beforeInstall(this::launchInstaller,
                            () -> publish("ready", "Vui lòng kết thúc phiên chụp, thanh toán và in trước khi cập nhật."));
                });
            } catch (Exception error) {
                if (!closed) ready.delete();
                publish("available", friendly(error));
            }
        });
    }

    /**
     * Runs on the UI thread when the listener calls the install runnable. Without permission to
     * install packages, it moves to "permission" and opens that app's settings page; resume()
     * takes the state back to "ready" afterwards.
     */
    private void launchInstaller() {
        if (closed) return;
        try {
            if (!activity.getPackageManager().canRequestPackageInstalls()) {
                publish("permission", "Hãy cho phép SE Photobooth cài bản cập nhật, sau đó quay lại bấm Cài cập nhật.");
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
                return;
            }
            // The installer reads the APK through this content URI. The read-permission flag below
            // gives it access to the URI.
            Uri uri = Uri.parse("content://" + activity.getPackageName() + ".updates/ready.apk");
            Intent intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the installer to report its outcome to onActivityResult with INSTALL_REQUEST.
            intent.putExtra(Intent.EXTRA_RETURN_RESULT, true);
            publish("installing", "Vui lòng xác nhận cài đặt trong cửa sổ Android.");
            activity.startActivityForResult(intent, INSTALL_REQUEST);
        } catch (Exception error) {
            publish("ready", "Không mở được trình cài đặt Android. Vui lòng thử lại.");
        }
    }

    /**
     * Meant for when the activity comes back to the foreground. It acts only if the state is
     * "permission" and the permission has since been granted.
     */
    synchronized void resume() {
        if ("permission".equals(state)
                && activity.getPackageManager().canRequestPackageInstalls()) {
            publish("ready", "Đã cấp quyền. Bấm Cài cập nhật để tiếp tục.");
        }
    }

    /**
     * Every outcome returns to "ready", since a successful install replaces this process.
     */
    void installReturned() {
        if (!closed) {
            publish("ready", "Cài đặt chưa hoàn tất. Bạn có thể bấm Cài cập nhật để thử lại.");
        }
    }

    /**
     * Acts only while downloading. Disconnecting makes the blocked read throw, and the catch in
     * download() then sees cancelled set and shows the cancel message.
     */
    synchronized void cancel() {
        if (!"downloading".equals(state)) return;
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
    }

    /**
     * Called between chunks and before each request so that cancel, close or thread interruption
     * ends a task with an exception.
     */
    private void requireRunning() throws Exception {
        if (cancelled || closed || Thread.currentThread().isInterrupted()) {
            throw new Exception("Đã dừng cập nhật.");
        }
    }

    /**
     * Timeouts and unknown hosts get fixed messages. Otherwise the exception's own message is
     * used, with a generic one when that is null.
     */
    private String friendly(Exception error) {
        if (error instanceof SocketTimeoutException) {
            return "Kết nối cập nhật quá thời gian chờ. Vui lòng thử lại.";
        }
        if (error instanceof UnknownHostException) {
            return "Không kết nối được máy chủ cập nhật. Kiểm tra Internet rồi thử lại.";
        }
        return error.getMessage() == null ? "Không cập nhật được. Vui lòng thử lại."
                : error.getMessage();
    }

    /**
     * Cannot be undone: once closed is set, publish() does nothing, and shutdownNow interrupts the
     * worker and drops tasks still waiting in its queue.
     */
    synchronized void close() {
        closed = true;
        cancelled = true;
        HttpURLConnection current = connection;
        if (current != null) current.disconnect();
        worker.shutdownNow();
    }
}
