// Stand-in for MPAndroidChart (not served by the registry): the animation phase; this stand-in does not animate, so the phase is whole.
package com.github.mikephil.charting.animation;

public class ChartAnimator {
    public float getPhaseY() {
        return 1f;
    }
}
