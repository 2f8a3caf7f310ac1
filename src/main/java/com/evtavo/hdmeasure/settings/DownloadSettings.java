package com.evtavo.hdmeasure.settings;

import com.evtavo.hdmeasure.models.Config;

import java.util.List;

public class DownloadSettings extends BaseSettings {
    private int duration;

    private String url;

    private int samplesInterval;

    private int slowPctCut;

    private int fastPctCut;

    public DownloadSettings(String testType, Config.AvailableTest availableTest, Config.TestServer testServerSettings) {
        super(testType, availableTest, testServerSettings);
    }
    /**
     * Keeps a running share of the total weight and returns the first entry for which a single
     * random draw falls below it. For example, weights 1 and 3 give shares 0.25, then 1.0. Once
     * the share reaches 1 the draw always succeeds. An empty list throws on get(0).
     */
    private String getUrlForWeight(List<Config.DownloadUrls> urls) {
        float totalWeight = 0;
        float percent = 0;
        for (Config.DownloadUrls entry: urls
        ) {
            totalWeight += entry.getWeight();
        }


        double randomValue = Math.random();
        for (Config.DownloadUrls entry: urls) {
            percent += entry.getWeight() / totalWeight;
            if (randomValue < percent) {
                return entry.getUrl();
            }
        }

        return urls.get(0).getUrl();
    }


    @Override
    void fromJson(Config.AvailableTest avt, Config.TestServer testServerSettings) {
        Config.AvailableTestDownloadUpload axd = (Config.AvailableTestDownloadUpload) avt;

        this.duration = axd.getDuration();



        // The single url is set first so it applies when no weighted list is given; a weighted
        // list replaces it.
        this.url = axd.getUrl();
        // Substitute the test server for the {server} placeholder
        if (this.url != null) this.url = this.url.replace("{server}", testServerSettings.getServer());

        if (axd.getUrls() != null) {
            this.url = getUrlForWeight(axd.getUrls());
            // Substitute the test server for the {server} placeholder
            this.url = this.url.replace("{server}", testServerSettings.getServer());
        }

        this.samplesInterval = axd.getSamplesInterval();

        // -1 in the config means unset. The slow cut then defaults to 50 and the fast cut to 0.
        if (axd.getSlowPctCut() != -1) {
            this.slowPctCut = axd.getSlowPctCut();
        } else {
            this.slowPctCut = 50;
        }

        if (axd.getFastPctCut() != -1) {
            this.fastPctCut = axd.getFastPctCut();
        } else {
            this.fastPctCut = 0;
        }
    }

    public int getDuration() {
        return duration;
    }

    public int getFastPctCut() {
        return fastPctCut;
    }

    public int getSamplesInterval() {
        return samplesInterval;
    }

    public int getSlowPctCut() {
        return slowPctCut;
    }

    public String getUrl() {
        return url;
    }
}
