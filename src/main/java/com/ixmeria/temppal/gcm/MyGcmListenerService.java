/*
 * Handles incoming push messages. It reads an alert text and an action, taken either from a JSON
 * TempPalData payload or from plain bundle keys. On the main thread it then either posts the data
 * to RxEventBus or alerts the user. The alert becomes a system notification when no activity is
 * current, and a dialog over that activity otherwise.
 */
package com.ixmeria.temppal.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.ixmeria.temppal.MyApp;
import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a1_reader_account_dashboard.ReaderAccountDashboardActivity;
import com.ixmeria.temppal.event.RxEventBus;
import com.ixmeria.temppal.event.TimestampedData;
import com.ixmeria.temppal.model.TempPalData;

public class MyGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        System.out.println(">>>>onMessReceived ");
        // Null when the bundle has no alertBody; it is still passed on as the notification or
        // dialog text.
        String message = data.getString("alertBody");
        // Gson returns null for null input, so tempPalData is null whenever the TempPalData key is
        // absent.
        TempPalData tempPalData = new
                Gson().fromJson(data.getString("TempPalData"), TempPalData.class);

        // With neither a JSON payload nor a plain action key there is nothing to dispatch, so the
        // message is only shown as a notification.
        if (tempPalData == null && data.getString("action") == null) {
            showNotification(message);
            return;
        }

        // Copies the three fields from whichever source exists, with JSON taking precedence;
        // missing bundle keys leave them null despite the empty strings passed to the constructor.
        final TempPalData wrapData = new TempPalData("","","");
        if (tempPalData == null) {
            wrapData.setAction(data.getString("action"));
            wrapData.setTarget(data.getString("target"));
            wrapData.setSource(data.getString("source"));
        } else {
            wrapData.setAction(tempPalData.getAction());
            wrapData.setTarget(tempPalData.getTarget());
            wrapData.setSource(tempPalData.getSource());
        }



        // Dispatch runs on the main looper so the dialog path can touch the UI from this
        // background callback; the runnable captures wrapData and message.
        android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            public void run() {
                // A JSON payload without an action ends here, with no notification shown.
                if (wrapData.getAction() == null) {
                    return;
                }
                // Each upload or reload action posts the data on the bus under its own fixed long
                // value; any action not listed here is ignored.
                switch (wrapData.getAction()){
                    case "forceUpload":
                        RxEventBus.INSTANCE.post(new TimestampedData(2001L, wrapData));
                        break;
                    case "reloadMonitorData":
                        RxEventBus.INSTANCE.post(new TimestampedData(2002L, wrapData));
                        break;
                    case "disconnectAlert":
                        // getCurrentActivity decides the channel: with none in front the message
                        // becomes a notification, otherwise a dialog on that activity.
                        if (((MyApp) getApplicationContext()).getCurrentActivity() == null) {
                            showNotification(message);
                        } else {
                            showDialog(message);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Builds a high-priority notification that, when tapped, opens the dashboard and clears the
     * activities above it.
     */
    private void showNotification(String message) {
        Intent intent = new Intent(this, ReaderAccountDashboardActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT, so the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Temp Pal")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Uses the fixed ID 0, so each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        // Turn the screen on briefly for the notification
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // These flags turn the screen on for the alert; ON_AFTER_RELEASE keeps it lit a little
        // longer after release.
        final PowerManager.WakeLock wl = pm.newWakeLock(
                PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                "sleeplock");
        // Held for at most 3000 ms, and released straight away below if still held.
        wl.acquire(3000);
        System.out.println(">>>>onStop screen on ");
        if(wl.isHeld()){
            wl.release();
        }
    }

    /**
     * Needs a non-null current activity as the dialog context, which the caller checks first; the
     * OK button only dismisses the dialog.
     */
    private void showDialog(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(((MyApp) getApplicationContext()).getCurrentActivity());
        builder
                .setTitle(getString(R.string.DIALOG_INFO_TITLE))
                .setMessage(message)
                .setPositiveButton(getString(R.string.DIALOG_INFO_OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .show();
    }

}
