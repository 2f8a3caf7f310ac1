/*
 * Collects the user's name, phone, email and department, stores them in the private user_info
 * preferences, and broadcasts them locally along with the device ID. The device ID is the
 * session's browser UUID, polled on the main thread from onResume until it appears and stopped in
 * onPause. Saving is refused until that ID has been shown. When the screen is launched with start
 * set to true and a name is already saved, onCreate skips the form and calls loadNext immediately.
 * loadNext is also called after a save and on a first run.
 */
package com.evtavo.hdmeasure.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.evtavo.hdauthenticate.HDAuthenticate;

import com.evtavo.hdmeasure.R;

public class UserSettingsActivity extends BaseActivity
{
    /**
     * Static, so it is shared across instances; onResume consumes it once and resets it to false.
     */
    public static boolean firstRun;
    private SharedPreferences prefs;

    private EditText nameField;
    private EditText emailField;
    private EditText phoneField;
    private TextView deviceIdView;

    private EditText departmentField;

    /**
     * Set only by loadDeviceId, and checked by the save button.
     */
    private boolean deviceIdRetrieved = false;
    /**
     * Created on the main thread with the activity, so the polling runnables run there too.
     */
    private final Handler deviceIdHandler = new Handler();

    private Context context;
    private final String logTag = "MainActivity";

    private String flavour;
    private Bundle extras;

    /**
     * Reads every field at call time; the device ID is taken from the view text set by
     * loadDeviceId. The action and extra keys must match whatever receiver listens for this
     * update.
     */
    private void sendSettingsUpdate()
    {
        String deviceId;
        String email;
        String name;
        String phone;
        String department;

        deviceId = deviceIdView.getText().toString();
        email = emailField.getText().toString();
        name = nameField.getText().toString();
        phone = phoneField.getText().toString();
        department = departmentField.getText().toString();


        Intent intent = new Intent("com.evtavo.hdmeasure.UserSettingsUpdate");
        intent.putExtra("name", name);
        intent.putExtra("email", email);
        intent.putExtra("phone", phone);
        intent.putExtra("deviceid", deviceId);
        intent.putExtra("department", department);

        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

    }
    /**
     * Missing keys default to an empty string, so a first run shows blank fields.
     */
    private void populateFields()
    {
        String name = prefs.getString("name", "");
        String phone = prefs.getString("phone", "");
        String email = prefs.getString("email", "");
        String department = prefs.getString("department", "");

        nameField.setText(name);
        phoneField.setText(phone);
        emailField.setText(email);
        departmentField.setText(department);
    }


    /**
     * Polls every 100 ms, with no limit, until the session has a browser UUID; only then can the
     * form be saved. Each onResume restarts the check.
     */
    private void loadDeviceId()
    {
        HDAuthenticate hdAuthenticate = HDAuthenticate.Companion.getInstance(context);
        String deviceId = hdAuthenticate.getSessionManager().getMeasSession().getBrowserUuid();

        if (deviceId != null)
        {
            deviceIdView.setText(deviceId);
            deviceIdRetrieved = true;
        }
        else // if it hasn't yet been retrieved, wait and run again
        {
            // Clearing pending callbacks first keeps a single polling chain even if onResume runs
            // again while a retry is queued.
            deviceIdHandler.removeCallbacksAndMessages(null);
            deviceIdHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    loadDeviceId();
                }
            }, 100);
        }


    }


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        context = this;
        prefs = getSharedPreferences("user_info", Context.MODE_PRIVATE);
        setupActionBar();

        // Defaults to false, so a plain launch always shows the form.
        boolean start = getIntent().getBooleanExtra("start",false);
        flavour = getIntent().getStringExtra("flavour");
        if(flavour == null)
            flavour = "";

        extras = getIntent().getExtras();

        // The form is skipped only when an action bar exists and a name is saved. For example,
        // with "Ann" stored, loadNext runs and the screen finishes before setContentView. Because
        // finish is called in onCreate, onResume and onPause do not run, so the unbound views are
        // never touched.
        if(start)
        {
            // if values computed, close
            if(getSupportActionBar() != null)
            {
                // Hides the up arrow when the screen is the start step.
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                String name = prefs.getString("name", "");
                if (!name.equals(""))
                {
                    String email = prefs.getString("email", "");
                    loadNext();
                    finish();
                    return;
                }
            }
        }
        setContentView(R.layout.activity_user_settings);


        nameField = findViewById(R.id.fieldUserName);
        phoneField = findViewById(R.id.fieldUserPhone);
        deviceIdView = findViewById(R.id.textViewDeviceId);
        emailField = findViewById(R.id.fieldUserEmail);
        departmentField = findViewById(R.id.fieldDepartment);

        final Button saveButton = findViewById(R.id.submitUserData);

        // Placeholder text shown until loadDeviceId replaces it. Copying before then copies this
        // text.
        deviceIdView.setText("Retrieving from server...");

        saveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (!deviceIdRetrieved)
                {
                    Toast.makeText(context, "Please wait for device id to be retrieved", Toast.LENGTH_LONG).show();
                    return;
                }
                String name = nameField.getText().toString();
                // Only the name is required; the phone, email and department may be saved empty.
                if (name.equals(""))
                {
                    // if name is empty, toast warning
                    Toast.makeText(context, "Please enter your name", Toast.LENGTH_LONG).show();
                    return;
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("name", nameField.getText().toString());
                editor.putString("phone", phoneField.getText().toString());
                editor.putString("email", emailField.getText().toString());
                editor.putString("department", departmentField.getText().toString());
                // apply updates the in-memory preferences immediately and writes to disk in the
                // background, so the next read sees the new values.
                editor.apply();

                // The order is save, broadcast, loadNext, then close.
                sendSettingsUpdate();
                loadNext();
                finish();
            }
        });

        deviceIdView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Gets a handle to the clipboard service.
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Creates a new text clip to put on the clipboard
                ClipData clip = ClipData.newPlainText("deviceId", deviceIdView.getText().toString());

                // With no clipboard service, the tap does nothing and no toast is shown.
                if (clipboard == null)
                    return;

                // Set the clipboard's primary clip.
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, "Copied to clipboard!", Toast.LENGTH_SHORT).show();
            }
        });
        // Runs only after the views are bound, which the early return above guarantees.
        populateFields();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        Log.i(logTag, "onResume");
        String name = prefs.getString("name", "");

        loadDeviceId();

        // On a first run, the next step loads only if a name is already saved. The flag is cleared
        // either way, so later resumes do not repeat this.
        if (firstRun)
        {
            Log.i(logTag, "firstRun");
            if(!name.equals(""))
                loadNext();
            firstRun = false;
        }
    }

    @Override
    public void onPause()
    {
        // Stops polling while the screen is paused; onResume starts it again.
        deviceIdHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    /**
     * Does nothing in this class. Subclasses can override it to supply the step that follows a
     * save or a skipped form.
     */
    public void loadNext()
    {

    }
}
