/*
 * Runs a live wallpaper that animates a clock face: two hands spin over a background image while a
 * virtual camera rotates, zooms and orbits the whole clock. setConfiguration reads preferences and
 * allocates bitmaps; onCreate calls it, and draw calls it again whenever the shared
 * settings-change marker differs from the one last seen. Each draw advances the angles, renders
 * the background and hands into a square clock bitmap, projects that through the camera matrix
 * into a square base bitmap, then scales the base to cover the screen. draw reschedules itself on
 * a Handler roughly every 33 ms until the keep-alive time runs out, and touches or becoming
 * visible restart it.
 */
package com.dalteno.megadeththemes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

public class AniThirteen extends WallpaperService {

    /**
     * Default camera-motion level, used when the ani_thirteen_cam_action preference is unset;
     * setConfiguration multiplies it into all four camera speeds.
     */
    final static int CAM_ACTION_DEFAULT = 2;
    /**
     * Default clock-speed level; setConfiguration adds one before scaling the hand speeds, so
     * level 2 means a factor of 3.
     */
    final static int CLOCK_SPEED_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        // Each call builds an independent engine with its own animation state, handler and
        // bitmaps.
        return new AniThirteenEngine();
    }

    private void log(String message) {
        Log.d(Constants.APP_TAG, "[THRT] " + message);
    }

    private class AniThirteenEngine extends Engine {

        /**
         * Target frame period in milliseconds, about 30 frames per second; draw subtracts its own
         * drawing time from it when scheduling the next frame.
         */
        final int FRAME_TIME = 33;
        /**
         * Hand rotation pivot in pixels of the full-resolution hand images; setConfiguration
         * halves it for the low resolution, whose images decode at half size.
         */
        final int HAND_PIVOT_X = 80;
        final int HAND_PIVOT_Y = 480;

        private final Random random = new Random();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final Paint paintBase, paintText;
        private final Matrix baseMatrix, matrix;
        // MISC
        private int oldCanvasWidth, oldCanvasHeight;
        private SurfaceHolder holder;
        private Bitmap bitmapBase, bitmapClock, bitmapBackground, bitmapHandsHour, bitmapHandsMinute;
        private Canvas canvasBase, canvasClock;
        /**
         * Angles are in degrees; the two InDecimal values are progress in 0..1 that bounce between
         * the ends and are eased into the real zoom and boom offset.
         */
        private float handHourAngle, handMinuteAngle, camAngle, camScaleInDecimal, camBoomPosInDecimal, camBoomAngle;
        private float handHourAngleModifier, handMinuteAngleModifier;
        /**
         * Modifiers are per-frame steps, and Direction fields are +1 or -1, flipped whenever the
         * matching progress value hits 0 or 1.
         */
        private float camAngleModifier, camScaleModifier, camScaleDirection, camScaleMin, camScaleRange;
        private float camBoomPosModifier, camBoomPosDirection, camBoomPosMin, camBoomPosRange, camBoomAngleModifier;
        private int handPivotX, handPivotY;
        private int baseLength, baseLengthHalf;
        private boolean visible;
        /**
         * nextPauseTime is the elapsedRealtime after which the loop stops; lastTimeSettingsUpdate
         * is the settings-change marker read at the last configuration, compared in draw to detect
         * new settings.
         */
        private long nextPauseTime, lastTimeSettingsUpdate;
        /**
         * Index into Constants.KEEP_ALIVE_TIME, or the FOREVER value, which disables pausing.
         */
        private int userKeepAliveTime;
        private boolean showPaused;

        // PREFERENCES
        private final SharedPreferences pref;

        private final Resources resources;
        private final Handler handler;

        /**
         * One shared Runnable instance, so removeCallbacks cancels exactly the frames posted with
         * it.
         */
        private final Runnable drawAnimation = this::draw;

        private AniThirteenEngine() {
            resources = AniThirteen.this.getResources();
            // The no-argument Handler binds to the looper of the thread constructing the engine,
            // so every posted draw runs on that thread.
            handler = new Handler();

            // The preference file name includes the version name, so each app version reads its
            // own settings file.
            pref = AniThirteen.this.getApplicationContext()
                    .getSharedPreferences(BuildConfig.APPLICATION_ID + ".v" + BuildConfig.VERSION_NAME,
                            Context.MODE_PRIVATE);

            paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            baseMatrix = new Matrix();
            matrix = new Matrix();

            // setAlpha must follow setColor, because setColor replaces the alpha as well.
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
        }

        private void setConfiguration() {

            float pivotOffset;

            // High resolution decodes images at full size; otherwise inSampleSize 2 halves each
            // image's width and height, and the hand pivot is halved to match.
            if (pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH) { // 1 = high resolution
                opt.inSampleSize = 1;
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_1;
                pivotOffset = 1.0f;
            } else {
                opt.inSampleSize = 2;
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_0;
                pivotOffset = .5f;
            }

            // Forces the next draw to rebuild baseMatrix and the text size, since baseLength may
            // have changed.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;

            baseLengthHalf = baseLength / 2;

            // The base square receives the camera-projected clock; the clock bitmap is where
            // background and hands are composed before any camera motion.
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);
            bitmapClock = Bitmap.createBitmap(bitmapBase);
            canvasClock = new Canvas(bitmapClock);
            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_thirteen_background, opt);

            bitmapHandsHour = BitmapFactory
                    .decodeResource(resources, R.drawable.ani_thirteen_needles_hour, opt); // opt depends on the selected resolution
            bitmapHandsMinute = BitmapFactory
                    .decodeResource(resources, R.drawable.ani_thirteen_needles_minute, opt);


            // HANDS
            handPivotX = (int) (HAND_PIVOT_X * pivotOffset);
            handPivotY = (int) (HAND_PIVOT_Y * pivotOffset);
            // Reconfiguring rerolls every hand and camera position, so a settings change makes the
            // animation jump.
            handHourAngle = random.nextInt(360); // start at a random position
            handMinuteAngle = random.nextInt(360);

            // CAMERA
            int camAction = pref.getInt("ani_thirteen_cam_action", CAM_ACTION_DEFAULT);
            camAngle = random.nextFloat() * 360;
            // With the default level 2 the camera turns 0.17 degrees, scale progress moves 0.0045,
            // boom progress 0.0075 and the boom swings 0.4 degrees per frame.
            camAngleModifier = 0.07F + (camAction * 0.05F);
            camScaleInDecimal = random.nextFloat(); // 0 - 1
            camScaleDirection = randomPlusMinus();
            camScaleModifier = 0.0015F + (camAction * 0.0015F);
            // Zoom eases between 1.5 and 2.0, so the clock is always enlarged at least 1.5 times.
            camScaleMin = 1.5f;
            camScaleRange = 0.5f;
            camBoomPosInDecimal = random.nextFloat();
            camBoomPosDirection = randomPlusMinus();
            camBoomPosModifier = ((camAction + 1) * 0.0025F);
            // Boom offset eases between 5% and 40% of baseLength.
            camBoomPosMin = baseLength * 0.05f;
            camBoomPosRange = baseLength * 0.35f;
            camBoomAngle = random.nextFloat() * 360; // 0 - 360
            camBoomAngleModifier = 0.1F + (camAction * 0.15F);

            // CLOCK SPEED
            float clockSpeed = pref.getInt("ani_thirteen_clock_speed", CLOCK_SPEED_DEFAULT) + 1;
            handMinuteAngleModifier = 2.41f * clockSpeed;
            handHourAngleModifier = clockSpeed * 0.243f;

            boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT);

            paintBase.setFilterBitmap(smoothEdges);
            // Previews never pause, since their keep-alive is forced to FOREVER.
            userKeepAliveTime = isPreview() ? Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER : pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);
            showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED_DEFAULT);
            nextPauseTime = getNextPauseTime();
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();

        }

        private void draw() {

            // When not visible nothing is drawn or rescheduled; onVisibilityChanged restarts the
            // loop.
            if (visible) {

                // A changed marker means settings changed since the last configuration, so
                // everything is reloaded before this frame.
                if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                    setConfiguration();
                }

                // Time to draw
                long cycleStartTime = SystemClock.elapsedRealtime();
                // Decided before drawing so this last frame can still show the paused label, after
                // which no further frame is posted.
                boolean isPausedActive = (userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER
                        && SystemClock.elapsedRealtime() > nextPauseTime);

                Canvas c;
                // Hardware canvases are available from API 26 (Android O).
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c = holder.lockHardwareCanvas();
                } else {
                    c = holder.lockCanvas();
                }

                // A null canvas means the surface can't be drawn now; the frame is skipped and,
                // because scheduling sits inside this block, no next frame is posted until a touch
                // or visibility change.
                if (c != null) {
                    c.save();
                    final int canvasWidth = c.getWidth();
                    final int canvasHeight = c.getHeight();

                    // Rebuilt only when the surface size changes; scaling by the larger side makes
                    // the base square cover the whole canvas, cropping the shorter side. For
                    // example, a 1080x2340 canvas with a 1000 pixel base gives scale 2.34, a
                    // 2340x2340 square centred on the screen.
                    if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                        float scaleFactor = (float) Math.max(canvasWidth, canvasHeight) / baseLength;
                        oldCanvasWidth = canvasWidth;
                        oldCanvasHeight = canvasHeight;

                        baseMatrix.reset();
                        baseMatrix.postTranslate(-(baseLength / 2), -(baseLength / 2));
                        baseMatrix.postScale(scaleFactor, scaleFactor);
                        baseMatrix.postTranslate(canvasWidth / 2, canvasHeight / 2);

                        int maxDim = Math.max(canvasWidth, canvasHeight);
                        // Text size is 2% of the larger side, e.g. 46.8 px on a 2340 px screen.
                        paintText.setTextSize(maxDim * 0.02f);
                        paintText.setShadowLayer(maxDim * 0.002f, .0f, .0f, Color.BLACK);

                    }

                    // Hand angles
                    handMinuteAngle = (handMinuteAngle + handMinuteAngleModifier) % 360.0F;
                    handHourAngle = (handHourAngle + handHourAngleModifier) % 360.0F;

                    // Camera Angle
                    camAngle = (camAngle + camAngleModifier) % 360.0F;

                    // Camera Scale
                    camScaleInDecimal = camScaleInDecimal + (camScaleModifier * camScaleDirection);
                    if (camScaleInDecimal > 1f) {
                        camScaleInDecimal = 1f;
                        camScaleDirection *= -1f;
                    } else if (camScaleInDecimal < 0.0f) {
                        camScaleInDecimal = 0.0f;
                        camScaleDirection *= -1f;
                    }
                    // easeInOut slows the motion near both ends; progress 0.5 gives a zoom of
                    // 1.75.
                    float camScale = camScaleMin + (easeInOut(camScaleInDecimal) * camScaleRange);

                    // Camera position on boom
                    camBoomAngle = (camBoomAngle - camBoomAngleModifier) % 360.0F;
                    camBoomPosInDecimal = camBoomPosInDecimal + (camBoomPosModifier * camBoomPosDirection);
                    if (camBoomPosInDecimal > 1f) {
                        camBoomPosInDecimal = 1f;
                        camBoomPosDirection *= -1f;
                    } else if (camBoomPosInDecimal < 0.0f) {
                        camBoomPosInDecimal = 0.0f;
                        camBoomPosDirection *= -1f;
                    }
                    float camBoomPos = camBoomPosMin + (easeInOut(camBoomPosInDecimal) * camBoomPosRange);

                    // DRAW THE CLOCK
                    // BACKGROUND
                    canvasClock.drawBitmap(bitmapBackground, 0, 0, null);

                    // HOUR HAND
                    matrix.reset();
                    // Moves the hand's pivot to the origin, rotates there, then places the pivot
                    // at the clock's centre.
                    matrix.postTranslate(-handPivotX, -handPivotY);
                    matrix.postRotate(handHourAngle);
                    matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                    canvasClock.drawBitmap(bitmapHandsHour, matrix, paintBase);

                    // MINUTE HAND
                    matrix.reset();
                    matrix.postTranslate(-handPivotX, -handPivotY);
                    matrix.postRotate(handMinuteAngle);
                    matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                    canvasClock.drawBitmap(bitmapHandsMinute, matrix, paintBase);

                    // MATRIX TO CENTER PROJECTION + CAMERA ROTATION
                    matrix.reset();
                    matrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                    matrix.postRotate(camAngle);
                    matrix.postScale(camScale, camScale);
                    matrix.postTranslate(camBoomPos, 0);
                    matrix.postRotate(camBoomAngle);
                    matrix.postTranslate(baseLengthHalf, baseLengthHalf);

                    // DRAW TO CENTER, THEN CENTER TO CANVAS
                    bitmapBase.eraseColor(Color.BLACK);
                    canvasBase.drawBitmap(bitmapClock, matrix, paintBase);
                    c.drawBitmap(bitmapBase, baseMatrix, paintBase);

                    // DRAW PAUSED
                    if (isPausedActive && showPaused) {
                        // Shifting by one halves the size; the text is centred horizontally with
                        // its baseline at mid-height.
                        c.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
                    }

                    c.restore();
                    try {
                        holder.unlockCanvasAndPost(c);
                    } catch (Exception e) {
                    }

                    // Calculate remaining time (FPS) and Schedule Animation
                    long drawTime = SystemClock.elapsedRealtime() - cycleStartTime;

                    // For example, a 10 ms draw waits 23 ms, a draw longer than 33 ms posts with
                    // no delay, and a negative measured time also falls back to 0.
                    long remainingTime = 0;
                    if (drawTime >= 0) {
                        remainingTime = Math.max((FRAME_TIME - drawTime), 0);
                    }

                    // Removing first leaves at most one pending frame, even when a touch or
                    // visibility change has posted extra ones.
                    handler.removeCallbacks(drawAnimation);
                    if (!isPausedActive) {
                        handler.postDelayed(drawAnimation, remainingTime);
                    }
                }

            }
        }

        /**
         * Random start direction, +1 or -1 with equal chance.
         */
        private float randomPlusMinus() {
            return random.nextBoolean() ? 1.0f : -1.0f;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            this.holder = surfaceHolder;

            setConfiguration();

        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancels pending frames so draw doesn't run after the engine is gone.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            // Becoming visible restarts the keep-alive period and draws at once.
            if (visible) {
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Cancels pending frames so none tries to lock a surface that no longer exists.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // Every touch extends the keep-alive and redraws, which also restarts a paused loop.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        private long getNextPauseTime() {
            // userKeepAliveTime must be a valid index; with FOREVER the result is still computed
            // but ignored, because draw never pauses.
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        private float anglePurifier(float angle) { // This purifies angle between 0 and 360
            if (angle < 0) {
                angle = angle + 360;
            } else if (angle >= 360) {
                angle = angle - 360;
            }
            return angle;
        }

        /**
         * Maps 0 to 0, 0.5 to 0.5 and 1 to 1 on an S curve; 0.25 gives 0.0625/0.625 = 0.1. The
         * denominator equals t² + (1-t)², which never falls below 0.5, so it can't divide by zero.
         */
        private float easeInOut(float t) {
            return ((t * t) / ((((t * t) - t) * 2) + 1));
        }

    }

}
