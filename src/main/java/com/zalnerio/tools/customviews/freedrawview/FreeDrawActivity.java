/*
 * Lets the user draw freehand over a photo from external storage and saves the result as a PNG.
 * onCreate reads the "photo_file" extra (a folder suffix) and the "photo_id" extra (a file name),
 * and loadImage sets the background from scanpet/PHOTOS_ plus that suffix, or from the template
 * folder, recording which in esTemplate. The seek bars and the colour picker change the paint and
 * store each value through AppConfig, so later sessions reuse it. OKButton renders the view and
 * writes it back under the same name and folder it was loaded from, then returns that name as the
 * "photo_file" result extra.
 */
package com.zalnerio.tools.customviews.freedrawview;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnerio.tools.customviews.colorpicker.ColorPickerDialogFragment;
import com.zalnerio.tools.customviews.slideup.SlideUp;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;

/**
 * Contiene lo necesario para el dibujado a mano alzada.
 * puede servir como referencia para entender como funciona.
 *
 */
public class FreeDrawActivity extends Activity implements View.OnClickListener,
		SeekBar.OnSeekBarChangeListener, PathRedoUndoCountChangeListener,
		FreeDrawView.DrawCreatorListener, PathDrawnListener, ColorPickerDialogFragment.ColorPickerDialogListener {

	/**
	 * Passed to the colour picker and checked in onColorSelected, so colours coming from other
	 * dialogs are ignored.
	 */
	private static final int COLOR_PICKER_DIALOG_ID = 101;
	/**
	 * The thickness bar runs from 0 to 29 and progress p gives a width of 1 + p, so progress 4
	 * gives 5.
	 */
	private static final int THICKNESS_MIN = 1;
	private static final int THICKNESS_MAX = 30;
	private static final int THICKNESS_STEP = 1;
	/**
	 * The alpha bar runs from 0 to 255 and progress maps straight to alpha, so progress 128 gives
	 * alpha 128.
	 */
	private static final int ALPHA_MIN = 0; 

	private static final int ALPHA_MAX = 255;
	private static final int ALPHA_STEP = 1;

	/**
	 * Set by loadImage when the photo was found only in the template folder; the save reads it so
	 * that the drawing goes back into the folder it came from.
	 */
	private boolean esTemplate;//indica si es una Plantilla
	/**
	 * Holds the "photo_file" extra, which is used as a folder suffix and not as a file name;
	 * OKButton declares a local variable with the same name.
	 */
	private String fileName;
	/**
	 * Holds the "photo_id" extra: the image file that is loaded and later overwritten.
	 */
	private String prevFile;
	private FreeDrawView mFreeDrawView;
	private ImageView mImgScreen;
	private ImageView mBtnUndo;
	private ImageView mBtnRedo;
	private ImageView mBtnRandomColor;
	private ImageView mBtnClearAll;
	private ImageView mSliderDownButton;
	/**
	 * These static listeners cast the clicked view's context to FreeDrawActivity, so they only
	 * work on views inflated with this activity as their context.
	 */
	private static final View.OnClickListener okButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((FreeDrawActivity)v.getContext()).OKButton();
		}
	};
	private static final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((FreeDrawActivity)v.getContext()).finishThis();
		}
	};
	private static final View.OnClickListener sliderUpButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((FreeDrawActivity)v.getContext()).slideUp();
		}
	};
	private static final View.OnClickListener sliderDownButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			((FreeDrawActivity)v.getContext()).slideDown();
		}
	};

	private FloatingActionButton mOkButton;
	private FloatingActionButton mCancelButton;
	private FloatingActionButton mSliderUpButton;
	private TextView mTxtRedoCount;
	private TextView mTxtUndoCount;
	private SeekBar mThicknessBar;
	private SeekBar mAlphaBar;
	private View mSideView;
	private SlideUp mSlideUp;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.freedraw_activity);
		// getActionBar returns null when the theme has no action bar; the catch keeps that from
		// stopping the screen.
		try {
			getActionBar().setTitle(getActionBarTitle());
			getActionBar().setIcon(getActionBarDrawable());
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		fileName = getIntent().getStringExtra("photo_file");
		prevFile = getIntent().getStringExtra("photo_id");
		mImgScreen = (ImageView) findViewById(R.id.img_screen);
		mTxtRedoCount = (TextView) findViewById(R.id.txt_redo_count);
		mTxtUndoCount = (TextView) findViewById(R.id.txt_undo_count);

		mFreeDrawView = (FreeDrawView) findViewById(R.id.free_draw_view);
		mFreeDrawView.setOnPathDrawnListener(this);
		mFreeDrawView.setPathRedoUndoCountChangeListener(this);
		//Coloca la imagen de Fondo
		esTemplate = false;
		// Must run after mFreeDrawView is found, and it sets esTemplate, which the save later
		// depends on.
		loadImage(mFreeDrawView, fileName, prevFile);

		mSideView = (View) findViewById(R.id.side_view);

		mBtnRandomColor = (ImageView) findViewById(R.id.btn_color);
		mBtnUndo = (ImageView) findViewById(R.id.btn_undo);
		mBtnRedo = (ImageView) findViewById(R.id.btn_redo);
		mBtnClearAll = (ImageView) findViewById(R.id.btn_clear_all);
		mThicknessBar = (SeekBar) findViewById(R.id.slider_thickness);
		mAlphaBar = (SeekBar) findViewById(R.id.slider_alpha);

		mBtnRandomColor.setOnClickListener(this);
		mBtnUndo.setOnClickListener(this);
		mBtnRedo.setOnClickListener(this);
		mBtnClearAll.setOnClickListener(this);

		//alpha bar
		mAlphaBar.setMax((ALPHA_MAX - ALPHA_MIN) / ALPHA_STEP);
		// A negative stored value leaves the view's own alpha in place; any other value is applied
		// to both the bar and the view.
		float transparency = AppConfig.getDrawingTransparency(this);
		try {
			if (transparency < 0) {
				mAlphaBar.setProgress(mFreeDrawView.getPaintAlpha());
			} else {
				mAlphaBar.setProgress((int)transparency);
				mFreeDrawView.setPaintAlpha((int)transparency);
			}
		} catch (Exception e) {
			mAlphaBar.setProgress(mFreeDrawView.getPaintAlpha());
		}
		// Syncs the bar with the alpha the view really holds. The listener is attached only after
		// this, so setting the starting progress does not write back to AppConfig.
		mAlphaBar.setProgress(mFreeDrawView.getPaintAlpha());
		mAlphaBar.setOnSeekBarChangeListener(this);
		mThicknessBar.setMax((THICKNESS_MAX - THICKNESS_MIN) / THICKNESS_STEP);
		float w = AppConfig.getDrawingWidth(this);
		try {
			if (w < 0) {
				mThicknessBar.setProgress((int) mFreeDrawView.getPaintWidth());
			} else {
				mThicknessBar.setProgress((int)w);
				mFreeDrawView.setPaintWidthDp((int)w);
			}
		} catch (Exception e) {
			mThicknessBar.setProgress((int) mFreeDrawView.getPaintWidth());
		}
		// Attached after the starting progress is set, for the same reason as the alpha bar.
		mThicknessBar.setOnSeekBarChangeListener(this);
		//background color
		mSideView.setBackgroundColor(Color.BLACK);

		int savedColor = AppConfig.getDrawingColor(this);
		//paint color
		mFreeDrawView.setPaintColor(savedColor);
		
		mOkButton = (FloatingActionButton) findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(okButtonListener);
		mCancelButton = (FloatingActionButton) findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(cancelButtonListener);
		mSliderUpButton = (FloatingActionButton) findViewById(R.id.slider_button);
		mSliderUpButton.setOnClickListener(sliderUpButtonListener);
		mSliderDownButton = (ImageView) findViewById(R.id.img_slidedown);
		mSliderDownButton.setOnClickListener(sliderDownButtonListener);
		
		// The tool panel starts hidden at the bottom; when it becomes GONE by any route, slideDown
		// brings the floating buttons back.
		mSlideUp = new SlideUp.Builder(mSideView)
				.withListeners(new SlideUp.Listener() {
					@Override
					public void onSlide(float percent) {
					}
					
					@Override
					public void onVisibilityChanged(int visibility) {
					  if (visibility == View.GONE) {
						  slideDown();
					  }
					  
					}
				  })
				  .withLoggingEnabled(true)
				  .withStartState(SlideUp.State.HIDDEN)
				  .withStartGravity(Gravity.BOTTOM)
				  .build();
		
	}

	/**
	 * Coloca como fondo de la vista la imagen indicada, corrigiendo su orientación EXIF.
	 * @param freeDrawView
	 * @param photoFile
	 * @param thumbPhoto
	 */
	protected void loadImage(final FreeDrawView freeDrawView, final String photoFile, final String thumbPhoto) {
		// Missing or blank extras, or storage that cannot be read, leave the default background
		// and esTemplate false.
		if ((photoFile == null) || (thumbPhoto == null)) {
			return;
		}
		if (photoFile.trim().equals("") || thumbPhoto.trim().equals("")) {
			return;
		}
		if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
			return;
		}
		
		try {
			String dirName = ""; 
			
			esTemplate = false;//La imagen no es una Plantilla
			dirName = "scanpet/PHOTOS_" + photoFile;
			// When template search is on and the photo is not in its own folder, the folder named
			// by AppConfig.getFichPlantilla is tried instead and esTemplate is set.
			if (AppConfig.getSearchPhotoInTemplate(getApplicationContext())) {
				if (!ExternalStoragePublicData.fileExists(dirName, thumbPhoto)) {//La imagen no existe en la carpeta SCANPET
					dirName = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(getApplicationContext());
					esTemplate = true;//La imagen es una Plantilla
			    }
			}
			if (ExternalStoragePublicData.fileExists(dirName, thumbPhoto)) {
				Bitmap bitmap = BitmapFactory.decodeFile(ExternalStoragePublicData.getFile(dirName, thumbPhoto).getAbsolutePath());
				ExifInterface exif = new ExifInterface(ExternalStoragePublicData.getFileName(dirName, thumbPhoto));//Extract EXIF
				// A missing tag reads as normal, and undefined is also treated as normal; mirrored
				// orientations are not in the switch and leave the image unrotated.
				int orientacion = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,	1);
				int orientationImagen = orientacion == ExifInterface.ORIENTATION_UNDEFINED ? 
						ExifInterface.ORIENTATION_NORMAL : orientacion;
				int rotation = 0;
				switch (orientationImagen) {
				case ExifInterface.ORIENTATION_ROTATE_90: {
					rotation = 90;
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_180: {
					rotation = 180;
					break;
				}
				case ExifInterface.ORIENTATION_ROTATE_270: {
					rotation = 270;
					break; 
				}
				}
				if (rotation != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(rotation);
				    // Rotating by 90 or 270 swaps the bitmap's width and height.
				    Bitmap myBitmap = Bitmap.createBitmap(bitmap,0,0,bitmap.getWidth(), bitmap.getHeight(),matrix, true);
				    bitmap = myBitmap;
				}
				
				// setBackground exists only from Jelly Bean on, so older devices keep their
				// default background.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					freeDrawView.setBackground(new BitmapDrawable(getResources(), bitmap));
				}
			} else {
				esTemplate = false;//La imagen no es una Plantilla
			}
		} catch (Exception e) {
			// A decoding or EXIF error is printed and leaves the background as it was.
			e.printStackTrace();
		}
	}

	public void finishThis() {
		finish();
	}
	
	/**
	 * Hides the three floating buttons while the panel is shown; slideDown reverses both steps.
	 */
	public void slideUp() {
	  mSlideUp.show();
	  mOkButton.setVisibility(View.GONE);
	  mCancelButton.setVisibility(View.GONE);
	  mSliderUpButton.setVisibility(View.GONE);
	}
	
	public void slideDown() {
	  mSlideUp.hide();
	  mOkButton.setVisibility(View.VISIBLE);
	  mCancelButton.setVisibility(View.VISIBLE);
	  mSliderUpButton.setVisibility(View.VISIBLE);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The home item goes through onBackPressed, so it closes an open preview first.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The colour is saved on each pick, so reading it back restores the paint after the
		// activity is recreated.
		int savedColor = AppConfig.getDrawingColor(this);
		mFreeDrawView.setPaintColor(savedColor);
	}

	@Override
	public void onClick(View v) {
		
		final int id = v.getId();
		// Each tool is matched by view id; only one branch runs per click.
		if (id == mBtnRandomColor.getId()) {
			changeColor();
		}
		if (id == mBtnUndo.getId()) {
			mFreeDrawView.undoLast();
		}
		if (id == mBtnRedo.getId()) {
			mFreeDrawView.redoLast();
		}
		if (id == mBtnClearAll.getId()) {
			// Undoes every path, then replaces the photo with a white bitmap the size of the view.
			// Bitmap.createBitmap throws if the view has not been laid out yet and has zero width
			// or height.
			mFreeDrawView.undoAll();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				Bitmap bitmap = Bitmap.createBitmap(mFreeDrawView.getWidth(), mFreeDrawView.getHeight(), Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(bitmap);
			    canvas.drawColor(Color.WHITE);
				BitmapDrawable background = new BitmapDrawable(getResources(), bitmap);
				mFreeDrawView.setBackground(background);
			}
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		// Any bar other than thickness is treated as alpha. Each change is stored in AppConfig at
		// once.
		if (seekBar.getId() == mThicknessBar.getId()) {
	        float paintWidth = (float) (THICKNESS_MIN + (progress * THICKNESS_STEP));
	 		mFreeDrawView.setPaintWidthDp(paintWidth);
	 		AppConfig.setDrawingWidth(this, paintWidth);
		} else {
			int paintAlpha = ALPHA_MIN + (progress * ALPHA_STEP);
	 		mFreeDrawView.setPaintAlpha(paintAlpha);
	 		AppConfig.setDrawingTransparency(this, paintAlpha);
		} 
	}

	@Override
	public void onStartTrackingTouch(SeekBar arg0) {}

	@Override
	public void onStopTrackingTouch(SeekBar arg0) {}

	@Override
	public void onBackPressed() {

 		// mImgScreen is shown only by onDrawCreated, so Back first closes that preview and brings
 		// back the drawing view and the panel, and only leaves when no preview is open.
 		if (mImgScreen.getVisibility() == View.VISIBLE) {
 			mImgScreen.setImageBitmap(null);//Vacia la imagen
			mImgScreen.setVisibility(View.GONE);
			mFreeDrawView.setVisibility(View.VISIBLE);
			mSideView.setVisibility(View.VISIBLE);
			getActionBar().setDisplayHomeAsUpEnabled(false);
 		} else {
 			super.onBackPressed();
 		}
	}

	@Override
	public void onUndoCountChanged(int undoCount) {
		// Shows the count as plain text.
		mTxtUndoCount.setText(String.valueOf(undoCount));
	}

	@Override
	public void onRedoCountChanged(int redoCount) {
		mTxtRedoCount.setText(String.valueOf(redoCount));
	}

	@Override
	public void onDrawCreated(Bitmap draw) {


		// Swaps the drawing view and the panel for a full preview of the rendered bitmap.
		mSideView.setVisibility(View.GONE);
		mFreeDrawView.setVisibility(View.GONE);
		mImgScreen.setVisibility(View.VISIBLE);
		mImgScreen.setImageBitmap(draw);
		
	}

	@Override
	public void onDrawCreationError() {
		Toast.makeText(FreeDrawActivity.this, "Error, cannot create bitmap", Toast.LENGTH_SHORT).show();
	}
	
    /** 
	 *  Cambia el color del Paint de la figura
	 */
	private void changeColor() {
		
		// Opens the picker on the stored colour; the choice comes back through onColorSelected.
		ColorPickerDialogFragment colorPickerDialog = ColorPickerDialogFragment.newInstance(
				COLOR_PICKER_DIALOG_ID, null, null, 
				AppConfig.getDrawingColor(this), false);
		colorPickerDialog.show(getFragmentManager(), "d");
	}

	@Override
	public void onDialogDismissed(int dialogId) {
	}

	@Override
	public void onColorSelected(int dialogId, int color) {
		// The chosen colour is both applied and stored, so onRestoreInstanceState and new sessions
		// use it.
		if (dialogId == COLOR_PICKER_DIALOG_ID) {
			mFreeDrawView.setPaintColor(color);
			AppConfig.setDrawingColor(this, color);
		}
	}

	@Override
	public void onNewPathDrawn() {
	}

	@Override
	public void onPathStart() {
	}
	
	public void OKButton() {
		
		// The drawing cache holds the view's rendering, the background photo included. The caller
		// always gets RESULT_OK, and a null "photo_file" extra marks a failed save.
		mFreeDrawView.buildDrawingCache();
		String fileName = grabarThumbBitmapAndDeleteOld(mFreeDrawView.getDrawingCache(), prevFile);
		Intent resultIntent = new Intent();
		resultIntent.putExtra("photo_file", fileName);
		setResult(RESULT_OK, resultIntent);
		finishThis();
	}

	/**
	 * Graba el Bitmap en la carpeta <tt>scanpet/PHOTOS_...</tt> con el nombre
	 * del archivo anterior, sobrescribiéndolo. Si no se indica el nombre del
	 * archivo anterior se genera uno nuevo a partir de la fecha y hora.
	 * 
	 * @param newBitmap
	 *            nuevo Bitmap.
	 * @param oldBitmapFileName
	 *            nombre del Bitmap anterior.
	 * @return nombre del Bitmap grabado, null si se produce algún error.
	 */
	private String grabarThumbBitmapAndDeleteOld(final Bitmap newBitmap, final String oldBitmapFileName) {
		String fileName;
		int errCodeStringId = R.string.error_nodirectory;
		// Without a previous name, a new one is built from "draw_", a yyyyMMdd_HHmmss timestamp
		// and ".png".
		if (oldBitmapFileName == null || oldBitmapFileName.trim().equals("")) {
			fileName = "draw_" + DateTools.now("yyyyMMdd_HHmmss") + ".png";
		} else {
			fileName = oldBitmapFileName;
		}
		if (ExternalStoragePublicData.isExternalStorageAvailable() && ExternalStoragePublicData.isExternalStorageReadOnly() == false) {
			// Uses the field this.fileName, not the local variable, so the folder matches the one
			// loadImage read from, or the template folder when esTemplate is set.
			String dirName = "scanpet/PHOTOS_" + this.fileName; 
	 		if (esTemplate)
				dirName = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(getApplicationContext());
			try {
				// If the folder cannot be created, the method shows the no-directory message and
				// returns null.
				ExternalStoragePublicData.createDirectory(dirName);
			} catch (Exception e) {
				toastErrorShort(errCodeStringId);
				return null;
			} 
			try {
				FileOutputStream fout = new FileOutputStream(ExternalStoragePublicData.getFileName(dirName, fileName));
				BufferedOutputStream bos = new BufferedOutputStream(fout);
				// PNG is lossless, so Android ignores the quality value of 50.
				newBitmap.compress(Bitmap.CompressFormat.PNG, 50, bos);
				bos.flush();
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
				errCodeStringId = R.string.error_saving_thumb_photo;
				toastErrorShort(errCodeStringId);
				// A failed write returns null after the toast, so the caller sees no name.
				fileName = null;
			}
		} else {
			errCodeStringId = R.string.error_saving_photo;
			toastErrorShort(errCodeStringId);
			fileName = null;
		}
		return fileName;

	}

	/**
	 * Falls back to a plain Toast if ToastTools throws, and swallows a failed string lookup, so
	 * the error path never throws.
	 */
	private void toastErrorShort(final int stringResId) {
		try {
			String msg = getResources().getString(stringResId);
			try {
				ToastTools.showErrorToastShort(this, msg);
			} catch (Exception e) {
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			// Nada
		}
	}

	/**
	 * Subclasses may override this to change the action bar icon, and the title just below.
	 */
	protected int getActionBarDrawable() {
		return R.drawable.ic_brush_dark;
	}

	protected int getActionBarTitle() {
		return R.string.db_type_draw;
	}	
	
}
