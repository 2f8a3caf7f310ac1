/*
 * Shows a status dialog that, once its view is created, either lists services for the user to pick
 * or, when no service arrays were passed, starts a status check at once behind an indeterminate
 * progress bar. The host learns of each event through StatusListener and answers with
 * updateStatusWithTitle, which paints the result in ok, warning, outage or error colours and
 * reveals the content. From an outage the action button either opens a contact-entry form, whose
 * submit reports the text and a KmpType, or asks the host directly; notifyComplete then shows the
 * outcome. Creation arguments from newInstance set the style, the speed-test button and mobile
 * entry. setStatusListener must run before the view is created for the automatic check to reach
 * the host.
 */
package com.evtavo.commonui.fragments;

import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.evtavo.commonui.CommonUI;
import com.evtavo.commonui.Style;
import com.evtavo.commonui.status.StatusServiceComponent;
import com.evtavo.commonui.status.StatusView;

import com.dd.CircularProgressButton;

import uk.co.o2.android.mynetwork.R;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Dialog fragment whose views are bound in onViewCreated; updateStatusWithTitle uses those views
 * without null checks, so it needs the view to exist first.
 */
public class StatusFragment extends DialogFragment {

    /**
     * Contact channel reported with onKmpSubmit, chosen by which hint the input field currently
     * shows.
     */
    public static enum KmpType { PHONE, EMAIL };

    /**
     * Callbacks to the hosting code; every call site checks for a null listener, so events are
     * dropped silently when none is set.
     */
    public static interface StatusListener {
        void onCheckStatus(int index);
        void onKmpSubmit(String contact, KmpType type);
        void onStatusIndexUpdate(int index);
        void onStatusLinkClick(String url);
        void onSpeedTestPressed();
        void onReportPressed();
        void onKmpPressed();
    }

    private RelativeLayout contentLayout;
    private MaterialProgressBar progressBar;

    private RelativeLayout inputLayout;
    private View separatorView;
    private TextView promptText;

    private TextView titleText;
    private TextView messageText;
    private TextView subtitleText;
    private ImageView iconView;
    private StatusServiceComponent serviceComponent;
    private Button speedTestButton;
    private Button reportButton;
    private CircularProgressButton actionProgressButton;
    private Button emailToggleButton;
    private Button phoneToggleButton;
    private Button submitButton;
    private EditText inputField;
    private StatusView statusView;

    private StatusListener listener;
    private Style style;

    /**
     * Last status code passed to updateStatusWithTitle; -1 until the first update.
     */
    private int statusIndex = -1;

    private void setupClickListeners() {
        // Picking a service swaps the list for an indeterminate spinner and asks the host to check
        // that index; the host answers through updateStatusWithTitle, which hides the spinner
        // again.
        serviceComponent.setOnClickListener(new StatusServiceComponent.OnClickListener() {
            @Override
            public void onClick(int index) {
                serviceComponent.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setIndeterminate(true);
                progressBar.setProgress(50);

                if (listener != null) {
                    listener.onCheckStatus(index);
                }
            }
        });

        // Speed-test and report presses are only forwarded; whether these buttons are visible is
        // decided in updateStatusWithTitle.
        speedTestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSpeedTestPressed();
                }
            }
        });

        reportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               if (listener != null) {
                   listener.onReportPressed();
               }
            }
        });

        // The action button is only made visible in the outage branch of updateStatusWithTitle,
        // and a tap takes one of three paths depending on style and the showmobile argument.
        actionProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                reportButton.setVisibility(View.GONE);

                // Button style reuses the title, icon and message views as a notify prompt and
                // opens the contact form with both toggles available.
                if (style == Style.BUTTONS) {
                    titleText.setText(R.string.status_notify_title);
                    messageText.setText("");
                    iconView.setImageResource(R.drawable.status_notify_icon);
                    inputLayout.setVisibility(View.VISIBLE);
                    actionProgressButton.setVisibility(View.GONE);
                } else {
                    // show mobile input
                    if (getArguments().getBoolean("showmobile")) {
                        // Mobile-only form: the status texts are hidden and the email toggle is
                        // removed, so the hint stays on the phone string and submit always reports
                        // KmpType.PHONE.
                        subtitleText.setVisibility(View.GONE);
                        titleText.setVisibility(View.GONE);
                        messageText.setVisibility(View.GONE);
                        inputLayout.setVisibility(View.VISIBLE);

                        phoneToggleButton.setTextColor(ContextCompat.getColor(getContext(), R.color.status_toggle_text_selected));
                        phoneToggleButton.setBackgroundResource(R.drawable.status_toggle_selected);

                        emailToggleButton.setVisibility(View.GONE);

                        inputField.setHint(R.string.status_phone_hint);
                        inputField.setInputType(InputType.TYPE_CLASS_PHONE);

                        separatorView.setVisibility(View.GONE);
                        actionProgressButton.setVisibility(View.GONE);
                        promptText.setText("Please enter your mobile number");
                        speedTestButton.setVisibility(View.GONE);

                        // A transparent stroke drops the coloured border while the form is shown;
                        // notifyComplete later restores the ok stroke.
                        statusView.strokeColor = ContextCompat.getColor(getContext(), android.R.color.transparent);

                    } else {
                        // neither the mobile number nor the button version
                        if (actionProgressButton.getProgress() == 100) {
                            // In this class only notifyComplete sets progress to 100, so once the
                            // request has completed, further taps do nothing.
                            return;
                        }

                        // Spins the button while the host handles onKmpPressed; notifyComplete
                        // ends the spin.
                        actionProgressButton.setProgress(50);
                        actionProgressButton.setIndeterminateProgressMode(true);

                        if (listener != null) {
                            listener.onKmpPressed();
                        }
                    }

                }
            }
        });

        // The toggles keep no flag of their own; the input hint is the selected state, and submit
        // reads it back.
        phoneToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneToggleButton.setTextColor(ContextCompat.getColor(getContext(), R.color.status_toggle_text_selected));
                emailToggleButton.setTextColor(ContextCompat.getColor(getContext(), R.color.status_toggle_text_unselected));

                phoneToggleButton.setBackgroundResource(R.drawable.status_toggle_selected);
                emailToggleButton.setBackgroundResource(R.drawable.status_toggle_unselected);

                inputField.setHint(R.string.status_phone_hint);
            }
        });

        emailToggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneToggleButton.setTextColor(ContextCompat.getColor(getContext(), R.color.status_toggle_text_unselected));
                emailToggleButton.setTextColor(ContextCompat.getColor(getContext(), R.color.status_toggle_text_selected));

                emailToggleButton.setBackgroundResource(R.drawable.status_toggle_selected);
                phoneToggleButton.setBackgroundResource(R.drawable.status_toggle_unselected);

                inputField.setHint(R.string.status_email_hint);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only emptiness is checked; any non-empty text, even a single space, is passed on
                // as typed.
                if (inputField.getText().length() == 0) {
                    Toast.makeText(getContext(), "Please enter details", Toast.LENGTH_SHORT).show();
                    return;
                }

                if (listener != null) {
                    // The type comes from comparing the current hint with the email hint string:
                    // after the email toggle the hint matches and EMAIL is sent, otherwise PHONE.
                    KmpType type = inputField.getHint().equals(getString(R.string.status_email_hint)) ?
                            KmpType.EMAIL : KmpType.PHONE;
                    listener.onKmpSubmit(inputField.getText().toString(), type);
                }
            }
        });
    }

    /**
     * Defaults the style to Style.STANDARD.
     */
    public static StatusFragment newInstance(String[] values, String[] strings,
                                             boolean showSpeedTestBtn, boolean mobileSupport) {
        return newInstance(values, strings, Style.STANDARD, showSpeedTestBtn, mobileSupport);
    }

    /**
     * Packs every setting into the argument bundle, so the settings are restored with the
     * fragment; the style is stored by enum name and turned back with Style.valueOf in
     * onViewCreated, so the keys here and there must match.
     */
    public static StatusFragment newInstance(String[] values, String[] strings,
                                             Style statusStyle, boolean showSpeedTestBtn, boolean mobileSupport) {
        StatusFragment fragment = new StatusFragment();
        Bundle args = new Bundle();
        args.putStringArray("values", values);
        args.putStringArray("strings", strings);
        args.putString("style", statusStyle.toString());
        args.putBoolean("speedtestbtn", showSpeedTestBtn);
        args.putBoolean("showmobile", mobileSupport);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Result of buildMessage: the subtitle is null in single-block mode and empty when the text
     * has one line.
     */
    private class StatusMessage {
        private final String text;
        private final String subtitle;

        private StatusMessage(String text, String subtitle) {
            this.text = text;
            this.subtitle = subtitle;
        }
    }

    /**
     * Parses the HTML to plain text, then, unless messageStyle is 1, takes its last line as the
     * subtitle. Example: A\nB\nC splits into three parts, giving subtitle C and message A, blank
     * line, B, blank line; A\nB gives message A and subtitle B; a single line gives that line and
     * an empty subtitle.
     */
    private StatusMessage buildMessage(String htmlText) {
        Spanned text;

        // Compact mode on API 24 and later; older releases only have the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text = Html.fromHtml(htmlText, Html.FROM_HTML_MODE_COMPACT);
        } else {
            text = Html.fromHtml(htmlText);
        }

        // single-block mode: no separate subtitle line
        if (CommonUI.params.messageStyle == 1) {
            // With messageStyle 1 the whole parsed text stays one block with no subtitle.
            return new StatusMessage(text.toString(), null);
        }

        String initialMessage = "";
        // split drops trailing empty strings, so newlines at the end of the text do not turn into
        // an empty subtitle.
        String[] messages = text.toString().split("\\n");
        String subtitle = messages.length >= 2 ? messages[messages.length-1] : "";

        // With more than two lines, every line but the last is kept and each is followed by a
        // blank line, so the joined message ends in newlines.
        if (messages.length > 2) {
            for (int i = 0; i < messages.length-1; i++) {
                initialMessage += messages[i] + "\n\n";
            }
        } else {
            initialMessage = messages[0];
        }

        return new StatusMessage(initialMessage, subtitle);
    }

    /**
     * Called by the host once the contact or action request is done; the branch mirrors the one
     * the action button click took.
     */
    public void notifyComplete() {
        if (getArguments().getBoolean("showmobile")) {
            inputLayout.setVisibility(View.GONE);
            titleText.setText("Notification Registered. Thank you.");
            messageText.setText("We'll keep you posted of our progress with this issue by sending you text messages.");

            titleText.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);

            // Restores the ok stroke that the mobile form set to transparent.
            statusView.strokeColor = ContextCompat.getColor(getContext(), R.color.status_ok_stroke);
            titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_ok_text));
            messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_ok_text));
        } else {
            // Returns early if the view, and with it the button, has not been bound yet.
            if (actionProgressButton == null) {
                return;
            }

            // Progress 100 marks completion, and the action click handler then ignores taps.
            actionProgressButton.setProgress(100);

            // A no-argument Handler binds to the calling thread's Looper, so this must be called
            // on a thread that has one, normally the main thread; the button is hidden 1000 ms
            // later.
            Handler handler = new Handler();

            Runnable r = new Runnable() {
                public void run() {
                    actionProgressButton.setVisibility(View.GONE);
                }
            };

            handler.postDelayed(r, 1000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view itself.
        View view = inflater.inflate(R.layout.status_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Throws if the style argument is missing or names no Style constant, so the fragment must
        // be made through newInstance.
        style = Style.valueOf(getArguments().getString("style"));

        contentLayout = view.findViewById(R.id.statusContent);

        statusView = view.findViewById(R.id.statusView);
        statusView.setStyle(style);

        separatorView = view.findViewById(R.id.separator);
        promptText = view.findViewById(R.id.promptText);

        iconView = view.findViewById(R.id.statusIcon);
        titleText = view.findViewById(R.id.statusTitle);
        messageText = view.findViewById(R.id.statusMessage);

        // The icon is shown only for the BUTTONS and SQUARE styles.
        if (style == Style.BUTTONS || style == Style.SQUARE) {
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Square style removes the status view's padding and sets tighter margins; setMargins
        // takes raw pixels, so these values do not scale with screen density.
        if (style == Style.SQUARE) {
            statusView.setPadding(0, 0, 0, 0);

            ViewGroup.MarginLayoutParams params = (RelativeLayout.LayoutParams) titleText.getLayoutParams();
            params.setMargins(0, 15, 0, 0);

            titleText.setLayoutParams(params);

            ViewGroup.MarginLayoutParams messageTextParams = (RelativeLayout.LayoutParams) messageText.getLayoutParams();
            messageTextParams.setMargins(15, 15, 0, 15);

            messageText.setLayoutParams(messageTextParams);
        }

        subtitleText = view.findViewById(R.id.statusSubtitle);

        progressBar = view.findViewById(R.id.progressBar);

        actionProgressButton = view.findViewById(R.id.actionButton);
        reportButton = view.findViewById(R.id.reportButton);

        speedTestButton = view.findViewById(R.id.speedTestButton);

        emailToggleButton = view.findViewById(R.id.emailToggle);
        phoneToggleButton = view.findViewById(R.id.phoneToggle);
        inputField = view.findViewById(R.id.inputField);
        submitButton = view.findViewById(R.id.submitButton);
        inputLayout = view.findViewById(R.id.inputLayout);

        // Action, report and speed-test buttons start hidden; updateStatusWithTitle reveals them
        // by status and configuration.
        actionProgressButton.setVisibility(View.GONE);
        reportButton.setVisibility(View.GONE);
        speedTestButton.setVisibility(View.GONE);

        serviceComponent = view.findViewById(R.id.serviceComponent);

        String[] values = getArguments().getStringArray("values");
        String[] strings = getArguments().getStringArray("strings");

        // Content stays hidden until updateStatusWithTitle shows it.
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        // Without service arrays there is nothing to pick, so the check starts at once with index
        // 0; it reaches the host only if setStatusListener was called before the view was created.
        if (values == null || strings == null) {
            serviceComponent.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(true);
            progressBar.setProgress(50);

            if (listener != null) {
                listener.onCheckStatus(0);
            }

        } else {
            serviceComponent.setServices(values, strings);
        }

        // Listeners are attached after every view is bound, since the handlers use many of them.
        setupClickListeners();
    }

    /**
     * The listener is a plain field and is not restored when the fragment is recreated, so the
     * host must set it again.
     */
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    /**
     * Updates the currently shown status
     *
     * @param title Title of status
     * @param messageHtml Message in HTML formatting
     */
    public void updateStatusWithTitle(String title, String messageHtml, int status, boolean showMessage, String htmlErrorMessage) {
        // Takes the error title from resources.
        updateStatusWithTitle(title, messageHtml, status, showMessage, getResources().getString(R.string.status_error_title), htmlErrorMessage);
    }

    /**
     * Status 0 (ok), 1 (warning) and 2 (outage) get the title, the parsed message and matching
     * colours. Status 3 or 4, or showMessage false, shows the error title and message. Any other
     * code only reveals the content and hides the progress bar.
     */
    public void updateStatusWithTitle(String title, String messageHtml, int status, boolean showMessage, String htmlErrorTitle, String htmlErrorMessage) {
        this.statusIndex = status;

        if (listener != null) {
            listener.onStatusIndexUpdate(status);
        }

        // Set before setText so links are clickable and the TextView keeps the following text as
        // spannable, which the cast below relies on.
        messageText.setMovementMethod(LinkMovementMethod.getInstance());

        if (!showMessage || status == 3 || status == 4) {
            statusView.strokeColor = ContextCompat.getColor(getContext(), R.color.status_error_stroke);
            titleText.setText(htmlErrorTitle);
            titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_error_text));

            messageText.setText(Html.fromHtml(htmlErrorMessage));
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            // Each URLSpan is swapped for a MyUrlSpan over the same range, so a tap goes to
            // onStatusLinkClick instead of the default handling; the listener is captured now, so
            // a later setStatusListener call does not reach these spans.
            SpannableString current = (SpannableString) messageText.getText();
            URLSpan[] spans = current.getSpans(0, current.length(), URLSpan.class);
            for (URLSpan span: spans)
            {
                int start = current.getSpanStart(span);
                int end = current.getSpanEnd(span);
                current.removeSpan(span);
                current.setSpan(new MyUrlSpan(span.getURL(),listener), start, end, 0);
            }
        } else {
            if (status == 0 || status == 1 || status == 2) {
                titleText.setText(title);
                titleText.setTypeface(null, Typeface.BOLD);

                StatusMessage message = buildMessage(messageHtml);

                messageText.setText(message.text);

                // Shown only for a non-empty subtitle; null comes from single-block mode and an
                // empty string from a one-line message.
                if (message.subtitle != null && !message.subtitle.equals("")) {
                    subtitleText.setText(message.subtitle);
                    subtitleText.setVisibility(View.VISIBLE);
                }

                if (getArguments().getBoolean("speedtestbtn")) {
                    speedTestButton.setVisibility(View.VISIBLE);

                    // Without a report button on ok, the speed-test button gets a 5 px bottom
                    // margin.
                    if (!CommonUI.params.reportOnOk) {
                        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) speedTestButton.getLayoutParams();
                        layoutParams.setMargins(0, 0, 0, 5);
                    }
                }

                // Each status picks its icon, text and stroke colours, and shows the report button
                // if the matching CommonUI.params flag is set.
                if (status == 0) {
                    iconView.setImageResource(R.drawable.status_ok_icon);
                    titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_ok_text));
                    messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_ok_text));

                    statusView.strokeColor = ContextCompat.getColor(getContext(), R.color.status_ok_stroke);

                    if (CommonUI.params.reportOnOk) {
                        reportButton.setVisibility(View.VISIBLE);
                    }
                } else if (status == 1) {
                    iconView.setImageResource(R.drawable.status_alert_icon);
                    titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_warning_text));
                    messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_warning_text));

                    statusView.strokeColor = ContextCompat.getColor(getContext(), R.color.status_warning_stroke);

                    if (CommonUI.params.reportOnWarning) {
                        reportButton.setVisibility(View.VISIBLE);
                    }
                } else {
                    iconView.setImageResource(R.drawable.status_alert_icon);
                    titleText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_outage_text));
                    messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.status_outage_text));

                    statusView.strokeColor = ContextCompat.getColor(getContext(), R.color.status_outage_stroke);
                    // Only an outage reveals the action button, which starts the notify flow.
                    actionProgressButton.setVisibility(View.VISIBLE);

                    if (CommonUI.params.reportOnOutage) {
                        reportButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        }

        // Reached for every status code, ending the spinner started by a service pick or by the
        // automatic check.
        contentLayout.setVisibility(View.VISIBLE);

        progressBar.setVisibility(View.GONE);
    }

    /**
     * Link span that reports the URL to the listener instead of opening it; because the base
     * onClick is not called, a tap with a null listener only logs.
     */
    public static class MyUrlSpan extends URLSpan {

        private final StatusListener linkListener;

        public MyUrlSpan(String url, StatusListener linkListener) {
            super(url);
            this.linkListener = linkListener;
        }

        @Override
        public void onClick(View widget) {
            Uri uri = Uri.parse(getURL());

            Log.d("URL", uri.toString());

            if (linkListener != null) {
                linkListener.onStatusLinkClick(uri.toString());
            }
        }
    }
}
