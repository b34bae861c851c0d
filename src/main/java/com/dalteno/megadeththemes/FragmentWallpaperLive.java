/*
 * Settings screen for the app's live wallpapers. Each preview image opens the system live
 * wallpaper chooser for a wallpaper class in this package. Each seek bar or switch writes its
 * value to the shared preferences file and then calls Constants.LiveWallpaperSettingsChanged.
 * updateUI runs from onViewCreated, after onCreateView has found every widget, and loads the
 * stored values back into the widgets, falling back to defaults held by the Ani classes and
 * Constants. An interstitial ad is loaded with each new view and shown only after the chooser
 * returns RESULT_OK; failed loads are retried after a delay through adLoadHandler up to a limit,
 * and onDestroyView cancels any pending retry.
 */
package com.dalteno.megadeththemes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAdOptions;

public class FragmentWallpaperLive extends Fragment {

    //instance objects
    private Context context;
    /**
     * Assigned in onCreateView from getActivity and may be null, so the ad display, the
     * native ad and the wallpaper launch are all skipped while it is null.
     */
    private ActivityMain activityMain;
    /**
     * Opened in onAttach with Constants.PREFERENCES_NAME in private mode; every listener writes
     * through apply, which saves asynchronously and returns at once.
     */
    private SharedPreferences pref; // app-wide Settings
    /**
     * Labels for the keep-alive seek bar, read from a string array resource in onCreateView; the
     * seek bar progress is used directly as the index, so every reachable progress value must lie
     * below the array length.
     */
    private String[] keepAliveStrings;

    //ad
    private InterstitialAd mInterstitialAd;
    /**
     * Built without a Looper argument, so it posts to the looper of the thread that creates the
     * fragment; delayed interstitial retries are queued here.
     */
    private final Handler adLoadHandler = new Handler();
    /**
     * Counts consecutive failed interstitial loads; reset to 0 when a load succeeds and when an ad
     * is shown.
     */
    private int adLoadFailCounter = 0;

    //UI elements
    private SeekBar seekBarPeaceSellsJets, seekBarPeaceSellsMood;
    private SeekBar seekBarThirteenClockSpeed, seekBarThirteenCamAction;
    private SeekBar seekBarRustMood;
    private SeekBar seekBarAwakeningFallSpeed, seekBarAwakeningSpins;
    private SwitchCompat switchAwakeningCameraShake;
    private SeekBar seekBarFloatingStamina;
    private SeekBar seekBarKeepAlive;
    private SwitchCompat switchResolutionHigh, switchSmoothEdges, switchShowPaused;

    /**
     * Shows the keepAliveStrings entry for the current keep-alive progress.
     */
    private TextView textViewKeepAlive;

    //constructor
    public FragmentWallpaperLive() {
    }

    //get context and preferences
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Stored before onCreateView runs, so the listeners, setLiveWallpaper and updateUI can all
        // rely on context and pref being set.
        this.context = context;
        pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    //update UI once the view is created
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run here rather than in onAttach, because every widget field it writes is assigned
        // in onCreateView, which comes first.
        updateUI();
    }

    @Override
    public void onDestroyView() {
        // onCreateView loads the interstitial again with each view, so pending retries end here.
        adLoadHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Registered as a field initializer so registration happens while the fragment is being
     * created, as the Activity Result API requires. Only RESULT_OK refreshes the preview and shows
     * the ad; a cancelled chooser changes nothing.
     */
    private final ActivityResultLauncher<Intent> launcher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == Activity.RESULT_OK) {
                    if (activityMain != null) {
                        //redraw the wallpaper manager preview
                        activityMain.updateWallpaperPreview();

                        //show ad now
                        if (mInterstitialAd != null) {
                            // Once shown, onAdShowedFullScreenContent clears mInterstitialAd, so a
                            // second successful set does not reuse this ad.
                            mInterstitialAd.show(activityMain);
                        }
                    }
                    log("live wallpaper set closed OK");
                }
            });

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        //layout
        View v = inflater.inflate(R.layout.fragment_wallpaper_live, container, false);

        //prepare main activity object
        activityMain = (ActivityMain) getActivity();

        // init first ad
        initializeInterstitialAd();

        if (activityMain != null) {
            // init native ad
            AdLoader.Builder builder = new AdLoader.Builder(activityMain, Constants.NATIVE_ID);

            builder.forNativeAd(
                    nativeAd -> {
                        log("Native ad is loaded.");
                        // Show the ad.
                        if (activityMain.isDestroyed()) {
                            nativeAd.destroy();
                            return;
                        }
                        NativeTemplateStyle styles = new NativeTemplateStyle.Builder().build();

                        //show it
                        TemplateView template = v.findViewById(R.id.my_template_2);
                        template.setStyles(styles);
                        template.setNativeAd(nativeAd);
                        template.setVisibility(View.VISIBLE);
                    });
            AdLoader adLoader = builder
                    .withAdListener(
                            new AdListener() {
                                @Override
                                public void onAdFailedToLoad(LoadAdError adError) {
                                    log("Native ad load error: " + adError.getMessage());
                                }
                            })
                    .withNativeAdOptions(new NativeAdOptions.Builder()
                            // Methods in the NativeAdOptions.Builder class can be
                            // used here to specify individual options settings.
                            .build())
                    .build();
            // One native ad request per view creation; a failure is only logged and the template
            // stays as the layout defines it.
            adLoader.loadAd(new AdRequest.Builder().build());
        }


        //APPS PREVIEWS
        //peace sells
        ImageView imageViewPeaceSells = v.findViewById(R.id.imageViewPeaceSells);
        imageViewPeaceSells.setOnClickListener(v2 -> {
            // The suffix begins with a dot and is appended to the package name in
            // setLiveWallpaper, giving the full wallpaper class name, for example package plus
            // ".AniPeaceSells".
            setLiveWallpaper(".AniPeaceSells");
        });

        //seekers
        seekBarPeaceSellsJets = v.findViewById(R.id.seekBarPeaceSellsJets);
        // Seek bars save only in onStopTrackingTouch, so a drag writes the preference and notifies
        // once, on release, and the setProgress calls in updateUI never save anything.
        seekBarPeaceSellsJets.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                // The key must match the one read in updateUI, or the bar will show the default
                // instead of the stored value.
                pref.edit().putInt("ani_peace_sells_jets", value).apply();

                // notify theme settings change
                notifySettingsChange();
            }
        });

        seekBarPeaceSellsMood = v.findViewById(R.id.seekBarPeaceSellsMood);
        seekBarPeaceSellsMood.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_peace_sells_mood", value).apply();

                // notify theme settings change
                notifySettingsChange();
            }
        });

        //thirteen
        ImageView imageViewLars = v.findViewById(R.id.imageViewThirteen);
        imageViewLars.setOnClickListener(v2 -> {
            setLiveWallpaper(".AniThirteen");
        });

        seekBarThirteenClockSpeed = v.findViewById(R.id.seekBarThirteenClockSpeed);
        seekBarThirteenClockSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_thirteen_clock_speed", value).apply();

                // notify theme settings change
                notifySettingsChange();
            }
        });

        seekBarThirteenCamAction = v.findViewById(R.id.seekBarThirteenCamAction);
        seekBarThirteenCamAction.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_thirteen_cam_action", value).apply();

                // notify theme settings change
                notifySettingsChange();
            }
        });

        //rust preview
        ImageView imageViewRust = v.findViewById(R.id.imageViewRust);
        imageViewRust.setOnClickListener(v2 -> {
            setLiveWallpaper(".AniRust");
        });

        //seeker
        seekBarRustMood = v.findViewById(R.id.seekBarRustMood);
        seekBarRustMood.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_rust_mood", value).apply();

                // notify theme settings change
                notifySettingsChange();
            }
        });

        //awakening preview
        ImageView imageViewZooming = v.findViewById(R.id.imageViewZooming);
        imageViewZooming.setOnClickListener(v2 -> {
            setLiveWallpaper(".AniAwakening");
        });

        //seekers
        seekBarAwakeningFallSpeed = v.findViewById(R.id.seekBarAwakeningFallSpeed);
        seekBarAwakeningFallSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_awakening_fall_speed", value).apply();

                //notify theme settings change
                notifySettingsChange();
            }
        });

        seekBarAwakeningSpins = v.findViewById(R.id.seekBarAwakeningSpins);
        seekBarAwakeningSpins.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_awakening_spins", value).apply();

                //notify theme settings change
                notifySettingsChange();
            }
        });

        switchAwakeningCameraShake = v.findViewById(R.id.switchAwakeningCameraShake);
        // Switches save on every checked change. That includes the setChecked calls in updateUI
        // whenever the stored value differs from the layout's initial state, so loading the screen
        // can also trigger notifySettingsChange.
        switchAwakeningCameraShake.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("ani_awakening_camera_shake", isChecked).apply();

            //notify theme settings change
            notifySettingsChange();
        });

        //floating man preview
        ImageView imageViewCountdown = v.findViewById(R.id.imageViewCountdown);
        imageViewCountdown.setOnClickListener(v2 -> {
            setLiveWallpaper(".AniFloatingMan");
        });

        //seeker
        seekBarFloatingStamina = v.findViewById(R.id.seekBarFloatingStamina);
        seekBarFloatingStamina.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_floating_stamina", value).apply();

                //notify theme settings change
                notifySettingsChange();
            }
        });

        //ANI GLOBAL SETTINGS
        //high resolution switch
        switchResolutionHigh = v.findViewById(R.id.switchResolutionHigh);
        switchResolutionHigh.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Resolution is stored as an int constant rather than a boolean; updateUI treats any
            // stored value other than ANI_GLOBAL_RESOLUTION_HIGH as off.
            pref.edit().putInt("ani_global_resolution", isChecked ? Constants.ANI_GLOBAL_RESOLUTION_HIGH : Constants.ANI_GLOBAL_RESOLUTION_LOW).apply();

            //notify theme settings change
            notifySettingsChange();
        });

        //smooth edges switch
        switchSmoothEdges = v.findViewById(R.id.switchSmoothEdges);
        switchSmoothEdges.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("ani_global_smooth_edges", isChecked).apply();

            //notify theme settings change
            notifySettingsChange();
        });

        //keep alive seeker
        keepAliveStrings = getResources().getStringArray(R.array.ani_global_keep_alive_strings);
        textViewKeepAlive = v.findViewById(R.id.textViewKeepAlive);
        seekBarKeepAlive = v.findViewById(R.id.seekBarKeepAlive);
        seekBarKeepAlive.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags update the label live; programmatic changes from updateUI set
                // the text themselves right after setProgress.
                if (fromUser) {
                    textViewKeepAlive.setText(keepAliveStrings[progress]);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int value = seekBar.getProgress();
                pref.edit().putInt("ani_global_keep_alive", value).apply();

                //notify theme settings change
                notifySettingsChange();
            }
        });

        //Show paused switch
        switchShowPaused = v.findViewById(R.id.switchShowPaused);
        switchShowPaused.setOnCheckedChangeListener((buttonView, isChecked) -> {
            pref.edit().putBoolean("ani_global_show_paused", isChecked).apply();

            //notify theme settings change
            notifySettingsChange();
        });

        return v;
    }

    /**
     * Needs pref set by onAttach and all widgets found by onCreateView. Each key here mirrors a
     * key written by a listener, with the matching default used when nothing is stored yet.
     */
    private void updateUI() {
        //widgets values
        seekBarPeaceSellsJets.setProgress(pref.getInt("ani_peace_sells_jets", AniPeaceSells.JETS_DEFAULT));
        seekBarPeaceSellsMood.setProgress(pref.getInt("ani_peace_sells_mood", AniPeaceSells.MOOD_DEFAULT));
        seekBarThirteenClockSpeed.setProgress(pref.getInt("ani_thirteen_clock_speed", AniThirteen.CLOCK_SPEED_DEFAULT));
        seekBarThirteenCamAction.setProgress(pref.getInt("ani_thirteen_cam_action", AniThirteen.CAM_ACTION_DEFAULT));
        seekBarRustMood.setProgress(pref.getInt("ani_rust_mood", AniRust.MOOD_DEFAULT));
        switchAwakeningCameraShake.setChecked(pref.getBoolean("ani_awakening_camera_shake", AniAwakening.CAMERA_SHAKE_DEFAULT));
        seekBarAwakeningFallSpeed.setProgress(pref.getInt("ani_awakening_fall_speed", AniAwakening.FALL_SPEED_DEFAULT));
        seekBarAwakeningSpins.setProgress(pref.getInt("ani_awakening_spins", AniAwakening.SPINS_DEFAULT));
        seekBarFloatingStamina.setProgress(pref.getInt("ani_floating_stamina", AniFloatingMan.STAMINA_DEFAULT));
        // Read once and used both as the seek bar progress and as the label index. setProgress
        // clamps to the bar's range, but the array lookup below is not clamped, so a stored value
        // outside the array bounds throws.
        int keepAlive = pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);
        seekBarKeepAlive.setProgress(keepAlive);
        textViewKeepAlive.setText(keepAliveStrings[keepAlive]);
        switchResolutionHigh.setChecked(pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH);
        switchSmoothEdges.setChecked(pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT));
        switchShowPaused.setChecked(pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED_DEFAULT));

    }

    //set helper
    private void notifySettingsChange() {
        // Every setting change funnels through this one static call, so it is the single place to
        // change how a change is announced.
        Constants.LiveWallpaperSettingsChanged();
    }

    @SuppressLint("QueryPermissionsNeeded")
    private void setLiveWallpaper(String activity) {
        //start system live wallpaper set activity
        Intent intent = new Intent();
        // The component is this app's package plus the given suffix; with
        // ACTION_CHANGE_LIVE_WALLPAPER and the component extra, the system opens its preview for
        // that one wallpaper.
        String packageName = context.getPackageName();
        ComponentName component = new ComponentName(packageName, packageName + activity);
        intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, component);

        //attempt to launch it
        if (activityMain != null) {
            // If no activity can handle the intent, launch throws, and the user gets a toast
            // instead of a crash. While activityMain is null, nothing is launched and nothing is
            // shown.
            try {
                launcher.launch(intent);
            } catch (Exception e) {
                Toast.makeText(context, R.string.ani_failed, Toast.LENGTH_LONG).show();
            }
        }
    }

    //ad preparation/callbacks
    private void initializeInterstitialAd() {
        // Clears the reference first, so a previous ad is not shown while the new load is still in
        // flight.
        log("Initializing interstitial Ad object..");
        //The interstitial wipeout is used during view initialization so wipe it out first
        mInterstitialAd = null;

        //request interstitial ad
        AdRequest adRequest = new AdRequest.Builder().build();
        // Loading is asynchronous; exactly one of the two callbacks below fires for each load.
        InterstitialAd.load(activityMain, Constants.INTERSTITIAL_ID, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The mInterstitialAd reference will be null until an ad is loaded.
                mInterstitialAd = interstitialAd;
                // A success ends the run of failures, so a later failure starts counting from 1
                // again.
                adLoadFailCounter = 0;
                log("Interstitial Ad is loaded");
                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        log("Full screen interstitial Ad dismissed.");
                        // An interstitial object is used once, so after dismissal a fresh one is
                        // requested for the next wallpaper set.
                        initializeInterstitialAd();
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        // Called when fullscreen content failed to show.
                        log("Interstitial Ad failed to show full screen. Reason: " + adError.getMessage());
                        // A failed show also uses up this ad, so a new one is requested, as on
                        // dismissal.
                        initializeInterstitialAd();
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        // Make sure to set your reference to null so you don't
                        // show it a second time.
                        mInterstitialAd = null;
                        // Also reset here so that a later load failure starts a new run of
                        // retries.
                        adLoadFailCounter = 0; // reset fail counter
                        log("Showing full screen interstitial Ad. Load fail counter reset to 0");
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                log("Interstitial Ad failed to load. Reason: " + loadAdError.getMessage());
                // For example, with a limit of 3, failures that bring the counter to 1, 2 and 3
                // schedule a retry, and the failure that brings it to 4 stops the retries.
                adLoadFailCounter++;
                // Retries run while the counter is at most the limit: ten retries after the first
                // failure, eleven loads in all.
                if (adLoadFailCounter <= Constants.AD_LOAD_ATTEMPT_LIMIT) {
                    log("..reloading interstitial Ad, attempt no. " + adLoadFailCounter + " of " + Constants.AD_LOAD_ATTEMPT_LIMIT);
                    reloadAd();
                } else {
                    log("Maximum interstitial ad reload attempt limit reached. Not trying to load this interstitial Ad anymore.");
                    // Retries stop here; no further interstitial load starts until a new view
                    // calls initializeInterstitialAd or an ad is dismissed.
                    mInterstitialAd = null;
                }
            }
        });
    }

    /**
     * Posts the next load after Constants.AD_LOAD_ATTEMPT_DELAY milliseconds instead of retrying
     * at once; onDestroyView removes any post still pending.
     */
    void reloadAd() {
        //delay ad reload
        adLoadHandler.postDelayed(this::initializeInterstitialAd, Constants.AD_LOAD_ATTEMPT_DELAY);
    }

    //log utility
    private void log(String message) {
        // The "[FLIVE]" prefix separates this fragment's messages from others logged under the
        // shared Constants.APP_TAG.
        Log.d(Constants.APP_TAG, "[FLIVE] " + message);
    }

}
