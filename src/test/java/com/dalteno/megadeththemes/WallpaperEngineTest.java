/*
 * Runs each of the five wallpaper services in a WallpaperHost, which stands in for the system and
 * feeds frames from the main looper. Settings are written to the preferences file before a host is
 * built. The one exception is the reread test, which announces a change through Constants so that
 * a running engine picks it up. A pause is reached by moving Robolectric's clock past the
 * 10-second keep-alive. It shows as the "P A U S E D" text on the last frame and as an empty
 * main-looper queue, and a touch or a return to visibility must start the frames again.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperEngineTest {

    /**
     * The rows of KEYS and SEEK_BARS are indexed by the same w, so all three lists must keep this
     * order.
     */
    private static final List<Class<? extends WallpaperService>> WALLPAPERS = Arrays.asList(
            AniPeaceSells.class, AniThirteen.class, AniRust.class, AniAwakening.class, AniFloatingMan.class);
    /** Each wallpaper's own seek bar settings, in the order of WALLPAPERS. */
    private static final String[][] KEYS = {{"ani_peace_sells_jets", "ani_peace_sells_mood"},
            {"ani_thirteen_clock_speed", "ani_thirteen_cam_action"}, {"ani_rust_mood"},
            {"ani_awakening_fall_speed", "ani_awakening_spins"}, {"ani_floating_stamina"}};
    /**
     * Each id's getMax gives the top value written for the key in the same place in KEYS. The
     * shapes must match, or the inner loop throws ArrayIndexOutOfBoundsException.
     */
    private static final int[][] SEEK_BARS = {{R.id.seekBarPeaceSellsJets, R.id.seekBarPeaceSellsMood},
            {R.id.seekBarThirteenClockSpeed, R.id.seekBarThirteenCamAction}, {R.id.seekBarRustMood},
            {R.id.seekBarAwakeningFallSpeed, R.id.seekBarAwakeningSpins}, {R.id.seekBarFloatingStamina}};

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref =
            context.getSharedPreferences("com.dalteno.megadeththemes.v2.0", Context.MODE_PRIVATE);

    /**
     * Eleven seconds is one past the 10-second keep-alive the tests set, so the next frame finds
     * the timeout passed.
     */
    private static void pauseTimeout() {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
    }

    /**
     * Waits until the clock leaves the stored whole second, then announces. The new stamp then
     * always differs from the old: stored 1000 at 1000.4 s sleeps until 1001 s.
     */
    private static void announce() throws InterruptedException {
        long before = Constants.getTimeLiveWallpaperSettingsChanged();
        while (System.currentTimeMillis() / 1000 == before) Thread.sleep(50);
        Constants.LiveWallpaperSettingsChanged();
    }

    @Test
    public void eachWallpaperAnimatesAtBothResolutionsWithItsSettingsAtTheirEnds() throws Exception {
        // Inflated once with the app theme and never shown; only each seek bar's maximum is read
        // from it.
        View page = LayoutInflater.from(new ContextThemeWrapper(context, R.style.AppTheme))
                .inflate(R.layout.fragment_wallpaper_live, null);
        for (int w = 0; w < WALLPAPERS.size(); w++) {
            for (int resolution = 0; resolution <= 1; resolution++) {
                // For top=false, every seek bar setting is 0 and both switches are off. For
                // top=true, every bar is at its maximum and both switches are on. With 5
                // wallpapers and 2 resolutions that makes 20 runs.
                for (boolean top : new boolean[]{false, true}) {
                    SharedPreferences.Editor editor = pref.edit().putInt("ani_global_resolution", resolution)
                            .putBoolean("ani_global_smooth_edges", top).putBoolean("ani_awakening_camera_shake", top);
                    for (int k = 0; k < KEYS[w].length; k++) {
                        editor.putInt(KEYS[w][k], top ? ((SeekBar) page.findViewById(SEEK_BARS[w][k])).getMax() : 0);
                    }
                    // apply updates the in-memory values at once, so the engine built next already
                    // reads them.
                    editor.apply();
                    String run = WALLPAPERS.get(w).getSimpleName() + " resolution " + resolution + " top " + top;
                    WallpaperHost host = new WallpaperHost(WALLPAPERS.get(w), 120, 200);
                    for (int frame = 0; frame < 3; frame++) host.frame();
                    // A copy taken after 3 frames is compared with the bitmap after 12 more. This
                    // requires at least 15 posted canvases and a changed picture, that is, real
                    // animation.
                    Bitmap early = host.bitmap.copy(Bitmap.Config.ARGB_8888, false);
                    for (int frame = 0; frame < 12; frame++) host.frame();
                    assertTrue(run, host.framesPosted >= 15);
                    assertFalse(run, early.sameAs(host.bitmap));
                    host.engine.onDestroy();
                }
            }
        }
    }

    @Test
    public void eachWallpaperPausesAfterKeepAliveAndResumesOnTouch() throws Exception {
        // Keep-alive is set to 10 seconds before any host is built, so each engine starts with it.
        pref.edit().putInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_10_SECONDS).apply();
        for (Class<? extends WallpaperService> wallpaper : WALLPAPERS) {
            WallpaperHost host = new WallpaperHost(wallpaper, 120, 200);
            host.frame();
            assertFalse(wallpaper.getSimpleName(), host.texts.contains("P A U S E D"));
            // After the timeout, one frame must draw the pause text and leave no task queued. A
            // touch must queue a frame, and that frame must drop the text.
            pauseTimeout();
            host.frame();
            assertTrue(wallpaper.getSimpleName(), host.texts.contains("P A U S E D"));
            assertFalse(wallpaper.getSimpleName(), host.framePending());
            host.touch();
            assertTrue(wallpaper.getSimpleName(), host.framePending());
            host.frame();
            assertFalse(wallpaper.getSimpleName(), host.texts.contains("P A U S E D"));
            // Hidden past the keep-alive time, then shown again: it animates again.
            host.engine.onVisibilityChanged(false);
            pauseTimeout();
            host.engine.onVisibilityChanged(true);
            host.frame();
            assertFalse(wallpaper.getSimpleName(), host.texts.contains("P A U S E D"));
            assertTrue(wallpaper.getSimpleName(), host.framePending());
            host.engine.onDestroy();
        }
    }

    @Test
    public void eachWallpaperNeverPausesInPreview() throws Exception {
        pref.edit().putInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_10_SECONDS).apply();
        for (Class<? extends WallpaperService> wallpaper : WALLPAPERS) {
            // The last argument attaches the engine as a preview. Here keep-alive must not pause
            // it, even past the timeout.
            WallpaperHost host = new WallpaperHost(wallpaper, 120, 200, true);
            host.frame();
            pauseTimeout();
            host.frame();
            assertFalse(wallpaper.getSimpleName(), host.texts.contains("P A U S E D"));
            assertTrue(wallpaper.getSimpleName(), host.framePending());
            host.engine.onDestroy();
        }
    }

    @Test
    public void eachWallpaperRereadsItsSettingsAfterAnAnnouncedChange() throws Exception {
        for (Class<? extends WallpaperService> wallpaper : WALLPAPERS) {
            // FOREVER is in place when the engine starts. The 10-second value is written after the
            // first frame and reaches the running engine only through announce().
            pref.edit().putInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER).apply();
            WallpaperHost host = new WallpaperHost(wallpaper, 120, 200);
            host.frame();
            pref.edit().putInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_10_SECONDS).apply();
            announce();
            // One frame after the announcement, then the timeout, then the frame that must show
            // the pause.
            host.frame();
            pauseTimeout();
            host.frame();
            assertTrue(wallpaper.getSimpleName(), host.texts.contains("P A U S E D"));
            host.engine.onDestroy();
        }
    }
}
