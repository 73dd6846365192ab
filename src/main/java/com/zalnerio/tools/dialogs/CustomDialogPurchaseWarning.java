package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.xscanpet.R;

import java.lang.ref.WeakReference;

/**
 * Purchase warning dialog box.
 *
 */
public class CustomDialogPurchaseWarning extends CustomDialog {
	/**
	 * Receives a weak reference to this dialog as a callback point.
	 */
	public static WeakReference < CustomDialog > yoMismoRef;
	/**
	 * Measured width of the dialog contents.
	 */
	public static int rw;

	/**
	 * The parent fragment ID (where the dialog will return the response).
	 */
	public static int fragmentId;

	/**
	 * Measured height of the dialog contents.
	 */
	static int              rh         ;

	
	/**
	 * Listener for the further help text: sends an e-mail with device diagnostics.
	 */
	private static View.OnClickListener	 furtherListener = 
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {

										// Recipient list for the help e-mail sent from the
										// further-help text.
										String[] to = {"help@vendor.example"};
										String subject = v.getContext().getString(R.string.app_name)+" - "+v.getContext().getString(R.string.please_help);
										String message1 = v.getContext().getString(R.string.please_help_email);
										
										String diagnose = "";
										
										try 
										{
											// Diagnostic details are collected one by one; if any
											// read throws, the string built so far is kept.
											diagnose = "model="+android.os.Build.MODEL           ;
											diagnose = diagnose+" - manufacturer="+android.os.Build.MANUFACTURER;
											diagnose = diagnose+" - product="+android.os.Build.PRODUCT     ;
											diagnose = diagnose+" - sdk="+android.os.Build.VERSION.SDK ;
											diagnose = diagnose+" - sdk int="+android.os.Build.VERSION.SDK_INT;
											diagnose = diagnose+" - device="+android.provider.Settings.Secure.getString(
											                       v.getContext().getContentResolver(),
											                       android.provider.Settings.Secure.ANDROID_ID);
										} catch (Exception exdiagnose) {
											
										}

										// The localised message is a format string whose first
										// placeholder receives the diagnostic text.
										String message = String.format(message1,diagnose);
													   
										
										IntentsTools.sendEmail(
												v.getContext(),
												to,
												subject, 
												message, 
												null,
												"Email",
												"message/rfc822");

									}
								};

	/**
	 * Listener interface for buttons OK/CANCEL
	 */
	private static View.OnClickListener	buttonListener = 
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {

							if  (   ( 
												yoMismoRef == null 
									)
								)
							{		
								return;
							}

							// Reads the dialog registered at attach; clicks before attach or after
							// detach are ignored.
							final CustomDialog dialogoIngles = yoMismoRef.get();

							if (dialogoIngles == null) {
								return; /* ESTA PERDIDO */
							}

							OnDialogDoneListener activity;

							// If we are embedded in a fragment, that fragment is our listener.
							if ( (fragmentId != 0))
							{
								activity = (OnDialogDoneListener) dialogoIngles.getActivity().getFragmentManager()
																	   .findFragmentById(fragmentId);
							}
							// Otherwise our parent activity is.
							else
							{
								activity = (OnDialogDoneListener)dialogoIngles.getActivity();
							}

							if (v.getId() == R.id.btn_ok) 	
							{		
								// Tell our listener that it is done!
								activity.onDialogDone(dialogoIngles.getTag(),false,"OK");
								dialogoIngles.dismiss();
							} 
							else if (v.getId() == R.id.btn_cancel) 
							{

								// Tell our listener that it was canceled.
								activity.onDialogDone(dialogoIngles.getTag(),true,"CANCEL");
								dialogoIngles.dismiss();
							}
						}
					};

				
	/**
	 * Purchase warning dialog box
	 *  
	 * @param fragmentId
	 * @param title
	 * @param recipient layout shown inside the dialog
	 * 
	 * @return
	 */
	public static CustomDialogPurchaseWarning newInstance(
										int    fragmentId,
										String title,
										int    recipient)
	{
		// The inner call resets fragmentId to 0, so it must be set afterwards.
		CustomDialogPurchaseWarning frag = newInstance(title,recipient);

		// Fragment requesting the warning purchase dialog box will be remembered.
		CustomDialogPurchaseWarning.fragmentId=fragmentId;
		
		return frag;
	}

	
	/**
	 * Purchase warning dialog box
	 *  
	 * @param title
	 * @param recipient layout shown inside the dialog
	 * 
	 * @return
	 */
	public static CustomDialogPurchaseWarning newInstance(
										String title,
										int    recipient)
	{
		// Fixed look: blue-grey title, green accept and red cancel buttons, a blink animation on
		// OK, and no button labels, which gives icon-only buttons.
		CustomDialogPurchaseWarning frag = newInstance(
												R.drawable.dialogbox_shape_rect_material_bluegray,
												R.drawable.ic_action_important,
												title,
												recipient,
												R.drawable.dialogbox_shape_circle_material_green,
												R.drawable.ic_action_accept,
												R.drawable.dialogbox_shape_circle_material_red,
												R.drawable.ic_action_cancel,
												R.anim.dialogbox_zoom_blink,
												null,
												null);
		return frag;
	}
	

	
	/**
	 * Purchase warning dialog box returning its response to a fragment
	 * 
	 * @param fragmentId
	 * @param titleBackground
	 * @param titleIcon
	 * @param title
	 * @param layout
	 * @param okButtonBackground
	 * @param okButtonIcon
	 * @param cancelButtonBackground
	 * @param cancelButtonIcon
	 * @param okButtonAnim
	 * @param okButtonText
	 * @param cancelButtonText
	 * 
	 * @return
	 */
	public static CustomDialogPurchaseWarning newInstance(
										int    fragmentId,
										int    titleBackground,
										int    titleIcon,
										String title,
										int    layout,
										int    okButtonBackground,
										int    okButtonIcon,
										int    cancelButtonBackground,
										int    cancelButtonIcon,
										int    okButtonAnim,
										String okButtonText,
										String cancelButtonText							
							           )
	{
		// Runs first because it resets the static fragmentId, which is then overwritten here.
		CustomDialogPurchaseWarning frag = newInstance(
												titleBackground,
												titleIcon,
												title,
												layout,
												okButtonBackground,
												okButtonIcon,
												cancelButtonBackground,
												cancelButtonIcon,
												okButtonAnim,
												okButtonText,
												cancelButtonText);

		// Static, so every purchase warning dialog from now on reports to this fragment until
		// another newInstance resets it.
		CustomDialogPurchaseWarning.fragmentId=fragmentId;
		return frag;
	}
	


	
	/**
	 * Purchase warning dialog box returning its response to the activity
	 * 				
	 * @param titleBackground
	 * @param titleIcon
	 * @param title
	 * @param layout
	 * @param okButtonBackground
	 * @param okButtonIcon
	 * @param cancelButtonBackground
	 * @param cancelButtonIcon
	 * @param okButtonAnim
	 * @param okButtonText
	 * @param cancelButtonText
	 * 
	 * @return
	 */
	public static CustomDialogPurchaseWarning newInstance(
										int       titleBackground,
										int       titleIcon,
										String    title     ,
										int       layout,
										int       okButtonBackground,
										int       okButtonIcon,
										int       cancelButtonBackground,
										int       cancelButtonIcon,
										int       okButtonAnim,
										String    okButtonText,
										String    cancelButtonText)
	{
		// The parent activity requesting the input will be.
		CustomDialogPurchaseWarning.fragmentId=0;

		// Every setting is kept in the arguments Bundle so recreation restores the same dialog.
		CustomDialogPurchaseWarning yourFragment = new CustomDialogPurchaseWarning();
		
		Bundle parameters = new Bundle();		

		parameters.putInt   ("titleBackground"         , titleBackground);
		parameters.putInt   ("titleIcon"      		   , titleIcon);
		parameters.putString("title"                   , title);
		parameters.putInt   ("layout"      		       , layout);
		
		parameters.putInt	 ("okButtonBackground"        , okButtonBackground);
		parameters.putInt	 ("okButtonIcon"              , okButtonIcon);
		parameters.putInt	 ("okButtonAnim"              , okButtonAnim);
		parameters.putString ("okButtonText"              , okButtonText);
		
		parameters.putInt	 ("cancelButtonBackground"    , cancelButtonBackground);
		parameters.putInt	 ("cancelButtonIcon"          , cancelButtonIcon);
		parameters.putString ("cancelButtonText"          , cancelButtonText);
	

		// Set it as our fragments arguments. 
		// Bundle will survive and will not get cleared during rotation.
		yourFragment.setArguments(parameters);

		return yourFragment;
	}

	/**
	 * Called at attach to check who called us and remember this dialog.
	 */
	@Override
	public void onAttach(Activity activity) {
		// Our invoker can be an activity with a fragment embedded
		if ( (fragmentId != 0))
		{
			OnDialogDoneListener d = (OnDialogDoneListener) activity.getFragmentManager().
												findFragmentById(fragmentId);
		}
		// or an activity
		else
		{
			OnDialogDoneListener d = (OnDialogDoneListener)getActivity();
		}

		// Static weak reference shared by all instances; only the latest attached dialog receives
		// button clicks.
		yoMismoRef = new WeakReference < CustomDialog > (this);
		
		super.onAttach(activity);
	}

	@Override
	public void onDetach() {
		yoMismoRef = null;
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle aSavedState) 
	{
		super.onCreate(aSavedState);
		setCancelable(true);
		setStyle( STYLE_NO_TITLE,R.style.customDialog);
	}


	@Override
	public void onDestroyView() 
	{
		// Keep a retained dialog from being dismissed when its view is destroyed.
		if ( (getDialog() != null) && (getRetainInstance() == true)) {
			getDialog().setDismissMessage (null);
		}
		super.onDestroyView();
	}

	
	
	/**
	 * Create the dialog with all the widgets we need.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedState) {

		View root = inflater.inflate(R.layout.dialogbox_warning_purchase,
									 parent, 
									 false);


		// Title
		TableLayout t_title_background = (TableLayout) root.findViewById(R.id.title_background);
		t_title_background.setBackgroundResource(
									   getArguments().getInt("titleBackground"));


		ImageView title_icon = (ImageView) root.findViewById(R.id.title_icon);
		title_icon.setImageResource(getArguments().getInt   ("titleIcon"));

		TextView title = (TextView) root.findViewById(R.id.title_text);
		title.setText(getArguments().getString("title"));
		
		ViewGroup vg = (ViewGroup) root.findViewById(R.id.help_layout);
		// The caller's layout resource is inflated into help_layout; it may or may not contain a
		// furtherHelp view.
		View viewInflated = inflater.inflate(getArguments().getInt("layout"), null);
		
		vg.addView(viewInflated);
        
		// Further help
		TextView message = (TextView) viewInflated.findViewById(R.id.furtherHelp);

		// The e-mail link is wired only when the supplied layout has a furtherHelp view.
		if (message!=null)
			message.setOnClickListener(furtherListener);


		// Cancel button
		Button clickablebtn_cancel = (Button) root.findViewById(R.id.btn_cancel);

		String cancelButtonText = getArguments().getString("cancelButtonText");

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

		
		// Buttons
		int okButtonAnim     = getArguments().getInt   ("okButtonAnim");

		Activity callerActivity = null;
		if ( fragmentId!=0 )
		{
			// Throws if no fragment is registered under fragmentId.
			callerActivity = getActivity().getFragmentManager().findFragmentById(fragmentId).
							getActivity();
		}
		else
			callerActivity = getActivity();

		// Regular animation?
		if ( okButtonAnim!=0 ) {
			Animation anim = AnimationUtils.loadAnimation(callerActivity, okButtonAnim);
			clickablebtn_ok.startAnimation(anim); 
		}

		// Done
		return root;
	}

	
	
    /******************************************************************************
	 * <p>Now on alert dialog onStart, when the dialog is displayed we can set the window
	 * size.  This next function measures the dialog contents against the current display 
	 * size and resizes according to them.</p>
	 *  
	 * ******************************************************************************/
    private void setDialogSize(Context context, WindowManager.LayoutParams params,View linearLayout){   

		Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).
							getDefaultDisplay();  
		
		Point size = new Point();
		display.getSize(size);
		int screenWidth  = size.x;
		int screenHeight = size.y;

		LinearLayout l = (LinearLayout)linearLayout;

		// Width cap: 570 dp on wide screens, otherwise 95% of the screen. Example at density 2: a
		// 1440 px screen caps at 1140 px, a 1000 px screen at 950 px.
		int maxWidthLimitExceededPix = (screenWidth>dpToPx(570))?dpToPx(570):(int)(screenWidth*0.95);
		
		// Measure inner dialog contents.
		int widthSpecification  = View.MeasureSpec.makeMeasureSpec(maxWidthLimitExceededPix-dpToPx(20), View.MeasureSpec.AT_MOST);
		// Content may take at most 95% of the screen height; 20 dp of width is held back for
		// padding.
		int maxHeight           = (int)(screenHeight*0.95);
		int heightSpecification = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);

		// Measure current inner view contents size for future calculations.
		l.measure(widthSpecification, heightSpecification);

		// Inner view fitting size fixed at its maximum.
		rh = l.getMeasuredHeight();

	
		// Preferable content width is the measured size fitting their inner width and height contents.
		int contentWidth = l.getMeasuredWidth();
		// The unclamped measured width is kept to scale the height after clamping.
		rw = contentWidth;
		
		// Clamped to 100 to 570 dp, then to 95% of the screen if it still does not fit.
		if (contentWidth<dpToPx(100))
			contentWidth = dpToPx(100);
		if (contentWidth>dpToPx(570))
			contentWidth = dpToPx(570);
		if (screenWidth<=contentWidth)
			contentWidth = (int)(screenWidth*0.95);

		// Height scales by measured/clamped width. Example: measured 300 px clamped to 400 px
		// gives a ratio of 0.75, so a 800 px height becomes 600 px.
		double contentAspectRatio = (rw*1.0/contentWidth);
		
		int contentHeight = (int)(rh*contentAspectRatio);
		rh = contentHeight;
		
		// Ensures at least 100 dp in total once the 90 dp for title and buttons is added.
		if (dpToPx(90)+contentHeight<dpToPx(100))
			contentHeight = dpToPx(100);
        
        // Final sizes
        params.height = (screenHeight>=dpToPx(90)+contentHeight)?contentHeight+dpToPx(90):maxHeight;
        // Height adds 90 dp of title and buttons to the content; if that exceeds the screen, the
        // 95% cap is used instead.
        params.width  = contentWidth;
   

	}

	
	
	/**
	 * Converts from Density independent pixels to pixel values.
	 * 
	 * @param dpValue Dpi value to convert
	 * 
	 * @return Converted dpi value to pixels for this resource.
	 */
	private int dpToPx(int dpValue) 
	{
		// Any failure returns the dp value unchanged, treating it as pixels.
		try 
		{
			Resources resources = getActivity().getResources();
			DisplayMetrics metrics = resources.getDisplayMetrics();
			float px = TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP,
								dpValue,
								metrics);
			 
			// Truncates toward zero. Example: 20 dp at density 1.5 gives 30 px.
			return (int)px;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("EXCEPTION on CustomDialogHelp.dpToPx trying to calculate its size");
		}
		return dpValue;
	}	

	/**
	 * The window is resized here because the dialog window only exists once the dialog starts.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		try 
		{
			// safety check
			if (getDialog() == null)
					return;
	    	
			if (getDialog() != null)
	        {
	            Window  window = getDialog().getWindow();
	            WindowManager.LayoutParams layout = window.getAttributes();
	            
	            // Sizing is measured from help_layout, which must be a LinearLayout or the cast
	            // throws and the default size stays.
	            setDialogSize(window.getContext(),layout,getDialog().findViewById(R.id.help_layout));

	            window.setAttributes(layout);
	        }
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("EXCEPTION on CustomDialogHelp.onStart trying to calculate its size");
		}
		
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) 
	{
	    super.onSaveInstanceState(savedInstanceState);
	}
}
