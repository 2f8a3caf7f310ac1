package com.evtavo.hdmeasure.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evtavo.hdmeasure.content.contracts.AlarmContract;
import com.evtavo.hdmeasure.content.contracts.AppUsageContract;
import com.evtavo.hdmeasure.content.contracts.BaseContract;
import com.evtavo.hdmeasure.content.contracts.DataStatsContract;
import com.evtavo.hdmeasure.content.contracts.EventLogContract;
import com.evtavo.hdmeasure.content.contracts.TestResultsContract;
import com.evtavo.hdmeasure.content.contracts.UsageDataStatsContract;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion1;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion10;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion11;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion12;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion13;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion14;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion15;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion16;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion17;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion18;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion19;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion2;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion20;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion21;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion22;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion3;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion4;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion5;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion6;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion7;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion8;
import com.evtavo.hdmeasure.content.upgrades.UpgradeVersion9;
import com.evtavo.hdmeasure.interfaces.IUpgradeProgressCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides connection to the DB
 * <p/>
 * singleton class
 */
public class DbHelper extends SQLiteOpenHelper {

    /**
     * Must stay one above the highest upgrade step. Adding a step means raising this, adding the
     * case in upgradeFrom, and raising the upper bound of 22 checked in onUpgrade.
     */
    private final static int DATABASE_VERSION = 23;  // increment once for every revision to the DB

    private static volatile DbHelper instance = null;
    public final static TestResultsContract testResults = new TestResultsContract();
    private final static BaseContract alarmContract = new AlarmContract();
    private final static BaseContract dataStatsContract = new DataStatsContract();
    public final static BaseContract appUsageContract = new AppUsageContract();
    public final static BaseContract eventLogContract = new EventLogContract();
    public final static BaseContract usageDataStatsContract = new UsageDataStatsContract();
    private final Context context;
    private final String identifier;

    private final UpgradeVersion1 upgradeVersion1;
    private final UpgradeVersion2 upgradeVersion2;
    private final UpgradeVersion3 upgradeVersion3;
    private final UpgradeVersion4 upgradeVersion4;
    private final UpgradeVersion5 upgradeVersion5;
    private final UpgradeVersion6 upgradeVersion6;
    private final UpgradeVersion7 upgradeVersion7;
    private final UpgradeVersion8 upgradeVersion8;
    private final UpgradeVersion9 upgradeVersion9;
    private final UpgradeVersion10 upgradeVersion10;
    private final UpgradeVersion11 upgradeVersion11;
    private final UpgradeVersion12 upgradeVersion12;
    private final UpgradeVersion13 upgradeVersion13;
    private final UpgradeVersion14 upgradeVersion14;
    private final UpgradeVersion15 upgradeVersion15;
    private final UpgradeVersion16 upgradeVersion16;
    private final UpgradeVersion17 upgradeVersion17;
    private final UpgradeVersion18 upgradeVersion18;
    private final UpgradeVersion19 upgradeVersion19;
    private final UpgradeVersion20 upgradeVersion20;
    private final UpgradeVersion21 upgradeVersion21;
    private final UpgradeVersion22 upgradeVersion22;

    private IUpgradeProgressCallback upgradeCallback;

    /**
     * Fixed at class load. Tables are created and dropped in this order.
     */
    private static final List<BaseContract> contracts = new ArrayList<>();

    static {
        contracts.add(testResults);
        contracts.add(alarmContract);
        contracts.add(dataStatsContract);
        contracts.add(appUsageContract);
        contracts.add(eventLogContract);
        contracts.add(usageDataStatsContract);
    }

    /**
     * Construct a DB helper
     *
     * @param context the app context
     */
    private DbHelper(Context context, String identifier, IUpgradeProgressCallback callback) {
        // All helpers share the one database file "testresults", so only a single instance may
        // manage its version.
        super(context, "testresults", null, DATABASE_VERSION);
        this.identifier = identifier;
        this.context = context;

        if (callback != null)
            upgradeCallback = callback;

        // Each step is given the callback at construction. When none was passed, the steps hold
        // null until setUpgradeCallback rebinds them.
        upgradeVersion1 = new UpgradeVersion1(upgradeCallback);
        upgradeVersion2 = new UpgradeVersion2(upgradeCallback);
        upgradeVersion3 = new UpgradeVersion3(upgradeCallback);
        upgradeVersion4 = new UpgradeVersion4(upgradeCallback);
        upgradeVersion5 = new UpgradeVersion5(upgradeCallback);
        upgradeVersion6 = new UpgradeVersion6(upgradeCallback);
        upgradeVersion7 = new UpgradeVersion7(upgradeCallback);
        upgradeVersion8 = new UpgradeVersion8(upgradeCallback);
        upgradeVersion9 = new UpgradeVersion9(upgradeCallback);
        upgradeVersion10 = new UpgradeVersion10(upgradeCallback);
        upgradeVersion11 = new UpgradeVersion11(upgradeCallback);
        upgradeVersion12 = new UpgradeVersion12(upgradeCallback);
        upgradeVersion13 = new UpgradeVersion13(upgradeCallback);
        upgradeVersion14 = new UpgradeVersion14(upgradeCallback);
        upgradeVersion15 = new UpgradeVersion15(upgradeCallback);
        upgradeVersion16 = new UpgradeVersion16(upgradeCallback);
        upgradeVersion17 = new UpgradeVersion17(upgradeCallback);
        upgradeVersion18 = new UpgradeVersion18(upgradeCallback);
        upgradeVersion19 = new UpgradeVersion19(upgradeCallback);
        upgradeVersion20 = new UpgradeVersion20(upgradeCallback);
        upgradeVersion21 = new UpgradeVersion21(upgradeCallback);
        upgradeVersion22 = new UpgradeVersion22(upgradeCallback);
    }

    /**
     * Runs every upgrade step from the given old version up to the latest one.
     * If a step fails, all tables are dropped and recreated and no further steps run.
     */
    private void upgradeFrom(int oldVersion, SQLiteDatabase sqLiteDatabase) {
        int upgradeNumber = 0;
        // Any exception from a step is swallowed here, so onUpgrade returns normally and the
        // caller sees a freshly created database rather than an error.
        try {
            // each case falls through into the next upgrade step
            switch (oldVersion) {
                case 1:
                    if (upgradeCallback != null) {
                        upgradeCallback.onStartUpgrade(1);
                        // The counter starts at 1 only when a callback is present. Without one,
                        // nothing reads it.
                        upgradeNumber = 1;
                    }
                    upgradeVersion1.upgrade(sqLiteDatabase);
                case 2:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion2.upgrade(sqLiteDatabase);
                case 3:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion3.upgrade(sqLiteDatabase);
                case 4:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion4.upgrade(sqLiteDatabase);
                case 5:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion5.upgrade(sqLiteDatabase);
                case 6:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion6.upgrade(sqLiteDatabase);
                case 7:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion7.upgrade(sqLiteDatabase);
                case 8:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion8.upgrade(sqLiteDatabase);
                case 9:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion9.upgrade(sqLiteDatabase);
                case 10:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion10.upgrade(sqLiteDatabase);
                case 11:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion11.upgrade(sqLiteDatabase);
                case 12:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion12.upgrade(sqLiteDatabase);
                case 13:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion13.upgrade(sqLiteDatabase);
                case 14:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion14.upgrade(sqLiteDatabase);
                case 15:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion15.upgrade(sqLiteDatabase);
                case 16:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion16.upgrade(sqLiteDatabase);
                case 17:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion17.upgrade(sqLiteDatabase);
                case 18:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion18.upgrade(sqLiteDatabase);
                case 19:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion19.upgrade(sqLiteDatabase);
                case 20:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion20.upgrade(sqLiteDatabase);
                case 21:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion21.upgrade(sqLiteDatabase);
                case 22:
                    if (upgradeCallback != null)
                        upgradeCallback.onStartUpgrade(++upgradeNumber);
                    upgradeVersion22.upgrade(sqLiteDatabase);
                default:
                    break;
            }
        } catch (final Exception e) {
            // SQLiteOpenHelper runs onUpgrade inside its own transaction. Ending it here without
            // marking it successful rolls back whatever the failed steps already wrote, so the
            // tables are dropped and recreated outside that transaction.
            final boolean wasInTransaction = sqLiteDatabase.inTransaction();
            if (wasInTransaction)
                sqLiteDatabase.endTransaction();

            e.printStackTrace();
            dropAllAndCreate(sqLiteDatabase);

            // A transaction is reopened so the helper's own closing calls still have one to
            // finish. The helper then marks it successful and stores the new version, leaving an
            // empty database at the current schema instead of a half-upgraded one.
            if (wasInTransaction)
                sqLiteDatabase.beginTransaction();
        } finally {
            // Runs after success, after a drop and recreate, and after a failure in
            // dropAllAndCreate itself.
            if (upgradeCallback != null)
                upgradeCallback.onFinish();
        }
    }

    /**
     * drop all tables then recreate them all in the DB.
     *
     * @param db the db to create in
     */
    private void dropAllAndCreate(SQLiteDatabase db) {
        // Tables are dropped in the same order the contracts were registered, then all are
        // recreated through onCreate.
        for (BaseContract table : contracts) {
            Log.d("DbHelper", "Dropping: " + table.getDropTable());
            db.execSQL(table.getDropTable());
        }
        // Also used when the database is first created, so both paths produce the same set of
        // tables.
        onCreate(db);
    }

    /**
     * Initializes either a new callback or NULL and passes it to each of the child classes
     *
     * @param callback the new upgradeProgressCallback object
     */
    private void setUpgradeCallback(IUpgradeProgressCallback callback) {

        // The steps are rebound as well, because each holds its own reference to the callback.
        upgradeCallback = callback;

        upgradeVersion1.setCallback(callback);
        upgradeVersion2.setCallback(upgradeCallback);
        upgradeVersion3.setCallback(upgradeCallback);
        upgradeVersion4.setCallback(upgradeCallback);
        upgradeVersion5.setCallback(upgradeCallback);
        upgradeVersion6.setCallback(upgradeCallback);
        upgradeVersion7.setCallback(upgradeCallback);
        upgradeVersion8.setCallback(upgradeCallback);
        upgradeVersion9.setCallback(upgradeCallback);
        upgradeVersion10.setCallback(upgradeCallback);
        upgradeVersion11.setCallback(upgradeCallback);
        upgradeVersion12.setCallback(upgradeCallback);
        upgradeVersion13.setCallback(upgradeCallback);
        upgradeVersion14.setCallback(upgradeCallback);
        upgradeVersion15.setCallback(upgradeCallback);
        upgradeVersion16.setCallback(upgradeCallback);
        upgradeVersion17.setCallback(upgradeCallback);
        upgradeVersion18.setCallback(upgradeCallback);
        upgradeVersion19.setCallback(upgradeCallback);
        upgradeVersion20.setCallback(upgradeCallback);
        upgradeVersion21.setCallback(upgradeCallback);
        upgradeVersion22.setCallback(upgradeCallback);
    }

    /**
     * Returns an instance of the DbHelper, creating if necessary
     * <p/>
     * Note: The DbHelper will retain an instance of the context.
     *
     * @param context the app context
     * @return an instance of the DbHelper
     */
    public static synchronized DbHelper getInstance(Context context, String identifier) {
        // This method and the synchronized block in the three-argument overload lock the same
        // class monitor. The nested lock is reentrant.
        return getInstance(context, identifier, null);
    }

    /**
     * Called when the DB is created.
     *
     * @param db the opened and writable DB
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // Called by SQLiteOpenHelper only when no database file exists yet, and also by
        // dropAllAndCreate.
        for (BaseContract table : contracts) {
            db.execSQL(table.getCreateTable());
        }
    }

    /**
     * drop all tables and re-create if the version number is LOWER than the last used version.
     *
     * @param db The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The stock SQLiteOpenHelper throws on a downgrade. Here, stored data is discarded instead
        // so that an older schema can still open.
        dropAllAndCreate(db);
    }

    /**
     * Called when the DB version is different than that stored in the DB library.
     * <p/>
     * Note: The callback will be called once for each version that will be upgraded. if the DB is two
     * versions out of date, the callback will be called twice.
     * <p/>
     * Note: The callback is called on the calling thread (ie. make sure to get off of the UI thread
     * before calling {@link #getInstance} if using a DB upgrade
     * <p/>
     * Note: this method is synchronized to prevent occurrence of concurrency issues while upgrading the
     * database
     *
     * @param db         The database.
     * @param oldVersion The old database version.
     * @param newVersion The new database version.
     */
    @Override
    public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        /* make sure compatible with minimum DB version */

        if (oldVersion <= 0 || oldVersion > 22) {
            // Versions 1 to 22 each have an upgrade step. Anything else has no known path to the
            // current schema.
            throw new IllegalStateException("onUpgrade() with unknown old version number");
        } else {
            try {
                if (upgradeCallback != null)
                    upgradeCallback.setUpgradeCount(newVersion - oldVersion);
                upgradeFrom(oldVersion, db);
            } catch (Exception e) {
                // Only failures outside the steps get here, such as setUpgradeCount or
                // dropAllAndCreate throwing. Wrapping lets checked exceptions leave the overridden
                // method, and the helper's transaction is then not committed.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Unregister the callback from this DB helper
     */
    public void unregisterCallback() {
        // Clears only this helper's field, which stops the progress and finish calls made here.
        // The upgrade steps keep the callback they were last given.
        upgradeCallback = null;
    }

    /**
     * Returns an instance of the DbHelper, creating if necessary
     * <p/>
     * Note: The DbHelper will retain an instance of the context.
     *
     * @param context  the app context
     * @param callback initialize with a callback if a callback is to be used
     * @return an instance of the DbHelper
     */
    public static DbHelper getInstance(Context context, String identifier, IUpgradeProgressCallback callback) {

        // Double-checked locking. The volatile field makes sure other threads never see a partly
        // constructed instance.
        if (instance == null) {
            synchronized (DbHelper.class) {
                if (instance == null) {
                    // The application context is kept instead of the caller's, so the singleton
                    // does not hold on to an Activity. Later calls ignore context and identifier,
                    // because the first call fixes them.
                    instance = new DbHelper(context.getApplicationContext(), identifier, callback);
                }
            }
        }

        // A null callback leaves any callback already set in place. The upgrade runs only when the
        // database is first opened, so a callback must be registered before then to receive
        // progress.
        if (callback != null)
            instance.setUpgradeCallback(callback);

        return instance;
    }
}
