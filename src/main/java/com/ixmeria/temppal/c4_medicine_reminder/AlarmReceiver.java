package com.ixmeria.temppal.c4_medicine_reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent wakeupIntent = new Intent();
		// Needed to start an activity from a receiver context, which has no task of its own.
		wakeupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// set the class to run when the alarm triggers
		wakeupIntent.setClass(context, AlertDialogActivity.class);
		// Forwards every alarm extra, including userName, requestCode and INTENT_MEDICINE_NAME.
		wakeupIntent.putExtras(intent);
		// start the alert dialog activity
		context.startActivity(wakeupIntent);
	}

}
