/*
 * Hosts a single measurement screen chosen from the launch intent: a speed test, usage view, help
 * page, or web or video visual test. onCreate reads a Component extra, lets an optional "test"
 * string override it, picks the fragment, title and window mode, then attaches the fragment under
 * tag "tag". The chosen or restored fragment is kept in measureFragment, and back presses and
 * permission results are forwarded to it.
 */
package com.evtavo.framework_android_o2;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.evtavo.hdmeasure.activities.BaseActivity;
import com.evtavo.hdmeasure.fragments.HDMeasureFragment;
import com.evtavo.hdmeasure.fragments.MyUsageFragment;
import com.evtavo.hdmeasure.fragments.SpeedTestFragment;
import com.evtavo.hdmeasure.fragments.VisualTestsFragment;
import com.evtavo.hdmobile.HDMobileHelpFragment;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import uk.co.o2.android.mynetwork.R;

public class ExtraActivity extends BaseActivity {

    public enum Component {
        SPEED_TEST, MY_USAGE, HELP, VISUAL_TEST
    }

    private HDMeasureFragment measureFragment;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context with ViewPumpContextWrapper routes view inflation in this
        // activity through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // The fragment is told first, and the default back handling then runs regardless.
        measureFragment.onBackPressed();

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Component component = (Component) getIntent().getSerializableExtra("com.evtavo.framework_android_verizon.extra_activity.EXTRA_FRAGMENT");
        String test = getIntent().getStringExtra("test");
        String type = getIntent().getStringExtra(VisualTestsFragment.Companion.getEXTRA_TEST());
        HDMeasureFragment fragment = null;

        // A "test" value takes precedence over the Component extra, and an unrecognised value
        // leaves the component as passed. For any non-null test, EXTRA_TEST is rewritten with the
        // current type.
        if (test != null) {
            if (test.equals("speedtest")) {
                component = Component.SPEED_TEST;
            }

            if (test.equals("videotest")) {
                component = Component.VISUAL_TEST;
                // The video and web tests also replace any test type passed in the EXTRA_TEST
                // extra, which VisualTestPresenter reads from this intent.
                type = VisualTestsFragment.Companion.getTEST_VIDEO();
            }

            if (test.equals("webtest")) {
                component = Component.VISUAL_TEST;
                type = VisualTestsFragment.Companion.getTEST_WEB();
            }
            getIntent().putExtra(VisualTestsFragment.Companion.getEXTRA_TEST(), type);
        }

        // Every branch leaves this true except the video test, so only the video test takes the
        // fullscreen path below.
        boolean hideActionBar = true;
        String title = null;
        if (component == Component.SPEED_TEST) {
            // The speed test sets its action bar here from a string resource and leaves title
            // null, so it is not set up again below.
            setupActionBar(getString(R.string.sb_speedTestTitle));
            hideActionBar = true;

            fragment = SpeedTestFragment.newInstance();
        }

        if (component == Component.MY_USAGE) {
            title = "My Usage";
            hideActionBar = true;

            fragment = MyUsageFragment.newInstance();
        }

        if (component == Component.HELP) {
            title = "Help";
            hideActionBar = true;

            fragment = HDMobileHelpFragment.Companion.newInstance();
        }

        if (component == Component.VISUAL_TEST) {
            // A visual test must have a type, and a missing type throws. A type that matches
            // neither web nor video still gets the fragment, but no title.
            if (type == null) {
                throw new IllegalStateException("Invalid visual test");
            }

            if (type.equals(VisualTestsFragment.Companion.getTEST_WEB())) {
                title = "Web Test";
                hideActionBar = true;
            } else if (type.equals(VisualTestsFragment.Companion.getTEST_VIDEO())) {
                title = "Video Test";
                hideActionBar = false;
            }

            fragment = VisualTestsFragment.Companion.newInstance();
        }

        // The window is configured here because requestWindowFeature must run before
        // setContentView. The video test locks to sensor landscape and removes the title and
        // status bars.
        if (!hideActionBar) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        if (title != null) {
            setupActionBar(title);
        }

        setContentView(R.layout.activity_extra);

        FragmentManager manager = getSupportFragmentManager();
        this.measureFragment = fragment;
        // After a configuration change the fragment manager restores the fragment under this tag.
        // The restored fragment is then reused and becomes measureFragment, and the newly built
        // instance is discarded.
        Fragment frag = manager.findFragmentByTag("tag");
        if (frag == null && fragment != null) {
            manager.beginTransaction().replace(R.id.fragment_content, fragment, "tag").commit();
        } else {
            if (frag instanceof HDMeasureFragment) {
                this.measureFragment = (HDMeasureFragment) frag;
            }
            manager.beginTransaction().replace(R.id.fragment_content, frag, "tag").commit();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The result is forwarded so the hosted fragment can act on permissions requested through
        // this activity.
        this.measureFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
