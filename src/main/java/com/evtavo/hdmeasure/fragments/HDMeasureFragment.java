package com.evtavo.hdmeasure.fragments;

import androidx.fragment.app.Fragment;

/**
 * Base of the library's screens hosted in an activity. The host passes back presses on to the
 * fragment, which decides what a back press means for its screen.
 */
public abstract class HDMeasureFragment extends Fragment {

    public abstract void onBackPressed();
}
