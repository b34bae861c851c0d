package com.dalteno.megadeththemes;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * Clock widget provider class
 */
public class ClockWidgetProvider extends AppWidgetProvider {

	@Override
	public void onEnabled(Context context) {
		// Adding the first widget starts the self-rescheduling refresh chain.
		new ClockWidgetStarter(context).run();
	}


	@Override
	public void onDisabled(Context context) {
		Intent intent = new Intent(context, ClockWidgetReceiver.class);
		// Same receiver intent and request code as ClockWidgetStarter, so this
		// PendingIntent matches the scheduled alarm and cancel removes it.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Constants.REQUEST_CODE_INTENT_ALARM, intent,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		if (alarmManager != null) alarmManager.cancel(pendingIntent);
		SharedPreferences pref = context.getSharedPreferences(Constants.PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		// Forces a full redraw the next time a widget is added.
		pref.edit().putBoolean("clock_update_now", true).apply();
	}


	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Not needed in this case
	}

}
