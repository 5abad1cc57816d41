/*
 * Maps a progress value t, normally from 0 to 1, to an eased value for animation curves. Several
 * Out variants mirror their In curve as 1 - In(1 - t), and InOutBack and InOutCircle run the In
 * curve on doubled t for the first half and the Out curve for the second, each scaled by 0.5.
 * Bounce and Expo delegate to private four-argument forms taking time t, start b, change c and
 * duration d, called with 0, 1, 1.
 */
package com.zaldedor.fphiwidgetcore;

/**
 * Easing utilities.
 */

public class Easing {
    public static float InElastic(float t)
    {
        return (float) (1 + Math.sin(25 * t) * (0.04 - (0.04 / t)));
    }

    public static float OutElastic(float t)
    {
        return (float) (0.04 * t / (t - 1) * Math.sin(25 * (t - 1)));
    }

    public static float InOutElastic(float xt)
    {
        float x = (float) (xt - 0.5);
        if (x < 0) {
            return (float) (Math.sin(x * 50) * (0.02 + (0.01 / x)));
        }
        else {
            return (float) (1 + Math.sin(x * 50) * (0.02 - (0.01 / x)));
        }
    }

    public static float InSin(float xt)
    {
        // Equals 1 - cos(pi/2 * t), so t=0 gives 0 and t=1 gives 1.
        return (float) (1 + Math.sin((Math.PI / 2) * xt - (Math.PI / 2)));
    }

    public static float OutSin(float t)
    {
        return (float) Math.sin((Math.PI / 2) * t);
    }

    public static float InOutSin(float t)
    {
        // Equals (1 - cos(pi*t)) / 2, so t=0.5 gives 0.5.
        return (float) ((1 + Math.sin(Math.PI * t - (Math.PI / 2))) / 2);
    }

    public static float InBounce(float t)
    {
        return InBounce(t, 0, 1, 1);
    }

    public static float OutBounce(float t)
    {
        return OutBounce(t, 0, 1, 1);
    }

    public static float InOutBounce(float t)
    {
        return InOutBounce(t, 0, 1, 1);
    }

    public static float InBack(float t)
    {
        // The subtracted sine term pulls the curve below zero early: t=0.3 gives 0.027 -
        // 0.06*0.809, about -0.02, while at t=1 the sine is about 0 and the result about 1.
        return (float) (t * t * t - t * 0.2f * Math.sin(Math.PI * t));
    }

    public static float OutBack(float t)
    {
        return 1f - InBack(1f - t);
    }

    public static float InOutBack(float t)
    {
        // Doubling t splits the range: t=0.25 becomes 0.5 and returns InBack(0.5)*0.5 = 0.025*0.5
        // = 0.0125.
        t *= 2f;

        if (t < 1f) {
            return InBack(t) * 0.5f;
        }
        else {
            return OutBack(t - 1f) * 0.5f + 0.5f;
        }
    }

    public static float InCircle(float t)
    {
        // The square root of a negative number gives NaN, so t must stay between -1 and 1.
        return (float) (1 - Math.sqrt(1 - (t * t)));
    }

    public static float OutCircle(float t)
    {
        return 1f - InCircle(1f - t);
    }

    public static float InOutCircle(float t)
    {
        t *= 2f;

        if (t < 1f) {
            return InCircle(t) * 0.5f;
        }
        else {
            return OutCircle(t - 1f) * 0.5f + 0.5f;
        }
    }

    public static float InExpo(float t)
    {
        return InExpo(t, 0, 1, 1);
    }

    public static float OutExpo(float t)
    {
        return OutExpo(t, 0, 1, 1);
    }

    public static float InOutExpo(float t)
    {
        return InOutExpo(t, 0, 1, 1);
    }

    private static float InBounce(float t, float b, float c, float d)
    {
        // Mirrors OutBounce in time: t=0 evaluates OutBounce at d, which gives c - c + b = b.
        return c - OutBounce(d - t, 0, c, d) + b;
    }

    private static float InOutBounce(float t, float b, float c, float d)
    {
        return (t < d / 2
                ? InBounce(t * 2, 0, c, d) * 0.5f
                : (OutBounce(t * 2 - d, 0, c, d) * 0.5f) + (c * 0.5f)) + b;
    }

    private static float InExpo(float t, float b, float c, float d)
    {
        // 2^(10*(0-1)) is about 0.001 rather than 0, so t==0 is special-cased to return exactly b.
        return t == 0 ? b : c * (float)Math.pow(2, 10 * (t / d - 1)) + b;
    }

    private static float OutExpo(float t, float b, float c, float d)
    {
        // 1 - 2^-10 is not exactly 1, so t==d is special-cased to return exactly b + c.
        return t == d ? b + c : c * (-(float)Math.pow(2, -10 * t / d) + 1) + b;
    }

    private static float InOutExpo(float t, float b, float c, float d)
    {
        if (t == 0) {
            return b;
        }
        if (t == d) {
            return b + c;
        }
        // t is rescaled in place to the range 0 to 2. With d=1, t=0.5 becomes 1 and takes the last
        // line, where --t first moves t back to 0: c/2*(-2^0+2)+b = 0.5.
        if ((t /= d / 2) < 1) {
            return c / 2 * (float)Math.pow(2, 10 * (t - 1)) + b;
        }
        return c / 2 * (-(float)Math.pow(2, -10 * --t) + 2) + b;
    }

    public static float InCubic(float t)
    {
        return t * t * t;
    }

    public static float OutCubic(float t)
    {
        t -= 1;
        return t * t * t + 1;
    }

    public static float InOutCubic(float t)
    {
        // Both halves meet at t=0.5: 4*0.125 = 0.5, and 1 + (-0.5)*(-1)^2 = 0.5.
        if (t < 0.5)
            return 4 * t * t * t;
        float p = 2 * t - 2;
        return 1 + (t - 1) * p * p;
    }

    public static float InQuad(float t)
    {
        return t * t;
    }

    public static float InOutQuad(float t)
    {
        return t < 0.5 ? 2 * t * t : (4 - 2 * t) * t - 1;
    }

    public static float InQuart(float t)
    {
        return t * t * t * t;
    }

    public static float OutQuart(float t)
    {
        t -= 1;
        return 1 - t * t * t * t;
    }

    public static float InOutQuart(float t)
    {
        if (t < 0.5)
            return 8 * t * t * t * t;
        t -= 1;
        return 1 - 8 * t * t * t * t;
    }

    public static float InQuint(float t)
    {
        return t * t * t * t * t;
    }

    public static float InOutQuint(float t)
    {
        if (t < 0.5)
            return 16 * t * t * t * t * t;
        t -= 1;
        return 16 * t * t * t * t * t + 1;
    }

    private static float OutBounce(float t, float b, float c, float d)
    {
        // t is first normalised by d, then each branch shifts t to the centre of its own parabola.
        // At t=1 the last branch gives 7.5625*(0.125/2.75)^2 + 0.984375 = 0.015625 + 0.984375 = 1.
        if ((t /= d) < (1 / 2.75f))
            return c * (7.5625f * t * t) + b;
        else if (t < (2 / 2.75f))
            return c * (7.5625f * (t -= (1.5f / 2.75f)) * t + .75f) + b;
        else if (t < (2.5 / 2.75))
            return c * (7.5625f * (t-=(2.25f / 2.75f)) * t + .9375f) + b;
        else
            return c * (7.5625f * (t -= (2.625f / 2.75f)) * t + .984375f) + b;
    }

    public static float OutQuad (float k ) { return k * ( 2 - k ); }
    /**
     * --k runs first and every later k reads the decremented value, so this computes (k-1)^5 + 1.
     */
    public static float OutQuint (float k ) { return --k * k * k * k * k + 1; }

    public static float SmoothStep(float val)
    {
        // Computes 3t^2 - 2t^3, whose slope is zero at 0 and at 1.
        return val * val * (3f - 2f * val);
    }
    public static float SmootherStep(float val)
    {
        // Computes 6t^5 - 15t^4 + 10t^3, which also has zero second derivative at 0 and 1; t=0.5
        // gives 0.5.
        return val * val * val * (val * (val * 6f - 15f) + 10f);
    }
}
