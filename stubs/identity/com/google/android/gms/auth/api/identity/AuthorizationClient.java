/*
 * Stand-in for Google's AuthorizationClient (see Identity): no consent screen, so a result never
 * needs a resolution.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public final class AuthorizationClient {
    AuthorizationClient() { }

    public Task<AuthorizationResult> authorize(AuthorizationRequest request) {
        // The request's scopes are ignored in this stub; Google's service grants access only for
        // the scopes requested.
        return Tasks.forResult(new AuthorizationResult(token(request.account.name)));
    }

    /** Reads the account the platform hands back in the "authAccount" extra. */
    public AuthorizationResult getAuthorizationResultFromIntent(Intent data) {
        String account = data == null ? null : data.getStringExtra("authAccount");
        return new AuthorizationResult(account == null ? null : token(account));
    }

    /** "stand-in." and the SHA-256 of the account name in hex: stubs/drive.js checks the same. */
    static String token(String account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(account.getBytes(StandardCharsets.UTF_8));
            return "stand-in." + String.format("%064x", new BigInteger(1, hash));
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
