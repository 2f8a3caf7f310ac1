/*
 * Debug utilities. One collects this process's lines from the device log; the other saves a JSON
 * string of preferences as a timestamped file in an EvtaVo folder on external storage.
 */
package com.evtavo.hdmeasure.helpers;

import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Date;

public class DebugHelper {
    private static final String logTag = DebugHelper.class.getSimpleName();

    public static StringBuilder readLogs() {
        int pid = android.os.Process.myPid();
        StringBuilder processedLog = new StringBuilder();
        try {
            String filter = Integer.toString(pid);
            // "-d" dumps the current log and exits instead of following it, so the read loop ends.
            String command[] = {"logcat", "-d", "-v", "threadtime"};
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    // The filter is a plain substring test on the pid, so any line containing
                    // those digits anywhere, such as a longer pid or a number in a message, is
                    // kept too.
                    if (line.contains(filter)) {
                        processedLog.append(line);
                        processedLog.append('\n');
                    }
                }
            } finally {
                // Nested finally blocks make sure the process is destroyed even if closing the
                // reader throws.
                try {
                    br.close();
                } finally {
                    process.destroy();
                }
            }
        } catch (IOException e) {
            // On failure the log gathered so far, possibly empty, is returned.
            Log.e(logTag, "getLog failed", e);
        }
        return processedLog;
    }

    public static String writePreferencesToJson(String jsonString) {
        // File names carry the time to the second, so two exports within the same second target
        // the same file.
        String timestamp = DateFormat.format("yyyyMMdd_HHmmss", new Date()).toString();
        boolean didWrite = false;
        String fileLocation = null;
        File file;
        File sd = Environment.getExternalStorageDirectory();
        // Returns null when storage isn't writable, the folder can't be created, or an IOException
        // occurs while creating or writing the file.
        if (sd.canWrite()) {
            File dir = new File(sd + "/EvtaVo");
            boolean result = true;
            if (!dir.exists()) {
                result = dir.mkdir();
            }
            if (result) {
                String filename = "EvtaVo/preferences_" + timestamp + ".json";
                try {
                    file = new File(sd, filename);
                    // createNewFile returns false for an existing file, yet the existence check
                    // below still lets the write proceed and overwrite it.
                    file.createNewFile();
                    // write only if the file could be created
                    if (file.exists()) {
                        FileOutputStream f = new FileOutputStream(file);
                        try {
                            OutputStreamWriter myOutWriter = new OutputStreamWriter(f);
                            myOutWriter.write(jsonString);
                            myOutWriter.flush();
                            myOutWriter.close();
                            didWrite = true;
                        } finally {
                            f.close();
                        }
                    }
                    // The absolute path is returned after a successful write, and the relative
                    // name if the file never came to exist.
                    if (didWrite) {
                        fileLocation = file.getAbsolutePath();
                    } else {
                        fileLocation = filename;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        }
        return fileLocation;
    }
}
