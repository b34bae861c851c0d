/*
 * Checks pixels of the widget bitmap from ClockWidgetDraw, steering it only through stored
 * preferences and the JVM default time zone. Before each test a plain face is stored, with no
 * date, no shadow, a solid red face and bevels at zero opacity, so fixed points have known
 * colours. After each test the zone is put back because drawAtHour replaces it.
 */
package com.dalteno.megadeththemes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClockWidgetDrawTest {

    /** Inside the hour-tens digit for every hour; (30,y) and (20,y) lie left of all digits. */
    private static final int FACE_X = 45, LEFT_X = 30, FAR_LEFT_X = 20, Y = 290;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences pref =
            context.getSharedPreferences("com.dalteno.megadeththemes.v2.0", Context.MODE_PRIVATE);
    private final TimeZone timeZone = TimeZone.getDefault();

    @Before
    public void plainFace() {
        pref.edit().putBoolean("date", false).putBoolean("shadow", false)
                .putInt("face", 1).putInt("face_color", Color.RED)
                .putInt("bevel_highlight_opacity", 0).putInt("bevel_shadow_opacity", 0).apply();
    }

    @After
    public void restoreTimeZone() {
        TimeZone.setDefault(timeZone);
    }

    private Bitmap draw() {
        return new ClockWidgetDraw(context).draw();
    }

    /** Draws with the local clock at the given hour, both drawings in one minute. */
    private Bitmap[] drawAtHours(int hourA, boolean is24A, int hourB, boolean is24B) {
        // Both drawings must share a minute, or their minute digits could differ; if the minute
        // turned over between the reads, both are drawn again.
        while (true) {
            int minute = Calendar.getInstance().get(Calendar.MINUTE);
            Bitmap a = drawAtHour(hourA, is24A), b = drawAtHour(hourB, is24B);
            if (Calendar.getInstance().get(Calendar.MINUTE) == minute) return new Bitmap[]{a, b};
        }
    }

    private Bitmap drawAtHour(int hour, boolean is24) {
        // A zone offset of the wanted hour minus the current UTC hour puts local time at that
        // hour: at 15:xx UTC, hour 0 gives minus 15 hours. The date is off, so any day this shifts
        // is never drawn.
        int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(new SimpleTimeZone((hour - utcHour) * 3600000, "test"));
        pref.edit().putBoolean("clock_24_hour", is24).apply();
        return draw();
    }

    @Test
    public void twelveHourClockShowsThirteenAsOneAndZeroAsTwelve() {
        // 13 on the 12-hour clock must look like 1 on the 24-hour one and 0 like 12, while 13 and
        // 1 on the 24-hour clock must differ.
        Bitmap[] thirteen = drawAtHours(13, false, 1, true);
        assertTrue(thirteen[0].sameAs(thirteen[1]));
        Bitmap[] midnight = drawAtHours(0, false, 12, true);
        assertTrue(midnight[0].sameAs(midnight[1]));
        Bitmap[] twentyFour = drawAtHours(13, true, 1, true);
        assertFalse(twentyFour[0].sameAs(twentyFour[1]));
    }

    @Test
    public void dateAddsItsLineBelowTheDigits() {
        // The date line adds 411 minus 331, that is 80 pixels of height.
        assertEquals(331, draw().getHeight());
        pref.edit().putBoolean("date", true).apply();
        Bitmap withDate = draw();
        assertEquals(817, withDate.getWidth());
        assertEquals(411, withDate.getHeight());
    }

    @Test
    public void faceIsNoneColourOrTexture() {
        assertEquals(Color.RED, draw().getPixel(FACE_X, Y));
        pref.edit().putInt("face", 0).apply();
        assertEquals(0, Color.alpha(draw().getPixel(FACE_X, Y)));
        pref.edit().putInt("face", 2).putInt("face_texture", 7).apply();
        Bitmap granite = BitmapFactory.decodeResource(context.getResources(), R.drawable.texture_granite);
        // Texture 7 is expected to be the granite drawable, sampled at the same point as the
        // widget pixel.
        assertEquals(granite.getPixel(FACE_X, Y), draw().getPixel(FACE_X, Y));
    }

    @Test
    public void dropShadowFollowsItsDirectionAndBlurSoftensIt() {
        pref.edit().putBoolean("shadow", true).putInt("shadow_color", Color.BLUE)
                .putInt("shadow_opacity", 4).putInt("shadow_distance", 4).putInt("shadow_blur", 0)
                .putInt("shadow_direction", 2).apply();
        // Direction 2 puts the shadow left of the digits: blue at x 30, clear at x 20, and the
        // face stays red on top; direction 6 leaves that side clear.
        Bitmap left = draw();
        assertEquals(Color.BLUE, left.getPixel(LEFT_X, Y));
        assertEquals(0, Color.alpha(left.getPixel(FAR_LEFT_X, Y)));
        assertEquals(Color.RED, left.getPixel(FACE_X, Y));

        pref.edit().putInt("shadow_direction", 6).apply();
        assertEquals(0, Color.alpha(draw().getPixel(LEFT_X, Y)));

        pref.edit().putInt("shadow_direction", 2).putInt("shadow_blur", 4).apply();
        // With blur 4 the shadow reaches x 20 at partial alpha, strictly between clear and opaque.
        int blurred = Color.alpha(draw().getPixel(FAR_LEFT_X, Y));
        assertTrue("alpha " + blurred, blurred > 0 && blurred < 255);
    }

    @Test
    public void overallOpacityScalesAlpha() {
        pref.edit().putInt("overall_opacity", 1).apply();
        // Opacity level 1 should give alpha 102, forty percent of 255, give or take one for
        // rounding.
        assertEquals(102, Color.alpha(draw().getPixel(FACE_X, Y)), 1);
    }
}
