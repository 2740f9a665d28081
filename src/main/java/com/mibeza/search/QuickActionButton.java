/*
 * Image button that reads a touch as a plain press, a long press, a leftward swipe or a downward
 * swipe, and reports it through ActionListener. onTouchEvent first feeds each event to a
 * GestureDetector, whose onScroll and onLongPress callbacks move gestureState and report each
 * change through onStateChanged. On ACTION_UP the last state goes to onReleased and is reset to
 * idle, while cancel and outside only reset it. The background switches to a pressed color on down
 * and back on up, cancel or outside; each color is read from the theme, with a color resource as
 * fallback.
 */
package com.mibeza.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import app.storage.AppUtils;
import app.storage.AttrIds;

public class QuickActionButton extends ImageView {

    // 16: idle, 32: long pressed, 0: dragging without direction, 1: horizontal swipe, 2: vertical swipe
    private int gestureState = 16;

    public interface ActionListener {
        void onReleased(int state);

        void onLongPressed();

        void onStateChanged(int state);
    }

    private GestureDetector gestureDetector;
    /**
     * Minimum swipe length in pixels, converted from 48 dp at construction.
     */
    private int swipeThreshold;
    private ActionListener actionListener = null;

    /**
     * The detector is fed before the switch, so onScroll and onLongPress have updated gestureState
     * by the time ACTION_UP reads it. The detector's return value is ignored.
     */
    @Override

    public boolean onTouchEvent(MotionEvent event) {
        // detect gesture events
        gestureDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Index 11 of AttrIds.secondaryAttrs gives the pressed background; the pressed
                // light color is used when the theme leaves it unset.
                setThemeBackground(11, R.color.search_box_background_pressed_light);
                break;
            case MotionEvent.ACTION_UP:
                setThemeBackground(10, R.color.search_box_background_light);
                // The state is saved and reset before the callback, so the listener gets the
                // finished gesture (for example 2 after a downward swipe) and the next press
                // starts idle.
                int prevGestureState = gestureState;
                gestureState = 16;
                if (actionListener != null)
                    actionListener.onReleased(prevGestureState);
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
                setThemeBackground(10, R.color.search_box_background_light);
                // A cancelled gesture reports nothing, and the next one starts idle.
                gestureState = 16;
        }

        // The super class still receives every event, so View's own click handling keeps running.
        return super.onTouchEvent(event);
    }

    public void setActionListener(ActionListener l) {
        actionListener = l;
    }

    public void setIconToMic(int micStyle) {
        // Style 0 uses the theme icon at index 1, with the plain microphone as fallback; any other
        // style shows the Google microphone.
        if (micStyle == 0)
            setThemeIcon(1, R.drawable.ic_action_mic);
        else
            setImageResource(R.drawable.ic_action_mic_google);

    }

    public void applyDefaultIcon() {
        TypedArray a = getContext().obtainStyledAttributes(AttrIds.secondaryAttrs);
        // Index 4 has a fallback of 0, so with the attribute unset the resource id passed on is 0.
        setImageResource(a.getResourceId(4, 0));
        a.recycle();
    }

    public void setThemeIcon(int index, int defaultResId) {
        TypedArray a = getContext().obtainStyledAttributes(AttrIds.secondaryAttrs);
        setImageResource(a.getResourceId(index, defaultResId));
        a.recycle();
    }

    /**
     * Reads a color from the theme attribute at index, falling back to the given color resource,
     * then recycles the array.
     */
    private void setThemeBackground(int index, int defaultColorId) {
        TypedArray a = getContext().obtainStyledAttributes(AttrIds.secondaryAttrs);
        setBackgroundColor(a.getColor(index, ContextCompat.getColor(getContext(), defaultColorId)));
        a.recycle();
    }

    public QuickActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        setThemeBackground(10, R.color.search_box_background_light);

        // swipe gesture minimum length
        swipeThreshold = AppUtils.dpToPx(getContext(), 48);

        gestureDetector = new GestureDetector(getContext(), new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // The detector callbacks' return values do not matter, since onTouchEvent ignores
                // what the detector returns.
                return false;
            }

            @Override
            public void onShowPress(MotionEvent e) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Raw screen coordinates measured from the down event e1, so the deltas cover the
                // whole drag rather than a single step.
                int deltaX = (int) (e2.getRawX() - e1.getRawX());
                int deltaY = (int) (e2.getRawY() - e1.getRawY());

                // the method setGestureState only refires on-state-change if the state changed
                int swipeDirection = 0;
                // Bit 1 marks a leftward swipe past the threshold and bit 2 a downward one;
                // rightward and upward motion never set a bit.
                if (deltaX < -swipeThreshold) {
                    swipeDirection = 1;
                }
                if (deltaY > swipeThreshold) {
                    swipeDirection |= 2;
                }

                // Movement under the threshold on both axes, including a drag back from a swipe,
                // returns to state 0 and reports it once.
                if (swipeDirection == 0)
                    if (gestureState != 0) {
                        gestureState = 0;
                        if (actionListener != null)
                            actionListener.onStateChanged(0);
                    }

                // With both bits set, the larger movement wins and a tie counts as vertical. At a
                // 96 px threshold, deltaX -120 and deltaY 130 give 120 <= 130, so the state
                // becomes 2.
                switch (swipeDirection & 0x03) {
                    case 1:
                        setGestureState(1);
                        break;
                    case 2:
                        setGestureState(2);
                        break;
                    case 3:
                        // check if diagonal swipe is more vertical or horizontal
                        if (-deltaX <= deltaY)
                            setGestureState(2);
                        else
                            setGestureState(1);
                        break;
                }
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // Acts only from idle, so a press that has already become a drag or a swipe does
                // not turn into a long press.
                if (gestureState == 16) {
                    gestureState = 32;

                    if (actionListener != null) {
                        // Both callbacks need a listener, but the state moves to 32 either way, so
                        // a later release still reports 32.
                        actionListener.onStateChanged(32);
                        actionListener.onLongPressed();
                    }
                }
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return false;
            }
        });
    }

    /**
     * Notifies only when the state actually changes, so repeated onScroll calls in one direction
     * are reported once.
     */
    private void setGestureState(int state) {
        if (gestureState != state) {
            gestureState = state;
            if (actionListener != null)
                actionListener.onStateChanged(state);
        }
    }
}
