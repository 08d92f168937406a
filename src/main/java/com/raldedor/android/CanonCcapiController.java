/*
 * Connects to a networked camera's HTTP control API over an Android Wi-Fi or Ethernet network and
 * then drives live view, capture and a held half-press focus. connect ranks networks, takes
 * endpoints either from a typed address or from SSDP multicast discovery, and establish loads the
 * advertised API paths and device information. Later calls go through request, which opens
 * connections on the selected Network and, on a Digest 401 challenge, retries once with an
 * Authorization header. connect, disconnect, setFocusEnabled, getLiveViewJpeg and captureJpeg hold
 * one lock because they share the selected network, base URLs, API map and flags. Live view and
 * capture throw until a connect has succeeded.
 */
package com.raldedor.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Canon CCAPI controller using Android's native Network APIs.
 *
 * HttpURLConnection plus Network.bindSocket() keeps Ethernet/LAN and Wi-Fi traffic
 * on the Android Network selected for the connected camera.
 */
final class CanonCcapiController {
    /**
     * Can be overridden with the ccapi.ssdp.host system property. The value is used both as the
     * datagram destination and in the M-SEARCH HOST header.
     */
    private static final String SSDP_HOST = System.getProperty("ccapi.ssdp.host", "239.255.255.250");
    private static final int SSDP_PORT = 1900;
    private static final String SSDP_TARGET = "urn:schemas-canon-com:service:ICPO-CameraControlAPIService:1";
    /**
     * Used both as the socket read timeout and as the listening window for each discovery attempt.
     * With two attempts, one network can spend about 3.6 s before discovery gives up.
     */
    private static final int DISCOVERY_TIMEOUT_MS = 1800;
    private static final int CONNECT_TIMEOUT_MS = 5000;
    private static final int READ_TIMEOUT_MS = 10000;
    /**
     * 160 × 1024 × 1024 = 167,772,160 bytes. readAll aborts a response body that grows past this.
     */
    private static final int MAX_RESPONSE_BYTES = 160 * 1024 * 1024;
    /**
     * Lazily captures the text of the first element whose tag name contains X_accessURL, with any
     * prefix or attributes. DOTALL lets the value span line breaks in the device description XML.
     */
    private static final Pattern ACCESS_URL_PATTERN =
            Pattern.compile("<[^>]*X_accessURL[^>]*>(.*?)</[^>]*X_accessURL>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Group 1 is the parameter name, group 2 is a quoted value and group 3 is a bare token ending
     * at a comma or whitespace. The leading scheme word has no '=', so it is skipped. For example,
     * realm="cam", nonce=abc yields realm→cam and nonce→abc.
     */
    private static final Pattern DIGEST_PARAMETER_PATTERN =
            Pattern.compile("([A-Za-z0-9_-]+)\\s*=\\s*(?:\"([^\"]*)\"|([^,\\s]+))");

    /**
     * One response holds the status code, the body (never null, and empty when the connection gave
     * no stream) and the raw WWW-Authenticate header, which request uses to decide on a Digest
     * retry.
     */
    private static final class HttpResult {
        final int statusCode;
        final byte[] data;
        final String authenticateHeader;

        HttpResult(int statusCode, byte[] data, String authenticateHeader) {
            this.statusCode = statusCode;
            this.data = data == null ? new byte[0] : data;
            this.authenticateHeader = authenticateHeader;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /**
     * A network connect may try, with its interface name for multicast and its transport label.
     * Candidates with a lower score are tried first.
     */
    private static final class NetworkCandidate {
        final Network network;
        final String interfaceName;
        final String transport;
        final int score;

        NetworkCandidate(Network network, String interfaceName, String transport, int score) {
            this.network = network;
            this.interfaceName = interfaceName;
            this.transport = transport;
            this.score = score;
        }
    }

    private final Context context;
    private final ConnectivityManager connectivityManager;
    private final WifiManager wifiManager;
    /**
     * Guards every mutable field below for the synchronized public operations. statusJson() reads
     * those fields without taking it.
     */
    private final Object lock = new Object();
    private final SecureRandom secureRandom = new SecureRandom();
    /**
     * Maps the lowercase path after /ccapi/verNNN/ to the absolute URL the camera advertised.
     * parseApiList fills it newest version first with putIfAbsent, so the newest listing of a path
     * wins.
     */
    private final Map<String, String> apiUrls = new HashMap<>();
    /**
     * Each transport callback becomes one manual shutter POST. Only the half press sends af=true,
     * and both releases send the same release action.
     */
    private final HalfPressShutter focusHold = new HalfPressShutter(
            new HalfPressShutter.Transport() {
                @Override
                public void pressHalf() throws IOException {
                    manualShutter("half_press", true);
                }

                @Override
                public void releaseHalf() throws IOException {
                    manualShutter("release", false);
                }

                @Override
                public void pressFull() throws IOException {
                    manualShutter("full_press", false);
                }

                @Override
                public void releaseFull() throws IOException {
                    manualShutter("release", false);
                }
            },
            true
    );

    /**
     * Holds only "wifi" or "ethernet". connect normalizes anything else to "wifi".
     */
    private String requestedTransport = "wifi";
    private String actualTransport = "";
    private Network selectedNetwork;
    private String baseUrl = "";
    private String versionBaseUrl = "";
    private String username = "";
    private String password = "";
    private String cameraModel = "Canon Camera";
    private String firmwareVersion = "";
    private String status = "Chưa kết nối Canon CCAPI";
    private String lastError = "";
    private boolean connected;
    private boolean liveViewStarted;

    CanonCcapiController(Context context) {
        this.context = context.getApplicationContext();
        this.connectivityManager =
                (ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Builds the body by concatenation, so half_press with half=true sends
     * {"action":"half_press","af":true}. 200 and 202 count as success. Any other status becomes an
     * IOException through httpError, which in turn makes focusHold see the failure.
     */
    private void manualShutter(String action, boolean half) throws IOException {
        HttpResult result = request(
                "POST",
                apiUrl("shooting/control/shutterbutton/manual"),
                ("{\"action\":\"" + action + "\",\"af\":" + half + "}").getBytes(StandardCharsets.UTF_8),
                "application/json"
        );
        if (result.statusCode != 200 && result.statusCode != 202) {
            throw httpError("Điều khiển cò Canon", result);
        }
    }

    /**
     * Requires the manual shutter path to appear in the camera's own API list. The versionBaseUrl
     * fallback built by apiUrl does not count as support.
     */
    private boolean supportsFocusHold() {
        return connected && apiUrls.containsKey("shooting/control/shutterbutton/manual");
    }

    /**
     * Enabling is checked in order: foreground state, live connection, then advertised manual
     * shutter. Disabling skips all three, so focus can be released even when disconnected. An
     * IOException becomes a failed status JSON instead of being thrown, and the connection state
     * is left untouched.
     */
    JSONObject setFocusEnabled(boolean enabled, BooleanSupplier foreground) {
        synchronized (lock) {
            try {
                if (enabled) {
                    if (!foreground.getAsBoolean()) {
                        throw new IOException("App đang ở nền, không thể giữ S1.");
                    }
                    ensureConnected();
                    if (!supportsFocusHold()) {
                        throw new IOException(
                                "Máy Canon không công bố lệnh giữ S1 qua CCAPI hiện tại."
                        );
                    }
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
     * Any earlier session is torn down first. Anything but "ethernet" is treated as Wi-Fi.
     * Networks are tried in score order. A manually entered address is tried on every network, and
     * otherwise SSDP discovery runs per network. The first endpoint that establishes wins, and
     * lastFailure holds the most recent failure message.
     */
    JSONObject connect(String preferredTransport, String cameraEndpoint, String user, String secret) {
        synchronized (lock) {
            // Stops any running live view and clears the old network and URLs. Passing false keeps
            // the model, firmware and error text, and status is overwritten just below.
            disconnectLocked(false);
            requestedTransport = "ethernet".equalsIgnoreCase(preferredTransport) ? "ethernet" : "wifi";
            username = clean(user);
            // The username is trimmed but the password is stored exactly as given, so spaces in it
            // are part of the Digest hash.
            password = secret == null ? "" : secret;
            status = "Đang tìm máy ảnh Canon qua " + transportLabel(requestedTransport) + "...";

            List<NetworkCandidate> networks = networkCandidates(requestedTransport);
            if (networks.isEmpty()) {
                return failure("Android chưa có kết nối Wi-Fi hoặc Ethernet/LAN. Hãy kết nối mạng với máy ảnh trước.");
            }

            // Blank input yields an empty list, which switches each network into SSDP discovery
            // mode.
            List<String> manualEndpoints = endpointCandidates(clean(cameraEndpoint));
            String lastFailure = "Không tìm thấy máy ảnh Canon CCAPI trên mạng hiện tại.";
            WifiManager.MulticastLock multicastLock = null;
            try {
                // A multicast lock is taken only for discovery so SSDP replies can reach Wi-Fi.
                // Disabling reference counting means the single release in finally frees it.
                if (manualEndpoints.isEmpty() && wifiManager != null) {
                    multicastLock = wifiManager.createMulticastLock("se-canon-ccapi-discovery");
                    multicastLock.setReferenceCounted(false);
                    multicastLock.acquire();
                }

                for (NetworkCandidate candidate : networks) {
                    List<String> endpoints = new ArrayList<>(manualEndpoints);
                    if (endpoints.isEmpty()) {
                        try {
                            // A discovery exception records its message and skips this network. A
                            // null result leaves the endpoint list empty and keeps the earlier
                            // failure text.
                            String discovered = discover(candidate);
                            endpoints = discovered == null ? Collections.emptyList() : Collections.singletonList(discovered);
                        } catch (Exception error) {
                            lastFailure = readableError(error);
                            continue;
                        }
                    }
                    for (String endpoint : endpoints) {
                        try {
                            // On failure, clearConnectionState(false) resets the network and URLs
                            // that establish set, so the next endpoint or network starts from a
                            // clean state.
                            establish(candidate, endpoint);
                            connected = true;
                            status = "Đã kết nối " + cameraModel + " qua Canon CCAPI "
                                    + transportLabel(actualTransport);
                            lastError = "";
                            return statusJson(true, "Kết nối Canon CCAPI thành công.");
                        } catch (Exception error) {
                            lastFailure = readableError(error);
                            clearConnectionState(false);
                        }
                    }
                }
            } finally {
                // Runs on every exit, including the early success return inside the loop.
                if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
            }
            return failure(lastFailure);
        }
    }

    JSONObject disconnect() {
        synchronized (lock) {
            disconnectLocked(true);
            return statusJson(true, "Đã ngắt kết nối Canon CCAPI.");
        }
    }

    /**
     * Not synchronized, so it may observe fields in the middle of a connect on another thread.
     */
    JSONObject statusJson() {
        return statusJson(true, status);
    }

    /**
     * Makes up to 4 GETs of the flip frame. A 200 with a JPEG signature is returned. A 503 whose
     * body says live view is "not started" restarts it, and other 503s just wait. A 200 that is
     * not JPEG, or any other status, throws. Four busy replies in a row return an empty array
     * rather than an error.
     */
    byte[] getLiveViewJpeg() throws IOException {
        synchronized (lock) {
            ensureConnected();
            ensureLiveView();
            String liveViewUrl = apiUrl("shooting/liveview/flip");
            for (int attempt = 0; attempt < 4; attempt++) {
                HttpResult result = request("GET", liveViewUrl, null, "image/jpeg");
                if (result.statusCode == 200 && isJpeg(result.data)) return result.data;
                if (result.statusCode == 503) {
                    if (result.text().toLowerCase(Locale.ROOT).contains("not started")) {
                        liveViewStarted = false;
                        ensureLiveView();
                    }
                    // Waits 120, 200, 280 and 360 ms for attempts 0 to 3.
                    sleep(120L + attempt * 80L);
                    continue;
                }
                throw httpError("Đọc Live View Canon", result);
            }
            return new byte[0];
        }
    }

    byte[] captureJpeg() throws IOException {
        return captureJpeg(false);
    }

    /**
     * The foreground supplier always returns true here, so the background check never fires for
     * this overload.
     */
    byte[] captureJpeg(boolean useCurrentFocus) throws IOException {
        return captureJpeg(useCurrentFocus, () -> true);
    }

    byte[] captureJpeg(boolean useCurrentFocus, BooleanSupplier foreground) throws IOException {
        synchronized (lock) {
            ensureConnected();
            // Consumes pending events once so that the addedcontents polled below are more likely
            // to belong to this shot.
            drainEvents();
            if (useCurrentFocus && !foreground.getAsBoolean()) {
                focusHold.setEnabled(false);
                throw new IOException("App đã xuống nền, đã hủy chụp AF-C và nhả S1.");
            }
            if (useCurrentFocus) {
                // Takes the shot through focusHold instead of the one-shot shutter endpoint,
                // keeping the focus obtained by the held half press.
                focusHold.fire();
            } else {
                // Turns off any held half press before sending the one-shot AF shutter request.
                focusHold.setEnabled(false);
                HttpResult trigger = request(
                        "POST",
                        apiUrl("shooting/control/shutterbutton"),
                        "{\"af\":true}".getBytes(StandardCharsets.UTF_8),
                        "application/json"
                );
                if (trigger.statusCode != 200 && trigger.statusCode != 202) {
                    throw httpError("Chụp ảnh Canon", trigger);
                }
            }

            // Polls every 150 ms for up to 30 s. The first added URL that looks like JPEG is
            // downloaded at once. The first other URL is kept and used only after the deadline.
            // For example, a list holding a non-JPEG URL and then a .JPG URL returns the .JPG. A
            // 503 counts as busy, and any other non-200 status throws.
            long deadline = System.currentTimeMillis() + 30000L;
            String fallbackUrl = null;
            while (System.currentTimeMillis() < deadline) {
                HttpResult events = request("GET", apiUrl("event/polling"), null, "application/json");
                if (events.statusCode == 200) {
                    try {
                        JSONObject root = new JSONObject(events.text());
                        JSONArray added = root.optJSONArray("addedcontents");
                        if (added != null) {
                            for (int i = 0; i < added.length(); i++) {
                                String contentUrl = added.optString(i, "").trim();
                                if (contentUrl.isEmpty()) continue;
                                if (isJpegUrl(contentUrl)) return downloadContent(contentUrl);
                                if (fallbackUrl == null) fallbackUrl = contentUrl;
                            }
                        }
                    } catch (Exception ignored) {
                        // Keep polling until the deadline.
                    }
                } else if (events.statusCode != 503) {
                    throw httpError("Đọc sự kiện ảnh Canon", events);
                }
                sleep(150L);
            }
            // downloadContent still checks for JPEG bytes, so this fallback succeeds only if the
            // content is served as JPEG data.
            if (fallbackUrl != null) return downloadContent(fallbackUrl);
            throw new IOException(
                    "Máy ảnh chưa gửi ảnh mới qua CCAPI. Hãy kiểm tra thẻ nhớ, "
                            + "lấy nét và định dạng JPEG/RAW+JPEG."
            );
        }
    }

    private void establish(NetworkCandidate candidate, String endpoint) throws IOException {
        selectedNetwork = candidate.network;
        actualTransport = candidate.transport;
        baseUrl = normalizeBaseUrl(endpoint);
        versionBaseUrl = baseUrl + "/ver100";
        apiUrls.clear();

        HttpResult root = requestWithPreparationRetry("GET", baseUrl, null, "application/json");
        if (root.statusCode == 401) throw authenticationRequired();
        if (root.statusCode == 200) parseApiList(root.text());

        // Runs only when the root listing was missing or unusable. It tries topurlfordev from
        // ver140 down to ver100 and stops at the first version whose list adds any paths.
        if (apiUrls.isEmpty()) {
            for (String version : new String[]{"ver140", "ver130", "ver120", "ver110", "ver100"}) {
                HttpResult apiList = requestWithPreparationRetry(
                        "GET", baseUrl + "/" + version + "/topurlfordev", null, "application/json"
                );
                if (apiList.statusCode == 401) throw authenticationRequired();
                if (apiList.statusCode == 200) {
                    parseApiList(apiList.text());
                    if (!apiUrls.isEmpty()) break;
                }
            }
        }

        HttpResult deviceInfo = requestWithPreparationRetry(
                "GET", apiUrl("deviceinformation"), null, "application/json"
        );
        if (deviceInfo.statusCode == 401) throw authenticationRequired();
        // A non-200 device information reply rejects the endpoint. The root status is appended
        // when the root listing also failed, to help diagnosis.
        if (deviceInfo.statusCode != 200) {
            throw new IOException("Địa chỉ đã nhập không phải máy ảnh Canon CCAPI hoặc CCAPI chưa được bật."
                    + (root.statusCode == 200 ? "" : " CCAPI gốc trả HTTP " + root.statusCode + "."));
        }
        try {
            JSONObject device = new JSONObject(deviceInfo.text());
            cameraModel = device.optString("productname", "Canon Camera").trim();
            firmwareVersion = device.optString("firmwareversion", "").trim();
            // optString falls back only when the key is absent, so an empty or blank product name
            // is replaced here.
            if (cameraModel.isEmpty()) cameraModel = "Canon Camera";
        } catch (Exception error) {
            throw new IOException("Máy ảnh trả dữ liệu Device Information không hợp lệ.", error);
        }
    }

    /**
     * Sends an SSDP M-SEARCH for the camera service type, with up to two attempts each on a fresh
     * socket. Every reply's LOCATION is fetched over the same network, and the description XML is
     * searched for the access URL. The first match is returned, and null means no usable reply
     * arrived.
     */
    private String discover(NetworkCandidate candidate) throws IOException {
        String request = "M-SEARCH * HTTP/1.1\r\n"
                + "HOST: " + SSDP_HOST + ":" + SSDP_PORT + "\r\n"
                + "MAN: \"ssdp:discover\"\r\n"
                + "MX: 1\r\n"
                + "ST: " + SSDP_TARGET + "\r\n\r\n";
        byte[] payload = request.getBytes(StandardCharsets.UTF_8);
        InetSocketAddress multicast = new InetSocketAddress(InetAddress.getByName(SSDP_HOST), SSDP_PORT);

        for (int attempt = 0; attempt < 2; attempt++) {
            // The null address creates an unbound socket, so address reuse can be set before the
            // explicit bind to an ephemeral port.
            try (MulticastSocket socket = new MulticastSocket((java.net.SocketAddress) null)) {
                socket.setReuseAddress(true);
                socket.bind(new InetSocketAddress(0));
                // Routes this socket's traffic through the candidate network rather than the
                // device default. The interface setting below then selects the interface used to
                // send multicast.
                candidate.network.bindSocket(socket);
                if (candidate.interfaceName != null && !candidate.interfaceName.isEmpty()) {
                    NetworkInterface networkInterface = NetworkInterface.getByName(candidate.interfaceName);
                    if (networkInterface != null) socket.setNetworkInterface(networkInterface);
                }
                socket.setSoTimeout(DISCOVERY_TIMEOUT_MS);
                socket.send(new DatagramPacket(payload, payload.length, multicast));

                // Needed in addition to the socket timeout: replies that keep arriving without a
                // usable location would otherwise keep this loop running past the discovery
                // window.
                long deadline = System.currentTimeMillis() + DISCOVERY_TIMEOUT_MS;
                while (System.currentTimeMillis() < deadline) {
                    // A fresh 8192-byte buffer is used for each datagram. Longer datagrams are
                    // truncated to this size.
                    byte[] response = new byte[8192];
                    DatagramPacket packet = new DatagramPacket(response, response.length);
                    try {
                        socket.receive(packet);
                    } catch (SocketTimeoutException timeout) {
                        break;
                    }
                    String text = new String(
                            packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8
                    );
                    String location = headerValue(text, "location");
                    if (location == null || location.isEmpty()) continue;
                    HttpResult description = requestOnNetwork(candidate.network, "GET", location, null, null, null);
                    if (description.statusCode != 200) continue;
                    Matcher matcher = ACCESS_URL_PATTERN.matcher(description.text());
                    if (matcher.find()) return matcher.group(1).trim();
                }
            }
        }
        return null;
    }

    /**
     * Keeps only networks that have both capabilities and link properties and carry Wi-Fi or
     * Ethernet. A network with both transports counts as Ethernet. The preferred transport scores
     * 0 and the other scores 10, and the active network scores one less. With Wi-Fi preferred and
     * Ethernet active, Wi-Fi scores 0 and Ethernet 9.
     */
    private List<NetworkCandidate> networkCandidates(String preference) {
        if (connectivityManager == null) return Collections.emptyList();
        List<NetworkCandidate> candidates = new ArrayList<>();
        for (Network network : connectivityManager.getAllNetworks()) {
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
            LinkProperties properties = connectivityManager.getLinkProperties(network);
            if (capabilities == null || properties == null) continue;
            boolean wifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean ethernet = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
            if (!wifi && !ethernet) continue;
            String transport = ethernet ? "ethernet" : "wifi";
            int score = transport.equals(preference) ? 0 : 10;
            if (network.equals(connectivityManager.getActiveNetwork())) score -= 1;
            candidates.add(new NetworkCandidate(network, properties.getInterfaceName(), transport, score));
        }
        // List.sort is stable, so networks with equal scores keep the order getAllNetworks
        // returned.
        candidates.sort(Comparator.comparingInt(candidate -> candidate.score));
        return candidates;
    }

    private List<String> endpointCandidates(String value) {
        if (value.isEmpty()) return Collections.emptyList();
        String trimmed = value.trim();
        if (!trimmed.matches("(?i)^https?://.*")) trimmed = "http://" + trimmed;
        Set<String> endpoints = new LinkedHashSet<>();
        try {
            URI uri = URI.create(trimmed);
            String host = uri.getHost();
            if (host == null || host.trim().isEmpty()) return Collections.emptyList();
            String path = uri.getPath() == null ? "" : uri.getPath();
            String apiPath = path.toLowerCase(Locale.ROOT).contains("/ccapi") ? path : "/ccapi";
            String query = uri.getQuery() == null ? "" : "?" + uri.getQuery();
            if (uri.getPort() >= 0) {
                endpoints.add(uri.getScheme() + "://" + uri.getRawAuthority() + apiPath + query);
            } else {
                // Wraps an IPv6 literal that lacks brackets in brackets, so the appended :8080
                // parses as a port.
                String address = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
                endpoints.add(uri.getScheme() + "://" + address + ":8080" + apiPath + query);
                endpoints.add(uri.getScheme() + "://" + address + apiPath + query);
            }
        } catch (Exception ignored) {
            return Collections.emptyList();
        }
        return new ArrayList<>(endpoints);
    }

    /**
     * Treats every top-level key holding an array as a version and reads versions in descending
     * string order, so ver140 comes before ver100. Each entry uses url, or else path. Afterwards,
     * versionBaseUrl is moved to the prefix of the advertised deviceinformation URL, so unlisted
     * paths share its version.
     */
    private void parseApiList(String json) {
        try {
            JSONObject root = new JSONObject(json);
            List<String> versions = new ArrayList<>();
            Iterator<String> keys = root.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (root.opt(key) instanceof JSONArray) versions.add(key);
            }
            versions.sort(Collections.reverseOrder());
            for (String version : versions) {
                JSONArray paths = root.optJSONArray(version);
                if (paths == null) continue;
                for (int i = 0; i < paths.length(); i++) {
                    JSONObject item = paths.optJSONObject(i);
                    if (item == null) continue;
                    String path = item.optString("url", item.optString("path", "")).trim();
                    if (path.isEmpty()) continue;
                    String absoluteUrl = absoluteApiUrl(path);
                    String key = apiKey(absoluteUrl);
                    if (!key.isEmpty()) apiUrls.putIfAbsent(key, absoluteUrl);
                }
            }
            String deviceUrl = apiUrls.get("deviceinformation");
            if (deviceUrl != null) {
                int marker = deviceUrl.toLowerCase(Locale.ROOT).indexOf("/deviceinformation");
                if (marker > 0) versionBaseUrl = deviceUrl.substring(0, marker);
            }
        } catch (Exception ignored) {
            // A malformed list leaves the explicit version fallback in establish().
        }
    }

    /**
     * Absolute URLs pass through unchanged. A relative path is joined to the scheme and authority
     * of baseUrl with exactly one leading slash, so "ccapi/ver100/x" and "/ccapi/ver100/x" give
     * the same result.
     */
    private String absoluteApiUrl(String path) {
        if (path.matches("(?i)^https?://.*")) return path;
        try {
            URI base = URI.create(baseUrl);
            String prefix = base.getScheme() + "://" + base.getRawAuthority();
            return prefix + (path.startsWith("/") ? path : "/" + path);
        } catch (Exception ignored) {
            return path;
        }
    }

    /**
     * For example, /ccapi/ver110/shooting/liveview becomes the key "shooting/liveview". A path
     * without a version segment gives "", and parseApiList skips it.
     */
    private String apiKey(String absoluteUrl) {
        try {
            String path = URI.create(absoluteUrl).getPath();
            Matcher matcher = Pattern.compile("(?i)/ccapi/ver[0-9]+/(.+)$").matcher(path);
            if (matcher.find()) return matcher.group(1).toLowerCase(Locale.ROOT);
        } catch (Exception ignored) {
            // Invalid entries are ignored rather than blocking discovery.
        }
        return "";
    }

    /**
     * Looks up the lowercased key. The fallback keeps the caller's original spelling under
     * versionBaseUrl.
     */
    private String apiUrl(String key) {
        String normalized = key.toLowerCase(Locale.ROOT);
        String discovered = apiUrls.get(normalized);
        return discovered != null ? discovered : versionBaseUrl + "/" + key;
    }

    /**
     * Makes up to 5 POSTs. 200 or 202 marks live view as started and then waits 250 ms before
     * frames are requested. A 503 retries after 250, 400, 550, 700 and 850 ms. Any other status
     * stops at once. Both paths end in httpError with the last response.
     */
    private void ensureLiveView() throws IOException {
        if (liveViewStarted) return;
        byte[] body = "{\"liveviewsize\":\"small\",\"cameradisplay\":\"keep\"}"
                .getBytes(StandardCharsets.UTF_8);
        HttpResult result = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            result = request("POST", apiUrl("shooting/liveview"), body, "application/json");
            if (result.statusCode == 200 || result.statusCode == 202) {
                liveViewStarted = true;
                sleep(250L);
                return;
            }
            if (result.statusCode != 503) break;
            sleep(250L + attempt * 150L);
        }
        throw httpError("Khởi động Live View Canon", result);
    }

    private void drainEvents() {
        try {
            // The response is discarded, and errors are swallowed so a capture is never blocked by
            // this poll.
            request("GET", apiUrl("event/polling"), null, "application/json");
        } catch (Exception ignored) {
            // Polling is only a cleanup/freshness helper before capture.
        }
    }

    private byte[] downloadContent(String contentUrl) throws IOException {
        HttpResult result = request("GET", absoluteApiUrl(contentUrl), null, "image/jpeg");
        // Accepts 200 or 206, but only when the body starts with the JPEG start-of-image bytes.
        if ((result.statusCode == 200 || result.statusCode == 206) && isJpeg(result.data)) {
            return result.data;
        }
        throw httpError("Tải ảnh Canon", result);
    }

    /**
     * Retries only on 503, up to 4 tries with waits of 250, 450, 650 and 850 ms. After the last
     * try the final 503 result is returned, not thrown, and callers treat it as a non-200 status.
     */
    private HttpResult requestWithPreparationRetry(
            String method, String url, byte[] body, String accept
    ) throws IOException {
        HttpResult result = null;
        for (int attempt = 0; attempt < 4; attempt++) {
            result = request(method, url, body, accept);
            if (result.statusCode != 503) return result;
            sleep(250L + attempt * 200L);
        }
        return result;
    }

    /**
     * Sends once without credentials. It retries at most once, and only when the reply is 401, a
     * username is set and the challenge starts with "digest". A second 401, or a non-Digest
     * challenge, is returned to the caller unchanged. The body is sent again on the retry.
     */
    private HttpResult request(String method, String url, byte[] body, String accept) throws IOException {
        if (selectedNetwork == null) throw new IOException("Chưa chọn được mạng kết nối Canon CCAPI.");
        HttpResult first = requestOnNetwork(selectedNetwork, method, url, body, accept, null);
        if (first.statusCode != 401 || username.isEmpty() || first.authenticateHeader == null) return first;
        if (!first.authenticateHeader.toLowerCase(Locale.ROOT).startsWith("digest")) return first;
        String authorization = digestAuthorization(method, url, first.authenticateHeader);
        return requestOnNetwork(selectedNetwork, method, url, body, accept, authorization);
    }

    private HttpResult requestOnNetwork(
            Network network, String method, String url, byte[] body, String accept, String authorization
    ) throws IOException {
        // Opening through the Network object keeps the HTTP traffic on the chosen interface even
        // when another network is the default.
        HttpURLConnection connection = (HttpURLConnection) network.openConnection(new URL(url));
        connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
        connection.setReadTimeout(READ_TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setRequestMethod(method);
        // Each request uses its own connection, which disconnect() in finally then closes.
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Accept", accept == null ? "*/*" : accept);
        if (authorization != null) connection.setRequestProperty("Authorization", authorization);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            // Sends an exact Content-Length and streams the body without buffering it inside the
            // connection. A write failure disconnects before rethrowing, because the finally below
            // is not reached.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            } catch (IOException error) {
                connection.disconnect();
                throw error;
            }
        }
        try {
            int statusCode = connection.getResponseCode();
            String authenticate = connection.getHeaderField("WWW-Authenticate");
            // Statuses of 400 and above are read from the error stream, which can be null. readAll
            // turns null into an empty body, so 401 and 503 results still carry their text.
            byte[] data = readAll(statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
            return new HttpResult(statusCode, data, authenticate);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Reads in 64 KiB chunks and closes the stream. The size check runs before each write, so at
     * most MAX_RESPONSE_BYTES are ever buffered before it throws.
     */
    private byte[] readAll(InputStream input) throws IOException {
        if (input == null) return new byte[0];
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[64 * 1024];
            int count;
            int total = 0;
            while ((count = source.read(buffer)) != -1) {
                total += count;
                if (total > MAX_RESPONSE_BYTES) {
                    throw new IOException("Dữ liệu Canon vượt giới hạn bộ nhớ an toàn.");
                }
                output.write(buffer, 0, count);
            }
            return output.toByteArray();
        }
    }

    /**
     * Parses the challenge and requires realm and nonce, allowing only MD5 or MD5-sess. HA1 is
     * MD5(user:realm:password), rehashed with nonce and cnonce for MD5-sess. HA2 is
     * MD5(method:uri), where uri is the raw path plus query. With qop=auth the response hashes
     * HA1:nonce:00000001:cnonce:auth:HA2, and without qop it hashes HA1:nonce:HA2.
     */
    private String digestAuthorization(String method, String url, String header) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        Matcher matcher = DIGEST_PARAMETER_PATTERN.matcher(header);
        while (matcher.find()) {
            String key = matcher.group(1).toLowerCase(Locale.ROOT);
            String value = matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            // If a parameter name repeats, the last value wins.
            parameters.put(key, value == null ? "" : value);
        }
        String realm = parameters.get("realm");
        String nonce = parameters.get("nonce");
        if (realm == null || nonce == null) {
            throw new IOException("Canon trả yêu cầu Digest Authentication không hợp lệ.");
        }
        String algorithm = parameters.getOrDefault("algorithm", "MD5");
        if (!"MD5".equalsIgnoreCase(algorithm) && !"MD5-sess".equalsIgnoreCase(algorithm)) {
            throw new IOException("Canon yêu cầu thuật toán xác thực chưa hỗ trợ: " + algorithm);
        }
        URI target = URI.create(url);
        String uri = target.getRawPath();
        if (target.getRawQuery() != null) uri += "?" + target.getRawQuery();
        // 16 random bytes give a 32-character lowercase hex client nonce, freshly generated for
        // every challenge.
        String clientNonce = randomHex(16);
        String qop = chooseQop(parameters.get("qop"));
        String ha1 = md5(username + ":" + realm + ":" + password);
        if ("MD5-sess".equalsIgnoreCase(algorithm)) {
            ha1 = md5(ha1 + ":" + nonce + ":" + clientNonce);
        }
        String ha2 = md5(method + ":" + uri);
        String response = qop.isEmpty()
                ? md5(ha1 + ":" + nonce + ":" + ha2)
                : md5(ha1 + ":" + nonce + ":00000001:" + clientNonce + ":" + qop + ":" + ha2);
        StringBuilder value = new StringBuilder()
                .append("Digest username=\"").append(escapeQuotes(username)).append("\", ")
                .append("realm=\"").append(escapeQuotes(realm)).append("\", ")
                .append("nonce=\"").append(escapeQuotes(nonce)).append("\", ")
                .append("uri=\"").append(escapeQuotes(uri)).append("\", ")
                .append("response=\"").append(response).append("\", ")
                .append("algorithm=").append(algorithm);
        if (!qop.isEmpty()) {
            value.append(", qop=").append(qop)
                    .append(", nc=00000001, cnonce=\"").append(clientNonce).append("\"");
        }
        String opaque = parameters.get("opaque");
        if (opaque != null && !opaque.isEmpty()) {
            value.append(", opaque=\"").append(escapeQuotes(opaque)).append("\"");
        }
        return value.toString();
    }

    /**
     * Returns "auth" if it appears anywhere in the comma-separated list. "auth-int, auth" gives
     * "auth", while "auth-int" alone gives "" and selects the form without qop.
     */
    private String chooseQop(String value) {
        if (value == null) return "";
        for (String item : value.split(",")) {
            if ("auth".equalsIgnoreCase(item.trim())) return "auth";
        }
        return "";
    }

    /**
     * Hashes the ISO-8859-1 bytes of the text and formats each byte as two lowercase hex digits,
     * giving 32 characters. A failure to create the digest is wrapped as an IOException.
     */
    private String md5(String value) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest(value.getBytes(StandardCharsets.ISO_8859_1));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte item : digest) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return hex.toString();
        } catch (Exception error) {
            throw new IOException("Android không tạo được mã Digest Authentication.", error);
        }
    }

    /**
     * Each byte is masked to 0–255 before formatting, so negative bytes still become two hex
     * digits.
     */
    private String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        secureRandom.nextBytes(value);
        StringBuilder output = new StringBuilder(bytes * 2);
        for (byte item : value) output.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return output.toString();
    }

    /**
     * Prefers the message field of a JSON body and otherwise uses the raw text. Any 401 is
     * replaced by the credentials error. The text is cut to 240 characters, and a null result
     * reports that no response was received.
     */
    private IOException httpError(String operation, HttpResult result) {
        if (result == null) return new IOException(operation + " thất bại: không có phản hồi.");
        String text = result.text().trim();
        try {
            JSONObject object = new JSONObject(text);
            String message = object.optString("message", "").trim();
            if (!message.isEmpty()) text = message;
        } catch (Exception ignored) {
            // Non-JSON bodies are used as plain text.
        }
        if (result.statusCode == 401) return authenticationRequired();
        if (text.length() > 240) text = text.substring(0, 240);
        return new IOException(operation + " thất bại (HTTP " + result.statusCode + ")"
                + (text.isEmpty() ? "." : ": " + text));
    }

    /**
     * The message depends on whether a username was entered: one asks for credentials, the other
     * says the given ones were rejected.
     */
    private IOException authenticationRequired() {
        return new IOException(username.isEmpty()
                ? "Máy Canon yêu cầu tài khoản CCAPI. Hãy nhập tên tài khoản và mật khẩu trong Cài đặt máy ảnh."
                : "Tên tài khoản hoặc mật khẩu CCAPI không đúng.");
    }

    /**
     * Releases focus first, ignoring errors, then stops live view with size "off" only if it was
     * running, and finally clears state. This order is required because the stop request needs
     * selectedNetwork and apiUrls, which clearConnectionState erases.
     */
    private void disconnectLocked(boolean notifyStatus) {
        try { focusHold.setEnabled(false); } catch (Exception ignored) {}
        if (connected && liveViewStarted) {
            try {
                request("POST", apiUrl("shooting/liveview"),
                        "{\"liveviewsize\":\"off\",\"cameradisplay\":\"keep\"}"
                                .getBytes(StandardCharsets.UTF_8), "application/json");
            } catch (Exception ignored) {
                // Stopping live view is best effort.
            }
        }
        clearConnectionState(notifyStatus);
    }

    /**
     * focusHold is told about the disconnect before the flags are cleared. When notifyStatus is
     * false, the model, firmware, status and lastError survive so the caller can set its own
     * message.
     */
    private void clearConnectionState(boolean notifyStatus) {
        focusHold.disconnected();
        connected = false;
        liveViewStarted = false;
        selectedNetwork = null;
        actualTransport = "";
        baseUrl = "";
        versionBaseUrl = "";
        apiUrls.clear();
        if (notifyStatus) {
            cameraModel = "Canon Camera";
            firmwareVersion = "";
            status = "Chưa kết nối Canon CCAPI";
            lastError = "";
        }
    }

    /**
     * Clears the connection, then shows the message as both status and error. A null message is
     * replaced with a generic one.
     */
    private JSONObject failure(String message) {
        clearConnectionState(false);
        lastError = message == null ? "Lỗi Canon CCAPI không xác định." : message;
        status = lastError;
        return statusJson(false, lastError);
    }

    /**
     * focus_enabled is reported as false whenever disconnected. ip is the host of baseUrl, or ""
     * if that is empty or unparseable, and error appears only when lastError is set. JSON errors
     * are swallowed, so a partly filled object may be returned.
     */
    private JSONObject statusJson(boolean success, String message) {
        JSONObject root = new JSONObject();
        try {
            root.put("success", success);
            root.put("connected", connected);
            root.put("focus_supported", supportsFocusHold());
            root.put("focus_enabled", connected && focusHold.isEnabled());
            root.put("status", status);
            root.put("message", message == null ? status : message);
            root.put("protocol", "Canon CCAPI");
            root.put("model", cameraModel);
            root.put("firmware", firmwareVersion);
            root.put("requested_transport", requestedTransport);
            root.put("transport", actualTransport);
            root.put("base_url", baseUrl);
            try { root.put("ip", baseUrl.isEmpty() ? "" : URI.create(baseUrl).getHost()); }
            catch (Exception ignored) { root.put("ip", ""); }
            if (!lastError.isEmpty()) root.put("error", lastError);
        } catch (Exception ignored) {
        }
        return root;
    }

    private void ensureConnected() throws IOException {
        // All three conditions are checked, because a failed establish can leave the connected
        // flag false while the fields are already cleared.
        if (!connected || selectedNetwork == null || baseUrl.isEmpty()) {
            throw new IOException("Máy ảnh Canon CCAPI chưa kết nối.");
        }
    }

    private String normalizeBaseUrl(String raw) throws IOException {
        String value = clean(raw);
        if (value.isEmpty()) throw new IOException("Máy Canon không cung cấp địa chỉ CCAPI.");
        if (!value.matches("(?i)^https?://.*")) value = "http://" + value;
        try {
            URI uri = URI.create(value);
            if (uri.getHost() == null) throw new IllegalArgumentException("missing host");
            String path = uri.getPath() == null ? "" : uri.getPath();
            int marker = path.toLowerCase(Locale.ROOT).indexOf("/ccapi");
            String apiPath = marker >= 0 ? path.substring(0, marker + 6) : "/ccapi";
            return new URI(uri.getScheme(), uri.getRawAuthority(), apiPath, null, null)
                    .toString().replaceAll("/$", "");
        } catch (Exception error) {
            throw new IOException("Địa chỉ Canon CCAPI không hợp lệ: " + value, error);
        }
    }

    /**
     * Splits each line at its first colon, so a LOCATION URL keeps its own colons. Names are
     * compared without case, and the trimmed value of the first match is returned. The status line
     * has no colon and is skipped, and null means the header is absent.
     */
    private String headerValue(String response, String headerName) {
        for (String line : response.split("\\r?\\n")) {
            int colon = line.indexOf(':');
            if (colon <= 0) continue;
            if (line.substring(0, colon).trim().equalsIgnoreCase(headerName)) {
                return line.substring(colon + 1).trim();
            }
        }
        return null;
    }

    /**
     * Checks only the FF D8 start-of-image marker, and requires more than 4 bytes in total.
     */
    private boolean isJpeg(byte[] data) {
        return data != null && data.length > 4
                && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8;
    }

    /**
     * A case-insensitive substring test, so .jpg or .jpeg anywhere in the URL counts, not only at
     * the end.
     */
    private boolean isJpegUrl(String url) {
        String normalized = url.toLowerCase(Locale.ROOT);
        return normalized.contains(".jpg") || normalized.contains(".jpeg");
    }

    private String transportLabel(String transport) {
        return "ethernet".equals(transport) ? "Ethernet/LAN" : "Wi-Fi";
    }

    /**
     * Falls back to a generic message when the exception or its message is null or blank, so
     * status text is never empty.
     */
    private String readableError(Exception error) {
        String message = error == null ? null : error.getMessage();
        return message == null || message.trim().isEmpty()
                ? "Lỗi Canon CCAPI." : message.trim();
    }

    /**
     * Backslashes are escaped first so the escapes added for quotes are not doubled.
     */
    private String escapeQuotes(String value) {
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    private String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Restores the interrupt flag and converts the interruption to an IOException, so the retry
     * loops above stop through their normal error paths.
     */
    private static void sleep(long milliseconds) throws IOException {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Tác vụ Canon CCAPI bị gián đoạn.", error);
        }
    }
}
