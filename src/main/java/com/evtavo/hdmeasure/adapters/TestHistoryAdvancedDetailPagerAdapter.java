/*
 * Pages through a cursor of test results: getItem moves the shared cursor to the page's position
 * and builds a fresh TestHistoryAdvancedDetailFragment from the entry read there, and getCount
 * follows the cursor's row count.
 */
package com.evtavo.hdmeasure.adapters;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evtavo.hdmeasure.content.TestResultEntry;
import com.evtavo.hdmeasure.fragments.components.TestHistoryAdvancedDetailFragment;

/**
 * One detail page per row of the cursor, in the cursor's order; the page gets its row as the
 * "TestResultEntry" argument.
 */
public class TestHistoryAdvancedDetailPagerAdapter extends FragmentStatePagerAdapter {
    private final Cursor cursor;

    public TestHistoryAdvancedDetailPagerAdapter(Context context, FragmentManager fragmentManager, Cursor cursor) {
        // Only the current page's fragment reaches RESUMED; the others stay at STARTED.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.cursor = cursor;
    }

    @Override
    public Fragment getItem(int position) {
        // The entry is read right after the move, so later moves of the shared cursor don't affect
        // this page.
        cursor.moveToPosition(position);
        Bundle arguments = new Bundle();
        arguments.putParcelable("TestResultEntry", TestResultEntry.getEntryFromCursor(cursor));
        Fragment fragment = new TestHistoryAdvancedDetailFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        return cursor.getCount();
    }
}
