// Plain stand-in for the Google sign-in class UserRecoverableAuthException, written for this
// app's callers: a sign-in failure the user can fix through the intent it carries.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {

    private static final long serialVersionUID = 1L;

    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        this.intent = intent;
    }

    /** A copy of the intent that asks the user, or null. */
    public Intent getIntent() {
        return intent == null ? null : new Intent(intent);
    }
}
