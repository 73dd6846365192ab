/*
 * Extends the help dialog with one or two tutorial links. The factories store URLTutorial1 and
 * URLTutorial2 next to the parent's argument keys. onCreateView adds click listeners to views with
 * the tutorials ids in the content layout, and a click opens the matching URL with an ACTION_VIEW
 * intent. The listeners are static and reach the live dialog through the inherited yoMismoRef,
 * while attaching, sizing and the OK button behave as in CustomDialogHelp.
 */
package com.zalnerio.tools.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnerio.xscanpet.R;

public class CustomDialogHelpWithVideoTutorial extends CustomDialogHelp {

	///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    //
    // Short forms with the default look

	public static CustomDialogHelpWithVideoTutorial newInstance(int fragmentId, String title,
    		                                        int layout,
    		                                        String URLTutorial1,
    		                                        String URLTutorial2) {
		
		// Delegates to the default-look factory, which builds the dialog and zeroes the shared
		// static fragmentId before this form sets it.
		CustomDialogHelpWithVideoTutorial fragment = CustomDialogHelpWithVideoTutorial.newInstance(title,
				  layout, 
				  URLTutorial1,
				  URLTutorial2); 
		
		CustomDialogHelpWithVideoTutorial.fragmentId = fragmentId;
		
		return fragment;
		
	}
	
	public static CustomDialogHelpWithVideoTutorial newInstance(
  		  String title,
		  int layout,
		  String URLTutorial1,
		  String URLTutorial2) {
			
        // Same default look as CustomDialogHelp's short form.
        int titleBackground = R.drawable.dialogbox_shape_rect_material_bluegray;	
	    int titleIcon = R.drawable.navdrawer_help;	
		int okButtonBkg = R.drawable.dialogbox_shape_circle_material_green; 
	    int okButtonIcon = R.drawable.ic_action_accept;
	    int okButtonAnim = R.anim.dialogbox_zoom_blink;
	    String okButtonText = null;    
	    
	    return CustomDialogHelpWithVideoTutorial.newInstance(titleBackground, titleIcon, title, 
	    		  layout,
	    		  okButtonBkg, okButtonIcon, okButtonAnim, 
	    		  okButtonText,
	    		  URLTutorial1,
	    		  URLTutorial2);  
		
	}
	
	// Fully parameterized forms
	public static CustomDialogHelpWithVideoTutorial newInstance(int fragmentId,
		    int titleBackground,
		    int titleIcon,
		    String title,
		    int layout,
			int okButtonBkg,
		    int okButtonIcon,
		    int okButtonAnim,
		    String okButtonText,
		    String URLTutorial1,
		    String URLTutorial2) {
			
		// Delegates to the full factory, then sets the shared static fragmentId, which that call
		// reset to 0.
		CustomDialogHelpWithVideoTutorial fragment = CustomDialogHelpWithVideoTutorial.newInstance(
				  titleBackground,
				  titleIcon,
				  title,
				  layout,
				  okButtonBkg,
				  okButtonIcon,
				  okButtonAnim,
				  okButtonText,
				  URLTutorial1,
				  URLTutorial2); 
			
	    CustomDialogHelp.fragmentId = fragmentId;
	    
		return fragment;
		
	}
	
	public static CustomDialogHelpWithVideoTutorial newInstance(
		    int titleBackground,
		    int titleIcon,
		    String title,
		    int layout,
			int okButtonBkg,
		    int okButtonIcon,
		    int okButtonAnim,
		    String okButtonText,
		    String URLTutorial1,
		    String URLTutorial2) {
		
		CustomDialogHelp.fragmentId = 0; // don't use fragments
		
		// Same argument keys as the parent so its onCreateView can read them, plus the two URL
		// keys. Either URL may be null, which decides how many links onCreateView wires up.
		CustomDialogHelpWithVideoTutorial fragment = new CustomDialogHelpWithVideoTutorial();
		Bundle args = new Bundle();
		args.putInt("titleBackground", titleBackground);
		args.putInt("titleIcon", titleIcon);
		args.putString("title", title);
		args.putInt("layout", layout);
		args.putInt("okButtonBackground", okButtonBkg);
		args.putInt("okButtonIcon", okButtonIcon);	
		args.putInt("okButtonAnim", okButtonAnim);
		args.putString("okButtonText", okButtonText);
		args.putString("URLTutorial1", URLTutorial1);
		args.putString("URLTutorial2", URLTutorial2);   

		fragment.setArguments(args);
		return fragment;
		
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	
		// The parent builds the frame and the content layout first, so the tutorial views can then
		// be looked up in it.
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		String url1 = getArguments().getString("URLTutorial1");
		String url2 = getArguments().getString("URLTutorial2");
        // First URL only: just the icon and text of tutorial 1 get the listener, not its site
        // link. With no first URL, nothing is wired, even if a second URL is given.
        if (url1 != null && url2 == null) {
	    	final ImageView clipArt1 = (ImageView) rootView.findViewById(R.id.tutorials1a);
	    	final TextView text1 = (TextView) rootView.findViewById(R.id.tutorials1b);
	    	// Each view is checked because the content layout may not contain that id.
	    	if (clipArt1 != null) clipArt1.setOnClickListener(videoListener1);
	    	if (text1 != null) text1.setOnClickListener(videoListener1);
        }
        // Both URLs: icon, text and site link of each tutorial are wired to their own listener.
        if (url1 != null && url2 != null) {
	    	final ImageView clipArt1 = (ImageView) rootView.findViewById(R.id.tutorials1a);
	    	final TextView text1 = (TextView) rootView.findViewById(R.id.tutorials1b);
	    	final TextView siteLink1 = (TextView) rootView.findViewById(R.id.tutorials1c);
	    	if (clipArt1 != null) clipArt1.setOnClickListener(videoListener1);
	    	if (text1 != null) text1.setOnClickListener(videoListener1);
	    	if (siteLink1 != null) siteLink1.setOnClickListener(videoListener1);
	    	
	    	final ImageView clipArt2 = (ImageView) rootView.findViewById(R.id.tutorials2a);
	    	final TextView text2 = (TextView) rootView.findViewById(R.id.tutorials2b);
	    	final TextView siteLink2 = (TextView) rootView.findViewById(R.id.tutorials2c);
	    	if (clipArt2 != null) clipArt2.setOnClickListener(videoListener2);
	    	if (text2 != null) text2.setOnClickListener(videoListener2);
	    	if (siteLink2 != null) siteLink2.setOnClickListener(videoListener2);
        }
		
        return rootView;
	}
	
	///////////////////////////////////////////////////////////////////
    // first video listener
    private static final View.OnClickListener videoListener1 = 
    	new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Returns quietly when no dialog is attached. Errors while opening the URL, such
            	// as no app able to view it, are printed rather than thrown.
            	if (yoMismoRef == null) return;
            	CustomDialog yoMismo = yoMismoRef.get();
            	if (yoMismo == null) return;
            	CustomDialogHelpWithVideoTutorial myListener = (CustomDialogHelpWithVideoTutorial) yoMismo;
            	try {
            		myListener.viewVideo1();
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
            }
    };
    
    private void viewVideo1() {
		// Read from the arguments at click time, so it is the URL stored by the factory.
		String url = getArguments().getString("URLTutorial1"); 
		viewVideo(url);
    }
    
    ///////////////////////////////////////////////////////////////////
    // second video listener
    private static final View.OnClickListener videoListener2 = 
    	new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// Same as the first listener, but opens the second URL.
            	if (yoMismoRef == null) return;
            	CustomDialog yoMismo = yoMismoRef.get();
            	if (yoMismo == null) return;
            	CustomDialogHelpWithVideoTutorial myListener = (CustomDialogHelpWithVideoTutorial) yoMismo;
            	try {
            		myListener.viewVideo2();
                } catch (Exception ex) {
                	ex.printStackTrace();
                }
                
            }
    };
    
    private void viewVideo2() {
		String url = getArguments().getString("URLTutorial2"); 
		viewVideo(url);
    }
    
    /**
     * Opens the URL in whatever app handles ACTION_VIEW for it; FLAG_ACTIVITY_NEW_TASK lets the
     * viewer start as its own task.
     */
    private void viewVideo(String url) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(i);
    }
}
