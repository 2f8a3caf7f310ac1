/*
 * Shows a usage screen as a ViewPager with a linked TabLayout and uses the app mode to decide
 * whether tabs are shown. onCreate keeps the context, and onCreateView inflates the layout and
 * links the tabs before setupPager builds the TabsPagerAdapter. setupPager depends on both the
 * stored context and the tabLayout field being set first.
 */
package com.evtavo.hdmeasure.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.evtavo.hdmeasure.adapters.TabsPagerAdapter;
import com.evtavo.hdmeasure.helpers.AppModeHelper;

import com.evtavo.hdmeasure.R;

public class MyUsageFragment extends HDMeasureFragment {
    private Context context;
    private TabsPagerAdapter pagerAdapter;
    private TabLayout tabLayout;

    private void setupPager(ViewPager mViewPager) {
        // App mode 0 hides the tab strip; the adapter receives the opposite flag, so it is told
        // whether tabs are shown.
        boolean isTabsHidden = (AppModeHelper.getAppMode(context) == 0);
        pagerAdapter = new TabsPagerAdapter(context, getChildFragmentManager(),
                !isTabsHidden);

        mViewPager.setAdapter(pagerAdapter);
        if (isTabsHidden) {
            tabLayout.setVisibility(View.GONE);
        }
    }

    public static MyUsageFragment newInstance() {
        return new MyUsageFragment();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        this.context = getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_my_usage, container, false);
        ViewPager mViewPager = root.findViewById(R.id
                .usageViewPager);
        tabLayout = root.findViewById(R.id.usageTabLayout);
        // Linking happens before the adapter exists; TabLayout builds its tabs once setupPager
        // sets the adapter.
        tabLayout.setupWithViewPager(mViewPager);
        setupPager(mViewPager);
        return root;
    }

    @Override
    public void onBackPressed() {
        // no op
    }

}
