/*
 * Shows a splash screen with an animated image and the app's version name, then after two seconds
 * opens the start class that HDMobileInit reports and closes itself. The wait runs through one
 * Handler and one Runnable, so the pending hop can be cancelled in onStop and onDestroy and posted
 * again in onRestart. Coming back to the screen starts the full two seconds over rather than
 * resuming the time left. The context field is set in onCreate before the first post, and loadNext
 * relies on it.
 */
package com.evtavo.framework_android_o2;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evtavo.hdmeasure.helpers.PreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import com.evtavo.hdmobile.HDMobileInit;

import uk.co.o2.android.mynetwork.R;

/**
 * This SplashActivity goes to the start screen the app picked (onboarding until setup is done, then
 * {@link MainActivity}) after two seconds.
 */
public class SplashActivity extends AppCompatActivity {

    TextView versionText;
    private Context context;
    private final Handler handler = new Handler();
    private final Runnable proceedRunnable = this::proceed;

    private void proceed() {
        loadNext();
        finish();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Removing the pending hop stops the next screen from being opened while this one is no
        // longer visible.
        handler.removeCallbacks(proceedRunnable);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Pairs with the removal in onStop: after a stop and restart the full 2000 ms wait begins
        // again.
        handler.postDelayed(proceedRunnable, 2000L);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(proceedRunnable);
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    public void loadNext() {

        Intent intent = getIntent();

        PreferenceHelper.getPreferences(context);

        Intent intent1 = new Intent(context, HDMobileInit.INSTANCE.getStartClass());

            // Incoming extras are copied first, so the flavour and start extras set below
            // overwrite any caller keys with the same names.
            if (intent.getExtras() != null) {
                intent1.putExtras(intent.getExtras());
            }

            intent1.putExtra("flavour", "storeSbMap");
            intent1.putExtra("start", true);
            // This activity now has to be the parent, clear the back stack and return
            intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent1);

            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // When the launcher opens the app while a task already has another activity at its root,
        // this copy finishes at once and no delayed hop is posted.
        if (!isTaskRoot()
                && getIntent().hasCategory(Intent.CATEGORY_LAUNCHER)
                && getIntent().getAction() != null
                && getIntent().getAction().equals(Intent.ACTION_MAIN)) {

            finish();
            return;
        }
        versionText = findViewById(R.id.ver);
        context = this;
        ImageView imageView = findViewById(R.id.animateDrawableContener);

        AnimationDrawable drawable = (AnimationDrawable) imageView.getBackground();
        drawable.start();

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            versionText.setText("Version " + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        handler.postDelayed(proceedRunnable, 2000L);
    }
}
