/*
 * Checks the main screen under Robolectric: it is reached from the splash activity, it shows three
 * pages and both previews across the wallpaper permission round trip, a picked colour reaches
 * storage and the clock page's swatch, and the no-widget card asks the launcher to pin the widget.
 * Each test builds its own activity and checks views, shadows and stored preferences.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BlendModeColorFilter;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import org.junit.Test;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * Native graphics mode makes the preview bitmaps draw real pixels.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMainTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref =
            app.getSharedPreferences("com.dalteno.megadeththemes.v2.0", Context.MODE_PRIVATE);

    @Test
    public void startingTheAppShowsThreePagesAndBothPreviews() throws Exception {
        WallpaperHost.giveSystemWallpaper(Color.DKGRAY);
        // With the permission denied, onCreate takes the request branch of updateWallpaperPreview
        // and leaves the wallpaper preview empty.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The splash activity starts the main screen and finishes, so its started intent is what
        // builds ActivityMain here.
        Intent main = shadowOf(Robolectric.setupActivity(ActivitySplash.class)).getNextStartedActivity();
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class, main).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertNotNull(activity.findViewById(R.id.switchClock24Hour));
        // Index 2 lies beyond ViewPager's default one-page offscreen limit from index 0, so its
        // views exist only after it is selected.
        pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.findViewById(R.id.seekBarKeepAlive));
        assertNotNull(activity.findViewById(R.id.buttonBatterySaver));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageViewWidgetPreview)).getDrawable());

        ImageView wallpaper = activity.findViewById(R.id.imageViewWallpaperPreview);
        assertNull(wallpaper.getDrawable());
        assertEquals(Constants.PERMISSION_REQUEST_READ_WALLPAPER,
                shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting first and then calling the callback with the matching code and a granted first
        // result lets updateWallpaperPreview pass its check and set the drawable.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(Constants.PERMISSION_REQUEST_READ_WALLPAPER,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(wallpaper.getDrawable());
    }

    @Test
    public void pickedColourLandsInItsKeyAndInTheSwatch() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        TextView shadowColor = activity.findViewById(R.id.textViewShadowColor);
        shadowColor.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tag is the one getColorFromPopupColorPicker shows its dialog under, so the swatch
        // click reached that method.
        ColorPickerDialog picker = (ColorPickerDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("color-picker-dialog");
        // Setting the colour and pressing the positive button hands GREEN to onColorSelected,
        // which stores it, sets clock_update_now and asks the clock page to refresh its swatches.
        picker.onColorChanged(Color.GREEN);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Color.GREEN, pref.getInt("shadow_color", 0));
        assertTrue(pref.getBoolean("clock_update_now", false));
        // Index 2 of the compound drawables is the right-hand one, the swatch, whose filter colour
        // must now be the picked one.
        BlendModeColorFilter swatch = (BlendModeColorFilter) shadowColor.getCompoundDrawables()[2].getColorFilter();
        assertEquals(Color.GREEN, swatch.getColor());
    }

    @Test
    public void noWidgetCardAsksTheLauncherToPinTheWidget() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // pinClockWidget does nothing unless the manager reports pin support, so the shadow
        // reports it before the activity starts.
        widgets.setRequestPinAppWidgetSupported(true);
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        activity.findViewById(R.id.sectionNoWidgetWarning).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // One placed widget and the done toast show that the pin request went through and that its
        // callback was delivered.
        assertEquals(1, AppWidgetManager.getInstance(app)
                .getAppWidgetIds(new ComponentName(app, ClockWidgetProvider.class)).length);
        assertEquals(app.getString(R.string.auto_pinned_widget_done), ShadowToast.getTextOfLatestToast());
    }
}
