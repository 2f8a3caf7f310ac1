/*
 * Binds each row of an alarm cursor to an alarm_list_item view: CursorAdapter calls newView to
 * inflate a row and bindView to fill it from the cursor already moved to that row. bindView parses
 * the row into an AlarmEntry and formats its fields, and if parsing throws it falls back to the
 * raw column strings.
 */
package com.evtavo.hdmeasure.adapters;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.evtavo.hdmeasure.R;
import com.evtavo.hdmeasure.content.AlarmEntry;

import java.util.Locale;

/**
 * Rows of alarm_data (AlarmDataManager.queryAllCursor): why each alarm was set, when it was due,
 * and when it fired and how late, or that it is still pending.
 */
public class AlarmListAdapter extends CursorAdapter {

    public AlarmListAdapter(Context context, Cursor cursor) {
        // Flags 0 registers no content observer and turns off auto-requery, so the rows change
        // only when another cursor is swapped in.
        super(context, cursor, 0);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.alarm_list_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        TextView reasonText = view.findViewById(R.id.alarmReason);
        TextView expectedText = view.findViewById(R.id.alarmExpected);
        TextView actualText = view.findViewById(R.id.alarmActual);
        TextView createdText = view.findViewById(R.id.alarmCreated);

        AlarmEntry entry;
        try {
            entry = AlarmEntry.getAlarmEntryFromCursor(cursor);
        } catch (Exception e) {
            // A row whose times don't parse is shown as it is stored.
            reasonText.setText(cursor.getString(cursor.getColumnIndexOrThrow("reason")));
            expectedText.setText("Expected: " + cursor.getString(cursor.getColumnIndexOrThrow("expected_trigger")));
            actualText.setText("Fired: " + cursor.getString(cursor.getColumnIndexOrThrow("actual_trigger")));
            createdText.setText("Set: " + cursor.getString(cursor.getColumnIndexOrThrow("created")));
            return;
        }

        String reason = entry.getReason();
        // Only a positive test id is shown: a reason "sync" with test id 7 reads "sync (test 7)",
        // and id 0 adds nothing.
        if (entry.getTestId() > 0) {
            reason += " (test " + entry.getTestId() + ")";
        }
        reasonText.setText(reason);
        expectedText.setText("Expected: " + entry.getExpectedDateString());
        // A recorded fire time wins; otherwise an entry still due in the future is Pending and a
        // past one is Not fired.
        if (entry.getActualDateString() != null) {
            // Seconds late, negative when early: 2500 ms late shows as +2.5 s.
            actualText.setText("Fired: " + entry.getActualDateString()
                    + String.format(Locale.US, " (%+.1f s)", entry.getDateDiff() / 1000.0));
        } else if (entry.isInFuture()) {
            actualText.setText("Pending");
        } else {
            actualText.setText("Not fired");
        }
        createdText.setText("Set: " + entry.getCreatedDateString());
    }
}
