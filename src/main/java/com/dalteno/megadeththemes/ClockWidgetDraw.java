/*
 * Renders the clock widget image as a bitmap from the current time and the saved appearance
 * preferences. draw reads the settings, then stacks these layers on one canvas: the digit face
 * (recolored or textured), bevel highlight and shadow passes, an outline, an optional date line, a
 * drop shadow and a final fade. Every digit layer comes from makeDigits, which cuts the hour and
 * minute glyphs out of a decoded sprite sheet into a BASE_WIDTH by BASE_HEIGHT composite.
 * bitmapRecolor, bitmapToTexture and bitmapBlur then tint, texture or soften those layers. The
 * paints, rectangles, Calendar and RenderScript blur are fields that each draw call reuses.
 */
package com.dalteno.megadeththemes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Xfermode;
import android.os.Build;
import android.util.Log;

import androidx.renderscript.Allocation;
import androidx.renderscript.Element;
import androidx.renderscript.RenderScript;
import androidx.renderscript.ScriptIntrinsicBlur;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

class ClockWidgetDraw {

	private final Calendar calendar = Calendar.getInstance();
	private final Paint paintBevel = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintOutline = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintRecolor = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintDate = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintCrop = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint paintOverall = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Xfermode modeOverlay = new PorterDuffXfermode(PorterDuff.Mode.OVERLAY);
	/**
	 * Scratch rectangles shared by makeDigits for glyph copying and by draw for measuring date
	 * text; they are overwritten on each use.
	 */
	private final Rect rectSource = new Rect(), rectTarget = new Rect(), textRect = new Rect();
	private final Resources resources;
	private final SharedPreferences pref;
	private final Locale locale;
	private final RenderScript renderScript;
	/**
	 * Created once with the RenderScript context and reused by every bitmapBlur call; it works on
	 * 8-bit RGBA pixels, matching the ARGB_8888 bitmaps made here.
	 */
	private final ScriptIntrinsicBlur scriptIntrinsicBlur;
	private final BitmapFactory.Options opt;
	/**
	 * Indexed directly by the face_texture preference, so a stored value must be a valid position
	 * in this array.
	 */
	private final int[] TEXTURE = {0, R.drawable.texture_metal_perforated, R.drawable.texture_rust,
			R.drawable.texture_metal_scratched, R.drawable.texture_old_steel, R.drawable.texture_copper,
			R.drawable.texture_gold, R.drawable.texture_granite, R.drawable.texture_marble,
			R.drawable.texture_brick_wall, R.drawable.texture_masonry, R.drawable.texture_marble_black,
			R.drawable.texture_stone, R.drawable.texture_lava, R.drawable.texture_lava_cracked,
			R.drawable.texture_charcoal, R.drawable.texture_blue_flame, R.drawable.texture_explosion,
			R.drawable.texture_flame, R.drawable.texture_patina, R.drawable.texture_metal_weathered,
			R.drawable.texture_red_rust, R.drawable.texture_broken_glass, R.drawable.texture_white_cracks,
			R.drawable.texture_metal_grid
	};
	/**
	 * Size of every digit composite; draw adds 80 rows below it when the date is shown.
	 */
	private final int BASE_WIDTH = 817, BASE_HEIGHT = 331;


	ClockWidgetDraw(Context context) {
		resources = context.getResources();
		pref = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			locale = resources.getConfiguration().getLocales().get(0);
		} else {
			locale = resources.getConfiguration().locale;
		}
		renderScript = RenderScript.create(context);
		scriptIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
		opt = new BitmapFactory.Options();
		// Digit sheets decoded with this options object come back as mutable bitmaps.
		opt.inMutable = true;
		// Only a starting state; draw sets or clears this xfermode before each bevel pass.
		paintBevel.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
		paintRecolor.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		paintCrop.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		paintDate.setTextAlign(Paint.Align.CENTER);
		// DST_IN with a translucent paint scales the alpha of everything already drawn, fading the
		// whole image.
		paintOverall.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	}


	/**
	 * Builds a new bitmap on every call; later layers draw over earlier ones, so the order of the
	 * blocks below sets what ends up on top.
	 */
	Bitmap draw() {
		Date date = new Date();
		calendar.setTime(date);

		boolean dateEnable = pref.getBoolean("date", Constants.CLOCK_DATE_DEFAULT);
		boolean dropEnable = pref.getBoolean("shadow", Constants.CLOCK_SHADOW_DEFAULT);
		boolean is24HourSystem = pref.getBoolean("clock_24_hour", Constants.CLOCK_24_HOUR);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);

		int face = pref.getInt("face", Constants.CLOCK_FACE_DEFAULT);
		int faceTexture = pref.getInt("face_texture", Constants.CLOCK_FACE_TEXTURE_DEFAULT);
		int faceColor = pref.getInt("face_color", Constants.CLOCK_FACE_COLOR_DEFAULT);
		int maskHiliteColor = pref.getInt("bevel_highlight_color", Constants.CLOCK_BEVEL_HIGHLIGHT_COLOR_DEFAULT);
		int maskHiliteMode = pref.getInt("bevel_highlight_mode", Constants.CLOCK_BEVEL_HIGHLIGHT_MODE_DEFAULT);
		int maskHiliteOpacity = pref.getInt("bevel_highlight_opacity", Constants.CLOCK_BEVEL_HIGHLIGHT_OPACITY_DEFAULT);
		int maskShadowColor = pref.getInt("bevel_shadow_color", Constants.CLOCK_BEVEL_SHADOW_COLOR_DEFAULT);
		int maskShadowMode = pref.getInt("bevel_shadow_mode", Constants.CLOCK_BEVEL_SHADOW_MODE_DEFAULT);
		int maskShadowOpacity = pref.getInt("bevel_shadow_opacity", Constants.CLOCK_BEVEL_SHADOW_OPACITY_DEFAULT);
		int outlineColor = pref.getInt("outline_color", Constants.CLOCK_OUTLINE_COLOR_DEFAULT);
		int outlineOpacity = pref.getInt("outline_opacity", Constants.CLOCK_OUTLINE_OPACITY_DEFAULT);

		int dateSequence = pref.getInt("clock_date_order", Constants.CLOCK_DATE_ORDER_DEFAULT);
		int dateWeekday = pref.getInt("clock_date_day_of_week", Constants.CLOCK_DATE_DAY_OF_WEEK_DEFAULT);
		int dateMonth = pref.getInt("clock_date_month", Constants.CLOCK_DATE_MONTH_DEFAULT);
		int dateYear = pref.getInt("clock_date_year", Constants.CLOCK_DATE_YEAR_DEFAULT);

		int dateSize = pref.getInt("clock_date_font_scale", Constants.CLOCK_DATE_FONT_SCALE_DEFAULT);
		int dateColor = pref.getInt("date_color", Constants.CLOCK_DATE_COLOR_DEFAULT);
		int dropColor = pref.getInt("shadow_color", Constants.CLOCK_SHADOW_COLOR_DEFAULT);
		int dropOpacity = pref.getInt("shadow_opacity", Constants.CLOCK_SHADOW_OPACITY_DEFAULT);
		int dropBlur = pref.getInt("shadow_blur", Constants.CLOCK_SHADOW_BLUR_DEFAULT);
		int dropDistance = pref.getInt("shadow_distance", Constants.CLOCK_SHADOW_DISTANCE_DEFAULT);
		int dropDirection = pref.getInt("shadow_direction", Constants.CLOCK_SHADOW_DIRECTION_DEFAULT);
		int overallOpacity = pref.getInt("overall_opacity", Constants.CLOCK_OVERALL_OPACITY_DEFAULT);

		// Blur and distance settings are scaled to pixels; for example shadow_blur 3 gives radius
		// 18 and shadow_distance 5 gives a 20 px offset.
		int dropBlurScale = 6;
		int dropBlurAmount = (dropBlur * dropBlurScale);
		int dropDistanceScale = 4;
		int dropDistancePx = (dropDistance * dropDistanceScale);
		// The eight direction entries are rough unit vectors scaled by 10; direction 1 gives
		// (-0.7, -0.7), so distance 20 shifts the shadow by (-14, -14), up and left.
		// shadow_direction must be 0 to 7.
		int[] horizontalFactors = new int[] {0, -7, -10, -7, 0, 7, 10, 7};
		float dropH = horizontalFactors[dropDirection] / 10f;
		float dropOffsetH = dropDistancePx * dropH;
		int[] verticalFactors = new int[] {-10, -7, 0, 7, 10, 7, 0, -7};
		float dropV = verticalFactors[dropDirection] / 10f;
		float dropOffsetV = dropDistancePx * dropV;

		int canvasHeight = BASE_HEIGHT;
		if (dateEnable) {
			canvasHeight += 80;
		}


		// 12-hour display maps hour 0 to 12 and 13 through 23 to 1 through 11; hour 12 stays 12.
		if (!is24HourSystem) {
			if (hour < 1) {
				hour += 12;
			} else if (hour > 12) {
				hour -= 12;
			}
		}

		Bitmap bitmap = Bitmap.createBitmap(BASE_WIDTH, canvasHeight, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		// With no face, only the bevel, outline and date layers are drawn, and the digit fill
		// stays transparent.
		if (face != Constants.CLOCK_FACE_NONE) {
			Bitmap bitmapTemp = makeDigits(BitmapFactory.decodeResource(resources,
					R.drawable.digits_9_base, opt), hour, minute);
			if (face == Constants.CLOCK_FACE_TEXTURE) {
				bitmapTemp = bitmapToTexture(bitmapTemp, BitmapFactory.decodeResource(resources, TEXTURE[faceTexture]));
			} else {
				bitmapRecolor(bitmapTemp, faceColor);
			}
			canvas.drawBitmap(bitmapTemp, 0, 0, null);
		}

		// paintBevel is shared by both bevel passes, so its mode is reset here; a mode value that
		// matches neither constant keeps whatever xfermode the paint already had.
		if (maskHiliteMode == Constants.CLOCK_BEVEL_MODE_NORMAL) {
			paintBevel.setXfermode(null);
		} else if (maskHiliteMode == Constants.CLOCK_BEVEL_MODE_OVERLAY) {
			paintBevel.setXfermode(modeOverlay);
		}
		if (maskHiliteOpacity > 0) {
			Bitmap bitmapTemp = makeDigits(BitmapFactory.decodeResource(resources,
					R.drawable.digits_bevel_9_hilite, opt), hour, minute);
			bitmapRecolor(bitmapTemp, maskHiliteColor);
			// Opacity steps are multiplied by 51, so level 5 gives full alpha 255 and level 1
			// gives 51.
			paintBevel.setAlpha(maskHiliteOpacity * 51);
			canvas.drawBitmap(bitmapTemp, 0, 0, paintBevel);
		}

		if (maskShadowMode == Constants.CLOCK_BEVEL_MODE_NORMAL) {
			paintBevel.setXfermode(null);
		} else if (maskShadowMode == Constants.CLOCK_BEVEL_MODE_OVERLAY) {
			paintBevel.setXfermode(modeOverlay);
		}
		if (maskShadowOpacity > 0) {
			Bitmap bitmapTemp = makeDigits(BitmapFactory.decodeResource(resources,
					R.drawable.digits_bevel_9_shadow, opt), hour, minute);
			bitmapRecolor(bitmapTemp, maskShadowColor);
			paintBevel.setAlpha(maskShadowOpacity * 51);
			canvas.drawBitmap(bitmapTemp, 0, 0, paintBevel);
		}

		if (outlineOpacity > 0) {
			Bitmap bitmapTemp = makeDigits(BitmapFactory.decodeResource(resources,
					R.drawable.digits_9_outline, opt), hour, minute);
			bitmapRecolor(bitmapTemp, outlineColor);
			paintOutline.setAlpha(outlineOpacity * 51);
			canvas.drawBitmap(bitmapTemp, 0, 0, paintOutline);
		}

		if (dateEnable) {
			String yearFormat;
			if (dateYear == Constants.CLOCK_DATE_YEAR_OFF) {
				yearFormat = "";
			} else if (dateYear == Constants.CLOCK_DATE_YEAR_SHORT) {
				// Doubled single quotes are a literal apostrophe in SimpleDateFormat, so the year
				// shows as an apostrophe plus two digits.
				yearFormat = "''yy";
			} else {
				yearFormat = "yyyy";
			}
			String monthFormat = dateMonth == Constants.CLOCK_DATE_MONTH_SHORT ? "MMM" : "MMMM";
			String dowFormat;
			if (dateWeekday == Constants.CLOCK_DATE_DAY_OF_WEEK_OFF) {
				dowFormat = "";
			} else if (dateWeekday == Constants.CLOCK_DATE_DAY_OF_WEEK_SHORT) {
				dowFormat = "EEE";
			} else {
				dowFormat = "EEEE";
			}

			String dateFormat;
			// Separators are only added next to parts that are present, so turning off the weekday
			// or the year does not leave a stray comma.
			switch (dateSequence) {
				case Constants.CLOCK_DATE_ORDER_MDY:
					dateFormat = dowFormat + (dowFormat.isEmpty() ? "" : ", ")
							+ monthFormat + " " + "d" + (yearFormat.isEmpty() ? "" : ", ")
							+ yearFormat;
					break;
				case Constants.CLOCK_DATE_ORDER_YMD:
					dateFormat = dowFormat + (dowFormat.isEmpty() ? "" : ", ")
							+ yearFormat + " " + monthFormat + " " + "d";
					break;
				default:
					dateFormat = dowFormat + (dowFormat.isEmpty() ? "" : ", ")
							+ "d" + " " + monthFormat + " " + yearFormat;
			}

			// Removes the trailing space left in the default order, and the leading one in
			// year-first order, when the year is off.
			dateFormat = dateFormat.trim();
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);

			String dateString = sdf.format(date);
			int maxDateWidth = bitmap.getWidth() - 60;
			int textSize = 4;
			float dateScaleMult = 1 - ((4 - dateSize) * 0.1f);
			// Grows the font one point at a time from 4 until the text reaches the width limit
			// (817 - 60 = 757 px) or the size reaches 70. textSize ends one point past the last
			// size measured.
			do {
				paintDate.setTextSize(textSize);
				paintDate.getTextBounds(dateString, 0, dateString.length(), textRect);
				textSize++;
			} while (textRect.width() < maxDateWidth && textSize < 70);
			// Scale factor is 1.0 at font scale 4 and falls by 0.1 per step below, so scale 2
			// gives 0.8.
			paintDate.setTextSize(textSize * dateScaleMult);
			paintDate.setColor(dateColor);
			// With centre alignment, x is the middle of the bitmap; the baseline sits 60 px above
			// the bottom, inside the 80 px band added for the date.
			canvas.drawText(dateString, BASE_WIDTH / 2,
					canvasHeight - 60, paintDate);
		}

		if (dropEnable) {
			Bitmap bitmapBase = Bitmap.createBitmap(BASE_WIDTH, canvasHeight, Bitmap.Config.ARGB_8888);
			Canvas canvasBase = new Canvas(bitmapBase);
			// Shadow alpha is one level higher than the stored value, so opacity 0 still gives 51
			// and 4 gives 255.
			paintShadow.setAlpha((dropOpacity + 1) * 51);
			canvasBase.drawBitmap(bitmap, dropOffsetH, dropOffsetV, paintShadow);
			// Recoloring after the offset copy keeps the shape and alpha of the whole clock but
			// paints it in the shadow color.
			bitmapRecolor(bitmapBase, dropColor);
			if (dropBlur > 0) {
				bitmapBase = bitmapBlur(bitmapBase, dropBlurAmount);
				// bitmapBlur returns a different bitmap, so the canvas must be rebuilt or the
				// final draw would land on the unblurred copy.
				canvasBase = new Canvas(bitmapBase);
			}
			// The unshifted clock goes on top so the shadow only shows around its edges.
			canvasBase.drawBitmap(bitmap, 0, 0, null);
			bitmap = bitmapBase;
			canvas = new Canvas(bitmap);
		}

		// At the maximum level the fade is skipped; below it, alpha is (level + 1) * 51.
		if (overallOpacity < Constants.CLOCK_OVERALL_OPACITY_MAX) {
			paintOverall.setAlpha((overallOpacity + 1) * 51);
			canvas.drawRect(0, 0, BASE_WIDTH, canvasHeight, paintOverall);
		}

		return bitmap;
	}


	/**
	 * The sheet holds large glyphs in rows 255 px tall (hour tens in the left column, minute ones
	 * in the right) and small glyphs in rows 158 px tall starting at y 765. Each digit picks its
	 * row; for example hour 12 takes large row 1 (y 255 to 509) and small row 2.
	 */
	private Bitmap makeDigits(Bitmap bitmapResource, int hour, int minute) {
		Bitmap bitmapComposite = Bitmap.createBitmap(BASE_WIDTH, BASE_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmapComposite);
		// hour and minute are at most two digits, so these splits give one tens and one ones value
		// for each.
		int h1 = (int) Math.floor(hour / 10f);
		int h2 = hour % 10;
		int m1 = (int) Math.floor(minute / 10f);
		int m2 = minute % 10;
		rectSource.set(0, h1 * 255, 269, (h1 + 1) * 255 - 1);
		rectTarget.set(40, 40, 309, 294);
		canvas.drawBitmap(bitmapResource, rectSource, rectTarget, null);
		rectSource.set(0, 765 + h2 * 158, 112, 765 + (h2 + 1) * 158 - 1);
		rectTarget.set(261, 70, 373, 227);
		canvas.drawBitmap(bitmapResource, rectSource, rectTarget, null);
		rectSource.set(0, 765 + m1 * 158, 112, 765 + (m1 + 1) * 158 - 1);
		rectTarget.set(429, 70, 541, 227);
		canvas.drawBitmap(bitmapResource, rectSource, rectTarget, null);
		rectSource.set(270, m2 * 255, 539, (m2 + 1) * 255 - 1);
		rectTarget.set(508, 40, 777, 294);
		canvas.drawBitmap(bitmapResource, rectSource, rectTarget, null);
		// The piece placed between the hour and minute digits comes from a fixed spot on the sheet
		// and does not depend on the time.
		rectSource.set(150, 765, 179, 854);
		rectTarget.set(394, 80, 423, 169);
		canvas.drawBitmap(bitmapResource, rectSource, rectTarget, null);
		return bitmapComposite;
	}


	/**
	 * SRC_IN keeps each pixel's alpha and replaces its color, so the bitmap is tinted in place and
	 * must be mutable.
	 */
	private void bitmapRecolor(Bitmap bitmap, int color) {
		paintRecolor.setColor(color);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paintRecolor);
	}


	/**
	 * The texture is drawn from the top-left corner, then the mask's alpha cuts it through DST_IN;
	 * texture pixels outside the mask become transparent.
	 */
	private Bitmap bitmapToTexture(Bitmap mask, Bitmap texture) {
		Bitmap bitmap = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(texture, 0, 0, null);
		canvas.drawBitmap(mask, 0, 0, paintCrop);
		return bitmap;
	}


	private Bitmap bitmapBlur(Bitmap bitmap, float amount) {
		// A zero amount returns the same bitmap; otherwise a new one is returned and the input is
		// left unchanged.
		if (amount == 0) return bitmap;
		Bitmap bitmapOut = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Allocation input = Allocation.createFromBitmap(renderScript, bitmap);
		Allocation output = Allocation.createFromBitmap(renderScript, bitmapOut);
		// ScriptIntrinsicBlur accepts radii up to 25, so larger amounts, such as 30 from blur
		// level 5, are capped.
		if (amount > 25) amount = 25;
		scriptIntrinsicBlur.setRadius(amount);
		scriptIntrinsicBlur.setInput(input);
		scriptIntrinsicBlur.forEach(output);
		output.copyTo(bitmapOut);
		// Both allocations are released once the result has been copied back to bitmapOut.
		input.destroy();
		output.destroy();
		return bitmapOut;
	}


	/**
	 * Logging method
	 *
	 * @param s
	 *            String to log
	 */
	@SuppressWarnings("unused")
	private void log(String s) {
		// The prefix marks lines from this class within the shared app log tag.
		Log.d(Constants.APP_TAG, "[CLCK_DRAW] " + s);
	}
}
