/*
 * Checks a pasted "FVG2." sync code and encrypts or decrypts JSON payloads with keys derived from
 * it. invitation returns a fresh object holding only id, key, inbox and snapshot. seal and unseal
 * take that object plus a role string and both build their cipher the same way, so a payload opens
 * only with the same invitation and role. Sealed output is a JSON envelope of version, base64url
 * IV and ciphertext.
 */
package com.cyrator.garage;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

final class CloudWire {
    /**
     * Shared size cap: unseal applies it to envelope characters, and CloudVault applies it to file
     * bytes.
     */
    static final int LIMIT = 38_000_000;
    static final Pattern UUID = Pattern.compile(
        "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    static final Pattern DRIVE = Pattern.compile("[A-Za-z0-9_-]{1,140}");
    /**
     * URL-safe alphabet, no line breaks and no trailing '='. decode and encode share these flags,
     * so their outputs round-trip.
     */
    private static final int FLAGS = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;

    static byte[] decode(String value) {
        return Base64.decode(value, FLAGS);
    }

    static String encode(byte[] value) {
        return Base64.encodeToString(value, FLAGS);
    }

    static JSONObject invitation(String code) throws Exception {
        if (code == null || !code.matches("FVG2\\.[A-Za-z0-9_-]{50,1000}"))
            throw new IllegalArgumentException("Paste the Google sync code from Garage on Windows.");
        // The "FVG2." prefix is five characters, so the base64url JSON starts at index 5.
        JSONObject value = new JSONObject(new String(decode(code.substring(5)), StandardCharsets.UTF_8));
        String id = value.getString("id");
        String key = value.getString("key");
        String inbox = value.getString("inbox");
        String snapshot = value.getString("snapshot");
        // Unpadded base64 of 32 bytes is exactly 43 characters; the decode-length check confirms
        // this. inbox and snapshot must also name different locations.
        if (!UUID.matcher(id).matches() || !key.matches("[A-Za-z0-9_-]{43}")
            || decode(key).length != 32 || !DRIVE.matcher(inbox).matches()
            || !DRIVE.matcher(snapshot).matches() || inbox.equals(snapshot))
            throw new IllegalArgumentException("The Garage Google sync code is invalid.");
        // Rebuilding from the four checked fields drops any extra fields in the pasted code.
        return new JSONObject().put("id", id).put("key", key).put("inbox", inbox)
            .put("snapshot", snapshot);
    }

    // Derives a per-role AES key via HMAC-SHA256 and binds the same context as AAD.
    private static Cipher cipher(JSONObject invitation, String role, int mode, byte[] iv) throws Exception {
        byte[] data = ("CYRATOR Garage Drive v1\n" + invitation.getString("id") + "\n" + role)
            .getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        byte[] rawKey = decode(invitation.getString("key"));
        mac.init(new SecretKeySpec(rawKey, "HmacSHA256"));
        Arrays.fill(rawKey, (byte) 0);
        byte[] key = mac.doFinal(data);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        try {
            cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        // unseal rebuilds identical data from the id and role, so a payload sealed for another
        // invitation or role fails the GCM tag check.
        cipher.updateAAD(data);
        return cipher;
    }

    static String seal(JSONObject invitation, String role, JSONObject payload) throws Exception {
        byte[] iv = new byte[12];
        // A new random 12-byte IV on every call, because the key is the same each time for a given
        // invitation and role.
        new SecureRandom().nextBytes(iv);
        byte[] body = cipher(invitation, role, Cipher.ENCRYPT_MODE, iv)
            .doFinal(payload.toString().getBytes(StandardCharsets.UTF_8));
        // Example output: {"v":1,"iv":"<16 chars>","data":"<ciphertext+tag>"}; 12 IV bytes encode
        // to 16 characters.
        return new JSONObject().put("v", 1).put("iv", encode(iv)).put("data", encode(body)).toString();
    }

    static JSONObject unseal(JSONObject invitation, String role, String text) throws Exception {
        // Length is checked in characters before any parsing or decoding.
        if (text.length() > LIMIT) throw new IllegalArgumentException("Garage sync data is too large.");
        JSONObject envelope = new JSONObject(text);
        byte[] iv = decode(envelope.getString("iv"));
        // The envelope version and the 12-byte IV length must match what seal writes.
        if (envelope.getInt("v") != 1 || iv.length != 12)
            throw new IllegalArgumentException("Garage sync data is invalid.");
        byte[] data = cipher(invitation, role, Cipher.DECRYPT_MODE, iv)
            .doFinal(decode(envelope.getString("data")));
        JSONObject value = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // The decrypted payload carries its own "v", separate from the envelope's, and only
        // version 1 is accepted.
        if (value.getInt("v") != 1) throw new IllegalArgumentException("This Garage version cannot read the workshop.");
        return value;
    }
}
