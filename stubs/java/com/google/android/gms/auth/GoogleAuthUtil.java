// Plain stand-in for the Google sign-in class GoogleAuthUtil, written for this app's callers:
// getToken looks up the named "com.google" account on the device's AccountManager and returns
// the auth token stored there for the scope; no account is a GoogleAuthException, no token yet
// a UserRecoverableAuthException whose intent asks the user to choose/grant the account.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

    private static final String ACCOUNT_TYPE = "com.google";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        if (accountName == null) {
            throw new GoogleAuthException("BadUsername");
        }
        AccountManager accountManager = AccountManager.get(context);
        Account account = null;
        for (Account candidate : accountManager.getAccountsByType(ACCOUNT_TYPE)) {
            if (accountName.equals(candidate.name)) {
                account = candidate;
                break;
            }
        }
        if (account == null) {
            throw new GoogleAuthException("BadUsername");
        }
        String token = accountManager.peekAuthToken(account, scope);
        if (token == null) {
            // The user has not granted this scope yet.
            Intent intent = AccountManager.newChooseAccountIntent(account, null,
                    new String[] {ACCOUNT_TYPE}, null, scope, null, null);
            throw new UserRecoverableAuthException("NeedPermission", intent);
        }
        return token;
    }
}
