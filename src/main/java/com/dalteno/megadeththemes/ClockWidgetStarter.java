package com.dalteno.megadeththemes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

/**
 * Clock widget starter class
 */
class ClockWidgetStarter {

	/** Context reference */
	private final Context context;


	/**
	 * Constructor
	 *
	 * @param context
	 * 		Context
	 */
	ClockWidgetStarter(Context context) {
		this.context = context;
	}


	/**
	 * Run method for manually triggering the receiver
	 */
	void run() {
		// Sets a trigger to refresh the widget in five seconds
		int fiveSeconds = 1000 * 5;
		Intent intent = new Intent(context, ClockWidgetReceiver.class);
		// Intent and request code must match ClockWidgetProvider.onDisabled so its cancel finds
		// this alarm. Setting it again replaces any pending one.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constants.REQUEST_CODE_INTENT_ALARM, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// ELAPSED_REALTIME does not wake the device, so while asleep the refresh waits until
		// wake-up.
		if (alarmManager != null) alarmManager.set(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + fiveSeconds, pendingIntent);
	}

}
