/*
 * Queues a GET request on the shared Volley queue and returns at once. The URL is the given url,
 * then "?", then the query. Volley delivers the response or error to listeners that do nothing.
 */
package com.torrito.walkway;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

/**
 * Sends a message query to the send-message service. The reply is not used and a failure is
 * ignored.
 */
public class SendApiServer {
    private static final String TAG = "SendApiServer";

    public static void sendMessage(Context context, String url, String query) {
        // The query is appended unchanged, so it has to be URL-encoded already.
        StringRequest request = new StringRequest(Request.Method.GET, url + "?" + query,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        // The request starts whenever the shared queue dispatches it; this method does not wait.
        RequestSingleton.getInstance(context).getRequestQueue().add(request);
    }
}
