/*
 * Builds a JSON summary of today's app usage. It asks UsageStatsManager for daily buckets from
 * local midnight to now and keeps packages that were actually used and are on the configured
 * tracking whitelist, or all packages when the whitelist holds "*". Each kept package name maps to
 * its last-used time and foreground time. It returns null only when the system reports no stats at
 * all; otherwise the object may be empty.
 */
package com.evtavo.hdmeasure.helpers;

import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;

import com.evtavo.hdmeasure.HDMeasure;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.simple.JSONObject;

public class AppUsageHelper {

	private final Context context;

	public AppUsageHelper(Context context) {
		// Holding the application context keeps the helper from pinning a shorter-lived context
		// such as an activity.
		this.context = context.getApplicationContext();
	}

	public JSONObject checkUsage(){
		UsageStatsManager usm = (UsageStatsManager) context
				.getSystemService(Context.USAGE_STATS_SERVICE);

		// Truncating to local midnight makes the query window start at the beginning of today.
		Calendar cal = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
		cal.setTime(new Date());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		Calendar calStop = Calendar.getInstance(); // gets a calendar using the default time zone and locale.
		calStop.setTime(new Date());

		Set<String> whiteList = HDMeasure.getConfig().getTrackingWhitelist();

		List<UsageStats> stats = usm.queryUsageStats(
				UsageStatsManager.INTERVAL_DAILY,
				cal.getTimeInMillis(),
				calStop.getTimeInMillis()
		);

		JSONObject usageMap = null;
		if (stats != null && !stats.isEmpty()) {
			usageMap = new JSONObject();
			for (UsageStats usageStats : stats) {
				// Entries whose last-used time is 0 are skipped.
				if (usageStats.getLastTimeUsed() != 0 && (whiteList.contains(usageStats.getPackageName()) || whiteList.contains("*"))) {
					String pkg = usageStats.getPackageName();
					if(whiteList.contains(usageStats.getPackageName()) || whiteList.contains("*")) {
						JSONObject simpleMap = new JSONObject();
						simpleMap.put("last_used", usageStats.getLastTimeUsed());
						simpleMap.put("fg_time", usageStats.getTotalTimeInForeground());
						// If several buckets report the same package, the later one overwrites the
						// earlier entry.
						usageMap.put(pkg, simpleMap );
					}
				}
			}
		}
		if(usageMap != null) {
			return usageMap;
		} else {
			return null;
		}
	}
}
