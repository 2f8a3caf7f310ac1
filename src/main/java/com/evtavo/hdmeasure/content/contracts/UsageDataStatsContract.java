/*
 * Defines the usage_data_stats table, which has only an autoincrement _id column.
 */
package com.evtavo.hdmeasure.content.contracts;

public class UsageDataStatsContract extends BaseContract {
    public UsageDataStatsContract() {
        super("usage_data_stats", "_id", "INTEGER PRIMARY KEY AUTOINCREMENT");
    }
}
