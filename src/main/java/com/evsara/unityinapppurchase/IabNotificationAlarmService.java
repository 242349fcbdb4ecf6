/*
 * Receives the alarm scheduled by IabPlugin.makeNotification and shows the notification stored in
 * its extras. Each start reads the type extra and, for the notification type, posts through
 * IabPlugin.makeNotif before stopping itself. START_NOT_STICKY keeps the system from recreating
 * the service after it is killed.
 */
package com.evsara.unityinapppurchase;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class IabNotificationAlarmService extends Service {
	public static final String TYPE = "TYPE";
	public static final String TYPE_NOTIFICATION = "NOTIFICATION";
	public static final String EXTRA_NOTIF_TITLE = "NOTIF_TITLE";
	public static final String EXTRA_NOTIF_MESSAGE = "NOTIF_MESSAGE";
	public static final String EXTRA_NOTIF_ICON = "NOTIF_ICON";
	
	public IabNotificationAlarmService() {
		super();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String type = extras.getString(TYPE);
				handleAlarm(type, extras);
			}
		}
		
		// Stops right after handling, whether or not the intent carried extras, so no service
		// lingers between alarms.
		stopSelf();
		return START_NOT_STICKY;
	}
	
	private void handleAlarm(String type, Bundle extras) {
		 if (type.equals(TYPE_NOTIFICATION)) {
			makeNotification(extras);
		}
	}

	private void makeNotification(Bundle extras) {
		IabPlugin.makeNotif(this, extras.getString(EXTRA_NOTIF_TITLE), extras.getString(EXTRA_NOTIF_MESSAGE));
	}
}
