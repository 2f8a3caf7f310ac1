/*
 * Runs batches of measurement tests in the background for callers that start or bind to it.
 * start() reads the intent extras and builds a set of test ids, either from a manual list or from
 * the config's test settings, their intervals and the background filter. It then applies
 * trigger-specific overrides and the daily data quota. The set goes, with the map of last run
 * times, to a RunTests AsyncTask on the thread pool executor. Each started task is kept in
 * runningTests, and the service stops itself when the last unfinished task stops, when a client
 * unbinds, after 10 seconds if start never ran, or when start fails.
 */
package com.evtavo.hdmeasure.service;

import android.Manifest;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.evtavo.hdmeasure.Enums;
import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.data.DataUsage;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.helpers.NotificationHelper;
import com.evtavo.hdmeasure.helpers.PreferenceHelper;
import com.evtavo.hdmeasure.helpers.TestRunHelper;
import com.evtavo.hdmeasure.models.Config;
import com.evtavo.hdmeasure.results.ResultManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A local {@link Service} that will run a given test in the background.
 */
public class TestRunService extends Service {

  /**
   * Armed in onCreate; start() cancels it and sets it null, so it fires at most once.
   */
  private Timer timer;
  /**
   * Every access synchronizes on the list itself.
   */
  private final List<RunTests> runningTests = new ArrayList<>();
  private final IBinder binder = new ServiceBinder();

  public TestRunService() {
  }

  @Override
  public IBinder onBind(Intent intent) {
    Log.i("TestRunService", "onBind");

    if (intent.getExtras() != null) Log.d("TestRunService", "bind with extras");
    return binder;
  }

  /**
   * Returned by onBind so a bound client can reach this instance, for example to call start()
   * directly.
   */
  public class ServiceBinder extends Binder {
    public TestRunService getService() {
      return TestRunService.this;
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        Log.e("TestRunService",
                "start() was not called within 10 seconds of creating service");
        stopSelf();
      }
    };

    timer = new Timer();
    // The task runs on the timer thread after 10000 ms and calls stopSelf unless start() cancelled
    // the timer first.
    timer.schedule(timerTask, 1000*10);
  }

  @Override
  public void onDestroy() {
    Log.d("TestRunService", "onDestroy");
    super.onDestroy();
    synchronized (runningTests) {
      // Iterates a copy of the list; each task is cancelled with interruption allowed.
      for (RunTests test : new ArrayList<>(runningTests)) {
        Log.d("TestRunService", "Cancelling test " + test.toString());
        test.cancel(true);
      }
    }
  }

  /**
   * Determine if the current trigger passes the config's configured filter.
   * @param testId test to check the filter for
   * @param trigger trigger id
   * @param backgroundTestFilter Background test filter to be used. If null the config filter is used.
   * @return True if the test is allowed to run given the current filters in place
   */
  private boolean passesFilter(String testId, int trigger, Config.BackgroundTestFilter backgroundTestFilter) {
    Config config = HDMeasure.getConfig();

    if(backgroundTestFilter == null) {
      backgroundTestFilter = config.getBackgroundTestFilters();
    }

    if (backgroundTestFilter != null) {
      List<String> tests = backgroundTestFilter.getTests();
      // With a test id, the filter applies only to tests it lists: an id missing from the list, or
      // a null list, passes at once. A null id, as in manual runs, skips this check.
      if (testId != null && (tests == null || !tests.contains(testId)))
        return true;


      // For these four triggers no technology or time check is made, so the method returns true.
      if (trigger == 10 || trigger == 160 || trigger == 90
          || trigger == 170) {
        // foreground app or manual run types, don't filter by technology

      } else {
        boolean onWifi = false;
        ConnectivityManager cm =
            (ConnectivityManager)getApplicationContext().getSystemService(
                Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
          // Wi-Fi counts only when its network info reports connected.
          onWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
        }

        if (backgroundTestFilter.getTechFilterSampling() != null) {
          Map<String, Double> sampling = backgroundTestFilter.getTechFilterSampling();
          int bearer = getCurrentBearer();
          if (onWifi) bearer = 10;
          Double val = sampling.get(String.valueOf(bearer));
          // The bearer code as a string, or 10 on Wi-Fi, keys a probability. Example: with 0.25
          // the test passes when the random float in [0, 1) falls below it, about one call in
          // four, and a bearer with no entry always passes. This branch returns at once, so the
          // time filter is skipped whenever sampling is set.
          if (val == null || val > new Random().nextFloat()) {
            return true;
          } else
            return false;
        } else if (backgroundTestFilter.getTechFilter() != null) {
          List<Integer> techFilters = backgroundTestFilter.getTechFilter();
          int bearer = getCurrentBearer();
          // Wi-Fi needs 10 in the list, and the cellular bearer is still checked too: 2G needs 20,
          // 3G needs 30 and 4G needs 40. A bearer in none of these classes passes this step.
          if (onWifi && !techFilters.contains(10)) return false;
          if (BearerHelper.isBearer2G(bearer) && !techFilters.contains(20)) return false;
          if (BearerHelper.isBearer3G(bearer) && !techFilters.contains(30)) return false;
          if (BearerHelper.isBearer4G(bearer) && !techFilters.contains(40)) return false;
        }

        if (backgroundTestFilter.getLocalTimeFilter() != null) {
          boolean found = false;
          for (String time : backgroundTestFilter.getLocalTimeFilter()) {
            // Each entry is split on the dash, and both ends are parsed as today at that time.
            // Example: "08:00-17:30" at 12:00 gives diff1 > 0 and diff2 < 0, so it matches; at
            // exactly 08:00 diff1 is 0 and it does not. An entry that fails to parse is printed
            // and skipped.
            String[] times = time.split("-");
            String time1 = times[0];
            String time2 = times[1];


            final DateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
            final Date dt = new Date();
            String date = sdf.format(dt);
            final DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HH:mm", Locale.ENGLISH);

            try {
              final Date date1 = dateFormat.parse(date + "-" + time1);
              final Date date2 = dateFormat.parse(date + "-" + time2);
              int diff1 = dt.compareTo(date1);
              int diff2 = dt.compareTo(date2);
              if (diff1 > 0 && diff2 < 0) {
                found = true;
                break;
              }
            } catch (ParseException p) {
              p.printStackTrace();
            }
          }

          if (!found) return false;
        }

      }
    }
    return true;
  }

  /**
   * Throws when neither location permission is granted or no LocationManager is available; start()
   * catches this, stops the service and returns null.
   */
  private void checkLocationPermissions() {
    boolean permissions = ContextCompat.checkSelfPermission(
        getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
        == PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(
        getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
        == PackageManager.PERMISSION_GRANTED;
    if (!permissions) {
      throw new RuntimeException("Location permissions not granted");
    }

    LocationManager manager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    if (manager == null) {
      throw new RuntimeException("location manager null");
    }
  }

  /**
   * Uses network type * 10 + 20, so type 3 gives 50. Without READ_PHONE_STATE it returns 0, while
   * a SecurityException on older levels leaves the type at 0, giving 20.
   */
  private int getCurrentBearer() {
    TelephonyManager manager = (TelephonyManager)getApplicationContext()
        .getSystemService(Context.TELEPHONY_SERVICE);

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
      return 0;
    }
    int networkType = 0;
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      networkType = manager.getDataNetworkType();
    }else {
      try {
        networkType = manager.getNetworkType();
      }catch(SecurityException se) {
        se.printStackTrace();
      }
    }

    return networkType * 10 + 20;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent, which can arrive on a sticky restart, or a waitBind request makes start
    // return without running anything.
    start(intent, false);
    return START_STICKY;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d("TestRunService", "onUnbind");
    // Unbinding stops the service, and onDestroy then cancels each running task.
    stopSelf();
    return super.onUnbind(intent);
  }

  /**
   * Send a local broadcast that tests are available.
   */
  public void sendTestsAvailable() {
    Intent intent = new Intent("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_AVAIL");
    LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
  }

  /**
   * Starts a test run.
   * @param intent Intent containing the trigger, interval, alarm id and options of the run
   * @param forceRun Whether or not to run even if the intent asks to wait until onBind is called
   * @return The RunTests Asynctask, or null if no run was started
   */
  public RunTests start(Intent intent, boolean forceRun) {
    // forceRun lets a bound caller run an intent marked waitBind.
    if (intent == null || (intent.getBooleanExtra("waitBind", false) && !forceRun)) return null;

    // Disarms the 10 second self-stop from onCreate.
    if (timer != null) {
      timer.cancel();
      timer = null;
    }

    int trigger = intent.getIntExtra("trigger", 0);
    int interval = intent.getIntExtra("interval", -1);
    boolean continuousMode = intent.getBooleanExtra("continuousMode", false);
    long alarmId = intent.getLongExtra("alarmId", -1);
    Bundle options = intent.getBundleExtra("options");

    try {
      checkLocationPermissions();
      long now = new Date().getTime();
      SharedPreferences prefs = PreferenceHelper.getPreferences(getApplicationContext());
      // "testRan" maps a setting id to its last run time in ms. connectivityTestTime is seconds
      // stored as a string: "300" becomes 300000 ms, and -1 stays -1.
      String ranTestStr = prefs.getString("testRan", "{}");
      int connectivityTime = Integer.parseInt(prefs.getString("connectivityTestTime", "-1"));
      if (connectivityTime > -1) connectivityTime = connectivityTime * 1000;

      Set<String> testList = new HashSet<>();
      String[] manualTests = null;
      Config.BackgroundTestFilter backgroundTestFilter = null;

      if (options != null) {
        if (options.containsKey("tests")) {
          manualTests = options.getStringArray("tests");
        }
        if (options.containsKey("background_test_filters")) {
          backgroundTestFilter = new Gson().fromJson(options.getString("background_test_filters"), Config.BackgroundTestFilter.class);
        }
      }

      Map<String, Long> testRan = HDMeasure.gson.fromJson(ranTestStr,
          new TypeToken<Map<String, Long>>() {
          }.getType());

      if (testRan == null) testRan = new HashMap<>();

      // Entries stored as 0 are added before any other source.
      for (String key : testRan.keySet()) {
        final Long value = testRan.get(key);
        if (value != null && value == 0) {
          testList.add(key);
        }
      }

      if (manualTests != null) {
        // The id is null, so a manual list is filtered only by trigger, technology and time; a
        // refusal returns null before any task is made.
        if (!passesFilter(null, trigger, backgroundTestFilter)) {
          Log.d("TestRunService", "Not running tests background filter prevention");
          return null;
        }

        testList.addAll(Arrays.asList(manualTests));
      } else if (!continuousMode && trigger != 40) {
        for (Config.TestSetting t : HDMeasure.getConfig().getTestSettings()) {
          String id = t.getId();
          // The tests of "base" are added on every scheduled run, with no filter or interval
          // check.
          if (id.equals("base")) {
            testList.addAll(t.getTests());
            continue;
          }

          if (!passesFilter(id, trigger, backgroundTestFilter)) continue;

          if (testRan.containsKey(id)) {
            long lastRanTime = testRan.get(id);
            // seconds to ms
            long requireInterval = (t.getInterval()) * 1000;
            if (id.equals("connectivity") && connectivityTime > -1) {
              if (lastRanTime + connectivityTime <= now) {
                testRan.put(id, now);
                testList.addAll(t.getTests());
              }
              continue;
            } else if (lastRanTime + requireInterval <= now) {
              testRan.put(id, now);
              testList.addAll(t.getTests());
            }


          } else {
            // A setting never run before is queued, and its time is recorded at once.
            testRan.put(id, now);
            testList.addAll(t.getTests());
          }
        }
      }

      // Signal-only mode, unless a manual list was given, or trigger 20 leaves just "signal";
      // triggers 160 and 180 then replace the set with the config's status-check or feedback
      // tests.
      if ((manualTests == null && prefs.getBoolean("signalOnlyTests", false))
          || trigger == 20) {
        testList.clear();
        testList.add("signal");
      }

      if(trigger == 160) {
        Config config = HDMeasure.getConfig();
        testList.clear();
        testList.addAll(config.getStatusCheckTests());
      }

      if(trigger == 180) {
        Config config = HDMeasure.getConfig();
        testList.clear();
        testList.addAll(config.getFeedbackTests());
      }

      // Trigger 120 adds to the set instead of replacing it.
      if(trigger == 120) {
        testList.add("connectivity");
        testList.add("ping_twamp");
      }

      ResultManager resultManager = new ResultManager(getApplicationContext());
      DataUsage data = resultManager.getDataUsage(Enums.TimePeriod.TODAY);

      boolean dataQuotaAlreadyReached = prefs.getBoolean("dataQuotaAlreadyReached", false);

      // The HTTP tests are dropped only when the quota check fails and one of them is queued, and
      // "signal" takes their place. The preference flag shows the notification once, until a run
      // with quota left clears it.
      if(!TestRunHelper.canRunTests(getApplicationContext(), data) && (
          testList.contains("httptimeget") ||  testList.contains("httptimeput"))) {

        if(!dataQuotaAlreadyReached) {
          NotificationHelper.dataQuotaNotification(getApplicationContext());
          prefs.edit().putBoolean("dataQuotaAlreadyReached", true).apply();
        }

        Log.d("TestRunService", "Data usage quota reached");
        testList.remove("httptimeget");
        testList.remove("httptimeput");
        testList.add("signal");

        if(trigger == 120) {
          testList.add("connectivity");
        }
      }else if(dataQuotaAlreadyReached) {
        prefs.edit().putBoolean("dataQuotaAlreadyReached", false).apply();
      }

      Intent startingTests = new Intent("com.evtavo.hdmeasure.TestRunService.ACTION_STARTING_TESTS");
      LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(startingTests);

      // The callback is built before the task exists, so this one-element array lets it find its
      // own task; it is filled right after construction.
      final RunTests[] self = new RunTests[1];
      RunTests runTest = new RunTests(getApplicationContext(),
          new RunTests.IRunTestsCallback() {
            @Override
            public void sendTestsAvailable() {
              TestRunService.this.sendTestsAvailable();
            }

          @Override
          public void stop() {
            sendTestsAvailable();
            Intent intent = new Intent("com.evtavo.hdmeasure.TestRunService.ACTION_TESTS_FINISHED");
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

            // Removes this task, then returns while any other task is unfinished, so only the last
            // to stop calls stopSelf.
            synchronized (runningTests) {
              runningTests.remove(self[0]);
              for (RunTests test : runningTests) {
                if (test.getStatus() != AsyncTask.Status.FINISHED) return;
              }
            }
            Log.d("TestRunService", "Test stop, stopping service");
            stopSelf();
          }
        }, interval, trigger,
          alarmId, testList, testRan, continuousMode, options);

      self[0] = runTest;
      synchronized (runningTests) {
        runningTests.add(runTest);
      }
      // Runs on the shared pool, so several runs can overlap, each tracked in runningTests.
      runTest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
      return runTest;
    } catch (Exception e) {
      e.printStackTrace();
      stopSelf();
    }
    return null;
  }
}
