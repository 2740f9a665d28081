/*
 * Shares five preset time curves as static constants and two float helpers: lerp blends two values
 * by a fraction, and mapRangeClamped rescales a sub-range of the fraction before calling lerp.
 */
package app.animation;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;

public class Interpolators {

    public static final TimeInterpolator linearInterpolator = new LinearInterpolator();
    public static final TimeInterpolator fastOutSlowIn = new FastOutSlowInInterpolator();
    public static final TimeInterpolator fastOutLinearIn = new FastOutLinearInInterpolator();
    public static final TimeInterpolator linearOutSlowIn = new LinearOutSlowInInterpolator();
    public static final TimeInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Fractions outside 0 to 1 extrapolate; for example lerp(10, 20, 0.25) gives 10 + 0.25 * 10 =
     * 12.5.
     */
    public static float lerp(float startValue, float endValue, float fraction) {
        return (startValue + (fraction * (endValue - startValue)));
    }

    /**
     * With values 0 to 100 over fractions 0.2 to 0.6, fraction 0.4 rescales to 0.5 and yields 50;
     * below 0.2 gives 0 and above 0.6 gives 100.
     */
    public static float mapRangeClamped(float startValue, float endValue, float startFraction, float endFraction, float fraction) {
        if (fraction < startFraction) {
            return startValue;
        }
        if (fraction > endFraction) {
            return endValue;
        }
        return lerp(startValue, endValue, (fraction - startFraction) / (endFraction - startFraction));
    }
}
