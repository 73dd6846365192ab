/*
 * Runs a camera barcode-scanning screen: it shows a live preview with a viewfinder, adds a row
 * with flashlight and manual-entry buttons and an ad banner, and opens the camera only once the
 * preview surface exists. Decoded results arrive in handleDecode, and typed text from the
 * manual-entry dialog goes straight to handleDecodeInternally, so both inputs share one static
 * dispatcher. That dispatcher reads the integer "action" extra of the launching intent and either
 * sends the text through VNCManager, hands it back through AppConfig.barcode, or looks it up in a
 * spreadsheet and opens MenuOptionActivity. onResume builds the CameraManager and clears the
 * handler, initCamera creates the handler, and onPause tears both down; hasSurface decides which
 * of onResume or surfaceCreated opens the camera. Much state is shared through static AppConfig
 * fields such as flashLightEnabled, excelCols, rowData and barcode.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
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
import com.google.old_zxing_20.client.camera.CameraConfigurationManager;
import com.google.old_zxing_22.BarcodeFormat;
import com.google.old_zxing_22.DecodeHintType;
import com.google.old_zxing_22.Result;
import com.google.old_zxing_22.ResultMetadataType;
import com.google.old_zxing_22.ResultPoint;
import com.google.old_zxing_22.client.android.ViewfinderView;
import com.google.old_zxing_22.client.android.camera.CameraManager;
import com.google.old_zxing_22.client.android.result.ResultHandler;
import com.google.old_zxing_22.client.android.result.ResultHandlerFactory;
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
 * thread. It draws a viewfinder to help the user place the barcode correctly,
 * and then passes on the results when a scan is successful.
 */
public final class CaptureActivity_old_22 extends FinishOnInactivityActivity implements SurfaceHolder.Callback {

    private static final String TAG = CaptureActivity_old_22.class.getSimpleName();

	public static final int HISTORY_REQUEST_CODE = 0x0000Bacc;

	/** layout holding the buttons and the ad banner **/
	private LinearLayout mLayoutAd = null;
	/**
	 * Banner returned by Ads.showAds; the resume, pause and destroy calls on it are wrapped in try
	 * blocks, so a null banner after failed ad setup is tolerated.
	 */
	private AdView mAdView = null;
    /**
     * Stays null when the "action" extra is 6 or 4, and 6 is the default when the extra is absent.
     */
    public InterstitialAd mInterstitialAd = null;

    private static final String PACKAGE_NAME = "com.zalnerio.xscanpet";
    private static final long BULK_MODE_SCAN_DELAY_MS = 1000L;
    private static final long DEFAULT_INTENT_RESULT_DURATION_MS = 1500L;

    /**
     * Only metadata entries of these types are copied into the "barcode_metadata" extra built by
     * handleDecodeInternally.
     */
    private static final Set<ResultMetadataType> DISPLAYABLE_METADATA_TYPES =
        EnumSet.of(ResultMetadataType.ISSUE_NUMBER,
                   ResultMetadataType.SUGGESTED_PRICE,
                   ResultMetadataType.ERROR_CORRECTION_LEVEL,
                   ResultMetadataType.POSSIBLE_COUNTRY);
    
    /**
     * Rebuilt on every onResume because onPause closes its driver; the same instance is shared
     * with the viewfinder and the decode handler.
     */
    private CameraManager cameraManager;
    /**
     * Null while paused and until initCamera runs; while it is null, decodeOrStoreSavedBitmap
     * keeps results instead of posting them.
     */
    private CaptureActivityHandler_old_22 handler;
    private Result savedResultToShow;
    private ViewfinderView viewfinderView;
    /**
     * True between surfaceCreated and surfaceDestroyed; onResume uses it to open the camera at
     * once or wait for the surface callback.
     */
    private boolean hasSurface;
    /**
     * decodeFormats and characterSet are reset to null on each resume and decodeHints is never
     * assigned here, so the handler is built with nulls for all three.
     */
    private Collection<BarcodeFormat> decodeFormats;
    private Map<DecodeHintType,?> decodeHints;
    private String characterSet;
    private InactivityTimer inactivityTimer;
    private BeepManager beepManager;

    
    private boolean copyToClipboard;


    /**
     * Set by handleDecode and cleared on each resume.
     */
    private Result lastResult;
   

    private String sourceUrl;

    ViewfinderView getViewfinderView() {
      return viewfinderView;
    }

    public Handler getHandler() {
      return handler;
    }

    public CameraManager getCameraManager() {
      return cameraManager;
    }

    @Override
    public void onCreate(Bundle icicle) {
      super.onCreate(icicle);
    	
    	try
    	{
    		
    		// A negative stage shows the end-of-life screen and calls finish(), but the rest of
    		// onCreate still runs because finish() only schedules the close. A positive stage
    		// checks today's licence unless the full-app flag is set; any exception from these
    		// checks is ignored.
    		int LiveStage=Ads.getLiveStage(this) ;
    		
    		if (( LiveStage <0 ))
    		{
    			Ads.ShowEndOfLiveActivity(this);
    			this.finish();
    		}
    		if (( LiveStage >0 ))
    		{
    			boolean cautiousAds = AdsConfig.getFullApp(this);
    			
    			if (( !cautiousAds ))
    			{
	    				AdsLicences.isTodayLicenceGranted(this);
    			}
    		}
    		
    	}
    	catch (Exception rte) {}
    	
    	
      Window window = getWindow();
      // Keeps the display awake while the scanner is in the foreground.
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

      setContentView(R.layout.capture_old_22);
      
      // The preview surface does not exist yet; surfaceCreated sets this flag later.
      hasSurface = false;
      inactivityTimer = new InactivityTimer(this);
      beepManager = new BeepManager(this);

		// The button row is built in code and only added to the adlayout frame at the end of
		// onCreate, after the banner has been placed into the same row.
		FrameLayout layout_MainMenu = (FrameLayout) findViewById(R.id.adlayout);      
		LinearLayout ll = new LinearLayout (this); 
		ll.setOrientation(LinearLayout.HORIZONTAL);
		ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

		int padding_in_dp = 2;
		int padding_in_px = AppConfig.dp2pixels(padding_in_dp, this);
		ll.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
 
		// Both buttons share one 46x38 dp, centered layout object.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(AppConfig.dp2pixels(46,this), AppConfig.dp2pixels(38,this));
		params.gravity = Gravity.CENTER;

		flash_button = new ImageButton (this);
		flash_button.setImageResource(R.drawable.ic_flashlight);
		flash_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		flash_button.setLayoutParams(params);
		flash_button.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
		ll.addView(flash_button);

		// Toggles the static AppConfig.flashLightEnabled, swaps the icon and applies the torch to
		// the open camera; the flag outlives this activity, which is why onResume resyncs the icon
		// from it. Failures, such as the camera not being open, are only printed.
		flash_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (AppConfig.flashLightEnabled) {
					AppConfig.flashLightEnabled = false;
					flash_button.setImageResource(R.drawable.ic_flashlight_off);
					
					   try	        		
					   {
					      CameraConfigurationManager ccm=new CameraConfigurationManager(v.getContext());
					      
					      ccm.setTorch(cameraManager.camera, AppConfig.flashLightEnabled);
					   }
					   catch(Exception e)
					   {
						   e.printStackTrace();
					   }
					   
				} else {
					AppConfig.flashLightEnabled = true;
					flash_button.setImageResource(R.drawable.ic_flashlight);
					
					   try	        		
					   {
					      CameraConfigurationManager ccm=new CameraConfigurationManager(v.getContext());
					      ccm.setTorch(cameraManager.camera, AppConfig.flashLightEnabled);
					   }
					   catch(Exception e)
					   {
						   e.printStackTrace();
					   }
				}
			}
		});

		// 10x10 px spacer with weight 0 that separates the flashlight and keyboard buttons.
		ImageView testlayout = new ImageView (this); 
		ll.addView(testlayout, new LinearLayout.LayoutParams(10, 10,0));
		
		key_button = new ImageButton (this);
		key_button.setImageResource(R.drawable.ic_keyboard);
		key_button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
		key_button.setLayoutParams(params);
		key_button.setPadding(padding_in_px, padding_in_px, padding_in_px, padding_in_px);
		ll.addView(key_button);
		
		// Opens a text-entry dialog so a code can be typed when scanning fails.
		key_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				
				String MessageText=getResources().getString(R.string.scan_search_text);
		   	    String Title=getResources().getString(R.string.scan_search_title);
		   	    String PosButText=getResources().getString(R.string.define_filter_button);
		   	    String NegButText=getResources().getString(R.string.email_button_cancel);
			   	 	            
		            
				   final EditText input = new EditText(v.getContext());
				   
	               AlertDialog.Builder eddialog=new AlertDialog.Builder(v.getContext())
	               .setTitle(Title)
	               .setMessage(MessageText)
	               .setView(input)
	               .setPositiveButton(PosButText, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                       String value = input.getText().toString();
	                       
	                       // The typed text becomes a Result with no raw bytes, points or format,
	                       // and a null ResultHandler is passed, so the dispatcher uses the raw
	                       // text and leaves the format and type extras empty.
	                       Result r=new Result(value,null, null, null);
	                       handleDecodeInternally(CaptureActivity_old_22.this, r, null, null);
	                   }
	               }).setNegativeButton(NegButText, new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int whichButton) {
	                       // Canceled.
	                   }
	               });
	               
	               
	               eddialog.show();
			   
				
			}
		});
		
		// Opens the help screen for a result; if it returns result code 11, onActivityResult
		// closes the scanner.
		Button help_button = (Button)findViewById(R.id.help_button);

		help_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent intent;
				intent = new Intent(getBaseContext(),CaptureFailsHelp.class);
				startActivityForResult(intent, 0);
			}
		});

		// The banner is placed into the same horizontal row as the two buttons.
		mLayoutAd = ll;
		try
		{
				Ads.initMobileAds(this);
				mAdView=Ads.showAds(this,mLayoutAd);
		}
		catch (Exception aex)
		{
			aex.printStackTrace();
		}

	    /************************************************************
	     *  Interstitial Stocker
	     */
		 AppConfig.pendingRequestNewInterstitial=false;
		 // Default 6 when the extra is missing, which together with 4 suppresses the interstitial.
		 int action= getIntent().getIntExtra("action", 6);

	     
		 if ((action==6) || (action==4))
		 {
			 mInterstitialAd=null;
		 }
		 else
		 {
			 
			mInterstitialAd=Ads.createIntersticial(this,  mInterstitialAd ) ;
		 }
		/************************************************************
		 *  Fin Interstitial
		 */
		 
		 
	      layout_MainMenu.addView(ll);
	      
	      		
	}
    
    
	  @Override
	  public void onStart() {
		  super.onStart();
		  // GPS starts only when the app needs it and fine location is granted; onStop ends it
		  // under the same permission check.
		  if (GPSTools.gpsNeeded(getApplication().getApplicationContext()))
		  {
			if (PermissionsHelper.isAccessFineLocationPermissionGranted(this))
		    GPSTools.gpsInit(getApplication().getApplicationContext()); 
		  }
	  }
	  
	  

		@Override
		public void onStop() {

			if (PermissionsHelper.isAccessFineLocationPermissionGranted(this))
				GPSTools.gpsEnd();
			
			super.onStop();
	 }
   @Override
    protected void onResume() {
	  
      super.onResume();
      // The banner may be null if ad setup failed, so any exception is ignored.
      try {mAdView.resume();} catch (Exception e) {}

      // Recomputed on each resume with the same rule as onCreate, so an interstitial object is
      // created or replaced every time the screen returns.
      int action= getIntent().getIntExtra("action", 6);
      
      
	     if ((action==6) || (action==4))
		 {
			 mInterstitialAd=null;
		 }
		 else
		 {
			 
			 mInterstitialAd=Ads.createIntersticial(this,  mInterstitialAd ) ;
		 }
      
      
      
		// When an interstitial may be shown, a close listener requests the next one; if that
		// request throws, AppConfig.pendingRequestNewInterstitial records the failure.
		if ( (Ads.canShowInsterticial(mInterstitialAd, getBaseContext())) )
		{
			mInterstitialAd.setAdListener(new AdListener()
			{
				  @Override
				  public void onAdClosed() {

	                 try
	                 {
	                    super.onAdClosed();
	    				mInterstitialAd = Ads.requestNewInterstitial(getBaseContext(), mInterstitialAd);
	                 }
	                 catch (Exception rte)
	 				 {
	 					 	AppConfig.pendingRequestNewInterstitial=true;
	 						rte.printStackTrace();
	 				 }
				  }

					
			}
			);
			
           try
           {
			 // The showing is recorded before show() is called, and a failure while recording does
			 // not stop the ad.
			 Ads.intersticialWasShown(getBaseContext());
           }
           catch (Exception e)
           {
        	   e.printStackTrace();
           }
           mInterstitialAd.show();
		}

      
      // A fresh manager is needed because onPause closed the previous driver.
      cameraManager = new CameraManager(getApplication());

      viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
      viewfinderView.setCameraManager(cameraManager);

      // Clearing the handler makes initCamera build a new one for this resume.
      handler = null;
      lastResult = null;

      SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
      SurfaceHolder surfaceHolder = surfaceView.getHolder();
      if (hasSurface) {
        // The activity was paused but not stopped, so the surface still exists. Therefore
        // surfaceCreated() won't be called, so init the camera here.
        initCamera(surfaceHolder);
      } else {
        // Install the callback and wait for surfaceCreated() to init the camera.
        surfaceHolder.addCallback(this);
        // Push-buffer surfaces are required for camera preview on older Android releases.
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
      }

      beepManager.updatePrefs();

      inactivityTimer.onResume();

      getIntent();

      copyToClipboard = false;

      decodeFormats = null;
      characterSet = null;

      // Matches the icon to the static torch flag, which an earlier toggle may have changed.
      if (AppConfig.flashLightEnabled)
      {
    	  flash_button.setImageResource(R.drawable.ic_flashlight);
      }
      else
      {
    	  flash_button.setImageResource(R.drawable.ic_flashlight_off);
      }
    }

    private ImageButton flash_button;
    private ImageButton key_button;

    @Override
    protected void onPause() {
      // The decode handler is stopped and dropped before the camera driver is closed.
      if (handler != null) {
        handler.quitSynchronously();
        handler = null;
      }
      inactivityTimer.onPause();
      cameraManager.closeDriver();
      // Without a surface the callback is still registered; removing it keeps a late
      // surfaceCreated from opening the camera while paused.
      if (!hasSurface) {
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.preview_view);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        surfaceHolder.removeCallback(this);
      }
	  
	  try {mAdView.pause();} catch (Exception err1) {}

      super.onPause();
    }

    @Override
    protected void onDestroy() {
      inactivityTimer.shutdown();
	  
   	// Detaches the interstitial listener and clears the pending-request flag so no ad callback
   	// refers to this destroyed activity.
   	if(mInterstitialAd != null) {
			mInterstitialAd.setAdListener(null);
			mInterstitialAd = null;
			AppConfig.pendingRequestNewInterstitial=false;
	   }
	  
	  try { mAdView.destroy(); mAdView=null; } catch (Exception erro2) {}

      super.onDestroy();
    }

   	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
   		// Result code 11 from any activity started here, including the help screen and the result
   		// screens, closes the scanner.
   		if (resultCode==11)
   			finish();
   		super.onActivityResult(requestCode, resultCode, intent);
    }
 
    /**
     * The bitmap is ignored. Without a handler the result is stored, and a null result clears any
     * stored one. With a handler, a non-null result replaces the stored one, and whatever is
     * stored is posted as decode_succeeded and then cleared. initCamera calls this with nulls to
     * deliver a result saved before the handler existed.
     */
    private void decodeOrStoreSavedBitmap(Bitmap bitmap, Result result) {
      // The bitmap is not used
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

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
      // Only logs a null holder; initCamera then throws IllegalStateException for it.
      if (holder == null) {
        Log.e(TAG, "*** WARNING *** surfaceCreated() gave us a null surface!");
      }
      if (!hasSurface) {
        // Guards against a second callback opening the camera twice.
        hasSurface = true;
        initCamera(holder);
      }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
      // The next onResume will wait for surfaceCreated again.
      hasSurface = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * A valid barcode has been found, so give an indication of success and show the results.
     * 
     * @param rawResult The contents of the barcode.
     * @param scaleFactor amount by which thumbnail was scaled
     * @param barcode   A greyscale bitmap of the camera data which was decoded.
     */
    public void handleDecode(Result rawResult, Bitmap barcode, float scaleFactor) 
    {  
      // Restarts the inactivity timer, keeps the result and builds a ResultHandler. Only when a
      // thumbnail bitmap is supplied does it beep and draw the result points onto it before
      // dispatching.
      inactivityTimer.onActivity();
      lastResult = rawResult;
      ResultHandler resultHandler;
      resultHandler = ResultHandlerFactory.makeResultHandler(this, rawResult);
      if (barcode == null) {
          handleDecodeInternally(CaptureActivity_old_22.this, rawResult, resultHandler, null);
      } else {
        beepManager.playBeepSoundAndVibrate();
        drawResultPoints(barcode, scaleFactor, rawResult);
        handleDecodeInternally(CaptureActivity_old_22.this, rawResult, resultHandler, barcode);
      }

	  
    }

    /**
     * Superimpose a line for 1D or dots for 2D to highlight the key features of the barcode.
     *
     * @param barcode A bitmap of the captured image.
     * @param scaleFactor amount by which thumbnail was scaled
     * @param rawResult The decoded results which contains the points to draw.
     */
    private void drawResultPoints(Bitmap barcode, float scaleFactor, Result rawResult) {
      // Points are in full-frame coordinates and are multiplied by scaleFactor to land on the
      // thumbnail; for example, a point at (200, 100) with scale 0.5 is drawn at (100, 50). Two
      // points give one 4 px line, four points on UPC-A or EAN-13 give two lines with the default
      // stroke, and anything else gives 10 px dots. The bitmap is drawn on in place, so it must be
      // mutable.
      ResultPoint[] points = rawResult.getResultPoints();
      if (points != null && points.length > 0) {
        Canvas canvas = new Canvas(barcode);
        Paint paint = new Paint();
        paint.setColor(getResources().getColor(R.color.result_points));
        if (points.length == 2) {
          paint.setStrokeWidth(4.0f);
          drawLine(canvas, paint, points[0], points[1], scaleFactor);
        } else if (points.length == 4 &&
                   (rawResult.getBarcodeFormat() == BarcodeFormat.UPC_A ||
                    rawResult.getBarcodeFormat() == BarcodeFormat.EAN_13)) {
          // Hacky special case -- draw two lines, for the barcode and metadata
          drawLine(canvas, paint, points[0], points[1], scaleFactor);
          drawLine(canvas, paint, points[2], points[3], scaleFactor);
        } else {
          paint.setStrokeWidth(10.0f);
          for (ResultPoint point : points) {
            canvas.drawPoint(scaleFactor * point.getX(), scaleFactor * point.getY(), paint);
          }
        }
      }
    }

    private static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scaleFactor) {
      // Either point may be null, in which case no line is drawn.
      if (a != null && b != null) {
        canvas.drawLine(scaleFactor * a.getX(), 
                        scaleFactor * a.getY(), 
                        scaleFactor * b.getX(), 
                        scaleFactor * b.getY(), 
                        paint);
      }
    }

    /**
     * Looks up the string resource and queues the same long toast twice, using the given activity
     * as context.
     */
    private static void toastError(Activity activity,int error_id)
    {
    	String errorString=activity.getResources().getString( error_id );
	 	Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
	 	Toast.makeText(activity, errorString, Toast.LENGTH_LONG).show();
    }
	
	
	/**
	 * Linear search of a string-array resource for an exact, case-sensitive match; returns the
	 * first index or -1. For example, an array {"a","b"} searched for "b" gives 1.
	 */
	public static int getPosInArray(Activity activity,String item,int arr)
	{
		String[] colItems=activity.getResources().getStringArray(arr);
		int len=colItems.length;
		
		for (int i=0;i<len;i++)
		{
			if (colItems[i].equals(item))
				return i;
		}
		return -1;
	}

    /**
     * Requests managed dialog id 1; any exception is ignored.
     */
    public synchronized void stopTasksAndRunNewSession() {
        try
        {
        	showDialog(1);
        }
        catch (Exception e) {}
    }

    /**
     * Static so that both manual entry and camera decoding can use it with any activity.
     */
    public static void  handleDecodeInternally(Activity activity, Result rawResult, ResultHandler resultHandler, Bitmap barcode) {
    	
      Context context=activity.getApplicationContext();
      
      String wifi_send_str;
    
      Intent intent;
      
      // Here the default is 1 rather than 6, so a missing extra leads to the spreadsheet lookup
      // path.
      int menu_action=activity.getIntent().getIntExtra("action", 1);
      
     

      // Action 5 counts a tick, reads the send setting and opens NullActivity without sending the
      // text.
      if (menu_action==5)
      {
    	  
    		Ads.incTicks(activity);
    	  
    	  wifi_send_str= AppConfig.getWifiSend(activity);
    	  
    	  getPosInArray(activity,wifi_send_str,R.array.wifi_send_options);
			 
    	  intent = new Intent(activity.getBaseContext(),NullActivity.class);
    		 
		  activity.startActivity(intent);
			 
     	 return;
      }
      
      
      // Action 4 sends the text, post-processed when a ResultHandler exists, and then a suffix
      // chosen by the position of the send setting in wifi_send_options: 1 sends ENTER, 2 sends
      // TAB, 3 sends a space, and 0 or -1 sends nothing. A send failure shows a toast, but
      // NullActivity still opens.
      if (menu_action==4)
      {
    	  
    		Ads.incTicks(activity);
    	  
    	  wifi_send_str= AppConfig.getWifiSend(activity);

    	  int wifi_send_pos=getPosInArray(activity,wifi_send_str,R.array.wifi_send_options);

    	 try
    	 {
    	    if (resultHandler==null)
    		{
    	    	VNCManager.sendString(rawResult.getText());
		 	}
			 else
			 {
				 VNCManager.sendString(  AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),rawResult.getBarcodeFormat().toString())  );
			  }
    	    
            if (wifi_send_pos==1)
           	 VNCManager.sendCharENTER();
             
            if (wifi_send_pos==2)
           	 VNCManager.sendCharTAB();
             
            if (wifi_send_pos==3)
           	 VNCManager.sendString(" ");
            
    	 }
    	 catch (Exception e)
    	 {
    		 toastError(activity,R.string.error_no_wifi_trans);
    	 }
			 
    	  intent = new Intent(activity.getBaseContext(),NullActivity.class);
    		 
		  activity.startActivity(intent);
			 
     	 return;
		 
		 
      }
      
      // Action 6 returns the code through the static AppConfig.barcode with result code 1 and
      // closes the scanner. The field is cleared first, so it stays empty if post-processing
      // throws.
      if (menu_action==6)
      {
    	  AppConfig.barcode="";
    	  if (resultHandler==null)
 		 {
    		  AppConfig.barcode=rawResult.getText();
    	 }
 		 else
 		 {
 			 AppConfig.barcode=AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),rawResult.getBarcodeFormat().toString());
 		  }
  		  
    		activity.setResult(1);
    		
    		activity.finish();
    		
    		return ;
    	  
      }

      
      // Action 3 goes to TestReadActivity without opening any spreadsheet; every other action
      // searches the spreadsheet.
      if (menu_action==3)
      {
		     intent = new Intent(activity.getBaseContext(),TestReadActivity.class);
      }
      else
      {
    	  ExcelHelper excelHelper=null;
		  int found_line=-1;
    	  
    	  try
    	  {

    	  // In additive mode the template file is searched, otherwise the current file, both from
    	  // the "scanpet" public storage folder; the excel_file extra added later always names the
    	  // current file.
    	  if (!AppConfig.getAdditiveMode(activity))
    	  {
	          ExcelFactory excelFactory=new ExcelFactory();
	          excelHelper=excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", AppConfig.getFichActual(activity)));
    	  }
    	  else
    	  {
    		  ExcelFactory excelFactory=new ExcelFactory();
	          excelHelper=excelFactory.createExcelHelper(ExternalStoragePublicData.getFile("scanpet", AppConfig.getFichPlantilla(activity)));
    	  }
          
          
          // If no barcode column is configured, the columns are rebuilt once and looked up again;
          // if there is still none, an error toast is shown and no screen is opened.
          String barcode_col=getColBarCode(activity);
          
          if (barcode_col==null)
          {
        	  AppConfig.createExcelCols(activity);
        	  barcode_col=getColBarCode(activity);
          }
          
          if (barcode_col==null)
          {
        	  toastError(activity,R.string.error_nobarcode_defined);
        	  return;
          }
          
          String barcode;
         
		 
		 if (resultHandler==null)
		 {
			 barcode=rawResult.getText();
		 }
		 else
		 {
			 barcode=AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),rawResult.getBarcodeFormat().toString());
		  }
	      
          // Searches the barcode column between the configured start and end rows; a negative
          // return means the code was not found.
          found_line=excelHelper.findCellUntilEmpty(barcode, barcode_col, new Integer(AppConfig.getFilaInicio(activity)) , new Integer(AppConfig.getFilaFin(activity))    ) ;
    	  } 
    	  catch (Exception e)
    	  {
    		  e.printStackTrace();
    		  toastError(activity,R.string.error_openexcelfailed);
    		  return;
          }          
          
          // Not found opens MenuOptionActivity with menu_position 1003. Found uses 1004, passes
          // the row in excel_pos and first loads that row's cells into AppConfig.rowData.
          if (found_line<0)
          {
	          intent = new Intent(activity.getBaseContext(),MenuOptionActivity.class);
	          intent.putExtra("menu_position", 1003);
          }
          else
          {
        	  
  	          intent = new Intent(activity.getBaseContext(),MenuOptionActivity.class);
  	          intent.putExtra("menu_position", 1004);
  	          intent.putExtra("excel_pos", found_line);
  	          
  	       try
  	       {
  	          setColumnsValues(excelHelper,found_line,context);
  	       }
  	       catch (Exception e)
  	       {
  	    	  e.printStackTrace();
  	    	  toastError(activity,R.string.error_openexcelfailed);
  	    	  return;
  	       }
         	 
          }
          excelHelper.closeExcel();

          
      }
      
     // Extras common to every path that reaches this point; edit mode is always 0.
     intent.putExtra("excel_file", AppConfig.getFichActual(activity.getApplicationContext()));
     intent.putExtra("excel_edit_mode", 0);
     intent.putExtra("action", menu_action);
     
      // Without a ResultHandler, which is the manual-entry case, the format and type are empty and
      // the raw text is sent unchanged.
      if (resultHandler==null)
	 {
    	  intent.putExtra("barcode_format", "");
    	  intent.putExtra("barcode_type", "");
    	  intent.putExtra("barcode_contents", rawResult.getText());
	 }
	 else
	 {
        intent.putExtra("barcode_format", rawResult.getBarcodeFormat().toString());
        intent.putExtra("barcode_type", resultHandler.getType().toString());
        intent.putExtra("barcode_contents",AppConfig.BarcodePostProcessing(activity,resultHandler.getDisplayContents().toString(),rawResult.getBarcodeFormat().toString()));
	  }
      
      // Only displayable metadata values are joined with newlines and the trailing newline is
      // removed; for example, the values 12 and US give "12\nUS". When the map is null, no
      // metadata extra is added.
      Map<ResultMetadataType,Object> metadata = rawResult.getResultMetadata();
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
        }
        else
        {
        	intent.putExtra("barcode_metadata", "");
        }
      }
      
       // Started for a result so that a returning result code of 11 can close the scanner through
       // onActivityResult.
       activity.startActivityForResult(intent, 0);
    }


	
	public static String getColBarCode(Activity activity)
	{
		// Returns the spreadsheet column of the first configured column whose data type equals the
		// barcode type string, or null when there is none or any exception occurs, for example
		// while the column list is null.
		String colBarcode=null;
		ColumnVO tempColVO;
		try
		{
			
			for (int i=0;i<AppConfig.excelCols.size();i++)
			{
				tempColVO=AppConfig.excelCols.get(i);
				
				if (tempColVO.getData_type().equals(activity.getResources().getString(R.string.db_type_barcode)))
					return tempColVO.getExcel_col();
			}
			
			return null;
		}
		catch (Exception e)
		{
			return null;
		}
	}

	
	public static void  setColumnsValues(ExcelHelper olex,int fila_found,Context context) throws Exception
	   {
				// Replaces AppConfig.rowData with one cell value per configured column, in
				// excelCols order, read from the found row; exceptions propagate to the caller,
				// which shows a toast.
				AppConfig.rowData=new ArrayList<String>() ;
				
				for (int i=0;i<AppConfig.excelCols.size();i++)
				{
					AppConfig.rowData.add(olex.getCellValue( AppConfig.excelCols.get(i).getExcel_col(), fila_found,context));
				}
	   }
	

    
    private void sendReplyMessage(int id, Object arg, long delayMS) {
      // A positive delay queues the message for later; zero or a negative delay sends it at once.
      // The handler must be non-null.
      Message message = Message.obtain(handler, id, arg);
      if (delayMS > 0L) {
        handler.sendMessageDelayed(message, delayMS);
      } else {
        handler.sendMessage(message);
      }
    }

    private void initCamera(SurfaceHolder surfaceHolder) 
    {
      // Called both from onResume and from surfaceCreated; the isOpen check makes the later of the
      // two return without reopening.
      if (surfaceHolder == null) {
        throw new IllegalStateException("No SurfaceHolder provided");
      }
      if (cameraManager.isOpen()) {
        Log.w(TAG, "initCamera() while already open -- late SurfaceView callback?");
        return;
      }
      try {
        cameraManager.openDriver(surfaceHolder);
        // An existing handler is kept so that its decode thread is not duplicated.
        if (handler == null) {
          handler = new CaptureActivityHandler_old_22(this, decodeFormats, decodeHints, characterSet, cameraManager);
        }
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
     * Shows a dialog whose button opens PreferencesHeaders on settings fragment 2; nothing here
     * finishes the activity.
     */
    private void displayFrameworkBugMessageAndExit() {
        String title;
        String message;
        String yesbutton_text;
		
		title=getResources().getString(R.string.app_name);
		message=getResources().getString(R.string.msg_camera_framework_bug);
		yesbutton_text=getResources().getString(R.string.config_compatibility);
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog confirm_newf=builder.setTitle(title)
		.setMessage(message)
		.setPositiveButton(yesbutton_text, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				Intent intent = new Intent(getBaseContext(), PreferencesHeaders.class);
				intent.putExtra("SETTING_FRAGMENT",2);
				startActivity(intent);				
			}} ).show();
		
    }
    
    public void drawViewfinder() 
    {
      // Delegates to the viewfinder, which must already have been found in onResume.
      viewfinderView.drawViewfinder();
    }

    /**
     * Instance form of the static toast helper, using this activity as context.
     */
    private void toastError(int error_id)
    {
    	String errorString=getResources().getString( error_id );
	 	Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
	 	Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }

    /**
     * Shows the given text as two long toasts queued in a row.
     */
    private void toastError(String errorString)
    {
	 	Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
	 	Toast.makeText(this, errorString, Toast.LENGTH_LONG).show();
    }


}
