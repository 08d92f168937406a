/*
 * Calls AppUpdatePolicy's static checks directly, with no Android runtime. It checks which update
 * URLs pass, the order in which release rules refuse, and that sha256 gives a lowercase hex
 * digest.
 */
package com.raldedor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class AppUpdatePolicyTest {
    /**
     * Expected digest of the three bytes written in sha256IsLowercaseHex. The first
     * validateRelease call passes it uppercased, so validation accepts either case.
     */
    private static final String HASH = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";

    @Test
    public void onlyPlainHttpsUrlsPass() throws Exception {
        assertEquals("updates.example",
                AppUpdatePolicy.httpsUrl("https://updates.example/app-download").getHost());
        // The rejected forms are plain http, user info, a fragment, an empty host, and text that
        // is not a URL; each must throw IOException.
        for (String bad : new String[]{"http://updates.example/a", "https://user@updates.example/a",
                "https://updates.example/a#part", "https:///a", "not a url"}) {
            assertThrows(bad, IOException.class, () -> AppUpdatePolicy.httpsUrl(bad));
        }
    }

    @Test
    public void releaseRulesDecideInOrder() throws Exception {
        // A release that passes every rule: matching id, versionCode 20 above the current 19,
        // minSdk 26 within device SDK 35, and 2048 bytes.
        AppUpdatePolicy.validateRelease("a", "a", 20, 19, 26, 35, 2048, HASH.toUpperCase());
        // Each later case breaks one more rule while the earlier ones hold. The first case also
        // has a null hash and minSdk 0, which shows the id check is made before either of those.
        assertEquals("Bản cập nhật không thuộc SE Photobooth này.", refusal("b", 20, 19, 0, 2048, null));
        assertEquals("Bản cập nhật không mới hơn phiên bản đang dùng.", refusal("a", 19, 19, 26, 2048, HASH));
        assertEquals("Bản cập nhật chưa hỗ trợ phiên bản Android của thiết bị.", refusal("a", 20, 19, 36, 2048, HASH));
        // 1023 bytes is refused while 2048 passes, so the lower size bound lies between them;
        // MAX_APK_BYTES plus one is refused at the top.
        assertEquals("Dung lượng bản cập nhật không hợp lệ.", refusal("a", 20, 19, 26, 1023, HASH));
        assertEquals("Dung lượng bản cập nhật không hợp lệ.",
                refusal("a", 20, 19, 26, AppUpdatePolicy.MAX_APK_BYTES + 1, HASH));
        assertEquals("Thông tin kiểm tra bản cập nhật không hợp lệ.", refusal("a", 20, 19, 26, 2048, "abc"));
    }

    @Test
    public void sha256IsLowercaseHex() throws Exception {
        File file = File.createTempFile("apk", ".bin");
        Files.write(file.toPath(), "abc".getBytes(StandardCharsets.US_ASCII));
        assertEquals(HASH, AppUpdatePolicy.sha256(file));
    }

    /**
     * Fixes the expected application id at "a" and the device SDK at 35, then returns the refusal
     * message.
     */
    private static String refusal(String id, long code, long current, int minSdk, long size, String sha) {
        return assertThrows(IOException.class, () -> AppUpdatePolicy.validateRelease(
                "a", id, code, current, minSdk, 35, size, sha)).getMessage();
    }
}
