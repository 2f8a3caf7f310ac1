/*
 * Reads ping test settings from a parsed config entry. fromJson casts the generic test entry to
 * the ping form, copies its repeat count and URL, and replaces the {server} placeholder with the
 * chosen test server's address.
 */
package com.evtavo.hdmeasure.settings;

import com.evtavo.hdmeasure.models.Config;

public class PingSettings extends BaseSettings {
    private int repeat;
    public String url;

    public PingSettings(String testType, Config.AvailableTest availableTest, Config.TestServer testServerSettings) {
        super(testType, availableTest, testServerSettings);
    }

    @Override
    void fromJson(Config.AvailableTest avt, Config.TestServer testServerSettings) {
        // The entry passed in must be a ping entry for this cast to succeed, and its URL must be
        // present because replace is called on it directly.
        Config.AvailableTestPing axp = (Config.AvailableTestPing) avt;
        this.repeat = axp.getRepeat();
        this.url = axp.getUrl();
        // Substitute the test server for the {server} placeholder
        this.url = this.url.replace("{server}", testServerSettings.getServer());
    }

    public int getRepeat() {
        return repeat;
    }

    public String getUrl() {
        return url;
    }
}
