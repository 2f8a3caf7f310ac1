/*
 * Turns tech support on and off through a TechSupportManager and reacts to its
 * TechSupportLifecycle callbacks. The negotiate button starts a negotiation, and
 * onNegotiateStep1Complete then shows the returned auth code, flips to the PIN page and arms a
 * timer for the code's expiry. The confirm button sends the entered PIN with that code, and
 * onTechSupportEnabled closes the activity. Views are bound in onCreateView, the negotiate
 * listener is attached in onViewCreated and the manager is created in onActivityCreated, so
 * handlers rely on that order having completed. authCode and expiryTimer carry state between
 * callbacks and click handlers.
 */
package com.evtavo.hdmeasure.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.helpers.AppModeHelper;
import com.evtavo.hdmeasure.techsupport.AuthCodeResponse;
import com.evtavo.hdmeasure.techsupport.TechSupportLifecycle;
import com.evtavo.hdmeasure.techsupport.TechSupportManager;
import com.evtavo.hdmeasure.techsupport.TechSupportManagerImpl;

import com.dd.CircularProgressButton;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import com.evtavo.hdmeasure.R;

public class TechSupportFragment extends HDMeasureFragment implements TechSupportLifecycle {
    private TechSupportManager manager;
    private TextView authCodeText;
    private TextView stateText;
    private TextView statusHint;
    private ViewFlipper flipper;
    private Button backButton;
    private EditText pinInput;
    private CircularProgressButton confirmButton;
    private CircularProgressButton negotiateButton;

    private View enabledPanel;
    private TextView enabledMessage;
    private TextView enabledLabel;
    private TextView codeLabel;
    private TextView negotiateTitle;
    private CircularProgressButton disableButton;
    /**
     * Auth code from the last completed first negotiation step; it is sent back with the PIN on
     * confirm.
     */
    private String authCode;
    /**
     * At most one pending expiry timer, replaced by scheduleExpiry and cleared by cancelExpiry.
     */
    private Timer expiryTimer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        negotiateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With indeterminate progress mode on, a value of 50 shows the button's spinner
                // until a callback resets it to 0.
                negotiateButton.setProgress(50);
                manager.startNegotiation();
            }
        });

        // The raw state line stays visible only in app mode 2.
        if (AppModeHelper.getAppMode(getContext()) != 2) {
            stateText.setVisibility(View.GONE);
        }
    }

    /**
     * authExpiry is taken as epoch milliseconds. The timer fires once at that moment on the
     * Timer's own thread and, if the manager is still negotiating, expires the negotiation and
     * shows the expired-code dialog. Any earlier timer is cancelled first, so only the latest code
     * can expire.
     */
    private void scheduleExpiry(long authExpiry) {
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }

        Date expiresAt = new Date();
        expiresAt.setTime(authExpiry);

        expiryTimer = new Timer();
        expiryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (manager.getState() == TechSupportManager.State.NEGOTIATING) {
                    manager.negotiateExpire();
                    showDefaultError();
                }
            }
        }, expiresAt);
    }

    /**
     * The timer is cancelled before the isAdded check so that it stops even when the fragment is
     * no longer attached; view updates are skipped in that case.
     */
    private void resetState() {
        cancelExpiry();

        if (!isAdded()) {
            return;
        }

        // Child 0 is the negotiate page; child 1 is the PIN page shown by
        // onNegotiateStep1Complete.
        flipper.setDisplayedChild(0);
        stateText.setText("State: " + manager.getState().toString());
        negotiateButton.setProgress(0);

        updateVisibility();
    }

    private void showDefaultError() {
        showDialog(null, getString(R.string.authCodeExpired));
    }

    /**
     * Posts to the main looper because it is also reached from the expiry timer's background
     * thread, where dialogs cannot be built. The dialog can only be closed with its OK button.
     */
    private void showDialog(final String title, final String message) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());

                if (title != null) {
                    builder.title(title);
                }

                builder.content(message)
                        .positiveText(android.R.string.ok)
                        .cancelable(false)
                        .show();
            }
        });
    }

    private void cancelExpiry() {
        if (expiryTimer != null) {
            expiryTimer.cancel();
            expiryTimer = null;
        }
    }

    /**
     * Toggles between two fixed view sets: the enabled set when the manager reports ENABLED, and
     * the negotiate set for any other state.
     */
    private void updateVisibility() {
        if (manager.getState() == TechSupportManager.State.ENABLED) {
            disableButton.setVisibility(View.VISIBLE);
            negotiateTitle.setVisibility(View.GONE);

            enabledMessage.setVisibility(View.VISIBLE);
            enabledPanel.setVisibility(View.VISIBLE);

            backButton.setVisibility(View.GONE);
            negotiateButton.setVisibility(View.GONE);
            statusHint.setVisibility(View.GONE);
            codeLabel.setVisibility(View.GONE);
            enabledLabel.setVisibility(View.VISIBLE);


        } else {
            disableButton.setVisibility(View.GONE);
            negotiateTitle.setVisibility(View.VISIBLE);

            enabledMessage.setVisibility(View.GONE);
            enabledPanel.setVisibility(View.GONE);

            backButton.setVisibility(View.VISIBLE);
            negotiateButton.setVisibility(View.VISIBLE);
            statusHint.setVisibility(View.VISIBLE);
            codeLabel.setVisibility(View.VISIBLE);
            enabledLabel.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Passing this as the lifecycle makes the fragment receive the manager callbacks
        // implemented below.
        manager = new TechSupportManagerImpl(getContext(), this);
        stateText.setText("State: " + manager.getState().toString());

        // This new fragment holds no auth code for a negotiation left open earlier, so that
        // negotiation is aborted.
        if (manager.getState() == TechSupportManager.State.NEGOTIATING) {
            manager.abort();
        }

        updateVisibility();
    }


    @Override
    public void onBackPressed() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tech_support, container, false);

        codeLabel = view.findViewById(R.id.techSupportCodeLabel);
        enabledLabel = view.findViewById(R.id.techSupportEnabledLabel);
        negotiateTitle = view.findViewById(R.id.techSupportNegotiateTitle);
        enabledMessage = view.findViewById(R.id.techSupportEnabledMessage);
        enabledPanel = view.findViewById(R.id.techSupportEnabledPanel);
        negotiateButton = view.findViewById(R.id.techSupportNegotiateButton);
        negotiateButton.setIndeterminateProgressMode(true);
        backButton = view.findViewById(R.id.techSupportBackButton);
        stateText = view.findViewById(R.id.techSupportStateText);
        flipper = view.findViewById(R.id.techSupportFlipper);
        flipper.setDisplayedChild(0);
        statusHint = view.findViewById(R.id.techSupportStatusHint);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        authCodeText = view.findViewById(R.id.techSupportAuthCodeText);
        confirmButton = view.findViewById(R.id.techSupportConfirmButton);
        pinInput = view.findViewById(R.id.techSupportPinInput);
        confirmButton.setIndeterminateProgressMode(true);


        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting 0 first clears an earlier state, such as the -1 error set by onPinError,
                // before 50 starts the spinner again.
                confirmButton.setProgress(0);
                confirmButton.setProgress(50);

                String pin = pinInput.getText().toString();
                manager.confirmPin(pin, authCode);

                ((InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                        (null == getActivity().getCurrentFocus()) ? null :
                                getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        });

        disableButton = view.findViewById(R.id.
                techSupportDisableButton);
        disableButton.setIndeterminateProgressMode(true);
        disableButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableButton.setProgress(50);
                manager.disable();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The manager is aborted on detach, so leaving the screen ends any negotiation in
        // progress.
        this.cancelExpiry();
        this.manager.abort();
    }

    @Override
    public void onNegotiateExpired() {
        this.resetState();
    }

    @Override
    public void onNegotiateStep1Complete(AuthCodeResponse result) {
        // The expiry is scheduled even when the fragment is detached, so the manager's negotiation
        // still expires on time.
        scheduleExpiry(result.getAuthCodeExpiresAt());

        if (!isAdded()) {
            return;
        }
        this.authCode = result.getAuthCode();

        authCodeText.setText(result.getAuthCode());
        pinInput.setText("");
        flipper.setDisplayedChild(1);
        stateText.setText("State: " + manager.getState().toString());
        confirmButton.setProgress(0);
        negotiateButton.setProgress(0);

        pinInput.requestFocus();
    }

    @Override
    public void onTechSupportEnabled() {
        cancelExpiry();

        if (!isAdded()) {
            return;
        }

        stateText.setText("State: " + manager.getState().toString());
        flipper.setDisplayedChild(0);
        updateVisibility();
        // 100 marks the confirm button complete before the hosting activity is closed.
        confirmButton.setProgress(100);
        getActivity().finish();
        disableButton.setProgress(0);
    }

    @Override
    public void onDisabled() {
        resetState();

        // Measurements are switched off only when the launching intent carries EXTRA_DISABLE_MEAS
        // set to true; any exception while reading it leaves the flag false.
        boolean disableMeasurements = false;
        try {
            disableMeasurements = getActivity().getIntent().getBooleanExtra(
                    "EXTRA_DISABLE_MEAS",
                    false
            );
        } catch (Exception e) {
            // Ignore
        }

        if (disableMeasurements) {
            HDMeasure.setMeasurementsEnabledState(getContext(), false);
        }

        getActivity().onBackPressed();
    }

    @Override
    public void onPinError(String message, boolean invalidateSession) {
        // An error that invalidates the session gets a blocking dialog and asks the manager to
        // disable tech support. Otherwise a toast is shown and the confirm button is set to its
        // error state so the PIN can be entered again.
        if (invalidateSession) {
            showDialog(null, message);
            this.manager.disable();
        } else {
            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
            confirmButton.setProgress(-1);
        }
    }

    @Override
    public void onAuthCodeError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        this.manager.disable();
    }

    @Override
    public void onSessionError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
        resetState();
        this.manager.disable();
    }
}
