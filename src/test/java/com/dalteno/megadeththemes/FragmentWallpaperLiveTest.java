/*
 * Robolectric tests that open ActivityMain on pager item 1 and work its live wallpaper controls by
 * clicks and seek bar touches. Each test then checks a result the app leaves behind: a value in
 * the shared preferences file read through pref, the settings-change stamp kept by Constants, a
 * toast, or the intent started for a result. Call openWallpapers before looking up any view of
 * that page.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics mode makes Robolectric draw real pixels, so the preview's drawables and bitmaps
 * hold real content.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FragmentWallpaperLiveTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests assert values in this file, so its name must match the file the app's controls
     * write to; WallpaperEngineTest uses the same name.
     */
    private final SharedPreferences pref =
            app.getSharedPreferences("com.dalteno.megadeththemes.v2.0", Context.MODE_PRIVATE);

    /**
     * setupActivity takes the activity through create, start and resume. The pager then jumps to
     * item 1 without smooth scrolling, and idling the main looper runs the tasks this posts before
     * any view of that page is looked up.
     */
    private ActivityMain openWallpapers() {
        ActivityMain activity = Robolectric.setupActivity(ActivityMain.class);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void previewOpensTheChooserAndASetWallpaperRefreshesThePreview() throws Exception {
        // The storage permission and a plain DKGRAY system wallpaper from WallpaperHost give the
        // wallpaper preview an image to load.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WallpaperHost.giveSystemWallpaper(Color.DKGRAY);
        ActivityMain activity = openWallpapers();
        ImageView wallpaper = activity.findViewById(R.id.imageViewWallpaperPreview);
        // assertNotSame below compares references, so the test passes only if a new drawable
        // object is set, whatever its pixels.
        Drawable before = wallpaper.getDrawable();

        activity.findViewById(R.id.imageViewZooming).performClick();
        // The click must start the live wallpaper chooser for a result; its action and the
        // component extra, which must name AniAwakening, are checked next.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.intent.getAction());
        assertEquals(new ComponentName(app, AniAwakening.class),
                chooser.intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));

        // Returns RESULT_OK to the activity as the chooser does after a wallpaper is set. Idling
        // then runs any refresh this posts before the drawable is compared.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, wallpaper.getDrawable());
    }

    @Test
    public void failedChooserLaunchShowsAToast() {
        ActivityMain activity = openWallpapers();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // that no activity resolves, so the next chooser launch fails and the app shows its
        // failure toast. It is set after openWallpapers, so the activity's own start is not
        // affected.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.imageViewPeaceSells).performClick();
        assertEquals(app.getString(R.string.ani_failed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void controlsStoreTheirSettingAndAnnounceTheChange() throws Exception {
        ActivityMain activity = openWallpapers();
        // The stamp is compared in whole seconds. The loop waits until the clock leaves the stored
        // second, so a new announcement cannot equal it and assertNotEquals can see the change.
        long announced = Constants.getTimeLiveWallpaperSettingsChanged();
        while (System.currentTimeMillis() / 1000 == announced) Thread.sleep(50);

        // Share 1 taps the right end of the track, where the test expects the bar to store 4.
        Touch.seekTo(activity.findViewById(R.id.seekBarThirteenCamAction), 1f);
        assertEquals(4, pref.getInt("ani_thirteen_cam_action", -1));
        assertNotEquals(announced, Constants.getTimeLiveWallpaperSettingsChanged());

        // Each switch is clicked once from its first state; the assertions expect this to store 1
        // and true, so both must start off.
        activity.findViewById(R.id.switchResolutionHigh).performClick();
        assertEquals(1, pref.getInt("ani_global_resolution", 0));
        activity.findViewById(R.id.switchAwakeningCameraShake).performClick();
        assertTrue(pref.getBoolean("ani_awakening_camera_shake", false));
    }

    @Test
    public void keepAliveLabelShowsTheEntryOfItsPosition() {
        ActivityMain activity = openWallpapers();
        // The label shows the entry whose index equals the bar's position: 2 before any touch, 0
        // at the left end and 4 at the right end.
        String[] entries = app.getResources().getStringArray(R.array.ani_global_keep_alive_strings);
        SeekBar keepAlive = activity.findViewById(R.id.seekBarKeepAlive);
        TextView label = activity.findViewById(R.id.textViewKeepAlive);
        assertEquals(entries[2], label.getText().toString());
        Touch.seekTo(keepAlive, 0f);
        assertEquals(entries[0], label.getText().toString());
        assertEquals(0, pref.getInt("ani_global_keep_alive", -1));
        Touch.seekTo(keepAlive, 1f);
        assertEquals(entries[4], label.getText().toString());
        assertEquals(4, pref.getInt("ani_global_keep_alive", -1));
    }
}
