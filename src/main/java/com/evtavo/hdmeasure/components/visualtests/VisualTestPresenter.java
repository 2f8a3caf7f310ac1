/*
 * Chooses which visual test to show from the hosting view's intent and forwards back presses to
 * it. The constructor runs onCreate at once, which reads the test extra. For web or video, it
 * places a WebPageTestFragment or VideoTestFragment into the fragment container and keeps it so
 * onBackPressed can delegate to it.
 */
package com.evtavo.hdmeasure.components.visualtests;

import android.content.Intent;

import androidx.fragment.app.FragmentTransaction;

import com.evtavo.hdmeasure.fragments.HDMeasureFragment;
import com.evtavo.hdmeasure.fragments.VideoTestFragment;
import com.evtavo.hdmeasure.fragments.VisualTestsFragment;
import com.evtavo.hdmeasure.fragments.WebPageTestFragment;

import com.evtavo.hdmeasure.R;

public class VisualTestPresenter {

    private final IVisualTestView view;

    private HDMeasureFragment fragment;

    public VisualTestPresenter(IVisualTestView view) {
        this.view = view;
        onCreate();
    }

    public void onBackPressed() {
        fragment.onBackPressed();
    }

    public void onCreate() {
        Intent intent = view.getIntent();
        if (intent.getStringExtra(VisualTestsFragment.Companion.getEXTRA_TEST()).equals("web")) {
            //web page test
            this.fragment = new WebPageTestFragment();
            FragmentTransaction fragmentTransaction = view.getSupportFragmentManager().beginTransaction();
            // replace removes whatever fragment the container held before adding the new test
            // fragment.
            fragmentTransaction.replace(R.id.fragmentContainer, fragment);
            fragmentTransaction.commit();
        } else if (view.getIntent().getStringExtra(VisualTestsFragment.Companion.getEXTRA_TEST()).equals("video")) {
            //video test
            this.fragment = new VideoTestFragment();
            FragmentTransaction fragmentTransaction = view.getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragmentContainer, fragment);
            fragmentTransaction.commit();
        }
    }
}
