package com.nordedex.utilities;

/**
 * Easing curves for animations.
 */
public class EasedAnimator {

    /** How an animation speeds up or slows down. */
    public enum EaseType {
        /** Starts slowly and speeds up. */
        IN,
        /** Starts fast and slows down at the end. */
        OUT,
        /** Slow at both ends. */
        IN_OUT;

        /**
         * The eased fraction for a fraction of time t (0..1).
         *
         * @param power the strength of the curve (1 is linear)
         */
        double ease(double t, int power) {
            switch (this) {
                case IN:
                    return Math.pow(t, power);
                case OUT:
                    return 1 - Math.pow(1 - t, power);
                default:
                    return t < 0.5 ? Math.pow(2 * t, power) / 2 : 1 - Math.pow(2 * (1 - t), power) / 2;
            }
        }
    }
}
