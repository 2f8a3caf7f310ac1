/*
 * Defines data_stats: one row per local_date key, with mobile and wifi download and upload
 * counters that start at zero.
 */
package com.evtavo.hdmeasure.content.contracts;

public class DataStatsContract extends BaseContract {
    public DataStatsContract() {
        super("data_stats",
                "local_date", "TEXT PRIMARY KEY",
                "mobile_dl", "INTEGER DEFAULT 0",
                "mobile_ul", "INTEGER DEFAULT 0",
                "wifi_dl", "INTEGER DEFAULT 0",
                "wifi_ul", "INTEGER DEFAULT 0");
    }
}
