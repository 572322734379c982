// Plain stand-in for the Google sign-in class GoogleAuthException, written for this app's
// callers: a sign-in failure the user cannot fix from here.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {

    private static final long serialVersionUID = 1L;

    public GoogleAuthException(String message) {
        super(message);
    }
}
