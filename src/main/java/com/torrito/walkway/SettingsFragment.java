/*
 * Shows the app's preferences over the main activity. onResume records the visibility of three
 * activity controls, then hides them and the action bar and gives the fragment a white background.
 * onPause restores each control to its recorded visibility, shows the action bar and asks the
 * activity to refresh its distance unit display. The save must run before the matching restore,
 * since the restore writes back whatever the fields currently hold.
 */
package com.torrito.walkway;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.util.TypedValue;
import android.view.View;

public class SettingsFragment extends PreferenceFragment {
    FullscreenActivity mListener;
    public static final String  VibrateKey = "WalkWay_Pref_Vibrate";
    public static final String  DistanceKey = "WalkWay_Pref_Distance";
    private int mAutocompleteVisibility;
    private int mContentControlsVisibility;
    private int mGotoLocationVisibility;
    public interface SettingsFragmentListener {
         void updateDistanceUnitDisplay();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings_preferences);
        // The cast requires the host activity to be a FullscreenActivity; any other host throws a
        // ClassCastException here.
        mListener = (FullscreenActivity)  getActivity();
    }

    private void saveUI_Invisible() {
        View v;

        v = getActivity().findViewById(R.id.autocomplete);
        // Each visibility is recorded before hiding, so the restore brings back the earlier state,
        // such as GONE, rather than forcing VISIBLE.
        mAutocompleteVisibility  = v.getVisibility();
        v = getActivity().findViewById(R.id.transition_content_controls);
        mContentControlsVisibility = v.getVisibility();
        v = getActivity().findViewById(R.id.gotoLocationButton);
        mGotoLocationVisibility = v.getVisibility();

        getActivity().findViewById(R.id.autocomplete).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.transition_content_controls).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.gotoLocationButton).setVisibility(View.INVISIBLE);
    }
    private void restoreUI_Visible() {
        getActivity().findViewById( R.id.autocomplete ).setVisibility(mAutocompleteVisibility);
        getActivity().findViewById(R.id.transition_content_controls).setVisibility(mContentControlsVisibility);
        getActivity().findViewById(R.id.gotoLocationButton).setVisibility(mGotoLocationVisibility);
    }


    @Override
    public void onPause() {
        super.onPause();
        // Restores first, then shows the action bar, undoing the steps onResume took.
        restoreUI_Visible();
        mListener.getSupportActionBar().show();
        mListener.updateDistanceUnitDisplay();

    }

    @Override
    public void onResume() {
        super.onResume();
        saveUI_Invisible();

        View view = getView();
        TypedValue tv = new TypedValue();


        // An opaque background keeps the activity content underneath from showing through the
        // preference list.
        view.setBackgroundColor(getResources().getColor(android.R.color.white));

        mListener.getSupportActionBar().hide();

        int actionBarHeight = 0;
        if (mListener.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // Clears any padding so the preference list fills the fragment's area.
        view.setPadding(0, 0, 0, 0);

    }
}
