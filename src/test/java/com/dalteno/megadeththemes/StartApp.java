/*
 * The splash's started intent is passed on to build ActivityMain. screen() draws each pager page's
 * decor view into a bitmap, and write() saves it as a PNG. The widget is made through
 * ShadowAppWidgetManager and refreshed by firing its pending alarm. Each wallpaper service then
 * runs 60 main-looper tasks in its own WallpaperHost. The run needs a target folder in the working
 * directory, or each write throws FileNotFoundException.
 */
package com.dalteno.megadeththemes;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Starts the app in its host here, Robolectric, doing the host's part and no more: the launcher
 * opens ActivitySplash, each page of ActivityMain is shown, the clock widget is placed as a
 * launcher would, and each live wallpaper is run as the system would. Screens go to target/*.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage access and a system wallpaper image give the wallpapers page a picture to show.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        WallpaperHost.giveSystemWallpaper(0xFF304060);

        ActivitySplash splash = Robolectric.setupActivity(ActivitySplash.class);
        // ActivityMain is built from this exact intent so it gets any extras the splash put in. If
        // the splash started nothing, next is null and getComponent throws NullPointerException.
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("ActivitySplash started " + next.getComponent().getClassName());
        ActivityController<ActivityMain> controller = Robolectric.buildActivity(ActivityMain.class, next).setup();
        ActivityMain main = controller.get();
        ViewPager pager = main.findViewById(R.id.viewPager);
        // These names only label the screenshots, so their order must follow the pager's item
        // indices 0, 1 and 2.
        String[] pages = {"clock", "wallpapers", "help"};
        for (int i = 0; i < pages.length; i++) {
            pager.setCurrentItem(i, false);
            // Runs the tasks posted by the page switch, so the page is drawn with its content in
            // place.
            shadowOf(Looper.getMainLooper()).idle();
            write(screen(main.getWindow().getDecorView()), "page_" + pages[i]);
            System.out.println("showed the " + pages[i] + " page");
        }

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget builds the widget from the provider class and the layout. The alarm fired
        // next must already be scheduled by then, since peekNextScheduledAlarm gives null when
        // none is.
        int widgetId = widgets.createWidget(ClockWidgetProvider.class, R.layout.clock_widget);
        // The system fires the refresh alarm that ClockWidgetStarter set, which runs ClockWidgetReceiver.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("placed clock widget " + widgetId + "; its refresh alarm ran ClockWidgetReceiver");
        // getViewFor gives the widget's view as its host shows it; only the clock image is
        // captured.
        ImageView clock = widgets.getViewFor(widgetId).findViewById(R.id.imageViewClock);
        write(screen(clock), "widget");

        List<Class<? extends WallpaperService>> wallpapers = Arrays.asList(AniPeaceSells.class,
                AniThirteen.class, AniRust.class, AniAwakening.class, AniFloatingMan.class);
        for (Class<? extends WallpaperService> wallpaper : wallpapers) {
            // Each host draws into a 540 by 960 bitmap. frame() runs one main-looper task, so
            // framesPosted can be less than 60 if other tasks take some of those turns.
            WallpaperHost host = new WallpaperHost(wallpaper, 540, 960);
            for (int frame = 0; frame < 60; frame++) host.frame();
            System.out.println("ran " + wallpaper.getSimpleName() + " for " + host.framesPosted + " frames");
            write(host.bitmap, "wallpaper_" + wallpaper.getSimpleName());
            // Each engine is destroyed before the next host is built, because all hosts take their
            // frames from the same main looper queue.
            host.engine.onDestroy();
        }
        // Finishes ActivityMain's lifecycle once the widget and wallpaper runs are done.
        controller.pause().stop().destroy();
    }

    /**
     * Measures the view exactly at its current size, using 800 wide or 400 high for a side that is
     * still 0, then lays it out at the origin. It draws the view into a new ARGB_8888 bitmap of
     * the laid-out size. For example, a view 0 wide and 300 high is drawn at 800 by 300.
     */
    private static Bitmap screen(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth() > 0 ? view.getWidth() : 800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight() > 0 ? view.getHeight() : 400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void write(Bitmap bitmap, String name) throws Exception {
        // This path is relative to the working directory; a Maven build creates target.
        File file = new File("target", name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + file.getPath());
    }
}
