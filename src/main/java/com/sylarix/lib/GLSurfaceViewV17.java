package com.sylarix.lib;

import android.content.Context;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;

/**
 * GL view that reports window resizes to its listeners: resizeInitiated when the size changes,
 * resizeHandled once the GL thread has taken the new size. Touch coordinates scale by the ratio of
 * the drawing surface to the view.
 */
public class GLSurfaceViewV17 extends GLSurfaceView {

	public interface WindowResizeEventsListener {
		void resizeInitiated();
		void resizeHandled();
	}

	private static final ArrayList<WindowResizeEventsListener> mResizeListeners = new ArrayList<WindowResizeEventsListener>();

	public GLSurfaceViewV17(Context context) {
		super(context);
	}

	public static void RegisterWindowResizeListener(WindowResizeEventsListener listener) {
		synchronized (mResizeListeners) {
			mResizeListeners.add(listener);
		}
	}

	public float getResolutionScaleW() {
		Rect frame = getHolder().getSurfaceFrame();
		return (frame != null && frame.width() > 0 && getWidth() > 0) ? (float) frame.width() / getWidth() : 1.0f;
	}

	public float getResolutionScaleH() {
		Rect frame = getHolder().getSurfaceFrame();
		return (frame != null && frame.height() > 0 && getHeight() > 0) ? (float) frame.height() / getHeight() : 1.0f;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The first layout is no resize.
		if (oldw == 0 || oldh == 0)
			return;
		for (WindowResizeEventsListener l : listeners()) l.resizeInitiated();
		queueEvent(new Runnable() {
			public void run() {
				post(new Runnable() {
					public void run() {
						for (WindowResizeEventsListener l : listeners()) l.resizeHandled();
					}
				});
			}
		});
	}

	private static ArrayList<WindowResizeEventsListener> listeners() {
		synchronized (mResizeListeners) {
			return new ArrayList<WindowResizeEventsListener>(mResizeListeners);
		}
	}
}
