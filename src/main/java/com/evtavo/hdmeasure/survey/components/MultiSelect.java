/*
 * Survey question view with a checkbox list, inflated from the same survey_multi layout as the
 * single-choice view. Ticking an option adds "choice:" plus its value to a set, and unticking
 * removes it. The option valued "comment" instead toggles a free-text field. On submit, the view
 * captures the comment if the field is showing and calls the registered listener only if at least
 * one choice is ticked or a comment exists; it then hides the keyboard. getAnswer joins everything
 * into one comma-separated string.
 */
package com.evtavo.hdmeasure.survey.components;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.evtavo.hdmeasure.R;

public class MultiSelect extends LinearLayout {
    private List<Map<String, String>> options;
    /**
     * Holds prefixed values such as "choice:x". Because it is a HashSet, the order in getAnswer
     * does not follow the order in which options were ticked.
     */
    private final Set<String> selected = new HashSet<>();
    private String buttonLabel;
    private String comment;
    View.OnClickListener clickListener;

    public MultiSelect(Context context, List<Map<String, String>> options, String label) {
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
        TextView button = findViewById(R.id.survey_submit_button);
        EditText editText = findViewById(R.id.survey_multi_comment);
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        button.setText(this.buttonLabel);

        List<Option> od = new ArrayList<>();
        for (Map<String, String> opt : options) {
            // As in the single-choice view, only the first key is used, and an empty map throws
            // NoSuchElementException.
            String key = opt.keySet().iterator().next();

            Option o = new Option(key, opt.get(key));
            od.add(o);
        }

        Adapter adapter = new Adapter(getContext(), od);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((adapterView, view, i, l) -> {
            Option o = adapter.getItem(i);
            if (o == null) return;

            // The comment option never enters the selected set; its state is the text field's
            // visibility.
            if (!o.value.equals("comment")) {
                String v = "choice:" + o.value;

                // In CHOICE_MODE_MULTIPLE the list toggles the item's checked state before calling
                // this listener, so isItemChecked already shows the state after this tap.
                if (listView.isItemChecked(i)) {
                    selected.add(v);
                } else {
                    selected.remove(v);
                }
            }

            switch (o.value) {
                case "comment":
                    // Tapping the comment row a second time hides the field and discards the
                    // comment.
                    if (editText.getVisibility() == VISIBLE) {
                        editText.setVisibility(GONE);
                        comment = null;
                    } else {
                        editText.setVisibility(VISIBLE);
                        editText.requestFocus();
                        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS, 0);
                    }
                    break;
            }
        });

        button.setOnClickListener(view -> {
            if (editText.getVisibility() == VISIBLE) {
                comment = editText.getText().toString();
            }

            // An empty but visible comment field gives comment "" rather than null, so submit
            // proceeds even with nothing ticked.
            if (this.clickListener == null || (selected.size() == 0 && comment == null)) {
                return;
            }

            this.clickListener.onClick(view);

            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(getWindowToken(), 0);
        });
    }

    private String getComment() { return comment; }

    /**
     * Example: ticks on "a" and "b" with comment "slow" give "choice:a,choice:b,comment:slow",
     * with the choice order taken from the set. An empty comment is omitted, so no ticks and no
     * comment give "".
     */
    public String getAnswer() {
        String r = TextUtils.join(",", selected);

        if (comment != null && !comment.equals("")) {
            if (!r.equals("")) {
                r += ",";
            }

            r += "comment:" + comment;
        }

        return r;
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
     * getView ignores the stock multiple-choice layout passed to super. It inflates
     * survey_multi_i_multi for new rows only and puts the option label into that row's text1.
     */
    private class Adapter extends ArrayAdapter<Option> {
        private Adapter(Context context, List<Option> options) {
            super(context, android.R.layout.simple_list_item_multiple_choice, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Option option = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.survey_multi_i_multi, parent, false);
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
