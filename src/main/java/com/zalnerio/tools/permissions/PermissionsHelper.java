package com.zalnerio.tools.permissions;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogMessage1Button;
import com.zalnerio.xscanpet.R;

public class PermissionsHelper {
	
	public static final int PERMISSION_REQUEST_CAMERA = 10;
	public static final int PERMISSION_REQUEST_GET_ACCOUNTS = 11;
	public static final int PERMISSION_REQUEST_ACCESS_FINE_LOCATION = 12;
	public static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE = 13;
	public static final int PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE = 14;
	public static final int PERMISSION_REQUEST_BASIC = 15;
	public static final String TAG_CALLBACK_PERMISSION_REQUEST_CAMERA = "TAG_CALLBACK_PERMISSION_REQUEST_CAMERA";
	public static final String TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS = "TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS";
	public static final String TAG_CALLBACK_PERMISSION_REQUEST_ACCESS_FINE_LOCATION = "TAG_CALLBACK_PERMISSION_REQUEST_ACCESS_FINE_LOCATION";
	public static final String TAG_CALLBACK_PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE = "TAG_CALLBACK_PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE";
	public static final String TAG_CALLBACK_PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE = "TAG_CALLBACK_PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE";
	public static final String TAG_CALLBACK_PERMISSION_REQUEST_BASIC = "TAG_CALLBACK_PERMISSION_REQUEST_BASIC";
	public static final String TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED = "TAG_CALLBACK_PERMISSION_REQUEST_BASIC_FAILED";

	private static String[] BASIC_PERMISSIONS = {
		Manifest.permission.CAMERA,
		Manifest.permission.WRITE_EXTERNAL_STORAGE,
		Manifest.permission.READ_EXTERNAL_STORAGE
	};
	
	
	
	/**
	 * Counts system permission prompts in flight: each request* method adds 1 and
	 * endOfAndroidDialog subtracts 1. Any non-zero value, including a negative one after an
	 * unmatched endOfAndroidDialog, reads as "showing" in isAndroiddialogShowing. The warning
	 * dialogs and resetIsAndroiddialogShowing force it back to 0 instead of decrementing.
	 */
	private static int askingAndroidForPermissions = 0;//Cant pass to false when one asktask/dialog finish, because this can be passed during and permission can left to true indefinetly
	/**
	 * Public flag that this class never reads or writes; callers use it to skip one automatic
	 * permission check on resume.
	 */
	public static boolean dontaskPermissionsNextTimeOnResume = false;
	
	
	private static CustomDialog warningDialog(Activity activity, String title, String msg, String callbackTag){
		
		// Forcing the counter to 0 here means showing a rationale dialog also clears any prompts
		// still counted as pending, so isAndroiddialogShowing turns false even if a system prompt
		// was started earlier.
		askingAndroidForPermissions = 0;
		FragmentTransaction transaction_failed = activity.getFragmentManager().beginTransaction();
        CustomDialog dialog = CustomDialogMessage1Button.newInstance(R.drawable.dialogbox_shape_rect_material_red //int shape_id, 
        		,R.drawable.ic_action_warning // int icon_id, 
        		,title //String title,
        		,msg//String text
        		,R.drawable.dialogbox_shape_rect_material_orange //int button_shape_id
        		,R.drawable.ic_action_accept //int button_icon_id
        		,0 //int button_icon_style
        		,activity.getResources().getString(R.string.ok) //String ok_message
                 );
        dialog.show(transaction_failed, callbackTag);
        return dialog;
	}
	/**
	 * Fragment variant: the dialog is created with R.id.content_frame as its container and shown
	 * through the fragment's FragmentManager, so the fragment must be attached when this is
	 * called.
	 */
	private static CustomDialog warningDialog(Fragment fragment, String title, String msg, String callbackTag){
		
		askingAndroidForPermissions = 0;
		FragmentTransaction transaction_failed = fragment.getFragmentManager().beginTransaction();
        CustomDialog dialog = CustomDialogMessage1Button.newInstance(
        		R.id.content_frame //int dialog_frame_container 
        		,R.drawable.dialogbox_shape_rect_material_red //int shape_id, 
        		,R.drawable.ic_action_warning // int icon_id, 
        		,title //String title,
        		,msg//String text
        		,R.drawable.dialogbox_shape_rect_material_orange //int ok_button_shape_id
        		,R.drawable.ic_action_accept //int button_icon_id
        		,0 //int button_icon_style
        		,fragment.getResources().getString(R.string.ok) //String ok_message
                 );
        dialog.show(transaction_failed, callbackTag);
        return dialog;
	}
	
	/**
	 * Same layout as the Activity warningDialog but with a red OK button; the tag passed in is
	 * what the caller matches on to end the app when the dialog is dismissed.
	 */
	public static CustomDialog warningFinishAppDialog(Activity activity, String title, String msg, String callbackTag){
		
		askingAndroidForPermissions = 0;
		FragmentTransaction transaction_failed = activity.getFragmentManager().beginTransaction();
        CustomDialog dialog = CustomDialogMessage1Button.newInstance(R.drawable.dialogbox_shape_rect_material_red //int shape_id, 
        		,R.drawable.ic_action_warning // int icon_id, 
        		,title //String title,
        		,msg//String text
        		,R.drawable.dialogbox_shape_rect_material_red //int ok_button_shape_id
        		,R.drawable.ic_action_accept //int button_icon_id
        		,0 //int button_icon_style
        		,activity.getResources().getString(R.string.ok) //String ok_message
                 );
        dialog.show(transaction_failed, callbackTag);
        return dialog;
	}
	
	
	// Dynamic permission management were introduced in Android M (API Level 23)
	public static boolean isDynamicPermissionsActive(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	/**
	 * Returns false for an empty array, which is what arrives when the system cancels a request,
	 * so a cancelled request is never treated as granted. One denied entry among several also
	 * gives false.
	 */
	public static boolean verifyPermissions(int[] grantResults){
		if(grantResults.length < 1)
			return false;
		
		// Verify that all permissions has been granted
        for (int result : grantResults) {
        	if(result != PackageManager.PERMISSION_GRANTED){
        		return false;
        	}
        }
        return true;
	}
	/**
	 * Must be called once for each request* call when its result comes back, or
	 * isAndroiddialogShowing stays true.
	 */
	public static void endOfAndroidDialog(){
		askingAndroidForPermissions--;		
	}
	public static void resetIsAndroiddialogShowing(){
		askingAndroidForPermissions = 0;		
	}
	public static boolean isAndroiddialogShowing(){
		return askingAndroidForPermissions != 0;
	}

	/**
	 * Returns the rationale dialog when one is shown. Returns null when the permission is already
	 * held and also when the system prompt was launched, so null alone does not mean granted.
	 */
	public static CustomDialog askCameraPermission(Activity activity){
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            return requestCameraPermissionDialog(activity);
        }	
		return null;
	}
    /**
     * Shows the app's own explanation only when the platform says the user denied the permission
     * before. The caller must then issue the system request itself, using
     * TAG_CALLBACK_PERMISSION_REQUEST_CAMERA to know which one. Otherwise the system prompt is
     * raised directly.
     */
    private static CustomDialog requestCameraPermissionDialog(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            return warningDialog(activity
            		,activity.getResources().getString(R.string.permissions_title)
            		,activity.getResources().getString(R.string.permissions_basic_permissions)
            		,TAG_CALLBACK_PERMISSION_REQUEST_CAMERA);
            
        } else {
            // Camera permission has not been granted yet. Request it directly.
            requestCameraPermission(activity);
        }
        return null;
    }
    /**
     * Increments the counter before the asynchronous prompt so isAndroiddialogShowing is already
     * true by the time the activity pauses. The result comes back with request code
     * PERMISSION_REQUEST_CAMERA.
     */
    public static void requestCameraPermission(Activity activity){
    	askingAndroidForPermissions++;    			
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.CAMERA },
                PERMISSION_REQUEST_CAMERA);
    }
    
    
	/**
	 * Returns null both when already granted and when the system prompt was launched; a non-null
	 * result is the rationale dialog.
	 */
	public static CustomDialog askWriteExternalStoragePermission(Activity activity){
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return requestWriteExternalStoragePermissionDialog(activity);
        }	
		return null;
	}
    private static CustomDialog requestWriteExternalStoragePermissionDialog(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            return warningDialog(activity
            		,activity.getResources().getString(R.string.permissions_title)
            		,activity.getResources().getString(R.string.permissions_basic_permissions)
            		,TAG_CALLBACK_PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE);
            
        } else {
            // Write storage permission has not been granted yet. Request it directly.
            requestWriteExternalStoragePermission(activity);
        }
        return null;
    }    
    public static void requestWriteExternalStoragePermission(Activity activity){
    	askingAndroidForPermissions++;    			
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                PERMISSION_REQUEST_WRITE_EXTERNAL_STOURAGE);
    }
    
    
	/**
	 * Returns null both when already granted and when the system prompt was launched; a non-null
	 * result is the rationale dialog.
	 */
	public static CustomDialog askReadExternalStoragePermission(Activity activity){
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            return requestReadExternalStoragePermissionDialog(activity);
        }	
		return null;
	}
    private static CustomDialog requestReadExternalStoragePermissionDialog(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            return warningDialog(activity
            		,activity.getResources().getString(R.string.permissions_title)
            		,activity.getResources().getString(R.string.permissions_basic_permissions)
            		,TAG_CALLBACK_PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE);
            
        } else {
            // Read storage permission has not been granted yet. Request it directly.
            requestReadExternalStoragePermission(activity);
        }
        return null;
    }
    public static void requestReadExternalStoragePermission(Activity activity){
    	askingAndroidForPermissions++;    			
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
                PERMISSION_REQUEST_READ_EXTERNAL_STOURAGE);
    }
    
    
	public static CustomDialog askGetAccountsPermission(Activity activity){
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return requestGetAccountsPermissionDialog(activity);
        }	
		return null;
	}
	
	/**
	 * Checks against the host activity, so fragment.getActivity() must not be null; the request
	 * itself goes through the fragment so its result reaches the fragment's callback.
	 */
	public static CustomDialog askGetAccountsPermission(Fragment fragment){
		if (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return requestGetAccountsPermissionDialog(fragment);
        }	
		return null;
	}
	
    public static CustomDialog requestGetAccountsPermissionDialog(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            return warningDialog(activity
            		,activity.getResources().getString(R.string.permissions_title)
            		,activity.getResources().getString(R.string.permissions_get_accounts)
            		,TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS);           
            
        } else {
            // Accounts permission has not been granted yet. Request it directly.
            requestGetAccountsPermission(activity);
        }
        return null;
    }
    public static CustomDialog requestGetAccountsPermissionDialog(Fragment fragment) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(fragment.getActivity(), Manifest.permission.GET_ACCOUNTS)) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            return warningDialog(fragment
            		,fragment.getResources().getString(R.string.permissions_title)
            		,fragment.getResources().getString(R.string.permissions_get_accounts)
            		,TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS);           
        } else {
            // Accounts permission has not been granted yet. Request it directly.
            requestGetAccountsPermission(fragment);
        }
        return null;
    }
    public static void requestGetAccountsPermission(Activity activity){
    	askingAndroidForPermissions++;    			
        ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.GET_ACCOUNTS },
                PERMISSION_REQUEST_GET_ACCOUNTS);
    }
    /**
     * Uses the fragment's own requestPermissions so the result is delivered to this fragment with
     * PERMISSION_REQUEST_GET_ACCOUNTS.
     */
    public static void requestGetAccountsPermission(Fragment fragment){
    	askingAndroidForPermissions++;    			
        fragment.requestPermissions(new String[] { Manifest.permission.GET_ACCOUNTS },
                PERMISSION_REQUEST_GET_ACCOUNTS);
    }
    
    public static boolean isGetAccountsPermissionGranted(Activity activity){
    	return (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) ;
    }    
    public static boolean isGetAccountsPermissionGranted(Fragment fragment){
    	return (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) ;
    }
    
    
    
	/**
	 * Unlike the other ask methods, this neither shows a rationale nor touches the counter, so
	 * isAndroiddialogShowing stays false during this prompt and endOfAndroidDialog must not be
	 * called for its result.
	 */
	public static void askAccessFineLocationPermission(Activity activity){
		if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing. 
			ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }	
	}
	/**
	 * Fragment variant: the result is delivered to the fragment with
	 * PERMISSION_REQUEST_ACCESS_FINE_LOCATION, and the counter is not changed.
	 */
	public static void askAccessFineLocationPermission(Fragment fragment){
		if (ActivityCompat.checkSelfPermission(fragment.getActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission to access the location is missing. 
			fragment.requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION },
					PERMISSION_REQUEST_ACCESS_FINE_LOCATION);
        }	
	}
	
    public static boolean isAccessFineLocationPermissionGranted(Activity activity){
    	return (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) ;
    }
    
    
    
	/**
	 * Checks the same three permissions as BASIC_PERMISSIONS; adding an entry to that array needs
	 * a matching check here and in requestBasicPermissionsDialog.
	 */
	public static boolean areBasicPermissionsGranted(Activity activity){
		if ( ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
			|| ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
			|| ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                ) {
            return false;
        }	
		return true;
	}
    public static CustomDialog askBasicPermissions(Activity activity){
		if ( !areBasicPermissionsGranted(activity) ) {
            return requestBasicPermissionsDialog(activity);
        }	
		return null;
	}
	
	/**
	 * A single rationale dialog is shown if any one of the three permissions was denied before.
	 * Otherwise all three are requested in one system prompt.
	 */
	private static CustomDialog requestBasicPermissionsDialog(Activity activity) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA) 
        		|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
        		|| ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE) ) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            return warningDialog(activity
            		,activity.getResources().getString(R.string.permissions_title)
            		,activity.getResources().getString(R.string.permissions_basic_permissions)
            		,TAG_CALLBACK_PERMISSION_REQUEST_BASIC);
            
        } else {
            // Basic permissions have not been granted yet. Request them directly.
            requestBasicPermissions(activity);
        }
        return null;
    }
    
	/**
	 * A single request code covers all three permissions, so the result must be checked with
	 * verifyPermissions, which needs every entry granted.
	 */
	public static void requestBasicPermissions(Activity activity){
    	askingAndroidForPermissions++;    			
    	ActivityCompat.requestPermissions(activity, BASIC_PERMISSIONS, PERMISSION_REQUEST_BASIC);     
    }

}
