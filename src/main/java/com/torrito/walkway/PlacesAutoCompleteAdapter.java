/*
 * Supplies suggestion strings to an autocomplete text field. The framework's Filter runs
 * performFiltering off the UI thread, and that calls autocomplete. autocomplete builds a query
 * from the activity's location, app version and user token and reads a JSON reply from the places
 * proxy. It returns local PlaceTypes prefix matches followed by remote prediction descriptions.
 * publishResults stores that list in mResultList for getCount and getItem. Each prediction's
 * description-to-place-id pair is kept in mPlaceIDMap for getPlaceId.
 */
package com.torrito.walkway;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
    private static final String TAG = "Autocomplete";
    private static final String PLACES_API_BASE = "https://places-proxy.example";
    private static final String TYPE_AUTOCOMPLETE = "/autocomplete";
    private static final String OUT_JSON = "/json";
    /**
     * Concurrent because autocomplete writes it on the filtering thread while getPlaceId may read
     * it from another. Entries from earlier queries remain, so an older description still
     * resolves.
     */
    private Map<String, String> mPlaceIDMap = new ConcurrentHashMap<String, String>();

    private ArrayList<String> mResultList;
    private FullscreenActivity mContext;
    DelayAutoCompleteTextView mDelayTextView;


    public PlacesAutoCompleteAdapter(FullscreenActivity context, int textViewResourceId, DelayAutoCompleteTextView dvw) {
        super(context, textViewResourceId);
        mContext = context;
        mDelayTextView = dvw;
    }

    /**
     * Returns null on a URL or I/O failure, on unparseable JSON, or when status is not "OK".
     * performFiltering treats null as no results.
     */
    private ArrayList<String> autocomplete(String input) {
        HttpsURLConnection conn = null;
        StringBuilder jsonResults = new StringBuilder();

        String idToken = mContext.getUserToken();

        try {
            LatLng location = mContext.getCurrentLocation();

            String pV = "?ver=" + URLEncoder.encode(mContext.getString(R.string.app_version),"utf8");

            // Three decimals, formatted with Locale.US so the separator is a dot even where the
            // default locale uses a comma; 40.74172 becomes "40.742". getCurrentLocation must
            // return a non-null location, since only URL and I/O exceptions are caught.
            String pLatLng  = "&location=" + String.format(Locale.US, "%.3f",location.latitude) + ","+ String.format(Locale.US, "%.3f", location.longitude);
            // The search radius is fixed at 1000 for every query.
            String pR = "&radius=" + URLEncoder.encode(String.valueOf(1000), "utf8") ;
            String pS = "&types=establishment";
            String pI = "&input=" + URLEncoder.encode(input, "utf8");
            // Requires a non-null token, since URLEncoder.encode cannot encode null.
            String pT  = "&token=" + URLEncoder.encode(idToken, "utf8");



            String autoCompleteURL = PLACES_API_BASE + TYPE_AUTOCOMPLETE + pV + pLatLng + pR + pS + pI + pT;

            URL url = new URL(autoCompleteURL);
            conn = (HttpsURLConnection)url.openConnection();

            InputStreamReader in = new InputStreamReader(conn.getInputStream());

            // Load the results into a StringBuilder
            int read;
            char[] buff = new char[1024];
            // Reads in 1024-character chunks until read returns -1 at end of stream.
            while ((read = in.read(buff)) != -1) {
                jsonResults.append(buff, 0, read);
            }
        } catch (MalformedURLException e) {
            return null;
        } catch (IOException e) {
            return null;
        } finally {
            // The finally block also runs on the early returns above, so the connection is
            // released on failure too.
            if (conn != null) {
                conn.disconnect();
            }
        }
        try {
            // Create a JSON object hierarchy from the results
            JSONObject jsonObj = new JSONObject(jsonResults.toString());
            String status = jsonObj.getString("status");

            if (!status.contentEquals("OK")) {
                return null;
            }

            JSONArray predsJsonArray = jsonObj.getJSONArray("predictions");

            // Extract the Place descriptions from the results
            ArrayList<String> resultList = new ArrayList<String>(predsJsonArray.length() + PlaceTypes.getNames().size());

            try {
                // Local type phrases go in first, so they come before remote predictions in the
                // suggestion list.
                for (String s : PlaceTypes.match_substring(input)) {
                    resultList.add(s);
                }
                for (int i = 0; i < predsJsonArray.length(); i++) {
                    resultList.add(predsJsonArray.getJSONObject(i).getString("description"));
                    // Keyed by description; a later prediction with the same text replaces the
                    // earlier place id.
                    mPlaceIDMap.put(predsJsonArray.getJSONObject(i).getString("description"), predsJsonArray.getJSONObject(i).getString("place_id"));

                }

            } catch (JSONException e) {
                // keep whatever was collected so far
            }

            // If a JSONException interrupted the loop, this returns the entries collected before
            // it rather than null.
            return resultList;
        } catch (JSONException e) {
            // malformed response, fall through to null
        }

        return null;
    }



    public String getPlaceId(String key) {

       return mPlaceIDMap.get(key);
    }



    @Override
    public int getCount() {
        if (mResultList != null)
            return mResultList.size();
        else
            return 0;
    }

    @Override
    public String getItem(int pos) {
        // Returns the literal "junk" when no list has been published or pos is at or past its end.
        return (mResultList != null) && (mResultList.size() > pos ) ? mResultList.get(pos) : "junk";
    }

    @Override
    public Filter getFilter() {
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves the results empty with count 0.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    ArrayList<String> resultList = autocomplete(constraint.toString());

                    // Assign the data to the FilterResults
                    if (resultList != null) {
                        filterResults.values = resultList;
                        filterResults.count = resultList.size();
                    }
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The list is replaced here on the UI thread, where getCount and getItem read it.
                mResultList = (ArrayList<String>) results.values;
                // A non-empty list triggers a redraw with notifyDataSetChanged; an empty or absent
                // one marks the data invalid instead.
                if (results != null && results.count > 0) {
                    notifyDataSetChanged();
                }
                else {

                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View v;
        v = super.getView(position, convertView, parent);
        // Attached on every getView call, including recycled rows, and replaces any listener set
        // earlier on the same view.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent be) {
                if (be.getAction() == MotionEvent.ACTION_DOWN) {
                    InputMethodManager imm = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mDelayTextView.getWindowToken(), 0);
                }
                // Returning false leaves the touch unconsumed, so the normal row selection still
                // happens after the keyboard hides.
                return false;
            }
        });

        return v;

    }


}
