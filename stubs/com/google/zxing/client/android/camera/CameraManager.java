// Stands in for the zxing Android client's camera.CameraManager (not served). The camera is a
// device: its frames come from the picture file named by the system property
// xscanpet.camera.picture, read afresh for every frame, so a scan decodes a real barcode picture.
package com.google.zxing.client.android.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class CameraManager {

	/** System property naming the picture the camera sees. */
	public static final String PICTURE_PROPERTY = "xscanpet.camera.picture";

	private static final String TAG = CameraManager.class.getSimpleName();

	private static final int MIN_FRAME_WIDTH = 240;
	private static final int MIN_FRAME_HEIGHT = 240;
	private static final int MAX_FRAME_WIDTH = 1200;
	private static final int MAX_FRAME_HEIGHT = 675;

	private final Context context;
	private boolean open;
	private boolean previewing;
	private boolean torch;
	private Rect framingRect;

	public CameraManager(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	/** Opens the camera; without a picture set there is no camera to open. */
	public synchronized void openDriver(SurfaceHolder holder) throws IOException {
		if (System.getProperty(PICTURE_PROPERTY) == null) {
			throw new IOException("No camera: system property " + PICTURE_PROPERTY + " is not set");
		}
		open = true;
		setTorch(FrontLightMode.readPref(PreferenceManager.getDefaultSharedPreferences(context)) == FrontLightMode.ON);
	}

	public synchronized boolean isOpen() {
		return open;
	}

	public synchronized void closeDriver() {
		stopPreview();
		setTorch(false);
		open = false;
	}

	public synchronized void startPreview() {
		previewing = open;
	}

	public synchronized void stopPreview() {
		previewing = false;
	}

	public synchronized void setTorch(boolean on) {
		if (torch != on) {
			torch = on;
			Log.i(TAG, "Torch " + (on ? "on" : "off"));
		}
	}

	/**
	 * Hands the next preview frame (a Bitmap, or null when the picture can't be read) to the
	 * handler as message.obj of a message with the given what. Nothing comes while not previewing.
	 */
	public synchronized void requestPreviewFrame(Handler handler, int message) {
		if (!previewing) {
			return;
		}
		Bitmap frame = null;
		String path = System.getProperty(PICTURE_PROPERTY);
		if (path != null) {
			try (InputStream in = new FileInputStream(path)) {
				frame = BitmapFactory.decodeStream(in);
			} catch (IOException e) {
				Log.w(TAG, "No frame: " + e);
			}
		}
		handler.obtainMessage(message, frame).sendToTarget();
	}

	/** The scan frame on the screen: the one set by hand, or else the default one. */
	public synchronized Rect getFramingRect() {
		if (framingRect == null) {
			Rect r = getDefaultRect(context);
			framingRect = new Rect(r.left, r.top, r.right + 1, r.bottom + 1);
		}
		return framingRect;
	}

	/**
	 * The scan frame in a preview frame of the given size; the frame is stretched over the whole
	 * screen, as the preview is.
	 */
	public synchronized Rect getFramingRectInPreview(int width, int height) {
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		Rect frame = getFramingRect();
		Rect rect = new Rect(frame.left * width / screen.widthPixels,
				frame.top * height / screen.heightPixels,
				frame.right * width / screen.widthPixels,
				frame.bottom * height / screen.heightPixels);
		rect.intersect(0, 0, width, height);
		return rect;
	}

	/** Sets a scan frame of the given size, centred on the screen. */
	public synchronized void setManualFramingRect(int width, int height) {
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		width = Math.min(width, screen.widthPixels);
		height = Math.min(height, screen.heightPixels);
		int left = (screen.widthPixels - width) / 2;
		int top = (screen.heightPixels - height) / 2;
		framingRect = new Rect(left, top, left + width, top + height);
	}

	/**
	 * The default scan frame, centred on the screen, with inclusive bounds (right - left + 1 is
	 * the width): 5/8 of the screen each way, kept within the minimum and maximum sizes.
	 */
	public static Rect getDefaultRect(Context context) {
		DisplayMetrics screen = context.getResources().getDisplayMetrics();
		int width = findDesiredDimensionInRange(screen.widthPixels, MIN_FRAME_WIDTH, MAX_FRAME_WIDTH);
		int height = findDesiredDimensionInRange(screen.heightPixels, MIN_FRAME_HEIGHT, MAX_FRAME_HEIGHT);
		int left = (screen.widthPixels - width) / 2;
		int top = (screen.heightPixels - height) / 2;
		return new Rect(left, top, left + width - 1, top + height - 1);
	}

	private static int findDesiredDimensionInRange(int resolution, int hardMin, int hardMax) {
		int dim = 5 * resolution / 8;
		if (dim < hardMin) {
			return Math.min(hardMin, resolution);
		}
		return Math.min(dim, hardMax);
	}
}
