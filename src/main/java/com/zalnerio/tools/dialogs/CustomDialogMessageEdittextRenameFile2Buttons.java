/*
 * A dialog fragment that shows a title, a message, two text fields and OK/Cancel buttons, and
 * reports the combined text to whoever asked for it. The newInstance methods pack every setting
 * into the arguments bundle, and onCreateView reads them back to build the view. onAttach stores
 * the fragment id and a weak reference to the dialog in static fields. The shared click listener
 * uses those fields to find the dialog and its listener, which is the fragment with that id or
 * else the activity. It then calls onDialogDone and dismisses. Because the fields are static, each
 * attach overwrites them, and clicks act on the most recently attached dialog.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalnerio.xscanpet.R;

import java.lang.ref.WeakReference;

/**
 * Dialog box with a message and two text inputs used to rename a file, with OK and Cancel buttons.
 *
 */
public class CustomDialogMessageEdittextRenameFile2Buttons extends CustomDialog {
	/**
	 * Receives a weak reference to this dialog as a callback point.
	 */
	static WeakReference < CustomDialog > yoMismoRef;
	/**
	 * The parent fragment ID (where the dialog will return the response).
	 */
	static int fragmentId;

	

	/**
	 * Listener interface for buttons
	 */
	private static View.OnClickListener	buttonListener = 
					new View.OnClickListener() {
						// Shared by both buttons of every instance, so it learns the dialog only
						// from the static weak reference and never from the clicked view.
						@Override
						public void onClick(View view) {

							// The reference is null before any dialog is attached and again after
							// onDetach, so late clicks do nothing.
							if  (   ( 
												yoMismoRef == null 
									)
								)
							{		
								return;
							}

							// The referent can already be collected, which is checked next.
							final CustomDialog dialogoIngles = yoMismoRef.get();

							if (dialogoIngles == null) {
								return; /* ESTA PERDIDO */
							}

							OnDialogDoneListener activity;

							// If we are embedded in a fragment, that fragment is our listener.
							if ( (fragmentId != 0))
							{
								// The fragment with this id must implement OnDialogDoneListener,
								// otherwise the cast throws ClassCastException.
								activity = (OnDialogDoneListener) dialogoIngles.getActivity().getFragmentManager()
																			   .findFragmentById(fragmentId);
							}
							// Otherwise our parent activity is.
							else
							{
								activity = (OnDialogDoneListener)dialogoIngles.getActivity();
							}


							// Bundle up our input
							EditText editText1 = (EditText) dialogoIngles.
															getDialog().
															findViewById(R.id.input_text1);
							
							// The second field is read as a TextView, matching how onCreateView
							// and onSaveInstanceState treat it.
							TextView editText2 = (TextView) dialogoIngles.
														  getDialog().
														  findViewById(R.id.input_text2);


							// Get the texts introduced to build a string with both.
							String input_text ="";

							// Both texts default to empty, so a null getText leaves the result
							// computable.
							String input_text1 = "";
							String input_text2 = "";

							if (editText1.getText()!=null)
								input_text1 = editText1.getText().toString();

							// Only the second text is trimmed, so spaces typed around the first
							// text are kept.
							if (editText2.getText()!=null)
								input_text2 = editText2.getText().toString().trim();


							// Input 1 is mandatory
							if (   (!input_text1.equals(""))
								)
							{
								// If Input 2 is empty then the input_text is just Input 1
								if (input_text2.equals(""))
									input_text = input_text1;
								else
									// Otherwise input_text is Input 1 followed by Input 2
									input_text = input_text1+input_text2;

							}

							// The text is only built when the first field is non-empty. For
							// example, "photo" and " .jpg " give "photo.jpg", but "" and ".jpg"
							// give "". OK reports cancelled=false even when the result is empty.
							if (view.getId() == R.id.btn_ok) 	
							{		
								// Tell our listener that it is done!
								activity.onDialogDone(dialogoIngles.getTag(),false,input_text);
								// The listener is told before dismissing, while getTag and the
								// views are still valid.
								CustomDialogMessageEdittextRenameFile2Buttons.dismissDialogWithEditText(editText1, editText2, dialogoIngles);
							} 
							else if (view.getId() == R.id.btn_cancel) 
							{

								// Tell our listener that it was canceled.
								activity.onDialogDone(dialogoIngles.getTag(),true,"CANCEL");
								// Cancel ignores the typed text and always reports the literal
								// "CANCEL".
								CustomDialogMessageEdittextRenameFile2Buttons.dismissDialogWithEditText(editText1, editText2, dialogoIngles);
							}
						}
					};


	public static CustomDialogMessageEdittextRenameFile2Buttons newInstance(
										int    fragmentId,
										int       titleBackground,
										int       titleIcon,
										String    title     ,
										String    message     ,
										String defaultText1,
										String defaultText2,
										int    okButtonBackground,
										int    okButtonIcon,
										int    okButtonAnim,
										String    okButtonText,
										int    cancelButtonBackground,
										int    cancelButtonIcon,
										int    cancelButtonAnim,
										String cancelButtonText
										)
	{
		// The delegate resets the static fragmentId to 0, so the assignment below must come after
		// this call.
		CustomDialogMessageEdittextRenameFile2Buttons frag =
										newInstance(
												titleBackground,
												titleIcon,
												title,
												message,
												defaultText1,
												defaultText2,
												okButtonBackground,
												okButtonIcon,
												okButtonAnim,
												okButtonText,
												cancelButtonBackground,
												cancelButtonIcon,
												cancelButtonAnim,
												cancelButtonText);

		// fragmentId is static and shared by every instance; each dialog also keeps its own in its
		// arguments and reads it back when attached.
		frag.fragmentId=fragmentId;
		// Storing the id in the arguments lets onAttach restore it after the fragment is
		// recreated, for example on rotation.
		frag.getArguments().putInt("fragmentId", fragmentId);
		return frag;
	}

	/* This is what you call in the calling fragment or activity */
	public static CustomDialogMessageEdittextRenameFile2Buttons newInstance(
										int       titleBackground,
										int       titleIcon,
										String    title     ,
										String    message     ,
										String 	  defaultText1,
										String 	  defaultText2,
										int       okButtonBackground,
										int       okButtonIcon,
										int       okButtonAnim,
										String    okButtonText,
										int       cancelButtonBackground,
										int       cancelButtonIcon,
										int       cancelButtonAnim,
										String    cancelButtonText)
	{
		// The parent activity requesting the input will be.
		CustomDialogMessageEdittextRenameFile2Buttons.fragmentId=0;

		// Each key written below must match the key read in onCreateView and onSaveInstanceState.
		// Otherwise getInt yields 0 and getString yields null.
		CustomDialogMessageEdittextRenameFile2Buttons yourFragment = new CustomDialogMessageEdittextRenameFile2Buttons();
		
		Bundle parameters = new Bundle();		

		parameters.putInt   ("titleBackground"      , titleBackground);
		parameters.putInt   ("titleIcon"      		, titleIcon);
		parameters.putString("title"                , title);
		parameters.putString("message"              , message);
		
		parameters.putInt	 ("okButtonBackground"   , okButtonBackground);
		parameters.putInt	 ("okButtonIcon"         , okButtonIcon);
		parameters.putInt	 ("okButtonAnim"         , okButtonAnim);
		parameters.putString ("okButtonText"         , okButtonText);
		
		parameters.putInt	 ("cancelButtonBackground"  , cancelButtonBackground);
		parameters.putInt	 ("cancelButtonIcon"        , cancelButtonIcon);
		parameters.putInt	 ("cancelButtonAnim"        , cancelButtonAnim);
		parameters.putString ("cancelButtonText"        , cancelButtonText);
		
		parameters.putString ("defaultText1"         , defaultText1);
		parameters.putString ("defaultText2"         , defaultText2);
		
		
		// Set it as our fragments arguments. 
		// Bundle will survive and will not get cleared during rotation.
		yourFragment.setArguments(parameters);

		return yourFragment;
	}

	/**
	 * Called at attach to check who called us and remember this dialog.
	 */
	@Override
	public void onAttach(Activity activity) 
	{
		// Our invoker can be an activity with a fragment embedded
		fragmentId = getArguments().getInt("fragmentId");
		// getInt returns 0 when the key is absent, which is the case for dialogs built without a
		// fragment id, so those report to the activity.
		if ( (fragmentId != 0))
		{
			// These casts throw ClassCastException at attach time if the caller does not implement
			// OnDialogDoneListener.
			OnDialogDoneListener d = (OnDialogDoneListener) activity.getFragmentManager().
												findFragmentById(fragmentId);
		}
		// or an activity
		else
		{
			OnDialogDoneListener d = (OnDialogDoneListener)getActivity();
		}

		// This overwrites any reference left by another instance, so the click listener always
		// targets the latest attached dialog.
		yoMismoRef = new WeakReference < CustomDialog > (this);
		
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		// Clearing the reference makes the click listener return early once this dialog has left
		// its activity.
		yoMismoRef = null;
		super.onDetach();
	}


	@Override
	public void onDestroyView() {
		// For a retained instance, clearing the dismiss message keeps the framework from
		// dismissing the dialog when its view is torn down during recreation.
		if ( (getDialog() != null) && (getRetainInstance() == true)) {
			getDialog().setDismissMessage (null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreate(Bundle aSavedState) 
	{
		super.onCreate(aSavedState);
		setCancelable(true);
		setStyle( STYLE_NO_TITLE,R.style.customDialog);
	}

	
	/**
	 * Create the dialog with all the widgets we need.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedState) {

		View root = inflater.inflate(R.layout.dialogbox_message_edittext_2buttons_rename_file,
									 parent, 
									 false);
		
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();            
			// The minimum width is 75% of the screen in landscape and 85% otherwise. A 1080 px
			// portrait screen gives 918 px, and a 1920 px landscape screen gives 1440 px.
			Integer width_for_No_Title = new Integer((int) (metrics.widthPixels*0.75));  

			try 
			{
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
					width_for_No_Title = new Integer((int) (metrics.widthPixels*0.75)); 
				else
					width_for_No_Title = new Integer((int) (metrics.widthPixels*0.85));  
			} 
			catch (Exception ex3) 
			{
				// If reading the orientation fails, the width falls back to 75%. If the metrics
				// themselves fail, the outer catch leaves the layout's own width.
				width_for_No_Title = new Integer((int) (metrics.widthPixels*0.75)); 
			}
			root.setMinimumWidth(width_for_No_Title);
		} catch (Exception ex2) {

		}


		// Title
		TableLayout t_title_background = (TableLayout) root.findViewById(R.id.title_background);
		// Resource ids come from the arguments, so a missing key gives 0 here.
		t_title_background.setBackgroundResource(
							getArguments().getInt("titleBackground"));

		ImageView title_icon = (ImageView) root.findViewById(R.id.title_icon);
		title_icon.setImageResource(getArguments().getInt   ("titleIcon"));

		TextView title = (TextView) root.findViewById(R.id.title_text);
		title.setText(getArguments().getString("title"));

		// Message
		TextView message = (TextView) root.findViewById(R.id.prompt_message);
		message.setText (getArguments().getString("message"));
		
		
		// Cancel button
		Button clickablebtn_cancel = (Button) root.findViewById(R.id.btn_cancel);

		String cancelButtonText = getArguments().getString("cancelButtonText");

		// A null or blank label leaves only the icon. Any other label is padded with two spaces on
		// each side, so "Cancel" becomes "  Cancel  ".
		if ( cancelButtonText == null || 
			 cancelButtonText.trim().equals("") )
		{
			clickablebtn_cancel.setText("");
		}
		else
		{
			clickablebtn_cancel.setText("  "+getArguments().getString 	   ("cancelButtonText")+"  ");
		}

		clickablebtn_cancel.setBackgroundResource(getArguments().getInt   ("cancelButtonBackground"));
		clickablebtn_cancel.setCompoundDrawablesWithIntrinsicBounds(
								getArguments().getInt   ("cancelButtonIcon"),
								0,0,0);
		clickablebtn_cancel.setTextColor(getResources().getColor(R.color.white));
		clickablebtn_cancel.setOnClickListener(buttonListener);

		// Ok Button
		Button clickablebtn_ok = (Button) root.findViewById(R.id.btn_ok);
		
		String okButtonText = getArguments().getString("okButtonText");

		if ( okButtonText == null || 
			 okButtonText.trim().equals("") )
		{
			clickablebtn_ok.setText("");
		}
		else
		{
			clickablebtn_ok.setText("  "+getArguments().getString 	   ("okButtonText")+"  ");
		}

		clickablebtn_ok.setBackgroundResource(getArguments().getInt   ("okButtonBackground"));
		clickablebtn_ok.setCompoundDrawablesWithIntrinsicBounds(
										getArguments().getInt   ("okButtonIcon"),
										0,0,0); 
		clickablebtn_ok.setTextColor(getResources().getColor(R.color.white));
		clickablebtn_ok.setOnClickListener(buttonListener);

		
		// input text
		EditText input_text1 = (EditText) root.findViewById(R.id.input_text1);

		// On first creation the saved state is null and the defaults from newInstance are used.
		// After recreation, the text saved under "input1" wins over the default.
		if  ( savedState == null ) 
		{
			input_text1.setText(getArguments().getString 	   ("defaultText1"));
		}
		else
		{
			input_text1.setText(  savedState.getCharSequence("input1"));
		}

	
		// OR-ing keeps the layout's existing input type bits and only adds the no-suggestions
		// flag.
		input_text1.setInputType(input_text1.getInputType()| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// input text
		TextView input_text2 = (TextView) root.findViewById(R.id.input_text2);

		if  ( savedState == null ) 
		{
			input_text2.setText(getArguments().getString 	   ("defaultText2"));
		}
		else
		{
			input_text2.setText(  savedState.getCharSequence("input2"));
		}

	
		input_text2.setInputType(input_text2.getInputType()| InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		// Buttons
		int okButtonAnim     = getArguments().getInt   ("okButtonAnim");
		int cancelButtonAnim = getArguments().getInt   ("cancelButtonAnim");

		Activity callerActivity = null;
		// With a fragment id, the animations load from that fragment's activity, so the fragment
		// must be present or findFragmentById returns null.
		if ( fragmentId!=0 )
		{
			callerActivity = getActivity().getFragmentManager().findFragmentById(fragmentId).
							getActivity();
		}
		else
			callerActivity = getActivity();

		// Regular animation?
		if ( okButtonAnim!=0 ) {
			// An animation id of 0 means no animation, so the button is left still.
			Animation anim = AnimationUtils.loadAnimation(callerActivity, okButtonAnim);
			clickablebtn_ok.startAnimation(anim); 
		}
		if ( cancelButtonAnim!=0 ) {
			Animation anim = AnimationUtils.loadAnimation(callerActivity, cancelButtonAnim);
			clickablebtn_cancel.startAnimation(anim); 
		}

		
		
		// Done
		return root;
	}	


	/**
	 * If a field cannot be found, the default text from the arguments is saved instead, so
	 * onCreateView always has a value to restore.
	 */
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    super.onSaveInstanceState(savedInstanceState);
	    
		// Input 1
		EditText input_text1 = (EditText) getActivity().findViewById(R.id.input_text1);
		if ( input_text1!=null )
		{
		    savedInstanceState.putCharSequence("input1", input_text1.getText()   );
		}
		else
			savedInstanceState.putCharSequence("input1", getArguments().getString 	   ("defaultText1"));
		
		// Input 2
		TextView input_text2 = (TextView) getActivity().findViewById(R.id.input_text2);
		if ( input_text2!=null )
		{
		    savedInstanceState.putCharSequence("input2",input_text2.getText()   );
		}
		else
			savedInstanceState.putCharSequence("input2", getArguments().getString 	   ("defaultText2"));
	}

	
	/**
	 * Dismiss this dialog clearing the cursor in both text widgets.
	 *
	 * @param text1 first text widget
	 * @param text2 second text widget
	 * @param dialogo CustomDialog
	 */
	private static void dismissDialogWithEditText(TextView text1, TextView text2, CustomDialog dialogo)
	{
		// The cursors are hidden before dismissing so neither field shows a blinking caret while
		// the dialog closes.
		text1.setCursorVisible(false);
		text2.setCursorVisible(false);
		dialogo.dismiss();
	}


}
