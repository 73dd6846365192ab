/*
 * Builds a dialog fragment with a titled message and two buttons, whose backgrounds, icons, texts
 * and animations all come from an argument Bundle filled by the static factories. onCreateView
 * reads that Bundle back to style the inflated layout, and gives each button a weak reference to
 * its dialog as its tag. A single static click listener follows that tag back to the dialog and
 * picks the listener: the fragment whose id is stored in the arguments, or the host activity when
 * that id is 0. It reports the choice through onDialogDone and then dismisses the dialog.
 */
package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalnerio.xscanpet.R;

import java.lang.ref.WeakReference;

public class CustomDialogMessage2Buttons extends CustomDialog {
	/**
	 * Static, so it is shared by every instance of this class; each dialog also keeps its own
	 * target in its arguments and reads it from there. A value of 0 means the host activity is the
	 * listener.
	 */
	static int fragmentId = 0;
	
	/**
	 * Static weak reference to whichever instance was attached last. The shared static listener
	 * reaches the dialog through the clicked view's tag instead.
	 */
	static WeakReference<CustomDialog> yoMismoRef = null;
	
	/**
	 * Delegates to the plain factory, which resets the static id to 0 and builds the Bundle, then
	 * writes the target id into it; the Bundle only exists once the delegate has returned, so this
	 * step must come after.
	 */
	public static CustomDialogMessage2Buttons newInstance(int fragmentId,
			int titleBackground, int titleIcon, String title, String message,
			int okButtonBackground, int okButtonIcon, int okButtonAnim, String okButtonText,
			int cancelButtonBackground, int cancelButtonIcon, int cancelButtonAnim, String cancelButtonText) {
		CustomDialogMessage2Buttons f = newInstance(
				titleBackground, titleIcon, title, message,
				okButtonBackground, okButtonIcon, okButtonAnim, okButtonText,
				cancelButtonBackground, cancelButtonIcon, cancelButtonAnim, cancelButtonText);
		// Assigning through the instance still writes the single static field shared by all
		// dialogs of this class.
		f.fragmentId = fragmentId;
		f.getArguments().putInt("fragmentId", fragmentId);
		return f;
	}
	
	
	/**
	 * Shared by all instances. It acts on the dialog that owns the clicked view, found through the
	 * view's tag.
	 */
	private static View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Clicks that arrive after the dialog is detached are ignored.
			if(!(v.getTag() instanceof WeakReference))
				return;
			
			// The weak reference yields null once the dialog has been collected, and isAdded rules
			// out a dialog removed from its activity, where getActivity would give no host.
			CustomDialog yoMismo = ((WeakReference<CustomDialog>) v.getTag()).get();
			if(yoMismo == null || !yoMismo.isAdded())
				return;
			// Reading the id from this dialog's own arguments lets several open dialogs with
			// different targets each reach their own listener; a missing key reads as 0.
			int targetId = yoMismo.getArguments().getInt("fragmentId");
			
			OnDialogDoneListener activity = null;
			
			// The found fragment is cast to the listener interface, so a fragment that doesn't
			// implement it throws ClassCastException here.
			if(targetId != 0)
				activity = (OnDialogDoneListener) yoMismo.getActivity().getFragmentManager().findFragmentById(targetId);
			else
				activity = (OnDialogDoneListener) yoMismo.getActivity();
			
		    // OK passes false with "OK", and cancel passes true with "CANCEL"; the dialog's
		    // fragment tag lets one listener tell dialogs apart. The listener is called before
		    // dismiss, and any other view id does nothing.
		    if ( v.getId() == R.id.btn_ok ) {
		    	activity.onDialogDone(yoMismo.getTag(), false, "OK");
		    	yoMismo.dismiss();
		    } else if( v.getId() == R.id.btn_cancel ) {
		    	activity.onDialogDone(yoMismo.getTag(), true, "CANCEL");
		    	yoMismo.dismiss();
		    }
		  }
	};
	
	/**
	 * Resets the shared static id to 0, so a dialog built only through this factory reports to the
	 * host activity. Every value goes into the arguments Bundle, which the framework keeps when it
	 * re-creates the fragment.
	 */
	public static CustomDialogMessage2Buttons newInstance(
			int titleBackground, int titleIcon, String title, String message,
			int okButtonBackground, int okButtonIcon, int okButtonAnim, String okButtonText,
			int cancelButtonBackground, int cancelButtonIcon, int cancelButtonAnim, String cancelButtonText) {
		fragmentId = 0;
		CustomDialogMessage2Buttons f = new CustomDialogMessage2Buttons();

        Bundle args = new Bundle();
        args.putInt("titleBackground", titleBackground);
        args.putInt("titleIcon",  	titleIcon);
        args.putString("title", 	title);
        args.putString("message", 	message);
        
        args.putInt("okButtonBackground", okButtonBackground);
        args.putInt("okButtonIcon",  okButtonIcon);
        args.putInt("okButtonAnim",  okButtonAnim);
        args.putString("okButtonText",  okButtonText);
        
        args.putInt("cancelButtonBackground", cancelButtonBackground);
        args.putInt("cancelButtonIcon",  cancelButtonIcon);
        args.putInt("cancelButtonAnim",   cancelButtonAnim);
        args.putString("cancelButtonText",  cancelButtonText);
        
        f.setArguments(args);
        return f;
    }
    
	
	
	/**
	 * Resolves the listener the same way the click handler does, then records this dialog in the
	 * shared weak reference before passing on to the superclass.
	 */
	@Override
	public void onAttach(Activity activity) {
		OnDialogDoneListener a = null;
		
		if(getArguments().getInt("fragmentId") != 0)
			a = (OnDialogDoneListener) activity.getFragmentManager().findFragmentById(getArguments().getInt("fragmentId"));
		else
			a = (OnDialogDoneListener) getActivity();
		
		this.yoMismoRef = new WeakReference<CustomDialog>(this);
		
		super.onAttach(activity);
	}
	
	
	
	/**
	 * Clears the shared reference even if a dialog attached later had set it; clicks don't depend
	 * on it, because they go through the button tags.
	 */
	@Override
	public void onDetach() {
		this.yoMismoRef = null;
		super.onDetach();
	}





	/**
	 * For a retained instance, clearing the dismiss message stops the teardown of the view from
	 * closing the dialog that is being kept.
	 */
	@Override
	public void onDestroyView() {
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
    
	
	/**
	 * The layout draws its own title row, so STYLE_NO_TITLE drops the platform title;
	 * setCancelable(true) lets Back close the dialog.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setCancelable(true);
		setStyle(STYLE_NO_TITLE, R.style.customDialog);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without attaching to the container, because the dialog fragment adds the
		// returned view itself.
		View v = inflater.inflate(R.layout.dialogbox_message_2buttons, container, false);
		
		// Minimum width: 75% of the screen in landscape, 85% otherwise
		try {
			DisplayMetrics display = getResources().getDisplayMetrics();
			// Example: a portrait screen 1080 px wide gives (int)(1080 × 0.85) = 918; a landscape
			// screen 1920 px wide gives 1440.
			int minWidth = new Integer(display.widthPixels);

			int orientation = getResources().getConfiguration().orientation;
	        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
	        	minWidth = new Integer((int) (minWidth * .75));
	        else
	        	minWidth  = new Integer((int) (minWidth * .85));
	        
	        v.setMinimumWidth(minWidth);
	        
		} catch (Exception e) {
			// If reading the orientation fails, 75% is used whatever the orientation; if that
			// fails too, the layout's own width stays.
			try {
				DisplayMetrics display = getResources().getDisplayMetrics();
				v.setMinimumWidth(new Integer((int) (display.widthPixels * .75)));
			} catch (Exception e1) {}
		}
		
		// Recojo los elementos del XML
		TableLayout title = (TableLayout)v.findViewById(R.id.title_background);
		// A 0 resource id stored in the arguments clears the background or image instead of
		// setting one.
		title.setBackgroundResource(getArguments().getInt("titleBackground"));
	    ImageView im = (ImageView)v.findViewById(R.id.title_icon);
	    im.setImageResource(getArguments().getInt("titleIcon"));
	    TextView t = (TextView)v.findViewById(R.id.title_text);
	    t.setText(getArguments().getString("title"));
	    t = (TextView)v.findViewById(R.id.prompt_message);
	    t.setText(getArguments().getString("message"));
	    
	    Button btn = (Button)v.findViewById(R.id.btn_cancel);
	    String cancelButtonText = getArguments().getString("cancelButtonText");
	    // Text that isn't blank gets two spaces on each side; null or whitespace-only text leaves
	    // a button with only its icon.
	    if(cancelButtonText != null && ! cancelButtonText.trim().equals("") )
	    	btn.setText("  " + cancelButtonText + "  ");
	    else
	    	btn.setText("");
	    
	    btn.setBackgroundResource(getArguments().getInt("cancelButtonBackground"));
	    btn.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("cancelButtonIcon"), 0, 0, 0);
	    // The static listener reads this tag back, and because the reference is weak, the view
	    // doesn't keep a dismissed dialog alive.
	    btn.setTag(new WeakReference<CustomDialog>(this));
	    btn.setTextColor(getResources().getColor(R.color.white));
	    btn.setOnClickListener(buttonListener);
	    // Keeps the cancel button, because btn is reused for OK below and both need their
	    // animations started at the end.
	    Button cancelBtn = btn;
	    
	    btn = (Button)v.findViewById(R.id.btn_ok);
	    String okButtonText = getArguments().getString("okButtonText");
	    if(okButtonText != null && ! okButtonText.trim().equals("") )
	    	btn.setText("  " + okButtonText + "  ");
	    else
	    	btn.setText("");
	    
	    btn.setBackgroundResource(getArguments().getInt("okButtonBackground"));
	    btn.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("okButtonIcon"), 0, 0, 0);
	    btn.setTag(new WeakReference<CustomDialog>(this));
	    btn.setTextColor(getResources().getColor(R.color.white));
	    btn.setOnClickListener(buttonListener);
	    
	    int okButtonAnim = getArguments().getInt("okButtonAnim");
	    int cancelButtonAnim = getArguments().getInt("cancelButtonAnim");
	    
	    // The animation context is the target fragment's activity, or this dialog's activity when
	    // the id is 0.
	    Activity a = null;
		if(getArguments().getInt("fragmentId") != 0)
			a = getActivity().getFragmentManager().findFragmentById(getArguments().getInt("fragmentId")).getActivity();
		else
			a = getActivity();
	    
	    // An animation id of 0 means that button isn't animated.
	    if(okButtonAnim != 0)
	    	btn.startAnimation( AnimationUtils.loadAnimation(a, okButtonAnim));
	    if(cancelButtonAnim != 0)
	    	cancelBtn.startAnimation( AnimationUtils.loadAnimation(a, cancelButtonAnim));
	    
	    return v;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
