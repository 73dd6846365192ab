/*
 * Shows Android toasts, either the platform's plain text toast or a custom-inflated one with a
 * colored background, an icon, an optional icon animation and a duration code. The per-level
 * helpers only choose a color, icon and duration, then forward to a styled overload. The
 * resource-id overload resolves the text and passes it to the string overload, which builds and
 * shows the view. Exceptions in the styled path are caught and dropped, so on failure the caller
 * gets no toast and no exception.
 */
package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnerio.xscanpet.R;

public class ToastTools {

	/**
	 * Background codes for showStyledToast; a value outside 0 to 4 matches no case, so the
	 * inflated layout keeps its own background.
	 */
	public static final int COLOR_RED= 0;
	public static final int COLOR_GREEN= 1;
	public static final int COLOR_ORANGE= 2;
	public static final int COLOR_BLUE= 3;
	public static final int COLOR_GRAY= 4;

	/**
	 * Duration codes; DURATION_DOUBLELONG is not a platform length and is emulated by showing two
	 * long toasts in sequence.
	 */
	public static final int DURATION_SHORT= 0;
	public static final int DURATION_LONG= 1;
	public static final int DURATION_DOUBLELONG= 2;


	/**
	 * Unlike the styled overloads this has no try block, so an unknown resource id propagates as
	 * an exception.
	 */
	public static void showSimpleToast(Activity act, int resMessage){
		CharSequence text = act.getText(resMessage);
		Toast toast = Toast.makeText(act.getBaseContext(), text, Toast.LENGTH_LONG);
		toast.show();
	}

	public static void showErrorToast(Activity act, int resMessage){
		showStyledToast(act, resMessage, COLOR_RED, R.drawable.ic_action_cancel, DURATION_DOUBLELONG, true);
	}

	public static void showErrorToast(Activity act, String resMessage){
		showStyledToast(act, resMessage, COLOR_RED, R.drawable.ic_action_cancel, DURATION_DOUBLELONG, true);
	}

	/**
	 * Same as the red error toast but with DURATION_SHORT, so it is shown once instead of twice.
	 */
	public static void showErrorToastShort(Activity act, String resMessage){
		showStyledToast(act, resMessage, COLOR_RED, R.drawable.ic_action_cancel, DURATION_SHORT, true);
	}

	public static void showInfoToast(Activity act, int resMessage){
		showStyledToast(act, resMessage, COLOR_BLUE, R.drawable.ic_action_about, DURATION_DOUBLELONG, true);
	}

	public static void showInfoToast(Activity act, String resMessage){
		showStyledToast(act, resMessage, COLOR_BLUE, R.drawable.ic_action_about, DURATION_DOUBLELONG, true);
	}

	/**
	 * Success toasts use DURATION_SHORT while the error, info, warning, help and tip helpers use
	 * the doubled long duration.
	 */
	public static void showOkToast(Activity act, int resMessage){
		showStyledToast(act, resMessage, COLOR_GREEN, R.drawable.ic_action_accept, DURATION_SHORT, true);
	}

	public static void showOkToast(Activity act, String resMessage){
		showStyledToast(act, resMessage, COLOR_GREEN, R.drawable.ic_action_accept, DURATION_SHORT, true);
	}

	public static void showWarningToast(Activity act, int resMessage){
		showStyledToast(act, resMessage, COLOR_ORANGE, R.drawable.ic_action_warning, DURATION_DOUBLELONG, true);
	}

	public static void showWarningToast(Activity act, String resMessage){
		showStyledToast(act, resMessage, COLOR_ORANGE, R.drawable.ic_action_warning, DURATION_DOUBLELONG, true);
	}

	public static void showHelpToast(Activity act, int resMessage){
		showStyledToast(act, resMessage, COLOR_GRAY, R.drawable.navdrawer_help, DURATION_DOUBLELONG, true);
	}

	public static void showHelpToast(Activity act, String resMessage){
		showStyledToast(act, resMessage, COLOR_GRAY, R.drawable.navdrawer_help, DURATION_DOUBLELONG, true);
	}

	public static void showTipToast(Activity act, int resMessage){
		showStyledToast(act, resMessage, COLOR_BLUE, R.drawable.ic_action_important, DURATION_DOUBLELONG, true);
	}

	public static void showTipToast(Activity act, String resMessage){
		showStyledToast(act, resMessage, COLOR_BLUE, R.drawable.ic_action_important, DURATION_DOUBLELONG, true);
	}

	public static void showStyledToast(Activity act, int resMessage, int color, int resImage, int duration, boolean animation){
		try{
			// Any exception while resolving the text, such as an unknown resource id, is swallowed
			// here and nothing is shown.
			showStyledToast(act, act.getText(resMessage).toString(), color, resImage, duration, animation);
		}catch(Exception ex){
		}
	}

	public static void showStyledToast(Activity act, String sMessage, int color, int resImage, final int duration, final boolean animation){
		try{

			//Carico il layout personalizzato
			LayoutInflater inflater = act.getLayoutInflater();
			// The root is looked up by id in the activity's own view tree; when no such view
			// exists the root is null and the inflated layout itself is returned.
			View layout = inflater.inflate(R.layout.toast_custom,
					(ViewGroup) act.findViewById(R.id.toast_layout));

			//Colore di sfondo
			switch (color) {
				case COLOR_RED:
					layout.setBackgroundResource(R.drawable.toast_shape_rect_material_red);
					break;
				case COLOR_GREEN:
					layout.setBackgroundResource(R.drawable.toast_shape_rect_material_green);
					break;
				case COLOR_ORANGE:
					layout.setBackgroundResource(R.drawable.toast_shape_rect_material_orange);
					break;
				case COLOR_BLUE:
					layout.setBackgroundResource(R.drawable.toast_shape_rect_material_blue);
					break;
				case COLOR_GRAY:
					layout.setBackgroundResource(R.drawable.toast_shape_rect_material_gray);
					break;
			}

			//TEXT
			TextView text = (TextView) layout.findViewById(R.id.toast_message);
			text.setText(sMessage);

			//IMAGE
			ImageView image = (ImageView) layout.findViewById(R.id.toast_icon);
			image.setImageResource(resImage);
			// Only the first toast of a doubled pair animates its icon, since the follow-up call
			// passes false.
			if(animation){
				Animation animation1 = AnimationUtils.loadAnimation(act, R.anim.toast_custom_zoom_blink);
				image.startAnimation(animation1);
			}

			//DURATION
			Toast toast = new Toast(act.getBaseContext());
			if(duration == DURATION_SHORT){
				toast.setDuration(Toast.LENGTH_SHORT);
			}
			if(duration == DURATION_LONG){
				toast.setDuration(Toast.LENGTH_LONG);
			}
			// For example DURATION_DOUBLELONG (2) also maps to LENGTH_LONG here; the extra length
			// comes from the second toast below.
			if(duration == DURATION_DOUBLELONG){
				toast.setDuration(Toast.LENGTH_LONG);
			}

			toast.setView(layout);
			toast.show();

			// Double length: show a second long toast right after the first
			if(duration == DURATION_DOUBLELONG){
				// Passing DURATION_LONG makes the follow-up show a single long toast without
				// recursing again, and the platform queues it after the first.
				showStyledToast(act, sMessage, color, resImage, DURATION_LONG, false);
			}

		}catch(Exception ex){
		}
	}
}
