package com.evtavo.hdmeasure.settings;

import com.evtavo.hdmeasure.models.Config;

/**
 * Connectivity settings
 * 
 * <p>This class is used to hold connectivity settings received with the config.</p>
 */
public class ConnectionSettings extends BaseSettings {
    /**
     * Defaults to one run, but fromJson replaces it with the configured repeat count.
     */
    private int repeat = 1;
    private String url;

    public ConnectionSettings(String testType, Config.AvailableTest availableTest, Config.TestServer testServerSettings) {
        super(testType, availableTest, testServerSettings);
    }

    @Override
    void fromJson(Config.AvailableTest avt, Config.TestServer testServerSettings) {
        // The cast assumes this test's config entry is a connectivity test; any other subtype
        // throws ClassCastException.
        Config.AvailableTestConnectivity axc = (Config.AvailableTestConnectivity) avt;

        this.repeat = axc.getRepeat();

        // The configured url must not be null, since replace is called on it.
        this.url = axc.getUrl();
        // Substitute the test server for the {server} placeholder
        this.url = this.url.replace("{server}", testServerSettings.getServer());
    }

    /**
     * Get connectivity test count
     * @return int
     */
    public int getRepeat() {
        return repeat;
    }

    /**
     * Get connectivity test url
     * @return String
     */
    public String getUrl() {
        return url;
    }
}
