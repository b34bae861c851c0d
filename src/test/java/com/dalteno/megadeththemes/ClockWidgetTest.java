/*
 * Checks the widget refresh chain: enabling the provider schedules an alarm aimed at
 * ClockWidgetReceiver, and disabling it cancels every alarm and sets clock_update_now. The
 * receiver draws into a placed widget, skips a redraw within the same minute unless forced,
 * schedules the next run and wires the tap action stored in clock_tap_action.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.provider.AlarmClock;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref =
            app.getSharedPreferences("com.dalteno.megadeththemes.v2.0", Context.MODE_PRIVATE);
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    /**
     * Returns the target class of the earliest scheduled alarm's PendingIntent; with no alarm
     * scheduled this throws instead of returning.
     */
    private String nextAlarmTarget() {
        return shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    /**
     * Delivers one refresh broadcast straight to a fresh receiver and returns the clock image from
     * the views the shadow manager holds for that widget.
     */
    private ImageView receive(int widgetId) {
        new ClockWidgetReceiver().onReceive(app, new Intent(app, ClockWidgetReceiver.class));
        return widgets.getViewFor(widgetId).findViewById(R.id.imageViewClock);
    }

    @Test
    public void providerStartsAndStopsTheRefreshChain() {
        new ClockWidgetProvider().onEnabled(app);
        assertEquals(ClockWidgetReceiver.class.getName(), nextAlarmTarget());

        // Cleared first so the later assertion shows that onDisabled set the flag.
        pref.edit().putBoolean("clock_update_now", false).apply();
        new ClockWidgetProvider().onDisabled(app);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertTrue(pref.getBoolean("clock_update_now", false));
    }

    @Test
    public void receiverDrawsThePlacedWidgetOncePerMinuteAndSchedulesTheNext() {
        int widgetId = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // Alarms left from creating the widget are dropped, so the final check sees the one
        // scheduled by receive.
        alarms.getScheduledAlarms().clear();
        ImageView clock;
        Drawable first;
        // The first receive draws a bitmap and clears the flag, and a second one in the same
        // minute must leave the very same drawable. A minute change between the reads would make a
        // redraw legitimate, so the pair is repeated.
        do {
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            clock = receive(widgetId);
            first = clock.getDrawable();
            assertTrue(first instanceof BitmapDrawable);
            assertFalse(pref.getBoolean("clock_update_now", true));
            assertSame(first, receive(widgetId).getDrawable());
            if (Calendar.getInstance().get(Calendar.MINUTE) == minute) break;
        } while (true);
        assertEquals(ClockWidgetReceiver.class.getName(), nextAlarmTarget());

        pref.edit().putBoolean("clock_update_now", true).apply();
        Drawable forced = receive(widgetId).getDrawable();
        assertNotSame(first, forced);
        // Besides the flag, a stored minute of -1 under minute plus the widget id matches no clock
        // minute, so the test expects that to force a redraw too.
        pref.edit().putInt("minute" + widgetId, -1).apply();
        assertNotSame(forced, receive(widgetId).getDrawable());
    }

    @Test
    public void tapOpensTheAppTheAlarmsOrNothing() {
        int widgetId = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);

        // clock_update_now is set each time so that the views, and with them the click action, are
        // rebuilt: 1 opens the splash activity, 2 shows the alarms and 0 starts nothing.
        pref.edit().putInt("clock_tap_action", 1).putBoolean("clock_update_now", true).apply();
        assertTrue(receive(widgetId).performClick());
        assertEquals(ActivitySplash.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        pref.edit().putInt("clock_tap_action", 2).putBoolean("clock_update_now", true).apply();
        assertTrue(receive(widgetId).performClick());
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, shadowOf(app).getNextStartedActivity().getAction());

        pref.edit().putInt("clock_tap_action", 0).putBoolean("clock_update_now", true).apply();
        receive(widgetId).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
