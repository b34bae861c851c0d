/*
 * Builds the settings screen for a home-screen clock widget and keeps it in step with one
 * SharedPreferences file. onAttach loads the context-dependent pieces: the preferences, the alarm
 * capability flag and a color-band bitmap. onCreateView binds every control and gives it a
 * listener that writes one preference key and then calls updateAllWidgets, which redraws the
 * activity's preview and raises a "clock_update_now" flag. onViewCreated and each preset call
 * updateUI, which reads every key back into the controls. A self-reposting Runnable polls
 * AppWidgetManager so a warning card shows while no clock widget is placed, and a native ad is
 * loaded into a template view.
 */
package com.dalteno.megadeththemes;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.AlarmClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.nativead.NativeAdOptions;

import java.util.Random;

/**
 * Implements ActivityMain.FragmentClockInterface so the host activity can call back into it.
 * onCreateView registers it through setFragmentClockListener, and the activity can then reach
 * fragmentClockUpdateSwatches.
 */
public class FragmentClock extends Fragment implements ActivityMain.FragmentClockInterface {

    /**
     * One generator serves the random preset: it picks the face mode, texture, opacity steps and
     * shadow values, and it picks the pixel coordinates in randomColor.
     */
    private final Random random = new Random();

    /**
     * Set in onAttach and used for preferences, drawables, the toast and the ComponentName in the
     * widget check, so nothing that reads it may run before attach.
     */
    private Context context;
    private ActivityMain activityMain;
    private PackageManager packageManager;
    /**
     * Every control writes here with apply(), and updateUI reads all keys back. The keys are plain
     * string literals, so a key renamed in one place and not in the other silently falls back to
     * its Constants default.
     */
    private SharedPreferences pref;

    /**
     * Obtained in onCreateView. The existence check tests it for null, so a check that runs before
     * it is set counts as finding no widget and shows the warning.
     */
    AppWidgetManager appWidgetManager;

    /**
     * Shown by the existence check while no clock widget is placed and hidden once one exists; the
     * check re-evaluates it every 3000 ms.
     */
    CardView cardViewWarning;

    /**
     * Decoded once in onAttach. randomColor reads one pixel of it, and the cached width and height
     * below are the exclusive bounds for its nextInt calls.
     */
    private Bitmap bitmapColorBand;
    private int colorBandWidth;
    private int colorBandHeight;

    /**
     * These three buttons map to Constants.CLOCK_FACE_TEXTURE, _COLOR and _NONE. At most one of
     * containerFaceFillTexture and textViewFaceFillColor is visible, depending on which one is
     * chosen.
     */
    private RadioButton radioButtonFaceFillTexture;
    private RadioButton radioButtonFaceFillColor;
    private RadioButton radioButtonFaceFillNone;
    private LinearLayout containerFaceFillTexture;
    /**
     * The number in each thumbnail's name equals the "face_texture" value its click writes, 1
     * through 24. updateFaceTextureCheckables checks only the one whose number matches the stored
     * value.
     */
    private CheckableImageView imageViewFaceTexture01;
    private CheckableImageView imageViewFaceTexture02;
    private CheckableImageView imageViewFaceTexture03;
    private CheckableImageView imageViewFaceTexture04;
    private CheckableImageView imageViewFaceTexture05;
    private CheckableImageView imageViewFaceTexture06;
    private CheckableImageView imageViewFaceTexture07;
    private CheckableImageView imageViewFaceTexture08;
    private CheckableImageView imageViewFaceTexture09;
    private CheckableImageView imageViewFaceTexture10;
    private CheckableImageView imageViewFaceTexture11;
    private CheckableImageView imageViewFaceTexture12;
    private CheckableImageView imageViewFaceTexture13;
    private CheckableImageView imageViewFaceTexture14;
    private CheckableImageView imageViewFaceTexture15;
    private CheckableImageView imageViewFaceTexture16;
    private CheckableImageView imageViewFaceTexture17;
    private CheckableImageView imageViewFaceTexture18;
    private CheckableImageView imageViewFaceTexture19;
    private CheckableImageView imageViewFaceTexture20;
    private CheckableImageView imageViewFaceTexture21;
    private CheckableImageView imageViewFaceTexture22;
    private CheckableImageView imageViewFaceTexture23;
    private CheckableImageView imageViewFaceTexture24;
    /**
     * Each color label carries a swatch, tinted by updateColorSwatches, as its right compound
     * drawable. Clicking a label opens the activity's picker for that label's key.
     */
    private TextView textViewFaceFillColor;
    private TextView textViewBevelHighlightColor;
    private RadioButton radioButtonBevelHighlightModeNormal;
    private RadioButton radioButtonBevelHighlightModeOverlay;
    /**
     * A seek bar's progress is stored unchanged as the preference int, so these values are steps
     * on the bar, not alpha bytes. updateUI sets each bar back from the stored step.
     */
    private SeekBar seekBarBevelHighlightOpacity;
    private TextView textViewBevelShadowColor;
    private RadioButton radioButtonBevelShadowModeNormal;
    private RadioButton radioButtonBevelShadowModeOverlay;
    private SeekBar seekBarBevelShadowOpacity;
    private TextView textViewOutlineColor;
    private SeekBar seekBarOutlineOpacity;
    /**
     * Toggles the "date" key and the visibility of containerDate, which holds every date option
     * below it.
     */
    private SwitchCompat switchDate;
    private LinearLayout containerDate;
    private TextView textViewDateColor;
    private RadioButton radioButtonDateOrderDMY;
    private RadioButton radioButtonDateOrderMDY;
    private RadioButton radioButtonDateOrderYMD;
    private RadioButton radioButtonDateDayOfWeekLong;
    private RadioButton radioButtonDateDayOfWeekShort;
    private RadioButton radioButtonDateDayOfWeekOff;
    private RadioButton radioButtonDateMonthLong;
    private RadioButton radioButtonDateMonthShort;
    private RadioButton radioButtonDateYearLong;
    private RadioButton radioButtonDateYearShort;
    private RadioButton radioButtonDateYearOff;
    /**
     * The date font scale is stored as the raw seek-bar step in "clock_date_font_scale".
     */
    private SeekBar seekBarDateFontScale;
    /**
     * Toggles the "shadow" key and the visibility of containerShadow. Presets set "shadow" to
     * true, and the random preset leaves it unchanged.
     */
    private SwitchCompat switchShadow;
    private LinearLayout containerShadow;
    private SeekBar seekBarShadowOpacity;
    private SeekBar seekBarShadowBlurRadius;
    private SeekBar seekBarShadowDirection;
    private SeekBar seekBarShadowDistance;
    private TextView textViewShadowColor;
    private SeekBar seekBarOverallOpacity;
    /**
     * Stores "clock_24_hour". Its listener fires on setChecked as well, so updateUI changing its
     * state writes the same value back.
     */
    private SwitchCompat switchClock24Hour;
    /**
     * Tap action choices, stored in "clock_tap_action" as Constants.CLOCK_TAP_ACTION_NONE, _APP or
     * _ALARM.
     */
    private RadioButton radioButtonTapNone;
    private RadioButton radioButtonTapApp;
    private RadioButton radioButtonTapAlarm;

    /**
     * Set in onAttach from whether an activity handles ACTION_SHOW_ALARMS. While false, updateUI()
     * turns a stored tap action of 2 into 0.
     */
    private boolean isAbleOpenAlarms = false;

    /**
     * Becomes true at the end of onCreateView, once every view field is bound. updateColorSwatches
     * checks it, so a swatch refresh requested by the activity before then does nothing instead of
     * touching unbound TextViews.
     */
    private boolean inflatedUI = false;

    /**
     * Gathers everything that needs only a Context, not the view. Because it runs before
     * onCreateView, pref, the alarm flag and the band bitmap are ready when listeners and updateUI
     * use them.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.context = context;
        packageManager = context.getPackageManager();
        // resolveActivity returns null when no installed activity handles the intent, so the flag
        // is true only if some app can show the alarm list.
        isAbleOpenAlarms = new Intent(AlarmClock.ACTION_SHOW_ALARMS).resolveActivity(packageManager) != null;
        pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Decoding once here keeps randomColor from decoding on each click. The cached size keeps
        // its coordinates in range, since getPixel throws for coordinates outside the bitmap.
        bitmapColorBand = BitmapFactory.decodeResource(getResources(), R.drawable.color_band);
        colorBandWidth = bitmapColorBand.getWidth();
        colorBandHeight = bitmapColorBand.getHeight();
    }

    /**
     * Runs after onCreateView has returned the fully bound view, so every field that updateUI
     * touches is already assigned.
     */
    @Override
    public void onViewCreated(@NonNull final View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Listeners are attached by now. SeekBar.setProgress reports fromUser false and the radio
        // buttons use click listeners, so syncing does not re-write those keys. The two switches,
        // however, do fire their change listeners when their state changes.
        updateUI();
    }

    @Override
    public void onDestroyView() {
        // onCreateView starts a new check with each view, so the old view's check ends here.
        handlerWidgetExistenceCheck.removeCallbacks(runnableWidgetExistenceCheck);
        super.onDestroyView();
    }

    /**
     * Inflates the layout, starts the ad load and the widget check, binds each control with a
     * listener that persists its value, then registers with the activity. Controls are not synced
     * to stored values here; onViewCreated does that next.
     */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clock, container, false);

        // The cast assumes the host is ActivityMain, and another host would throw
        // ClassCastException. When the fragment has no activity the result is null, and both the
        // ad load and the listener registration are skipped.
        activityMain = (ActivityMain) getActivity();
        if (activityMain != null) {

            // The builder takes the ad unit id string as given. forNativeAd supplies the callback
            // that receives a loaded ad.
            AdLoader adLoader = new AdLoader.Builder(activityMain, "ca-app-pub-0000000000000000/0000000000")
                    .forNativeAd(nativeAd -> {
                        logDebug("Native ad is loaded.");

                        // Discard the ad if the activity is already destroyed
                        if (activityMain.isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }

                        // A default-built style is applied, so the template uses its own look.
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                        // The ad is placed in a template inside this fragment's own view, captured
                        // by the lambda, and the template is made visible only once an ad has
                        // arrived.
                        TemplateView template = view.findViewById(R.id.my_template_1);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                        template.setVisibility(View.VISIBLE);
                    })
                    .withAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                            // A failed load is only logged, so the template keeps whatever
                            // visibility the layout gives it.
                            logDebug("Native ad load error: " + adError.getMessage());
                        }
                    })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            .build())
                    .build();

            // One request per created view; a recreated view starts a new load.
            adLoader.loadAd(new AdRequest.Builder().build());
        }

        // Must be assigned before the first run of the existence check below, or that run would
        // see null and show the warning.
        appWidgetManager = AppWidgetManager.getInstance(context);

        cardViewWarning = view.findViewById(R.id.sectionNoWidgetWarning);
        // Runs the check at once instead of after 3000 ms, so the warning is right on first
        // display. It must come after cardViewWarning is bound, and run() then schedules itself
        // again.
        runnableWidgetExistenceCheck.run();
        TextView textViewWidgetNotFound = view.findViewById(R.id.textViewWidgetNoFound);
        // On Android O and later a different explanation text is shown for the missing widget.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            textViewWidgetNotFound.setText(R.string.widget_not_found_api_o);
        }

        // Each preset writes a fixed set of keys in one apply() and then calls updateUI, which
        // reloads every control and pushes the widgets. Keys a preset leaves out keep their old
        // values; this one does not touch the date settings, the tap action or "face_color".
        ImageView imageViewPreset01 = view.findViewById(R.id.imageViewPreset01);
        imageViewPreset01.setOnClickListener(v -> {

            // Colors are full ARGB ints with alpha 0xFF. Opacity, blur, distance and direction
            // values are seek-bar steps in the same units the bars store.
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_TEXTURE)
                    .putInt("face_texture", 5)
                    .putInt("bevel_highlight_color", 0xFFFFFFFF)
                    .putInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .putInt("bevel_highlight_opacity", 5)
                    .putInt("bevel_shadow_color", 0xFF000000)
                    .putInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .putInt("bevel_shadow_opacity", 5)
                    .putInt("outline_opacity", 0)
                    .putBoolean("shadow", true)
                    .putInt("shadow_color", 0xFF000000)
                    .putInt("shadow_opacity", 2)
                    .putInt("shadow_blur", 2)
                    .putInt("shadow_distance", 2)
                    .putInt("shadow_direction", 5)
                    .putInt("overall_opacity", 4)
                    .apply();

            updateUI();
        });

        ImageView imageViewPreset02 = view.findViewById(R.id.imageViewPreset02);
        imageViewPreset02.setOnClickListener(v -> {

            // Chooses a solid color face, so it writes "face_color" rather than "face_texture".
            // The highlight and shadow bevels here use different blend modes from each other.
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_COLOR)
                    .putInt("face_color", 0xFFFFC000)
                    .putInt("bevel_highlight_color", 0xFFFFFFFF)
                    .putInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .putInt("bevel_highlight_opacity", 5)
                    .putInt("bevel_shadow_color", 0xFFFF0000)
                    .putInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_MODE_NORMAL)
                    .putInt("bevel_shadow_opacity", 5)
                    .putInt("outline_opacity", 0)
                    .putBoolean("shadow", true)
                    .putInt("shadow_color", 0xFF000000)
                    .putInt("shadow_opacity", 2)
                    .putInt("shadow_blur", 2)
                    .putInt("shadow_distance", 2)
                    .putInt("shadow_direction", 5)
                    .putInt("overall_opacity", 4)
                    .apply();

            updateUI();
        });

        ImageView imageViewPreset03 = view.findViewById(R.id.imageViewPreset03);
        imageViewPreset03.setOnClickListener(v -> {

            // Same structure as the first preset but with texture 18 and a non-black shadow color.
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_TEXTURE)
                    .putInt("face_texture", 18)
                    .putInt("bevel_highlight_color", 0xFFFFFFFF)
                    .putInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .putInt("bevel_highlight_opacity", 5)
                    .putInt("bevel_shadow_color", 0xFF000000)
                    .putInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .putInt("bevel_shadow_opacity", 5)
                    .putInt("outline_opacity", 0)
                    .putBoolean("shadow", true)
                    .putInt("shadow_color", 0xFFC1272D)
                    .putInt("shadow_opacity", 2)
                    .putInt("shadow_blur", 2)
                    .putInt("shadow_distance", 2)
                    .putInt("shadow_direction", 5)
                    .putInt("overall_opacity", 4)
                    .apply();

            updateUI();
        });

        ImageView imageViewPreset04 = view.findViewById(R.id.imageViewPreset04);
        imageViewPreset04.setOnClickListener(v -> {

            // Uses normal-mode bevels with a low highlight step of 1 and a white bevel shadow at
            // step 5.
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_TEXTURE)
                    .putInt("face_texture", 3)
                    .putInt("bevel_highlight_color", 0xFFFFFFFF)
                    .putInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_MODE_NORMAL)
                    .putInt("bevel_highlight_opacity", 1)
                    .putInt("bevel_shadow_color", 0xFFFFFFFF)
                    .putInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_MODE_NORMAL)
                    .putInt("bevel_shadow_opacity", 5)
                    .putInt("outline_opacity", 0)
                    .putBoolean("shadow", true)
                    .putInt("shadow_color", 0xFF000000)
                    .putInt("shadow_opacity", 2)
                    .putInt("shadow_blur", 2)
                    .putInt("shadow_distance", 2)
                    .putInt("shadow_direction", 5)
                    .putInt("overall_opacity", 4)
                    .apply();

            updateUI();
        });

        ImageView imageViewPreset05 = view.findViewById(R.id.imageViewPreset05);
        imageViewPreset05.setOnClickListener(v -> {

            // Removes the face and sets both bevel opacities to 0, so only the white outline at
            // step 5 and the shadow draw. The bevel colors, "face_color" and "face_texture" are
            // left untouched.
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_NONE)
                    .putInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .putInt("bevel_highlight_opacity", 0)
                    .putInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .putInt("bevel_shadow_opacity", 0)
                    .putInt("outline_opacity", 5)
                    .putInt("outline_color", 0xFFFFFFFF)
                    .putBoolean("shadow", true)
                    .putInt("shadow_color", 0xFF000000)
                    .putInt("shadow_opacity", 2)
                    .putInt("shadow_blur", 2)
                    .putInt("shadow_distance", 2)
                    .putInt("shadow_direction", 5)
                    .putInt("overall_opacity", 4)
                    .apply();

            updateUI();
        });

        ImageView imageViewPresetRandom = view.findViewById(R.id.imageViewPresetRandom);
        imageViewPresetRandom.setOnClickListener(v -> {

            // Ranges follow from nextInt's exclusive bound: face 0..2, texture 1..16, bevel modes
            // 0..1, opacity steps 0..5, shadow steps 0..4 and direction 0..7. "overall_opacity"
            // stays fixed at 4 and "shadow" is not written. Colors are sampled from the band
            // bitmap.
            pref.edit()
                    .putInt("face", random.nextInt(3)) // 0 - None, 1 - Color, 2 - Texture
                    .putInt("face_texture", random.nextInt(16) + 1) // texture image
                    .putInt("face_color", randomColor())
                    .putInt("bevel_highlight_mode", random.nextInt(2)) // 0 - Normal, 1 - Overlay
                    .putInt("fill_opacity", random.nextInt(6))
                    .putInt("bevel_highlight_color", randomColor())
                    .putInt("bevel_highlight_opacity", random.nextInt(6))
                    .putInt("bevel_shadow_color", randomColor())
                    .putInt("bevel_shadow_mode", random.nextInt(2)) // 0 - Normal, 1 - Overlay
                    .putInt("bevel_shadow_opacity", random.nextInt(6))
                    .putInt("outline_opacity", random.nextInt(6))
                    .putInt("outline_color", randomColor())
                    .putInt("shadow_color", randomColor())
                    .putInt("shadow_opacity", random.nextInt(5))
                    .putInt("shadow_blur", random.nextInt(5))
                    .putInt("shadow_distance", random.nextInt(5))
                    .putInt("shadow_direction", random.nextInt(8))
                    .putInt("overall_opacity", 4)
                    .apply();

            updateUI();
        });

        // Writes the mode and toggles the two sub-sections directly instead of running the full
        // updateUI. The containers are bound further down, which works because these listeners can
        // only run after onCreateView has finished.
        radioButtonFaceFillTexture = view.findViewById(R.id.radioButtonFaceFillTexture);
        radioButtonFaceFillTexture.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_TEXTURE)
                    .apply();
            containerFaceFillTexture.setVisibility(View.VISIBLE);
            textViewFaceFillColor.setVisibility(View.GONE);
            updateAllWidgets();
        });
        radioButtonFaceFillColor = view.findViewById(R.id.radioButtonFaceFillColor);
        radioButtonFaceFillColor.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_COLOR)
                    .apply();
            containerFaceFillTexture.setVisibility(View.GONE);
            textViewFaceFillColor.setVisibility(View.VISIBLE);
            updateAllWidgets();
        });
        radioButtonFaceFillNone = view.findViewById(R.id.radioButtonFaceFillNone);
        radioButtonFaceFillNone.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face", Constants.CLOCK_FACE_NONE)
                    .apply();
            containerFaceFillTexture.setVisibility(View.GONE);
            textViewFaceFillColor.setVisibility(View.GONE);
            updateAllWidgets();
        });

        containerFaceFillTexture = view.findViewById(R.id.containerFaceFillTexture);

        // Each thumbnail writes its own number, rechecks all 24 so that only the new one shows as
        // checked, and pushes the change to the widgets.
        imageViewFaceTexture01 = view.findViewById(R.id.imageViewFaceTexture01);
        imageViewFaceTexture01.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 1)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture02 = view.findViewById(R.id.imageViewFaceTexture02);
        imageViewFaceTexture02.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 2)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture03 = view.findViewById(R.id.imageViewFaceTexture03);
        imageViewFaceTexture03.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 3)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture04 = view.findViewById(R.id.imageViewFaceTexture04);
        imageViewFaceTexture04.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 4)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture05 = view.findViewById(R.id.imageViewFaceTexture05);
        imageViewFaceTexture05.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 5)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture06 = view.findViewById(R.id.imageViewFaceTexture06);
        imageViewFaceTexture06.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 6)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture07 = view.findViewById(R.id.imageViewFaceTexture07);
        imageViewFaceTexture07.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 7)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture08 = view.findViewById(R.id.imageViewFaceTexture08);
        imageViewFaceTexture08.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 8)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture09 = view.findViewById(R.id.imageViewFaceTexture09);
        imageViewFaceTexture09.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 9)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture10 = view.findViewById(R.id.imageViewFaceTexture10);
        imageViewFaceTexture10.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 10)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture11 = view.findViewById(R.id.imageViewFaceTexture11);
        imageViewFaceTexture11.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 11)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture12 = view.findViewById(R.id.imageViewFaceTexture12);
        imageViewFaceTexture12.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 12)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture13 = view.findViewById(R.id.imageViewFaceTexture13);
        imageViewFaceTexture13.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 13)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture14 = view.findViewById(R.id.imageViewFaceTexture14);
        imageViewFaceTexture14.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 14)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture15 = view.findViewById(R.id.imageViewFaceTexture15);
        imageViewFaceTexture15.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 15)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture16 = view.findViewById(R.id.imageViewFaceTexture16);
        imageViewFaceTexture16.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 16)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture17 = view.findViewById(R.id.imageViewFaceTexture17);
        imageViewFaceTexture17.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 17)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture18 = view.findViewById(R.id.imageViewFaceTexture18);
        imageViewFaceTexture18.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 18)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture19 = view.findViewById(R.id.imageViewFaceTexture19);
        imageViewFaceTexture19.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 19)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture20 = view.findViewById(R.id.imageViewFaceTexture20);
        imageViewFaceTexture20.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 20)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture21 = view.findViewById(R.id.imageViewFaceTexture21);
        imageViewFaceTexture21.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 21)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture22 = view.findViewById(R.id.imageViewFaceTexture22);
        imageViewFaceTexture22.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 22)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture23 = view.findViewById(R.id.imageViewFaceTexture23);
        imageViewFaceTexture23.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 23)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });
        imageViewFaceTexture24 = view.findViewById(R.id.imageViewFaceTexture24);
        imageViewFaceTexture24.setOnClickListener(v -> {
            pref.edit()
                    .putInt("face_texture", 24)
                    .apply();
            updateFaceTextureCheckables();
            updateAllWidgets();
        });

        textViewFaceFillColor = view.findViewById(R.id.textViewFaceFillColor);
        // The fragment never writes the color itself. It hands the activity the key, the default
        // used when the key is unset and the dialog title resource.
        textViewFaceFillColor.setOnClickListener(v -> popUpColorPicker("face_color", Constants.CLOCK_FACE_COLOR_DEFAULT, R.string.color_picker_face_fill));
        textViewBevelHighlightColor = view.findViewById(R.id.textViewBevelHighlightColor);
        textViewBevelHighlightColor.setOnClickListener(view1 -> popUpColorPicker("bevel_highlight_color", Constants.CLOCK_BEVEL_HIGHLIGHT_COLOR_DEFAULT, R.string.color_picker_bevel_highlight));
        radioButtonBevelHighlightModeNormal = view.findViewById(R.id.radioButtonBevelHighlightModeNormal);
        // Bevel mode buttons store Constants.CLOCK_BEVEL_MODE_NORMAL or _OVERLAY, the same values
        // the presets write.
        radioButtonBevelHighlightModeNormal.setOnClickListener(v -> {
            pref.edit()
                    .putInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_MODE_NORMAL)
                    .apply();
            updateAllWidgets();
        });
        radioButtonBevelHighlightModeOverlay = view.findViewById(R.id.radioButtonBevelHighlightModeOverlay);
        radioButtonBevelHighlightModeOverlay.setOnClickListener(v -> {
            pref.edit()
                    .putInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .apply();
            updateAllWidgets();
        });
        seekBarBevelHighlightOpacity = view.findViewById(R.id.seekBarBevelHighlightOpacity);
        // The fromUser guard matters because updateUI's setProgress also calls onProgressChanged.
        // Without it, every programmatic sync would re-write the key and push the widgets once per
        // bar.
        seekBarBevelHighlightOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("bevel_highlight_opacity", progress).apply();
                    updateAllWidgets();
                }
            }
            // Start and stop of dragging need no action; the value is saved on every change while
            // dragging.
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        textViewBevelShadowColor = view.findViewById(R.id.textViewBevelShadowColor);
        textViewBevelShadowColor.setOnClickListener(v -> popUpColorPicker("bevel_shadow_color", Constants.CLOCK_BEVEL_SHADOW_COLOR_DEFAULT, R.string.color_picker_bevel_shadow));
        radioButtonBevelShadowModeNormal = view.findViewById(R.id.radioButtonBevelShadowModeNormal);
        radioButtonBevelShadowModeNormal.setOnClickListener(v -> {
            pref.edit()
                    .putInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_MODE_NORMAL)
                    .apply();
            updateAllWidgets();
        });
        radioButtonBevelShadowModeOverlay = view.findViewById(R.id.radioButtonBevelShadowModeOverlay);
        radioButtonBevelShadowModeOverlay.setOnClickListener(v -> {
            pref.edit()
                    .putInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_MODE_OVERLAY)
                    .apply();
            updateAllWidgets();
        });
        seekBarBevelShadowOpacity = view.findViewById(R.id.seekBarBevelShadowOpacity);
        seekBarBevelShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("bevel_shadow_opacity", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        textViewOutlineColor = view.findViewById(R.id.textViewOutlineColor);
        textViewOutlineColor.setOnClickListener(view1 -> popUpColorPicker("outline_color", Constants.CLOCK_OUTLINE_COLOR_DEFAULT, R.string.color_picker_outline));
        seekBarOutlineOpacity = view.findViewById(R.id.seekBarOutlineOpacity);
        seekBarOutlineOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("outline_opacity", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        switchDate = view.findViewById(R.id.switchDateShow);
        // Also fires when updateUI changes the switch state, which then writes the same boolean
        // back and pushes the widgets once more.
        switchDate.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("date", isChecked).apply();
            containerDate.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            updateAllWidgets();
        });

        containerDate = view.findViewById(R.id.containerDate);

        textViewDateColor = view.findViewById(R.id.textViewDateColor);
        textViewDateColor.setOnClickListener(v -> popUpColorPicker("date_color", Constants.CLOCK_DATE_COLOR_DEFAULT, R.string.color_picker_date));
        radioButtonDateOrderDMY = view.findViewById(R.id.radioButtonDateOrderDMY);
        // The isChecked test writes the key only when the click left this button checked. The same
        // pattern repeats for every date option below.
        radioButtonDateOrderDMY.setOnClickListener(v -> {
            if (radioButtonDateOrderDMY.isChecked()) {
                pref.edit()
                        .putInt("clock_date_order", Constants.CLOCK_DATE_ORDER_DMY)
                        .apply();
                updateAllWidgets();
            }
        });
        radioButtonDateOrderMDY = view.findViewById(R.id.radioButtonDateOrderMDY);
        radioButtonDateOrderMDY.setOnClickListener(v -> {
            if (radioButtonDateOrderMDY.isChecked()) {
                pref.edit()
                        .putInt("clock_date_order", Constants.CLOCK_DATE_ORDER_MDY)
                        .apply();
                updateAllWidgets();
            }
        });
        radioButtonDateOrderYMD = view.findViewById(R.id.radioButtonDateOrderYMD);
        radioButtonDateOrderYMD.setOnClickListener(v -> {
            if (radioButtonDateOrderYMD.isChecked()) {
                pref.edit()
                        .putInt("clock_date_order", Constants.CLOCK_DATE_ORDER_YMD)
                        .apply();
                updateAllWidgets();
            }
        });
        // Day-of-week choices: long, short or off, stored in "clock_date_day_of_week".
        radioButtonDateDayOfWeekLong = view.findViewById(R.id.radioButtonDateDayOfWeekLong);
        radioButtonDateDayOfWeekLong.setOnClickListener(v -> {
            if (radioButtonDateDayOfWeekLong.isChecked()) {
                pref.edit()
                        .putInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_LONG)
                        .apply();
                updateAllWidgets();
            }
        });
        radioButtonDateDayOfWeekShort = view.findViewById(R.id.radioButtonDateDayOfWeekShort);
        radioButtonDateDayOfWeekShort.setOnClickListener(v -> {
            if (radioButtonDateDayOfWeekShort.isChecked()) {
                pref.edit()
                        .putInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_SHORT)
                        .apply();
                updateAllWidgets();
            }
        });
        radioButtonDateDayOfWeekOff = view.findViewById(R.id.radioButtonDateDayOfWeekOff);
        radioButtonDateDayOfWeekOff.setOnClickListener(v -> {
            if (radioButtonDateDayOfWeekOff.isChecked()) {
                pref.edit()
                        .putInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_OFF)
                        .apply();
                updateAllWidgets();
            }
        });
        // Only two month formats exist, so the month group has no off choice, unlike the
        // day-of-week and year groups.
        radioButtonDateMonthLong = view.findViewById(R.id.radioButtonDateMonthLong);
        radioButtonDateMonthLong.setOnClickListener(v -> {
            if (radioButtonDateMonthLong.isChecked()) {
                pref.edit()
                        .putInt("clock_date_month", Constants.CLOCK_DATE_MONTH_LONG)
                        .apply();
                updateAllWidgets();
            }
        });
        radioButtonDateMonthShort = view.findViewById(R.id.radioButtonDateMonthShort);
        radioButtonDateMonthShort.setOnClickListener(v -> {
            if (radioButtonDateMonthShort.isChecked()) {
                pref.edit()
                        .putInt("clock_date_month", Constants.CLOCK_DATE_MONTH_SHORT)
                        .apply();
                updateAllWidgets();
            }
        });
        // Year choices: long, short or off, stored in "clock_date_year".
        radioButtonDateYearLong = view.findViewById(R.id.radioButtonDateYearLong);
        radioButtonDateYearLong.setOnClickListener(v -> {
            if (radioButtonDateYearLong.isChecked()) {
                pref.edit()
                        .putInt("clock_date_year", Constants.CLOCK_DATE_YEAR_LONG)
                        .apply();
                updateAllWidgets();
            }
        });
        radioButtonDateYearShort = view.findViewById(R.id.radioButtonDateYearShort);
        radioButtonDateYearShort.setOnClickListener(v -> {
            if (radioButtonDateYearShort.isChecked()) {
                pref.edit()
                        .putInt("clock_date_year", Constants.CLOCK_DATE_YEAR_SHORT)
                        .apply();
                updateAllWidgets();
            }
        });
        radioButtonDateYearOff = view.findViewById(R.id.radioButtonDateYearOff);
        radioButtonDateYearOff.setOnClickListener(v -> {
            if (radioButtonDateYearOff.isChecked()) {
                pref.edit()
                        .putInt("clock_date_year", Constants.CLOCK_DATE_YEAR_OFF)
                        .apply();
                updateAllWidgets();
            }
        });
        seekBarDateFontScale = view.findViewById(R.id.seekBarDateFontScale);
        seekBarDateFontScale.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("clock_date_font_scale", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        switchShadow = view.findViewById(R.id.switchShadow);
        // Same pattern as the date switch, and it also fires when updateUI changes the switch
        // state.
        switchShadow.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("shadow", isChecked).apply();
            containerShadow.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            updateAllWidgets();
        });

        containerShadow = view.findViewById(R.id.containerShadow);

        seekBarShadowOpacity = view.findViewById(R.id.seekBarShadowOpacity);
        seekBarShadowOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_opacity", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        seekBarShadowBlurRadius = view.findViewById(R.id.seekBarShadowBlur);
        seekBarShadowBlurRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_blur", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        // Direction is stored as a step on the bar; the random preset draws it from 0..7.
        seekBarShadowDirection = view.findViewById(R.id.seekBarShadowDirection);
        seekBarShadowDirection.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_direction", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        seekBarShadowDistance = view.findViewById(R.id.seekBarShadowDistance);
        seekBarShadowDistance.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("shadow_distance", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });
        textViewShadowColor = view.findViewById(R.id.textViewShadowColor);
        textViewShadowColor.setOnClickListener(view1 -> popUpColorPicker("shadow_color", Constants.CLOCK_SHADOW_COLOR_DEFAULT, R.string.color_picker_shadow));

        seekBarOverallOpacity = view.findViewById(R.id.seekBarOverallOpacity);
        // Presets and the random preset always store 4 here.
        seekBarOverallOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    pref.edit().putInt("overall_opacity", progress).apply();
                    updateAllWidgets();
                }
            }
            public void onStartTrackingTouch(SeekBar seekBar) { } public void onStopTrackingTouch(SeekBar seekBar) { }
        });

        switchClock24Hour = view.findViewById(R.id.switchClock24Hour);
        switchClock24Hour.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("clock_24_hour", isChecked).apply();
            updateAllWidgets();
        });

        radioButtonTapNone = view.findViewById(R.id.radioButtonTapNone);
        radioButtonTapNone.setOnClickListener(v -> {
            pref.edit()
                    .putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_NONE)
                    .apply();
            updateAllWidgets();
        });
        radioButtonTapApp = view.findViewById(R.id.radioButtonTapApp);
        radioButtonTapApp.setOnClickListener(v -> {
            pref.edit()
                    .putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_APP)
                    .apply();
            updateAllWidgets();
        });
        radioButtonTapAlarm = view.findViewById(R.id.radioButtonTapAlarm);
        // After saving, a long toast shows a notice string about the alarm tap action. updateUI
        // may later reset this choice to none if no alarm screen can be opened.
        radioButtonTapAlarm.setOnClickListener(v -> {
            pref.edit()
                    .putInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_ALARM)
                    .apply();
            updateAllWidgets();
            Toast.makeText(context, R.string.clock_tap_action_alarm_notification, Toast.LENGTH_LONG).show();
        });

        TextView textViewBatteryOptimizationReminder = view.findViewById(R.id.textViewBatteryOptimizationReminder);
        // The reminder is hidden below Android M and shown on M and later.
        textViewBatteryOptimizationReminder.setVisibility(Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? View.GONE : View.VISIBLE);

        // Registration lets the activity call back into this fragment through the interface, for
        // example to refresh swatches after a color is picked.
        if (activityMain != null) activityMain.setFragmentClockListener(this);

        // Must be set before updateColorSwatches just below, or the swatch refresh would return
        // without doing anything.
        inflatedUI = true;
        // Pushes the widgets once with whatever is stored before the controls are synced; updateUI
        // in onViewCreated pushes again.
        updateAllWidgets();
        updateColorSwatches();
        return view;
    }

    /**
     * Reads the stored texture, or Constants.CLOCK_FACE_TEXTURE_DEFAULT if none is stored, and
     * sets each thumbnail's checked state by equality. A value from 1 to 24 checks exactly one
     * thumbnail, and any other value leaves all unchecked.
     */
    private void updateFaceTextureCheckables() {
        int textureID = pref.getInt("face_texture", Constants.CLOCK_FACE_TEXTURE_DEFAULT);
        imageViewFaceTexture01.setChecked(textureID == 1);
        imageViewFaceTexture02.setChecked(textureID == 2);
        imageViewFaceTexture03.setChecked(textureID == 3);
        imageViewFaceTexture04.setChecked(textureID == 4);
        imageViewFaceTexture05.setChecked(textureID == 5);
        imageViewFaceTexture06.setChecked(textureID == 6);
        imageViewFaceTexture07.setChecked(textureID == 7);
        imageViewFaceTexture08.setChecked(textureID == 8);
        imageViewFaceTexture09.setChecked(textureID == 9);
        imageViewFaceTexture10.setChecked(textureID == 10);
        imageViewFaceTexture11.setChecked(textureID == 11);
        imageViewFaceTexture12.setChecked(textureID == 12);
        imageViewFaceTexture13.setChecked(textureID == 13);
        imageViewFaceTexture14.setChecked(textureID == 14);
        imageViewFaceTexture15.setChecked(textureID == 15);
        imageViewFaceTexture16.setChecked(textureID == 16);
        imageViewFaceTexture17.setChecked(textureID == 17);
        imageViewFaceTexture18.setChecked(textureID == 18);
        imageViewFaceTexture19.setChecked(textureID == 19);
        imageViewFaceTexture20.setChecked(textureID == 20);
        imageViewFaceTexture21.setChecked(textureID == 21);
        imageViewFaceTexture22.setChecked(textureID == 22);
        imageViewFaceTexture23.setChecked(textureID == 23);
        imageViewFaceTexture24.setChecked(textureID == 24);
    }

    /**
     * Sends two signals: the activity redraws its preview, and "clock_update_now" is set to true
     * in the shared preferences for whatever reads that flag. Both are skipped when there is no
     * activity.
     */
    private void updateAllWidgets() {
        if (activityMain != null) {
            activityMain.updateWidgetPreview();
            pref.edit().putBoolean("clock_update_now", true).apply();
        }
    }

    /**
     * Tints a new swatch for each of the six color labels from the stored color, or its default,
     * and sets it as the label's right drawable. It does nothing until pref is loaded and the
     * views are bound.
     */
    private void updateColorSwatches() {
        if (pref != null && inflatedUI) {

            int faceColor = pref.getInt("face_color", Constants.CLOCK_FACE_COLOR_DEFAULT);
            Drawable colorSwatch = getTintedDrawable(faceColor);
            textViewFaceFillColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatch, null);

            int bevelHighlightColor = pref.getInt("bevel_highlight_color", Constants.CLOCK_BEVEL_HIGHLIGHT_COLOR_DEFAULT);
            colorSwatch = getTintedDrawable(bevelHighlightColor);
            textViewBevelHighlightColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatch, null);

            int bevelShadowColor = pref.getInt("bevel_shadow_color", Constants.CLOCK_BEVEL_SHADOW_COLOR_DEFAULT);
            colorSwatch = getTintedDrawable(bevelShadowColor);
            textViewBevelShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatch, null);

            int outlineColor = pref.getInt("outline_color", Constants.CLOCK_OUTLINE_COLOR_DEFAULT);
            colorSwatch = getTintedDrawable(outlineColor);
            textViewOutlineColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatch, null);

            int dateColor = pref.getInt("date_color", Constants.CLOCK_DATE_COLOR_DEFAULT);
            colorSwatch = getTintedDrawable(dateColor);
            textViewDateColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatch, null);

            int shadowColor = pref.getInt("shadow_color", Constants.CLOCK_SHADOW_COLOR_DEFAULT);
            colorSwatch = getTintedDrawable(shadowColor);
            textViewShadowColor.setCompoundDrawablesWithIntrinsicBounds(null, null, colorSwatch, null);
        }
    }

    /**
     * MULTIPLY multiplies each channel of the swatch by the given color, so white swatch pixels
     * take the color fully and black ones stay black. For example, white times 0xFFFF0000 gives
     * red. If the drawable cannot be loaded it returns null, and the label then shows no drawable
     * on that side.
     */
    private Drawable getTintedDrawable(int color) {
        Drawable colorSwatch = ContextCompat.getDrawable(context, R.drawable.color_swatch);
        if (colorSwatch == null) return null;
        // BlendModeColorFilter exists only from Android Q, so older versions use the equivalent
        // PorterDuff filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            colorSwatch.setColorFilter(new BlendModeColorFilter(color, BlendMode.MULTIPLY));
        } else {
            colorSwatch.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        }

        return colorSwatch;
    }

    /**
     * Reads every key with its Constants default and sets each control to match. Radio buttons are
     * checked by equality, so a stored value that matches none of a group's constants leaves that
     * whole group unchecked. Sub-section visibility follows the face mode and the date and shadow
     * switches.
     */
    private void updateUI() {
        int face = pref.getInt("face", Constants.CLOCK_FACE_DEFAULT);
        radioButtonFaceFillTexture.setChecked(face == Constants.CLOCK_FACE_TEXTURE);
        radioButtonFaceFillColor.setChecked(face == Constants.CLOCK_FACE_COLOR);
        radioButtonFaceFillNone.setChecked(face == Constants.CLOCK_FACE_NONE);
        // The texture grid is shown only for the texture face and the color label only for the
        // color face, so the none face hides both.
        containerFaceFillTexture.setVisibility(face == Constants.CLOCK_FACE_TEXTURE ? View.VISIBLE : View.GONE);
        textViewFaceFillColor.setVisibility(face == Constants.CLOCK_FACE_COLOR ? View.VISIBLE : View.GONE);
        int bevelHighlightMode = pref.getInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_HIGHLIGHT_MODE_DEFAULT);
        radioButtonBevelHighlightModeNormal.setChecked(bevelHighlightMode == Constants.CLOCK_BEVEL_MODE_NORMAL);
        radioButtonBevelHighlightModeOverlay.setChecked(bevelHighlightMode == Constants.CLOCK_BEVEL_MODE_OVERLAY);
        seekBarBevelHighlightOpacity.setProgress(pref.getInt("bevel_highlight_opacity", Constants.CLOCK_BEVEL_HIGHLIGHT_OPACITY_DEFAULT));
        int bevelShadowMode = pref.getInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_SHADOW_MODE_DEFAULT);
        radioButtonBevelShadowModeNormal.setChecked(bevelShadowMode == Constants.CLOCK_BEVEL_MODE_NORMAL);
        radioButtonBevelShadowModeOverlay.setChecked(bevelShadowMode == Constants.CLOCK_BEVEL_MODE_OVERLAY);
        seekBarBevelShadowOpacity.setProgress(pref.getInt("bevel_shadow_opacity", Constants.CLOCK_BEVEL_SHADOW_OPACITY_DEFAULT));
        seekBarOutlineOpacity.setProgress(pref.getInt("outline_opacity", Constants.CLOCK_OUTLINE_OPACITY_DEFAULT));

        boolean dateShow = pref.getBoolean("date", Constants.CLOCK_DATE_DEFAULT);
        switchDate.setChecked(dateShow);
        containerDate.setVisibility(dateShow ? View.VISIBLE : View.GONE);
        int dateOrder = pref.getInt("clock_date_order", Constants.CLOCK_DATE_ORDER_DEFAULT);
        radioButtonDateOrderDMY.setChecked(dateOrder == Constants.CLOCK_DATE_ORDER_DMY);
        radioButtonDateOrderMDY.setChecked(dateOrder == Constants.CLOCK_DATE_ORDER_MDY);
        radioButtonDateOrderYMD.setChecked(dateOrder == Constants.CLOCK_DATE_ORDER_YMD);
        int dateDayOfWeek = pref.getInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_DEFAULT);
        radioButtonDateDayOfWeekLong.setChecked(dateDayOfWeek == Constants.CLOCK_DATE_DAY_OF_WEEK_LONG);
        radioButtonDateDayOfWeekShort.setChecked(dateDayOfWeek == Constants.CLOCK_DATE_DAY_OF_WEEK_SHORT);
        radioButtonDateDayOfWeekOff.setChecked(dateDayOfWeek == Constants.CLOCK_DATE_DAY_OF_WEEK_OFF);
        int dateMonth = pref.getInt("clock_date_month", Constants.CLOCK_DATE_MONTH_DEFAULT);
        radioButtonDateMonthLong.setChecked(dateMonth == Constants.CLOCK_DATE_MONTH_LONG);
        radioButtonDateMonthShort.setChecked(dateMonth == Constants.CLOCK_DATE_MONTH_SHORT);
        int dateYear = pref.getInt("clock_date_year", Constants.CLOCK_DATE_YEAR_DEFAULT);
        radioButtonDateYearLong.setChecked(dateYear == Constants.CLOCK_DATE_YEAR_LONG);
        radioButtonDateYearShort.setChecked(dateYear == Constants.CLOCK_DATE_YEAR_SHORT);
        radioButtonDateYearOff.setChecked(dateYear == Constants.CLOCK_DATE_YEAR_OFF);
        seekBarDateFontScale.setProgress(pref.getInt("clock_date_font_scale", Constants.CLOCK_DATE_FONT_SCALE_DEFAULT));

        boolean shadowShow = pref.getBoolean("shadow", Constants.CLOCK_SHADOW_DEFAULT);
        switchShadow.setChecked(shadowShow);
        containerShadow.setVisibility(shadowShow ? View.VISIBLE : View.GONE);
        seekBarShadowOpacity.setProgress(pref.getInt("shadow_opacity", Constants.CLOCK_SHADOW_OPACITY_DEFAULT));
        seekBarShadowBlurRadius.setProgress(pref.getInt("shadow_blur", Constants.CLOCK_SHADOW_BLUR_DEFAULT));
        seekBarShadowDirection.setProgress(pref.getInt("shadow_direction", Constants.CLOCK_SHADOW_DIRECTION_DEFAULT));
        seekBarShadowDistance.setProgress(pref.getInt("shadow_distance", Constants.CLOCK_SHADOW_DISTANCE_DEFAULT));

        seekBarOverallOpacity.setProgress(pref.getInt("overall_opacity", Constants.CLOCK_OVERALL_OPACITY_DEFAULT));

        boolean is24Hour = pref.getBoolean("clock_24_hour", Constants.CLOCK_24_HOUR);
        switchClock24Hour.setChecked(is24Hour);

        int clockTapAction = pref.getInt("clock_tap_action", Constants.CLOCK_TAP_ACTION_DEFAULT);
        // The alarm action needs Android KitKat or later and an app that handles
        // ACTION_SHOW_ALARMS. If either is missing, the stored choice is replaced and persisted,
        // so the widget and the buttons agree.
        if (clockTapAction == Constants.CLOCK_TAP_ACTION_ALARM && (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !isAbleOpenAlarms)) {
            clockTapAction = Constants.CLOCK_TAP_ACTION_NONE;
            pref.edit().putInt("clock_tap_action", clockTapAction).apply();
        }
        radioButtonTapNone.setChecked(clockTapAction == Constants.CLOCK_TAP_ACTION_NONE);
        radioButtonTapApp.setChecked(clockTapAction == Constants.CLOCK_TAP_ACTION_APP);
        radioButtonTapAlarm.setChecked(clockTapAction == Constants.CLOCK_TAP_ACTION_ALARM);

        // Texture checks come first, then the widget push, so the preview reflects the reloaded
        // values; the swatches refresh last from the same keys.
        updateFaceTextureCheckables();
        updateAllWidgets();
        updateColorSwatches();
    }

    /**
     * The parameter named pref is the preference key string and shadows the field. Without an
     * activity the click does nothing.
     */
    private void popUpColorPicker(String pref, int defaultValue, int title) {
        if (activityMain != null) activityMain.getColorFromPopupColorPicker(pref, defaultValue, title);
    }

    /**
     * Picks a uniformly random pixel of the band bitmap and returns it as an ARGB int. For a band
     * 200 pixels wide and 10 high, column is 0..199 and row is 0..9, always inside the bitmap.
     */
    private int randomColor() {
        int column = random.nextInt(colorBandWidth);
        int row = random.nextInt(colorBandHeight);
        return bitmapColorBand.getPixel(column, row);
    }

    /**
     * Entry point through ActivityMain.FragmentClockInterface. It inherits updateColorSwatches'
     * guard, so it is a no-op before the view is bound.
     */
    public void fragmentClockUpdateSwatches() { updateColorSwatches(); }

    //  Function to check for existence of Clock Widgets, otherwise to show notification about creating one
    Handler handlerWidgetExistenceCheck = new Handler();
    /**
     * Counts the widget ids the system holds for ClockWidgetProvider. An empty array means none is
     * placed, and the warning card then shows.
     */
    Runnable runnableWidgetExistenceCheck = new Runnable() {
        @Override
        public void run() {
            boolean anyWidgetFound = (appWidgetManager != null) && (appWidgetManager.getAppWidgetIds(new ComponentName(context, ClockWidgetProvider.class)).length > 0);

            cardViewWarning.setVisibility(anyWidgetFound ? View.GONE : View.VISIBLE);

            // Reschedules unconditionally, so the check repeats every 3000 ms once started, until
            // onDestroyView removes it.
            handlerWidgetExistenceCheck.postDelayed(this, 3000);
        }
    };

    /**
     * Every message goes to Constants.APP_TAG with a "[FCLOCK]" prefix, so this fragment's lines
     * can be filtered out of the shared log tag.
     */
    void logDebug(String log) {
        Log.d(Constants.APP_TAG, "[FCLOCK] " + log);
    }
}
