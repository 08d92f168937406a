/*
 * Checks an update source and a release's metadata before an update is accepted, and hashes a
 * downloaded file. httpsUrl and validateRelease throw IOException with a user-facing message at
 * the first rule that fails, and sha256 returns the lowercase hex digest of a file's bytes. The
 * three static methods share no state.
 */
package com.raldedor.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

final class AppUpdatePolicy {
    /**
     * Largest accepted declared size: 500 × 1024 × 1024 = 524,288,000 bytes.
     */
    static final long MAX_APK_BYTES = 500L * 1024L * 1024L;

    static URL httpsUrl(String value) throws IOException {
        URL url = new URL(value);
        // Rejects a URL whose scheme is not https in any letter case, whose host is empty, that
        // carries user credentials or that has a '#' fragment. A malformed string already fails in
        // the URL constructor with MalformedURLException, which is an IOException.
        if (!"https".equalsIgnoreCase(url.getProtocol()) ||
                url.getHost().isEmpty() ||
                url.getUserInfo() != null ||
                url.getRef() != null) {
            throw new IOException("Nguồn cập nhật phải là địa chỉ HTTPS hợp lệ.");
        }
        return url;
    }

    static void validateRelease(
            String expectedApplicationId,
            String applicationId,
            long availableVersionCode,
            long currentVersionCode,
            int minimumSdk,
            int deviceSdk,
            long apkSize,
            String sha256
    ) throws IOException {
        // Checks run in this order and stop at the first failure. applicationId must be non-null,
        // or equals throws NullPointerException.
        if (!applicationId.equals(expectedApplicationId)) {
            throw new IOException("Bản cập nhật không thuộc SE Photobooth này.");
        }
        // Equal codes fail too, so version 19 offered to an installed version 19 is rejected.
        if (availableVersionCode <= currentVersionCode) {
            throw new IOException("Bản cập nhật không mới hơn phiên bản đang dùng.");
        }
        if (minimumSdk < 1 || minimumSdk > deviceSdk) {
            throw new IOException("Bản cập nhật chưa hỗ trợ phiên bản Android của thiết bị.");
        }
        // The size must lie between 1024 and MAX_APK_BYTES, both inclusive.
        if (apkSize < 1024 || apkSize > MAX_APK_BYTES) {
            throw new IOException("Dung lượng bản cập nhật không hợp lệ.");
        }
        // Requires exactly 64 hex digits in either case, while sha256 below always produces
        // lowercase.
        if (sha256 == null || !sha256.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("Thông tin kiểm tra bản cập nhật không hợp lệ.");
        }
    }

    static String sha256(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65_536];
            for (int count = input.read(buffer); count != -1; count = input.read(buffer)) {
                digest.update(buffer, 0, count);
            }
        }
        StringBuilder hex = new StringBuilder(64);
        for (byte value : digest.digest()) {
            // Masking with 0xff makes each signed byte 0–255, so byte -1 prints as "ff" rather
            // than "ffffffff". Locale.ROOT keeps the output plain ASCII.
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        return hex.toString();
    }
}
