/*
 * Runs a barcode scan loop between the UI thread and a separate decode thread. The constructor
 * builds the reader hints, starts the thread and asks the camera for the first frame. Each frame
 * is cropped to the scan area and decoded on that thread, which posts decode_succeeded with the
 * result and the cropped bitmap, or decode_failed after a short pause. On the UI thread a miss
 * asks for another frame, while a hit goes to the activity and the loop waits for restart_preview.
 * The state field lets a restart act only after a hit, and quitSynchronously stops the camera and
 * the thread.
 */
package com.zalnerio.xscanpet;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraManager;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;

/**
 * The scan loop of CaptureActivity: asks the camera for a frame, a decode thread reads the part
 * under the scan frame, and a result comes back here as decode_succeeded (obj = Result, the
 * decoded area as a bitmap in the data), a miss as decode_failed, which asks for the next frame.
 */
public final class CaptureActivityHandler extends Handler {

	/**
	 * Bundle key under which decode hands the cropped scan area to handleMessage.
	 */
	private static final String BARCODE_BITMAP = "barcode_bitmap";
	// a miss waits about one camera frame before the next one is asked for
	private static final long FRAME_INTERVAL_MS = 100L;

	/**
	 * SUCCESS means no frame request is pending, so restart_preview may ask for one. PREVIEW means
	 * a request is in flight. DONE is set on shutdown and stops restarts from requesting frames.
	 */
	private enum State {
		PREVIEW, SUCCESS, DONE
	}

	private final CaptureActivity activity;
	private final CameraManager cameraManager;
	private final HandlerThread decodeThread;
	private final Handler decodeHandler;
	private State state;

	CaptureActivityHandler(CaptureActivity activity,
			Collection<BarcodeFormat> decodeFormats,
			Map<DecodeHintType, ?> baseHints, String characterSet,
			CameraManager cameraManager) {
		this.activity = activity;
		this.cameraManager = cameraManager;

		Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
		if (baseHints != null) {
			hints.putAll(baseHints);
		}
		// With no formats from the caller, the scanner settings decide. If every switch is off,
		// the set is empty and still goes in as POSSIBLE_FORMATS.
		if (decodeFormats == null || decodeFormats.isEmpty()) {
			decodeFormats = getPrefsFormats(activity);
		}
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
		if (characterSet != null) {
			hints.put(DecodeHintType.CHARACTER_SET, characterSet);
		}
		// Only the decode thread's handleMessage uses the reader, so its hints and state are never
		// touched by two threads at once.
		final MultiFormatReader reader = new MultiFormatReader();
		reader.setHints(hints);

		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new Handler(decodeThread.getLooper()) {
			@Override
			public void handleMessage(Message message) {
				decode((Bitmap) message.obj, reader);
			}
		};

		// Starting in SUCCESS lets the restartPreviewAndDecode call below pass its guard and
		// request the first frame. The preview has to be running before that request.
		state = State.SUCCESS;
		cameraManager.startPreview();
		restartPreviewAndDecode();
	}

	// formats chosen in the scanner settings
	private static Collection<BarcodeFormat> getPrefsFormats(CaptureActivity activity) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		EnumSet<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
		// By default product, industrial, QR and Data Matrix formats are on, and Aztec and PDF417
		// are off unless enabled in the settings.
		if (prefs.getBoolean("ZXing30_preferences_decode_1D_product", true)) {
			formats.addAll(EnumSet.of(BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13,
					BarcodeFormat.EAN_8, BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED));
		}
		if (prefs.getBoolean("ZXing30_preferences_decode_1D_industrial", true)) {
			formats.addAll(EnumSet.of(BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
					BarcodeFormat.CODE_128, BarcodeFormat.ITF, BarcodeFormat.CODABAR));
		}
		if (prefs.getBoolean("ZXing30_preferences_decode_QR", true)) {
			formats.add(BarcodeFormat.QR_CODE);
		}
		if (prefs.getBoolean("ZXing30_preferences_decode_Data_Matrix", true)) {
			formats.add(BarcodeFormat.DATA_MATRIX);
		}
		if (prefs.getBoolean("ZXing30_preferences_decode_Aztec", false)) {
			formats.add(BarcodeFormat.AZTEC);
		}
		if (prefs.getBoolean("ZXing30_preferences_decode_PDF417", false)) {
			formats.add(BarcodeFormat.PDF_417);
		}
		return formats;
	}

	// runs on the decode thread
	private void decode(Bitmap frame, MultiFormatReader reader) {
		Result rawResult = null;
		Bitmap barcode = null;
		if (frame != null) {
			// The framing rectangle is scaled to this frame's size. The crop is copied to a
			// mutable ARGB_8888 bitmap so its pixels can be read as ints for RGBLuminanceSource.
			Rect rect = cameraManager.getFramingRectInPreview(frame.getWidth(), frame.getHeight());
			barcode = Bitmap.createBitmap(frame, rect.left, rect.top, rect.width(), rect.height())
					.copy(Bitmap.Config.ARGB_8888, true);
			int width = barcode.getWidth();
			int height = barcode.getHeight();
			int[] pixels = new int[width * height];
			barcode.getPixels(pixels, 0, width, 0, 0, width, height);
			try {
				rawResult = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
						new RGBLuminanceSource(width, height, pixels))));
			} catch (ReaderException re) {
				// no code in this frame
			} finally {
				// The reader is reset after every attempt, hit or miss, so state from one frame
				// does not carry into the next.
				reader.reset();
			}
		}
		if (rawResult != null) {
			Message message = Message.obtain(this, R.id.decode_succeeded, rawResult);
			Bundle bundle = new Bundle();
			bundle.putParcelable(BARCODE_BITMAP, barcode);
			message.setData(bundle);
			message.sendToTarget();
		} else {
			// A null frame and a frame with no code both end up here. If the sleep is interrupted,
			// nothing is posted and this loop stops asking for frames.
			try {
				Thread.sleep(FRAME_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			Message.obtain(this, R.id.decode_failed).sendToTarget();
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void handleMessage(Message message) {
		if (message.what == R.id.restart_preview) {
			restartPreviewAndDecode();
		} else if (message.what == R.id.decode_succeeded) {
			// Back to SUCCESS so that a later restart_preview asks for a new frame. Until then no
			// frame is requested and scanning pauses on the result.
			state = State.SUCCESS;
			Bitmap barcode = message.getData().getParcelable(BARCODE_BITMAP);
			activity.handleDecode((Result) message.obj, barcode, 1.0f);
		} else if (message.what == R.id.decode_failed) {
			// no code yet: on to the next frame
			state = State.PREVIEW;
			// The next frame is requested at once, because the decode thread already waited
			// FRAME_INTERVAL_MS before posting the miss.
			cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
		}
	}

	public void quitSynchronously() {
		// DONE is set first so that any restart_preview handled after this does nothing.
		state = State.DONE;
		cameraManager.stopPreview();
		decodeThread.quit();
		try {
			// the decode thread ends within one frame
			decodeThread.join(500L);
		} catch (InterruptedException e) {
		}
		// drop what the decode thread posted before it ended
		removeMessages(R.id.decode_succeeded);
		removeMessages(R.id.decode_failed);
	}

	/**
	 * Requests one frame for the decode thread and redraws the viewfinder, but only when no
	 * request is pending, so repeated restart_preview messages do not stack frame requests.
	 */
	private void restartPreviewAndDecode() {
		if (state == State.SUCCESS) {
			state = State.PREVIEW;
			cameraManager.requestPreviewFrame(decodeHandler, R.id.decode);
			activity.drawViewfinder();
		}
	}
}
