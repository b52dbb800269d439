/*
 * Uploads stored analytics events from the app-private file event.txt in batches of at most 50
 * lines, trims the uploaded lines, and reschedules the next pass with an adaptive interval. upload
 * counts the lines, reads the first 50 as JSON and POSTs them as one array. In its finally block
 * it removes the batch when the server accepted it or rejected it as a validation error, then
 * saves the new line count in the intent and reschedules. Trimming writes the remaining lines to a
 * temp file and swaps it in through a backup rename. The limit of 50 in readEvents and
 * removeUploadedEvents must stay equal.
 */
package com.brivelor.cloud.analytics.upload;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.brivelor.cloud.analytics.AnalyticsException;
import com.brivelor.cloud.core.utils.NetUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Locale;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventStore {

    /**
     * Event log with one JSON object per line, in the app's private files directory.
     */
    private static String FILENAME = "event.txt";

    /**
     * Receives the lines kept after a trim, before it replaces event.txt.
     */
    private static String tmpFileName = "tmp-event.txt";

    /**
     * Holds the old event.txt during the swap so it can be restored if the temp rename fails.
     */
    private static String backupFileName = "cp-event.txt";

    public void upload(final Context context, Intent intent)
            throws UploadException, RemoveException {
        HttpResult result = null;
        // The line count the previous pass saved into this intent; it is 0 on the first pass.
        int oldTotalEvents = intent.getIntExtra("totalEventsLast", 0);
        int newTotalEvents = countEvents(context);
        // The previous count was taken after trimming, so this is the number of events appended
        // since then. Example: 30 lines were left last time and 95 are there now, giving 65.
        int eventsAdded = newTotalEvents - oldTotalEvents;

        try {

            JSONArray events = readEvents(context);

            // An empty or missing file sends nothing and leaves result null, so nothing is
            // removed, but the pass still reschedules.
            if (events.length() > 0) {
                String appId = intent.getStringExtra("appId");
                String appKey = intent.getStringExtra("appKey");
                String serverUrl = intent.getStringExtra("serverUrl");
                String sdkClientInfo = intent.getStringExtra("sdkClientInfo");

                String url = NetUtils.buildUrl(serverUrl, "apps",
                        appId, "events");
                HttpPost req = new HttpPost(url);
                req.setHeader("X-Kii-AppID", appId);
                req.setHeader("X-Kii-AppKey", appKey);
                req.setHeader("X-Kii-SDK", sdkClientInfo);
                String body = events.toString();
                Logger.logDebug("EventStore", "request body: " + body);
                StringEntity params = new StringEntity(body, "UTF-8");
                params.setContentType("application/vnd.kii.EventRecordList+json");
                req.setEntity(params);
                result = ApiClient.execute(req);
                if(result != null){
                    // Any status of 300 or more counts as an upload failure; the
                    // AnalyticsException keeps the status and body for the error log.
                    if( result.status >= 300){
                        AnalyticsException ae = new AnalyticsException(
                                "Bad response from server", null,
                                result.status, result.body);
                        throw new UploadException(
                                "Event upload error",
                                ae);
                    }
                }
            }

        } catch (IOException e) {
            throw new UploadException(
                    "Event upload error", e);
        } finally {
            // This runs even while an exception is propagating, so a 400 validation rejection
            // still drops the batch before UploadException reaches the service. If removal throws,
            // RemoveException replaces any pending UploadException, and the two lines after this
            // block do not run.
            if (shouldRemove(result)) {
                try {
                    removeUploadedEvents(context);
                } catch (IOException e) {
                    throw new RemoveException(
                            "Event remove error", e);
                }
            }
            // The count is saved after trimming, so the next pass's difference counts only events
            // appended from now on.
            intent.putExtra("totalEventsLast", countEvents(context));
            // The updated intent, with its new extras, becomes the alarm's PendingIntent.
            scheduleNext(context, intent, eventsAdded);
        }
    }

    /**
     * Removes the batch on any status below 300 or on a 400 validation error. Keeps it when there
     * was no response, as after an IOException or an empty file.
     */
    private boolean shouldRemove(HttpResult result) {
    	if( result == null ){
    		return false;
    	}
    	
		boolean accepted = result.status < 300;
		boolean validationFailure = isValidationError(result);
		
        if (!accepted && !validationFailure) {
            return false;
        }
        return true;
    }
    /**
     * True only for status 400 with a Content-Type that starts with the event-validation media
     * type, compared case-insensitively. Example:
     * "application/vnd.kii.EventValidationException+json; charset=utf-8" matches.
     */
    private boolean isValidationError(HttpResult result) {
        if (result.status != 400) {
            return false;
        }
        if (TextUtils.isEmpty(result.contentType)) {
            return false;
        }
        // Locale.ENGLISH keeps lowercasing independent of the device locale, so the prefix match
        // stays stable.
        String ct = result.contentType.toLowerCase(Locale.ENGLISH);
        if (ct.startsWith("application/vnd.kii.eventvalidationexception+json")) {
            return true;
        }
        return false;
    }

    /**
     * Reads up to 50 lines and stamps each parsed object with _uploadedAt set to the current time.
     * Malformed lines are skipped but still count toward the 50, so they are trimmed along with
     * the batch. A missing file yields an empty array.
     */
    private JSONArray readEvents(final Context context) throws IOException {
        JSONArray array = new JSONArray();
        BufferedReader reader = null;
        try {
            FileInputStream fis = context.openFileInput(FILENAME);
            reader = new BufferedReader(new InputStreamReader(fis));
            int lineNumber = 0;
            while (lineNumber < 50) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                try {
                    JSONObject json = new JSONObject(line);
                    long uploadedAt = System.currentTimeMillis();
                    json.put("_uploadedAt", uploadedAt);
                    array.put(json);
                } catch (JSONException exception) {
                }
                ++lineNumber;
            }
            reader.close();
        } catch (FileNotFoundException e) {
            Logger.logWarn("EventStore", "Event file has not found");
            if (reader != null) {
                reader.close();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return array;
    }

    /**
     * Copies every line after the first 50 into the temp file, then swaps it in. Example: 120
     * lines leave 70, and 30 lines leave an empty file.
     */
    private void removeUploadedEvents(final Context context) throws IOException {
        BufferedReader reader = null;
        BufferedWriter writer = null;
        try {
            FileInputStream fis = context.openFileInput(FILENAME);
            reader = new BufferedReader(new InputStreamReader(fis));
            int lineNumber = 0;
            // MODE_PRIVATE without append truncates any temp file left over from an earlier pass.
            FileOutputStream fos = context.openFileOutput(EventStore.tmpFileName,
                    Context.MODE_PRIVATE);
            writer = new BufferedWriter(new OutputStreamWriter(fos));
            while (true) {
                String n = reader.readLine();
                if (n == null) {
                    break;
                }
                lineNumber++;
                if (lineNumber <= 50) {
                    continue;
                }
                writer.write(n);
                writer.newLine();
            }
        } finally {
            if (reader != null) {
                reader.close();
            }
            if (writer != null) {
                writer.close();
            }
        }
        // Runs only after both streams are closed, so the temp file is fully written before the
        // rename.
        replaceEventFile(context);

    }

    /**
     * Moves event.txt to the backup name, then moves the temp file into place. If that second
     * rename fails, the backup is moved back. The backup is deleted once the swap or the restore
     * succeeds.
     */
    private void replaceEventFile(final Context context) throws IOException {
        File file = new File(context.getFilesDir(), EventStore.FILENAME);
        File copiedFile = new File(context.getFilesDir(), EventStore.backupFileName);
        renameFile(file, copiedFile);

        // TODO: If the execution is aborted here (KillProcess), file will be
        // lost.
        File tmpFile = new File(context.getFilesDir(), EventStore.tmpFileName);
        try {
            renameFile(tmpFile, file);
        } catch (IOException e) {
            Logger.logWarn("EventStore", "Rename "
                    + "tmp to original fails, restore from backup");
            renameFile(copiedFile, file);
        }
        deleteFile(context, copiedFile);
    }

    private void renameFile(File src, File dest) throws IOException {
        if (!src.renameTo(dest)) {
            throw new IOException("fail to rename file " + src.getAbsolutePath());
        }
    }

    /**
     * A missing file is not an error. context.deleteFile takes the bare name inside the app's
     * files directory, matching how these File paths were built.
     */
    private void deleteFile(final Context context, File file)
            throws IOException {
        if (file.exists()) {
            if (!context.deleteFile(file.getName())) {
                throw new IOException("fail to delete file " + file.getName());
            }
        }
    }

    /**
     * Counts every line in event.txt, including blank or malformed ones, and returns 0 when the
     * file is missing or a read fails.
     */
    private int countEvents(final Context context) {
        BufferedReader reader = null;
        int ln = 0;
        try {
            FileInputStream fis = context.openFileInput(FILENAME);
            reader = new BufferedReader(new InputStreamReader(fis));
            String line = null;
            while ((line = reader.readLine()) != null) {
                ln++;
            }
        } catch (IOException e) {
            // unreadable file counts as empty
            return 0;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return ln;
    }

    private void scheduleNext(final Context context, Intent intent, int eventsAdded) {
        // One hour is the starting interval when the intent has no intervalLast yet.
        long intervalMs = 3600000;
        long lastInterval = intent.getLongExtra("intervalLast",
                intervalMs);
        long interval = computeInterval(context, lastInterval, eventsAdded);
        Logger.logDebug("EventStore",
                "Event Added :" + eventsAdded + "Interval is :"
                        + interval);

        // A configured upload_interval of 0 turns rescheduling off; -1 (unset) or any other value
        // keeps it. The computed interval is used, not the configured one.
        if (ConfigReader.getUploadInterval(context) != 0) {
            // Stored in the intent so the next pass adapts from this value.
            intent.putExtra("intervalLast", interval);
            scheduleAlarm(context, intent, interval);
        }
    }

    /**
     * Adapts the upload period to the flow of events: 50 or more new events halve it, fewer than
     * 40 double it, and 40 to 49 keep it. The result is then clamped to 5–60 minutes. Example:
     * last 3,600,000 ms with 60 added gives 1,800,000. Last 400,000 ms with 60 added gives
     * 200,000, which is raised to 300,000.
     */
    private long computeInterval(final Context context, long last, int eventsAdded) {
        long min = 5 * 60 * 1000;
        long max = 60 * 60 * 1000;

        long interval = last;
        if (eventsAdded >= 50) {
            interval /= 2;
        } else if (eventsAdded < 40) {
            interval *= 2;
        }

        if (interval > max) {
            interval = max;
        } else if (interval < min) {
            interval = min;
        }
        return interval;
    }

    /**
     * The first alarm fires one interval from now. Reusing request code 0 with FLAG_UPDATE_CURRENT
     * replaces the earlier alarm for this service intent, along with its extras.
     */
    private static void scheduleAlarm(final Context context, Intent intent,
            long interval) {
        Logger.logDebug("EventStore",
                "Starting alarmmanager with repeatTime :"
                        + interval);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        mgr.setInexactRepeating(AlarmManager.RTC,
            System.currentTimeMillis() + interval, interval, pendingIntent);
    }

    /**
     * Inner, non-static class, so it can only be created through an EventStore instance; its cause
     * is an IOException or an AnalyticsException.
     */
    public class UploadException extends Exception {
		public UploadException(String message, Throwable cause) {
			super(message, cause);
		}
	}

    /**
     * Signals that the uploaded batch could not be trimmed from the event file.
     */
    public class RemoveException extends Exception {
		public RemoveException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
