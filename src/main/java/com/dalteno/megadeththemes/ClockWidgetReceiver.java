package com.dalteno.megadeththemes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.AlarmClock;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

/**
 * Clock widget broadcast receiver class
 */
public class ClockWidgetReceiver extends BroadcastReceiver {

	private SharedPreferences pref = null;

	public ClockWidgetReceiver() { }


	@Override
	public void onReceive(Context context, Intent intent) {
		pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		// Get references to widget system and currently installed widgets
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		ComponentName thisWidget = new ComponentName(context, ClockWidgetProvider.class);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
		// With no widgets nothing is drawn, but the next alarm is still scheduled below.
		if (appWidgetIds.length > 0) {
			// Get current minute and set later to check for update
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(new Date());
			int minute = calendar.get(Calendar.MINUTE);
			PendingIntent pendingIntent = null;
			// Set on tap action depending on user settings
			int tapAction = pref.getInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_DEFAULT);
			// Tap action 0 leaves pendingIntent null, so the widget gets no click action.
			if (tapAction != Constants.CLOCK_TAP_ACTION_NONE) {
				if (tapAction == Constants.CLOCK_TAP_ACTION_APP) {
					// Opens the app
					Intent rootIntent = new Intent();
					rootIntent.setComponent(new ComponentName(
							context.getPackageName(), ActivitySplash.class.getName()));
					// FLAG_IMMUTABLE is required on API 31 and above. Both tap actions share
					// one request code.
					pendingIntent = PendingIntent.getActivity(context, Constants.REQUEST_CODE_INTENT_OPEN_ACTIVITY, rootIntent,
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
				} else {
					// Opens Clock
					Intent intentClock = new Intent();
					intentClock.setAction(AlarmClock.ACTION_SHOW_ALARMS);
					pendingIntent = PendingIntent.getActivity(context, Constants.REQUEST_CODE_INTENT_OPEN_ACTIVITY, intentClock,
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
				}
			}

			// For each widget
			Bitmap bitmap = null;
			RemoteViews remoteView = null;
			for (int widgetId : appWidgetIds) {
				// Update widget only if new minute or first run
				boolean updateNow = pref.getBoolean("clock_update_now", true);
				if (minute != getMinute(widgetId) || updateNow) {
					// Create widget
					if (bitmap == null) {
						// Draw widget bitmap
						bitmap = new ClockWidgetDraw(context).draw();

						// Set up remote views
						remoteView = new RemoteViews(context.getPackageName(), R.layout.clock_widget);
						// Set image and click action
						remoteView.setImageViewBitmap(R.id.imageViewClock, bitmap);
						remoteView.setOnClickPendingIntent(R.id.imageViewClock, pendingIntent);
					}
					// Refresh the widget
					appWidgetManager.updateAppWidget(widgetId, remoteView);

					// Set new time to determine need for new update
					putMinute(widgetId, minute);
				}
			}
			// Cleared even when no widget needed an update.
			pref.edit().putBoolean("clock_update_now", false).apply();
		}
		// Schedule the next update
		new ClockWidgetStarter(context).run();
	}


	/**
	 * Store value of last update time in SharedPreferences
	 *
	 * @param appWidgetId
	 * 		Widget id
	 * @param minute
	 * 		Minute of this update
	 */
	private void putMinute(int appWidgetId, int minute) {
		if (pref != null) {
			pref.edit().putInt("minute" + appWidgetId, minute).apply();
		}
	}


	/**
	 * Get value of last update time from SharedPreferences
	 *
	 * @param appWidgetId
	 * 		Widget id
	 * @return The minute in which the widget was updated as an integer
	 */
	private int getMinute(int appWidgetId) {
		// -1 never equals a real minute, so a widget with no stored value is always redrawn.
		if (pref == null) return -1;
		return pref.getInt("minute" + appWidgetId, -1);
	}
}
