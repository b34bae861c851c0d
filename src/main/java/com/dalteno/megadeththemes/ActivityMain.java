package com.dalteno.megadeththemes;

import android.Manifest;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;
import com.jaredrummler.android.colorpicker.ColorPickerDialogListener;

/**
 * Main screen: a preview of the clock widget over the current wallpaper, and the clock, live
 * wallpaper and help pages in a pager.
 */
public class ActivityMain extends AppCompatActivity {

    /**
     * Lets the clock page refresh its colour swatches after a colour is picked here.
     */
    public interface FragmentClockInterface {
        void fragmentClockUpdateSwatches();
    }

    private FragmentClockInterface fragmentClockListener;
    private SharedPreferences pref;
    private ImageView imageViewWidgetPreview, imageViewWallpaperPreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
        imageViewWidgetPreview = findViewById(R.id.imageViewWidgetPreview);
        imageViewWallpaperPreview = findViewById(R.id.imageViewWallpaperPreview);

        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new SectionsPagerAdapter(getSupportFragmentManager(),
                FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT));

        updateWidgetPreview();
        updateWallpaperPreview();
        // Restarts the widget refresh chain, e.g. after a reboot cleared its alarm.
        new ClockWidgetStarter(this).run();
    }

    void setFragmentClockListener(FragmentClockInterface listener) {
        fragmentClockListener = listener;
    }

    void updateWidgetPreview() {
        imageViewWidgetPreview.setImageBitmap(new ClockWidgetDraw(this).draw());
    }

    /**
     * Reading the system wallpaper needs the storage permission; without it the permission is
     * asked for and the preview is drawn once it is granted.
     */
    void updateWallpaperPreview() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    Constants.PERMISSION_REQUEST_READ_WALLPAPER);
            return;
        }
        imageViewWallpaperPreview.setImageDrawable(WallpaperManager.getInstance(this).getDrawable());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Constants.PERMISSION_REQUEST_READ_WALLPAPER && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            updateWallpaperPreview();
        }
    }

    /**
     * Pops up a colour picker that starts at the colour stored under key; a picked colour is
     * stored there and the widget is redrawn.
     */
    void getColorFromPopupColorPicker(String key, int defaultValue, int titleRes) {
        ColorPickerDialog dialog = ColorPickerDialog.newBuilder()
                .setDialogTitle(titleRes)
                .setColor(pref.getInt(key, defaultValue))
                .create();
        dialog.setColorPickerDialogListener(new ColorPickerDialogListener() {
            @Override
            public void onColorSelected(int dialogId, int color) {
                pref.edit().putInt(key, color).putBoolean("clock_update_now", true).apply();
                updateWidgetPreview();
                if (fragmentClockListener != null) fragmentClockListener.fragmentClockUpdateSwatches();
            }

            @Override
            public void onDialogDismissed(int dialogId) {
            }
        });
        dialog.show(getSupportFragmentManager(), "color-picker-dialog");
    }

    /**
     * Click handler of the clock page's no-widget card: asks the launcher to place the widget,
     * where it can (API 26+). ClockWidgetPinnedReceiver confirms a placed widget.
     */
    public void pinClockWidget(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AppWidgetManager appWidgetManager = getSystemService(AppWidgetManager.class);
            if (appWidgetManager.isRequestPinAppWidgetSupported()) {
                PendingIntent callback = PendingIntent.getBroadcast(this, 0,
                        new Intent(this, ClockWidgetPinnedReceiver.class),
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0);
                appWidgetManager.requestPinAppWidget(new ComponentName(this, ClockWidgetProvider.class),
                        null, callback);
            }
        }
    }
}
