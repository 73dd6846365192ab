/*
 * First wizard screen: the next and text buttons move on to P2_Activity, cancel and back close it,
 * and when dynamic permissions are active it runs a permission request loop. askPermissions shows
 * an explanation dialog from PermissionsHelper; that dialog's callback tag starts the system
 * request, whose result either creates the "scanpet" folder, asks once more, or shows a warning
 * whose callback finishes the activity. permissionsWarningDialog and countPermissionsAsks carry
 * that state between the callbacks, and each exit path resets PermissionsHelper's dialog state
 * first.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.core.app.ActivityCompat;

import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import java.util.Locale;
import java.util.Random;

public class P1_Activity extends WizardBaseActivity  implements OnDialogDoneListener, ActivityCompat.OnRequestPermissionsResultCallback
{

	/**
	 * Shared by all instances; used only for the random draw in condiciones_scanpet_new.
	 */
	private static final Random rand = new Random();
	/**
	 * Number of times askPermissions has run since onCreate; it decides between asking again and
	 * giving up.
	 */
	private int countPermissionsAsks = 0;
	/**
	 * The permission dialog currently shown, or null; it is dismissed and cleared in the dialog
	 * callback and in onPause.
	 */
	private CustomDialog permissionsWarningDialog = null;

	// -----------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p1_activity);
		
		getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));
		
		//:::::::::::::::::::::::::::::::::::::::::
		//  Wizard BUTTONS 
		//:::::::::::::::::::::::::::::::::::::::::
		
		FloatingActionButton nextButton = (FloatingActionButton)findViewById(R.id.next_button);
		nextButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				continueWizard();
				
			}
		});
		nextButton.startAnimation( 
				AnimationUtils.loadAnimation(this,  R.anim.amiwiki_wizard_show) );
		
		FloatingActionButton cancelButton = (FloatingActionButton)findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				PermissionsHelper.resetIsAndroiddialogShowing();
				finish();
				
			}
		});	
		
		Button textButton = (Button)findViewById(R.id.wizard_button);
		textButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				continueWizard();
				
			}
		});
		
		
		//:::::::::::::::::::::::::::::::::::::::::
		//  PERMISOS ANDROID
		//:::::::::::::::::::::::::::::::::::::::::
		
		countPermissionsAsks=0;
		permissionsWarningDialog = null;
		
		if (PermissionsHelper.isDynamicPermissionsActive())
		{
			askPermissions();
		}
				
	}

	//---------------------------------------------------
	public void continueWizard()
	{
		// Starts P2_Activity and finishes this one, so Back from the next step does not return
		// here.
		PermissionsHelper.resetIsAndroiddialogShowing();
		Intent intentAppPrincipal = new Intent(getBaseContext(), P2_Activity.class);
		startActivity(intentAppPrincipal);
		finish();
	}
	
	@Override
	protected int getActionBarTitle()  {  
		return R.string.wzd_p1_title; 
	}
	
	@Override
	protected int getActionBarDrawable()  { 
		return R.drawable.wiz_peq; 
	}
	
	
	// -----------------------------------------------
	
	public boolean condiciones_scanpet_new(Context context)
	{

		// Comprobar si está comprada la App completa 
		if (InAppConfig.getFullPurchasedApp(context)) return false;

		// Comprobar si tiene comprada la App completa vía Tarjeta
		if (AdsConfig.getFullApp(context)) return false;

		// Comprobar si la App es la FULL de pago tarjeta
		if (this.getApplicationContext().getPackageName().toUpperCase().contains("XSCANPET"))
			return false;

		// Comprobar el idioma
		String lang = Locale.getDefault().getLanguage();
		// Reaching here means neither purchase check passed and the package name lacks "XSCANPET";
		// only these four language codes go on to the draw.
		if (!lang.equals("en") && !lang.equals("es") && !lang.equals("de")  && !lang.equals("fr"))
			return false;

		// Comprobar aleatorio
		int rnd = rand.nextInt(100) + 1;
		// nextInt(100) + 1 gives 1 to 100, and 76 to 100 pass, so about 25 of every 100 calls
		// return true.
		if (rnd > 75)
			return true;
		else
			return false;
	}

	@Override
	public void onBackPressed() {
		
		PermissionsHelper.resetIsAndroiddialogShowing();
		super.onBackPressed();
	}
	
	private void ToastOk(int resId) {
		ToastTools.showOkToast(this, getResources().getString(resId));
	}
	private void ToastError(String msg) {
		ToastTools.showErrorToastShort(this, msg);
	}
	private void ToastOk(String msg) {
		ToastTools.showOkToast(this, msg);
	}	   
	/**
	 * Appends extramsg directly after the resource text, with no separator.
	 */
	private void ToastError(int resId, String extramsg) {
		ToastTools.showErrorToastShort(this, getResources().getString(resId) + extramsg);
	}
	
	 //-----------------------------------------
	 // DIALOGO DE PERMISOS ANDROID
	 //-----------------------------------------
	  
		private void askPermissions()
		{
 
			// Counted before the dialog is shown, so the first denial sees 1 and the second sees
			// 2.
			countPermissionsAsks++;
			
			permissionsWarningDialog = PermissionsHelper.askBasicPermissions(this);
			
		    return;
			
		}

 
 	@Override 
 	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
 		onDialogDonePermissions(tag, cancelled, message);
 	}
 	
	public void onDialogDonePermissions(String tag, boolean cancelled, CharSequence message) {
		
		PermissionsHelper.resetIsAndroiddialogShowing();
		
		 // Callback from the explanation dialog: it closes the dialog, then starts the system
		 // permission request.
		 if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC")) {
			 try {
				 if (permissionsWarningDialog != null)
				 {
					 permissionsWarningDialog.dismiss();
					 permissionsWarningDialog = null;
				 }
			 } catch (Exception e) {  } 
			 PermissionsHelper.requestBasicPermissions(this);
		 }
		 
		 // Callback from the give-up warning: it closes the warning and ends the activity.
		 if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED")) {
			 try {
				 if (permissionsWarningDialog != null)
				 {
					 permissionsWarningDialog.dismiss();
					 permissionsWarningDialog = null;
				 }
			 } catch (Exception e) {  }  
			 finish();
		 }
			 
			
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		 
		 // Example for request code 15: a first denial with count 1 calls askPermissions again,
		 // raising it to 2; a second denial shows the finish warning, but only if
		 // PermissionsHelper reports no system dialog showing. Other request codes go to the
		 // superclass.
		 PermissionsHelper.endOfAndroidDialog();
		 
	        switch (requestCode) {
	            case 15: {
	            	 if (PermissionsHelper.verifyPermissions(grantResults))
	            	 {
	            		 PermissionsHelper.resetIsAndroiddialogShowing();  
	     				 try 
	     				 {
	     					// Once permission is granted, the "scanpet" folder is created under
	     					// the storage root; an exception shows an error toast.
	     					ExternalStoragePublicData.createDirectory("scanpet");
	     				 }
	     				 catch (Exception e)
	     				 {
	     					ToastError(getResources().getString(R.string.error_nodirectory)); 
	     					return;
	     				 }	     				  		     				 
	            	 }
		     		   else
		     		   {
		     			 	if (countPermissionsAsks <= 1)
								askPermissions();
		     			 	else if (! PermissionsHelper.isAndroiddialogShowing())
			     		   	{
		     			 		permissionsWarningDialog = PermissionsHelper.warningFinishAppDialog(this, getResources().getString(R.string.permissions_title), 
								 							getResources().getString(R.string.permissions_basic_not_granted), 
								 							"TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED");						 											
			     			 	return;
			     		   	}	     			
		     		   }	       		 
	            
	                return;
	            }
	                                
	            default:
	                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	 
	        }
		
	}

	// -----------------------
	@Override
	protected void onPause() { 
		super.onPause();	
		try {
			// Dismissed when the activity pauses, and the reference is cleared so later callbacks
			// see null.
			if (permissionsWarningDialog != null)
			{
				permissionsWarningDialog.dismiss();
				permissionsWarningDialog = null;
			}
		 } catch (Exception e) {  } 
	}


}
