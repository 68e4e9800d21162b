package com.elvanex.video;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that measures itself to the largest size of the given aspect ratio (width /
 * height) fitting the space offered. Until a ratio is set it measures like a FrameLayout.
 */
public class AspectFrameLayout extends FrameLayout {
    private double aspect_ratio = -1;

    public AspectFrameLayout(Context context) {
        super(context);
    }

    public AspectFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAspectRatio(double aspect_ratio) {
        if (this.aspect_ratio != aspect_ratio) {
            this.aspect_ratio = aspect_ratio;
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int width_measure_spec, int height_measure_spec) {
        if (aspect_ratio > 0) {
            int width = MeasureSpec.getSize(width_measure_spec);
            int height = MeasureSpec.getSize(height_measure_spec);
            // The side that is too long for the ratio is shortened.
            if (width > height * aspect_ratio)
                width = (int) Math.round(height * aspect_ratio);
            else
                height = (int) Math.round(width / aspect_ratio);
            width_measure_spec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
            height_measure_spec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(width_measure_spec, height_measure_spec);
    }
}
