/*
 * Shows a help dialog: a fixed frame with a title background, icon and text, a caller-supplied
 * content layout inflated into it, and a floating OK button that can be animated. The factory
 * methods put the look into the arguments Bundle, and the short forms fill in default drawables
 * and animation. Static state (fragmentId, yoMismoRef) is shared by every instance, so the static
 * click listeners can reach the attached dialog and its callback target. That target is the
 * fragment with that id, or the hosting activity when the id is 0. onStart measures the content
 * and resizes the window.
 */
package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import java.lang.ref.WeakReference;

public class CustomDialogHelp extends CustomDialog {
	
	/**
	 * Measured content width from the last setDialogSize run, in pixels; static, so it is shared
	 * across instances.
	 */
	public static int rw;
	/**
	 * Measured content height, overwritten in setDialogSize with the height rescaled by the width
	 * ratio.
	 */
	static int rh;
	/**
	 * Id of the fragment that gets the done callback, or 0 when the hosting activity gets it.
	 * Factories and onAttach overwrite it, so the latest call wins for all instances.
	 */
	public  static int fragmentId;
	
	/**
	 * Weak link to the currently attached dialog, set in onAttach and nulled in onDetach; the
	 * static listeners use it to reach the live instance.
	 */
	public static WeakReference<CustomDialog> yoMismoRef;
	
	///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //
    // Short forms with the default look

	public static CustomDialogHelp newInstance(int fragmentId, String title,
    		int layout) {
		
		// The delegate resets the static fragmentId to 0, so the id must be set after it returns.
		// The id is also stored in the arguments so onAttach can restore it after recreation.
		CustomDialogHelp fragment = CustomDialogHelp.newInstance(title,
				  layout); 
		
		CustomDialogHelp.fragmentId = fragmentId;
		fragment.getArguments().putInt("fragmentId", fragmentId);
		return fragment;
		
	}
	
	public static CustomDialogHelp newInstance(
  		  String title,
  		  int layout) {
			
        // Default look: blue-gray title, help icon, green round OK button with the accept icon and
        // the zoom-blink animation, and no button text.
        int titleBackground = R.drawable.dialogbox_shape_rect_material_bluegray;	
	    int titleIcon = R.drawable.navdrawer_help;	
		int okButtonBkg = R.drawable.dialogbox_shape_circle_material_green; 
	    int okButtonIcon = R.drawable.ic_action_accept;
	    int okButtonAnim = R.anim.dialogbox_zoom_blink;
	    String okButtonText = null;    
	    
	    return CustomDialogHelp.newInstance(titleBackground, titleIcon, title, 
	    		layout,
	    		okButtonBkg, okButtonIcon, okButtonAnim, 
	    		okButtonText);  
		
	}

	// Fully parameterized forms
	public static CustomDialogHelp newInstance(int fragmentId,
		    int titleBackground,
		    int titleIcon,
		    String title,
		    int layout,
			int okButtonBkg,
		    int okButtonIcon,
		    int okButtonAnim,
		    String okButtonText) {
			
		CustomDialogHelp fragment = CustomDialogHelp.newInstance(
				  titleBackground,
				  titleIcon,
				  title,
				  layout,
				  okButtonBkg,
				  okButtonIcon,
				  okButtonAnim,
				  okButtonText); 
			
	    // Set after the delegate call, which zeroes the static field; the arguments copy lets
	    // onAttach restore it later.
	    CustomDialogHelp.fragmentId = fragmentId;
	    fragment.getArguments().putInt("fragmentId", fragmentId);
	    
		return fragment;
		
	}
	
	public static CustomDialogHelp newInstance(
		    int titleBackground,
		    int titleIcon,
		    String title,
		    int layout,
			int okButtonBkg,
		    int okButtonIcon,
		    int okButtonAnim,
		    String okButtonText) {
		
		CustomDialogHelp.fragmentId = 0; // don't use fragments
		
		// All display values go into the arguments Bundle, which the framework keeps across
		// fragment recreation, so onCreateView reads them from there rather than from fields.
		CustomDialogHelp fragment = new CustomDialogHelp();
		Bundle args = new Bundle();
		args.putInt("titleBackground", titleBackground);
		args.putInt("titleIcon", titleIcon);
		args.putString("title", title);
		args.putInt("layout", layout);
		args.putInt("okButtonBackground", okButtonBkg);
		args.putInt("okButtonIcon", okButtonIcon);	
		args.putInt("okButtonAnim", okButtonAnim);
		args.putString("okButtonText", okButtonText);
		fragment.setArguments(args);
		return fragment;
	}
    
    @Override
    public void onAttach(Activity activity) {
    	
    	// This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
    	Bundle args = getArguments();
    	// Restores the id from the arguments, defaulting to 0, so the shared field matches this
    	// instance. Without arguments the current static value is kept.
    	if (args != null) fragmentId = args.getInt("fragmentId", 0);
    	if (fragmentId != 0) {
            // findFragmentById returns null when no fragment has that id, and casting null
            // succeeds, so only a found fragment of the wrong type fails here.
            OnDialogDoneListener mCallback = (OnDialogDoneListener) 
	            	activity.getFragmentManager().
	            		findFragmentById(fragmentId);
    	} else {
            OnDialogDoneListener mCallback = (OnDialogDoneListener) getActivity();
    	}
    	
    	// Publishes this instance to the static listeners; a dialog attached later replaces it.
    	yoMismoRef = new WeakReference<CustomDialog>(this);
        
    	super.onAttach(activity);
    }
    
    @Override
    public void onDetach() {
      
    	// Cleared so the static listeners ignore clicks once this dialog is detached and no longer
    	// reach it.
    	yoMismoRef = null;
    	
    	super.onDetach();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setCancelable(true);
        // STYLE_NO_TITLE drops the platform title bar, since the inflated layout draws its own
        // title row.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.customDialog);
    }
    
    @Override
    public void onDestroyView() {
        // Clearing the dismiss message on a retained instance stops the fragment's onDismiss from
        // firing when only the view is torn down.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        // The ids looked up below are used without null checks, so dialogbox_message_help must
        // contain title_background, title_icon, title_text, help_layout and btn_ok.
        View rootView = inflater.inflate(R.layout.dialogbox_message_help, container, 
        		                         false);
        
        TableLayout title = (TableLayout) rootView.findViewById(R.id.title_background);
        title.setBackgroundResource(getArguments().getInt("titleBackground"));

		ImageView titleImage = (ImageView) rootView.findViewById(R.id.title_icon);
		titleImage.setImageResource(getArguments().getInt("titleIcon"));
		
		TextView titleText = (TextView) rootView.findViewById(R.id.title_text);
		titleText.setText(getArguments().getString("title"));
        
		ViewGroup layoutContainer = ((ViewGroup) rootView.findViewById(R.id.help_layout));
		// Inflated with no parent, so the content root's layout_* attributes are not resolved
		// against help_layout; it is then appended to that container.
		View layout = inflater.inflate(getArguments().getInt("layout"), null);
		layoutContainer.addView(layout);

		// Optional: only content layouts that contain a view with id furtherHelp get the
		// support-email link.
		final TextView furtherHelp = (TextView) layout.findViewById(R.id.furtherHelp);
		if (furtherHelp != null) furtherHelp.setOnClickListener(furtherListener);
		
		FloatingActionButton fab = (FloatingActionButton) rootView.findViewById(R.id.btn_ok);
    	fab.setOnClickListener(okButtonListener);
    	// An animation id of 0 means the button is not animated.
    	int id = getArguments().getInt("okButtonAnim");
    	Activity act = null;
    	// The animation is loaded with the target fragment's activity when fragmentId is set,
    	// otherwise with this dialog's own activity. The fragment must then be found, or the
    	// chained call throws NullPointerException.
    	if (fragmentId != 0) {
    		act = getActivity().getFragmentManager().
        		 findFragmentById(fragmentId).
        		 getActivity();
    	} else {
    		act = this.getActivity();
    	}
    	if (id != 0) fab.startAnimation(AnimationUtils.loadAnimation(act, id));
    	
        return rootView;
    }
    
    /**
     * Sizes the window to the measured content. The content is measured within 95% of the screen
     * height and at most 570dp (or 95% of the screen width) less 20dp. The width is then clamped
     * to 100..570dp, and the height is scaled by measured width over window width. Finally 90dp is
     * added, unless that would exceed the screen.
     */
    private void setDialogSize (Context ctx, WindowManager.LayoutParams params, View rootView) {
    	WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
    	Display display = wm.getDefaultDisplay();
    	Point size = new Point();
    	display.getSize(size);
    	int width = size.x;
    	int height = size.y;
 
    	// Example at density 2 on a 1080x1920 screen: 1080 is not above 1140px, so the width limit
    	// is 1026, minus 40 gives 986, and the height limit is 1824.
    	int hardcodedWidth = (width > dpToPx(570) ? dpToPx(570) : (int)(width * 0.95));
    	int hardcodedHeight = (int)(height * 0.95);
        hardcodedWidth = hardcodedWidth - dpToPx(20);
    	
    	// rootView must be a LinearLayout or the cast throws; onStart catches that and leaves the
    	// window size unchanged.
    	LinearLayout helpLayout = (LinearLayout) rootView;
    	int widthSpec = View.MeasureSpec.makeMeasureSpec(hardcodedWidth, View.MeasureSpec.AT_MOST);
    	int heightSpec = View.MeasureSpec.makeMeasureSpec(hardcodedHeight, View.MeasureSpec.AT_MOST);
    	helpLayout.measure(widthSpec, heightSpec);
    	
    	rh = helpLayout.getMeasuredHeight();
    	rw = helpLayout.getMeasuredWidth();
    	
    	int realWidth = rw;
    	if (realWidth < dpToPx(100)) realWidth = dpToPx(100);
    	if (realWidth > dpToPx(570)) realWidth = dpToPx(570);
    	// Continuing the example with rw=986: the screen is wider than 986, so the window is 986
    	// wide and the ratio 986/986 is 1.0.
    	if (width > realWidth) width = realWidth;
		else width = (int)(width * 0.95);
    	
    	double ratioWidth = (rw * 1.0) / (1.0 * width);
    	double ratio = ratioWidth;
    	
    	int newHeight = (int) (rh * ratio);
		rh = newHeight;
		// Heights under 10dp are raised to 100dp. With rh=1000 the height stays 1000,
		// 1000+180=1180 fits in 1920, so the window is 1180 tall. Had it exceeded the screen, 95%
		// of the screen height would be used.
		newHeight = newHeight + dpToPx(90) < dpToPx(100) ? dpToPx(100) : newHeight;
		newHeight = newHeight + dpToPx(90) <= height ? newHeight + dpToPx(90): hardcodedHeight;
		params.height = newHeight;
    	params.width = width;
    }
    
    /**
     * Converts dp to pixels with the activity's display density, truncating the fraction. If that
     * fails, for example with no activity attached, it prints the error and returns dp unchanged,
     * as if the density were 1.
     */
    private int dpToPx(int dp) {
		try {
		    Resources r = getActivity().getResources();
		    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
		    return (int) px;
		} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("EXCEPTION on CustomDialogHelp.dpToPx trying to calculate its size");
			return dp;
		}
	}
    
    @Override
    public void onStart() {
 
    	// Sizing runs after super.onStart so the dialog window and its content views exist.
    	// getDialog is null when the fragment is not shown as a dialog, and then nothing is
    	// resized.
    	super.onStart();
    	
    	try {
	    	if (getDialog() != null) {
	    		Window window = getDialog().getWindow();
		    	WindowManager.LayoutParams params = window.getAttributes();
		
		    	setDialogSize(window.getContext(),
		    			params, 
		    			getDialog().findViewById(R.id.help_layout));
		    			
		    	// Changes to params only take effect once written back to the window.
		    	window.setAttributes(params);
	    	}
    	} catch (Exception ex) {
			ex.printStackTrace();
			System.out.println("EXCEPTION on CustomDialogHelp.onStart trying to calculate its size");
		}
	}
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
    
    private static View.OnClickListener furtherListener = 
    	new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
                // The subject joins the app_name and please_help strings with " - ".
                String[] recipients = new String[] {"support@app-help.example"};
                String subject = view.getContext().getString(R.string.app_name) + " - " + 
                		         view.getContext().getString(R.string.please_help);
                String msg = view.getContext().getString(R.string.please_help_email);
                String model = "";
                // If reading a device property throws, whatever was gathered before the failure is
                // kept, down to an empty string.
                try {
                	model = "model=" + Build.MODEL + " - manufacturer=" + Build.MANUFACTURER + " - product=" + Build.PRODUCT + " - sdk=" + Build.VERSION.SDK + " - sdk int=" + Build.VERSION.SDK_INT;
                	model += " - device=" + Settings.Secure.getString(view.getContext().getContentResolver(), Settings.Secure.ANDROID_ID); 
                } catch (Exception ex) {}
                // please_help_email is used as a format pattern, with the device details as its
                // single argument.
                msg = String.format(msg, model);
                
                IntentsTools.sendEmail (view.getContext(),
                                        recipients,
                                        subject,
                                        msg,
                                        null,
                                        "Email",
                                        "message/rfc822"
                                        );
            	
            	
            }
    };

    ///////////////////////////////////////////////////////////////////
    // set things up and tell caller
    private static View.OnClickListener okButtonListener = 
    	new View.OnClickListener() {
            // Static listener: it holds no dialog itself and returns quietly when no dialog is
            // attached or the weak reference has cleared. The callback target is resolved at click
            // time from the current fragmentId.
            @Override
            public void onClick(View view) {
            	if (yoMismoRef == null) return;
            	CustomDialog yoMismo = yoMismoRef.get();
            	if (yoMismo == null) return;
            	OnDialogDoneListener myListener = null;
            	if (fragmentId != 0) {
            		Activity act = yoMismo.getActivity();
            		myListener = (OnDialogDoneListener) act.getFragmentManager().
        		                  findFragmentById(fragmentId);
            	} else myListener = (OnDialogDoneListener) yoMismo.getActivity();
        		
                // Only btn_ok is handled. The listener gets the tag, false and BUTTON_OK before
                // the dialog is dismissed.
                if (view.getId() == R.id.btn_ok) {
                	// Send the result back to the caller through the listener
                    myListener.onDialogDone(yoMismo.getTag(), false, BUTTON_OK);
                    yoMismo.dismiss();
                }
            }
    };

}
