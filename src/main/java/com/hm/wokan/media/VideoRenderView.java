package com.hm.wokan.media;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

/**
 * GLES 2 view whose renderer forwards every GL callback to the native methods below.
 */
public class VideoRenderView extends GLSurfaceView {

	private long nativeVideoRender = 0;
	private PlayRenderer playRenderer = null;
	
	public VideoRenderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoRenderView(Context context) {
		super(context);
		init();
	}
	
	private void init() {
		setEGLContextClientVersion(2);
		playRenderer = new PlayRenderer(this);
		setRenderer(playRenderer);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Native GL state is released on the GL thread, while its context is still current: the
		// GL thread runs queued events before it handles the surface's destruction.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				gLUninit();
			}
		});
		super.surfaceDestroyed(holder);
	}

	public native long create();
	public native void gLResize(int w, int h);
	public native void gLInit();
	public native void gLRender();
	public native void gLUninit();
	public native void dispose();
	
	public void setNativeVideoRender(long nativeVideoRender) {
		this.nativeVideoRender = nativeVideoRender;
	}
}
