/*
 * Animates a live wallpaper. Each frame draws a zooming building, a road and passing cars into a
 * square scene bitmap. That bitmap is rotated and pushed off-centre by a swinging boom and drawn
 * into a second square together with a floating, flickering bed, which is then scaled to fill the
 * screen. setConfiguration reads the preferences, loads the bitmaps and resets every counter;
 * onCreate and onSurfaceChanged call it, and draw calls it again when the settings timestamp
 * changes. Visibility and touch post draw on a Handler, and draw keeps scheduling itself every
 * FRAME_TIME ms until the keep-alive deadline passes. All animation state lives in engine fields
 * that only draw advances.
 */
package com.dalteno.megadeththemes;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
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

public class AniAwakening extends WallpaperService {

    /**
     * These defaults are used when a preference is missing. The frame counts derived in
     * setConfiguration stay positive only for fall speed up to 6 and spins up to 5.
     */
    static final int SPINS_DEFAULT = 2;
    static final int FALL_SPEED_DEFAULT = 2;
    static final int TRAFFIC_DEFAULT = 2;
    static final boolean CAMERA_SHAKE_DEFAULT = false;

    @Override
    public Engine onCreateEngine() {
        return new AwakeningEngine();
    }

    private class AwakeningEngine extends Engine {

        /**
         * The scene bitmap is enlarged by this factor around its centre when it is drawn into the
         * base bitmap.
         */
        final float TEMP_TO_BASE_SCALE = 1.75f;
        /**
         * Over one building cycle the zoom grows linearly from the start scale to the end scale,
         * from 1x to 2.3x.
         */
        final float BUILDING_SCALE_START = 1f;
        final float BUILDING_SCALE_END = 2.3f;
        final float BUILDING_SCALE_DELTA = BUILDING_SCALE_END - BUILDING_SCALE_START;
        /**
         * This is the target milliseconds per frame, about 35 frames per second. The draw time is
         * subtracted from it before the next frame is posted.
         */
        final int FRAME_TIME = 28;
        /**
         * The boom runs a three-state cycle: preparation picks a new rotation, rotating eases
         * toward it, and idle holds still for a random number of frames.
         */
        final int BOOM_STATE_PREPARATION = 0;
        final int BOOM_STATE_ROTATING = 1;
        final int BOOM_STATE_IDLE = 2;
        final int CAR_COUNT_MAX = 20;
        /**
         * Car types come from random.nextInt(4), so the value 3, which has no constant, selects
         * the white sedan.
         */
        final int CAR_TYPE_TAXI = 0;
        final int CAR_TYPE_VAN = 1;
        final int CAR_TYPE_SEDAN_BLACK = 2;
        /**
         * These are lane centre y positions at full resolution; setConfiguration multiplies them
         * by the resolution scale.
         */
        final int CAR_LANE_FAST = 652;
        final int CAR_LANE_SLOW = 628;

        private Handler handler;
        private Bitmap
                bitmapBase, bitmapTemp,
                bitmapBuilding,
                bitmapBedA, bitmapBedB,
                bitmapRoad,
                bitmapCarTaxi, bitmapCarVan, bitmapCarSedanBlack, bitmapCarSedanWhite;
        private Canvas
                canvasBase, canvasTemp;
        private Matrix
                matrix, baseMatrix;
        private Paint
                paintCar, paintBuilding, paintBase,
                paintText;
        private BitmapFactory.Options opt;
        private SharedPreferences pref;
        private Resources resources;
        private final Random random = new Random();
        private OneCar[] car;

        boolean visible, showPaused, camShake = CAMERA_SHAKE_DEFAULT;
        int
                baseLength, baseLengthHalf,
                oldCanvasWidth = -1,
                oldCanvasHeight = -1,
                userKeepAliveTime,
                carStartX, carEndX,
                carWidthHalf, carHeightHalf,
                boomState = BOOM_STATE_PREPARATION,
                boomAngleFrameCurrent = 0,
                boomAngleFrameTotal,
                boomAngleRandomMin, boomAngleRandomSeed,
                boomAngleIdleFrameMin, boomAngleIdleFrameRandomSeed,
                boomAngleRotationFrameMin, boomAngleRotationFrameRandomSeed,
                bedSwitchCounter = 0,
                buildingFrameTotal,
                buildingFrameHalf,
                buildingFrameLow = 0, buildingFrameHigh = 0,
                camShakeLength, camShakeLengthHalf, camShakeX = 0, camShakeY = 0;
        /**
         * This holds one building alpha per building frame and is rebuilt whenever
         * buildingFrameTotal changes.
         */
        int[] paintAlpha;
        /**
         * Each Decimal field is a 0..1 phase that ping-pongs between its ends, with its Direction
         * field set to +1 or -1, and easeInOut shapes it before use.
         */
        float
                boomAngleCurrent = random.nextFloat()*360, boomAngleOld = boomAngleCurrent, boomAngleDelta,
                boomLengthMin, boomLengthDelta, boomLengthDecimal, boomLengthDecimalModifier, boomLengthDirection,
                bedAngleNew = boomAngleCurrent, bedAngleOld = boomAngleCurrent,
                bedShakeAngleX = random.nextFloat()*360, bedShakeAngleY = random.nextFloat()*360,
                bedFloatWidth, bedFloatHeight, bedFloatWidthHalf, bedFloatHeightHalf,
                bedFloatXDecimal, bedFloatXDecimalModifier, bedFloatXDirection,
                bedFloatYDecimal, bedFloatYDecimalModifier, bedFloatYDirection;
        long nextPauseTime, lastTimeSettingsUpdate;

        /**
         * Used to shift the bed left by its own width, so that it rotates around its top-right
         * corner.
         */
        int bedWidth;

        /**
         * A single Runnable instance is kept so that removeCallbacks can cancel exactly the frames
         * this engine posted.
         */
        private final Runnable drawAnimation = this::draw;

        /**
         * One pooled car. x is its centre in scene pixels and decreases by xAdder each frame, lane
         * is its centre y, and type selects the bitmap.
         */
        private class OneCar {
            boolean active = false;
            int lane, type;
            float x, xAdder;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            holder = surfaceHolder;
            resources = AniAwakening.this.getResources();
            // The Handler is bound to the thread that runs onCreate, so every draw runs on that
            // thread.
            handler = new Handler();
            pref = AniAwakening.this.getApplicationContext().getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);
            opt = new BitmapFactory.Options();
            matrix = new Matrix();
            baseMatrix = new Matrix();
            paintCar = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintCar.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
            paintBuilding = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintBuilding.setColor(0xFF000000);
            paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
            paintText.setColor(0xFFFFFFFF);
            paintText.setAlpha(220);
            paintText.setTextAlign(Paint.Align.CENTER);
            // The pool is allocated once; setConfiguration only reactivates and repositions these
            // entries.
            car = new OneCar[CAR_COUNT_MAX];
            for (int i = 0; i < CAR_COUNT_MAX; i++) car[i] = new OneCar();
            // No frame is drawn here; drawing starts from onVisibilityChanged or onSurfaceChanged.
            setConfiguration();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            this.visible = visible;
            if (visible) {
                // Becoming visible restarts the keep-alive window and posts one frame, which then
                // schedules the following frames itself.
                nextPauseTime = getNextPauseTime();
                handler.post(drawAnimation);
            } else {
                handler.removeCallbacks(drawAnimation);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            this.holder = holder;
            // This reloads every bitmap and resets the animation before drawing at once; draw
            // returns immediately if the engine is not visible.
            setConfiguration();
            draw();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            handler.removeCallbacks(drawAnimation);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            // A touch extends the deadline and wakes a paused animation. Because draw removes
            // pending callbacks before posting its next frame, the extra post adds at most one
            // frame.
            nextPauseTime = getNextPauseTime();
            handler.post(drawAnimation);
            super.onTouchEvent(event);
        }

        /**
         * Reads the resolution, speed, spin, shake, smoothing and keep-alive preferences,
         * reallocates both square bitmaps, decodes all drawables and reseeds every phase, counter
         * and car.
         */
        private void setConfiguration() {
            final float scale;
            // Half resolution decodes every drawable at half size, and scale sizes the pixel
            // constants (1280, lanes, speeds, shake) to match.
            if (pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH) {
                opt.inSampleSize = 1;
                scale = 1.0f;
            } else {
                opt.inSampleSize = 2;
                scale = 0.5f;
            }
            // Setting both sizes to -1 makes the next draw rebuild baseMatrix, since baseLength
            // may have changed.
            oldCanvasWidth = -1; oldCanvasHeight = -1;
            baseLength = (int) (Constants.ANI_GLOBAL_RESOLUTION_1 * scale);
            baseLengthHalf = baseLength >> 1;
            // bitmapTemp holds the scene of building, road and cars; bitmapBase holds the rotated
            // scene plus the bed and is what reaches the screen.
            bitmapTemp = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasTemp = new Canvas(bitmapTemp);
            bitmapBase = Bitmap.createBitmap(baseLength, baseLength, Bitmap.Config.ARGB_8888);
            canvasBase = new Canvas(bitmapBase);
            bitmapBedA = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_bed_a, opt);
            bitmapBedB = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_bed_b, opt);
            bedWidth = bitmapBedA.getWidth();
            bitmapCarTaxi = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_car_taxi, opt);
            bitmapCarVan = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_car_van, opt);
            bitmapCarSedanBlack = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_car_sedan_black, opt);
            bitmapCarSedanWhite = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_car_sedan_white, opt);
            bitmapRoad = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_road, opt);
            bitmapBuilding = BitmapFactory.decodeResource(resources, R.drawable.ani_awakening_building, opt);

            int fallSpeed = pref.getInt("ani_awakening_fall_speed", FALL_SPEED_DEFAULT);
            // Higher fall speed means fewer frames per zoom. At fall speed 2 the total is (4*2)+2
            // = 10 frames, so the half is 5.
            buildingFrameTotal = ((6-fallSpeed)*2)+2;
            buildingFrameHalf = buildingFrameTotal>>1;
            // The second layer starts half a cycle ahead, so two copies of the building are always
            // on screen at different zooms.
            buildingFrameLow = 0; buildingFrameHigh = buildingFrameHalf;
            int spins = pref.getInt("ani_awakening_spins", SPINS_DEFAULT);
            // At spins 2 a rotation covers 90 to 270 degrees, an idle pause lasts 30 plus up to 19
            // frames, and at fall speed 2 a rotation lasts 50 plus up to 69 frames.
            boomAngleRandomMin = (spins + 1) * 30;
            boomAngleRandomSeed = (spins + 1) * 60;
            boomAngleIdleFrameMin = 50 - spins * 10;
            boomAngleIdleFrameRandomSeed = 30 - spins * 5;
            boomAngleRotationFrameMin = 70 - fallSpeed * 10;
            boomAngleRotationFrameRandomSeed = 90 - fallSpeed * 10;

            // The first half of the frames is opaque and the second half fades out. With 10
            // frames, frame 6 gets 204 and frame 9 gets 51, so the alpha never reaches 0.
            paintAlpha = new int[buildingFrameTotal];
            for (int i = 0; i < buildingFrameTotal; i++) {
                if (i < buildingFrameHalf  ) paintAlpha[i] = 255;
                                        else paintAlpha[i] = 255 - (int)(((float)(i-buildingFrameHalf)/buildingFrameHalf)*255);
            }
            // The boom length ranges from 0.1 to 0.45 of baseLength; 640 gives 64 to 288.
            boomLengthMin = baseLength * 0.1f;
            boomLengthDelta = (baseLength * 0.45f) - boomLengthMin;
            boomLengthDecimal = random.nextFloat();
            // At 0.0047 per frame, one sweep from 0 to 1 takes about 213 frames, roughly 6 seconds
            // at 28 ms.
            boomLengthDecimalModifier = 0.0047f;
            boomLengthDirection = random.nextBoolean() ? 1.0f : -1.0f;

            final int carLaneFast = (int)(CAR_LANE_FAST*scale), carLaneSlow = (int)(CAR_LANE_SLOW*scale);
            final int carWidth = bitmapCarTaxi.getWidth();
            carWidthHalf = carWidth>>1; carHeightHalf = bitmapCarTaxi.getHeight()>>1;
            // Cars enter one car width past the right edge and are recycled once their centre
            // passes one car width left of 0.
            carStartX = baseLength + carWidth; carEndX = -carWidth;
            final float carAdderFast = 2.5f * scale, carAdderSlow = 1.1f * scale;
            // Every pool entry is cleared first, because this method can run again on an already
            // populated pool.
            for (int i = 0; i < CAR_COUNT_MAX; i++) car[i].active = false;
            int carCount = 0;
            // Scatter the initial cars along the road, at least one car width apart
            for (int i = 0, j = 0; i < baseLength; i++, j++) {
                if (j > carWidth && random.nextInt(100) <= 2) {
                    car[carCount].lane = random.nextBoolean() ? carLaneFast : carLaneSlow;
                    car[carCount].type = random.nextInt(4);
                    car[carCount].x = i;
                    car[carCount].xAdder = car[carCount].lane == carLaneFast ? carAdderFast : carAdderSlow;
                    car[carCount].active = true;

                    carCount++;
                    if (carCount == CAR_COUNT_MAX) break;
                    j = 0;
                }
            }
            // The float amplitude grows with fall speed. At 2 with baseLength 640, the range is
            // 9.6 px wide and 19.2 px high, centred by subtracting its halves.
            bedFloatWidth = baseLength * (0.005f * (fallSpeed + 1)); bedFloatHeight = baseLength * (0.01f * (fallSpeed + 1));
            bedFloatWidthHalf = bedFloatWidth * 0.5f; bedFloatHeightHalf = bedFloatHeight * 0.5f;
            bedFloatXDecimal = random.nextFloat();
            bedFloatXDecimalModifier = 0.007f * (fallSpeed + 1);
            bedFloatXDirection = random.nextBoolean() ? 1.0f : -1.0f;
            bedFloatYDecimal = random.nextFloat();
            bedFloatYDecimalModifier = 0.008f * (fallSpeed + 1);
            bedFloatYDirection = random.nextBoolean() ? 1.0f : -1.0f;

            camShake = pref.getBoolean("ani_awakening_camera_shake", CAMERA_SHAKE_DEFAULT);
            // At fall speed 2 the half range is 4 px at full resolution and 2 px at half. The
            // length of 2*half+1 lets nextInt produce -half to +half inclusive.
            camShakeLengthHalf = (int)( (fallSpeed + 2) * 1f * scale );
            camShakeLength = (camShakeLengthHalf<<1) + 1;

            boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT);
            paintBuilding.setFilterBitmap(smoothEdges);
            paintBase.setFilterBitmap(smoothEdges);

            // A preview never pauses. The stored value is an index into Constants.KEEP_ALIVE_TIME.
            userKeepAliveTime = isPreview() ? Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER : pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);
            showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED_DEFAULT);
            nextPauseTime = getNextPauseTime();
            // draw compares this timestamp with the current one to detect changed settings.
            lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
        }

        /**
         * This is the surface target, assigned in onCreate and onSurfaceChanged and locked once
         * per frame.
         */
        private SurfaceHolder holder;

        /**
         * Renders one frame and advances every animation counter. The layers go building, road and
         * cars into bitmapTemp, then the rotated scene and the bed into bitmapBase, and then
         * bitmapBase onto the screen. Afterwards it schedules the next frame.
         */
        @SuppressWarnings("deprecation")
        private void draw() {
            if(!visible) return;
            if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();
            final long start = SystemClock.elapsedRealtime();
            // Once the deadline has passed, this frame is still drawn but none is scheduled after
            // it, so the last image stays on screen.
            boolean pausedDraw = userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER && SystemClock.elapsedRealtime() > nextPauseTime;
            Canvas canvas = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? holder.lockHardwareCanvas() : holder.lockCanvas();
            if (canvas != null) {
                canvas.save();
                int canvasWidth = canvas.getWidth(), canvasHeight = canvas.getHeight();
                // The screen mapping is rebuilt only when the canvas size differs from the last
                // frame.
                if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
                    // Scales the square base so it spans the longer side; 1080×1920 at half
                    // resolution (baseLength 640) gives a scale factor of 3.
                    float scaleFactor = (float)Math.max(canvasWidth, canvasHeight) / baseLength;
                    oldCanvasWidth = canvasWidth; oldCanvasHeight = canvasHeight;
                    baseMatrix.reset();
                    baseMatrix.postTranslate(-(baseLength>>1),-(baseLength>>1));
                    baseMatrix.postScale(scaleFactor, scaleFactor);
                    // In landscape the square's centre sits a quarter of the way down instead of
                    // halfway, which moves the visible band of the square upward.
                    if (canvasWidth > canvasHeight) baseMatrix.postTranslate(canvasWidth>>1,canvasHeight>>2);
                    else baseMatrix.postTranslate(canvasWidth>>1,canvasHeight>>1);
                    final int max = Math.max(canvasWidth, canvasHeight);
                    paintText.setTextSize(max * 0.02f);
                    paintText.setShadowLayer(max * 0.002f, 0, 0, 0xFF000000);
                }

                // Both bitmaps are cleared every frame; the scene bitmap is filled with its
                // background colour before anything else is drawn.
                bitmapBase.eraseColor(0xFF000000);
                bitmapTemp.eraseColor(0xFF1D1A3B);

                // Frame 0 draws at 1.0x, and frame 5 of 10 draws at 1 + 0.5*1.3 = 1.65x.
                float scale = 1f + (float) buildingFrameLow / buildingFrameTotal * BUILDING_SCALE_DELTA;
                paintBuilding.setAlpha(paintAlpha[buildingFrameLow]);
                matrix.reset();
                matrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                matrix.postScale(scale, scale);
                matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                canvasTemp.drawBitmap(bitmapBuilding, matrix, paintBuilding);
                if (++buildingFrameLow >= buildingFrameTotal) buildingFrameLow = 0;

                scale = 1f + (float) buildingFrameHigh / buildingFrameTotal * BUILDING_SCALE_DELTA;
                paintBuilding.setAlpha(paintAlpha[buildingFrameHigh]);
                matrix.reset();
                matrix.postTranslate(-baseLengthHalf, -baseLengthHalf);
                matrix.postScale(scale, scale);
                matrix.postTranslate(baseLengthHalf, baseLengthHalf);
                canvasTemp.drawBitmap(bitmapBuilding, matrix, paintBuilding);
                if (++buildingFrameHigh >= buildingFrameTotal) buildingFrameHigh = 0;

                // Swap the two building layers once the lower one reaches the halfway frame
                if (buildingFrameLow == buildingFrameHalf) {
                    // Tracing 10 frames: low runs 0 to 4 while high runs 5 to 9. When high wraps
                    // to 0, low reaches 5 and the two swap, so the small opaque copy is always
                    // drawn first and the large fading copy always lands on top.
                    int previousLow = buildingFrameLow;
                    buildingFrameLow = buildingFrameHigh;
                    buildingFrameHigh = previousLow;
                }

                // The road is drawn after the building, so it covers the building wherever the
                // road has opaque pixels.
                canvasTemp.drawBitmap(bitmapRoad, 0, 0, null);

                for (int i = 0; i < CAR_COUNT_MAX; i++) {
                    if (car[i].active) {
                        float x = -carWidthHalf + car[i].x, y = -carHeightHalf + car[i].lane, xAdder = car[i].xAdder;
                        matrix.reset();
                        matrix.postTranslate(x, y);
                        // Type 0 is the taxi, 1 the van, 2 the black sedan and anything else the
                        // white sedan.
                        Bitmap bitmap = car[i].type == CAR_TYPE_TAXI ? bitmapCarTaxi : car[i].type == CAR_TYPE_VAN
                        ? bitmapCarVan : car[i].type == CAR_TYPE_SEDAN_BLACK ? bitmapCarSedanBlack : bitmapCarSedanWhite;
                        canvasTemp.drawBitmap(bitmap, matrix, paintCar);
                        car[i].x -= xAdder;
                        // A recycled car keeps its lane and speed but gets a new random type.
                        if (car[i].x < carEndX) {
                            car[i].x = carStartX;
                            car[i].type = random.nextInt(4);
                        }
                    }
                }
                if (camShake) {
                    // The offsets are redrawn every frame only while shake is enabled.
                    camShakeX = random.nextInt(camShakeLength) - camShakeLengthHalf;
                    camShakeY = random.nextInt(camShakeLength) - camShakeLengthHalf;
                }
                boomLengthDecimal = boomLengthDecimal + boomLengthDecimalModifier*boomLengthDirection;
                if (boomLengthDecimal>1) {boomLengthDecimal = 1; boomLengthDirection*=-1;}
                else if (boomLengthDecimal<0) {boomLengthDecimal = 0; boomLengthDirection*=-1;}
                // The eased phase maps onto the boom range; a phase of 0.5 eases to 0.5, which
                // gives 176 at baseLength 640.
                final float bedLength = easeInOut(boomLengthDecimal)*boomLengthDelta + boomLengthMin;

                matrix.reset();
                matrix.postTranslate(-baseLengthHalf,-baseLengthHalf);
                // The scene turns about its own centre, is enlarged, and has its centre placed
                // bedLength to the right of the base centre. As a result the world appears to
                // swing around the fixed bed.
                matrix.postRotate(boomAngleCurrent);
                matrix.postScale(TEMP_TO_BASE_SCALE, TEMP_TO_BASE_SCALE);
                matrix.postTranslate((baseLengthHalf + bedLength) + camShakeX,baseLengthHalf + camShakeY);
                canvasBase.drawBitmap(bitmapTemp, matrix, paintBase);

                if (boomState == BOOM_STATE_PREPARATION) {
                    // The delta is a signed random angle of at least boomAngleRandomMin degrees.
                    boomAngleDelta = (boomAngleRandomMin + random.nextFloat()*boomAngleRandomSeed) * (random.nextBoolean() ? 1 : -1);
                    boomAngleFrameTotal = boomAngleRotationFrameMin + random.nextInt(boomAngleRotationFrameRandomSeed);
                    boomAngleFrameCurrent = 0;
                    boomState = BOOM_STATE_ROTATING;
                }
                else if (boomState == BOOM_STATE_ROTATING) {
                    float plus = easeInOut((float)boomAngleFrameCurrent/boomAngleFrameTotal)*boomAngleDelta;
                    boomAngleCurrent = boomAngleOld+plus;
                    // Keeping the previous frame's angle lets the bed tilt follow the per-frame
                    // angular speed.
                    bedAngleOld = bedAngleNew; bedAngleNew = boomAngleOld+plus;
                    boomAngleFrameCurrent++;
                    if (boomAngleFrameCurrent >= boomAngleFrameTotal) {
                        boomAngleFrameCurrent = 0;
                        // The rotation's start angle is advanced by the full delta and wrapped by
                        // one turn. Half the time the next rotation starts at once, and otherwise
                        // an idle pause comes first.
                        boomAngleOld = anglePurifier(boomAngleOld+boomAngleDelta);
                        boomState = random.nextBoolean() ? BOOM_STATE_PREPARATION : BOOM_STATE_IDLE;
                        if (boomState == BOOM_STATE_IDLE) boomAngleFrameTotal = boomAngleIdleFrameMin + random.nextInt(boomAngleIdleFrameRandomSeed);
                    }
                }
                else if (boomState == BOOM_STATE_IDLE) {
                    // While idle, the boom angle and both bed angles stay frozen until the random
                    // pause ends.
                    boomAngleFrameCurrent++;
                    if (boomAngleFrameCurrent >= boomAngleFrameTotal) {
                        boomAngleFrameCurrent = 0;
                        boomState = BOOM_STATE_PREPARATION;
                    }
                }

                bedFloatXDecimal = bedFloatXDecimal + bedFloatXDecimalModifier*bedFloatXDirection;
                if (bedFloatXDecimal>1) {bedFloatXDecimal = 1; bedFloatXDirection*=-1;}
                else if (bedFloatXDecimal<0) {bedFloatXDecimal = 0; bedFloatXDirection*=-1;}
                bedFloatYDecimal = bedFloatYDecimal + bedFloatYDecimalModifier*bedFloatYDirection;
                if (bedFloatYDecimal>1) {bedFloatYDecimal = 1; bedFloatYDirection*=-1;}
                else if (bedFloatYDecimal<0) {bedFloatYDecimal = 0; bedFloatYDirection*=-1;}

                // The eased phases become offsets centred on zero within the float width and
                // height.
                float bedFloatOffsetX = easeInOut(bedFloatXDecimal)*bedFloatWidth - bedFloatWidthHalf;
                float bedFloatOffsetY = easeInOut(bedFloatYDecimal)*bedFloatHeight - bedFloatHeightHalf;

                matrix.reset();
                // The bed's top-right corner is moved to the origin, so the rotation pivots on it
                // before that corner is placed at the base centre plus the float and shake
                // offsets.
                matrix.postTranslate(-bedWidth,0);
                // The tilt is five times the boom's angle change since the last frame; 2 degrees
                // per frame tilts the bed by 10 degrees.
                matrix.postRotate((bedAngleNew-bedAngleOld)*5);
                matrix.postTranslate((baseLengthHalf + bedFloatOffsetX) + camShakeX,(baseLengthHalf + bedFloatOffsetY) + camShakeY);
                // Bed A shows for two frames and bed B for the next two, a four-frame flicker.
                canvasBase.drawBitmap(bedSwitchCounter<2 ? bitmapBedA : bitmapBedB, matrix, null);
                if (++bedSwitchCounter >= 4) bedSwitchCounter = 0;

                canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);

                if (pausedDraw && showPaused) canvas.drawText("P A U S E D", canvasWidth>>1, canvasHeight>>1, paintText);

                canvas.restore();
                // Any exception from posting is swallowed, so the frame loop below still schedules
                // the next frame.
                try {
                    holder.unlockCanvasAndPost(canvas);
                } catch (Exception ignored) { }
                long drawTime = SystemClock.elapsedRealtime() - start;
                long wait = 0;
                // A 10 ms draw waits 18 ms. A negative elapsed time leaves the wait at 0, and slow
                // frames are clamped to 0 as well.
                if (drawTime >= 0) wait = FRAME_TIME - drawTime;
                if (wait < 0) wait = 0;
                handler.removeCallbacks(drawAnimation);
                // When paused, no frame is posted; only a touch or a visibility change starts the
                // loop again.
                if (!pausedDraw) handler.postDelayed(drawAnimation, wait);
            }
        }
        
        /**
         * The deadline is the current uptime plus the keep-alive duration selected by
         * userKeepAliveTime.
         */
        private long getNextPauseTime() {
            return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
        }

        /**
         * Wraps by a single turn only; for example -90 becomes 270 and 450 becomes 90.
         */
        private float anglePurifier(float a) {
            if (a < 0) return a+360;
            else if (a >= 360) return a-360;
            else return a;
        }

        /**
         * Computes a²/(2a²-2a+1), which maps 0 to 0, 0.5 to 0.5 and 1 to 1 and is slow at both
         * ends; 0.25 gives 0.1. The denominator is at least 0.5, so it never divides by zero.
         */
        private float easeInOut(float a) {
            return (a*a) / ( ( (a*a) - (a) ) * 2 + 1 );
        }

    }

}
