/*
 * Base DialogFragment for these dialogs, holding the button identifiers that subclasses report to
 * their OnDialogDoneListener.
 */
package com.zalnerio.tools.dialogs;

import android.app.DialogFragment;

public class CustomDialog extends DialogFragment {

	public final static String BUTTON_OK = "OK";
	public final static String BUTTON_OK_1 = "OK_1";
	public final static String BUTTON_OK_2 = "OK_2";
	public final static String BUTTON_CANCEL = "CANCEL";

}
