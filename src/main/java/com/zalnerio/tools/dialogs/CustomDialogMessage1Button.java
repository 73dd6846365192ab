/*
 * Shows a one-button message dialog: a title row, message text and an OK button whose background,
 * icon, text and optional animation come from the arguments Bundle the factories fill. It keeps
 * its own static fragmentId and yoMismoRef, separate from CustomDialogHelp's. These let the static
 * button listener find the attached dialog and report BUTTON_OK to the fragment with that id, or
 * to the hosting activity when the id is 0. The view's minimum width is a share of the screen
 * width that depends on orientation.
 */
package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.res.Configuration;
import android.os.Bundle;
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

public class CustomDialogMessage1Button extends CustomDialog {

	// TODO: propose setDialogSize like in CustomDialogHelp

	static WeakReference<CustomDialog> yoMismoRef;
	/**
	 * Target fragment id, 0 meaning the hosting activity. Like yoMismoRef above, it belongs to
	 * this class alone and is shared by all its instances.
	 */
	static int fragmentId;
	
	///////////////////////////////////////////////////////////////////////
    // Parameterized Instantiation
	
	public static CustomDialogMessage1Button newInstance(int fragmentId,
		    int titleBackground,
		    int titleIcon,
		    String title,
		    String promptMsg,
			int okButtonBkg,
		    int okButtonIcon,
		    int okButtonAnim,
		    String okButtonText) {
			
		// The delegate resets the static fragmentId to 0, so the id is set after it. The arguments
		// copy lets onAttach restore it.
		CustomDialogMessage1Button fragment = CustomDialogMessage1Button.newInstance(
				  titleBackground,
				  titleIcon,
				  title,
				  promptMsg,
				  okButtonBkg,
				  okButtonIcon,
				  okButtonAnim,
				  okButtonText); 
			
	    CustomDialogMessage1Button.fragmentId = fragmentId;
	    fragment.getArguments().putInt("fragmentId", fragmentId);
	    
		return fragment;
		
	}
    
    // Builds the dialog and stores its parameters as arguments
	public static CustomDialogMessage1Button newInstance(int titleBackground,
		    int titleIcon,
		    String title,
		    String promptMsg,
			int okButtonBkg,
		    int okButtonIcon,
		    int okButtonAnim,
		    String okButtonText) {
		
		fragmentId = 0; // so not using fragments
		
		// Values live in the arguments so a recreated fragment can rebuild its view from them.
		CustomDialogMessage1Button fragment = new CustomDialogMessage1Button();
	
		Bundle args = new Bundle();
		args.putInt("titleBackground", titleBackground);
		args.putInt("titleIcon", titleIcon);
		args.putString("title", title);
		args.putString("message", promptMsg);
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
    	fragmentId = getArguments().getInt("fragmentId");
    	// fragmentId was just read from the arguments, 0 when absent. A nonzero id requires that
    	// fragment to implement OnDialogDoneListener; otherwise the hosting activity must, or the
    	// cast throws.
    	if (fragmentId != 0) {
            OnDialogDoneListener mCallback = (OnDialogDoneListener) 
	            	activity.getFragmentManager().
	            		findFragmentById(fragmentId);
    	} else {
            OnDialogDoneListener mCallback = (OnDialogDoneListener) getActivity();
    	}
    	
    	// Publishes this instance to the static listener; a later attached dialog of this class
    	// replaces it.
    	yoMismoRef = new WeakReference<CustomDialog>(this);
        
        super.onAttach(activity);
    }
    
    @Override
    public void onDetach() {
    	yoMismoRef = null; // don't let them leak
    	super.onDetach();
    }
    
    @Override
    public void onDestroyView() {
        // On a retained instance, clearing the dismiss message stops onDismiss firing when only
        // the view is destroyed.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setCancelable(true);
        
        // No platform title bar; the layout supplies its own title row.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.customDialog);   
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
        View rootView = inflater.inflate(R.layout.dialogbox_message_1button, 
        		                         container, false);

        // minimum width relative to the screen width
    	try {
    		// Example: a 1080px portrait screen gives a minimum width of 918px (85%), and a 1920px
    		// landscape screen gives 1440px (75%). If reading the orientation fails, 75% is used,
    		// and if anything else fails, no minimum width is set.
    		Integer intDisplayWidth = getResources().getDisplayMetrics().widthPixels;
    		try {
		    	int orientation = getResources().getConfiguration().orientation;
		    	if (orientation == Configuration.ORIENTATION_LANDSCAPE)
		    		intDisplayWidth = new Integer((int)(intDisplayWidth * 0.75));
	    		else intDisplayWidth = new Integer((int)(intDisplayWidth * 0.85));
    		} catch (Exception ex) {
    			intDisplayWidth = new Integer((int)(intDisplayWidth * 0.75));
    		}
    		rootView.setMinimumWidth(intDisplayWidth);
    	} catch (Exception ex) { }
    	
        // These ids are used without null checks, so dialogbox_message_1button must define
        // title_background, title_icon, title_text, prompt_message and btn_ok.
        TableLayout title = (TableLayout) rootView.findViewById(R.id.title_background);
        title.setBackgroundResource(getArguments().getInt("titleBackground"));

		ImageView titleImage = (ImageView) rootView.findViewById(R.id.title_icon);
		titleImage.setImageResource(getArguments().getInt("titleIcon"));
		
		TextView titleText = (TextView) rootView.findViewById(R.id.title_text);
		titleText.setText(getArguments().getString("title"));
        
		TextView message = (TextView) rootView.findViewById(R.id.prompt_message);
		message.setText(getArguments().getString("message"));
        
    	Button ok = (Button) rootView.findViewById(R.id.btn_ok);
        String okButtonText = getArguments().getString("okButtonText");
        // A missing or blank label leaves the button with no text; otherwise the label is padded
        // with two spaces on each side.
        if (okButtonText == null || okButtonText.trim().equals("")) ok.setText("");
        else ok.setText("  " + okButtonText + "  ");
    	ok.setBackgroundResource(getArguments().getInt("okButtonBackground"));
        // Puts the icon on the left at its intrinsic size; 0 for the other sides means no drawable
        // there.
        ok.setCompoundDrawablesWithIntrinsicBounds(getArguments().getInt("okButtonIcon"), 0, 0, 0);
        ok.setTextColor(getResources().getColor(R.color.white));
        ok.setOnClickListener(buttonListener);
        int id = getArguments().getInt("okButtonAnim");
        Activity act = null;
    	// The animation context is the target fragment's activity when fragmentId is set,
    	// otherwise this dialog's. The fragment must then exist, or the chained call throws
    	// NullPointerException.
    	if (fragmentId != 0) {
    		act = getActivity().getFragmentManager().
        		 findFragmentById(fragmentId).
        		 getActivity();
    	} else {
    		act = this.getActivity();
    	}
    	if (id != 0) ok.startAnimation(AnimationUtils.loadAnimation(act, id));
        
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }
 
    private static View.OnClickListener buttonListener = 
    	new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	
            	// Returns quietly when no dialog of this class is attached or the weak reference
            	// has cleared.
            	if (yoMismoRef == null) return;
            	CustomDialog yoMismo = yoMismoRef.get();
            	if (yoMismo == null) return;
            	
            	OnDialogDoneListener myListener = null;
            	// The callback target is looked up at click time from the current static
            	// fragmentId, not kept from onAttach.
            	if (fragmentId != 0) {
            		Activity act = yoMismo.getActivity();
            		myListener = (OnDialogDoneListener) act.getFragmentManager().
        		                  findFragmentById(fragmentId);
            	} else myListener = (OnDialogDoneListener) yoMismo.getActivity();
         		
                if (view.getId() == R.id.btn_ok) {
                    // The listener gets the tag, false and BUTTON_OK before the dialog is
                    // dismissed.
                    myListener.onDialogDone(yoMismo.getTag(), false, BUTTON_OK);
                    yoMismo.dismiss();
                }
            }
    };
    
}
