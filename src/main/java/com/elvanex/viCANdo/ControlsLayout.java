/*
 * A RelativeLayout holding a reference to an EGLVideoRecorder and a half-transparent green stroke
 * paint; touch handling and drawing are passed unchanged to RelativeLayout.
 */
package com.elvanex.viCANdo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class ControlsLayout extends RelativeLayout {
	Paint m_paint = new Paint();
	EGLVideoRecorder video_recorder = null;

	public ControlsLayout(Context context) {
		super(context);
	}

	public ControlsLayout(Context context, AttributeSet attr) {
		super(context, attr);
		// The paint gets its colour and stroke style only in the attribute constructor.
		m_paint.setARGB(150, 0, 255, 0);
		m_paint.setStyle(Paint.Style.STROKE);
	}

	public void setCameraRecorder(EGLVideoRecorder recorder) {
		video_recorder = recorder;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
