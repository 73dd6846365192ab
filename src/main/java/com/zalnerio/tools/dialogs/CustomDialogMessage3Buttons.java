/*
 * Builds a dialog fragment with a titled message and three buttons (two that confirm, one that
 * cancels), styled from an argument Bundle filled by the static factories. A static click handler
 * takes the dialog and the listener id from two static fields. For that reason every button is
 * wired to a per-instance wrapper that first points those fields at its own dialog, reloading the
 * id from that dialog's arguments, and then delegates to the handler. The handler resolves the
 * listener (a fragment by id, or the host activity when the id is 0), reports which button was
 * pressed and dismisses. onAttach and onDetach also write the shared reference, and onAttach and
 * onCreateView refresh the shared id.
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

public class CustomDialogMessage3Buttons extends CustomDialog {
	/**
	 * Static and shared by all instances; each dialog reloads it from its arguments before use.
	 * A value of 0 means the activity is the listener.
	 */
	static int fragmentId = 0;
	
	/**
	 * Points to the instance attached last, or to the dialog whose button was clicked last.
	 */
	static WeakReference<CustomDialog> yoMismoRef = null;
	
	/**
	 * Delegates to the plain factory, which zeroes the static id and creates the Bundle, and only
	 * then stores the target id, both statically and in the arguments.
	 */
	public static CustomDialogMessage3Buttons newInstance(int fragmentId,
			int titleBackground, int titleIcon, String title, String message,
			int ok1ButtonBackground, int ok1ButtonIcon, int ok1ButtonAnim, String ok1ButtonText,
			int ok2ButtonBackground, int ok2ButtonIcon, int ok2ButtonAnim, String ok2ButtonText,
			int cancelButtonBackground, int cancelButtonIcon, int cancelButtonAnim, String cancelButtonText) {
		CustomDialogMessage3Buttons f = newInstance(
				titleBackground, titleIcon, title, message,
				ok1ButtonBackground, ok1ButtonIcon, ok1ButtonAnim, ok1ButtonText,
				ok2ButtonBackground, ok2ButtonIcon, ok2ButtonAnim, ok2ButtonText,
				cancelButtonBackground, cancelButtonIcon, cancelButtonAnim, cancelButtonText);
		// This writes the one static field through the instance; each wrapper and onAttach
		// overwrite it later from that dialog's arguments.
		f.fragmentId = fragmentId;
		f.getArguments().putInt("fragmentId", fragmentId);
		return f;
	}
	
	
	/**
	 * Acts only on whatever the two static fields hold when it runs, so they must be set just
	 * before it is called; the wrapper built in onCreateView does this.
	 */
	private static View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The reference is null after onDetach, and get() returns null for a collected dialog;
			// either way the click is dropped.
			if(yoMismoRef == null)
				return;
			
			CustomDialog yoMismo = yoMismoRef.get();
			if(yoMismo == null)
				return;
			
			OnDialogDoneListener activity = null;
			
			// Uses the static id, which the wrapper has just set from the clicked dialog's
			// arguments.
			if(fragmentId != 0)
				activity = (OnDialogDoneListener) yoMismo.getActivity().getFragmentManager().findFragmentById(fragmentId);
			else
				activity = (OnDialogDoneListener) yoMismo.getActivity();
			
		    // OK_1 and OK_2 both pass false, cancel passes true with "CANCEL", and every branch
		    // dismisses after reporting; any other id does nothing.
		    if ( v.getId() == R.id.btn_ok1 ) {
		    	activity.onDialogDone(yoMismo.getTag(), false, "OK_1");
		    	yoMismo.dismiss();
		    } else if ( v.getId() == R.id.btn_ok2) {
		    	activity.onDialogDone(yoMismo.getTag(), false, "OK_2");
		    	yoMismo.dismiss();
		    } else if( v.getId() == R.id.btn_cancel ) {
		    	activity.onDialogDone(yoMismo.getTag(), true, "CANCEL");
		    	yoMismo.dismiss();
		    }
		  }
	};
	
	/**
	 * Zeroes the shared id first, so a dialog made only through this factory targets the host
	 * activity; everything the view needs goes into the arguments.
	 */
	public static CustomDialogMessage3Buttons newInstance(
			int titleBackground, int titleIcon, String title, String message,
			int ok1ButtonBackground, int ok1ButtonIcon, int ok1ButtonAnim, String ok1ButtonText,
			int ok2ButtonBackground, int ok2ButtonIcon, int ok2ButtonAnim, String ok2ButtonText,
			int cancelButtonBackground, int cancelButtonIcon, int cancelButtonAnim, String cancelButtonText) {
		fragmentId = 0;
		CustomDialogMessage3Buttons f = new CustomDialogMessage3Buttons();

        Bundle args = new Bundle();
        args.putInt("titleBackground", titleBackground);
        args.putInt("titleIcon",  	titleIcon);
        args.putString("title", 	title);
        args.putString("message", 	message);
        
        args.putInt("ok1ButtonBackground", ok1ButtonBackground);
        args.putInt("ok1ButtonIcon",  ok1ButtonIcon);
        args.putInt("ok1ButtonAnim",  ok1ButtonAnim);
        args.putString("ok1ButtonText",  ok1ButtonText);
        
        args.putInt("ok2ButtonBackground", ok2ButtonBackground);
        args.putInt("ok2ButtonIcon",  ok2ButtonIcon);
        args.putInt("ok2ButtonAnim",  ok2ButtonAnim);
        args.putString("ok2ButtonText",  ok2ButtonText);
        
        args.putInt("cancelButtonBackground", cancelButtonBackground);
        args.putInt("cancelButtonIcon",  cancelButtonIcon);
        args.putInt("cancelButtonAnim",   cancelButtonAnim);
        args.putString("cancelButtonText",  cancelButtonText);
        
        f.setArguments(args);
        return f;
    }
    
	
	
	@Override
	public void onAttach(Activity activity) {
		OnDialogDoneListener a = null;
		
		// Reloads the shared id from this dialog's arguments, with 0 when the key is absent, so
		// the static field matches the dialog now attaching.
		fragmentId = getArguments().getInt("fragmentId", 0);
		if(fragmentId != 0)
			a = (OnDialogDoneListener) activity.getFragmentManager().findFragmentById(fragmentId);
		else
			a = (OnDialogDoneListener) getActivity();
		
		// This dialog becomes the target for any static-handler call made before a wrapper resets
		// the reference.
		this.yoMismoRef = new WeakReference<CustomDialog>(this);

		super.onAttach(activity);
	}
	
	
	
	@Override
	public void onDetach() {
		// After this, the static handler drops calls until onAttach or a wrapper sets the
		// reference again.
		this.yoMismoRef = null;
		super.onDetach();
	}





	@Override
	public void onDestroyView() {
	    // For a retained instance, removing the dismiss message stops the view teardown from
	    // closing the kept dialog.
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back can close the dialog; the layout draws its own title row, so the platform title is
		// turned off.
		setCancelable(true);
		setStyle(STYLE_NO_TITLE, R.style.customDialog);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialogbox_message_3buttons, container, false);
		// This local listener shadows the static one, and every button gets it. Because it writes
		// both statics right before delegating, the shared handler acts on this instance even if
		// another dialog of this class attached later.
		View.OnClickListener buttonListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				yoMismoRef = new WeakReference<CustomDialog>(CustomDialogMessage3Buttons.this);
				fragmentId = getArguments().getInt("fragmentId", 0);
				CustomDialogMessage3Buttons.buttonListener.onClick(view);
			}
		};
		
		// Minimum width: 75% of the screen in landscape, 85% otherwise
		try {
			DisplayMetrics display = getResources().getDisplayMetrics();
			// Example: 720 px wide in portrait gives (int)(720 × 0.85) = 612; 1280 px in landscape
			// gives 960.
			int minWidth = new Integer(display.widthPixels);

			int orientation = getResources().getConfiguration().orientation;
	        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
	        	minWidth = new Integer((int) (minWidth * .75));
	        else
	        	minWidth  = new Integer((int) (minWidth * .85));
	        
	        v.setMinimumWidth(minWidth);
	        
		} catch (Exception e) {
			// If the orientation can't be read, 75% is applied; a second failure leaves the
			// layout's own width.
			try {
				DisplayMetrics display = getResources().getDisplayMetrics();
				v.setMinimumWidth(new Integer((int) (display.widthPixels * .75)));
			} catch (Exception e1) {}
		}
		
		// Recojo los elementos del XML
		TableLayout title = (TableLayout)v.findViewById(R.id.title_background);
		// A 0 resource id in the arguments clears the background or icon.
		title.setBackgroundResource(getArguments().getInt("titleBackground"));
	    ImageView im = (ImageView)v.findViewById(R.id.title_icon);
	    im.setImageResource(getArguments().getInt("titleIcon"));
	    TextView t = (TextView)v.findViewById(R.id.title_text);
	    t.setText(getArguments().getString("title"));
	    t = (TextView)v.findViewById(R.id.prompt_message);
	    t.setText(getArguments().getString("message"));
	    
	    Button btn = (Button)v.findViewById(R.id.btn_cancel);
	    String cancelButtonText = getArguments().getString("cancelButtonText");
	    // Text that isn't blank is padded with two spaces on each side; null or whitespace-only
	    // text leaves just the icon.
	    if(cancelButtonText != null && ! cancelButtonText.trim().equals("") )
	    	btn.setText("  " + cancelButtonText + "  ");
	    else
	    	btn.setText("");
	    
	    btn.setBackgroundResource(getArguments().getInt("cancelButtonBackground"));
	    btn.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("cancelButtonIcon"), 0, 0, 0);
	    btn.setTextColor(getResources().getColor(R.color.white));
	    btn.setOnClickListener(buttonListener);
	    // Kept because btn is reassigned; after the OK_2 button is set up, btn holds that button
	    // for its animation.
	    Button cancelBtn = btn;
	    
	    btn = (Button)v.findViewById(R.id.btn_ok1);
	    String okButtonText = getArguments().getString("ok1ButtonText");
	    if(okButtonText != null && ! okButtonText.trim().equals("") )
	    	btn.setText("  " + okButtonText + "  ");
	    else
	    	btn.setText("");
	    
	    btn.setBackgroundResource(getArguments().getInt("ok1ButtonBackground"));
	    btn.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("ok1ButtonIcon"), 0, 0, 0);
	    btn.setTextColor(getResources().getColor(R.color.white));
	    btn.setOnClickListener(buttonListener);
	    // Kept for the OK_1 animation, as btn moves on to the OK_2 button next.
	    Button ok1Btn = btn;
	    
	    btn = (Button)v.findViewById(R.id.btn_ok2);
	    okButtonText = getArguments().getString("ok2ButtonText");
	    if(okButtonText != null && ! okButtonText.trim().equals("") )
	    	btn.setText("  " + okButtonText + "  ");
	    else
	    	btn.setText("");
	    
	    btn.setBackgroundResource(getArguments().getInt("ok2ButtonBackground"));
	    btn.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("ok2ButtonIcon"), 0, 0, 0);
	    btn.setTextColor(getResources().getColor(R.color.white));
	    btn.setOnClickListener(buttonListener);
	    
	    int ok1ButtonAnim = getArguments().getInt("ok1ButtonAnim");
	    int ok2ButtonAnim = getArguments().getInt("ok2ButtonAnim");
	    int cancelButtonAnim = getArguments().getInt("cancelButtonAnim");
	    
	    Activity a = null;
		// Refreshes the shared id from this dialog's arguments before choosing the context for the
		// animations.
		fragmentId = getArguments().getInt("fragmentId", 0);
		if(fragmentId != 0)
			a = getActivity().getFragmentManager().findFragmentById(fragmentId).getActivity();
		else
			a = getActivity();
	    
	    // Each animation id of 0 leaves its button still; btn here is the OK_2 button.
	    if(ok1ButtonAnim != 0)
	    	ok1Btn.startAnimation( AnimationUtils.loadAnimation(a, ok1ButtonAnim));
	    if(ok2ButtonAnim != 0)
	    	btn.startAnimation( AnimationUtils.loadAnimation(a, ok2ButtonAnim));
	    if(cancelButtonAnim != 0)
	    	cancelBtn.startAnimation( AnimationUtils.loadAnimation(a, cancelButtonAnim));
	    
	    return v;
	}
	
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
