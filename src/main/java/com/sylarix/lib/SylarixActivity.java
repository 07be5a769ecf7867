package com.sylarix.lib;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * The game screen: a frame layout holding the GL view, which loads the engine, and the edit field
 * that takes keyboard input. isVisible is true between resume and pause.
 */
public class SylarixActivity extends LifeCycleActivity {

	public boolean isVisible = false;

	private FrameLayout mFrameLayout;
	private SylarixGLSurfaceView mGLView;
	/** The edit field that the engine's text entry opens and closes (Sylarix.showKeyboard). */
	DummyEdit mEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Sylarix.setActivity(this);
		super.onCreate(savedInstanceState);

		mFrameLayout = new FrameLayout(this);
		mFrameLayout.setId(View.generateViewId());
		DummyEdit edit = new DummyEdit(this);
		edit.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		mFrameLayout.addView(edit);
		mEdit = edit;
		mGLView = new SylarixGLSurfaceView(this);
		mFrameLayout.addView(mGLView);
		setContentView(mFrameLayout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mGLView.onResume();
		isVisible = true;
	}

	@Override
	protected void onPause() {
		isVisible = false;
		mGLView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Sylarix.onActivityDestroyed(this, mGLView);
		super.onDestroy();
	}

	public FrameLayout GetParentFramelayout() {
		return mFrameLayout;
	}
}
