package com.ideateca.core.util;

import android.content.Context;
import android.opengl.GLES20;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The surface the engine draws on. Stand-in: the renderer set here is not the engine's, it only
 * clears each frame. It is set so that onResume and onPause work as on a device.
 */
public class GLSurfaceView extends android.opengl.GLSurfaceView {
	
	public GLSurfaceView(Context context) {
		super(context);
		setRenderer(new Renderer() {
			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			}
			
			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				GLES20.glViewport(0, 0, width, height);
			}
			
			@Override
			public void onDrawFrame(GL10 gl) {
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			}
		});
	}
}
