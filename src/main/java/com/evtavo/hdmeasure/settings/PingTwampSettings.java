/*
 * Holds TWAMP ping settings: count, host list and interval. fromJson copies them from the app-wide
 * config returned by HDMeasure.getConfig() and reads neither of its own arguments.
 */
package com.evtavo.hdmeasure.settings;

import com.evtavo.hdmeasure.HDMeasure;
import com.evtavo.hdmeasure.models.Config;

import java.util.List;

public class PingTwampSettings extends BaseSettings {
    private int count;
    private List<Config.TwampSettings.Host> hosts;
    private double interval;

    public PingTwampSettings() {
        // Both the test entry and the server are passed as null, since fromJson here uses neither.
        super("ping_twamp", null, null);
    }

    @Override
    void fromJson(Config.AvailableTest avt, Config.TestServer testServerSettings) {
        Config.TwampSettings twampSettings = HDMeasure.getConfig().getTwampSettings();

        this.count = twampSettings.getCount();
        this.hosts = twampSettings.getHosts();
        this.interval = twampSettings.getInterval();
    }

    public int getCount() {
        return count;
    }

    public List<Config.TwampSettings.Host> getHosts() {
        return hosts;
    }

    public double getInterval() {
        return interval;
    }
}
