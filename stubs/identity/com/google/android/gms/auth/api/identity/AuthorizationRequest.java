/* Stand-in for Google's AuthorizationRequest (see Identity). */
package com.google.android.gms.auth.api.identity;

import android.accounts.Account;

import com.google.android.gms.common.api.Scope;

import java.util.List;

public final class AuthorizationRequest {
    final Account account;
    final List<Scope> scopes;

    private AuthorizationRequest(Account account, List<Scope> scopes) {
        this.account = account;
        this.scopes = scopes;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Account account;
        private List<Scope> scopes = List.of();

        public Builder setAccount(Account account) {
            this.account = account;
            return this;
        }

        public Builder setRequestedScopes(List<Scope> scopes) {
            this.scopes = scopes;
            return this;
        }

        /**
         * Builds with no checks in this stub; Google's build() rejects a null or empty scope list.
         */
        public AuthorizationRequest build() {
            return new AuthorizationRequest(account, scopes);
        }
    }
}
