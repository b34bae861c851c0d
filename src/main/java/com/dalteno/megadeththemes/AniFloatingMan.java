/*
 * Draws an animated live wallpaper of a figure whose body floats up and down, whose jaw opens and
 * closes and whose hands swing, over a background with a shadow that reacts to the figure's
 * height. Each frame is built on a square offscreen bitmap of side baseLength, and that bitmap is
 * then drawn scaled onto the wallpaper surface. A Handler runs draw() about every FRAME_TIME ms,
 * and each call moves three separate stage machines (body, jaw, hands) forward by one frame.
 * setConfiguration() must run before draw(), because it loads bitmaps, sizes and preferences and
 * resets the stages; draw() runs it again whenever the shared settings timestamp changes. The loop
 * stops once the keep-alive time runs out and starts again on a visibility change or a touch.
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
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;

/**
 * Each onCreateEngine call returns a new engine, so engines share no animation state.
 */
public class AniFloatingMan extends WallpaperService {

    /**
     * Default for the "ani_floating_stamina" preference. With it, manStamina is 3 and
     * manMotionFactor is 1.2 (see setConfiguration).
     */
    static final int STAMINA_DEFAULT = 2;

    @Override
    public Engine onCreateEngine() {
        return new FloatingManEngine();
    }

    private class FloatingManEngine extends Engine {

        final int FRAME_TIME = 33; // 33 ms. ~30 fps.
        /**
         * Body stages run PREFLOATING, then FLOATING, repeated some number of times, then
         * PRELANDING, LANDING and RESTING, and back to PREFLOATING. The PRE stages only pick a
         * target and last one frame without moving the body.
         */
        final int MAN_STAGE_PREFLOATING = 0;
        final int MAN_STAGE_FLOATING = 1;
        final int MAN_STAGE_PRELANDING = 2;
        final int MAN_STAGE_LANDING = 3;
        final int MAN_STAGE_RESTING = 4;
        /**
         * MAN_HAND pivots are the points on the body bitmap where each hand attaches. Like every
         * absolute offset here, they are in full-size bitmap pixels and are multiplied by
         * scaleFactor in setConfiguration.
         */
        final int MAN_HAND_LEFT_PIVOT_ABSOLUTE_X = 51; // bitmap hand_left pivot. absolute position for man bitmap with 1280x1280 resolution
        final int MAN_HAND_LEFT_PIVOT_ABSOLUTE_Y = 185;
        final int MAN_HAND_RIGHT_PIVOT_ABSOLUTE_X = 220;
        final int MAN_HAND_RIGHT_PIVOT_ABSOLUTE_Y = 175;

        final int JAW_STAGE_PREPARATION = 0;
        final int JAW_STAGE_MOVING = 1;
        final int JAW_ABSOLUTE_X = 105; // bitmap jaw X position. absolute position for man bitmap with 1280x1280 resolution
        final int JAW_ABSOLUTE_Y = 63;

        final int HAND_STAGE_PREPARATION = 0;
        final int HAND_STAGE_MOVING = 1;
        final int HAND_STAGE_IDLE = 2;
        /**
         * HAND pivots are points on each hand bitmap, and the hand rotates around them.
         */
        final int HAND_LEFT_PIVOT_ABSOLUTE_X = 51; // bitmap hand_left pivot. absolute position for man bitmap with 1280x1280 resolution
        final int HAND_LEFT_PIVOT_ABSOLUTE_Y = 35;
        final int HAND_RIGHT_PIVOT_ABSOLUTE_X = 37;
        final int HAND_RIGHT_PIVOT_ABSOLUTE_Y = 25;

        /**
         * The jaw's vertical scale runs from JAW_SCALE_MINIMUM up to MINIMUM + RANDOM, that is
         * from 0.7 to just under 1.0.
         */
        final float JAW_SCALE_MINIMUM = 0.7F;
        final float JAW_SCALE_RANDOM = 0.3F;
        final float HAND_ANGLE_RANDOM = 30F; // maximum hand rotation in degrees

        private final Resources resources;
        private final Random random = new Random();
        private final BitmapFactory.Options opt = new BitmapFactory.Options();
        private final SharedPreferences pref;
        private final KeySpline keySpline; // animation interpolator: key spline.

        // generic vars
        private Bitmap bitmapBackground, bitmapMan, bitmapJaw, bitmapHandLeft, bitmapHandRight, bitmapShadow, bitmapBase;
        private Canvas canvasBase;
        private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintMan = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintJaw = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private int shadowWidthHalf, shadowHeightHalf, shadowCenterX, shadowCenterY;
        private int baseLength;
        /**
         * -1 never matches a real canvas size, so the next draw always rebuilds baseMatrix.
         */
        private int oldCanvasWidth = -1, oldCanvasHeight = -1;
        private boolean showPaused;
        private int userKeepAliveTime;
        /**
         * nextPauseTime is an elapsedRealtime deadline in ms. lastTimeSettingsUpdate is compared
         * with the Constants settings timestamp to detect changed settings.
         */
        private long nextPauseTime, lastTimeSettingsUpdate;
        private boolean visible;

        // stage var
        private int manStage = MAN_STAGE_PREFLOATING, jawStage = JAW_STAGE_PREPARATION, handStage = HAND_STAGE_PREPARATION;

        // man vars
        private float manOldY, manNewY, manDeltaY;
        private int manCurrentFrame, manTotalFrame;
        /**
         * manCurrentY is the body's top edge in base-bitmap pixels. Smaller values are higher, and
         * manLandingY is the lowest, resting position.
         */
        private float manAbsoluteX, manFloatingRange, manLandingY, manCurrentY;
        private int manStamina;
        private float manHandLeftPivotX, manHandLeftPivotY;
        private float manHandRightPivotX, manHandRightPivotY;
        private float manMotionFactor;

        // jaw vars
        private float jawScaleOld = 0F, jawScaleNew, jawScaleDelta, jawScaleCurrent = 0F;
        private int jawCurrentFrame, jawTotalFrame;
        private float jawX, jawY;

        // hand vars
        private float handAngleOld = 0, handAngleNew, handAngleDelta, handAngleCurrent = 0;
        private int handFrameCurrent, handFrameTotal;
        private float handLeftPivotX, handLeftPivotY;
        private float handRightPivotX, handRightPivotY;

        // draw
        private final Matrix matrix = new Matrix();
        private final Matrix baseMatrix = new Matrix();
        /**
         * A single Runnable instance, so the same object can be posted and later removed.
         */
        private final Runnable drawAnimation = this::draw;
        private final Handler handler;
        private SurfaceHolder holder;

        private FloatingManEngine() {
            super();
            resources = getResources();
            // The no-argument Handler binds to the looper of the thread that builds the engine,
            // and frames run on that thread.
            handler = new Handler();
            pref = getApplicationContext().getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);

            paintJaw.setFilterBitmap(true);
            paintText.setColor(Color.WHITE);
            paintText.setAlpha(255);
            paintText.setTextAlign(Paint.Align.CENTER);

            // DARKEN keeps the darker of shadow and background in each channel, so the shadow can
            // only darken what lies under it.
            paintShadow.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));

            // Interpolator used for body and hand motion, called with the fraction of frames done.
            keySpline = new KeySpline(0.33, 0.0, 0.33, 1.0);
        }

        /**
         * Reads preferences and rebuilds all state that depends on size. It also runs on surface
         * changes and from draw() after a settings change, and each time it restarts every
         * animation from its preparation stage.
         */
        private void setConfiguration() {

            float scaleFactor;

            // High resolution decodes bitmaps at full size. Otherwise inSampleSize 2 halves each
            // dimension, and scaleFactor 0.5 shrinks the full-size pixel offsets to match.
            if (pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH) {
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_1;
                opt.inSampleSize = 1;
                scaleFactor = 1F;
            } else {
                baseLength = Constants.ANI_GLOBAL_RESOLUTION_0;
                opt.inSampleSize = 2;
                scaleFactor = 0.5F;
            }

            // Forces draw() to rebuild baseMatrix, because baseLength may have changed.
            oldCanvasWidth = -1;
            oldCanvasHeight = -1;
            manStage = MAN_STAGE_PREFLOATING;
            jawStage = JAW_STAGE_PREPARATION;
            handStage = HAND_STAGE_PREPARATION;

            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);

            // man
            bitmapMan = BitmapFactory.decodeResource(resources, R.drawable.ani_countdown_man, opt);
            // Float targets fall in [0, 0.2*baseLength) and the landing Y is 0.3*baseLength, so
            // floating is always above the rest position.
            manFloatingRange = baseLength * 0.2F;
            manLandingY = baseLength * 0.3F;
            manOldY = manCurrentY = manLandingY;
            // Centres the body horizontally in the base: its left edge is half the base minus half
            // the body width.
            manAbsoluteX = (baseLength >> 1) - (bitmapMan.getWidth() >> 1);
            jawX = JAW_ABSOLUTE_X * scaleFactor;
            jawY = JAW_ABSOLUTE_Y * scaleFactor;
            manHandLeftPivotX = MAN_HAND_LEFT_PIVOT_ABSOLUTE_X * scaleFactor;
            manHandLeftPivotY = MAN_HAND_LEFT_PIVOT_ABSOLUTE_Y * scaleFactor;
            manHandRightPivotX = MAN_HAND_RIGHT_PIVOT_ABSOLUTE_X * scaleFactor;
            manHandRightPivotY = MAN_HAND_RIGHT_PIVOT_ABSOLUTE_Y * scaleFactor;

            // hand
            handLeftPivotX = HAND_LEFT_PIVOT_ABSOLUTE_X * scaleFactor;
            handLeftPivotY = HAND_LEFT_PIVOT_ABSOLUTE_Y * scaleFactor;
            handRightPivotX = HAND_RIGHT_PIVOT_ABSOLUTE_X * scaleFactor;
            handRightPivotY = HAND_RIGHT_PIVOT_ABSOLUTE_Y * scaleFactor;

            // A higher stamina lowers both values. Stamina 2 gives 3 and 1.2, stamina 0 gives 5
            // and 1.8. This means fewer frames per pixel (faster floats) and a smaller chance of
            // landing after each float.
            int customStamina = pref.getInt("ani_floating_stamina", STAMINA_DEFAULT);
            manStamina = 5 - customStamina;
            manMotionFactor = 1.8F - (customStamina * 0.3F);

            bitmapJaw = BitmapFactory.decodeResource(resources, R.drawable.ani_countdown_man_jaw, opt);
            bitmapHandLeft = BitmapFactory.decodeResource(resources, R.drawable.ani_countdown_hand_left, opt);
            bitmapHandRight = BitmapFactory.decodeResource(resources, R.drawable.ani_countdown_hand_right, opt);
            bitmapShadow = BitmapFactory.decodeResource(resources, R.drawable.ani_countdown_shadow, opt);

            // Half sizes let the shadow matrix centre the bitmap on the origin before scaling.
            shadowWidthHalf = bitmapShadow.getWidth() >> 1;
            shadowHeightHalf = bitmapShadow.getHeight() >> 1;
            shadowCenterX = baseLength >> 1;

            // The shadow's centre sits near the bottom, at 95% of the base height.
            shadowCenterY = (int)(baseLength * 0.95F);

            bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_countdown_background, opt);

            paintBase.setFilterBitmap(pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT));
            paintMan.setFilterBitmap(pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT));

            // the preview never pauses
            userKeepAliveTime = isPreview() ? Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER : pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);

            showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED_DEFAULT);
            // Opens a fresh keep-alive window and stores the settings timestamp, so draw() does
            // not reload again until it changes.
            nextPauseTime = getNextPauseTime();
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * The keep-alive preference is an index into Constants.KEEP_ALIVE_TIME, and the result is
         * an elapsedRealtime deadline. The deadline is computed even for FOREVER, since draw()
         * tests FOREVER separately.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        /**
         * Ease-in-out easing function mapping t in [0, 1] to [0, 1].
         */
        private float easeInOut(float t) {
            // Worked values: t=0 gives 0, t=0.5 gives 0.25/0.5 = 0.5 and t=1 gives 1/1 = 1. The
            // curve is flat at both ends.
            float sqr = t * t;
            return sqr / (2.0F * (sqr - t) + 1.0F);
        }

        /**
         * One frame: move each stage machine forward, compose the scene onto bitmapBase, copy it
         * to the surface, then post itself again unless paused.
         */
        private void draw() {

            // Stops frames that were posted before the wallpaper was hidden.
            if (!visible) {
                return;
            }

            if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) {
                setConfiguration();
            }

            final long startTime = SystemClock.elapsedRealtime();
            // A paused frame is still drawn, so the last image and the optional label stay on
            // screen; only the next post is skipped.
            final boolean isPaused = (userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER && SystemClock.elapsedRealtime() > nextPauseTime);

            Canvas canvas = null;
            // Uses a hardware canvas on API 26 (O) and later, and a software canvas otherwise. If
            // no canvas comes back, nothing is drawn and no next frame is posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                canvas = holder.lockHardwareCanvas();
            } else {
                canvas = holder.lockCanvas();
            }

            if (canvas != null) {

                // save canvas state
                canvas.save();

                final int canvasWidth = canvas.getWidth();
                final int canvasHeight = canvas.getHeight();

                if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {

                    // Scales the base so its side equals the longer canvas edge, covering the
                    // surface and cropping the shorter edge. For example, a 1080x1920 canvas with
                    // baseLength 1280 gives scale 1.5: a 1920-pixel square, centred, with 420 px
                    // cut from each side.
                    float scaleFactor = (float) Math.max(canvasWidth, canvasHeight) / baseLength;

                    oldCanvasWidth = canvasWidth;
                    oldCanvasHeight = canvasHeight;

                    // Translating by minus half the base first makes the scale act around the base
                    // centre. The last translation then places that centre on the canvas.
                    baseMatrix.reset();
                    baseMatrix.postTranslate(-(baseLength >> 1), -(baseLength >> 1));
                    baseMatrix.postScale(scaleFactor, scaleFactor);

                    // In landscape the base centre goes to three quarters of the canvas height
                    // instead of the middle, which lowers the scene.
                    if (canvasWidth > canvasHeight) { // landscape
                        baseMatrix.postTranslate(canvasWidth >> 1, (canvasHeight >> 2) * 3); //bottom center
                    } else {
                        baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1); // center
                    }

                    // settings up text engine based on the canvas
                    int maxCanvasEdge = Math.max(canvasWidth, canvasHeight);
                    // Text size and text shadow radius follow the longer edge, at 2% and 0.2%.
                    paintText.setTextSize(maxCanvasEdge * 0.02F);
                    paintText.setShadowLayer(maxCanvasEdge * 0.002F, 0, 0, Color.BLACK);
                }

                // Drawn first, so every later layer sits above it.
                canvasBase.drawBitmap(bitmapBackground, 0, 0, null);

                // man
                switch (manStage) {
                    case MAN_STAGE_PREFLOATING:
                        manNewY = random.nextFloat() * manFloatingRange;
                        manDeltaY = manNewY - manOldY;
                        // The +5 keeps at least five frames, so the division below never gets
                        // zero. For example, a 100 px move with factor 1.2 takes 125 frames, about
                        // 4 s.
                        manTotalFrame = (int) (Math.abs(manDeltaY) * manMotionFactor) + 5;
                        manCurrentFrame = 0;
                        manStage = MAN_STAGE_FLOATING;
                        break;
                    case MAN_STAGE_FLOATING:
                        // Progress runs from 0 to (total-1)/total, and the last frame snaps
                        // exactly to manNewY below.
                        manCurrentY = manOldY + (keySpline.get((float) manCurrentFrame / manTotalFrame) * manDeltaY);
                        manCurrentFrame++;

                        if (manCurrentFrame >= manTotalFrame) {
                            manCurrentY = manOldY = manNewY;
                            // nextInt(15) gives 0..14. With manStamina 3, the values 4..14 (11 of
                            // 15) keep floating and 0..3 (4 of 15) start a landing.
                            if (random.nextInt(15) > manStamina) {
                                manStage = MAN_STAGE_PREFLOATING;
                            } else {
                                manStage = MAN_STAGE_PRELANDING;
                            }
                        }
                        break;
                    case MAN_STAGE_PRELANDING:
                        manNewY = manLandingY;
                        manDeltaY = manNewY - manOldY;
                        // Landing speed is fixed at 0.6 frames per pixel and does not depend on
                        // stamina. For example, a 200 px drop takes 120 frames.
                        manTotalFrame = (int) (Math.abs(manDeltaY) * 0.6F);
                        manCurrentFrame = 0;
                        manStage = MAN_STAGE_LANDING;
                        break;
                    case MAN_STAGE_LANDING:
                        manCurrentY = manOldY + (keySpline.get((float) manCurrentFrame / manTotalFrame) * manDeltaY);
                        manCurrentFrame++;

                        if (manCurrentFrame >= manTotalFrame) {
                            manCurrentY = manOldY = manNewY;
                            manStage = MAN_STAGE_RESTING;
                            // Rests for 0..59 frames. Because RESTING counts up before comparing,
                            // at least one frame passes.
                            manTotalFrame = random.nextInt(60);
                            manCurrentFrame = 0;
                        }
                        break;
                    case MAN_STAGE_RESTING:
                        manCurrentFrame++;
                        if (manCurrentFrame >= manTotalFrame) {
                            manStage = MAN_STAGE_PREFLOATING;
                        }
                        break;
                }

                // jaw
                switch (jawStage) {
                    case JAW_STAGE_PREPARATION:
                        // The new jaw offset lies in [0, 0.3), and each move lasts 5..14 frames.
                        jawScaleNew = random.nextFloat() * JAW_SCALE_RANDOM;
                        jawScaleDelta = jawScaleNew - jawScaleOld;
                        jawTotalFrame = (random.nextInt(10) + 5);
                        jawCurrentFrame = 0;
                        jawStage = JAW_STAGE_MOVING;
                        break;
                    case JAW_STAGE_MOVING:
                        // Eases from the old offset to the new one. jawScaleOld changes only when
                        // the move ends, so the next move starts where this one stopped.
                        jawScaleCurrent = jawScaleOld + (easeInOut((float) jawCurrentFrame / jawTotalFrame) * jawScaleDelta);
                        jawCurrentFrame++;
                        if (jawCurrentFrame >= jawTotalFrame) {
                            jawStage = JAW_STAGE_PREPARATION;
                            jawScaleOld = jawScaleNew;
                        }
                        break;
                }

                // hand
                switch (handStage) {
                    case HAND_STAGE_PREPARATION:
                        // The target angle is 0..30 degrees. For example, moving from 5 to 25
                        // gives a delta of 20 and 13 + 15 = 28 frames.
                        handAngleNew = random.nextFloat() * HAND_ANGLE_RANDOM;
                        handAngleDelta = handAngleNew - handAngleOld;
                        handFrameTotal = (int) Math.abs(handAngleDelta * 0.65F) + 15;
                        handFrameCurrent = 0;
                        handStage = HAND_STAGE_MOVING;
                        break;
                    case HAND_STAGE_MOVING:
                        handAngleCurrent = handAngleOld + (keySpline.get((float) handFrameCurrent / handFrameTotal) * handAngleDelta);
                        handFrameCurrent++;
                        if (handFrameCurrent >= handFrameTotal) {
                            // Even odds of starting a new swing at once or idling first for 45..89
                            // frames.
                            handStage = random.nextBoolean() ? HAND_STAGE_PREPARATION : HAND_STAGE_IDLE;
                            if (handStage == HAND_STAGE_IDLE) {
                                handFrameTotal = random.nextInt(45) + 45;
                                handFrameCurrent = 0;
                            }

                            // Set in both branches, so the next swing starts from the angle just
                            // reached.
                            handAngleOld = handAngleNew;
                        }
                        break;
                    case HAND_STAGE_IDLE:
                        handFrameCurrent++;
                        if (handFrameCurrent >= handFrameTotal) {
                            handStage = HAND_STAGE_PREPARATION;
                        }
                        break;
                }

                // shadow
                paintShadow.setAlpha(64 + (int) ((manCurrentY / manLandingY) * 127F));

                matrix.reset();
                matrix.postTranslate(-shadowWidthHalf, -shadowHeightHalf);
                // Centred on its midpoint, the shadow grows from scale 1 at rest to 1.5 at Y = 0.
                // It also shifts right by deltaY/4 and up by deltaY/20.
                float lastShadowScale = 1F + (((manLandingY - manCurrentY) / manLandingY) / 2F);
                matrix.postScale(lastShadowScale, lastShadowScale);
                float deltaY = manLandingY - manCurrentY;
                matrix.postTranslate(shadowCenterX + (deltaY / 4F), shadowCenterY - (deltaY / 20F));
                canvasBase.drawBitmap(bitmapShadow, matrix, paintShadow);

                // hand left
                matrix.reset();
                // Moves the hand's pivot to the origin, rotates around it, then puts the pivot on
                // the body's attachment point, which follows manCurrentY.
                matrix.postTranslate(-handLeftPivotX, -handLeftPivotY);
                matrix.postRotate(handAngleCurrent);
                matrix.postTranslate(manAbsoluteX + manHandLeftPivotX, manCurrentY + manHandLeftPivotY);
                canvasBase.drawBitmap(bitmapHandLeft, matrix, paintMan);

                // hand right
                matrix.reset();
                matrix.postTranslate(-handRightPivotX, -handRightPivotY);
                // The right hand rotates by the negated angle, mirroring the left.
                matrix.postRotate(-handAngleCurrent);
                matrix.postTranslate(manAbsoluteX + manHandRightPivotX, manCurrentY + manHandRightPivotY);
                canvasBase.drawBitmap(bitmapHandRight, matrix, paintMan);

                // main man body
                matrix.reset();
                // The body is drawn after the hands so it covers their attached ends. Layer order
                // is shadow, hands, body, jaw.
                matrix.postTranslate(manAbsoluteX, manCurrentY);
                canvasBase.drawBitmap(bitmapMan, matrix, paintMan);

                // jaw
                matrix.reset();
                // The scale comes before the translation, so only the height changes and the jaw's
                // top edge stays fixed: the jaw opens downward.
                matrix.postScale(1F, (JAW_SCALE_MINIMUM + jawScaleCurrent));
                matrix.postTranslate(manAbsoluteX + jawX, manCurrentY + jawY);
                canvasBase.drawBitmap(bitmapJaw, matrix, paintJaw);

                // The finished base reaches the surface through baseMatrix in a single draw.
                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                // drawn last so it stays on top of the scene.
                if (isPaused && showPaused) {
                    canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
                }

                // restore the canvas
                canvas.restore();

                try {
                    // Exceptions from posting are swallowed, so the timing and rescheduling below
                    // still run.
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ex) {
                    // do nothing.
                }

                long exeTime = SystemClock.elapsedRealtime() - startTime;
                long sleepTime = 0;
                // The delay is FRAME_TIME minus the time spent, clamped at 0. For example, 12 ms
                // of work gives a 21 ms delay.
                if (exeTime >= 0) {
                    sleepTime = FRAME_TIME - exeTime;
                    if (sleepTime < 0) {
                        sleepTime = 0;
                    }
                }

                // Removing before posting keeps a single pending frame, even when draw() is also
                // triggered by onSurfaceChanged, onTouchEvent or onVisibilityChanged.
                handler.removeCallbacks(drawAnimation);
                if (!isPaused) {
                    handler.postDelayed(drawAnimation, sleepTime);
                }
            }
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            // Loads everything before any frame. The holder has to be set first because draw()
            // locks it.
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Cancels pending frames once the engine is destroyed.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if (visible) {
                // Becoming visible opens a fresh keep-alive window and restarts the loop,
                // including after a pause.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            // Reconfigures, then draws one frame at once so the new surface shows content
            // immediately.
            setConfiguration();
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Pending frames must not lock a destroyed surface.
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch extends the keep-alive window and restarts a paused loop. If the loop is
            // already running, the extra post does no harm, because that draw() removes the other
            // pending frame before posting its own.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }
    }
}
