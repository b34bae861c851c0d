/*
 * Runs an animated live wallpaper in which a jointed figure sways, nods and moves its arms while
 * glows pulse around a point in its right hand. Each engine loads scaled part bitmaps and settings
 * in setConfiguration. Then draw runs once per frame on a Handler: it advances a small state
 * machine per part, chains rotated anchor offsets from the body out to the head, arms and palms,
 * paints the parts back to front onto an off-screen square bitmap, and scales that bitmap onto the
 * surface. Frames are re-posted about every 33 ms until the keep-alive time runs out or the
 * wallpaper is hidden; touches and becoming visible restart the timer and the loop. Settings
 * changes are detected at the start of each frame by comparing a shared timestamp.
 */
package com.dalteno.megadeththemes;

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
 * Wallpaper service whose single method hands out engines; all animation state lives in each
 * RustEngine.
 */
public class AniRust extends WallpaperService {

	/**
	 * Mood used when none is stored; setConfiguration turns it into angle ranges, movement
	 * durations and nod odds.
	 */
	static final int MOOD_DEFAULT = 1;
	
	/**
	 * Each call builds a fresh engine with its own bitmaps, timers and animation state.
	 */
	@Override
	public Engine onCreateEngine() {
		return new RustEngine();
	}
	
	private class RustEngine extends Engine {
		
		/**
		 * Per-frame step for both glow scales; over the 0.9 to 1.35 range, one sweep takes about
		 * 45 frames.
		 */
		final float GLOW_SCALE_MODIFIER = 0.01f;
		final float GLOW_SCALE_MIN = 0.9f;
		final float GLOW_SCALE_MAX = 1.35f;
		
		/**
		 * Shared by body, head and limbs: PREPARATION picks a new goal angle and duration, MOVING
		 * interpolates toward it, and IDLE holds for a number of frames. After a move ends, a coin
		 * flip picks PREPARATION or IDLE.
		 */
		final int STATE_PREPARATION = 0;
		final int STATE_MOVING = 1;
		final int STATE_IDLE = 2;
		/**
		 * Target frame period in milliseconds; draw subtracts the time the frame took from it.
		 */
		final int FRAME_TIME = 33;
		
		/**
		 * Tube position in full-resolution pixels, scaled like every other coordinate.
		 */
		final int TUBE_X_ORIGINAL = 180;
		final int TUBE_Y_ORIGINAL = 930;
		final int BODY_PIVOT_Y_CORRECTION = 100;
		
		/**
		 * Diamond glow alpha bounces between these bounds in steps of 5, so one sweep takes 51
		 * frames.
		 */
		final int DIAMOND_GLOW_MIN = 0;
		final int DIAMOND_GLOW_MAX = 255;
		final int DIAMOND_GLOW_MODIFIER = 5;
		
		/**
		 * Pivots are points in each part's own full-resolution bitmap; the part rotates around its
		 * pivot, and the pivot is placed onto the part's anchor.
		 */
		final Point BODY_PIVOT_ORIGINAL = new Point() {{
			x = 190; y = 570;
		}};
		final Point HEAD_PIVOT_ORIGINAL = new Point() {{
			x = 110; y = 140;
		}};
		final Point LEFT_EARRING_PIVOT_ORIGINAL = new Point() {{
			x = 15; y = 15;
		}};
		final Point RIGHT_EARRING_PIVOT_ORIGINAL = new Point() {{
			x = 18; y = 13;
		}};
		final Point LEFT_UPPER_ARM_PIVOT_ORIGINAL = new Point() {{
			x = 70; y = 50;
		}};
		final Point LEFT_LOWER_ARM_PIVOT_ORIGINAL = new Point() {{
			x = 170; y = 50;
		}};
		final Point LEFT_PALM_PIVOT_ORIGINAL = new Point() {{
			x = 150; y = 20;
		}};
		final Point RIGHT_UPPER_ARM_PIVOT_ORIGINAL = new Point() {{
			x = 200; y = 60;
		}};
		final Point RIGHT_LOWER_ARM_PIVOT_ORIGINAL = new Point() {{
			x = 20; y = 180;
		}};
		final Point RIGHT_PALM_PIVOT_ORIGINAL = new Point() {{
			x = 80; y = 200;
		}};

		
		/**
		 * Anchors are offsets from a parent's pivot to a child's pivot, in the parent's unrotated
		 * frame; draw rotates them by the parent's angle and adds the parent's position. This
		 * first one places the body pivot inside the base bitmap.
		 */
		final Point UNIVERSE_TO_BODY_ANCHOR_ORIGINAL = new Point() {{ x = 700; y = 1160; }};				
		final Point BODY_TO_HEAD_ANCHOR_ORIGINAL = new Point() {{ x = -70; y = -550; }};
		final Point BODY_TO_LEFT_UPPER_ARM_ORIGINAL = new Point() {{ x = 90; y = -440; }};
		final Point BODY_TO_RIGHT_UPPER_ARM_ORIGINAL = new Point() {{ x = -140; y = -470; }};
		final Point HEAD_TO_LEFT_EARRING_ORIGINAL = new Point() {{ x = 75; y = -35; }};
		final Point HEAD_TO_RIGHT_EARRING_ORIGINAL = new Point() {{ x = -92; y = -7; }};
		final Point LEFT_UPPER_ARM_TO_LEFT_LOWER_ARM_ORIGINAL = new Point() {{ x = -20; y = 150; }};
		final Point LEFT_LOWER_ARM_TO_LEFT_PALM_ORIGINAL = new Point() {{ x = -110; y = 110; }};
		final Point RIGHT_UPPER_ARM_TO_RIGHT_LOWER_ARM_ORIGINAL = new Point() {{ x = -180; y = 60; }};
		final Point RIGHT_LOWER_ARM_TO_RIGHT_PALM_ORIGINAL = new Point() {{ x = 60; y = -170; }};
		/**
		 * Offset from the right palm pivot to the point on which both glows are centred.
		 */
		final Point RIGHT_PALM_TO_DIAMOND_CENTER_ORIGINAL = new Point() {{ x = 5; y = -100; }};
		
		/**
		 * diamondGlowModifier starts positive, so the diamond glow first fades in from alpha 0.
		 */
		private int baseLength, tubeX, tubeY, glowLengthHalf, diamondGlowAlpha, diamondGlowModifier = DIAMOND_GLOW_MODIFIER, nodRandomSeed, nodDisableRandomSeed;
		/**
		 * -1 never matches a real canvas size, so the first frame always builds baseMatrix.
		 */
		private int oldCanvasWidth = -1, oldCanvasHeight = -1,glowAngle;
		/**
		 * The two glows start at opposite ends of the range and move in opposite directions, so
		 * one grows while the other shrinks.
		 */
		private float glowScaleModifier1 = -GLOW_SCALE_MODIFIER, glowScaleModifier2 = GLOW_SCALE_MODIFIER, glowScale1 = GLOW_SCALE_MAX, glowScale2 = GLOW_SCALE_MIN;
		/**
		 * Nod offset added to the head anchor's y before rotation, together with its per-frame
		 * step and upper limit.
		 */
		private float nodY, nodYModifier, nodYMax;
		private long nextPauseTime, lastTimeSettingsUpdate;
		private boolean visible, showPaused, nod = false;
		/**
		 * bitmapBase is a square off-screen image, baseLength on a side; every part is drawn into
		 * it, and it is then scaled onto the screen.
		 */
		private Bitmap bitmapBase, bitmapGlow1, bitmapGlow2, bitmapDiamondGlow, bitmapTube, bitmapBackground;
		private Body body;
		private Head head;
		private Limb leftEarring, rightEarring, leftUpperArm, leftLowerArm, leftPalm, rightUpperArm, rightLowerArm, rightPalm;
		private final Random random = new Random();
		private final BitmapFactory.Options opt = new BitmapFactory.Options();
		private final Paint paintBase = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintBody = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintDiamond = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintFlare = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Point universeToBodyAnchor = new Point();
		/**
		 * Scratch matrix reused for anchor rotation and for drawing each part; every use resets it
		 * first, and limbCalculate also overwrites it.
		 */
		private final Matrix matrix = new Matrix();
		/**
		 * Maps the base bitmap onto the screen; it is rebuilt only when the canvas size changes.
		 */
		private final Matrix baseMatrix = new Matrix();
		/**
		 * Easing curve for the body's movement; the head and limbs use easeInOut instead.
		 */
		private final KeySpline keySpline = new KeySpline(.5f, .15f, .5f, .85f);
		private SurfaceHolder holder;
		private Canvas canvasBase;
		private Resources resources;		
		private final Handler handler;
		private final SharedPreferences pref;
		/**
		 * Index into Constants.KEEP_ALIVE_TIME taken from settings, or the forever value in
		 * preview.
		 */
		private int userKeepAliveTime;

		private final Runnable drawAnimation;

		
		/**
		 * Sets up what survives reconfiguration: the frame runnable, a handler bound to the
		 * creating thread's looper, the preferences and the pause-text paint. Bitmaps and part
		 * state are built later in setConfiguration.
		 */
		private RustEngine()
		{
			// A single Runnable instance, so removeCallbacks cancels exactly the pending frame.
			drawAnimation = this::draw;

			resources = getResources();		
			handler = new Handler();			
			pref = getApplicationContext().getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE);

			paintText.setColor(Color.WHITE);
			paintText.setAlpha(255);
			paintText.setTextAlign(Paint.Align.CENTER);
			
			
		}
		
		/**
		 * Rebuilds everything that depends on settings: resolution, bitmaps, part geometry, motion
		 * ranges, smoothing and pause timing. It replaces body, head and every limb, so any
		 * settings change restarts all motion from PREPARATION at angle 0. Called on create, on
		 * surface change, and from draw when the settings timestamp changes.
		 */
		private void setConfiguration()
		{


			float scale;
			
			//Check graphics to use
			if (pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH) {
				// Full-size decoding, so the full-resolution offsets are used as they are.
				opt.inSampleSize = 1;
				baseLength = Constants.ANI_GLOBAL_RESOLUTION_1;
				scale = 1f;
			}
			else {
				// Half-size decoding halves every bitmap, so scale 0.5 is applied to all pivots
				// and anchors to keep the parts aligned. Example: the tube at 180, 930 lands at
				// 90, 465.
				opt.inSampleSize = 2;
				baseLength = Constants.ANI_GLOBAL_RESOLUTION_0;
				scale = .5f;
			}
			
			// Forces draw to rebuild baseMatrix, since baseLength may have changed.
			oldCanvasWidth = oldCanvasHeight = -1;
			
			// New base bitmap and canvas sized for the chosen resolution; draw paints into
			// canvasBase every frame.
			bitmapBase = Bitmap.createBitmap(baseLength,baseLength,Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(bitmapBase);

			//Load init values
			
			universeToBodyAnchor.x = UNIVERSE_TO_BODY_ANCHOR_ORIGINAL.x * scale;
			universeToBodyAnchor.y = UNIVERSE_TO_BODY_ANCHOR_ORIGINAL.y * scale;
			
			// Worked example with mood 1: angle factor 1.0, frame factor 1.1, nod start odds 1 in
			// 100 per frame, nod stop odds 1 in 7 per reversal. Mood 2 gives 1.4, 0.7, 1 in 50 and
			// 1 in 12, which means wider, shorter and more frequent moves.
			int mood = pref.getInt("ani_rust_mood", MOOD_DEFAULT);
			
			float moodAngleModifier = 0.6f + 0.4f * mood;
			float moodFrameModifier = 1.5f - 0.4f * mood;

			nodRandomSeed = 150 - 50 * mood;
			nodDisableRandomSeed = 2 + 5 * mood;
			
			body = new Body();
			body.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_body,opt);
			body.pivot.x = BODY_PIVOT_ORIGINAL.x * scale;
			body.pivot.y = BODY_PIVOT_ORIGINAL.y * scale;
			body.bodyToHeadAnchor.x = BODY_TO_HEAD_ANCHOR_ORIGINAL.x * scale;
			body.bodyToHeadAnchor.y = BODY_TO_HEAD_ANCHOR_ORIGINAL.y * scale;
			body.bodyToLeftUpperArm.x = BODY_TO_LEFT_UPPER_ARM_ORIGINAL.x * scale;
			body.bodyToLeftUpperArm.y = BODY_TO_LEFT_UPPER_ARM_ORIGINAL.y * scale;
			body.bodyToRightUpperArm.x = BODY_TO_RIGHT_UPPER_ARM_ORIGINAL.x * scale;
			body.bodyToRightUpperArm.y = BODY_TO_RIGHT_UPPER_ARM_ORIGINAL.y * scale;
			// With mood 1, the body sways between -10 and 20 degrees. Moves last 22 to 32 frames
			// and idles last 22 to 33 (20 and 30 times 1.1, truncated).
			body.angleMin = -10.0f * moodAngleModifier;
			body.angleMax = 20.0f * moodAngleModifier;
			body.frameRandomMin = body.frameIdleMin = (int) (20 * moodFrameModifier);
			body.frameRandomMax = body.frameIdleMax = (int) (30 * moodFrameModifier);
			
			head = new Head();
			head.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_head,opt);
			head.pivot.x = HEAD_PIVOT_ORIGINAL.x * scale;
			head.pivot.y = HEAD_PIVOT_ORIGINAL.y * scale;
			head.headToLeftEarringAnchor.x = HEAD_TO_LEFT_EARRING_ORIGINAL.x * scale;
			head.headToLeftEarringAnchor.y = HEAD_TO_LEFT_EARRING_ORIGINAL.y * scale;
			head.headToRightEarringAnchor.x = HEAD_TO_RIGHT_EARRING_ORIGINAL.x * scale;
			head.headToRightEarringAnchor.y = HEAD_TO_RIGHT_EARRING_ORIGINAL.y * scale;
			// The head shares the body's lower angle limit. Its idle length keeps the Head default
			// of 10 frames, and draw fixes its move length.
			head.angleMin = body.angleMin;
			head.angleMax = 30.0f * moodAngleModifier;
			
			// The earrings get only a bitmap and a pivot; they are never animated and are just
			// placed at the head's earring anchors.
			leftEarring = new Limb();
			leftEarring.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_left_earring,opt);
			leftEarring.pivot.x = LEFT_EARRING_PIVOT_ORIGINAL.x * scale;
			leftEarring.pivot.y = LEFT_EARRING_PIVOT_ORIGINAL.y * scale;

			rightEarring = new Limb();
			rightEarring.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_right_earring,opt);
			rightEarring.pivot.x = RIGHT_EARRING_PIVOT_ORIGINAL.x * scale;
			rightEarring.pivot.y = RIGHT_EARRING_PIVOT_ORIGINAL.y * scale;

			leftUpperArm = new Limb();
			leftUpperArm.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_left_upper_arm,opt);
			leftUpperArm.pivot.x = LEFT_UPPER_ARM_PIVOT_ORIGINAL.x * scale;
			leftUpperArm.pivot.y = LEFT_UPPER_ARM_PIVOT_ORIGINAL.y * scale;
			leftUpperArm.childAnchorPoint.x = LEFT_UPPER_ARM_TO_LEFT_LOWER_ARM_ORIGINAL.x * scale;
			leftUpperArm.childAnchorPoint.y = LEFT_UPPER_ARM_TO_LEFT_LOWER_ARM_ORIGINAL.y * scale;
			// Arm durations are chained to each other: with mood 1, upper and lower arms move for
			// 11 to 22 frames and palms for 5 to 11.
			leftUpperArm.angleMin = -40.0f * moodAngleModifier;
			leftUpperArm.angleMax = head.angleMax;
			leftUpperArm.frameRandomMin = (int) (10 * moodFrameModifier);
			leftUpperArm.frameRandomMax = body.frameRandomMin;
			
			leftLowerArm = new Limb();
			leftLowerArm.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_left_lower_arm,opt);
			leftLowerArm.pivot.x = LEFT_LOWER_ARM_PIVOT_ORIGINAL.x * scale;
			leftLowerArm.pivot.y = LEFT_LOWER_ARM_PIVOT_ORIGINAL.y * scale;
			leftLowerArm.childAnchorPoint.x = LEFT_LOWER_ARM_TO_LEFT_PALM_ORIGINAL.x * scale;
			leftLowerArm.childAnchorPoint.y = LEFT_LOWER_ARM_TO_LEFT_PALM_ORIGINAL.y * scale;
			// Lower-arm and palm angle limits are not multiplied by the mood factor.
			leftLowerArm.angleMin = -30.0f;
			leftLowerArm.angleMax = 50.0f;
			leftLowerArm.frameRandomMin = leftUpperArm.frameRandomMin;
			leftLowerArm.frameRandomMax = leftUpperArm.frameRandomMax;
			
			leftPalm = new Limb();
			leftPalm.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_left_palm,opt);
			leftPalm.pivot.x = LEFT_PALM_PIVOT_ORIGINAL.x * scale;
			leftPalm.pivot.y = LEFT_PALM_PIVOT_ORIGINAL.y * scale;
			leftPalm.angleMin = -10.0f;
			leftPalm.angleMax = 50.0f;
			leftPalm.frameRandomMin = (int) (5 * moodFrameModifier);
			leftPalm.frameRandomMax = leftUpperArm.frameRandomMin;
			
			rightUpperArm = new Limb();
			rightUpperArm.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_right_upper_arm,opt);
			rightUpperArm.pivot.x = RIGHT_UPPER_ARM_PIVOT_ORIGINAL.x * scale;
			rightUpperArm.pivot.y = RIGHT_UPPER_ARM_PIVOT_ORIGINAL.y * scale;
			rightUpperArm.childAnchorPoint.x = RIGHT_UPPER_ARM_TO_RIGHT_LOWER_ARM_ORIGINAL.x * scale;
			rightUpperArm.childAnchorPoint.y = RIGHT_UPPER_ARM_TO_RIGHT_LOWER_ARM_ORIGINAL.y * scale;
			rightUpperArm.angleMin = -30.0f * moodAngleModifier;
			rightUpperArm.angleMax = 50.0f * moodAngleModifier;
			rightUpperArm.frameRandomMin = leftUpperArm.frameRandomMin;
			rightUpperArm.frameRandomMax = leftUpperArm.frameRandomMax;
			
			rightLowerArm = new Limb();
			rightLowerArm.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_right_lower_arm,opt);
			rightLowerArm.pivot.x = RIGHT_LOWER_ARM_PIVOT_ORIGINAL.x * scale;
			rightLowerArm.pivot.y = RIGHT_LOWER_ARM_PIVOT_ORIGINAL.y * scale;
			rightLowerArm.childAnchorPoint.x = RIGHT_LOWER_ARM_TO_RIGHT_PALM_ORIGINAL.x * scale;
			rightLowerArm.childAnchorPoint.y = RIGHT_LOWER_ARM_TO_RIGHT_PALM_ORIGINAL.y * scale;
			rightLowerArm.angleMin = -10.0f;
			rightLowerArm.angleMax = 10.0f;
			rightLowerArm.frameRandomMin = leftUpperArm.frameRandomMin;
			rightLowerArm.frameRandomMax = leftUpperArm.frameRandomMax;
			
			rightPalm = new Limb();
			rightPalm.bitmap = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_right_palm,opt);
			rightPalm.pivot.x = RIGHT_PALM_PIVOT_ORIGINAL.x * scale;
			rightPalm.pivot.y = RIGHT_PALM_PIVOT_ORIGINAL.y * scale;
			rightPalm.childAnchorPoint.x = RIGHT_PALM_TO_DIAMOND_CENTER_ORIGINAL.x * scale;
			rightPalm.childAnchorPoint.y = RIGHT_PALM_TO_DIAMOND_CENTER_ORIGINAL.y * scale;
			rightPalm.angleMin = -10.0f;
			rightPalm.angleMax = 20.0f;
			rightPalm.frameRandomMin = leftPalm.frameRandomMin;
			rightPalm.frameRandomMax = leftPalm.frameRandomMax;
			
			bitmapGlow1 = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_glow_1,opt);
			bitmapGlow2 = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_glow_2,opt);
			// Half the glow width, used on both axes to put the glow's centre on the anchor before
			// scaling and rotating.
			glowLengthHalf = bitmapGlow1.getWidth() >> 1;
			
			bitmapDiamondGlow = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_right_palm_glow,opt);
			
			bitmapTube = BitmapFactory.decodeResource(resources,R.drawable.ani_rust_in_peace_tube,opt);
			tubeX = (int) ( TUBE_X_ORIGINAL * scale);
			tubeY = (int) (TUBE_Y_ORIGINAL * scale);
			
			bitmapBackground = BitmapFactory.decodeResource(resources, R.drawable.ani_rust_in_peace_background, opt);
			
			nodY = 0;
			// Nod speed and depth follow baseLength, so the nod looks the same at either
			// resolution, and two steps reach the limit. Example: a baseLength of 1000 gives a
			// step of 2.5 and a limit of 5.
			nodYModifier = baseLength * 0.0025f;
			nodYMax = baseLength * 0.005f;
			
			// Bitmap filtering smooths rotated and scaled edges; it is set on both the screen
			// paint and the part paint.
			final boolean smoothEdges = pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT);
			paintBase.setFilterBitmap(smoothEdges);
			paintBody.setFilterBitmap(smoothEdges);
			
			paintFlare.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN));
			
			// Index 4 means the animation is never paused
			userKeepAliveTime = isPreview() ? Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER : pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);
			// Used only by draw, on the frame where the animation stops for a pause.
			showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED_DEFAULT);
			// Restarts the keep-alive countdown after any settings change.
			nextPauseTime = getNextPauseTime();
			
			// Remembered so that draw can tell when the settings timestamp changes and reload.
			lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
		}
		
		/**
		 * Renders one frame and schedules the next. Part states advance first. Anchors are then
		 * resolved from the body outward, because each child needs its parent's fresh position and
		 * angle. Parts are painted back to front into the base bitmap, which is finally scaled
		 * onto the locked surface canvas. Does nothing while hidden.
		 */
		private void draw() {
			if (visible) {
				// Reloads before drawing, so this frame already uses the new settings.
				if (Constants.getTimeLiveWallpaperSettingsChanged() != lastTimeSettingsUpdate) setConfiguration();
				long timeFrameStarted = SystemClock.elapsedRealtime();
				// Once the keep-alive time has passed, this frame is still drawn but no next one
				// is posted; a touch or a visibility change restarts the loop.
				boolean pause = (userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER) && (SystemClock.elapsedRealtime() > nextPauseTime);
				//Canvas
				Canvas canvas;
				// Hardware canvas from API 26 on, lockCanvas before that. A null canvas skips the
				// frame and posts no next one.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) canvas = holder.lockHardwareCanvas();		
				else canvas = holder.lockCanvas();					
				if (canvas != null) {
					canvas.save();
					int canvasWidth = canvas.getWidth();
					int canvasHeight = canvas.getHeight();				
					
					// canvas size changed
					if (canvasWidth != oldCanvasWidth || canvasHeight != oldCanvasHeight) {
						
						// Scales the base square so it covers the screen's larger side. Example:
						// 1080x1920 with a baseLength of 1000 gives scale 1.92, so the square
						// spans 1920 pixels and overhangs the width.
						final float scale = Math.max(canvasWidth, canvasHeight) / (float) baseLength;						
						oldCanvasWidth = canvasWidth;
						oldCanvasHeight = canvasHeight;
						
						baseMatrix.reset();

						// Translating first makes the scaling happen around the base bitmap's
						// centre.
						baseMatrix.postTranslate(-(baseLength >> 1) , -(baseLength >> 1));
						baseMatrix.postScale(scale,scale);							
						// In landscape the centre goes to 3/8 of the height, so 1920x1080 puts it
						// at y = 135 * 3 = 405. In portrait it goes to the screen centre.
						if (canvasWidth > canvasHeight) baseMatrix.postTranslate(canvasWidth >> 1, (canvasHeight >> 3) * 3);
						else baseMatrix.postTranslate(canvasWidth >> 1, canvasHeight >> 1);
						final int canvasBiggerSide = Math.max(canvasWidth, canvasHeight);						
						// Text size and shadow follow the larger side; 1920 gives 38.4 px text.
						paintText.setTextSize(canvasBiggerSide * 0.02f);
						paintText.setShadowLayer(canvasBiggerSide * 0.002f,0.0f,0.0f, Color.BLACK);
					}
					// The background is drawn before any part each frame.
					canvasBase.drawBitmap(bitmapBackground,0,0,null);
					// Nodding
					if (nod) {
						// nodY ping-pongs between 0 and nodYMax, reversing only after it steps
						// past a limit, so it overshoots by one step: with step 2.5 and limit 5 it
						// runs 0, 2.5, 5, 7.5, then back down. Each reversal has a 1 in
						// nodDisableRandomSeed chance to end the nod, which leaves nodY where it
						// is.
						nodY+=nodYModifier;	
						if (nodY < 0f || nodY > nodYMax) {
							nodYModifier *= -1;
							if (random.nextInt(nodDisableRandomSeed)==0) nod = false;
						}
					}
					// While not nodding, each frame has a 1 in nodRandomSeed chance to start a
					// nod; this check also runs on the frame where a nod just ended.
					if (!nod) nod = (random.nextInt(nodRandomSeed) == 0);
					
					// Body
					switch (body.state) {
					case STATE_PREPARATION: {
						//Generate random goal
						body.angleNew = body.angleMin + random.nextFloat() * (body.angleMax - body.angleMin);
						body.angleDelta = body.angleNew - body.angleOld;
						body.frameMax = body.frameRandomMin + random.nextInt(body.frameRandomMax - body.frameRandomMin);
						body.frameCurrent = 0;							
						body.state = STATE_MOVING;
					} break;
					case STATE_MOVING: {
						//Move
						body.angleCurrent = body.angleOld + keySpline.get( (float) body.frameCurrent / body.frameMax) * body.angleDelta;							
						body.frameCurrent++;
						if (body.frameCurrent >= body.frameMax) {
							body.angleOld = body.angleNew;
							body.state = random.nextBoolean() ? STATE_PREPARATION : STATE_IDLE;
							//Start idle
							if (body.state == STATE_IDLE) {
								// The idle length range is inclusive: 22 to 33 frames with mood 1.
								body.frameMax = body.frameIdleMin + random.nextInt(body.frameIdleMax - body.frameIdleMin + 1);
								body.frameCurrent = 0;
							}
						}
					} break;
					case STATE_IDLE: {
						body.frameCurrent++;
						if (body.frameCurrent >= body.frameMax) body.state = STATE_PREPARATION;
					} break;
					}
					
					//Calculates floating points positions of anchors in bodies
					
					float[] bodyToHeadAnchorCalculation = { body.bodyToHeadAnchor.x, body.bodyToHeadAnchor.y + nodY };
					float[] bodyToLeftUpperArmCalculation = { body.bodyToLeftUpperArm.x, body.bodyToLeftUpperArm.y };
					float[] bodyToRightUpperArmCalculation = { body.bodyToRightUpperArm.x, body.bodyToRightUpperArm.y };

					// Rotates each body anchor offset about the body pivot by the body angle;
					// adding the body's placement gives positions in base-bitmap coordinates. The
					// nod offset is added before the rotation, so the head bobs along the tilted
					// body.
					matrix.reset();
					matrix.setRotate(body.angleCurrent);
					matrix.mapPoints(bodyToHeadAnchorCalculation);
					matrix.mapPoints(bodyToLeftUpperArmCalculation);
					matrix.mapPoints(bodyToRightUpperArmCalculation);
					
					body.universeToHeadAnchor.x = bodyToHeadAnchorCalculation[0] + universeToBodyAnchor.x;
					body.universeToHeadAnchor.y = bodyToHeadAnchorCalculation[1] + universeToBodyAnchor.y;
					
					body.universeToLeftUpperArmAnchor.x = bodyToLeftUpperArmCalculation[0] + universeToBodyAnchor.x;
					body.universeToLeftUpperArmAnchor.y = bodyToLeftUpperArmCalculation[1] + universeToBodyAnchor.y;
					
					body.universeToRightUpperArmAnchor.x = bodyToRightUpperArmCalculation[0] + universeToBodyAnchor.x;
					body.universeToRightUpperArmAnchor.y = bodyToRightUpperArmCalculation[1] + universeToBodyAnchor.y;
					
					//Head
					switch (head.state) {
					case STATE_PREPARATION: {
						head.angleNew = head.angleMin + random.nextFloat() * (head.angleMax - head.angleMin);
						head.angleDelta = head.angleNew - head.angleOld;
						// Head moves always take 10 frames; only the goal angle is random.
						head.frameMax = 10;
						head.frameCurrent = 0;
						head.state = STATE_MOVING;
					} break;
					case STATE_MOVING: {							
						// easeInOut gives a smooth start and stop. head.angleAbsolute holds only
						// the head's own angle; the body angle is not added to it.
						head.angleCurrent = head.angleOld + easeInOut((float) head.frameCurrent / head.frameMax) * head.angleDelta;
						head.angleAbsolute = head.angleCurrent;
						head.frameCurrent++;
						if (head.frameCurrent >= head.frameMax) {
							head.angleOld = head.angleNew;
							head.state = random.nextBoolean() ? STATE_PREPARATION : STATE_IDLE;
							//Start idle
							if (head.state == STATE_IDLE) {
								head.frameMax = head.frameIdleMin + random.nextInt(head.frameIdleMax - head.frameIdleMin + 1);
								head.frameCurrent = 0;
							}
						}
					} break;
					case STATE_IDLE: {
						head.angleAbsolute = head.angleCurrent;
						head.frameCurrent++;
						if (head.frameCurrent >= head.frameMax) head.state = STATE_PREPARATION;
					} break;
					}
											
					float[] headToLeftEar = { head.headToLeftEarringAnchor.x, head.headToLeftEarringAnchor.y };
					matrix.reset();
					// The same rotation is applied to both earring offsets, so the right one needs
					// no reset.
					matrix.setRotate(head.angleAbsolute);
					matrix.mapPoints(headToLeftEar);
					
					head.universeToLeftEarringAnchor.x = headToLeftEar[0] + body.universeToHeadAnchor.x;
					head.universeToLeftEarringAnchor.y = headToLeftEar[1] + body.universeToHeadAnchor.y;

					float[] headToRightEar = { head.headToRightEarringAnchor.x, head.headToRightEarringAnchor.y };
					matrix.mapPoints(headToRightEar);
					head.universeToRightEarringAnchor.x = headToRightEar[0] + body.universeToHeadAnchor.x;
					head.universeToRightEarringAnchor.y = headToRightEar[1] + body.universeToHeadAnchor.y;
					
					// Limbs must be resolved parent first, because each call reads the angle and
					// child anchor its parent has just computed. The right lower arm gets 0 as its
					// parent angle, so its angle does not follow the upper arm's.
					limbCalculate(leftUpperArm,body.angleCurrent,body.universeToLeftUpperArmAnchor);
					limbCalculate(leftLowerArm,leftUpperArm.angleAbsolute,leftUpperArm.universeToChildAnchor);
					limbCalculate(leftPalm,leftLowerArm.angleAbsolute,leftLowerArm.universeToChildAnchor);
					
					limbCalculate(rightUpperArm,body.angleCurrent,body.universeToRightUpperArmAnchor);
					limbCalculate(rightLowerArm,0,rightUpperArm.universeToChildAnchor);
					limbCalculate(rightPalm,rightLowerArm.angleAbsolute,rightLowerArm.universeToChildAnchor);						

					// Modify glow sizes
					glowScale1 += glowScaleModifier1;
					// The bound is checked after stepping, so a scale can pass a bound by one step
					// before it turns.
					if (glowScale1 < GLOW_SCALE_MIN || glowScale1 > GLOW_SCALE_MAX)	glowScaleModifier1 *= -1;
					glowScale2 += glowScaleModifier2;
					if (glowScale2 < GLOW_SCALE_MIN || glowScale2 > GLOW_SCALE_MAX)	glowScaleModifier2 *= -1;

					//Modify glow angles
					glowAngle++;
					// One degree per frame, so a full turn takes 360 frames, about 12 seconds at
					// 33 ms.
					glowAngle %= 360;
					
					//Modify diamond glow
					diamondGlowAlpha += diamondGlowModifier;
					// Unlike the glow scales, alpha is clamped to 0..255 before it turns, which
					// keeps setAlpha in range.
					if(diamondGlowAlpha < DIAMOND_GLOW_MIN) {
						diamondGlowAlpha = DIAMOND_GLOW_MIN;
						diamondGlowModifier = DIAMOND_GLOW_MODIFIER;
					}
					else if (diamondGlowAlpha > DIAMOND_GLOW_MAX) {
						diamondGlowAlpha = DIAMOND_GLOW_MAX;
						diamondGlowModifier = -DIAMOND_GLOW_MODIFIER;
					}
					
					//Order of drawing

					matrix.reset();
					// Every part is drawn the same way: move its pivot to the origin, rotate by
					// its absolute angle, then move it onto its anchor. The right upper arm is
					// painted first, so the body covers its joint.
					matrix.postTranslate(-rightUpperArm.pivot.x,-rightUpperArm.pivot.y);
					matrix.postRotate(rightUpperArm.angleAbsolute);
					matrix.postTranslate(body.universeToRightUpperArmAnchor.x,body.universeToRightUpperArmAnchor.y);
					canvasBase.drawBitmap(rightUpperArm.bitmap, matrix, paintBody);
					
					matrix.reset();
					matrix.postTranslate(-body.pivot.x, -body.pivot.y);
					matrix.postRotate(body.angleCurrent);
					matrix.postTranslate(universeToBodyAnchor.x,universeToBodyAnchor.y);						
					canvasBase.drawBitmap(body.bitmap,matrix,paintBody);
					
					// The tube is drawn over the body at a fixed position and never moves.
					canvasBase.drawBitmap(bitmapTube,tubeX,tubeY,null);
	
					matrix.reset();
					matrix.postTranslate(-leftUpperArm.pivot.x,-leftUpperArm.pivot.y);
					matrix.postRotate(leftUpperArm.angleAbsolute);
					matrix.postTranslate(body.universeToLeftUpperArmAnchor.x,body.universeToLeftUpperArmAnchor.y);
					canvasBase.drawBitmap(leftUpperArm.bitmap, matrix, paintBody);
					
					matrix.reset();
					// Earrings are only translated, so they stay upright, and they are painted
					// before the head so the head overlaps them.
					matrix.postTranslate(-leftEarring.pivot.x,-leftEarring.pivot.y);				
					matrix.postTranslate(head.universeToLeftEarringAnchor.x,head.universeToLeftEarringAnchor.y);
					canvasBase.drawBitmap(leftEarring.bitmap, matrix, paintBody);

					matrix.reset();
					matrix.postTranslate(-rightEarring.pivot.x,-rightEarring.pivot.y);
					matrix.postTranslate(head.universeToRightEarringAnchor.x,head.universeToRightEarringAnchor.y);
					canvasBase.drawBitmap(rightEarring.bitmap, matrix, paintBody);

					matrix.reset();
					matrix.postTranslate(-head.pivot.x, -head.pivot.y);
					matrix.postRotate(head.angleAbsolute);
					matrix.postTranslate(body.universeToHeadAnchor.x,body.universeToHeadAnchor.y);

					canvasBase.drawBitmap(head.bitmap,matrix,paintBody);

					matrix.reset();
					// Both glows are centred on the right palm's child anchor, each scaled by its
					// own pulsing factor and spun by the shared angle.
					matrix.postTranslate(-glowLengthHalf,-glowLengthHalf);
					matrix.postScale(glowScale1,glowScale1);
					matrix.postRotate(glowAngle);						
					matrix.postTranslate(rightPalm.universeToChildAnchor.x,rightPalm.universeToChildAnchor.y);
					canvasBase.drawBitmap(bitmapGlow1,matrix,paintBody);

					matrix.reset();
					matrix.postTranslate(-glowLengthHalf,-glowLengthHalf);
					matrix.postScale(glowScale2,glowScale2);
					matrix.postRotate(glowAngle);
					matrix.postTranslate(rightPalm.universeToChildAnchor.x,rightPalm.universeToChildAnchor.y);
					canvasBase.drawBitmap(bitmapGlow2,matrix,paintBody);

					matrix.reset();
					matrix.postTranslate(-rightLowerArm.pivot.x,-rightLowerArm.pivot.y);
					matrix.postRotate(rightLowerArm.angleAbsolute);
					matrix.postTranslate(rightUpperArm.universeToChildAnchor.x,rightUpperArm.universeToChildAnchor.y);
					canvasBase.drawBitmap(rightLowerArm.bitmap, matrix, paintBody);

					matrix.reset();
					matrix.postTranslate(-rightPalm.pivot.x,-rightPalm.pivot.y);
					matrix.postRotate(rightPalm.angleAbsolute);
					matrix.postTranslate(rightLowerArm.universeToChildAnchor.x,rightLowerArm.universeToChildAnchor.y);
					canvasBase.drawBitmap(rightPalm.bitmap, matrix, paintBody);

					// The diamond glow reuses the right palm's matrix, so it follows the palm
					// exactly, drawn with the pulsing alpha.
					paintDiamond.setAlpha(diamondGlowAlpha);
					canvasBase.drawBitmap(bitmapDiamondGlow, matrix, paintDiamond);

					matrix.reset();
					matrix.postTranslate(-leftLowerArm.pivot.x,-leftLowerArm.pivot.y);
					matrix.postRotate(leftLowerArm.angleAbsolute);
					matrix.postTranslate(leftUpperArm.universeToChildAnchor.x,leftUpperArm.universeToChildAnchor.y);
					canvasBase.drawBitmap(leftLowerArm.bitmap, matrix, paintBody);

					matrix.reset();
					matrix.postTranslate(-leftPalm.pivot.x,-leftPalm.pivot.y);
					matrix.postRotate(leftPalm.angleAbsolute);
					matrix.postTranslate(leftLowerArm.universeToChildAnchor.x,leftLowerArm.universeToChildAnchor.y);
					canvasBase.drawBitmap(leftPalm.bitmap, matrix, paintBody);

					// Composites the finished base image onto the screen in one scaled draw.
					canvas.drawBitmap(bitmapBase,baseMatrix,paintBase);
					
					// Drawn on the screen canvas after scaling, so the text is centred and sized
					// relative to the screen, not to the base image.
					if (pause && showPaused) canvas.drawText("P A U S E D", canvasWidth >> 1, canvasHeight >> 1, paintText);
					
					canvas.restore();									
					try { holder.unlockCanvasAndPost(canvas);}
					catch (Exception exception) {}

					//Remove old frame drawing event and post next frame if needed after FRAME_TIME ms
					long next = SystemClock.elapsedRealtime() - timeFrameStarted;
					// The delay is what remains of the 33 ms budget, clamped at 0. A 20 ms frame
					// waits 13 ms; a 40 ms frame posts at once.
					if (next >= 0) next = ((next = FRAME_TIME - next) >= 0) ? next : 0;
					// Dropping any pending frame first keeps extra posts from touches or
					// visibility changes from piling up into parallel loops.
					handler.removeCallbacks(drawAnimation);
					// On a pause frame nothing is posted, which stops the loop until a touch or a
					// visibility change restarts it.
					if (!pause) handler.postDelayed(drawAnimation, next);					
				}
			}
		}
		
		/**
		 * Calculates limb position
		 * @param parentAngle angle of parent object
		 * @param parentToUniverse universe to parent anchor point
		 */
		private void limbCalculate(Limb limb, float parentAngle ,Point parentToUniverse) {
			// Advances the limb's state machine, then places its child anchor: the anchor offset
			// is rotated by the limb's absolute angle (parent angle plus its own) and added to the
			// parent's anchor position. In PREPARATION, angleAbsolute is not refreshed, so that
			// frame reuses the previous value even if the parent moved.
			switch (limb.state) {
			case STATE_PREPARATION: {
				limb.angleNew = limb.angleMin + random.nextFloat() * (limb.angleMax - limb.angleMin);
				limb.angleDelta = limb.angleNew - limb.angleOld;
				// Inclusive range: 11 to 22 frames for the upper arms with mood 1.
				limb.frameMax = limb.frameRandomMin + random.nextInt(limb.frameRandomMax - limb.frameRandomMin + 1);
				limb.frameCurrent = 0;
				limb.state = STATE_MOVING;
			} break;
			case STATE_MOVING: {
				limb.angleCurrent = limb.angleOld + easeInOut((float) limb.frameCurrent / limb.frameMax) * limb.angleDelta;
				limb.angleAbsolute = parentAngle + limb.angleCurrent;
				limb.frameCurrent++;
				if (limb.frameCurrent >= limb.frameMax) {
					limb.angleOld = limb.angleNew;
					limb.state = random.nextBoolean() ? STATE_PREPARATION : STATE_IDLE;
					//Start idle
					if (limb.state == STATE_IDLE) {
						// Limb idles always last 10 to 19 frames, whatever the mood.
						limb.frameMax = random.nextInt(10) + 10;
						limb.frameCurrent = 0;
					}
				}
			} break;
			case STATE_IDLE: {
				limb.angleAbsolute = parentAngle + limb.angleCurrent;
				limb.frameCurrent++;
				if (limb.frameCurrent >= limb.frameMax) limb.state = STATE_PREPARATION;
			} break;
			}
			float[] childAnchorCalculation = { limb.childAnchorPoint.x, limb.childAnchorPoint.y };
			// Overwrites the shared matrix, which is why draw resets it before every later use.
			matrix.reset();
			matrix.setRotate(limb.angleAbsolute);
			matrix.mapPoints(childAnchorCalculation);
			limb.universeToChildAnchor.x = childAnchorCalculation[0] + parentToUniverse.x;
			limb.universeToChildAnchor.y = childAnchorCalculation[1] + parentToUniverse.y;			
		}
		
		/**
		 * Instantiate
		 */
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {			
			super.onCreate(surfaceHolder);
			// The holder must be stored before the first draw, since draw locks its canvas.
			holder = surfaceHolder;
			setConfiguration();
		}
		
		@Override
		public void onDestroy() {		
			super.onDestroy();
			// Cancels any pending frame, so no draw runs after the engine is gone.
			handler.removeCallbacks(drawAnimation);
		}
		
		@Override
		public void onVisibilityChanged(boolean visibility) {
			super.onVisibilityChanged(visibility);
			// The assignment inside the test stores the new visibility and branches on it.
			// Becoming visible restarts the keep-alive countdown and the frame loop; hiding
			// cancels the pending frame.
			if (visible = visibility) {
				nextPauseTime = getNextPauseTime();
				handler.post(drawAnimation);
			}
			else handler.removeCallbacks(drawAnimation);
		}
		
		@Override
		public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
			// Reloads everything and draws one frame at once; draw does nothing unless visible,
			// and when visible it keeps the loop going.
			holder = surfaceHolder;
			setConfiguration();
			draw();
			super.onSurfaceChanged(surfaceHolder, format, width, height);
		}
		
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			handler.removeCallbacks(drawAnimation);
		}
		
		@Override
	    public void onTouchEvent(MotionEvent event) {
			// Any touch restarts the keep-alive countdown and the frame loop, resuming a paused
			// animation.
			nextPauseTime = getNextPauseTime();
			handler.post(drawAnimation);
			super.onTouchEvent(event);
	    }

		private long getNextPauseTime() {
			// Keep-alive durations come from a table indexed by the setting and are measured on
			// the same elapsedRealtime clock that draw uses.
			return SystemClock.elapsedRealtime() + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
		}
		
		private float easeInOut (float x) {
			// Computes x² / (x² + (1 - x)²), which rises from 0 to 1 symmetrically and moves
			// slowly at both ends. Example: 0.25 gives 0.0625 / 0.625 = 0.1, and 0.5 gives 0.5.
			float xx = x*x;
			return xx / ((xx - x) * 2.0f + 1.0f);
		}
			
		
		/**
		 * Mutable float pair used for pivots, offsets and resolved positions; each is allocated
		 * once and then updated in place.
		 */
		private class Point {
			float x, y;
		}
		
		/**
		 * Root of the figure: its angle rotates the head and upper-arm anchors, and draw rewrites
		 * its universe points every frame.
		 */
		private class Body {
			Bitmap bitmap;
			float angleMin, angleMax, angleDelta, angleNew, angleOld =.0f, angleCurrent =.0f;
			int state = STATE_PREPARATION, frameMax, frameCurrent =0, frameRandomMin, frameRandomMax, frameIdleMin, frameIdleMax;
			Point pivot;
			Point bodyToHeadAnchor;
			Point bodyToLeftUpperArm;
			Point bodyToRightUpperArm;
			Point universeToHeadAnchor;
			Point universeToLeftUpperArmAnchor;
			Point universeToRightUpperArmAnchor;
			/**
			 * These defaults are overwritten by setConfiguration. The state starts at
			 * STATE_PREPARATION, so the first frame picks a goal.
			 */
			Body() {
				angleMin = -10;
				angleMax = 10;
				pivot = new Point();
				bodyToHeadAnchor = new Point();
				bodyToLeftUpperArm = new Point();
				bodyToRightUpperArm = new Point();
				universeToHeadAnchor = new Point();
				universeToLeftUpperArmAnchor = new Point();
				universeToRightUpperArmAnchor = new Point();
				frameRandomMin = 10;
				frameRandomMax = 20;
				frameIdleMin = 10;
				frameIdleMax = 10;
				
			}
		}
		
		/**
		 * Head state. Draw fixes its move length at 10 frames, and its idle length comes from
		 * frameIdleMin and frameIdleMax.
		 */
		private class Head {
			Bitmap bitmap;
			float angleMin = -20, angleMax = 20, angleDelta, angleNew, angleOld =.0f, angleCurrent =.0f, angleAbsolute;
			int state = STATE_PREPARATION, frameMax, frameCurrent =0, frameIdleMin = 10, frameIdleMax = 10;
			Point pivot;
			Point headToLeftEarringAnchor;
			Point headToRightEarringAnchor;
			Point universeToLeftEarringAnchor = new Point();
			Point universeToRightEarringAnchor = new Point();
			Head() {
				pivot = new Point();
				headToLeftEarringAnchor = new Point();
				headToRightEarringAnchor = new Point();
			}		
		}
		
		/**
		 * State for each arm segment, palm and earring. frameRandomMin and frameRandomMax bound
		 * move lengths, and universeToChildAnchor is the resolved position where the next segment
		 * attaches.
		 */
		private class Limb {
			Bitmap bitmap;
			float angleMin, angleMax, angleDelta, angleNew, angleOld =.0f, angleCurrent =.0f, angleAbsolute;
			int state = STATE_PREPARATION, frameMax, frameCurrent =0, frameRandomMin, frameRandomMax;
			Point pivot;
			Point childAnchorPoint;
			Point universeToChildAnchor;
			Limb() {
				pivot = new Point();
				childAnchorPoint = new Point();
				universeToChildAnchor = new Point();
			}		
		}
	}	
}
