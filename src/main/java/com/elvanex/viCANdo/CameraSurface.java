package com.elvanex.viCANdo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A SurfaceView that remembers its current holder and forwards surface creation and destruction to
 * one registered callback.
 */
public class CameraSurface extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder m_holder = null;
	private CameraSurfaceCallback m_callback = null;

	public CameraSurface(Context context) {
		super(context);
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed
		setZOrderMediaOverlay(true);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getHolder().addCallback(this);
	}

	public CameraSurface(Context context, AttributeSet attrs) {
		super(context, attrs);

		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getHolder().addCallback(this);
	}

	public CameraSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		getHolder().addCallback(this);
	}

	public interface CameraSurfaceCallback {
		void surfaceCreated(SurfaceHolder holder);

		void surfaceDestroyed(SurfaceHolder holder);
	}

	/**
	 * If the surface already exists, the new callback is told at once so it does not miss
	 * surfaceCreated.
	 */
	void setCameraSurfaceCallback(CameraSurfaceCallback callback) {
		m_callback = callback;
		if (m_holder != null)
			callback.surfaceCreated(m_holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		m_holder = holder;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		m_holder = holder;
		if (m_callback != null)
			m_callback.surfaceCreated(holder);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		this.m_holder = null;
		// The callback receives null, not the holder, so it must not use the argument.
		if (m_callback != null)
			m_callback.surfaceDestroyed(null);

	}

}
