/*
 * Checks the clock settings page inside the main screen. Its controls must store their values and
 * redraw the widget preview, and its seek bars must reach their top levels. Presets must write a
 * group of settings and refresh the controls, and the texture tiles must act as a single choice.
 * The alarms tap action must survive only where an alarms screen exists, and the no-widget card's
 * repeating check must stop with the page's view.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.provider.AlarmClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentClockTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref =
            app.getSharedPreferences("com.dalteno.megadeththemes.v2.0", Context.MODE_PRIVATE);

    /**
     * Runs the main-thread work posted during setup, so the clock page and its views are in place.
     */
    private ActivityMain open() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * setImageBitmap wraps each new bitmap in a new drawable, so a changed object identity shows
     * that the preview was redrawn.
     */
    private static Drawable preview(ActivityMain activity) {
        return ((ImageView) activity.findViewById(R.id.imageViewWidgetPreview)).getDrawable();
    }

    @Test
    public void controlsStoreTheirSettingAndRedrawThePreview() {
        ActivityMain activity = open();
        Drawable before = preview(activity);
        // Cleared first so the assertion shows the switch itself set the flag; one click leaving
        // clock_24_hour false means the switch started on.
        pref.edit().putBoolean("clock_update_now", false).apply();
        ((SwitchCompat) activity.findViewById(R.id.switchClock24Hour)).performClick();
        assertFalse(pref.getBoolean("clock_24_hour", true));
        assertTrue(pref.getBoolean("clock_update_now", false));
        assertNotSame(before, preview(activity));

        // YMD is stored as date order 2, and the normal bevel shadow mode as 0.
        activity.findViewById(R.id.radioButtonDateOrderYMD).performClick();
        assertEquals(2, pref.getInt("clock_date_order", 0));
        activity.findViewById(R.id.radioButtonBevelShadowModeNormal).performClick();
        assertEquals(0, pref.getInt("bevel_shadow_mode", 1));
    }

    @Test
    public void everySeekBarReachesItsEndAndDrawsThere() {
        ActivityMain activity = open();
        // These are three parallel arrays matched by index: the bar, its key and the level it
        // stores at the far end, so the direction bar ends at 7.
        int[] ids = {R.id.seekBarBevelHighlightOpacity, R.id.seekBarBevelShadowOpacity,
                R.id.seekBarOutlineOpacity, R.id.seekBarDateFontScale, R.id.seekBarShadowOpacity,
                R.id.seekBarShadowBlur, R.id.seekBarShadowDirection, R.id.seekBarShadowDistance,
                R.id.seekBarOverallOpacity};
        String[] keys = {"bevel_highlight_opacity", "bevel_shadow_opacity", "outline_opacity",
                "clock_date_font_scale", "shadow_opacity", "shadow_blur", "shadow_direction",
                "shadow_distance", "overall_opacity"};
        int[] ends = {5, 5, 5, 4, 4, 4, 7, 4, 4};
        for (int i = 0; i < ids.length; i++) {
            // Starting each bar at 0 makes the move to the end a real change, which must both
            // store the end level and replace the preview.
            Touch.seekTo(activity.findViewById(ids[i]), 0f);
            Drawable before = preview(activity);
            Touch.seekTo(activity.findViewById(ids[i]), 1f);
            assertEquals(keys[i], ends[i], pref.getInt(keys[i], -1));
            assertNotSame(keys[i], before, preview(activity));
        }
    }

    @Test
    public void presetWritesItsGroupAndTheControlsShowIt() {
        ActivityMain activity = open();
        // Preset 02 stores a colour face 0xFFFFC000 with a red bevel shadow. The checked radios
        // and the visible colour row, with the texture tiles hidden, show the controls were
        // refreshed from storage.
        activity.findViewById(R.id.imageViewPreset02).performClick();
        assertEquals(1, pref.getInt("face", 2));
        assertEquals(0xFFFFC000, pref.getInt("face_color", 0));
        assertEquals(0xFFFF0000, pref.getInt("bevel_shadow_color", 0));
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonFaceFillColor)).isChecked());
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonBevelShadowModeNormal)).isChecked());
        assertEquals(View.GONE, activity.findViewById(R.id.containerFaceFillTexture).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textViewFaceFillColor).getVisibility());

        // Preset 05 sets the face to none and the outline opacity to its top level 5, and the
        // controls show both.
        activity.findViewById(R.id.imageViewPreset05).performClick();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonFaceFillNone)).isChecked());
        assertEquals(5, ((SeekBar) activity.findViewById(R.id.seekBarOutlineOpacity)).getProgress());
    }

    @Test
    public void textureTileLeavesExactlyOneTileChecked() {
        ActivityMain activity = open();
        // Clicking a second tile must uncheck the first one.
        activity.findViewById(R.id.imageViewFaceTexture09).performClick();
        activity.findViewById(R.id.imageViewFaceTexture17).performClick();
        assertEquals(17, pref.getInt("face_texture", 5));
        int checked = 0;
        View container = activity.findViewById(R.id.containerFaceFillTexture);
        for (int i = 1; i <= 24; i++) {
            // Tile ids are looked up by name, so i = 9 gives imageViewFaceTexture09; all 24 tiles
            // are scanned and only 17 may be checked.
            int id = app.getResources().getIdentifier(String.format("imageViewFaceTexture%02d", i), "id", app.getPackageName());
            CheckableImageView tile = container.findViewById(id);
            if (tile.isChecked()) {
                checked++;
                assertEquals(17, i);
            }
        }
        assertEquals(1, checked);
    }

    @Test
    public void openAlarmsTapActionSurvivesWhereAnAlarmsActivityExists() {
        pref.edit().putInt("clock_tap_action", 2).apply();
        ComponentName alarms = new ComponentName("com.example.clock", "com.example.clock.Alarms");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(alarms);
        // Implicit activity starts need CATEGORY_DEFAULT in the filter, so without it this alarms
        // screen would not resolve.
        IntentFilter filter = new IntentFilter(AlarmClock.ACTION_SHOW_ALARMS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(alarms, filter);
        ActivityMain activity = open();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonTapAlarm)).isChecked());
        assertEquals(2, pref.getInt("clock_tap_action", 0));
    }

    @Test
    public void openAlarmsTapActionFallsBackToNoneWithoutAnAlarmsActivity() {
        // With no activity for ACTION_SHOW_ALARMS, the page is expected to rewrite the stored
        // action to 0 and check None.
        pref.edit().putInt("clock_tap_action", 2).apply();
        ActivityMain activity = open();
        assertTrue(((RadioButton) activity.findViewById(R.id.radioButtonTapNone)).isChecked());
        assertEquals(0, pref.getInt("clock_tap_action", 2));
    }

    @Test
    public void noWidgetCardShowsUntilAWidgetIsPlacedAndItsCheckEndsWithTheView() {
        ActivityMain activity = open();
        View card = activity.findViewById(R.id.sectionNoWidgetWarning);
        assertEquals(View.VISIBLE, card.getVisibility());
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // Three seconds of posted work let the repeating check see the new widget and hide the
        // card.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, card.getVisibility());

        // The clock page is the first fragment added. Selecting index 2 takes it past the one-page
        // offscreen limit, so its view is torn down and the check must no longer be posted.
        FragmentClock fragment = (FragmentClock) activity.getSupportFragmentManager().getFragments().get(0);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.handlerWidgetExistenceCheck.hasCallbacks(fragment.runnableWidgetExistenceCheck));
    }
}
