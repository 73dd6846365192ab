/*
 * Runs the camera preview and barcode decoding, then sends each result to a destination chosen by
 * the "action" intent extra. The code sends text over VNC (4), returns the barcode through
 * AppConfig.barcode to the caller (6), opens a test reader (3), or looks the code up in a
 * spreadsheet and opens MenuOptionActivity. onResume builds a new CameraManager. Once a surface
 * exists, initCamera opens the driver and creates the decoding handler, and onPause quits that
 * handler and closes the driver again. Flashlight, manual entry and help buttons sit in a bar that
 * also hosts the ad view. State is shared through static AppConfig fields such as
 * flashLightEnabled, barcode, excelCols and rowData.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.old_zxing_20.BarcodeFormat;
import com.google.old_zxing_20.Result;
import com.google.old_zxing_20.ResultMetadataType;
import com.google.old_zxing_20.ResultPoint;
import com.google.old_zxing_20.client.android.ViewfinderView;
import com.google.old_zxing_20.client.camera.CameraConfigurationManager;
import com.google.old_zxing_20.client.camera.CameraManager;
import com.google.old_zxing_20.client.result.ResultHandler;
import com.google.old_zxing_20.client.result.ResultHandlerFactory;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.vnc.VNCManager;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.zalnerio.xscanpet.gps.GPSTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * This activity opens the camera and does the actual scanning on a background
 * thread. It draws a viewfinder to help the user place the barcode correctly.
 */
public final class CaptureActivity_old_20 extends FinishOnInactivityActivity implements SurfaceHolder.Callback , VNCCallBack{
    
  private static final String PACKAGE_NAME = "com.zalnerio.xscanpet";

  /**
   * Log tag used when camera initialization or surface creation reports a problem.
   */
  private static final String TAG = CaptureActivity_old_20.class.getSimpleName();

  private static final String RETURN_CODE_PLACEHOLDER = "{CODE}";
  private static final String RETURN_URL_PARAM = "ret";

    public static final int HISTORY_REQUEST_CODE = 47820;

  private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;
  /**
   * Fallback delay for sendReplyMessage when the intent carries no RESULT_DISPLAY_DURATION_MS
   * extra.
   */
  private static final long DEFAULT_INTENT_RESULT_DURATION_MS = 1500L;

  /**
   * Only metadata entries of these four types are copied into the "barcode_metadata" extra by
   * handleDecodeInternally; other keys are skipped.
   */
  private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES =
      EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
                 ResultMetadataType.SUGGESTED_PRICE,
                 ResultMetadataType.ERROR_CORRECTION_LEVEL,
                 ResultMetadataType.POSSIBLE_COUNTRY);


  private CameraManager cameraManager;
  /**
   * Null whenever no decode session runs: reset in onResume, created in initCamera, quit and
   * cleared in onPause.
   */
  private CaptureActivityHandler_old_20 handler;
  /**
   * A result that arrived while handler was null; decodeOrStoreSavedBitmap posts it once a handler
   * exists.
   */
  private Result savedResultToShow;
  private ViewfinderView viewfinderView;

  /**
   * Set by surfaceCreated and cleared by surfaceDestroyed; onResume uses it to choose between
   * initializing the camera at once and waiting for the callback.
   */
  private boolean hasSurface;
  /**
   * Reset to null in each onResume and passed unchanged to the new CaptureActivityHandler_old_20.
   */
  private Collection<BarcodeFormat> decodeFormats;
  private ImageButton flash_button;

  private String characterSet;
  private InactivityTimer inactivityTimer;
  private BeepManager beepManager;


  ViewfinderView getViewfinderView() {
    return viewfinderView;
  }

  public Handler getHandler() {
    return handler;
  }

  public CameraManager getCameraManager() {
    return cameraManager;
  }

  private ImageButton key_button;
  private Result lastResult;
  private boolean copyToClipboard;
  private String versionName;
  private String sourceUrl;
  private String returnUrlTemplate;

    LocationManager locationManager = null;
    LocationListener gpsListener= null;

    private AdView mAdView  = null;
    private LinearLayout mLayoutAd = null;
    /**
     * Stays null when the action is 6 or 4, so no interstitial is prepared for those flows.
     */
    public InterstitialAd mInterstitialAd = null;

    @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
	  try {
		  // A negative stage shows the Ads end screen and calls finish(). finish() does not
		  // return, so the rest of onCreate still runs. A positive stage checks the daily licence
		  // unless the full app is set. Any exception here is ignored.
		  int live_stage = Ads.getLiveStage(this);
		  if (live_stage < 0) {
		  	Ads.ShowEndOfLiveActivity(this);
		  	finish();
		  }else if (live_stage > 0)
				if (AdsConfig.getFullApp(this) != true)
			  		AdsLicences.isTodayLicenceGranted(this);
      	}catch(Exception e){}

    // Keeps the display on while the preview runs, so the screen does not dim during a scan.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
    /* Take layuot capture.xml  para luego añadir un linear layout nuevo con el boton
     * como contenido encapsulado para mostrarlo mas centrado
     * */
    setContentView(R.layout.capture_old_20);
    
    hasSurface = false;
    inactivityTimer = new InactivityTimer(this);
    beepManager = new BeepManager(this);

    // The frame from the layout receives the button bar built below, which also becomes the ad
    // container.
    FrameLayout fl = (FrameLayout) this.findViewById(R.id.adlayout);
    
    LinearLayout btnBar = new LinearLayout(this);
    btnBar.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    btnBar.setLayoutParams(lp);
    
    // A 2dp padding value, converted to pixels, reused for the bar and both buttons.
    int tm = AppConfig.dp2pixels(2, this);
    btnBar.setPadding(tm,tm,tm,tm);
    
    // One layout-params object, 46x38dp and centered, is shared by the flashlight and keyboard
    // buttons.
    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(AppConfig.dp2pixels(46, this),AppConfig.dp2pixels(38, this));
    llp.gravity = Gravity.CENTER;
    
    flash_button = new ImageButton(this);
    flash_button.setImageResource(R.drawable.ic_flashlight);
    flash_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
    flash_button.setLayoutParams(llp);
    flash_button.setPadding(tm,tm,tm,tm);
    btnBar.addView(flash_button);
    
    flash_button.setOnClickListener( new View.OnClickListener(){
		@Override
		public void onClick(View v) {

			// The torch state lives in the static AppConfig.flashLightEnabled, so it survives this
			// activity. A setTorch failure, for example when no camera is open, is only printed,
			// and the flag and icon change anyway.
			if (AppConfig.flashLightEnabled) {
				AppConfig.flashLightEnabled = false;
				flash_button.setImageResource(R.drawable.ic_flashlight_off);
				try {
					new CameraConfigurationManager(v.getContext())
							.setTorch(cameraManager.camera, false);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				AppConfig.flashLightEnabled = true;
				flash_button.setImageResource(R.drawable.ic_flashlight);
				try {
					new CameraConfigurationManager(v.getContext())
						.setTorch(cameraManager.camera, true);
					} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	
    	}
    });

    ImageView iv = new ImageView(this);
    // A 10x10 pixel spacer with weight 0 that separates the two buttons.
    LinearLayout.LayoutParams llp2 = new LinearLayout.LayoutParams(10,10, 0);

    btnBar.addView(iv, llp2);
    
    key_button = new ImageButton(this);
    key_button.setImageResource(R.drawable.ic_keyboard);
    key_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
    key_button.setLayoutParams(llp);
    key_button.setPadding(tm,tm,tm,tm);
    btnBar.addView(key_button);
    
    key_button.setOnClickListener( new View.OnClickListener(){
		@Override
		public void onClick(final View _v) {
			final String sr = getResources().getString(R.string.scan_search_text);
			final String st = getResources().getString(R.string.scan_search_title);
			final String pb = getResources().getString(R.string.define_filter_button);
			final String nb = getResources().getString(R.string.email_button_cancel);

			// Typed text becomes a Result with no format, points or metadata. It is passed with a
			// null ResultHandler and null bitmap, which handleDecodeInternally treats as manual
			// entry.
			final EditText input = new EditText(_v.getContext());
			new AlertDialog.Builder(_v.getContext())
			.setTitle(st)
			.setMessage(sr)
			.setView(input)
			.setPositiveButton(pb, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	String value = input.getText().toString();
                	Result res = new Result(value,null,null,null);
                	handleDecodeInternally(CaptureActivity_old_20.this,res,null,null);
                }
            })
			.setNegativeButton(nb, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // Canceled.
                }
            })
            .show();

		}
    });

    
    Button btn = (Button) findViewById(R.id.help_button);
    btn.setOnClickListener( new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens the help screen for a result; if it returns result code 11, onActivityResult
			// finishes this activity as well.
			startActivityForResult(new Intent(getBaseContext(),CaptureFailsHelp.class),0);
		}
    });

    mLayoutAd = btnBar;
    try{
        Ads.initMobileAds(this);
        // Ad setup failures are printed and swallowed, so mAdView can stay null; later calls on it
        // are wrapped in try blocks.
        mAdView = Ads.showAds(this,mLayoutAd);
      }catch(Exception e){
    	  e.printStackTrace();
      }




      // Create the interstitial.
     int action = getIntent().getIntExtra("action",6);
      AppConfig.pendingRequestNewInterstitial = false;
      if (action != 6 && action != 4)  {
          mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
      }else
          mInterstitialAd = null;
    
    // The bar is attached only after both buttons and the ad view have been added to it.
    fl.addView(btnBar);
    
  }

  @Override
  public void onStart() {
	  super.onStart();
	  // GPS starts only when GPSTools reports it is needed and fine-location permission is held.
	  if (GPSTools.gpsNeeded(getApplication().getApplicationContext())) {
		   if (PermissionsHelper.isAccessFineLocationPermissionGranted(CaptureActivity_old_20.this)) {
		      GPSTools.gpsInit(getApplication().getApplicationContext());
		   }
	  }

  }
  
  @Override
  public void onStop() {
		// GPS is ended in onStop only when the permission is held, mirroring the start condition
		// in onStart.
		if (PermissionsHelper.isAccessFineLocationPermissionGranted(CaptureActivity_old_20.this))
			GPSTools.gpsEnd();
	  super.onStop();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    try {
    	mAdView.resume();
    } catch (Exception e) {e.printStackTrace();}

      int action = getIntent().getIntExtra("action",6);
      // The interstitial is rebuilt on every resume with the same action rule as onCreate.
      if (action != 6 && action != 4)  {
            mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
      }else
            mInterstitialAd = null;

    // When shown, the ad's close listener asks for a fresh interstitial. If that request throws,
    // pendingRequestNewInterstitial is set so the request can be retried elsewhere.
    if (Ads.canShowInsterticial(mInterstitialAd, this.getBaseContext())) {
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                try {
                    mInterstitialAd = Ads.requestNewInterstitial(getBaseContext(), mInterstitialAd);
                }catch(Exception e){
                    AppConfig.pendingRequestNewInterstitial = true;
                    e.printStackTrace();
                }

            }
        });
        try{
            Ads.intersticialWasShown(this.getBaseContext());
        }catch(Exception e){e.printStackTrace();}
        mInterstitialAd.show();
    }
    
    // A fresh CameraManager is needed each time because onPause closes the driver of the previous
    // one.
    cameraManager = new CameraManager(getApplication());

    viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
    viewfinderView.setCameraManager(cameraManager);

    // Clearing handler makes initCamera create a new decode session for this resume.
    handler = null;
    lastResult = null;
    
    SurfaceHolder surfaceHolder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
    if (hasSurface) {
      // The activity was paused but not stopped, so the surface still exists. Therefore
      // surfaceCreated() won't be called, so init the camera here.
      initCamera(surfaceHolder);
    } else {
      // Install the callback and wait for surfaceCreated() to init the camera.
      surfaceHolder.addCallback(this);
      // Push-buffer surfaces are required for camera preview on older Android versions.
      surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    beepManager.updatePrefs();
    inactivityTimer.onResume();

    copyToClipboard = false;

    decodeFormats = null;
    characterSet = null;

    // The icon follows the global flag, so it matches the torch state set by the flashlight
    // button.
    if (AppConfig.flashLightEnabled)
        	flash_button.setImageResource(R.drawable.ic_flashlight);
     else
       	flash_button.setImageResource(R.drawable.ic_flashlight_off);
}

  @Override
  protected void onPause() {
    // The decode handler is stopped before closeDriver, so decoding does not keep using a camera
    // that is being released.
    if (handler != null) {
      handler.quitSynchronously();
      handler = null;
    }
    inactivityTimer.onPause();
    cameraManager.closeDriver();
    // The callback is removed only when no surface exists; otherwise hasSurface keeps onResume
    // from waiting for surfaceCreated.
    if (!hasSurface) {
      SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      surfaceHolder.removeCallback(this);
    }
    try {
    	mAdView.pause();
    } catch (Exception e) {e.printStackTrace();}
    super.onPause();
  }

    @Override
    protected void onDestroy() {
        inactivityTimer.shutdown();
        GPSTools.gpsEnd();


        // Detaching the listener keeps onAdClosed from requesting a new ad after the activity is
        // gone.
        if (mInterstitialAd != null) {
            mInterstitialAd.setAdListener(null);
            mInterstitialAd = null;
            AppConfig.pendingRequestNewInterstitial = false;
        }
        try {
          mAdView.destroy();
          mAdView = null;
        } catch (Exception e) {e.printStackTrace();}
        super.onDestroy();
    }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
      // Result code 11 from any started activity, such as the help screen or MenuOptionActivity,
      // closes the scanner too.
      if (resultCode == 11) {
            finish();
        }
    super.onActivityResult(requestCode, resultCode, intent);
  }

  @Override
  public void surfaceCreated(SurfaceHolder holder) {
    // A null holder is only logged; initialization still proceeds and any failure is reported by
    // initCamera.
    if (holder == null) {
      Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
    }
    // The hasSurface guard keeps a repeated callback from opening the camera a second time.
    if (!hasSurface) {
      hasSurface = true;
      initCamera(holder);
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder holder) {
    hasSurface = false;
  }


  /**
   * With no handler, the result is kept for later. With a handler, a new result replaces any saved
   * one, and the pending result is posted as a decode_succeeded message and cleared. initCamera
   * passes nulls only to flush a saved result.
   */
  private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
    // Bitmap isn't used yet -- will be used soon
    if (handler == null) {
      savedResultToShow = result;
    } else {
      if (result != null) {
        savedResultToShow = result;
      }
      if (savedResultToShow != null) {
        Message message = Message.obtain(handler, R.id.decode_succeeded, savedResultToShow);
        handler.sendMessage(message);
      }
      savedResultToShow = null;
    }
  }

      /**
   * A valid barcode has been found, so give an indication of success and show the results.
   *
   * @param rawResult The contents of the barcode.
   * @param bitmap A greyscale bitmap visualization of what was scanned. The
   *     android result bitmap will be 1-bit black/white.
   */
  public void handleDecode(Result rawResult, Bitmap bitmap) {
    // Any decode resets the inactivity timer. A non-null bitmap marks a live camera scan, which
    // gets a beep and drawn result points, while a null bitmap skips both.
    inactivityTimer.onActivity();
    lastResult = rawResult;
    ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);

    boolean fromLiveScan = bitmap != null;
    if (fromLiveScan) {

      beepManager.playBeepSoundAndVibrate();
      drawResultPoints(bitmap, rawResult);
      handleDecodeInternally(this, rawResult, resultHandler, bitmap); 
    } else {
      handleDecodeInternally(this, rawResult, resultHandler, null); 
    }
  }

  /**
   * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
   *
   * @param barcode A bitmap of the captured image.
   * @param rawResult The decoded results which contains the points to draw.
   */
  private void drawResultPoints(Bitmap barcode, Result rawResult) {
    ResultPoint[] points = rawResult.getResultPoints();
    if (points != null && points.length > 0) {
      Canvas canvas = new Canvas(barcode);
      Paint paint = new Paint();
      paint.setColor(getResources().getColor(R.color.result_image_border));
      paint.setStrokeWidth(3.0f);
      paint.setStyle(Paint.Style.STROKE);
      // The border is inset 2 pixels on every side, so a 100x50 bitmap gets a rectangle from (2,2)
      // to (98,48).
      Rect border = new Rect(2, 2, barcode.getWidth() - 2, barcode.getHeight() - 2);
      canvas.drawRect(border, paint);
      
      paint.setColor(getResources().getColor(R.color.result_points));
      // Two points give one 4px line. Four points on UPC_A or EAN_13 give two lines, points 0-1
      // and 2-3. Any other count is drawn as 10px dots.
      if (points.length == 2) {
        paint.setStrokeWidth(4.0f);
        drawLine(canvas, paint, points[0], points[1]);
      } else if (points.length == 4 &&
                 (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                  rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
        // Hacky special case -- draw two lines, for the barcode and metadata
        drawLine(canvas, paint, points[0], points[1]);
        drawLine(canvas, paint, points[2], points[3]);
      } else {
        paint.setStrokeWidth(10.0f);
        for (ResultPoint point : points) {
          canvas.drawPoint(point.getX(), point.getY(), paint);
        }
      }
    }
  }

  private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b) {
    canvas.drawLine(a.getX(), a.getY(), b.getX(), b.getY(), paint);
  }

    private static void toastError(Activity a, int id) {
        String msg = a.getResources().getString(id);
        // The same toast is queued twice, so the message stays up for about two LONG durations.
        Toast.makeText(a,msg, Toast.LENGTH_LONG).show();
        Toast.makeText(a,msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Linear search of a string-array resource. For entries {"none","enter","tab"}, "tab" returns
     * 2; a value not in the array returns -1.
     */
    public static int getPosInArray(Activity a, String find_me, int id){
        String[] wf = a.getResources().getStringArray(id);
        int pos = 0;
        while (pos <wf.length){
          if (wf[pos].equals(find_me))
            return pos;
            pos++;
          }
         return -1;
    }

    @Override
    synchronized public void stopTasksAndRunNewSession()
    {  	
     try{
      // Dialog id 1 is shown; any exception from showDialog is ignored.
      showDialog(1);
     } catch(Exception e) {}
    }
    
    /**
     * Static so that manual entry can reach it with a null handler and bitmap. Each action returns
     * early, except that actions 3 and others fall through to build an intent for a spreadsheet
     * lookup or a test read.
     */
    public static void handleDecodeInternally(Activity activity, 
                                              Result result,
                                              ResultHandler resultHandler,
                                              Bitmap bitmap) {
        Context context = activity.getApplicationContext();
      	Intent intent = null;
    	int action = activity.getIntent().getIntExtra("action",1);

    	// Action 5 counts an ad tick and opens NullActivity without sending the code anywhere.
    	if (action == 5){
            Ads.incTicks(activity);
            String wf = AppConfig.getWifiSend(activity);
            getPosInArray(activity,wf,R.array.wifi_send_options);

            intent = new Intent(activity.getBaseContext(),NullActivity.class);
            activity.startActivity(intent);
            return;

        }
        if (action == 4){
            Ads.incTicks(activity);
            String wf = AppConfig.getWifiSend(activity);
            int pos = getPosInArray(activity,wf,R.array.wifi_send_options);

            try{
                // With a ResultHandler, the display contents go through BarcodePostProcessing;
                // manual entry sends the raw text.
                if (resultHandler == null)
                    VNCManager.sendString(result.getText());
                else
                    VNCManager.sendString(AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),result.getBarcodeFormat().toString()));
                // The option's position picks the suffix: 0 none, 1 ENTER, 2 TAB, 3 a space. A -1
                // from an unknown option sends nothing extra. Any send failure shows the no-wifi
                // toast, and NullActivity still opens.
                switch(pos){
                    case 0: break;
                    case 1: VNCManager.sendCharENTER();break;
                    case 2: VNCManager.sendCharTAB();break;
                    case 3 : VNCManager.sendString(" ");break;
                }
            } catch (Exception e) {
                toastError(activity,R.string.error_no_wifi_trans);
            }

            intent = new Intent(activity.getBaseContext(),NullActivity.class);
            activity.startActivity(intent);
            return;

        }
        if (action == 6){
            // Action 6 hands the code back through the static AppConfig.barcode and result code 1
            // instead of an intent extra.
            AppConfig.barcode = "";
            if (resultHandler == null)
                AppConfig.barcode =  result.getText();
            else
                AppConfig.barcode = AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),result.getBarcodeFormat().toString());

            activity.setResult(1);
            activity.finish();
            return;

        }

        String contents = null;
    	if (action == 3) {
        	intent = new Intent(activity.getBaseContext(),TestReadActivity.class);
    	}else {
        	ExcelHelper szBook = null;
        	try {
	        	// Additive mode reads the template workbook; otherwise the current workbook is
	        	// used, both resolved under "scanpet" in public external storage.
	        	if (AppConfig.getAdditiveMode(activity) != true)
	        		szBook = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile(
                            "scanpet",
                            AppConfig.getFichActual(activity)));
      	        else 
                    szBook = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile(
                            "scanpet",
                            AppConfig.getFichPlantilla(activity)));


                // When no barcode column is known, the column list is rebuilt from configuration
                // once and the lookup repeated; if there is still none, a toast is shown and
                // nothing opens.
                String col = getColBarCode(activity);
                if (col == null){
                    AppConfig.createExcelCols(activity);
                    col = getColBarCode(activity);
                }
                if (col == null) {
                    Activity a = activity;
                    toastError (a,R.string.error_nobarcode_defined);
                    return;
                }


                if (resultHandler == null)  {
                    try{
                        // For manual entry, post-processing gets an empty format, and if it
                        // throws, the raw typed text is used.
                        contents = AppConfig.BarcodePostProcessing(activity,result.getText(),"");
                    }catch(Exception e){
                        contents = result.getText();
                    }
                }else
                    contents = AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),result.getBarcodeFormat().toString());

                // The lookup is limited to the configured start and end rows. A non-negative row
                // means the code already exists, and its cells are loaded into AppConfig.rowData.
                int row = szBook.findCellUntilEmpty(contents,col,
                        new Integer(AppConfig.getFilaInicio(activity)),
                        new Integer(AppConfig.getFilaFin(activity)));


                if (row  >=0) {
                    intent = new Intent(activity.getBaseContext(),MenuOptionActivity.class);
                    intent.putExtra("menu_position",1004);  //existing barcode
                    intent.putExtra("excel_pos",row);
                    setColumnsValues(szBook,row,context);
                } else {
                    intent = new Intent(activity.getBaseContext(),MenuOptionActivity.class);
                    intent.putExtra("menu_position",1003);  //nuevo barcode
                }

	    	} catch (Exception e){
	    		e.printStackTrace();
                Activity a = activity;
                // Any workbook or lookup failure shows the open-failed toast and returns without
                // starting an activity.
                toastError (a,R.string.error_openexcelfailed);
	    		return;
	    	}
	  	    if (szBook != null)
	  	    		szBook.closeExcel();
    	}

        // The file extra is always the current workbook name, even when the lookup read the
        // template in additive mode.
        intent.putExtra("excel_file",AppConfig.getFichActual(activity.getApplicationContext()));
        intent.putExtra("excel_edit_mode", 0);
    	intent.putExtra("action",action);

    	if (resultHandler == null) {
    		intent.putExtra("barcode_format","");
    		intent.putExtra("barcode_type","");
    		// contents is still null on the action 3 path, so the raw result text is sent.
    		intent.putExtra("barcode_contents",contents==null?result.getText():contents);	
    	} else {
    		intent.putExtra("barcode_format", result.getBarcodeFormat().toString());
    		intent.putExtra("barcode_type", resultHandler.getType().toString());
    		intent.putExtra("barcode_contents",AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),result.getBarcodeFormat().toString()));
    	}
    	
    	// Selected values are joined with newlines and the trailing one removed: values A and B
    	// become "A\nB". With no selected entries the extra is empty, and with null metadata it is
    	// not set.
    	Map<ResultMetadataType,Object> metadata = result.getResultMetadata();
        if (metadata != null) {
        	StringBuilder metadataText = new StringBuilder(20);
          for (Map.Entry<ResultMetadataType,Object> entry : metadata.entrySet()) {
            if (DISPLAYABLE_METADATA_TYPES.contains(entry.getKey())) {
              metadataText.append(entry.getValue()).append('\n');
            }
          }
          if (metadataText.length() > 0) {
            metadataText.setLength(metadataText.length() - 1);
            intent.putExtra("barcode_metadata", metadataText.toString());
          } else
            intent.putExtra("barcode_metadata","");
        }
    	
     	// Request code 0; when the caller is this activity, a returned code 11 finishes it.
     	activity.startActivityForResult(intent,0);
        return;
      }

    /**
     * Returns the column of the first entry in AppConfig.excelCols whose data type equals the
     * barcode type string. It returns null when there is no match or any exception occurs, such as
     * a null column list.
     */
    public static String getColBarCode(Activity a) {
        try {
            int i =0;
            while (i < AppConfig.excelCols.size()){
                ColumnVO cv = AppConfig.excelCols.get(i);
                if (cv.getData_type().equals(a.getResources().getString(R.string.db_type_barcode)))
                    return cv.getExcel_col();
                i++;
            }

            return null;
        }catch(Exception ex){
            return null;
        }
    }

    /**
     * Replaces AppConfig.rowData with one cell value per configured column, in excelCols order. A
     * cell read failure propagates to the caller's catch.
     */
    public  static void setColumnsValues(ExcelHelper help,int row,Context context) throws Exception{
        AppConfig.rowData = new ArrayList<String>();
        for (int i = 0; i < AppConfig.excelCols.size();i++){
            String value = help.getCellValue(AppConfig.excelCols.get(i).getExcel_col(),row,context);
            AppConfig.rowData.add(value); //contenido valores de la fila leida y a almacenar
        }

        return;
    }

    /**
     * The delay comes from the intent or defaults to 1500 ms; zero or negative values post the
     * message at once.
     */
    private void sendReplyMessage(int id, Object arg) {
        Message message = Message.obtain(handler, id, arg);
        long delayMS = getIntent().getLongExtra("RESULT_DISPLAY_DURATION_MS", DEFAULT_INTENT_RESULT_DURATION_MS);
        if (delayMS > 0L) {
          handler.sendMessageDelayed(message, delayMS);
        } else {
          handler.sendMessage(message);
        } 
      }

      private void initCamera(SurfaceHolder surfaceHolder) {
        try {
          // openDriver can throw IOException. Both it and a RuntimeException from starting the
          // preview lead to the compatibility dialog instead of a crash.
          cameraManager.openDriver(surfaceHolder);
          // Creating the handler starts the preview, which can also throw a RuntimeException.
          if (handler == null) {
            handler = new CaptureActivityHandler_old_20(this, decodeFormats, characterSet, cameraManager);
          }
          // Posts any result stored while no handler existed.
          decodeOrStoreSavedBitmap(null, null);
        } catch (IOException ioe) {
          Log.w(TAG, ioe);
          displayFrameworkBugMessageAndExit();
        } catch (RuntimeException e) {
          Log.w(TAG, "Unexpected error initializing camera", e);
          displayFrameworkBugMessageAndExit();
        }
      }
     
      /**
       * The button opens PreferencesHeaders with SETTING_FRAGMENT 2; the scanner itself stays
       * open.
       */
      private void displayFrameworkBugMessageAndExit() {
          // Show the alert
    	    String title = getResources().getString(R.string.app_name);
    	    String message = getResources().getString(R.string.msg_camera_framework_bug);
    	    String accept = getResources().getString(R.string.config_compatibility);
    		new AlertDialog.Builder(this).setTitle(title).setMessage(message)
    		.setPositiveButton(accept, new DialogInterface.OnClickListener() {
    	    	public void onClick(DialogInterface dialog, int which) { 
   	    	      Intent intent = new Intent(getBaseContext(),PreferencesHeaders.class);
   	    		  intent.putExtra("SETTING_FRAGMENT",2);
   	    		  startActivity(intent);
    	          
    	    	} })
    	     .show();
    		 
      }    
      
      public void drawViewfinder() {
        // Delegates to the viewfinder so it redraws its overlay.
        viewfinderView.drawViewfinder();
      }     
      
      /**
       * Instance form of the static toastError; it resolves a string resource and queues it twice.
       */
      private void toastError(int id) {
        Activity a = this;
        String msg = getResources().getString(id);
        Toast.makeText(a,msg, Toast.LENGTH_LONG).show();
        Toast.makeText(a,msg, Toast.LENGTH_LONG).show();
      }

      /**
       * Variant for text that is already built, also queued twice.
       */
      private void toastError(String msg) {
          Activity a = this;
          Toast.makeText(a,msg, Toast.LENGTH_LONG).show();
          Toast.makeText(a,msg, Toast.LENGTH_LONG).show();
      }

}
