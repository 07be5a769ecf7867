/*
 * OpenGL view that sets up the GL context, installs SylarixRenderer and forwards touches and pinch
 * gestures to native code. Each input callback copies what it needs from the event and posts a
 * Runnable through Sylarix.runOnGLThread, so the native handlers run on the GL thread rather than
 * the UI thread. Touch coordinates are multiplied by the base class's resolution scale factors,
 * while pinch focus points are passed unscaled. Two static flags, shared by every instance, gate
 * delivery and gesture detection.
 */
package com.sylarix.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class SylarixGLSurfaceView extends GLSurfaceViewV17 {

	public SylarixGLSurfaceView(final Context context) {
		super(context);

		ConfigurationInfo info = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();

		// 0x20000 is the packed form of GL ES 2.0 (major in the upper 16 bits); below that the
		// client version is left at the base class default.
		if(info.reqGlEsVersion >= 0x20000)
		{
			setEGLContextClientVersion(2);
		}

		setPreserveEGLContextOnPause(true);
		// Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and an 8-bit
		// stencil buffer.
		setEGLConfigChooser(8, 8, 8, 8, 16, 8);

		mRenderer = new SylarixRenderer();
		setRenderer(mRenderer);

		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		Sylarix.loadNativeLibrary(this);
		// The flags are static, so building a new view sets them back to true and overrides an
		// earlier setDeliverTouchEvents(false).
		mDeliverTouchEvents = true;
		mEnableMultitouchGestures = true;
	}

	@Override
	public void onResume() {
		setPreserveEGLContextOnPause(true);
		super.onResume();
	}

	public boolean onTouchEvent(final MotionEvent event) {
		if (mDeliverTouchEvents) {
			if (mEnableMultitouchGestures) {
				// Exceptions from the scale detector are swallowed so that plain touch forwarding
				// below still runs.
				try {
					mScaleDetector.onTouchEvent(event);
				}
				catch (Exception ignore) {
					
				}
			}

			final int pointerCount = event.getPointerCount();
			// The mask strips the pointer-index bits: a second finger going down arrives as 0x105
			// and becomes ACTION_POINTER_DOWN (5).
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			
			// A MOVE event carries positions for every pointer, so each finger gets its own
			// runnable; a single-finger MOVE takes the else branch with index 0.
			if (action == MotionEvent.ACTION_MOVE && pointerCount > 1) {
				for (int i = 0; i < pointerCount; i++) {
					final int fingerid = event.getPointerId(i);
					final int action_f = action;
					final float x = event.getX(i);
					final float y = event.getY(i);
					Sylarix.runOnGLThread(new Runnable() {
						public void run() {		
							Sylarix.nativeTouch(fingerid, action_f, (int) (x * getResolutionScaleW()), (int) (y * getResolutionScaleH()));
						}
					});
				}
			} else {
				// Secondary-finger down and up become plain DOWN and UP, and native code tells
				// fingers apart only by their pointer id.
				if (action == MotionEvent.ACTION_POINTER_DOWN) {
					action = MotionEvent.ACTION_DOWN;
				} else if (action == MotionEvent.ACTION_POINTER_UP) {
					action = MotionEvent.ACTION_UP;
				}
				// Example: action 0x105 gives (0x105 & 0xff00) >> 8 = 1, the second pointer.
				final int pointer_index = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
				// Values are read into finals now because the runnable runs later on another
				// thread and must not touch the event.
				final int pointerFingerId = event.getPointerId(pointer_index);
				final int action_f = action;
				final float x = event.getX(pointer_index);
				final float y = event.getY(pointer_index);
				Sylarix.runOnGLThread(new Runnable() {
					public void run() {
						Sylarix.nativeTouch(pointerFingerId, action_f, (int) (x * getResolutionScaleW()), (int) (y * getResolutionScaleH()));
					}
				});
			}
		}
		// Returns true even when delivery is off, so the view always consumes the event.
		return true;
	}

	public static void setDeliverTouchEvents(boolean deliver) {
		mDeliverTouchEvents = deliver;
	}

	public static void setEnableMultitouchGestures(boolean enable) {
		mEnableMultitouchGestures = enable;
	}

	public SylarixRenderer getRenderer() {
		return mRenderer;
	}

	private SylarixRenderer mRenderer;
	private ScaleGestureDetector mScaleDetector;

	private static boolean mDeliverTouchEvents;
	private static boolean mEnableMultitouchGestures;

	/**
	 * Each callback posts its native call to the GL thread and then returns whatever the base
	 * listener returns.
	 */
	private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
           final float scaleFactor = detector.getScaleFactor();
           final float x = detector.getFocusX();
           final float y = detector.getFocusY();

           Sylarix.runOnGLThread(new Runnable() {
					public void run() {
						// Focus coordinates are cast to int without the resolution scaling used
						// for touches.
						Sylarix.nativeScaleBegin((int) x, (int) y, scaleFactor);
					}
            });
           return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            Sylarix.runOnGLThread(new Runnable() {
					public void run() {
						Sylarix.nativeScaleEnd();
					}
            });

            super.onScaleEnd(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            final float newScaleFactor = detector.getScaleFactor();
            final float x = detector.getFocusX();
            final float y = detector.getFocusY();

            Sylarix.runOnGLThread(new Runnable() {
					public void run() {
						Sylarix.nativeScale((int) x, (int) y, newScaleFactor);
					}
            });

            return super.onScale(detector);
        }
	}
}
