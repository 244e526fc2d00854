package com.jalvedex.game;

import android.content.Context;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.jalvedex.utils.LogUtils;

import java.io.IOException;

/**
 * Shows the preview of a camera while its surface exists. A null camera (none could be opened)
 * gives an empty view.
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback, GameEngine.ViewToImage {
	private Camera camera;

	public CameraView(Context context, Camera camera) {
		super(context);
		this.camera = camera;
		getHolder().addCallback(this);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (camera == null)
			return;
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			LogUtils.e(e, "Failed to start camera preview");
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (camera == null || holder.getSurface() == null)
			return;
		// the preview is restarted on the changed surface
		camera.stopPreview();
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (IOException e) {
			LogUtils.e(e, "Failed to restart camera preview");
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (camera != null)
			camera.stopPreview();
	}

	/** The camera is released when the view leaves its window, so a later camera view can open it. */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}

	/**
	 * The preview frames are on the surface, not in the view, so only what the view itself draws
	 * reaches the canvas.
	 */
	@Override
	public void drawCanvas(Canvas canvas) {
		draw(canvas);
	}
}
