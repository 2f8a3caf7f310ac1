/*
 * Survey question view with a single-choice list and a submit button, inflated from survey_multi.
 * Each option map supplies its first key as the stored value and that key's entry as the label.
 * Choosing the option whose value is "comment" reveals a text field and opens the keyboard. Any
 * other choice hides the field and clears the comment. On submit, the view captures the comment
 * text, then calls the listener registered through setOnClickListener only if something is
 * selected, and finally hides the keyboard.
 */
package com.evtavo.hdmeasure.survey.components;

import android.content.Context;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.evtavo.hdmeasure.R;

public class MultiChoice extends LinearLayout {
    private List<Map<String, String>> options;
    /**
     * Value of the last tapped option. It stays null until the user taps one, and submit does
     * nothing while it is null.
     */
    private String selected;
    private String buttonLabel;
    private String comment;
    /**
     * Receives submit-button clicks; the overridden setOnClickListener stores the listener here
     * instead of attaching it to the view itself.
     */
    View.OnClickListener clickListener;

    public MultiChoice(Context context, List<Map<String, String>> options, String label) {
        super(context);
        this.options = options;
        this.buttonLabel = label;

        if (label == null) {
            this.buttonLabel = "Next";
        }

        init();
    }

    private void init() {
        View.inflate(getContext(), R.layout.survey_multi, this);

        ListView listView = findViewById(R.id.survey_multi_list);
        EditText editText = findViewById(R.id.survey_multi_comment);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);

        TextView button = findViewById(R.id.survey_submit_button);
        button.setText(this.buttonLabel);

        List<MultiChoice.Option> od = new ArrayList<>();
        for (Map<String, String> opt : options) {
            // Only the first key of each map is used, so further entries are ignored, and an empty
            // map throws NoSuchElementException.
            String key = opt.keySet().iterator().next();

            MultiChoice.Option o = new MultiChoice.Option(key, opt.get(key));
            od.add(o);
        }

        MultiChoice.Adapter adapter = new MultiChoice.Adapter(getContext(), od);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            MultiChoice.Option o = adapter.getItem(i);

            if (o == null) {
                return;
            }

            String v = o.value;
            selected = v;

            // The value "comment" is reserved for showing the free-text field, so no ordinary
            // option can use it.
            switch (v) {
                case "comment":
                    editText.setVisibility(VISIBLE);
                    editText.requestFocus();
                    InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    break;
                default:
                    editText.setVisibility(GONE);
                    // Choosing another option after the comment one hides the field and discards
                    // any earlier comment.
                    comment = null;
            }
        });

        button.setOnClickListener(view -> {
            // Comment text is read only at submit time, and only while the field is visible.
            if (editText.getVisibility() == VISIBLE) {
                comment = editText.getText().toString();
            }

            if (this.clickListener == null || selected == null) {
                return;
            }

            this.clickListener.onClick(view);

            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        });
    }

    public String getComment() {
        return comment;
    }

    public String getSelected() {
        return selected;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        this.clickListener = listener;
    }

    private class Option {
        private final String value;
        private final String label;

        private Option(String value, String label) {
            this.value = value;
            this.label = label;
        }
    }

    /**
     * getView ignores the stock single-choice layout passed to super. It inflates
     * survey_multi_item for new rows and puts the option label into that row's text1.
     */
    private class Adapter extends ArrayAdapter<Option> {
        private Adapter(Context context, List<Option> options) {
            super(context, android.R.layout.simple_list_item_single_choice, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Option option = getItem(position);

            // Recycled rows are reused, and only a null convertView is inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.survey_multi_item, parent, false);
            }

            if (option == null) {
                return convertView;
            }

            TextView textView = convertView.findViewById(android.R.id.text1);
            textView.setText(option.label);

            return convertView;
        }
    }
}
