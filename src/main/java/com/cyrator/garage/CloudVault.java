/*
 * Stores one JSON object encrypted in the app's private files, using AES-256-GCM with a key kept
 * in the Android Keystore. The first save creates the key and writes through AtomicFile, so a
 * failed write leaves the previous file in place. read returns null when no file exists, and
 * throws if the file is present but its key is gone. remove deletes only the file; the key stays,
 * and the next save reuses it.
 */
package com.cyrator.garage;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class CloudVault {
    private static final String ALIAS = "cyrator-garage-google-sync-v1";
    private final AtomicFile file;

    CloudVault(Context context) {
        file = new AtomicFile(new File(context.getFilesDir(), "google-sync-v1"));
    }

    /**
     * Returns the existing key under ALIAS. read passes false so that a missing key throws, rather
     * than creating a new key that could never decrypt the existing file; save passes true.
     */
    private SecretKey key(boolean create) throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(ALIAS)) return (SecretKey) store.getKey(ALIAS, null);
        if (!create) throw new IllegalStateException("Reconnect to your workshop to restore the encrypted phone connection.");
        KeyGenerator generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build());
        return generator.generateKey();
    }

    // File layout: 12-byte IV followed by the GCM ciphertext and 16-byte tag.
    JSONObject read() throws Exception {
        if (!file.getBaseFile().exists()) return null;
        byte[] value = file.readFully();
        // 28 is the 12-byte IV plus the 16-byte tag. The upper bound is the same CloudWire.LIMIT
        // that save enforces.
        if (value.length < 28 || value.length > CloudWire.LIMIT)
            throw new IllegalStateException("The phone backup could not be opened.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key(false),
            new GCMParameterSpec(128, Arrays.copyOf(value, 12)));
        // Decryption starts after the IV and checks the tag, so a changed file or a different key
        // throws instead of returning data.
        return new JSONObject(new String(cipher.doFinal(value, 12, value.length - 12),
            StandardCharsets.UTF_8));
    }

    void save(JSONObject state) throws Exception {
        byte[] plain = state.toString().getBytes(StandardCharsets.UTF_8);
        // Example: 37,999,972 plaintext bytes plus 28 equals 38,000,000 and is accepted; one byte
        // more is rejected, matching read's bound.
        if (plain.length + 28 > CloudWire.LIMIT)
            throw new IllegalStateException("The phone backup is full. Sync before saving more work.");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is supplied, so the provider chooses one; getIV then returns it for the file
        // header.
        cipher.init(Cipher.ENCRYPT_MODE, key(true));
        FileOutputStream output = file.startWrite();
        try {
            output.write(cipher.getIV());
            output.write(cipher.doFinal(plain));
            file.finishWrite(output);
        } catch (Exception e) {
            // Discards the partly written new file so the previous contents remain, then rethrows.
            file.failWrite(output);
            throw e;
        }
    }

    void remove() {
        file.delete();
    }
}
