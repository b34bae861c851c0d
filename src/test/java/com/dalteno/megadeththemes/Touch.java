package com.dalteno.megadeththemes;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.SeekBar;

/** A user's finger on the test's views. */
class Touch {

    /** Taps a seek bar at the given share of its track, as a user moving it there. */
    static void seekTo(SeekBar seekBar, float share) {
        float x = seekBar.getPaddingLeft()
                + share * (seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight());
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }
}
