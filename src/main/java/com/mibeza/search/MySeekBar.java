/*
 * Seek bar that jumps straight to the touched spot instead of requiring a drag of the thumb.
 * onTouchEvent handles every touch itself: down and move set the progress from the x position and
 * report it to the stored listener with fromUser true, while up and cancel end tracking. A
 * listener must be set through setOnSeekBarChangeListener before the first touch, because
 * onTouchEvent calls the stored listener directly.
 */
package com.mibeza.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;

import androidx.appcompat.widget.AppCompatSeekBar;

public class MySeekBar extends AppCompatSeekBar {

    private OnSeekBarChangeListener progressListener;

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Maps x linearly across the padded track to the range 0 to getMax(), with touches inside the
     * padding clamped to the ends. For example, width 200, padding 10 on each side, x 55 and max
     * 100 give offset 45/180 = 0.25 and progress 25.
     */
    private float progressFromEvent(MotionEvent event) {
        int width = getWidth();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        float offset;
        int x = (int) event.getX();
        if (x < paddingLeft) {
            offset = 0.0f;
        } else if (x > width - paddingRight) {
            offset = 1.0f;
        } else {
            offset = (float) (x - paddingLeft) / (width - paddingLeft - paddingRight);
        }
        float progress = offset * getMax();
        // The listener hears this change once, from onTouchEvent with fromUser true.
        super.setOnSeekBarChangeListener(null);
        setProgress((int) progress);
        super.setOnSeekBarChangeListener(progressListener);
        return progress;
    }

    @Override

    public boolean onTouchEvent(MotionEvent event) {

        // A disabled bar returns false, so the touch is not consumed.
        if (!isEnabled()) return false;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // change state to pressed
                setPressed(true);
                invalidate();

                // notify listener
                progressListener.onStartTrackingTouch(this);

                // update progress
                float progressLocation = progressFromEvent(event);
                progressListener.onProgressChanged(this, (int) progressLocation, true);

                // request disallow touch intercept
                ViewParent parent = getParent();
                // Keeps a scrolling parent from taking over the gesture once the finger moves.
                if (parent != null) {
                    parent.requestDisallowInterceptTouchEvent(true);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                progressLocation = progressFromEvent(event);
                progressListener.onProgressChanged(this, (int) progressLocation, true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                invalidate();

                progressListener.onStopTrackingTouch(this);
                break;
        }
        // Every event reaching an enabled bar is consumed here, and none is passed to the super
        // class.
        return true;
    }

    @Override
    public final void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // Kept so that progressFromEvent can restore it after muting the super class listener.
        progressListener = l;
        super.setOnSeekBarChangeListener(progressListener);
    }

}
