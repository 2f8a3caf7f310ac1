/*
 * Keeps checking app usage while the screen stays interactive, and logs cellular changes for as
 * long as the service lives. onCreate registers a cellular network callback, a phone-state
 * listener and, on API 24 and up, a connectivity receiver, and onDestroy removes the same ones.
 * onHandleIntent runs on the IntentService worker thread and calls AppUsageManager.checkUsage
 * about every 10 seconds until the power manager reports the device is not interactive. The static
 * isRunning flag makes a later intent return at once while a loop is active.
 */
package com.evtavo.hdmeasure.service;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.helpers.BearerHelper;
import com.evtavo.hdmeasure.helpers.RunTestScriptsHelper;
import com.evtavo.hdmeasure.receivers.ConnectivityReceiver;
import com.evtavo.hdmeasure.usage.AppUsageManager;

import org.json.simple.JSONObject;

public class ActiveMonitorService  extends IntentService {

  private static final String TAG = ActiveMonitorService.class.getSimpleName();

  private final ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
  /**
   * The listener's callbacks read telephonyManager, so that field must be set before listen() is
   * called in onCreate.
   */
  private final Listener phoneStateListener = new Listener();
  /**
   * Used only to sleep between usage checks, with a 10 second timeout.
   */
  private final Object waitLock = new Object();
  private TelephonyManager telephonyManager;

  /**
   * Static, so the flag is shared by every instance in the process. The loop clears it when it
   * sees the device is no longer interactive, as does a return with measurements disabled.
   */
  private static boolean isRunning = false;
  private ConnectivityManager connectivityManager;
  private ConnectivityManager.NetworkCallback networkCallback;


  public ActiveMonitorService() {
    super("ActiveMonitorService");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    this.telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);


    connectivityManager = (ConnectivityManager)
        getSystemService(CONNECTIVITY_SERVICE);


    int version = Build.VERSION.SDK_INT;
    // Matches only unrestricted cellular networks, so Wi-Fi changes never reach the callback.
    NetworkRequest networkRequest = new NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)

        .build();
    // Logs losing and lost events for the matched networks and changes no state.
    this.networkCallback = new ConnectivityManager.NetworkCallback() {
      @Override
      public void onLosing(Network network, int maxMsToLive) {
        Log.d(TAG, "Losing network");
      }

      @Override
      public void onLost(Network network) {
        Log.d(TAG, "Lost network: " + network);
      }


    };
    connectivityManager.registerNetworkCallback(networkRequest, networkCallback);

    telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE
        |PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

    // onDestroy checks the same level before unregistering, so registration and removal stay
    // paired.
    if(version >=24) {
      IntentFilter filter = new IntentFilter(
          ConnectivityManager.CONNECTIVITY_ACTION);
      registerReceiver(connectivityReceiver, filter);
    }
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    Log.d(TAG, "onDestroy");
    telephonyManager.listen(phoneStateListener, android.telephony.PhoneStateListener.LISTEN_NONE);
   if(Build.VERSION.SDK_INT>=24)
     unregisterReceiver(connectivityReceiver);
    connectivityManager.unregisterNetworkCallback(networkCallback);
  }

  @Override
  protected void onHandleIntent(@Nullable Intent intent) {
    // Returns before touching isRunning, so a disabled run leaves the flag unchanged.
    if(!HDMeasure.isMeasurementsEnabled(this.getApplicationContext())) {
      return;
    }
    Log.d(TAG, "onHandleIntent");
    if(isRunning) {
      Log.d(TAG, "Service is already running");
      return;
    }else {
      isRunning = true;
    }

      boolean waitingForInactivity = true;

    // Checked again after the flag is set, so the flag must be cleared here or later intents would
    // be rejected as already running.
    if(!HDMeasure.isMeasurementsEnabled(this.getApplicationContext())) {
      isRunning = false;
      return;
    }
      PowerManager powerManager = (PowerManager) this.getSystemService(POWER_SERVICE);
      // Check app usage every 10 seconds while the device stays interactive
      while(waitingForInactivity) {
        // Interactivity is read before the usage check and the wait, so the pass in which the
        // device turns non-interactive still checks usage once and sleeps 10 seconds before the
        // loop ends.
        waitingForInactivity = powerManager.isInteractive();
        (new AppUsageManager(getApplicationContext())).checkUsage();
        synchronized (waitLock) {
          try {
            // Returns after 10000 ms unless notified; an interrupt is printed and the loop carries
            // on.
            waitLock.wait(10000);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
        }
        if(!waitingForInactivity) {
          Log.d(TAG, "No longer interactive, ending!");
          isRunning = false;
        }
      }
  }

   class Listener extends PhoneStateListener {
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
      // Emergency-only counts as out of service; the state is only logged.
      if(serviceState.getState() == ServiceState.STATE_OUT_OF_SERVICE
          || serviceState.getState() == ServiceState.STATE_EMERGENCY_ONLY) {
        Log.d(TAG, "Out of service");
      }

    }

    @SuppressLint("MissingPermission")
    @Override
    public void onSignalStrengthsChanged(SignalStrength signalStrength) {
      try {
        int networkType;
        // API 24 and up read the data network type; older levels use getNetworkType, and a
        // SecurityException there gives type 0.
        if(Build.VERSION.SDK_INT >= 24) {
          networkType = telephonyManager.getDataNetworkType();
        }else {
          try {
             networkType = telephonyManager.getNetworkType();
          }catch(SecurityException se) {
            se.printStackTrace();
            networkType = 0;
          }
        }
        // Bearer code passed to BearerHelper: type 3 gives 3 * 10 + 20 = 50, and type 0 gives 20.
        int code = networkType * 10 + 20;
        String networkBearer = BearerHelper.getFriendlyBearer(getApplication(), code);
        // Either fine or coarse location is enough to read cell info.
        final boolean permissions =
           ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(
                getApplicationContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;

        if(permissions) {
          // Log cell info

          final JSONObject cellInfo =
              RunTestScriptsHelper.getCellInfo(telephonyManager);

          if(cellInfo !=null) {
            Log.d(TAG,networkBearer + " : " + cellInfo.toJSONString());
          }



        }
      }catch(Exception e) {
        // Any failure while reading the bearer or cell info is printed and swallowed, so the
        // listener keeps receiving updates.
        e.printStackTrace();
      }
    }


  }
}
