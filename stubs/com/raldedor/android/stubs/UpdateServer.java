package com.raldedor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

import org.json.JSONObject;

/**
 * Stand-in for the app's update server: HTTPS on 127.0.0.1:443 as updates.example (the JVM's
 * hosts file and trust store point there), serving the feed at /app-download, its metadata
 * computed from the newer release of the app that the build made and signed, and that APK.
 */
public final class UpdateServer {
    public static final File APK = new File("target/update/app-update.apk");
    private static UpdateServer running;

    /** Requests seen, as "/app-download". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The feed's metadata; a test may change it. */
    public JSONObject feed;
    /** How many redirects come before the feed. */
    public volatile int redirects;
    /** When set, one byte of the APK is changed on the way. */
    public volatile boolean corrupt;
    /** The pause between the APK's eight parts, in ms. */
    public volatile int pace;

    private final byte[] apk;
    private final HttpsServer server;

    private UpdateServer() throws Exception {
        apk = Files.readAllBytes(APK.toPath());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("target/update/server.p12")) {
            keys.load(input, "changeit".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception error) {
                exchange.sendResponseHeaders(500, -1);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
    }

    /** The server, started once a run and reset for each start of the app. */
    public static synchronized UpdateServer start() throws Exception {
        if (running == null) running = new UpdateServer();
        running.reset();
        return running;
    }

    private synchronized void reset() throws Exception {
        requests.clear();
        redirects = 0;
        corrupt = false;
        pace = 150;
        try (ApkFile file = new ApkFile(APK)) {
            ApkMeta meta = file.getApkMeta();
            feed = new JSONObject()
                    .put("applicationId", meta.getPackageName())
                    .put("versionCode", Long.getLong("update.versionCode", meta.getVersionCode()))
                    .put("versionName", meta.getVersionName())
                    .put("minSdk", Integer.parseInt(meta.getMinSdkVersion()))
                    .put("sizeBytes", apk.length)
                    .put("sha256", sha256())
                    .put("apkUrl", "https://updates.example/apk/app-" + meta.getVersionName() + ".apk")
                    .put("notes", "Sửa lỗi kết nối máy ảnh Sony; Live View mượt hơn.");
        }
    }

    /** The SHA-256 of the newer release, in hex. */
    public static String sha256() throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(APK.toPath()))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void serve(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        requests.add(path);
        if (path.equals("/app-download") || path.startsWith("/hop/")) {
            int left = path.startsWith("/hop/") ? Integer.parseInt(path.substring(5)) : redirects;
            if (left > 0) {
                exchange.getResponseHeaders().set("Location", "/hop/" + (left - 1));
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            byte[] body;
            synchronized (this) {
                body = feed.toString().getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } else if (path.equals(new java.net.URL(feed.getString("apkUrl")).getPath())) {
            byte[] body = apk.clone();
            if (corrupt) body[body.length / 2] ^= 1;
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int part = (body.length + 7) / 8;
                for (int offset = 0; offset < body.length; offset += part) {
                    out.write(body, offset, Math.min(part, body.length - offset));
                    out.flush();
                    Thread.sleep(pace);
                }
            }
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
    }
}
