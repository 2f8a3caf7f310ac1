/*
 * Runs a feedback form as a dialog fragment that reveals one section at a time as each is
 * answered. newInstance packs a bit-mask of enabled sections, a Config of item lists, a Style and
 * an offline flag into the arguments, and onCreate reads them back. onViewCreated enables each
 * component by its bit and fills it from Config. It also makes each component's selection listener
 * call showSection with the index of the next section. Submit validates the optional details,
 * hides the form, shows progress and calls the OnSubmitListener. The host can then call
 * getResults, and later displayFinishText or showFeedbackFutureUpload to swap the progress bar for
 * a message.
 */
package com.evtavo.commonui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.evtavo.commonui.Style;
import com.evtavo.commonui.feedback.FeedbackCommentsComponent;
import com.evtavo.commonui.feedback.FeedbackCustomComponent;
import com.evtavo.commonui.feedback.FeedbackDetailsComponent;
import com.evtavo.commonui.feedback.FeedbackDetailsMandatoryComponent;
import com.evtavo.commonui.feedback.FeedbackFrequencyComponent;
import com.evtavo.commonui.feedback.FeedbackLocaleComponent;
import com.evtavo.commonui.feedback.FeedbackServiceAffectedComponent;
import com.evtavo.commonui.feedback.FeedbackWhenComponent;
import com.evtavo.commonui.feedback.UserDetails;
import com.evtavo.commonui.feedback.adapters.ServiceAffectedAdapter;

import uk.co.o2.android.mynetwork.R;

import java.util.Date;

public class FeedbackFragment extends DialogFragment
{

    public interface OnSubmitListener
    {
        /**
         * offline carries the no_network argument given to newInstance.
         */
        void onSubmit(boolean offline);
    }

    /**
     * Items for each list section; writeToParcel and the Parcel constructor must handle fields in
     * the same order.
     */
    public static class Config implements Parcelable
    {
        public String[] issuesCategories;
        public String[][] issues;
        public String[] frequency;
        public String[] locale;
        public String customTitle;
        public String[] customItems;
        public String customTwoTitle;
        public String[] customTwoItems;

        @Override
        public int describeContents()
        {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags)
        {
            // writeStringArray records a null array as length -1 and createStringArray returns
            // null for it, so null arrays survive the round trip.
            dest.writeStringArray(issuesCategories);

            if (issues != null)
            {
                // Parcel has no two-dimensional string array call, so issues is written as a row
                // count and then each row; null and empty both write 0.
                dest.writeInt(issues.length);
                for (String[] names : issues)
                {
                    dest.writeStringArray(names);
                }
            }
            else
            {
                dest.writeInt(0);
            }

            dest.writeStringArray(frequency);
            dest.writeStringArray(locale);

            dest.writeString(customTitle);
            dest.writeStringArray(customItems);
            dest.writeString(customTwoTitle);
            dest.writeStringArray(customTwoItems);
        }

        public static final Creator<Config> CREATOR = new Creator<Config>()
        {
            @Override
            public Config createFromParcel(Parcel in)
            {
                return new Config(in);
            }

            @Override
            public Config[] newArray(int size)
            {
                return new Config[size];
            }
        };

        public Config()
        {
        }

        private Config(Parcel in)
        {
            issuesCategories = in.createStringArray();
            // The count read here is the row count written for issues.
            int subServiceLength = in.readInt();
            // A count of 0 leaves issues null rather than empty.
            if (subServiceLength > 0)
            {
                issues = new String[subServiceLength][];
                for (int i = 0; i < subServiceLength; i++)
                {
                    issues[i] = in.createStringArray();
                }
            }
            frequency = in.createStringArray();
            locale = in.createStringArray();
            customTitle = in.readString();
            customItems = in.createStringArray();
            customTwoTitle = in.readString();
            customTwoItems = in.createStringArray();
        }
    }

    /**
     * Fields of sections that are switched off hold whatever their component returns.
     */
    public static class FeedbackResults
    {
        final public Date date;
        final public ServiceAffectedAdapter.AffectedSelection serviceAffected;
        final public int locale;
        final public int frequency;
        final public String comments;
        final public UserDetails details;
        final public String customOne;
        final public String customTwo;

        /**
         * Parameters take frequency before locale, the reverse of the field order; getResults
         * passes them in this order.
         */
        private FeedbackResults(Date when, ServiceAffectedAdapter.AffectedSelection serviceAffected, int frequency, int locale, String comments, UserDetails details, String customOne, String customTwo)
        {
            this.date = when;
            this.serviceAffected = serviceAffected;
            this.locale = locale;
            this.frequency = frequency;
            this.comments = comments;
            this.details = details;
            this.customOne = customOne;
            this.customTwo = customTwo;
        }
    }

    private FeedbackWhenComponent whenComponent;
    private FeedbackServiceAffectedComponent serviceAffectedComponent;
    private FeedbackFrequencyComponent frequencyComponent;
    private FeedbackLocaleComponent localeComponent;
    private FeedbackDetailsComponent detailsComponent;
    private FeedbackDetailsMandatoryComponent mandatoryDetailsComponent;
    private FeedbackCommentsComponent commentsComponent;
    private FeedbackCustomComponent customOneComponent;
    private FeedbackCustomComponent customTwoComponent;

    private ScrollView scrollView;
    private TextView messageView;
    private ProgressBar progressBar;

    private LinearLayout contentLayout;
    private LinearLayout footerLayout;

    /**
     * Index where the next search for a visible section starts; showSection advances it by one
     * after each call.
     */
    private int currentSection = 0;
    /**
     * Order matches the indices that the selection listeners pass to showSection: 0 mandatory
     * details, 1 when, 2 service affected, 3 frequency, 4 custom one, 5 locale, 6 custom two, 7
     * comments, 8 details.
     */
    private View[] sections;

    private OnSubmitListener submitListener;
    private View.OnClickListener reportHistoryListener;

    /**
     * Bits: 0x1 when, 0x2 service affected, 0x4 frequency, 0x8 locale, 0x10 comments, 0x20
     * details, 0x40 custom one, 0x80 custom two, 0x100 mandatory details.
     */
    private int flags;
    private Config config;
    private Style style;

    private boolean noNetwork;

    /**
     * Shows the first enabled section at or after the start index, then moves currentSection one
     * past the start, not past the shown index. With flags 0x13, showSection(-1) starts at 0,
     * skips mandatory details, shows when, and sets currentSection to 1. A when click calls
     * showSection(2), which shows the service section and sets 3. A service choice calls
     * showSection(3), which skips indices 3 to 6, shows comments and the footer, and sets 4.
     */
    private void showSection(int section)
    {
        // A request for an earlier section than currentSection is ignored, so answering an earlier
        // section again does not rewind the form; -1 bypasses this and continues from
        // currentSection.
        if (currentSection > section && section != -1)
        {
            return;
        }

        if (section != -1)
        {
            currentSection = section;
        }

        if (currentSection < sections.length)
        {
            for (int i = currentSection; i < sections.length; i++)
            {
                if (sections[i].isEnabled())
                {
                    sections[i].setVisibility(View.VISIBLE);
                    // Neither comments nor details has a listener that advances the form, so
                    // reaching comments, or the last index, also brings up the footer and, if
                    // enabled, details.
                    if (sections[i] instanceof FeedbackCommentsComponent || i == sections.length - 1)
                    {
                        footerLayout.setVisibility(View.VISIBLE);

                        if (detailsComponent.isEnabled())
                        {
                            detailsComponent.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }
                // When the search reaches the last index without an enabled section, the footer
                // still appears so the form can be submitted.
                if (i == sections.length - 1)
                {
                    footerLayout.setVisibility(View.VISIBLE);
                }
            }
        }
        else
        {
            // Once currentSection is past the end, only the footer is shown.
            footerLayout.setVisibility(View.VISIBLE);
        }

        currentSection++;

        scrollToBottom();
    }

    private void scrollToBottom()
    {
        // Posting defers the scroll until the newly visible section is laid out, so fullScroll
        // uses the new content height.
        contentLayout.post(new Runnable()
        {
            @Override
            public void run()
            {
                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
            }
        });
    }

    private void submit()
    {
        if(getView() != null)
        {
            // Closes the keyboard before the form is hidden and the progress bar takes its place.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }

        // Only the optional details component is checked here; on failure the form stays and
        // nothing is sent.
        if (detailsComponent.isEnabled() && !detailsComponent.isValid())
        {
            Toast.makeText(getContext(), "Please correct user details", Toast.LENGTH_SHORT).show();
            return;
        }
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // A listener must have been set with setOnSubmitListener before the submit button is
        // pressed, or this call throws a NullPointerException.
        submitListener.onSubmit(noNetwork);
    }

    /**
     * Same as the four-argument form with Style.STANDARD.
     */
    public static FeedbackFragment newInstance(int flags, Config config, boolean offline)
    {
        return newInstance(flags, config, Style.STANDARD, offline);
    }

    public void displayFinishText(String text, boolean html)
    {
        if (html)
        {
            // Html.fromHtml turns anchor tags into spans, and LinkMovementMethod makes them
            // clickable; plain text instead gets web, email and phone links from Linkify.
            messageView.setText(Html.fromHtml(text));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
        else
        {
            messageView.setText(text);
            Linkify.addLinks(messageView, Linkify.ALL);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Details come from the mandatory component when its bit is set, otherwise from the optional
     * one, enabled or not.
     */
    public FeedbackResults getResults()
    {
        UserDetails details;
        if (mandatoryDetailsComponent.isEnabled())
        {
            details = mandatoryDetailsComponent.getDetails();
        }
        else
        {
            details = detailsComponent.getDetails();
        }

        FeedbackResults results = new FeedbackResults(
                whenComponent.getSelectedDate(),
                serviceAffectedComponent.getSelected(),
                frequencyComponent.getSelected(),
                localeComponent.getSelected(),
                commentsComponent.getComments(),
                details,
                customOneComponent.getSelected(),
                customTwoComponent.getSelected()
        );

        return results;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The fragment must be built with newInstance, since getArguments is read unchecked; the
        // stored style name must match a Style constant or valueOf throws
        // IllegalArgumentException.
        config = getArguments().getParcelable("config");
        flags = getArguments().getInt("flags");
        style = Style.valueOf(getArguments().getString("style"));
        noNetwork = getArguments().getBoolean("no_network");

        // Adjust-resize shrinks the window above the keyboard so the scroll view can still reach
        // fields near the bottom; onDestroy switches the activity to adjust-pan.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.feedback_fragment, container, false);
        return view;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        super.onViewCreated(v, savedInstanceState);

        if (v == null)
        {
            return;
        }

        // The view fields are assigned here, so showSection, submit, displayFinishText and
        // showFeedbackFutureUpload only work after onViewCreated has run.
        contentLayout = v.findViewById(R.id.contentLayout);
        scrollView = v.findViewById(R.id.scrollView);

        progressBar = v.findViewById(R.id.progressBar);
        messageView = v.findViewById(R.id.messageText);

        // Each section is enabled by its own bit in the flags argument
        mandatoryDetailsComponent = v.findViewById(R.id.detailsMandatoryComponent);
        mandatoryDetailsComponent.setEnabled((flags & 0x100) > 0);

        whenComponent = v.findViewById(R.id.whenComponent);
        whenComponent.setEnabled((flags & 1) > 0);

        serviceAffectedComponent = v.findViewById(R.id.serviceAffectedComponent);
        serviceAffectedComponent.setStyle(style);
        // Items are filled from Config even when the section is switched off; after a parcel round
        // trip any of these arrays may be null.
        serviceAffectedComponent.setItems(config.issuesCategories, config.issues);
        serviceAffectedComponent.setEnabled((flags & 2) > 0);

        frequencyComponent = v.findViewById(R.id.frequencyComponent);
        frequencyComponent.setItems(config.frequency);
        frequencyComponent.setEnabled((flags & 4) > 0);

        customOneComponent = v.findViewById(R.id.customOneComponent);
        customOneComponent.setTitle(config.customTitle);
        customOneComponent.setItems(config.customItems);
        customOneComponent.setEnabled((flags & 0x40) > 0);

        localeComponent = v.findViewById(R.id.localeComponent);
        localeComponent.setItems(config.locale);
        localeComponent.setEnabled((flags & 8) > 0);

        customTwoComponent = v.findViewById(R.id.customTwoComponent);
        customTwoComponent.setTitle(config.customTwoTitle);
        customTwoComponent.setItems(config.customTwoItems);
        customTwoComponent.setEnabled((flags & 0x80) > 0);

        commentsComponent = v.findViewById(R.id.commentsComponent);
        commentsComponent.setEnabled((flags & 0x10) > 0);

        detailsComponent = v.findViewById(R.id.detailsComponent);
        detailsComponent.setEnabled((flags & 0x20) > 0);

        // Array position is the section index used by showSection; each listener below passes its
        // own position plus one.
        sections = new View[]{
                mandatoryDetailsComponent,
                whenComponent,
                serviceAffectedComponent,
                frequencyComponent,
                customOneComponent,
                localeComponent,
                customTwoComponent,
                commentsComponent,
                detailsComponent};

        footerLayout = v.findViewById(R.id.footerLayout);
        Button submitButton = v.findViewById(R.id.submitButton);

        // Comments and details get no selection listener, so the footer appearing with comments is
        // the form's last step.
        mandatoryDetailsComponent.setSelectionListener(new FeedbackDetailsMandatoryComponent.SelectionListener()
        {
            @Override
            public void onSelected()
            {
                showSection(1);
            }
        });

        whenComponent.setSelectionListener(new FeedbackWhenComponent.SelectionListener()
        {
            @Override
            public void onSelected()
            {
                showSection(2);
            }
        });

        serviceAffectedComponent.setSelectionListener(new FeedbackServiceAffectedComponent.SelectionListener()
        {
            @Override
            public void onSelected()
            {
                showSection(3);
            }
        });

        frequencyComponent.setSelectionListener(new FeedbackFrequencyComponent.SelectionListener()
        {
            @Override
            public void onSelected()
            {
                showSection(4);
            }
        });

        customOneComponent.setSelectionListener(new FeedbackCustomComponent.SelectionListener()
        {
            @Override
            public void onSelected()
            {
                showSection(5);
            }
        });

        localeComponent.setSelectionListener(new FeedbackLocaleComponent.SelectionListener()
        {
            @Override
            public void onSelected()
            {
                showSection(6);
            }
        });

        customTwoComponent.setSelectionListener(new FeedbackCustomComponent.SelectionListener()
        {
            @Override
            public void onSelected()
            {
                showSection(7);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submit();
            }
        });

        // -1 starts the search at currentSection, which begins at 0, so the first enabled section
        // is shown when the view is created.
        showSection(-1);
    }

    public void setOnSubmitListener(OnSubmitListener listener)
    {
        submitListener = listener;
    }

    public void setReportHistoryListener(View.OnClickListener listener)
    {
        reportHistoryListener = listener;
    }

    public void showFeedbackFutureUpload(String text)
    {
        // Unlike displayFinishText, the text is set without adding links.
        messageView.setText(text);
        progressBar.setVisibility(View.GONE);
    }

    public static FeedbackFragment newInstance(int flags, Config config, Style style, boolean offline)
    {
        FeedbackFragment fragment = new FeedbackFragment();

        Bundle args = new Bundle();
        args.putInt("flags", flags);
        args.putParcelable("config", config);
        // Style is stored by name and read back with Style.valueOf in onCreate.
        args.putString("style", style.toString());
        args.putBoolean("no_network", offline);

        fragment.setArguments(args);

        return fragment;
    }
}
