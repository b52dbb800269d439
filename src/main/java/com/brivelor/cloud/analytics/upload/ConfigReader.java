/*
 * Reads the upload interval from the app-private file analytics_config.js. It expects one JSON
 * object per line and takes upload_interval from the first line that has that key.
 */
package com.brivelor.cloud.analytics.upload;

import android.content.Context;

import com.brivelor.cloud.core.utils.NetUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigReader {
    public static long getUploadInterval(final Context context){
        String fileName = "analytics_config.js";
        BufferedReader reader = null;
        // -1 is returned when the file is missing or unreadable, when a line is malformed, or when
        // the key is absent; callers treat it as unset, while a 0 in the file turns off repeating
        // alarms.
        long interval = -1;
        try {
            FileInputStream fis = context.openFileInput(fileName);
            reader = new BufferedReader(new InputStreamReader(fis));
            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    //All config line read, not found
                    break;
                }
                // A line that is not JSON throws JSONException and ends the scan, so later lines
                // are never tried.
                JSONObject json = new JSONObject(line);
                if( json.has("upload_interval")) {
                    interval = json.getLong("upload_interval");
                    break;
                }
            }
        } catch (JSONException exception) {
        }catch (IOException exception) {
        }finally {
            NetUtils.closeQuietly(reader);
        }
        return interval;
    }
}
