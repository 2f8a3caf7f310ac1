/*
 * A first-run flow built on AppIntro: a disclaimer slide, then two permission slides that share
 * one layout but differ in Type, with skipping turned off. Pressing done on the last slide records
 * setup as complete and replaces this activity with MainActivity.
 */
package com.evtavo.framework_android_o2;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;
import com.evtavo.hdmeasure.helpers.PreferenceHelper;

import uk.co.o2.android.mynetwork.R;

public class IntroActivity extends AppIntro {

    SlidePermissions permsSlide;
    SlidePermissions additionalSlide;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addSlide(new SlideDisclaimer());
        permsSlide = SlidePermissions.newInstance(R.layout.slide_permissions, SlidePermissions.Type.PERMS);
        addSlide(permsSlide);
        additionalSlide = SlidePermissions.newInstance(R.layout.slide_permissions, SlidePermissions.Type.ADDITIONAL);
        addSlide(additionalSlide);
        setSeparatorColor(ContextCompat.getColor(this, android.R.color.transparent));

        showSkipButton(false);
    }

    private void completeSetup() {
        // setupVersion is stored as 5 with apply, which writes asynchronously; finish then ends
        // the intro so back does not return to it.
        PreferenceHelper.getPreferences(this).edit().putInt("setupVersion", 5).apply();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        // Pressing done on any slide other than additionalSlide does not complete setup.
        if (currentFragment == additionalSlide) {
            completeSetup();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Every result goes to both permission slides, whichever one made the request.
        if (permsSlide != null) {
            permsSlide.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        if (additionalSlide != null) {
            additionalSlide.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
