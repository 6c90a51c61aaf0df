/*
 * Stand-in for Google's sign-in service (play-services-auth's Identity API), which cannot run
 * here: it grants every request at once, with an access token derived from the requested
 * account (AuthorizationClient.token), so the Drive stand-in can tell the workshop's account from
 * another. Only the members the app calls.
 */
package com.google.android.gms.auth.api.identity;

import android.content.Context;

public final class Identity {
    private Identity() { }

    public static AuthorizationClient getAuthorizationClient(Context context) {
        // The context is ignored in this stub; Google's client is tied to it.
        return new AuthorizationClient();
    }
}
