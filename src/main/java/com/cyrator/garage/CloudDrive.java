/*
 * Talks to the Google Drive REST API with a single bearer token. The static helpers get that token
 * from Play services for the drive.appdata scope, and the instance methods read, check and
 * overwrite files whose IDs come from an invitation JSON object. Every call goes through request,
 * which caps sizes, sets timeouts and turns HTTP statuses into user-facing IOException messages.
 * read and writeInbox only check the ID format, so callers confirm that a file belongs to the
 * connection by calling version first.
 */
package com.cyrator.garage;

import android.accounts.Account;
import android.content.Context;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class CloudDrive {
    /**
     * Sent on every request; the instance never refreshes it, so an expired token needs a new
     * CloudDrive.
     */
    private final String token;

    CloudDrive(String token) {
        this.token = token;
    }

    static AuthorizationRequest authorization(String account) {
        return AuthorizationRequest.builder()
                .setAccount(new Account(account, "com.google"))
                .setRequestedScopes(List.of(new Scope("https://www.googleapis.com/auth/drive.appdata")))
                .build();
    }

    /**
     * Blocks this thread for up to 20 seconds. If Play services needs user interaction or returns
     * no token, it fails with a message containing "Google account", which CloudPhone turns into
     * its reconnect prompt.
     */
    static String token(Context context, String account) throws Exception {
        AuthorizationResult result = Tasks.await(Identity.getAuthorizationClient(context)
                .authorize(authorization(account)), 20, TimeUnit.SECONDS);
        if (result.hasResolution() || result.getAccessToken() == null)
            throw new IOException("Reconnect your workshop Google account.");
        return result.getAccessToken();
    }

    /**
     * getString throws if the key is missing, and a value that does not match CloudWire.DRIVE is
     * rejected before it is put into a URL path.
     */
    String id(JSONObject invitation, String name) throws Exception {
        String id = invitation.getString(name);
        if (!CloudWire.DRIVE.matcher(id).matches()) throw new IOException("Garage sync file is invalid.");
        return id;
    }

    /**
     * Returns Drive's version string, which CloudPhone compares to detect changed content. The
     * file is accepted only if the returned id, the JSON mime type and the product, channel and
     * kind appProperties all match. getJSONObject throws when the file has no appProperties at
     * all.
     */
    String version(JSONObject invitation, String name) throws Exception {
        String id = id(invitation, name);
        JSONObject meta = new JSONObject(request("/drive/v3/files/" + id +
                "?fields=id,version,mimeType,appProperties", "GET", null));
        JSONObject properties = meta.getJSONObject("appProperties");
        if (!id.equals(meta.getString("id")) || !"application/json".equals(meta.optString("mimeType")) ||
                !"cyrator-garage".equals(properties.optString("product")) ||
                !invitation.getString("id").equals(properties.optString("channel")) ||
                !name.equals(properties.optString("kind")))
            throw new IOException("This file belongs to a different Garage connection.");
        return meta.getString("version");
    }

    String read(JSONObject invitation, String name) throws Exception {
        return request("/drive/v3/files/" + id(invitation, name) + "?alt=media", "GET", null);
    }

    /**
     * PATCH with a media upload replaces the whole inbox content with the sealed envelope; the
     * small id-only response is discarded.
     */
    void writeInbox(JSONObject invitation, JSONObject envelope) throws Exception {
        request("/upload/drive/v3/files/" + id(invitation, "inbox") +
                "?uploadType=media&fields=id", "PATCH", CloudWire.seal(invitation, "inbox", envelope));
    }

    private String request(String path, String method, String body) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("https://www.googleapis.com" + path).openConnection();
        try {
            // A 3xx response is not followed; it falls into the non-2xx branch below and is
            // reported as Drive being unavailable.
            http.setInstanceFollowRedirects(false);
            http.setConnectTimeout(12_000);
            http.setReadTimeout(25_000);
            http.setRequestMethod(method);
            http.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                byte[] data = body.getBytes(StandardCharsets.UTF_8);
                // Checked after UTF-8 encoding, so multibyte characters count by their byte
                // length.
                if (data.length > CloudWire.LIMIT) throw new IOException("Pending work is too large to sync in one pass.");
                http.setDoOutput(true);
                http.setRequestProperty("Content-Type", "application/json");
                http.setFixedLengthStreamingMode(data.length);
                try (OutputStream out = http.getOutputStream()) { out.write(data); }
            }
            int status = http.getResponseCode();
            // These messages mention the Google account so the phone prompts a reconnect, while
            // other failures are presented as temporary.
            if (status == 401 || status == 403 || status == 404)
                throw new IOException("Choose the Google account connected to Garage on Windows and check the invitation.");
            if (status < 200 || status > 299) throw new IOException("Google Drive is unavailable. Saved work will retry.");
            try (InputStream stream = http.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = stream.read(buffer)) != -1) {
                    // Checked before each write, so a body of exactly LIMIT bytes passes and
                    // anything longer fails without the buffer ever holding more than LIMIT bytes.
                    if (out.size() + read > CloudWire.LIMIT) throw new IOException("Garage sync data is too large.");
                    out.write(buffer, 0, read);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally { http.disconnect(); }
    }
}
