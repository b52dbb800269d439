/*
 * Background service that runs one upload pass for each intent it receives by handing the intent
 * to a new EventStore, and logs upload or removal failures instead of rethrowing them.
 */
package com.brivelor.cloud.analytics;

import android.app.IntentService;
import android.content.Intent;

import com.brivelor.cloud.analytics.upload.EventStore;
import com.brivelor.cloud.analytics.upload.Logger;

public class EventUploadService extends IntentService {
	public EventUploadService() {
		super("EventUploadService");
		// Redelivery asks the system to resend the last intent if the process dies during a pass,
		// so that upload is retried.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent carries no credentials, so there is nothing to upload.
		if (intent == null) {
			return;
		}
		try {
			new EventStore().upload(this, intent);
		} catch (EventStore.UploadException e) {
			reportError("Upload fails by EventUploadException.", e);
		} catch (EventStore.RemoveException e) {
			reportError(" Remove fails by EventRemoveException", e);
		}
	}

	private void reportError(String detail, Exception e) {
		Logger.logError("EventUploadService", detail, e);
	}
}
