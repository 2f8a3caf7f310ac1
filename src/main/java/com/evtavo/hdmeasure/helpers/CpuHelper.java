/*
 * Reads CPU figures by running shell commands. One method parses the three load averages from
 * "uptime" output, and the other computes a utilisation percentage from the cpu1 frequency files
 * under /sys. Both swallow failures, returning null or -1 respectively.
 */
package com.evtavo.hdmeasure.helpers;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CpuHelper {

    private final static String logTag= CpuHelper.class.getName();

    /**
     * Output lines are joined without separators, so multi-line output becomes one string. On
     * failure, whatever was read so far, possibly nothing, is returned.
     */
    private static String runCommand(String cmd) {
        Process process = null;
        StringBuilder builder = new StringBuilder();
        BufferedReader reader = null;
        try {
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            reader.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return builder.toString();
    }

    public static float[] getCpuUsageStatistic() {
        String tempString = runCommand("uptime");
        // Expects three load averages with one or two decimals after a dot, so "load average:
        // 0.52, 0.48, 0.40" gives {0.52, 0.48, 0.40}; any other format returns null.
        Pattern pattern = Pattern.compile("load average: (\\d+\\.\\d{1,2}), (\\d+\\.\\d{1,2}), (\\d+\\.\\d{1,2})");
        Matcher matcher = pattern.matcher(tempString);
        try {
            if(matcher.find()) {
                return new float[]{
                        Float.parseFloat(matcher.group(1)),
                        Float.parseFloat(matcher.group(2)),
                        Float.parseFloat(matcher.group(3))
                };
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    public static float getCpuUtilisation() {
        float result;
        try {
            // A missing or non-numeric file makes parseInt throw, which returns -1.
            int maxFreq = Integer.parseInt(runCommand("cat /sys/bus/cpu/devices/cpu1/cpufreq/scaling_min_freq"));
            int realMax = Integer.parseInt(runCommand("cat /sys/bus/cpu/devices/cpu1/cpufreq/cpuinfo_max_freq"));
            int curFreq = Integer.parseInt(runCommand("cat /sys/bus/cpu/devices/cpu1/cpufreq/scaling_cur_freq"));
            float totalFreq = realMax - maxFreq;
            // Gives the position of the current frequency between scaling_min_freq and
            // cpuinfo_max_freq as a percentage rounded to two decimals. For example, min 300000,
            // max 1800000 and current 1050000 give 750000/1500000 → 5000 → 50.0.
            float freq = Math.round(((curFreq - maxFreq) / totalFreq)*100f*100f);
            result = freq/100f;
        } catch (Exception e) {
            Log.e(logTag, "could not get cpu freq: " + e.getMessage());
            return -1f;
        }
        return result;
    }

}
