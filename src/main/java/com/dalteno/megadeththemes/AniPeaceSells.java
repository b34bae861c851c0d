/*
 * Runs an animated live wallpaper. The engine composes a scene into a square off-screen bitmap and
 * scales it onto the wallpaper surface, aiming for one frame every 33 ms. setConfiguration reads
 * shared preferences, decodes and rescales the sprites, and resets all animation state. It runs on
 * creation, on every surface change, and inside draw whenever the settings-changed value from
 * Constants differs from the stored one. Each draw advances three particle pools (jets, jet smoke,
 * smoke puffs) and the head, nod and hand animations, paints the layers in a fixed back-to-front
 * order, and reposts itself through a Handler. Visibility, surface and touch callbacks start or
 * cancel that loop, and touches also push back the auto-pause deadline.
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

/**
 * Each onCreateEngine call builds a fresh PeaceSellsEngine with its own handler, bitmaps and
 * animation state.
 */
public class AniPeaceSells extends WallpaperService {

  /**
   * Fallbacks for the preferences read in setConfiguration. With mood 2 the hand waits up to 100
   * frames and a nod starts with odds of 1 in 50 per frame. A jets value of 2 becomes a pool of
   * three jets.
   */
  static final int MOOD_DEFAULT   = 2;
  static final int JETS_DEFAULT   = 2;

  @Override
  public Engine onCreateEngine () {
    return new PeaceSellsEngine();
  }

  /**
   * Debug output under the app tag with a fixed prefix; used for the hand timing and for a full
   * smoke-puff pool.
   */
  private void log(String msg) {
    Log.d(Constants.APP_TAG, "[PCSELL] " + msg);
  }

  /**
   * Holds every animation value in fields: setConfiguration resets them, and draw advances and
   * renders them once per frame.
   */
  private class PeaceSellsEngine extends Engine {

    /**
     * Mutable 2D value for pivots and offsets; rescale returns new instances, so the constant
     * templates below keep their full-resolution values.
     */
    private class Point {
      float x, y;

      Point(float x, float y) {
        this.x = x;
        this.y = y;
      }
    }

    /**
     * Pooled jet. yInDecimal is flight progress, grown geometrically by yDecimalModifier until it
     * passes 1. xAddition is multiplied by xModifier each frame and added to xStart in xDirection.
     */
    private class Jet {
      boolean active = false;
      float xStart, xAddition, xModifier, xDirection;
      float yInDecimal, yDecimalModifier, yMax;
      float x, y, scale, angle, angleModifier;
    }

    /**
     * Pooled trail particle, dropped once per frame at each active jet's position and faded until
     * it is released.
     */
    private class JetSmoke {
      boolean active = false;
      float   x, y, scale, opacity;
    }

    /**
     * Pooled rising smoke particle; opacityReduced is this puff's own per-frame fade, and type
     * indexes bitmapSmoke.
     */
    private class SmokePuff {
      boolean active = false;
      float   x, xSpeed, y, scale, opacity, opacityReduced, angle;
      int     type;
    }

    /**
     * The head alternates between waiting a random number of frames and easing to a new random
     * angle.
     */
    final int HEAD_STATE_IDLE = 0,
              HEAD_STATE_ROTATING = 1;

    /**
     * Hand cycle: IDLE, then PREPARE_TO_MOVE, then MOVING. After that it goes either back to IDLE,
     * staying raised, or through PREPARE_TO_IDLE and MOVING_TO_IDLE to rest at 0. Each PREPARE
     * state lasts one frame and only picks the target.
     */
    final int HAND_STATE_IDLE = 0,
              HAND_STATE_PREPARE_TO_MOVE = 1,
              HAND_STATE_MOVING = 2,
              HAND_STATE_PREPARE_TO_IDLE = 3,
              HAND_STATE_MOVING_TO_IDLE = 4;

    /**
     * Base spacing between smoke puff spawns; draw adds 0 to 4, so puffs appear every 20 to 24
     * frames.
     */
    final int SMOKE_PUFF_GENERATION_COUNTDOWN_MAX = 20;

    /**
     * When every slot in the smoke puff pool is active, a spawn is skipped and logged.
     */
    final int SMOKE_PUFF_COUNT_MAX = 50;

    /**
     * Indices into the float[2] vectors passed to Matrix.mapPoints.
     */
    private final int X = 0,
                      Y = 1;
    /**
     * Target frame period in ms; draw subtracts its own running time from this to get the repost
     * delay.
     */
    final int FRAME_TIME = 33;

    /**
     * Rotation pivots inside each sprite, in full-resolution pixels; setConfiguration rescales
     * them to match the decoded bitmaps.
     */
    final Point HEAD_PIVOT = new Point(120, 180),
                RIGHT_EARRING_PIVOT = new Point(20, 10),
                LEFT_EARRING_PIVOT  = new Point(15, 10),
                RIGHT_HAND_PIVOT = new Point(40, 30);

    /**
     * Where the head and hand pivots sit on the base bitmap, at full resolution.
     */
    final Point WORLD_TO_HEAD_PIVOT = new Point(670, 600),
                WORLD_TO_RIGHT_HAND_PIVOT = new Point(680, 790);

    /**
     * Offsets from the head pivot to each earring's hanging point. They are rotated with the head
     * every frame, so the earrings follow it while staying upright.
     */
    final Point HEAD_PIVOT_TO_RIGHT_EARRING_PIVOT = new Point(-100, -20),
                HEAD_PIVOT_TO_LEFT_EARRING_PIVOT  = new Point(95, -60);

    /**
     * Top-left corner of the body sprite on the base bitmap; the body is drawn without rotation.
     */
    final Point WORLD_TO_BODY_COORDINATE = new Point(350, 520);


    /**
     * True while the head bobs vertically; draw switches it on and off at random.
     */
    private  boolean nod = false;

    private final Random random = new Random();


    private final Resources resources;
    /**
     * Runs drawAnimation. It is created with no Looper argument, so frames run on the thread that
     * constructed the engine.
     */
    private final Handler handler;

    private final SharedPreferences pref;

    /**
     * Shared decode options; inSampleSize is set before any decode so every sprite is reduced by
     * the same factor.
     */
    private final BitmapFactory.Options opt = new BitmapFactory.Options();

    /**
     * Side of the square bitmapBase; most distances and speeds are fractions of it, so the scene
     * keeps its proportions at both resolutions.
     */
    private int baseLength;

    /**
     * bitmapSmoke holds square frames cut from one horizontal sprite sheet.
     */
    private Bitmap bitmapBase, bitmapBody,
                   bitmapHead,   bitmapLeftEarring,   bitmapRightEarring,
                   bitmapRightHand,
                   bitmapJet,    bitmapJetSmoke,
                   bitmapSmoke[], bitmapRuins, bitmapBackground;

    /**
     * Draws onto bitmapBase; every layer is composed here before one scaled copy goes to the
     * screen canvas.
     */
    private Canvas  canvasBase;

    /**
     * visible gates draw; showPaused decides whether the final paused frame carries a text
     * overlay.
     */
    private boolean visible, showPaused;

    private SurfaceHolder holder;


    private final Paint paintJetSmoke = new Paint(Paint.ANTI_ALIAS_FLAG),
                        paintSmoke = new Paint(Paint.ANTI_ALIAS_FLAG),
                        paintBase = new Paint(Paint.ANTI_ALIAS_FLAG),
                        paintText = new Paint(Paint.ANTI_ALIAS_FLAG);


    /**
     * Index into Constants.KEEP_ALIVE_TIME. In preview it is the keep-alive-forever value, which
     * also turns off the pause check in draw.
     */
    private int     userKeepAliveTime;
    /**
     * Deadline on the elapsedRealtime clock after which draw stops rescheduling itself.
     */
    private long    nextPauseTime;

    /**
     * Head angle in degrees. Each move eases from headAngleOld toward headAngleNew over
     * headAngleFrameMax frames, and headAngleCurrent is the value drawn.
     */
    private float   headAngleCurrent = 0f, headAngleOld, headAngleNew,
                    headAngleDistance, headAngleMax;
    private int     headAngleFrameMax, headAngleFrameCurrent,
                    headRemainingFrame, headState;

    /**
     * Hand angle in degrees, advanced the same way. Negative targets lift the hand;
     * handRemainingFrameMax and handRemainingFrameMid bound the idle waits.
     */
    private float   handAngleCurrent = 0f, handAngleOld, handAngleNew,
                    handAngleDistance, handAngleMax;
    private int     handAngleFrameMax, handAngleFrameCurrent,
                    handRemainingFrameMax, handRemainingFrameMid,
                    handRemainingFrame, handState;

    /**
     * Frames per degree of travel. A higher mood lowers them, so moves get faster.
     */
    private float moodToHeadFrameMaxFactor;
    private float moodToHandFrameMaxFactor;

    /**
     * -1 matches no real canvas size, which forces baseMatrix to be rebuilt on the next draw.
     */
    private int oldCanvasWidth = -1, oldCanvasHeight = -1;

    private final Matrix matrix = new Matrix();
    /**
     * Maps bitmapBase onto the screen canvas; rebuilt only when the canvas size changes.
     */
    private final Matrix baseMatrix = new Matrix();

    /**
     * Scaled copies of the pivot constants, recomputed by each setConfiguration.
     */
    private Point worldToHeadPivot, headPivot,
                  worldToRightHandPivot, rightHandPivot,
                  leftEarringPivot, rightEarringPivot,
                  worldToBodyCoordinate;

    /**
     * Source vectors are the scaled, unrotated earring offsets; the target arrays receive them
     * rotated by the current head angle.
     */
    private final float[] sourceHeadPivotToLeftEarringPivot = new float[2],
                          targetHeadPivotToLeftEarringPivot = new float[2],
                          sourceHeadPivotToRightEarringPivot = new float[2],
                          targetHeadPivotToRightEarringPivot = new float[2];


    /**
     * Per-frame odds of 1 in nodRandomSeed to start nodding, and of 1 in nodDisableRandomSeed to
     * stop at each reversal.
     */
    private int     nodRandomSeed;
    private int     nodDisableRandomSeed;
    /**
     * Vertical head offset in base pixels. It bounces around the 0..nodYMax range in steps of
     * nodYModifier, whose sign flips at each end.
     */
    private float   nodY;
    private float   nodYModifier;
    private float   nodYMax;


    /**
     * jetGenerationProbability is the 1-in-N odds per frame of launching a jet.
     */
    private int     jetWidthHalf, jetHeightHalf,
                    jetGenerationProbability,
                    jetSmokeLengthHalf;
    private Jet[] jets;
    private JetSmoke[] jetSmokes;


    /**
     * Jets launch from an x between 25% and 75% of baseLength.
     */
    private float   jetStartXMin, jetStartXRange;


    private int     smokePuffLengthHalf;
    /**
     * Smoke column parameters, all fixed fractions or multiples of baseLength set in
     * setConfiguration.
     */
    private float   smokePuffXStart, smokePuffYStart,
                    smokePuffXJitterMax, windVariationSeed,
                    smokePuffOpacityStart, smokePuffFloatSpeed,
                    smokePuffScaleModifier, smokePuffOpacityReducer,
                    smokePuffOpacityReducerVariation;
    private SmokePuff[] smokePuffs;
    /**
     * Frames until the next puff spawn; starting at 0 makes the first draw spawn one.
     */
    private int     smokePuffGenerationCountdown = 0,
                    smokePuffTypeMax;
    /**
     * Base sideways drift per frame for new puffs.
     */
    private float   wind;




    /**
     * Only preferences and text paint are set up here; bitmaps and pools wait for onCreate, which
     * has the surface holder.
     */
    private PeaceSellsEngine() {
      super();

      resources = getResources();
      handler = new Handler();

      pref = getApplicationContext()
                      .getSharedPreferences(Constants.PREFERENCES_NAME,
                                            Context.MODE_PRIVATE);

      paintText.setColor(Color.WHITE);
      paintText.setAlpha(255);
      paintText.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Rebuilds all bitmaps, pools and animation state from preferences. Any animation in progress
     * is discarded.
     */
    private void setConfiguration() {

      int mood  = pref.getInt("ani_peace_sells_mood", MOOD_DEFAULT),
          jetCount  = pref.getInt("ani_peace_sells_jets", JETS_DEFAULT) + 1;

      float scaleFactor;   // depends on baseLength. Default: 0.5

      // High resolution decodes at full size with unscaled coordinates. Otherwise inSampleSize 2
      // halves the sprite dimensions, and every coordinate is halved to match.
      if (pref.getInt("ani_global_resolution", Constants.ANI_GLOBAL_RESOLUTION_DEFAULT) == Constants.ANI_GLOBAL_RESOLUTION_HIGH) {
        opt.inSampleSize = 1;
        baseLength = Constants.ANI_GLOBAL_RESOLUTION_1;
        scaleFactor = 1f;
      } else {
        opt.inSampleSize = 2;
        baseLength = Constants.ANI_GLOBAL_RESOLUTION_0;
        scaleFactor = 0.5f;
      }

      // A new bitmapBase size requires a new baseMatrix, so the stored canvas size is cleared.
      oldCanvasHeight = oldCanvasWidth = -1;

      bitmapBase = Bitmap.createBitmap(baseLength, baseLength,
          Bitmap.Config.ARGB_8888);
      canvasBase = new Canvas(bitmapBase);

      bitmapBody = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_body, opt);
      worldToBodyCoordinate = rescale(WORLD_TO_BODY_COORDINATE,
          scaleFactor);

      bitmapHead = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_head, opt);
      worldToHeadPivot = rescale(WORLD_TO_HEAD_PIVOT, scaleFactor);
      headPivot = rescale(HEAD_PIVOT, scaleFactor);

      headState = HEAD_STATE_IDLE;
      headAngleCurrent = 0f;
      // The first head move starts after 0 to 59 frames.
      headRemainingFrame = random.nextInt(60);
      headAngleOld = 0f;
      headAngleNew = 0f;
      headAngleMax = 20f;

      bitmapRightHand = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_right_hand, opt);
      worldToRightHandPivot = rescale(WORLD_TO_RIGHT_HAND_PIVOT, scaleFactor);
      rightHandPivot = rescale(RIGHT_HAND_PIVOT, scaleFactor);

      handState = HAND_STATE_IDLE;
      handAngleCurrent = 0f;
      // A higher mood shortens the hand's idle waits: mood 2 gives waits of up to 100 frames, and
      // 50 when the hand stays raised.
      handRemainingFrameMax = 300 - mood * 100;
      handRemainingFrameMid = handRemainingFrameMax >> 1;
      handRemainingFrame = random.nextInt(handRemainingFrameMax);
      handAngleOld = 0f;
      handAngleNew = 0f;
      handAngleMax = 70f;
      log("handRemainingFrameMax = " + handRemainingFrameMax);

      bitmapLeftEarring = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_left_earring, opt);
      // Earring offsets are stored unrotated in the source arrays; draw rotates them with the head
      // each frame.
      Point xy = rescale(HEAD_PIVOT_TO_LEFT_EARRING_PIVOT, scaleFactor);
      leftEarringPivot = rescale(LEFT_EARRING_PIVOT, scaleFactor);
      sourceHeadPivotToLeftEarringPivot[X] = xy.x;
      sourceHeadPivotToLeftEarringPivot[Y] = xy.y;

      bitmapRightEarring = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_right_earring, opt);
      xy = rescale(HEAD_PIVOT_TO_RIGHT_EARRING_PIVOT, scaleFactor);
      rightEarringPivot = rescale(RIGHT_EARRING_PIVOT, scaleFactor);
      sourceHeadPivotToRightEarringPivot[X] = xy.x;
      sourceHeadPivotToRightEarringPivot[Y] = xy.y;

      bitmapJet = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_jet, opt);
      // Half sizes let draw center the jet sprite on its position before rotating and scaling it.
      jetWidthHalf = bitmapJet.getWidth() >> 1;
      jetHeightHalf = bitmapJet.getHeight() >> 1;
      jets = new Jet[jetCount];
      for (int i = 0; i < jets.length; i++) {
        jets[i] = new Jet();
      }
      // More jets raise the launch odds: three jets give 200 - 150 = 50, so a launch is tried with
      // a chance of 1 in 50 per frame.
      jetGenerationProbability = 200 - (jets.length * 50);

      jetStartXMin = baseLength * 0.25f;
      jetStartXRange = baseLength * 0.5f;

      bitmapJetSmoke = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_jet_smoke, opt);
      jetSmokeLengthHalf = bitmapJetSmoke.getWidth() >> 1;
      // A trail particle lives about 64 frames (1 - 0.015k < 0.05 needs k = 64). With one particle
      // per jet per frame, 100 slots per jet are enough.
      jetSmokes = new JetSmoke[100 * jets.length];
      for (int i = 0; i < jetSmokes.length; i++) {
        jetSmokes[i] = new JetSmoke();
        jetSmokes[i].active = false;
      }


      Bitmap smokeTmp = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_smoke, opt);
      // The sheet holds square frames side by side, so the frame count is width / height. For
      // example, 400 by 100 gives four frames.
      int smokePuffTypeLength = smokeTmp.getHeight();
      smokePuffTypeMax = smokeTmp.getWidth() / smokePuffTypeLength;
      bitmapSmoke = new Bitmap[smokePuffTypeMax];
      for (int i = 0; i < smokePuffTypeMax; i++) {
        bitmapSmoke[i] = Bitmap.createBitmap(smokePuffTypeLength,
            smokePuffTypeLength, Bitmap.Config.ARGB_8888);
        Canvas tmpCanvas = new Canvas(bitmapSmoke[i]);
        // Each frame is copied by drawing the whole sheet shifted left by i frame widths into a
        // one-frame bitmap, which clips the rest.
        tmpCanvas.drawBitmap(smokeTmp,
            -smokePuffTypeLength * i, 0f, null);
      }
      smokePuffLengthHalf = smokePuffTypeLength >> 1;
      smokePuffOpacityStart = 1f;
      smokePuffs = new SmokePuff[SMOKE_PUFF_COUNT_MAX];
      for (int i = 0; i < smokePuffs.length; i++) {
        smokePuffs[i] = new SmokePuff();
        smokePuffs[i].active = false;
      }
      // Puffs rise 0.125% of baseLength per frame, so one starting at 60% height needs 480 frames
      // to leave the top.
      smokePuffFloatSpeed = baseLength * 0.00125f;
      smokePuffScaleModifier = 0.003f;
      smokePuffOpacityReducer = 0.002f;
      smokePuffOpacityReducerVariation = smokePuffOpacityReducer * 0.7f;
      // Puffs are emitted around (27.5%, 60%) of the base, jittered by up to 2% sideways.
      smokePuffXStart = baseLength * 0.275f;
      smokePuffYStart = baseLength * 0.6f;
      smokePuffXJitterMax = baseLength * 0.02f;
      // Drift per puff ranges from wind to 2.5 times wind, because the added variation is up to
      // 1.5 times wind.
      wind = baseLength * 0.0003f;
      windVariationSeed = wind * 1.5f;

      bitmapRuins = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_ruins, opt);

      bitmapBackground = BitmapFactory.decodeResource(resources,
          R.drawable.ani_peace_sells_background, opt);


      // Mood 2 gives odds of 1 in 50 to start nodding and 1 in 12 to stop at each reversal.
      nodRandomSeed = 150 - (mood * 50);
      nodDisableRandomSeed = 2 + (mood * 5);

      nodY = 0f;
      // The step is half the maximum, so one bob goes 0, max/2, max, then overshoots once and
      // turns back.
      nodYModifier = baseLength * 0.0025f;
      nodYMax = baseLength * 0.005f;


      // Mood 2 gives 0.5 frames per degree for the head and 0.15 for the hand.
      moodToHeadFrameMaxFactor = 0.9f - mood * 0.2f;
      moodToHandFrameMaxFactor = 0.35f - mood * 0.1f;


      boolean useFilter = pref.getBoolean("ani_global_smooth_edges", Constants.ANI_GLOBAL_SMOOTH_EDGES_DEFAULT);
      paintBase.setFilterBitmap(useFilter);


      // Preview never auto-pauses.
      userKeepAliveTime = isPreview()?
              Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER :
              pref.getInt("ani_global_keep_alive", Constants.ANI_GLOBAL_KEEP_ALIVE_DEFAULT);

      showPaused = pref.getBoolean("ani_global_show_paused", Constants.ANI_GLOBAL_SHOW_PAUSED_DEFAULT);

      // Restarts the pause countdown from now.
      nextPauseTime = getNextPauseTime();

      // Remembers which settings change has been applied, so draw reloads only when a newer one
      // appears.
      lastTimeSettingsUpdate = Constants.getTimeLiveWallpaperSettingsChanged();
    }

    private long  lastTimeSettingsUpdate;

    /**
     * Returns a new Point and leaves the template untouched.
     */
    private Point rescale(Point p, float scaleFactor) {
      return new Point(p.x * scaleFactor, p.y * scaleFactor);
    }

    /**
     * Random sign, used for directions, jitters and signed angles.
     */
    private float randomPlusMinus() {
      return random.nextBoolean()? 1f : -1f;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
      super.onCreate(surfaceHolder);
  
      holder = surfaceHolder;

      // setConfiguration must run before the first draw, since draw uses the bitmaps, pools and
      // canvasBase it creates.
      setConfiguration();
    }

    @Override
    public void onDestroy() {
      super.onDestroy();

      // Cancels any pending frame so the loop does not outlive the engine.
      handler.removeCallbacks(drawAnimation);
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);
      this.visible = visible;

      // Becoming visible restarts the pause countdown and the frame loop; hiding cancels the
      // pending frame.
      if (visible) {
        nextPauseTime = getNextPauseTime();
        handler.post(drawAnimation);
      } else {
        handler.removeCallbacks(drawAnimation);
      }
    }

    @Override
    public void onSurfaceChanged (SurfaceHolder surfaceHolder,
                                  int format, int width, int height) {
      holder = surfaceHolder;

      // The surface may have changed size or format, so everything is reloaded and one frame is
      // rendered immediately.
      setConfiguration();
      draw();

      super.onSurfaceChanged(surfaceHolder, format, width, height);
    }

    @Override
    public void onSurfaceDestroyed (SurfaceHolder holder) {
      super.onSurfaceDestroyed(holder);

      // Stops the loop, because no further frames can be posted to this surface.
      handler.removeCallbacks(drawAnimation);
    }

    @Override
    public void onTouchEvent (MotionEvent event) {
      // A touch wakes a paused wallpaper: it moves the deadline forward and restarts the loop.
      nextPauseTime = getNextPauseTime();
      handler.post(drawAnimation);

      super.onTouchEvent(event);
    }

    /**
     * Adds the chosen keep-alive duration to the monotonic clock.
     */
    private long getNextPauseTime() {
      return SystemClock.elapsedRealtime()
              + Constants.KEEP_ALIVE_TIME[userKeepAliveTime];
    }

    /**
     * Eased progress of the current head move, from 0 to 1.
     */
    private float   headAngleFrameFactor;

    private float   handAngleFrameFactor;


    /**
     * One Runnable instance, so removeCallbacks can cancel exactly the frames that were posted.
     */
    private final Runnable drawAnimation = this::draw;

    /**
     * Advances every animation by one step, renders the frame, and reposts itself unless the pause
     * deadline has passed. It returns early when hidden or when no canvas is available.
     */
    private void draw() {
      if (! visible) return;

      // Settings changed since the last load, so all state is rebuilt before this frame.
      if (Constants.getTimeLiveWallpaperSettingsChanged()
          != lastTimeSettingsUpdate) {
        setConfiguration();
      }

      // conti first records whether a free puff slot was found, then serves as a per-puff flag in
      // the update loop.
      int conti = 0;

      boolean pausedForGood = false;

      long beginTime = SystemClock.elapsedRealtime();
      long deltaTime;

      // Past the deadline this frame is still drawn, but it is the last one until a touch or
      // visibility change.
      if (userKeepAliveTime != Constants.ANI_GLOBAL_KEEP_ALIVE_FOREVER)
        if (SystemClock.elapsedRealtime() > nextPauseTime)
          pausedForGood = true;

      Canvas canvas;

      // Hardware canvases are available from API 26; older versions use a software canvas.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        canvas = holder.lockHardwareCanvas();
      } else {
        canvas = holder.lockCanvas();
      }

      if (canvas != null) {
        // Paired with restore before posting, so no canvas transform carries into the next frame.
        canvas.save();

        int curCanvasWidth = canvas.getWidth(),
            curCanvasHeight = canvas.getHeight(),
            curMaxCanvasLength,
            i, j;

        // The scene is fitted to the longer canvas side. A 1080 by 1920 canvas scales by 1920 /
        // baseLength, cropping the sides.
        if (curCanvasWidth != oldCanvasWidth
            || curCanvasHeight != oldCanvasHeight) {
          float scaleFactor = (float) Math.max(curCanvasWidth, curCanvasHeight)
                  / baseLength;
          oldCanvasWidth = curCanvasWidth;
          oldCanvasHeight = curCanvasHeight;
          baseMatrix.reset();
          baseMatrix.postTranslate(- (baseLength >> 1), - (baseLength >> 1));
          baseMatrix.postScale(scaleFactor, scaleFactor);
          // In landscape the base center is placed at 3/8 of the height instead of the middle,
          // shifting the visible crop.
          if (curCanvasWidth > curCanvasHeight)
            baseMatrix.postTranslate(curCanvasWidth >> 1, (curCanvasHeight >> 3) * 3);
          else
            baseMatrix.postTranslate(curCanvasWidth >> 1, curCanvasHeight >> 1);

          curMaxCanvasLength = Math.max(curCanvasWidth, curCanvasHeight);

          // Text size and shadow follow the longer canvas side, so the paused label scales with
          // the screen.
          paintText.setTextSize(curMaxCanvasLength * 0.02f);
          paintText.setShadowLayer(curMaxCanvasLength * 0.002f, 0f, 0f,
              Color.BLACK);
        }

/**** JETS *************************************************************************/
        if (random.nextInt(jetGenerationProbability) == 0)   // jet generation
          for (i = 0; i < jets.length; i++) {
            // A launch reuses the first inactive slot. If every jet is active, the roll is wasted.
            if (! jets[i].active) {
              jets[i].active = true;
              jets[i].xStart = jetStartXMin + random.nextFloat() * jetStartXRange;
              jets[i].xAddition = 1.05f;
              jets[i].xModifier = 1.01f + random.nextFloat() * 0.05f;
              jets[i].xDirection = randomPlusMinus();
              // Progress starts at 0.02 and grows 2.5% to 4.5% per frame, so a flight lasts
              // roughly 89 to 158 frames before passing 1.
              jets[i].yInDecimal = 0.02f;
              jets[i].yDecimalModifier = 1.025f + random.nextFloat() * 0.02f;
              // The dive depth is 20% to 60% of baseLength.
              jets[i].yMax = (0.2f + random.nextFloat() * 0.4f) * baseLength;
              jets[i].scale = 0.09f;
              jets[i].angle = 0f;
              // Spin direction is random, at 1.5 degrees per frame.
              jets[i].angleModifier = 1.5f * randomPlusMinus();
              break;
            }
          }

        for (i = 0; i < jets.length; i++) {
          if (jets[i].active) {
            // Progress is updated first, so a jet that passes 1 is released before it is moved or
            // trailed.
            jets[i].yInDecimal *= jets[i].yDecimalModifier;
            if (jets[i].yInDecimal > 1f) {
              jets[i].active = false;
              continue;
            }

            // Horizontal offset grows geometrically, so the jet accelerates sideways away from
            // xStart.
            jets[i].xAddition *= jets[i].xModifier;
            jets[i].x = jets[i].xStart + jets[i].xAddition
                    * jets[i].xDirection;
            // easeJet rises from 0 to 1 at progress 0.5 and falls back to 0. The jet descends to
            // yMax and then climbs back out.
            jets[i].y = easeJet(jets[i].yInDecimal) * jets[i].yMax;
            // The jet only starts spinning in the second half of the flight.
            if (jets[i].yInDecimal > 0.5f) {
              jets[i].angle += jets[i].angleModifier;
            }
            // Growth of 1.28% per frame: after 100 frames the scale is about 0.09 * 3.57, or
            // roughly 0.32.
            jets[i].scale *= 1.0128f;

            // Jet smoke
            for (j = 0; j < jetSmokes.length; j++) {
              // Takes the first free trail slot and copies the jet's current position and scale.
              if (! jetSmokes[j].active) {
                jetSmokes[j].active = true;
                jetSmokes[j].x = jets[i].x;
                jetSmokes[j].y = jets[i].y;
                jetSmokes[j].scale = jets[i].scale;
                jetSmokes[j].opacity = 1f;
                break;
              }
            }
          }
        }

        for (i = 0; i < jetSmokes.length; i++) {
          if (jetSmokes[i].active) {
            // Trail particles fade by 0.015 per frame and are released below 0.05 opacity.
            jetSmokes[i].opacity -= 0.015f;
            if (jetSmokes[i].opacity < 0.05f)
              jetSmokes[i].active = false;
          }
        }
/**** / JETS *************************************************************************/

        if (-- smokePuffGenerationCountdown <= 0) {

          // The countdown is refilled to 20 to 24 frames.
          smokePuffGenerationCountdown =
                  SMOKE_PUFF_GENERATION_COUNTDOWN_MAX
                  + random.nextInt(5);

          SmokePuffGenerationLoop:
          for (SmokePuff smokePuff : smokePuffs) {
            if (smokePuff.active) continue;    // find a free array element

            smokePuff.active = true;
            // x lands within smokePuffXJitterMax of the emitter on either side.
            smokePuff.x = smokePuffXStart
                    - random.nextFloat() * smokePuffXJitterMax
                            * randomPlusMinus();
            smokePuff.y = smokePuffYStart;
            // Each puff keeps its own drift speed, so neighbouring puffs spread apart as they
            // rise.
            smokePuff.xSpeed = wind + random.nextFloat() * windVariationSeed;
            smokePuff.type = random.nextInt(smokePuffTypeMax);
            smokePuff.scale = 0.2f + random.nextFloat() * 0.15f;
            smokePuff.opacity = smokePuffOpacityStart
                    - random.nextFloat() * 0.2f;
            smokePuff.opacityReduced = smokePuffOpacityReducer
                    + random.nextFloat() * smokePuffOpacityReducerVariation;
            smokePuff.angle = random.nextFloat() * 60f * randomPlusMinus();

            conti = 1;    // free smoke puff element found
            break SmokePuffGenerationLoop;
          }

          if (conti == 0) log("No free particle available");

        }

        for (SmokePuff s : smokePuffs) {
          if (s.active) {
            // Puffs drift right, rise, grow by 0.003 scale and fade by their own rate each frame.
            // The spin wraps below 360 degrees.
            s.x += s.xSpeed;
            s.y -= smokePuffFloatSpeed;
            s.scale += smokePuffScaleModifier;
            s.opacity -= s.opacityReduced;
            s.angle += 0.1f;
            if (s.angle >= 360f) s.angle -= 360f;

            conti = 1;

            // A puff that leaves the top is released, and conti = 0 skips the opacity test for it.
            // Otherwise a puff is released once its opacity drops under 0.025.
            if (s.y < 0f) {
              s.active = false;
              conti = 0;
            }
            if (s.opacity < 0.025f && conti != 0) {
              s.active = false;
            }
          }
        }



/**** HEAD ANIMATION *************************************************************************/

        ROTATING_HEAD:
        switch (headState) {

          case HEAD_STATE_IDLE:

            // The head waits until the countdown reaches 0, then picks a new target in the same
            // frame.
            if (headRemainingFrame > 0)
              headRemainingFrame -= 1;
            else {
              // A target is redrawn until the move needs at least 5 frames. At mood 2 that means
              // at least 10 degrees of travel; for example, 0 to 16 degrees takes 8 frames.
              headState = HEAD_STATE_ROTATING;

              // smaller distance -> lesser no. of frame -> 'jump'
              do {
                headAngleNew = random.nextFloat()
                                * headAngleMax * randomPlusMinus();
                headAngleDistance = headAngleNew - headAngleOld;
                headAngleFrameMax = (int) (Math.abs(headAngleDistance)
                                            * moodToHeadFrameMaxFactor);
              } while (headAngleFrameMax < (5));
              headAngleFrameCurrent = 0;
            }

            break;

          case HEAD_STATE_ROTATING:

            headAngleFrameCurrent++;
            // At frame 1 of 8 the progress is 0.125, and easeInOut gives about 0.02, so the move
            // starts slowly.
            headAngleFrameFactor = easeInOut((float)
                    headAngleFrameCurrent / headAngleFrameMax);

            headAngleCurrent = headAngleOld + headAngleFrameFactor
                    * headAngleDistance;

            // The reached angle becomes the start of the next move, and the head then rests for 0
            // to 29 frames.
            if (headAngleFrameCurrent >= headAngleFrameMax) {
              headAngleOld = headAngleCurrent;
              headState = HEAD_STATE_IDLE;
              headRemainingFrame = random.nextInt(30);
            }

            break;

        }

/**** NODDING ANIMATION **************************************************************************/

        if (nod) {

          // While nodding, nodY steps by the signed modifier each frame.
          nodY += nodYModifier;

          // Overshooting either end reverses the direction. Only at a reversal can nodding stop,
          // leaving nodY where it is.
          if (nodY < 0f
              || nodY > nodYMax) {
            nodYModifier *= -1f;

            if (random.nextInt(nodDisableRandomSeed) == 0)
              nod = false;
          }
        }

        // A nod can start on any frame, including the one where it just stopped.
        if (! nod) {
          nod = random.nextInt(nodRandomSeed) == 0;
        }





/**** HAND ANIMATION *************************************************************************/
        ROTATING_HAND:
        switch (handState) {

          case HAND_STATE_IDLE:

            // Predecrement with <= 0 means a countdown that is already 0 also moves on this frame.
            if (-- handRemainingFrame <= 0) {
              handState = HAND_STATE_PREPARE_TO_MOVE;
            }

            break;

          case HAND_STATE_PREPARE_TO_MOVE:

            // The target is always raised: between -100 and -30 degrees.
            handAngleNew = -30f - random.nextFloat() * handAngleMax;
            handAngleDistance = handAngleNew - handAngleOld;
            // At mood 2, moving from 0 to -65 degrees gives (int)(65 * 0.15) = 9 frames, with a
            // floor of 2.
            handAngleFrameMax = (int) (Math.abs(handAngleDistance)
                                          * moodToHandFrameMaxFactor);
            if (handAngleFrameMax < 2) handAngleFrameMax = 2;
            handAngleFrameCurrent = 0;
            handState = HAND_STATE_MOVING;

            break;

          case HAND_STATE_MOVING:

            handAngleFrameCurrent++;
            handAngleFrameFactor = easeOutCubic((float)
                    handAngleFrameCurrent / handAngleFrameMax);

            handAngleCurrent = handAngleOld + handAngleFrameFactor
                    * handAngleDistance;

            if (handAngleFrameCurrent >= handAngleFrameMax) {
              handAngleOld = handAngleCurrent;

              // Half of the time the hand stays raised and waits 0 to handRemainingFrameMid
              // frames; otherwise it returns to 0.
              handState = random.nextBoolean()?
                                HAND_STATE_PREPARE_TO_IDLE :
                                HAND_STATE_IDLE;

              if (handState == HAND_STATE_IDLE)
                handRemainingFrame = random.nextInt(handRemainingFrameMid);
            }

            break;

          case HAND_STATE_PREPARE_TO_IDLE:

            // The return always uses 0.15 frames per degree, regardless of mood: a return from -65
            // takes 9 frames.
            handAngleNew = 0f;
            handAngleDistance = handAngleNew - handAngleOld;
            handAngleFrameMax =
                    (int) (Math.abs(handAngleDistance) * 0.15f);
            if (handAngleFrameMax < 2) handAngleFrameMax = 2;
            handAngleFrameCurrent = 0;
            handState = HAND_STATE_MOVING_TO_IDLE;

            break;

          case HAND_STATE_MOVING_TO_IDLE:

            handAngleFrameCurrent++;
            handAngleFrameFactor = easeOutCubic((float)
                    handAngleFrameCurrent / handAngleFrameMax);

            handAngleCurrent = handAngleOld + handAngleFrameFactor
                    * handAngleDistance;

            // Back at rest, the hand waits 0 to handRemainingFrameMax frames before lifting again.
            if (handAngleFrameCurrent >= handAngleFrameMax) {
              handAngleOld = handAngleCurrent;
              handState = HAND_STATE_IDLE;
              handRemainingFrame = random.nextInt
                      (handRemainingFrameMax);
            }

            break;
        }


/**** DRAWING SEQUENCE **************************************************************************/

        matrix.reset();
        // Rotates the unrotated earring offsets by the head angle, giving where each earring hangs
        // this frame.
        matrix.postRotate((float) headAngleCurrent);

        matrix.mapPoints(targetHeadPivotToLeftEarringPivot, sourceHeadPivotToLeftEarringPivot);
        matrix.mapPoints(targetHeadPivotToRightEarringPivot, sourceHeadPivotToRightEarringPivot);

        // Layers are painted back to front: background, jet trails, jets, smoke, ruins, body,
        // head, earrings, hand.
        canvasBase.drawBitmap(bitmapBackground, 0f, 0f, null);


        for (JetSmoke smoke : jetSmokes) {
          if (smoke.active) {
            matrix.reset();

            // Centers the trail sprite on the origin so scaling keeps it centered on the jet's
            // past position.
            matrix.postTranslate(-jetSmokeLengthHalf, -jetSmokeLengthHalf);
            matrix.postScale(smoke.scale, smoke.scale);
            matrix.postTranslate(smoke.x, smoke.y);
            paintJetSmoke.setAlpha((int) (smoke.opacity * 255f));

            canvasBase.drawBitmap(bitmapJetSmoke, matrix, paintJetSmoke);
          }
        }


        for (Jet jet : jets) {
          if (jet.active) {
            matrix.reset();

            // Centers the jet sprite so rotation and scaling happen around its middle.
            matrix.postTranslate(-jetWidthHalf, -jetHeightHalf);
            matrix.postRotate(jet.angle);
            matrix.postScale(jet.scale, jet.scale);
            matrix.postTranslate(jet.x, jet.y);

            canvasBase.drawBitmap(bitmapJet, matrix, paintBase);
          }
        }

        for (SmokePuff s : smokePuffs) {
          if (s.active) {
            paintSmoke.setAlpha((int) (s.opacity * 255f));

            matrix.reset();

            // Puffs are centered, spun, scaled, then moved to their position.
            matrix.postTranslate(-smokePuffLengthHalf, -smokePuffLengthHalf);
            matrix.postRotate(s.angle);
            matrix.postScale(s.scale, s.scale);
            matrix.postTranslate(s.x, s.y);

            canvasBase.drawBitmap(bitmapSmoke[s.type], matrix, paintSmoke);
          }
        }

        // Ruins cover the jets and smoke drawn before them.
        canvasBase.drawBitmap(bitmapRuins, 0f, 0f, null);

        canvasBase.drawBitmap(bitmapBody,
                worldToBodyCoordinate.x, worldToBodyCoordinate.y, paintBase);

        matrix.reset();    // HEAD
        // Moves the head's own pivot to the origin, rotates, then places it at the neck position,
        // lowered by the current nod.
        matrix.postTranslate(- headPivot.x, - headPivot.y);
        matrix.postRotate((float) headAngleCurrent);
        matrix.postTranslate(worldToHeadPivot.x, worldToHeadPivot.y + nodY);
        canvasBase.drawBitmap(bitmapHead, matrix, paintBase);

        matrix.reset();    // LEFT EARRING
        matrix.postTranslate(-leftEarringPivot.x, -leftEarringPivot.y);
        // Earrings are moved but not rotated: each is placed at the rotated offset from the head
        // pivot, plus the nod.
        matrix.postTranslate(worldToHeadPivot.x + targetHeadPivotToLeftEarringPivot[X],
                worldToHeadPivot.y + targetHeadPivotToLeftEarringPivot[Y] + nodY);
        canvasBase.drawBitmap(bitmapLeftEarring, matrix, paintBase);

        matrix.reset();    // RIGHT EARRING
        matrix.postTranslate(-rightEarringPivot.x, -rightEarringPivot.y);
        matrix.postTranslate(worldToHeadPivot.x + targetHeadPivotToRightEarringPivot[X],
                worldToHeadPivot.y + targetHeadPivotToRightEarringPivot[Y] + nodY);
        canvasBase.drawBitmap(bitmapRightEarring, matrix, paintBase);


        matrix.reset();    // RIGHT HAND
        matrix.postTranslate(-rightHandPivot.x, -rightHandPivot.y);
        // The hand turns around its pivot at a fixed world point; negative angles raise it.
        matrix.postRotate((float) handAngleCurrent);
        matrix.postTranslate(worldToRightHandPivot.x, worldToRightHandPivot.y);
        canvasBase.drawBitmap(bitmapRightHand, matrix, paintBase);


        // One scaled copy of the whole composed scene reaches the screen.
        canvas.drawBitmap(bitmapBase, baseMatrix, paintBase);


        // The label only appears on the last frame before pausing.
        if (pausedForGood
        && showPaused)
          canvas.drawText("P A U S E D",
              curCanvasWidth >> 1, curCanvasHeight >> 1, paintText);

        canvas.restore();    // To remove the cumulative Matrix transformation made to this canvas

        // Any exception from posting the frame is caught here, and the reschedule below still
        // runs.
        try {
          holder.unlockCanvasAndPost(canvas);
        }
        catch (Exception ex) {
        }

        deltaTime = SystemClock.elapsedRealtime() - beginTime;
        // The delay is whatever remains of the 33 ms period. A 10 ms frame waits 23 ms, while a
        // frame over 33 ms, or a negative elapsed time, gives 0.
        deltaTime = deltaTime >= 0 ?
                FRAME_TIME - deltaTime >= 0 ?
                FRAME_TIME - deltaTime
                : 0
                : 0;

        // Clears frames queued by touches or visibility changes, so only one is ever pending.
        handler.removeCallbacks(drawAnimation);
        if (! pausedForGood)
          handler.postDelayed(drawAnimation, deltaTime);

      }    // if (canvas != null)
    }



    /**
     * Maps flight progress to a 0..1..0 height. At 0.25 it returns easeOutQuadratic(0.5) = 0.75,
     * and at 0.75 it returns the same 0.75 on the way back.
     */
    private float easeJet(float decimal) {
      if (decimal < 0.5f)
        return easeOutQuadratic(decimal * 2f);
      else
        return easeOutQuadratic((1f - ((decimal - 0.5f) * 2f)));
    }

    /**
     * Fast start, slow finish: t = 0.5 gives -0.125 + 1 = 0.875.
     */
    private float easeOutCubic(float decimal0to1) {
      float x = decimal0to1 - 1;
      return x * x * x + 1f;
    }

    /**
     * Symmetric S-curve t² / (2t² - 2t + 1). At 0.25 it gives 0.0625 / 0.625 = 0.1; at 0.5 it
     * gives 0.5, and at 1 it gives 1.
     */
    private float easeInOut(float decimal0to1) {
      float sq = decimal0to1 * decimal0to1;
      return (sq / ((sq - decimal0to1) * 2f + 1f));
    }
    /**
     * Decelerating curve: t = 0.5 gives 1 - 0.25 = 0.75.
     */
    private float easeOutQuadratic(float decimal0to1) {
      float x = decimal0to1 - 1;
      return (1f - x * x);
    }

  }

}
