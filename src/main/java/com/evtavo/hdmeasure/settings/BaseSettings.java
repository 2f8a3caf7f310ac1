package com.evtavo.hdmeasure.settings;

import com.evtavo.hdmeasure.models.Config;

/**
 * A test's settings, read from the config's entry for that test on the given test server.
 */
public abstract class BaseSettings {
    private final String testType;

    protected BaseSettings(String testType, Config.AvailableTest availableTest, Config.TestServer testServerSettings) {
        this.testType = testType;
        fromJson(availableTest, testServerSettings);
    }

    abstract void fromJson(Config.AvailableTest availableTest, Config.TestServer testServerSettings);

    public String getTestType() {
        return testType;
    }
}
