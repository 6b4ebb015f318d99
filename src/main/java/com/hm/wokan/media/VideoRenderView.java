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
		// attrs are not passed to the superclass.
		super(context);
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
		super.surfaceDestroyed(holder);

		// Native GL state is released after GLSurfaceView has handled the surface's destruction.
		gLUninit();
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
