/*
 * Shows the tech-support fragment declared in its layout under a titled action bar, and forwards
 * back presses to that fragment.
 */
package com.evtavo.hdmeasure.activities;

import android.content.Context;
import android.os.Bundle;

import com.evtavo.hdmeasure.fragments.TechSupportFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import com.evtavo.hdmeasure.R;

public class TechSupportActivity extends BaseActivity 
{
        
	private TechSupportFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tech_support);
		setupActionBar(getString(R.string.menu_tech_support));

		// The fragment comes from the layout, so it is found right after setContentView and is
		// available before any back press.
		fragment = (TechSupportFragment) getSupportFragmentManager().findFragmentById(R.id.tech_support_fragment);
	}

    @Override
    protected void attachBaseContext(Context newBase)
    {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() 
    {
    	// The activity's own back handling runs first, and the fragment is told afterwards.
    	super.onBackPressed();
    	fragment.onBackPressed();
    }
}
