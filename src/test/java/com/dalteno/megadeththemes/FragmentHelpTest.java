/*
 * Checks that each battery button on the help page starts its system settings screen, and that a
 * toast says so when no activity can take the intent.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentHelpTest {

    /**
     * The help page is the third page, past the first page's one-page offscreen limit, so it is
     * selected and the looper idled before its buttons are used.
     */
    private ActivityMain openHelp() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void buttonsOpenTheBatterySettings() {
        ActivityMain activity = openHelp();
        activity.findViewById(R.id.buttonBatterySaver).performClick();
        // Each click should start an intent carrying the matching settings action.
        assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        activity.findViewById(R.id.buttonBatteryOptimization).performClick();
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void batteryButtonsSaySoWhereNothingHandlesThem() {
        ActivityMain activity = openHelp();
        // With activity checking on, Robolectric's startActivity throws ActivityNotFoundException
        // for unresolved intents, so these toasts show that the buttons handle that failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.buttonBatterySaver).performClick();
        assertEquals(activity.getString(R.string.help_battery_saver_settings_not_found),
                ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.buttonBatteryOptimization).performClick();
        assertEquals(activity.getString(R.string.help_battery_optimization_settings_not_found),
                ShadowToast.getTextOfLatestToast());
    }
}
