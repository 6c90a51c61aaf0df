/*
 * Sends HTTPS requests to a garage computer on the local network, set up from a pasted
 * "FVG1:address:port:fingerprint" code. The constructor checks the address and port, then builds a
 * socket factory that accepts a server certificate only when its SHA-256 matches the code. request
 * maps endpoint names to fixed paths, sends the stored session cookie, and returns the status with
 * a size-capped body. The cookie is shared across calls: a successful login sets it, and logout or
 * a non-photo 401 clears it.
 */
package com.cyrator.garage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

final class GarageConnection {
    /**
     * Four dotted numbers of up to three digits without leading zeros (checked to be at most 255
     * later), a 4–5 digit port, and a 64-hex-character fingerprint.
     */
    private static final Pattern CODE = Pattern.compile(
        "FVG1:((?:0|[1-9][0-9]{0,2})(?:\\.(?:0|[1-9][0-9]{0,2})){3})"
            + ":([0-9]{4,5}):([a-f0-9]{64})");
    private static final Pattern COOKIE = Pattern.compile("^fvGarage=[a-f0-9]{64}$");
    /**
     * Two 36-character groups of hex digits and hyphens, the shape of a UUID.
     */
    private static final Pattern PHOTO = Pattern.compile(
        "/api/photo/[a-f0-9-]{36}/[a-f0-9-]{36}");
    private final SSLSocketFactory sockets;
    private final String address;
    private final String origin;
    /**
     * volatile so a cookie set during one request is seen by requests on other threads; an empty
     * string means no session.
     */
    private volatile String cookie = "";

    GarageConnection(String value) throws Exception {
        Matcher match = CODE.matcher(value.trim());
        if (!match.matches())
            throw new IllegalArgumentException("Paste the full code from Settings on the garage computer.");
        address = match.group(1);
        int[] parts = Arrays.stream(address.split("\\."))
            .mapToInt(Integer::parseInt).toArray();
        int port = Integer.parseInt(match.group(2));
        // Only RFC 1918 private IPv4 ranges are accepted.
        if (port < 1024 || port > 65535 || Arrays.stream(parts).anyMatch(part -> part > 255)
            || !(parts[0] == 10
            || parts[0] == 172 && parts[1] >= 16 && parts[1] <= 31
            || parts[0] == 192 && parts[1] == 168))
            throw new IllegalArgumentException("The code must point to a private workshop network address.");
        origin = "https://" + address + ":" + port;
        String fingerprint = match.group(3);
        byte[] expected = new byte[32];
        // Two hex characters per byte, e.g. "a3" becomes 0xA3, stored as (byte) -93.
        for (int index = 0; index < expected.length; index++) {
            int cursor = index * 2;
            expected[index] = (byte) Integer.parseInt(
                fingerprint.substring(cursor, cursor + 2), 16);
        }
        // Trust only the single self-signed certificate whose SHA-256 matches the pairing code.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new X509TrustManager[] {
            new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                    throw new CertificateException("Client certificates are not supported.");
                }
                public void checkServerTrusted(X509Certificate[] chain, String type)
                    throws CertificateException {
                    // Exactly one certificate is required, and its dates are checked before its
                    // digest is compared.
                    if (chain == null || chain.length != 1)
                        throw new CertificateException("Invalid workshop certificate.");
                    chain[0].checkValidity();
                    try {
                        if (!MessageDigest.isEqual(expected,
                            MessageDigest.getInstance("SHA-256")
                                .digest(chain[0].getEncoded())))
                            throw new CertificateException("Workshop certificate changed.");
                    } catch (NoSuchAlgorithmException e) {
                        throw new CertificateException(e);
                    }
                }
                public X509Certificate[] getAcceptedIssuers() {
                    // No issuer list is offered, since acceptance rests only on the fingerprint.
                    return new X509Certificate[0];
                }
            }
        }, null);
        sockets = context.getSocketFactory();
    }

    static boolean isPhoto(String endpoint) {
        return endpoint != null && PHOTO.matcher(endpoint).matches();
    }

    Result request(String endpoint, String body) throws IOException {
        // login, logout, action and backup need a body and become POSTs. session, state and
        // revision need none. Photo paths pass through unchanged and must have no body. Any other
        // combination yields null and fails before any network access.
        String path = switch (endpoint) {
            case "login", "logout", "action", "backup" -> body != null
                ? "/api/" + endpoint : null;
            case "session", "state", "revision" -> body == null
                ? "/api/" + endpoint : null;
            default -> isPhoto(endpoint) && body == null ? endpoint : null;
        };
        if (path == null) throw new IOException("This action is unavailable on the phone.");
        HttpsURLConnection connection = (HttpsURLConnection) new URL(origin + path)
            .openConnection(Proxy.NO_PROXY);
        try {
            connection.setSSLSocketFactory(sockets);
            // Accepts only the literal address from the code, which is also the URL's host.
            connection.setHostnameVerifier((host, session) -> address.equals(host));
            // Redirects are not followed; a 3xx response then throws below.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(6500);
            connection.setReadTimeout(15000);
            // Read once, so the header gets a single value even if another thread changes the
            // field.
            String authority = cookie;
            if (!authority.isEmpty()) connection.setRequestProperty("Cookie", authority);
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The 410,000-byte cap is applied to UTF-8 bytes before the connection is set up
                // for POST.
                if (bytes.length > 410_000) throw new IOException("This change is too large to send.");
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", origin);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);
                // A fixed length sends Content-Length and streams the body without buffering it.
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
            }
            int status = connection.getResponseCode();
            if (status >= 300 && status < 400)
                throw new IOException("The workshop sent an unexpected redirect.");
            if (status == 200 && endpoint.equals("login")) {
                String value = connection.getHeaderField("Set-Cookie");
                // Only the name=value part before the first ';' is checked and kept: "fvGarage=<64
                // hex>; HttpOnly" stores "fvGarage=<64 hex>".
                if (value == null || !COOKIE.matcher(value.split(";", 2)[0]).matches())
                    throw new IOException("Garage did not return a valid session.");
                cookie = value.split(";", 2)[0];
            }
            // logout clears the session whatever its status, while a 401 on a photo request leaves
            // it intact.
            if (endpoint.equals("logout") || status == 401 && !isPhoto(endpoint)) cookie = "";
            // Statuses of 400 or above read the error stream. Photo bodies are capped at 400,000
            // bytes and everything else at 40,000,000.
            return new Result(status,
                read(status >= 400 ? connection.getErrorStream() : connection.getInputStream(),
                    isPhoto(endpoint) ? 400_000 : 40_000_000));
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] read(InputStream stream, int limit) throws IOException {
        // getErrorStream can return null when there is no body, which gives an empty array.
        if (stream == null) return new byte[0];
        try (stream; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                // Checked before writing, so the buffer never exceeds the limit; e.g. with limit
                // 400,000, 395,000 bytes buffered and a read of 8,192, it throws.
                if (output.size() + read > limit) throw new IOException("Workshop response is too large.");
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    record Result(int status, byte[] body) {
        /**
         * Decodes the raw body as UTF-8; photo bodies are meant to be used as bytes instead.
         */
        String json() { return new String(body, StandardCharsets.UTF_8); }
    }
}
