/*
 * Forwards each GLSurfaceView renderer callback, which runs on the GL thread, to the matching
 * native method of the VideoRenderView it was built with, and keeps no state of its own.
 */
package com.hm.wokan.media;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class PlayRenderer implements GLSurfaceView.Renderer {
	
	final VideoRenderView renderView;
	
	PlayRenderer(VideoRenderView view) {
		this.renderView = view;
	}

	@Override
	public void onDrawFrame(GL10 gl) {

		renderView.gLRender();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {

		renderView.gLResize(width, height);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {

		renderView.gLInit();
	}
}
