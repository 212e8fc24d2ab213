/*
 * Animates a progress bar between two values: on each animation frame it interpolates linearly
 * from the start value toward the end value and writes the result, truncated to an int, as the
 * bar's progress.
 */
package com.meltalio.alarmclockringtonesfreealarmsounds;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

public class ProgressBarAnimation extends Animation {
    private ProgressBar progressBar;
    private float from;
    private float to;

    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from;
        this.to = to;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // For example from 20 to 80 at interpolatedTime 0.5 gives 50; the int cast truncates, so
        // 33.9 becomes 33.
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

}
