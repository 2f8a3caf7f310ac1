/*
 * Shared base for the app's AppCompat screens. It wraps the context for ViewPump, builds a custom
 * action bar, and keeps two menu indicators in step with app-wide state. Three local-broadcast
 * receivers are registered in onCreate and removed in onDestroy, so they keep listening even while
 * a screen is stopped. Test start and finish broadcasts flip a static testsRunning flag shared by
 * every instance, and setGlobalOutage writes the static globalOutage flag. Each menu built later
 * reads those flags, so a screen opened in the middle of a run shows the current state. Survey
 * broadcasts sent by SurveyTest are shown only by the resumed screen.
 */
package com.evtavo.hdmeasure.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtavo.hdmeasure.SurveyTest;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import com.evtavo.hdmeasure.R;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity
{
    /**
     * Static so the state outlives any single activity, letting a newly created screen show the
     * indicator on its first menu.
     */
    private static boolean testsRunning = false;
    public static boolean globalOutage = false;

    /**
     * Both items stay null until onCreateOptionsMenu runs, which is why the receivers and
     * setGlobalOutage check for null before touching them.
     */
    private MenuItem testsRunningItem, globalOutageItem;

    private final BroadcastReceiver startingTestsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The flag is always updated; the item only once this activity has a menu.
            testsRunning = true;
            if( testsRunningItem != null )
            {
                testsRunningItem.setVisible(true);
            }
        }
    };
    /**
     * Clears the shared flag so menus built afterwards hide the running indicator.
     */
    private final BroadcastReceiver testsFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            testsRunning = false;
            if( testsRunningItem != null )
            {
                testsRunningItem.setVisible(false);
            }
        }
    };

    private final BroadcastReceiver surveyTestReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // The key matches what SurveyTest.requestTest puts on the background broadcast; the
            // value is null if that extra is absent.
            String testType = intent.getStringExtra("com.evtavo.extras.EXTRA_TEST_TYPE");
            // A true isUserTest shows a normal activity dialog that needs no overlay permission.
            // Every BaseActivity still registered, including ones stopped in the back stack,
            // receives this broadcast; only the resumed one shows the dialog.
            if( !getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED) )
            {
                return;
            }
            SurveyTest.showDialog(BaseActivity.this, testType, true);
        }
    };

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Routes view inflation through ViewPump's interceptors for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registering here, not in onStart, keeps the static flags current while the screen is
        // stopped. The matching removal must stay in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(startingTestsReceiver, new IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_STARTING_TESTS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(testsFinishedReceiver, new IntentFilter("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_FINISHED"));
        LocalBroadcastManager.getInstance(this).registerReceiver(surveyTestReceiver, new IntentFilter("com.evtavo.action.ACTION_SURVEY_TEST"));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.main_menu, menu);

        testsRunningItem = menu.findItem(R.id.tests_running_item);
        globalOutageItem = menu.findItem(R.id.global_outage_item);
        // Applies the flags as they stand now, because broadcasts that arrived before the menu
        // existed changed only the flags.
        globalOutageItem.setVisible(globalOutage);
        globalOutageItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                // globalOutageClicked is empty in this class, so the tap does nothing unless a
                // subclass overrides it.
                globalOutageClicked();
                return true;
            }
        });

        testsRunningItem.setVisible(testsRunning);
        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Mirrors the three registrations in onCreate. Leaving one registered would keep the
        // destroyed activity reachable through its inner receiver.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(startingTestsReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(testsFinishedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(surveyTestReceiver);
    }

    /**
     * Returns true for every item, including unrecognized ones, so the menu event is always
     * treated as consumed. Home acts as back, and the running indicator shows a toast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Take appropriate action for each action item click
        if( item.getItemId() == android.R.id.home )
        {
            onBackPressed();
        }
        else if( item.getItemId() == R.id.tests_running_item )
        {
            Toast.makeText(BaseActivity.this, "Tests are currently running", Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    public void globalOutageClicked()
    {
    }

    /**
     * May be called before the menu exists. The flag is still stored, and onCreateOptionsMenu
     * applies it when the menu is built.
     */
    public void setGlobalOutage(boolean isActive)
    {
        globalOutage = isActive;
        if( globalOutageItem != null )
        {
            globalOutageItem.setVisible(globalOutage);
        }
    }

    /**
     * Uses the app name as the title.
     */
    public void setupActionBar()
    {
        setupActionBar(getResources().getString(R.string.app_name));
    }

    public void setupActionBar(int titleRes)
    {
        setupActionBar(getString(titleRes));
    }

    /**
     * Replaces the stock title with a centered custom view. The view is inflated with no parent,
     * so its layout params are supplied explicitly. Without a support action bar, the view is
     * inflated and filled but never attached.
     */
    public void setupActionBar(String title)
    {
        ActionBar actionBar = getSupportActionBar();
        LayoutInflater inflator = getLayoutInflater();
        View v = inflator.inflate(R.layout.support_actionbar, null);
        ActionBar.LayoutParams params = new ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.MATCH_PARENT,
                Gravity.CENTER);

        TextView titleView = v.findViewById(R.id.actionbar_title);
        titleView.setText(title);
        if( actionBar == null )
        {
            return;
        }
        actionBar.setElevation(0f);
        actionBar.setCustomView(v, params);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setIcon(R.drawable.signal_multi_dark);
        actionBar.setHomeButtonEnabled(true);
    }
}
