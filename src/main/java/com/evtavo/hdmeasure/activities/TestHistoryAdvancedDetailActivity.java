/*
 * Pages through stored test results, starting at the position given in the launching intent. A
 * ResultManager scoped to the current session's browser UUID supplies a cursor over all results,
 * which the pager adapter reads from. The activity owns that cursor and closes it in onDestroy.
 */
package com.evtavo.hdmeasure.activities;

import android.database.Cursor;
import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import com.evtavo.hdauthenticate.HDAuthenticate;
import com.evtavo.hdmeasure.adapters.TestHistoryAdvancedDetailPagerAdapter;
import com.evtavo.hdmeasure.results.ResultManager;

import com.evtavo.hdmeasure.R;

public class TestHistoryAdvancedDetailActivity extends BaseActivity
{
    private ViewPager viewPager;
    private TestHistoryAdvancedDetailPagerAdapter pagerAdapter;
    private ResultManager resultManager;
    private Cursor cursor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_detail_advanced);

        HDAuthenticate hdAuthenticate = HDAuthenticate.Companion.getInstance(this);
        // Results are scoped to the browser UUID held in the current measurement session.
        resultManager = new ResultManager(this, hdAuthenticate.getSessionManager().getMeasSession().getBrowserUuid());
        cursor = resultManager.queryAllCursor();
        // Instantiate a ViewPager and a PagerAdapter.
        pagerAdapter = new TestHistoryAdvancedDetailPagerAdapter(getApplicationContext(), getSupportFragmentManager(), cursor);
        viewPager = findViewById(R.id.result_detail_pager);
        viewPager.setAdapter(pagerAdapter);

        Bundle extras = getIntent().getExtras();
        // The value is a zero-based page index. If the key is missing, getInt returns 0 and the
        // first result is shown.
        viewPager.setCurrentItem(extras.getInt("com.evtavo.hdmeasure.TestHistoryAdvancedDetailActivity.EXTRA_POSITION"));
        setupActionBar();
    }

    @Override
    protected void onDestroy()
    {
        // The adapter reads from this cursor for as long as the pager is alive, so it is closed
        // only when the activity is destroyed.
        cursor.close();
        super.onDestroy();
    }
}
