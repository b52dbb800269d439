/*
 * Shown when a medicine reminder alarm fires. It reads the user name and request code from the
 * launching intent and loads that user; if one is found, it shows a dialog naming the medicine.
 * Before the dialog, cancelAlarm checks whether today is the last day of the reminder run, taken
 * as the user's ring start date plus repeat days. If so, it cancels the pending broadcast. Tapping
 * OK dismisses the dialog and opens SplashActivity.
 */
package com.ixmeria.temppal.c4_medicine_reminder;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.ixmeria.temppal.R;
import com.ixmeria.temppal.a0_not_in_doc.SplashActivity;
import com.ixmeria.temppal.event.TemperatureConverter;
import com.ixmeria.temppal.model.realm_model.RealmKiiUser;
import com.ixmeria.temppal.service.RealmDataStore;

import java.util.Date;

public class AlertDialogActivity extends Activity {

	private String userLoginName;
	private RealmKiiUser currentUser;
	private org.joda.time.DateTime reminderSchedule;
	private int requestCode;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		userLoginName = getIntent().getStringExtra("userName");
		currentUser = RealmDataStore.INSTANCE.getUserByLoginName(userLoginName);
		requestCode = getIntent().getIntExtra("requestCode", 0);
		// With no stored user, nothing is cancelled or shown.
		if(currentUser != null) {
			// Example: a start on day 1 with 7 repeat days makes day 8 the end of the schedule.
			reminderSchedule = new org.joda.time.DateTime(currentUser.getRingStartDate())
					.plusDays(currentUser.getRepeatDays());
			cancelAlarm();
			showAlertDialog();
		}
	}

	private void showAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The message joins the login name, a localized phrase and the medicine name extra, with
		// no separators added.
		builder.setMessage(userLoginName +
				getString(R.string.ALERT_DIALOG_TIME_TO_TAKE_MEDICINE) +
				getIntent().getStringExtra("INTENT_MEDICINE_NAME"))
				.setTitle(getResources().getString(R.string.app_name))
				.setPositiveButton(R.string.ALERT_DIALOG_OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent intent = new Intent();
						intent.setClass(AlertDialogActivity.this, SplashActivity.class);
						startActivity(intent);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void cancelAlarm() {
		Date currentDate = new Date();
		// Cancels only on the day the schedule ends; on other days the alarm is left in place.
		if(TemperatureConverter.isSameDay(currentDate, reminderSchedule.toDate())){
			AlarmManager alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent();
			intent.putExtra("userName", userLoginName);
			intent.putExtra("requestCode", requestCode);
			intent.putExtra("INTENT_MEDICINE_NAME", currentUser.getMedicineName());
			intent.setClass(getApplicationContext(), AlarmReceiver.class);
			// PendingIntent matching ignores extras, so the AlarmReceiver target and the request
			// code from the incoming intent decide which pending broadcast is found and cancelled.
			PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext().getApplicationContext(),
					getIntent().getIntExtra("requestCode", 0), intent, 0);
			if (sender != null) {
				alarmManager.cancel(sender);
			}
		}
	}
}
