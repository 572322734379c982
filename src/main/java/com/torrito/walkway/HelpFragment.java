/*
 * Shows the help layout on its own: while resumed it hides the action bar, the autocomplete field,
 * the content controls and the go-to-location button. On pause it returns each view to the
 * visibility it had before. The save and restore steps rely on the lifecycle alternating onResume
 * and onPause.
 */
package com.torrito.walkway;

import android.app.Fragment;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class HelpFragment extends Fragment {

    private FullscreenActivity mListener;
    private int mAutocompleteVisibility;
    private int mContentControlsVisibility;
    private int mGotoLocationVisibility;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a FullscreenActivity, or this cast throws.
        mListener = (FullscreenActivity) getActivity();
    }

    /**
     * Saving before hiding lets the restore bring back whatever state each view had, hidden or
     * shown, instead of forcing it visible.
     */
    private void saveUI_Invisible() {
        mAutocompleteVisibility       = getActivity().findViewById(R.id.autocomplete).getVisibility();
        mContentControlsVisibility    = getActivity().findViewById(R.id.transition_content_controls).getVisibility();
        mGotoLocationVisibility       = getActivity().findViewById(R.id.gotoLocationButton).getVisibility();
        getActivity().findViewById(R.id.autocomplete)               .setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.transition_content_controls).setVisibility(View.INVISIBLE);
        getActivity().findViewById(R.id.gotoLocationButton)         .setVisibility(View.INVISIBLE);
    }


    private void restoreUI_Visible() {
        getActivity().findViewById(R.id.autocomplete)               .setVisibility(mAutocompleteVisibility);
        getActivity().findViewById(R.id.transition_content_controls).setVisibility(mContentControlsVisibility);
        getActivity().findViewById(R.id.gotoLocationButton)         .setVisibility(mGotoLocationVisibility);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Views and the action bar come back as soon as the help screen leaves the foreground.
        restoreUI_Visible();
        mListener.getSupportActionBar().show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_help, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        saveUI_Invisible();
        int actionBarHeight = 0;
        View view = getView();
        TypedValue tv = new TypedValue();
        mListener.getSupportActionBar().hide();
        if (mListener.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data,getResources().getDisplayMetrics());
        }
        // Clears any padding from the layout so the content starts at the top once the action bar
        // is hidden.
        view.setPadding(0,0,0, 0);
    }
}
