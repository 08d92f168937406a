/*
 * Serves Canon's CCAPI over loopback HTTP and answers SSDP searches for it. start() builds one
 * instance per run and resets its state. serve() then handles each request under the object's
 * lock, checking in turn the Digest header with its one-use nonce, the busy count and the path.
 * Each shot adds an entry to contents and to the list that the next event poll returns and
 * empties.
 */
package com.raldedor.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for a Canon camera's Camera Control API (CCAPI): an HTTP server on 127.0.0.1 (port
 * 8080 as on a camera, another when that is taken) with one account behind Digest
 * authentication (MD5, qop=auth), serving the API list (root list and per-version
 * topurlfordev), device information, live view, the shutter buttons, event polling and the
 * captured contents. An SSDP responder on UDP 127.0.0.1:1900 answers an M-SEARCH for the CCAPI
 * service with a LOCATION on the HTTP server, whose device description carries X_accessURL.
 */
public final class CcapiCamera {
    private static final String[] VERSIONS = {"ver100", "ver110"};
    private static final String[] VER100 = {"deviceinformation", "shooting/control/shutterbutton",
            "shooting/control/shutterbutton/manual", "shooting/liveview", "shooting/liveview/flip",
            "event/polling", "contents"};
    private static final String[] VER110 = {"deviceinformation", "event/polling"};
    private static final String SERVICE = "urn:schemas-canon-com:service:ICPO-CameraControlAPIService:1";
    private static final Pattern SEARCH_TARGET = Pattern.compile("(?im)^ST:\\s*(\\S+)");
    private static final Pattern PARAMETER = Pattern.compile("([a-z]+)=(?:\"([^\"]*)\"|([^,\\s]+))");
    private static CcapiCamera running;

    public final String user = "booth";
    public final String password;
    public final int port;
    /** Requests seen, as "GET /ccapi/ver100/deviceinformation". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** What the shutter buttons saw. */
    public final List<String> buttons = new CopyOnWriteArrayList<>();
    /** Whether GET /ccapi answers the root list; otherwise only topurlfordev does. */
    public volatile boolean rootList;
    /** How many coming requests answer 503, as a camera that is still busy. */
    public volatile int busy;
    /** The Digest algorithm the camera asks for. */
    public volatile String algorithm;
    /** Whether the SSDP responder answers searches for the CCAPI service. */
    public volatile boolean discoverable;

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> nonces = new HashSet<>();
    private final Map<String, byte[]> contents = new HashMap<>();
    private final List<String> added = new ArrayList<>();
    private boolean liveView;
    private int shots;
    private int frames;

    private CcapiCamera() throws IOException {
        password = String.format("%08x", random.nextInt());
        HttpServer bound;
        try {
            bound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0);
        } catch (BindException taken) {
            bound = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
        server = bound;
        port = server.getAddress().getPort();
        server.createContext("/", exchange -> {
            try {
                serve(exchange);
            } catch (Exception error) {
                reply(exchange, 500, "text/plain", String.valueOf(error));
            }
        });
        server.start();
        // The SSDP socket is bound unicast to loopback port 1900 and joins no multicast group,
        // unlike a camera, which hears M-SEARCH on the SSDP multicast group. A search only arrives
        // here when it is sent straight to this socket.
        DatagramSocket ssdp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 1900));
        Thread responder = new Thread(() -> answerSearches(ssdp), "ssdp-responder");
        responder.setDaemon(true);
        responder.start();
    }

    /** Answers an M-SEARCH for the CCAPI service, to its sender; other searches get no reply. */
    private void answerSearches(DatagramSocket ssdp) {
        byte[] buffer = new byte[8192];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                ssdp.receive(packet);
                String search = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                Matcher target = SEARCH_TARGET.matcher(search);
                if (!discoverable || !search.startsWith("M-SEARCH ") || !target.find()
                        || !target.group(1).equals(SERVICE)) {
                    continue;
                }
                byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n"
                        + "LOCATION: http://" + address() + "/description.xml\r\nST: " + SERVICE + "\r\n"
                        + "USN: uuid:00000000-0000-1000-8000-012345678901::" + SERVICE + "\r\n\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException error) {
                return;
            }
        }
    }

    /** The camera, started once a run and reset for each start of the app. */
    public static synchronized CcapiCamera start() throws IOException {
        if (running == null) running = new CcapiCamera();
        running.reset();
        return running;
    }

    private synchronized void reset() {
        requests.clear();
        buttons.clear();
        rootList = true;
        busy = 0;
        algorithm = "MD5";
        discoverable = true;
        nonces.clear();
        contents.clear();
        added.clear();
        liveView = false;
    }

    public String address() {
        return "127.0.0.1:" + port;
    }

    private synchronized void serve(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("/$", "");
        byte[] body = exchange.getRequestBody().readAllBytes();
        requests.add(method + " " + path);
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        if (path.equals("/description.xml")) {
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?>\n"
                    + "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                    + "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType>"
                    + "<friendlyName>Canon EOS R6 Mark II</friendlyName><manufacturer>Canon</manufacturer>"
                    + "<ns:X_accessURL xmlns:ns=\"urn:schemas-canon-com:schema-upnp\">" + host
                    + "/ccapi</ns:X_accessURL></device></root>");
            return;
        }
        if (!authorized(exchange, method)) {
            String nonce = String.format("%032x", new java.math.BigInteger(128, random));
            nonces.add(nonce);
            exchange.getResponseHeaders().add("WWW-Authenticate", "Digest realm=\"Camera\", nonce=\""
                    + nonce + "\", algorithm=" + algorithm + ", qop=\"auth\"");
            reply(exchange, 401, "application/json", json("message", "Unauthorized"));
            return;
        }
        if (busy > 0) {
            busy--;
            reply(exchange, 503, "application/json", json("message", "Device busy"));
            return;
        }
        if (path.equals("/ccapi")) {
            if (!rootList) {
                reply(exchange, 404, "application/json", json("message", "Not found"));
                return;
            }
            JSONObject list = new JSONObject();
            for (String version : VERSIONS) list.put(version, apiList(host, version));
            reply(exchange, 200, "application/json", list.toString());
            return;
        }
        Matcher api = Pattern.compile("/ccapi/(ver[0-9]+)/(.+)").matcher(path);
        if (!api.matches() || !List.of(VERSIONS).contains(api.group(1))) {
            reply(exchange, 404, "application/json", json("message", "Not found"));
            return;
        }
        String key = api.group(2).toLowerCase(Locale.ROOT);
        JSONObject request = body.length == 0 ? new JSONObject()
                : new JSONObject(new String(body, StandardCharsets.UTF_8));
        switch (method + " " + (key.startsWith("contents/") ? "contents" : key)) {
            case "GET topurlfordev":
                reply(exchange, 200, "application/json",
                        new JSONObject().put(api.group(1), apiList(host, api.group(1))).toString());
                return;
            // In this stub deviceinformation gives the same fixed fields on every call, unlike a
            // camera, which reports its own model, serial number and firmware.
            case "GET deviceinformation":
                reply(exchange, 200, "application/json", new JSONObject()
                        .put("manufacturer", "Canon Inc.").put("productname", "Canon EOS R6 Mark II")
                        .put("serialnumber", "012345678901").put("firmwareversion", "1.3.0").toString());
                return;
            case "POST shooting/liveview":
                liveView = !"off".equals(request.optString("liveviewsize"));
                reply(exchange, 200, "application/json", "{}");
                return;
            case "GET shooting/liveview/flip":
                if (!liveView) {
                    reply(exchange, 503, "application/json", json("message", "Live view not started"));
                    return;
                }
                reply(exchange, 200, "image/jpeg", Pictures.frame(++frames));
                return;
            case "POST shooting/control/shutterbutton":
                press("S1 down");
                press("S2 down");
                shoot();
                press("released");
                reply(exchange, 200, "application/json", "{}");
                return;
            case "POST shooting/control/shutterbutton/manual":
                switch (request.optString("action")) {
                    case "half_press":
                        press("S1 down");
                        break;
                    case "full_press":
                        press("S2 down");
                        shoot();
                        break;
                    case "release":
                        press("released");
                        break;
                    default:
                        reply(exchange, 400, "application/json", json("message", "Invalid parameter"));
                        return;
                }
                reply(exchange, 200, "application/json", "{}");
                return;
            case "GET event/polling":
                JSONObject events = new JSONObject();
                if (!added.isEmpty()) events.put("addedcontents", new JSONArray(added));
                added.clear();
                reply(exchange, 200, "application/json", events.toString());
                return;
            case "GET contents":
                byte[] photo = contents.get(path);
                if (photo != null) {
                    reply(exchange, 200, "image/jpeg", photo);
                    return;
                }
                break;
            default:
                break;
        }
        reply(exchange, 404, "application/json", json("message", "Not found"));
    }

    private static JSONArray apiList(String host, String version) throws Exception {
        JSONArray list = new JSONArray();
        for (String key : version.equals("ver100") ? VER100 : VER110) {
            list.put(new JSONObject().put("path", host + "/ccapi/" + version + "/" + key));
        }
        return list;
    }

    private void shoot() {
        String path = String.format("/ccapi/ver110/contents/card1/100CANON/IMG_%04d.JPG", ++shots);
        contents.put(path, Pictures.photo(2000 + shots));
        added.add(path);
    }

    private void press(String button) {
        buttons.add(button);
        if (PtpCamera.print) System.out.println("[CCAPI camera] " + button);
    }

    /** Checks the Digest response against the camera's account; each nonce serves once. */
    private boolean authorized(HttpExchange exchange, String method) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> values = new HashMap<>();
        Matcher matcher = PARAMETER.matcher(header);
        while (matcher.find()) values.put(matcher.group(1), matcher.group(2) != null ? matcher.group(2) : matcher.group(3));
        // A nonce is removed on its first use, so a client that reuses it with a higher nc is
        // challenged again; standard Digest leaves the server free to accept such reuse.
        if (!user.equals(values.get("username")) || !nonces.remove(values.get("nonce"))
                || !"auth".equals(values.get("qop")) || !algorithm.equals(values.get("algorithm"))) {
            return false;
        }
        // The hashes are MD5 whatever algorithm the challenge names, whereas RFC 7616 Digest
        // hashes with the named algorithm, such as SHA-256.
        String ha1 = md5(user + ":Camera:" + password);
        // The uri parameter goes into HA2 as the client sent it and is never compared with the
        // request's own path, a check that Digest servers are expected to make.
        String ha2 = md5(method + ":" + values.get("uri"));
        String expected = md5(ha1 + ":" + values.get("nonce") + ":" + values.get("nc") + ":"
                + values.get("cnonce") + ":auth:" + ha2);
        return expected.equals(values.get("response"));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static String json(String key, String value) throws Exception {
        return new JSONObject().put(key, value).toString();
    }

    private static void reply(HttpExchange exchange, int status, String type, String text) throws IOException {
        reply(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
