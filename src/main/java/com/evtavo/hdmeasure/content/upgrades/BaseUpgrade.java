package com.evtavo.hdmeasure.content.upgrades;

import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.evtavo.hdmeasure.content.contracts.AlarmContract;
import com.evtavo.hdmeasure.content.contracts.AppUsageContract;
import com.evtavo.hdmeasure.content.contracts.BaseContract;
import com.evtavo.hdmeasure.content.contracts.DataStatsContract;
import com.evtavo.hdmeasure.content.contracts.EventLogContract;
import com.evtavo.hdmeasure.content.contracts.TestResultsContract;
import com.evtavo.hdmeasure.content.contracts.UsageDataStatsContract;
import com.evtavo.hdmeasure.interfaces.IUpgradeProgressCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An upgrade step: brings every table up to its contract, creating missing tables and adding
 * missing columns, so the rows already stored are kept. A step that finds nothing missing does
 * nothing.
 */
public abstract class BaseUpgrade {
    /**
     * This order sets the order of the work and of the progress steps. A contract missing from
     * this list is never created or upgraded.
     */
    private static final BaseContract[] TABLES = {
            new TestResultsContract(), new AlarmContract(), new DataStatsContract(),
            new AppUsageContract(), new EventLogContract(), new UsageDataStatsContract()
    };

    private IUpgradeProgressCallback callback;

    protected BaseUpgrade(IUpgradeProgressCallback callback) {
        this.callback = callback;
    }

    public void setCallback(IUpgradeProgressCallback callback) {
        this.callback = callback;
    }

    public void upgrade(SQLiteDatabase db) {
        for (int i = 0; i < TABLES.length; i++) {
            BaseContract table = TABLES[i];
            db.execSQL(table.getCreateTable());
            Set<String> present = new HashSet<>();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + table.getTableName() + ")", null)) {
                while (cursor.moveToNext()) {
                    present.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
                }
            }
            boolean rebuild = false;
            for (Map.Entry<String, String> column : table.getColumns().entrySet()) {
                if (!present.contains(column.getKey())) {
                    try {
                        db.execSQL("ALTER TABLE " + table.getTableName() + " ADD COLUMN " + column.getKey() + " " + column.getValue());
                    } catch (SQLException e) {
                        // SQLite refuses to add some definitions, such as a PRIMARY KEY column, so
                        // the first failure stops further adds and falls back to a rebuild.
                        rebuild = true;
                        break;
                    }
                }
            }
            if (rebuild) {
                rebuildTable(db, table, present);
            }
            if (callback != null) {
                // Integer percentage after each table; with six tables this gives 16, 33, 50, 66,
                // 83 and 100.
                callback.onProgressUpdate((i + 1) * 100 / TABLES.length);
            }
        }
    }

    private static void rebuildTable(SQLiteDatabase db, BaseContract table, Set<String> present) {
        String name = table.getTableName();
        String old = name + "_old";
        List<String> kept = new ArrayList<>();
        for (String column : table.getColumns().keySet()) {
            if (present.contains(column)) {
                kept.add(column);
            }
        }
        // Only columns that both the old table had and the contract lists are copied. Old columns
        // the contract lacks are dropped along with the old table, and new columns take their
        // defaults.
        db.execSQL("ALTER TABLE " + name + " RENAME TO " + old);
        db.execSQL(table.getCreateTable());
        if (!kept.isEmpty()) {
            String columns = TextUtils.join(", ", kept);
            db.execSQL("INSERT INTO " + name + " (" + columns + ") SELECT " + columns + " FROM " + old);
        }
        db.execSQL("DROP TABLE " + old);
    }
}
