package com.evtavo.hdmeasure.interfaces;

/**
 * Told how many database upgrade steps will run, as each starts, and when they are done.
 */
public interface IUpgradeProgressCallback {
    void setUpgradeCount(int count);

    void onStartUpgrade(int upgradeNumber);

    void onProgressUpdate(int progress);

    void onFinish();
}
