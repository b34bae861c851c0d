/*
 * Shows an image view that flips its checked state on each click, exposes that state as
 * state_checked so state-based drawables react, and paints a check icon centred over its image
 * while checked. The icon is rasterised once in the constructor at its intrinsic size.
 */
package com.dalteno.megadeththemes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

public class CheckableImageView extends AppCompatImageView implements Checkable, View.OnClickListener {

    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    private final int iconWidth, iconHeight;
    private final Bitmap bitmapCheckIcon;
    private boolean mChecked;

    public CheckableImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        // Clicks toggle the check; setting another click listener replaces this one and stops the
        // toggling.
        setOnClickListener(this);

        Drawable dw = ContextCompat.getDrawable(context, R.drawable.ic_checkable_check_28);
        iconWidth = dw.getIntrinsicWidth();
        iconHeight = dw.getIntrinsicHeight();
        bitmapCheckIcon = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmapCheckIcon);
        dw.setBounds(0, 0, iconWidth, iconHeight);
        dw.draw(canvas);

    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Asks for one extra slot so state_checked can be merged into the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        mChecked = checked;
        // refreshDrawableState updates state-based drawables; invalidate reruns onDraw for the
        // icon overlay.
        refreshDrawableState();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mChecked) {

            // Centres the icon: a 100 px wide view with a 28 px wide icon gives a 36 px margin,
            // and a view smaller than the icon gives a negative margin.
            final int marginH = (getWidth() - iconWidth) >> 1;
            final int marginV = (getHeight() - iconHeight) >> 1;
            canvas.drawBitmap(bitmapCheckIcon, marginH, marginV, null);

        }

    }

    @Override
    public void onClick(View v) {
        this.toggle();
    }

    void log(String message) {
        Log.d(Constants.APP_TAG, "[CHECKABLE IMAGEVIEW] " + message);
    }

}
