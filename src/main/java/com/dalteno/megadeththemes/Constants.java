/*
 * Holds the app's shared settings constants: default and option codes for the live wallpaper
 * animation and the clock, request codes, and ad parameters. Most groups pair a set of option
 * codes with a DEFAULT constant that equals one of them. The one piece of state is a
 * settings-changed timestamp, written by LiveWallpaperSettingsChanged and read by
 * getTimeLiveWallpaperSettingsChanged.
 */
package com.dalteno.megadeththemes;

/*
    Central collection of constants to be used statically throughout the program.
 */
class Constants {

    //  -----------------------------------------------------------------------------------------------
    //  General
    //  -----------------------------------------------------------------------------------------------

    static final boolean CLOCK_24_HOUR = true;

    static final String APP_TAG = "[MGDTH]";

    static final String PREFERENCES_NAME = "com.dalteno.megadeththemes.v2.0";  // named with version extension.

    static final int PERMISSION_REQUEST_READ_WALLPAPER = 12345;

    /**
     * The keep-alive options 0 to 4 below double as indexes into KEEP_ALIVE_TIME, and the default
     * 2 selects the one-minute option.
     */
    static final boolean ANI_GLOBAL_SHOW_PAUSED_DEFAULT = true;
    static final boolean ANI_GLOBAL_SMOOTH_EDGES_DEFAULT = false;
    static final int ANI_GLOBAL_KEEP_ALIVE_DEFAULT = 2;
    static final int ANI_GLOBAL_KEEP_ALIVE_10_SECONDS = 0;
    static final int ANI_GLOBAL_KEEP_ALIVE_30_SECONDS = 1;
    static final int ANI_GLOBAL_KEEP_ALIVE_1_MINUTE = 2;
    static final int ANI_GLOBAL_KEEP_ALIVE_5_MINUTES = 3;
    static final int ANI_GLOBAL_KEEP_ALIVE_FOREVER = 4;
    static final int ANI_GLOBAL_RESOLUTION_DEFAULT = 0;
    static final int ANI_GLOBAL_RESOLUTION_LOW = 0;
    static final int ANI_GLOBAL_RESOLUTION_HIGH = 1;

    /**
     * Indexed by the ANI_GLOBAL_KEEP_ALIVE codes, so its order must match them: the default index
     * 2 gives 1000*60 = 60000, and index 4 (FOREVER) gives 0.
     */
    static final long[] KEEP_ALIVE_TIME = {1000*10, 1000*30, 1000*60, 1000*60*5, 0};
    /**
     * Pixel sizes for the two resolution options: LOW (0) maps to 640 and HIGH (1) to 1280, and
     * the default is LOW.
     */
    static final int ANI_GLOBAL_RESOLUTION_0 = 640;
    static final int ANI_GLOBAL_RESOLUTION_1 = 1280;
    /**
     * Stays -1 until LiveWallpaperSettingsChanged is first called, so readers can tell that no
     * change has been recorded yet.
     */
    private static long timeLiveWallpaperSettingsChanged = -1;  // in seconds.
    static long getTimeLiveWallpaperSettingsChanged() { return timeLiveWallpaperSettingsChanged; }
    /**
     * Integer division of the millisecond clock drops the remainder, so 12345 ms stores 12, and
     * two changes within the same second store the same value.
     */
    static void LiveWallpaperSettingsChanged() { timeLiveWallpaperSettingsChanged = (System.currentTimeMillis()/1000); }

    //  -----------------------------------------------------------------------------------------------
    //  Clock
    //  -----------------------------------------------------------------------------------------------

    static final int CLOCK_TAP_ACTION_DEFAULT = 1;
    /**
     * Tap action codes. The default 1 selects APP.
     */
    static final int CLOCK_TAP_ACTION_NONE = 0;
    static final int CLOCK_TAP_ACTION_APP = 1;
    static final int CLOCK_TAP_ACTION_ALARM = 2;

    /**
     * Face fill codes. The default 2 selects TEXTURE.
     */
    static final int CLOCK_FACE_DEFAULT = 2;
    static final int CLOCK_FACE_NONE = 0;
    static final int CLOCK_FACE_COLOR = 1;
    static final int CLOCK_FACE_TEXTURE = 2;
    static final int CLOCK_FACE_COLOR_DEFAULT = -3355444;  // >-- color as integer  >-- #FFCCCCCC  >-- light grey  >-- Color.LTGRAY
    static final int CLOCK_FACE_TEXTURE_DEFAULT = 5;

    static final int CLOCK_OUTLINE_OPACITY_DEFAULT = 0;
    static final int CLOCK_OUTLINE_COLOR_DEFAULT = -1;  // >-- color as integer  >--  #FFFFFFFF  >--  white  >--  Color.WHITE

    /**
     * The default equals the maximum, so the clock starts at full overall opacity.
     */
    static final int CLOCK_OVERALL_OPACITY_DEFAULT = 4;
    static final int CLOCK_OVERALL_OPACITY_MAX = 4;

    static final boolean CLOCK_SHADOW_DEFAULT = true;
    static final int CLOCK_SHADOW_OPACITY_DEFAULT = 2;
    static final int CLOCK_SHADOW_BLUR_DEFAULT = 2;
    static final int CLOCK_SHADOW_DISTANCE_DEFAULT = 2;
    static final int CLOCK_SHADOW_DIRECTION_DEFAULT = 5;
    static final int CLOCK_SHADOW_COLOR_DEFAULT = -16777216;  // >-- color integer  >--  #FF000000  >--  black  >--  Color.BLACK

    /**
     * The bevel shadow and highlight modes both default to 1, which is OVERLAY rather than NORMAL.
     */
    static final int CLOCK_BEVEL_SHADOW_MODE_DEFAULT = 1;
    static final int CLOCK_BEVEL_MODE_NORMAL = 0;
    static final int CLOCK_BEVEL_MODE_OVERLAY = 1;
    static final int CLOCK_BEVEL_SHADOW_OPACITY_DEFAULT = 5;
    static final int CLOCK_BEVEL_SHADOW_COLOR_DEFAULT = -16777216;  // >-- color integer  >--  #FF000000  >--  black  >--  Color.BLACK

    static final int CLOCK_BEVEL_HIGHLIGHT_MODE_DEFAULT = 1;
    static final int CLOCK_BEVEL_HIGHLIGHT_OPACITY_DEFAULT = 5;
    static final int CLOCK_BEVEL_HIGHLIGHT_COLOR_DEFAULT = -1;  // >-- color integer  >--  #FFFFFFFF  >--  white  >--  Color.WHITE

    static final boolean CLOCK_DATE_DEFAULT = true;
    static final int CLOCK_DATE_FONT_SCALE_DEFAULT = 4;
    static final int CLOCK_DATE_COLOR_DEFAULT = -1;  // >-- color integer  >--  #FFFFFFFF  >--  white  >--  Color.WHITE
    static final int CLOCK_DATE_DAY_OF_WEEK_OFF = 0;
    static final int CLOCK_DATE_DAY_OF_WEEK_SHORT = 1;
    static final int CLOCK_DATE_DAY_OF_WEEK_LONG = 2;
    /**
     * The date defaults are long weekday, short month, day-month-year order and short year, each
     * matching one of the codes listed beside it.
     */
    static final int CLOCK_DATE_DAY_OF_WEEK_DEFAULT = 2;
    static final int CLOCK_DATE_MONTH_SHORT = 0;
    static final int CLOCK_DATE_MONTH_LONG = 1;
    static final int CLOCK_DATE_MONTH_DEFAULT = 0;
    static final int CLOCK_DATE_ORDER_DMY = 0;
    static final int CLOCK_DATE_ORDER_MDY = 1;
    static final int CLOCK_DATE_ORDER_YMD = 2;
    static final int CLOCK_DATE_ORDER_DEFAULT = 0;
    static final int CLOCK_DATE_YEAR_OFF = 0;
    static final int CLOCK_DATE_YEAR_SHORT = 1;
    static final int CLOCK_DATE_YEAR_LONG = 2;
    static final int CLOCK_DATE_YEAR_DEFAULT = 1;

    static final int REQUEST_CODE_INTENT_OPEN_ACTIVITY = 101010;  // Arbitrary.
    static final int REQUEST_CODE_SET_LIVE_WALLPAPER = 202;  // Arbitrary.
    static final int REQUEST_CODE_INTENT_ALARM = 123123;  // Arbitrary.

    //  -----------------------------------------------------------------------------------------------
    //  Ads
    //  -----------------------------------------------------------------------------------------------

    // Ad unit IDs
    static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    static final String INTERSTITIAL_SPLASH_ID = "YOUR_INTERSTITIAL_SPLASH_AD_UNIT_ID";
    static final String NATIVE_ID = "YOUR_NATIVE_AD_UNIT_ID";
    static final String NATIVE_2_ID = "YOUR_NATIVE_2_AD_UNIT_ID";
    static final boolean AD_SHOW = true;
    static final boolean AD_SHOW_SPLASH = true;

    // Ad delivery refinement parameters
    static final int AD_LOAD_ATTEMPT_DELAY = 1000*45;
    /**
     * Together with the 1000*45 = 45000 delay above, up to ten load attempts span 10 * 45000 =
     * 450000 in total.
     */
    static final int AD_LOAD_ATTEMPT_LIMIT = 10;

    // IDs of the test devices for debugging
    static final String TEST_DEVICE_SGJ7PRO = "YOUR_TEST_DEVICE_ID_1";  // Samsung Galaxy J7 Pro
    static final String TEST_DEVICE_LGG3 = "YOUR_TEST_DEVICE_ID_2";  // LG g3
    static final String TEST_DEVICE_UNKNOWN = "YOUR_TEST_DEVICE_ID_3";
}
