/*
 * Reads upload test settings from a config entry. fromJson casts it to the shared download/upload
 * form, copies duration, ramp-up and size, and replaces {server} in the URL with the test server's
 * address.
 */
package com.evtavo.hdmeasure.settings;

import com.evtavo.hdmeasure.models.Config;

public class UploadSettings extends BaseSettings {
    private int duration;

    private int rampUp;

    private String url;

    private Integer sizeKb;

    public UploadSettings(String testType, Config.AvailableTest availableTest, Config.TestServer testServerSettings) {
        super(testType, availableTest, testServerSettings);
    }

    @Override
    void fromJson(Config.AvailableTest avt, Config.TestServer testServerSettings) {
        Config.AvailableTestDownloadUpload axu = (Config.AvailableTestDownloadUpload) avt;

        this.duration = axu.getDuration();
        this.rampUp = axu.getRampUp();
        // The URL must be present here: unlike the download settings, replace is called without a
        // null check.
        this.url = axu.getUrl();
        // Substitute the test server for the {server} placeholder
        this.url = this.url.replace("{server}", testServerSettings.getServer());

        this.sizeKb = axu.getSizeKb();
    }

    public int getDuration() {
        return duration;
    }

    public int getRampUp() {
        return rampUp;
    }

    public Integer getSizeKb() {
        return sizeKb;
    }

    public String getUrl() {
        return url;
    }
}
