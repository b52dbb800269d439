/*
 * Raises temperature and battery alerts with sound, vibration and modal dialogs, or with a system
 * notification, and tracks per login which accounts are currently alerting. checkTemperatureAlert
 * and checkMonitorAlert test readings against thresholds, mark the account in alertedUsers or
 * alertedMonitorUsers, and hand off to showTempAlert or postNotification; while an account is
 * marked, later calls only decide whether it stays marked. One MediaPlayer is shared by every
 * sound path: it is prepared in the constructor or by initMediaPlayer, looped by playRepeated, and
 * released and nulled when a dialog is dismissed, so the next alert builds a new one.
 */
package com.ixmeria.temppal.service;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.model.MonitorKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.model.realm_model.RealmTemperatureData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

public class TemperatureAlertManager {
    /**
     * Vibrator patterns are an initial delay followed by alternating on and off times in
     * milliseconds: start at once, buzz 100 ms, pause 1000 ms; the long pattern repeats that pair
     * four times.
     */
    private static final long[] vibratePattern = new long[]{0, 100, 1000};
    private static final long[] longVibratePattern = new long[]{0, 100, 1000, 100, 1000, 100, 1000, 100, 1000};
    private final Context appContext;

    /**
     * Login name to whether that account is currently alerting; a missing entry means the login
     * has not been checked yet.
     */
    private LinkedHashMap<String, Boolean> alertedUsers = new LinkedHashMap<>();
    private LinkedHashMap<String, Boolean> alertedMonitorUsers = new LinkedHashMap<>();

    /**
     * True from showTempAlert until its dialog's OK button; while set, the shouldAlert checks keep
     * every marked account marked.
     */
    private boolean alertShowing = false;
    /**
     * warningShowing and lowBatteryAlerting make showWarning and showLowBatteryAlert return at
     * once while their own dialog is open.
     */
    private boolean warningShowing = false;
    private boolean lowBatteryAlerting = false;

    private Uri ringtoneUri;
    private Vibrator vibrator;
    private MediaPlayer mediaPlayer;

    public TemperatureAlertManager(final Context context) {
        appContext = context;

        // The permission request completes asynchronously, so ringtoneUri and mediaPlayer stay
        // null until it is granted, and remain null if it is refused; the vibrator below is set
        // right away either way.
        com.tbruyelle.rxpermissions.RxPermissions.getInstance(context)
                .request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                )
                .subscribe(new rx.functions.Action1<Boolean>() {
                    @Override
                    public void call(Boolean granted) {
                        if (granted) {
                            ringtoneUri = RingtoneManager.getActualDefaultRingtoneUri(appContext, RingtoneManager.TYPE_NOTIFICATION);

                            // With no default notification sound configured, the first
                            // notification ringtone in the RingtoneManager list is used:
                            // moveToNext puts the cursor on its first row.
                            if (ringtoneUri == null) {
                                RingtoneManager ringtoneManager = new RingtoneManager(appContext);
                                ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
                                ringtoneManager.getCursor().moveToNext();
                                ringtoneUri = ringtoneManager.getRingtoneUri(ringtoneManager.getCursor().getPosition());
                            }

                            mediaPlayer = new MediaPlayer();
                            try {
                                mediaPlayer.setDataSource(appContext, ringtoneUri);
                                mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .build());
                                mediaPlayer.prepare();
                            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });

        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Returns true only when a new high or low alert was raised for this reading; while the
     * account is already marked, it returns false and only updates the mark.
     */
    public boolean checkTemperatureAlert(Context context, final RealmKiiUser currentUser, final RealmTemperatureData tempData) {
        boolean appInForeground = isAppInForeground(appContext);
        // The flag named appInForeground is true when isAppInForeground sees another package on
        // top (M and later) or this package at background importance (earlier); with that flag
        // false and no current activity there is nowhere to show a dialog.
        if (((MyApp) appContext).getCurrentActivity() == null && !appInForeground) return false;

        // only show alert dialog in current activity
        if (!appInForeground) {
            // When the flag is false, only the caller that is the current activity may raise the
            // dialog.
            if (!((MyApp) appContext).getCurrentActivity().equals(context)) return false;
        }

        // Seeds the entry with false so that unboxing the Boolean in the next check never meets
        // null.
        if (alertedUsers.get(currentUser.getLoginName()) == null) {
            alertedUsers.put(currentUser.getLoginName(), false);
        }

        // check if this account is alerting, if true then check if alert should stop
        if (alertedUsers.get(currentUser.getLoginName())) {
            // The stored value is whether alerting should continue, so the mark clears once the
            // reading is back within limits and no dialog is open: with a high limit of 30, a
            // reading of 31 keeps it, and 29 clears it so the next call can alert again.
            Boolean stopAlert = shouldAlertTemp(tempData.getTempInCentigrade(), currentUser);
            alertedUsers.put(currentUser.getLoginName(), stopAlert);
            return false;
        }

        boolean isHigh = false;
        boolean isLow = false;

        // High and low are checked independently, each only when that alert is enabled for the
        // account.
        if (currentUser.isHighTempAlertEnable()) {
            isHigh = checkHighTemp(currentUser, tempData, appInForeground);
        }

        if (currentUser.isLowTempAlertEnable()) {
            isLow = checkLowTemp(currentUser, tempData, appInForeground);
        }

        return isHigh || isLow;
    }

    /**
     * Same flow as checkTemperatureAlert, but the thresholds and reading come from the monitored
     * account and the mark lives in alertedMonitorUsers, while vibration and sound follow the
     * current user's settings.
     */
    public boolean checkMonitorAlert(Context context, final RealmKiiUser currentUser, final MonitorKiiUser monitorKiiUser) {
        boolean appInForeground = isAppInForeground(appContext);
        if (((MyApp) appContext).getCurrentActivity() == null && !appInForeground) return false;

        // only show alert dialog in current activity
        if (!appInForeground) {
            if (!((MyApp) appContext).getCurrentActivity().equals(context)) return false;
        }

        if (alertedMonitorUsers.get(monitorKiiUser.getLoginName()) == null) {
            alertedMonitorUsers.put(monitorKiiUser.getLoginName(), false);
        }

        // check if this account is alerting, if true then check if alert should stop
        if (alertedMonitorUsers.get(monitorKiiUser.getLoginName())) {
            // Re-evaluates with the monitored account's own latest temperature rather than a
            // separate reading.
            Boolean stopAlert = shouldAlertMonitor(monitorKiiUser.getTemperature(), monitorKiiUser);
            alertedMonitorUsers.put(monitorKiiUser.getLoginName(), stopAlert);
            return false;
        }

        boolean isHigh = false;
        boolean isLow = false;

        if (monitorKiiUser.isHighAlertEnable()) {
            isHigh = checkMonitorHigh(currentUser, monitorKiiUser, appInForeground);
        }

        if (monitorKiiUser.isLowAlertEnable()) {
            isLow = checkMonitorLow(currentUser, monitorKiiUser, appInForeground);
        }

        return isHigh || isLow;
    }

    /**
     * A null uri keeps the current ringtone; a missing player is built from scratch, while an
     * existing one is reset so it can take a new data source and be prepared again.
     */
    public void setRingtone(Context context, Uri uri) {
        if (uri != null) {
            //set custom ringtone
            ringtoneUri = uri;
        }

        if (mediaPlayer == null){
            //init media player
            initMediaPlayer();
        } else {
            mediaPlayer.reset();
            try {
                mediaPlayer.setDataSource(context, ringtoneUri);
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The sound plays once plus times more (see playRepeated); times of 0 gives one short
     * vibration, and any other value gives the long four-buzz pattern, played once.
     */
    public void showLowBatteryAlert(Context context, String message, int times) {
        if (lowBatteryAlerting) return;
        playRepeated(times);
        if (mediaPlayer != null) mediaPlayer.start();
        vibrator.vibrate(times == 0 ? vibratePattern : longVibratePattern, -1);
        // Set after the sound and vibration start, so a second call returns at once until OK is
        // pressed.
        lowBatteryAlerting = true;

        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(appContext.getString(R.string.LOW_BATTER_DIALOG_INFO))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(appContext.getString(R.string.LOW_BATTER_DIALOG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Releasing and nulling the player means the next alert's playRepeated
                        // rebuilds it through initMediaPlayer.
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }

                        vibrator.cancel();
                        lowBatteryAlerting = false;
                    }
                })
                .show();
    }

    public void showWarning(Context context, RealmKiiUser warnedUser, String message) {
        if (warningShowing) return;
        String warningMessage = warnedUser.getDisplayName() + " : " + message;
        // -1 makes the sound loop and repeat index 0 makes vibration restart endlessly; both stop
        // only on OK.
        playRepeated(-1);
        if (mediaPlayer != null) mediaPlayer.start();
        vibrator.vibrate(vibratePattern, 0);
        warningShowing = true;

        new android.support.v7.app.AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.SETTINGPREFSFRAGMENT_WARNING))
                .setMessage(warningMessage)
                .setCancelable(false)
                .setPositiveButton(context.getString(R.string.ALERT_DIALOG_OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                            mediaPlayer.release();
                            mediaPlayer = null;
                        }
                        vibrator.cancel();
                        warningShowing = false;
                    }
                })
                .show();
    }

    /**
     * Frees the shared player; the next alert recreates it on demand.
     */
    public void release(){
        if (mediaPlayer != null){
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * Builds the shared player from the current ringtoneUri; on any failure it releases and nulls
     * it, so callers' null checks simply skip the sound.
     */
    private void initMediaPlayer() {
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(appContext, ringtoneUri);
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build());
            mediaPlayer.prepare();
        } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e) {
            e.printStackTrace();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private boolean checkHighTemp(final RealmKiiUser currentUser, final RealmTemperatureData tempData, boolean appInForeground) {
        String info;
        // Strictly above the limit: with a limit of 37.5, a reading of 37.5 does not alert and
        // 37.6 does.
        if (currentUser.getHighTempInCentigrade() < tempData.getTempInCentigrade()) {
            // The reading is formatted with two decimals in the default locale, so 37.6 appears as
            // " - 37.60", with that locale's decimal separator.
            info = currentUser.getDisplayName() + appContext.getString(R.string.ALERT_MANAGER_HIGH_TEMP_ALERT) + String.format(Locale.getDefault(), " - %.2f", tempData.getTempInCentigrade()) + appContext.getString(R.string.GLOBAL_CELSIUS_UNIT);
            if (appInForeground) {
                // With the flag true a system notification is posted; otherwise the in-app dialog
                // with sound and vibration is used.
                postNotification(info);
            } else {
                showTempAlert(info, currentUser.isVibrateEnable(), currentUser.isSoundEnable());
            }
            // Marks the account so that later calls only check whether the alert should continue
            // instead of raising it again.
            alertedUsers.put(currentUser.getLoginName(), true);
            return true;
        }
        return false;
    }

    private boolean checkLowTemp(final RealmKiiUser currentUser, final RealmTemperatureData tempData, boolean appInForeground) {
        // The message is built before the check and is used only when the reading is strictly
        // below the low limit.
        String info = currentUser.getDisplayName() + appContext.getString(R.string.ALERT_MANAGER_LOW_TEMP_ALERT) + String.format(Locale.getDefault(), " - %.2f", tempData.getTempInCentigrade()) + appContext.getString(R.string.GLOBAL_CELSIUS_UNIT);
        if (tempData.getTempInCentigrade() < currentUser.getLowTempInCentigrade()) {
            if (appInForeground) {
                postNotification(info);
            } else {
                showTempAlert(info, currentUser.isVibrateEnable(), currentUser.isSoundEnable());
            }

            alertedUsers.put(currentUser.getLoginName(), true);
            return true;
        }

        return false;
    }

    private void showTempAlert(String info, boolean vibrate, final boolean sound) {
        // alertShowing is cleared only from this dialog's OK handler; until then every marked
        // account stays marked.
        alertShowing = true;

        if (sound) {
            playRepeated(-1);
            if (mediaPlayer != null) mediaPlayer.start();
        }

        if (vibrate) {
            vibrator.vibrate(vibratePattern, 0);
        }

        // The dialog is attached to the app's current activity rather than appContext, and is
        // skipped when there is none.
        final Context currentContext = ((MyApp) appContext).getCurrentActivity();
        if (currentContext != null) {
            new android.support.v7.app.AlertDialog.Builder(currentContext)
                    .setTitle(appContext.getString(R.string.ALERT_MANAGER_SHOW_TEMP_ALERT_INFO))
                    .setMessage(info)
                    .setPositiveButton(appContext.getString(R.string.ALERT_MANAGER_SHOW_TEMP_ALERT_OK), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The player is released only if this alert started the sound, but
                            // vibration is always cancelled.
                            if (sound) {
                                if (mediaPlayer != null) {
                                    mediaPlayer.pause();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            }

                            vibrator.cancel();
                            alertShowing = false;
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    /**
     * Installs a new completion listener with its own counter and does not start playback itself;
     * callers call start. With times 2, completions restart the sound twice, so it plays three
     * times; -1 restarts it on every completion.
     */
    private void playRepeated(final int times) {
        if (mediaPlayer == null){
            initMediaPlayer();
        }
        // initMediaPlayer may have failed and nulled the player, in which case there is nothing to
        // loop.
        if (mediaPlayer == null) return;
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            int playCount = 0;

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (times == -1) {
                    mp.start();
                } else {
                    if (playCount < times) {
                        mp.start();
                        playCount++;
                    }
                }
            }
        });
    }

    private void postNotification(String info) {
        Intent intent = new Intent(appContext, ReaderAccountDashboardActivity.class);
        // Tapping the notification brings up the dashboard, clearing the activities above it, with
        // the alert text as an extra.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("INTENT_TEMP_ALERT", info);

        // Request code 0 with FLAG_ONE_SHOT makes the pending intent usable once.
        PendingIntent pendingIntent = PendingIntent.getActivity(appContext,
                0, intent, PendingIntent.FLAG_ONE_SHOT);

        // This local uri is the system default notification sound and hides the field, so a custom
        // ringtone set through setRingtone is not used here.
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Priority 1 is NotificationCompat's high priority, and auto-cancel removes the
        // notification when it is tapped.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "temp_pal_channel_id_alert")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Temp Pal")
                .setContentText(info)
                .setAutoCancel(true)
                .setSound(ringtoneUri)
                .setPriority(1)
                .setContentIntent(pendingIntent);

        final NotificationManager notificationManager =
                (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null) {
            // Notification id 0 is reused, so each new alert replaces the previous one instead of
            // stacking.
            notificationManager.notify(0, notificationBuilder.build());
        }

        PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null){
            // SCREEN_BRIGHT_WAKE_LOCK is the level; ACQUIRE_CAUSES_WAKEUP turns the screen on when
            // acquired, and ON_AFTER_RELEASE keeps it lit briefly after release. The 3000 ms
            // timeout is only an upper bound, because the lock is released right after acquiring.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "temp_pal:sleep_lock");
            wakeLock.acquire(3000);

            // release is called only while the lock is held, since releasing an unheld
            // reference-counted wake lock throws.
            if(wakeLock.isHeld()){
                wakeLock.release();
            }
        }
    }

    /**
     * Returns true when alerting should continue, and always true while an alert dialog is open.
     * The alert continues while the temperature is beyond any enabled limit.
     */
    private boolean shouldAlertTemp(double tempInC, RealmKiiUser currentUser) {
        if (alertShowing) {
            return true;
        }

        // Strict comparisons, matching checkHighTemp and checkLowTemp: a reading equal to a limit
        // counts as within range.
        boolean high = currentUser.isHighTempAlertEnable() && currentUser.getHighTempInCentigrade() < tempInC;
        boolean low = currentUser.isLowTempAlertEnable() && tempInC < currentUser.getLowTempInCentigrade();
        return high || low;
    }

    private boolean isAppInForeground(Context context) {
        // The result stays false unless a check below sets it.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean isInForeground = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only the topmost task is requested, and the flag is true when its top activity
            // belongs to another package.
            List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
            isInForeground = !taskList.isEmpty() && !taskList.get(0).topActivity.getPackageName().equals(context.getPackageName());
        } else {
            // before M, look for this package among processes at background importance
            try {
                // Blocks the calling thread for 1.5 s before sampling the process list.
                Thread.sleep(1500);

                List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
                for (ActivityManager.RunningAppProcessInfo process : appProcesses) {
                    // Only processes at background importance count; the flag is set when this
                    // package appears in one of their package lists.
                    if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                        for (String processName : process.pkgList) {
                            if (processName.equals(context.getPackageName())) {
                                isInForeground = true;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, leaves the result at whatever was
                // found so far.
                e.printStackTrace();
            }
        }

        return isInForeground;
    }

    /**
     * Same rule as shouldAlertTemp, using the monitored account's own thresholds and alert
     * switches.
     */
    private boolean shouldAlertMonitor(double tempInC, MonitorKiiUser currentUser) {
        if (alertShowing) {
            return true;
        }

        boolean high = currentUser.isHighAlertEnable() && currentUser.getHighTemp() < tempInC;
        boolean low = currentUser.isLowAlertEnable() && tempInC < currentUser.getLowTemp();
        return high || low;
    }

    private boolean checkMonitorHigh(RealmKiiUser currentUser, MonitorKiiUser monitorKiiUser, boolean appInForeground) {
        String info;
        if (monitorKiiUser.getHighTemp() < monitorKiiUser.getTemperature()) {
            info = monitorKiiUser.getDisplayName() + appContext.getString(R.string.ALERT_MANAGER_HIGH_TEMP_ALERT) + String.format(Locale.getDefault(), " - %.2f", monitorKiiUser.getTemperature()) + appContext.getString(R.string.GLOBAL_CELSIUS_UNIT);
            // Unlike checkHighTemp, no notification is posted when the flag is true; the account
            // is still marked and true is returned.
            if (!appInForeground) {
                showTempAlert(info, currentUser.isVibrateEnable(), currentUser.isSoundEnable());
            }
            alertedMonitorUsers.put(monitorKiiUser.getLoginName(), true);
            return true;
        }
        return false;
    }

    private boolean checkMonitorLow(RealmKiiUser currentUser, MonitorKiiUser monitorKiiUser, boolean appInForeground) {
        // Built ahead of the check; used only for a dialog when the reading is strictly below the
        // low limit and the flag is false.
        String info = monitorKiiUser.getDisplayName() + appContext.getString(R.string.ALERT_MANAGER_LOW_TEMP_ALERT) + String.format(Locale.getDefault(), " - %.2f", monitorKiiUser.getTemperature()) + appContext.getString(R.string.GLOBAL_CELSIUS_UNIT);
        if (monitorKiiUser.getTemperature() < monitorKiiUser.getLowTemp()) {
            if (!appInForeground) {
                showTempAlert(info, currentUser.isVibrateEnable(), currentUser.isSoundEnable());
            }

            // Marked even when nothing was shown, so later calls only re-check whether the alert
            // should continue.
            alertedMonitorUsers.put(monitorKiiUser.getLoginName(), true);
            return true;
        }

        return false;
    }
}
