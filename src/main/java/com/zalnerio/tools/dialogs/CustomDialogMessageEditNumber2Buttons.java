/*
 * Builds a dialog fragment that shows a titled message, a numeric input field and two buttons,
 * styled from an argument Bundle filled by the static factories. onAttach stores the dialog in a
 * static weak reference, and a shared click handler reads it. The handler takes the listener id
 * from that dialog's arguments, using the host activity when the id is 0. On OK it passes the
 * field's current text to onDialogDone, and on cancel it passes "CANCEL"; both paths then hide the
 * cursor and dismiss. The field starts from saved state when there is some, otherwise from the
 * default text stored in the arguments.
 */
package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalnerio.xscanpet.R;

import java.lang.ref.WeakReference;

public class CustomDialogMessageEditNumber2Buttons extends CustomDialog {
	/**
	 * Static and shared by all instances; each dialog reads its own id from its arguments.
	 * A value of 0 means the activity.
	 */
	static int fragmentId = 0;
	
	static WeakReference<CustomDialog> yoMismoRef = null;
	
	/**
	 * Calls the plain factory, which zeroes the static id and builds the Bundle, then adds the
	 * target id to it so the handler and lifecycle methods can read it back.
	 */
	public static CustomDialogMessageEditNumber2Buttons newInstance(int fragmentId,
			int titleBackground, int titleIcon, String title, String message, String defaultText,
			int okButtonBackground, int okButtonIcon, int okButtonAnim, String okButtonText,
			int cancelButtonBackground, int cancelButtonIcon, int cancelButtonAnim, String cancelButtonText) {
		CustomDialogMessageEditNumber2Buttons f = newInstance(
				titleBackground, titleIcon, title, message, defaultText,
				okButtonBackground, okButtonIcon, okButtonAnim, okButtonText,
				cancelButtonBackground, cancelButtonIcon, cancelButtonAnim, cancelButtonText);
		f.fragmentId = fragmentId;
		f.getArguments().putInt("fragmentId", fragmentId);
		return f;
	}
	
	
	/**
	 * Works on whichever dialog onAttach last stored, so it depends on that reference still
	 * pointing at the dialog whose button was clicked.
	 */
	private static View.OnClickListener buttonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A reference cleared in onDetach, or a dialog that has been collected, makes the
			// click do nothing.
			if(yoMismoRef == null)
				return;
			
			CustomDialog yoMismo = yoMismoRef.get();
			if(yoMismo == null)
				return;
			
			OnDialogDoneListener activity = null;
			// This local shadows the static field; the id comes from the dialog's own arguments,
			// and a missing key reads as 0.
			int fragmentId = yoMismo.getArguments().getInt("fragmentId");
			
			if(fragmentId != 0)
				activity = (OnDialogDoneListener) yoMismo.getActivity().getFragmentManager().findFragmentById(fragmentId);
			else
				activity = (OnDialogDoneListener) yoMismo.getActivity();
			
	        // The field is found through the dialog's window, so the handler needs no reference to
	        // the inflated view.
	        EditText input = (EditText) yoMismo.getDialog().findViewById(R.id.input_text);
			
		    if ( v.getId() == R.id.btn_ok ) {
		    	// OK passes the field's Editable as the value with false; cancel passes the string
		    	// "CANCEL" with true.
		    	activity.onDialogDone(yoMismo.getTag(), false, input.getText());
		    	dismissDialogWithEditText(input, yoMismo);
		    } else if( v.getId() == R.id.btn_cancel ) {
		    	activity.onDialogDone(yoMismo.getTag(), true, "CANCEL");
		    	dismissDialogWithEditText(input, yoMismo);
		    }
		  }
	};
	
	public static CustomDialogMessageEditNumber2Buttons newInstance(
			int titleBackground, int titleIcon, String title, String message, String defaultText,
			int okButtonBackground, int okButtonIcon, int okButtonAnim, String okButtonText,
			int cancelButtonBackground, int cancelButtonIcon, int cancelButtonAnim, String cancelButtonText) {
		// Zeroing the shared id means a dialog made only through this factory reports to the host
		// activity.
		fragmentId = 0;
		
		CustomDialogMessageEditNumber2Buttons f = new CustomDialogMessageEditNumber2Buttons();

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
        
        // Seeds the input field on first creation; onSaveInstanceState also falls back to it.
        args.putString("defaultText", defaultText);
        
        f.setArguments(args);
        return f;
    }
    
	
	
	@Override
	public void onAttach(Activity activity) {
		OnDialogDoneListener a = null;
		
		// The listener is resolved from the arguments, as in the click handler, before this dialog
		// is recorded as the shared target.
		int fragmentId = getArguments().getInt("fragmentId");
		if(fragmentId != 0)
			a = (OnDialogDoneListener) activity.getFragmentManager().findFragmentById(fragmentId);
		else
			a = (OnDialogDoneListener) getActivity();
		
		this.yoMismoRef = new WeakReference<CustomDialog>(this);
		
		super.onAttach(activity);
	}
	
	
	
	@Override
	public void onDetach() {
		// Clears the shared target, so the handler ignores clicks until another dialog attaches.
		this.yoMismoRef = null;
		super.onDetach();
	}





	@Override
	public void onDestroyView() {
	    // For a retained instance, clearing the dismiss message stops view teardown from closing
	    // the kept dialog.
	    if (getDialog() != null && getRetainInstance())
	        getDialog().setDismissMessage(null);
	    super.onDestroyView();
	}
    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Back can close the dialog; the platform title is turned off because the layout has its
		// own title row.
		setCancelable(true);
		setStyle(STYLE_NO_TITLE, R.style.customDialog);
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.dialogbox_message_edittext_2buttons, container, false);
		
		// Minimum width: 75% of the screen in landscape, 85% otherwise
		try {
			DisplayMetrics display = getResources().getDisplayMetrics();
			// Example: a 1080 px portrait screen gives a minimum of 918; a 1920 px landscape
			// screen gives 1440.
			int minWidth = new Integer(display.widthPixels);

			int orientation = getResources().getConfiguration().orientation;
	        if(orientation == Configuration.ORIENTATION_LANDSCAPE)
	        	minWidth = new Integer((int) (minWidth * .75));
	        else
	        	minWidth  = new Integer((int) (minWidth * .85));
	        
	        v.setMinimumWidth(minWidth);
	        
		} catch (Exception e) {
			// The fallback applies 75% whatever the orientation, and a second failure keeps the
			// layout's own width.
			try {
				DisplayMetrics display = getResources().getDisplayMetrics();
				v.setMinimumWidth(new Integer((int) (display.widthPixels * .75)));
			} catch (Exception e1) {}
		}
		
		// Recojo los elementos del XML
		TableLayout title = (TableLayout)v.findViewById(R.id.title_background);
		title.setBackgroundResource(getArguments().getInt("titleBackground"));
	    ImageView im = (ImageView)v.findViewById(R.id.title_icon);
	    im.setImageResource(getArguments().getInt("titleIcon"));
	    TextView t = (TextView)v.findViewById(R.id.title_text);
	    t.setText(getArguments().getString("title"));
	    t = (TextView)v.findViewById(R.id.prompt_message);
	    t.setText(getArguments().getString("message"));
	    
	    Button btn = (Button)v.findViewById(R.id.btn_cancel);
	    String cancelButtonText = getArguments().getString("cancelButtonText");
	    // Text that isn't blank is padded with two spaces on each side; blank or null text gives a
	    // button with only its icon.
	    if(cancelButtonText != null && ! cancelButtonText.trim().equals("") )
	    	btn.setText("  " + cancelButtonText + "  ");
	    else
	    	btn.setText("");
	    
	    btn.setBackgroundResource(getArguments().getInt("cancelButtonBackground"));
	    btn.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("cancelButtonIcon"), 0, 0, 0);
	    btn.setTextColor(getResources().getColor(R.color.white));
	    btn.setOnClickListener(buttonListener);
	    // Saved before btn is reused for OK, so both animations can be started at the end.
	    Button cancelBtn = btn;
	    
	    btn = (Button)v.findViewById(R.id.btn_ok);
	    String okButtonText = getArguments().getString("okButtonText");
	    if(okButtonText != null && ! okButtonText.trim().equals("") )
	    	btn.setText("  " + okButtonText + "  ");
	    else
	    	btn.setText("");
	    
	    btn.setBackgroundResource(getArguments().getInt("okButtonBackground"));
	    btn.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("okButtonIcon"), 0, 0, 0);
	    btn.setTextColor(getResources().getColor(R.color.white));
	    btn.setOnClickListener(buttonListener);
	    
	    EditText input = (EditText) v.findViewById(R.id.input_text);
	    
	    // On re-creation, the text saved under "input" replaces the default, so the user's edit
	    // survives.
	    if(savedInstanceState != null)
	    	input.setText(savedInstanceState.getCharSequence("input"));
        else
        	input.setText(getArguments().getString("defaultText")); 
	    
	    // ORs the number class and the decimal and no-suggestion flags into the field's current
	    // input type, so flags from the layout are kept and a decimal point is accepted.
	    input.setInputType(InputType.TYPE_CLASS_NUMBER |
	    		input.getInputType() |
                InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
                InputType.TYPE_NUMBER_FLAG_DECIMAL);
	    
	    int okButtonAnim = getArguments().getInt("okButtonAnim");
	    int cancelButtonAnim = getArguments().getInt("cancelButtonAnim");
	    
	    Activity a = null;
	    int fragmentId = getArguments().getInt("fragmentId");
		// Falls back to the host activity when no fragment has the stored id.
		if(fragmentId != 0 && getActivity().getFragmentManager().findFragmentById(fragmentId) != null)
			a = getActivity().getFragmentManager().findFragmentById(fragmentId).getActivity();
		else
			a = getActivity();
	    
	    if(okButtonAnim != 0)
	    	btn.startAnimation( AnimationUtils.loadAnimation(a, okButtonAnim));
	    if(cancelButtonAnim != 0)
	    	cancelBtn.startAnimation( AnimationUtils.loadAnimation(a, cancelButtonAnim));
	    
	    return v;
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
    	// Looks for the field in the activity's view tree; when it isn't found there, the default
    	// text is saved instead, so "input" always gets an entry.
    	EditText input = (EditText) getActivity().findViewById(R.id.input_text);
    	if(input != null)
    		outState.putCharSequence("input", input.getText());
    	else
    		outState.putCharSequence("input", getArguments().getString("defaultText"));
	}

	/**
	 * Hides the cursor before dismissing; the TextView parameter accepts the EditText that the
	 * handler passes in.
	 */
	private static void dismissDialogWithEditText(TextView t, CustomDialog yoMismo) {
		t.setCursorVisible(false);
    	yoMismo.dismiss();
	}
}
