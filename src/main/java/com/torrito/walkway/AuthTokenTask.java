package com.torrito.walkway;

import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;

import java.io.IOException;

/**
 * Fetches a Google auth token off the UI thread and always hands the result to the activity, even
 * when it is null.
 */
public class AuthTokenTask extends AsyncTask<Void, Void, String> {

    private static final String TAG = "TokenInfoTask";
    protected FullscreenActivity mActivity;
    protected String mScope;
    protected String mEmail;
    private boolean mErrorGenerated;
    private static final String NAME_KEY = "given_name";
    private String mErrorMsg;


    AuthTokenTask(FullscreenActivity activity, String name, String scope) {
        this.mActivity = activity;
        this.mScope = scope;
        this.mEmail   = name;
        mErrorGenerated = false;
    }

    @Override
    protected String doInBackground(Void... params) {
        String token = null;
        try {
            token = fetchToken();
        } catch (IOException e) {
            // The fetchToken() method handles Google-specific exceptions,
            // so this indicates something went wrong at a higher level.
            // In this case we are not able to proceed.
            onError("Network I/O error occured. Please restart WalkWay.",e);
        }
        // Null when any exception was caught here or in fetchToken().
        return token;
    }

    @Override
    protected void onPostExecute(String token) {
        // Runs on the UI thread. The token is set even when null, so the activity always gets an
        // answer.
        mActivity.setUserToken(token);
        if (mErrorGenerated)
            mActivity.show(mErrorMsg);
    }

    /**
     * A null exception records nothing, so no message is shown later.
     */
    protected void onError(String msg, Exception e) {
        if (e != null) {
            Log.e(TAG,"Exception: ", e);
            mErrorGenerated = true;
            mErrorMsg = msg;
        }
    }

    protected String fetchToken() throws IOException {
        String token = null;
        try {
            token = GoogleAuthUtil.getToken(mActivity,mEmail,mScope);
        } catch (UserRecoverableAuthException userRecoverableException) {
            // The component is able to recover from this exception.
            // Get an Intent that brings up a Google UI to recover.
            mActivity.handleException(userRecoverableException);
        } catch (GoogleAuthException fatalException) {
            // The component is not recoverable. Notify the user of the error and do
            // not start the main part of your component to ensure data protection.
            onError("Unrecoverable error " + fatalException.getMessage(), fatalException);
        }
        // Still null after a recoverable exception. The activity gets that exception to start
        // recovery and then receives null from onPostExecute.
        return token;
    }
}
