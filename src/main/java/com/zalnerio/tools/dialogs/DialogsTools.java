package com.zalnerio.tools.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * It is used to simplify the creation of common YesNo and YesNoCancel dialog boxes. 
 * 
 */
public class DialogsTools {



    /**
     * Create a dialog with a title, a message, and two buttons for Yes and No.
     * @param titleText  - The title of the dialog. 
     * @param messageText- The message of the dialog.
     * @param yesAction  - The text of the Yes button. 
     * @param noAction   - The text of the No button. 
     * @param yesCommand - The action to perform when Yes is clicked. Cannot be null.
     * @param noCommand  - The action to perform when No is clicked. Cannot be null.
     * @param context    - Some context which is used to create the dialog.
     * @return The newly created dialog.
     */
    public static AlertDialog createYesNoDialog(String titleText, String messageText,String yesAction,String noAction,DialogCommand yesCommand,DialogCommand noCommand,Context context)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        
        dialog.setTitle(titleText);
        dialog.setMessage(messageText);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Both commands are called without a null check, so passing null throws on click.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yesAction, new CommandWrapper(yesCommand));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, noAction, new CommandWrapper(noCommand));
        // Each button dismisses the dialog before running its command.
        dialog.setInverseBackgroundForced(true);
        
        return dialog;
    }
    
    
    /**
     * Create a dialog with a title, a message, and three buttons for Yes, a neutral action and No.
     */
    public static AlertDialog createYesNoCancelDialog(String titleText, String messageText,String yesAction,String neutralAction,String noAction,DialogCommand yesCommand,DialogCommand neutralCommand,DialogCommand noCommand,Context context)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        
        dialog.setTitle(titleText);
        dialog.setMessage(messageText);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yesAction, new CommandWrapper(yesCommand));
        dialog.setButton(AlertDialog.BUTTON_NEUTRAL , neutralAction, new CommandWrapper(neutralCommand));
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, noAction, new CommandWrapper(noCommand));
        dialog.setInverseBackgroundForced(true);
        
        return dialog;
    }
    
    /**
     * Create a dialog from a layout with a message, and two buttons for Yes and No.
     * @param dialogLayout- The layout resource for this dialog.
     * @param container_id - The main container of the dialog.
     * @param message_id   - The message resource.
     * @param message      - The message of the dialog.
     * @param yesCommand   - The action to perform when Yes is clicked. Cannot be null.
     * @param noCommand    - The action to perform when No is clicked. Cannot be null.
     * @param activity     - The activity which is used to create the dialog.
     * @return The newly created dialog.
     */
    public static AlertDialog createYesNoDialog(int dialogLayout,int container_id ,int message_id, String message,DialogCommand yesCommand,DialogCommand noCommand,Activity activity)
    {
		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated with the activity's container as root and attached to it, so the
		// returned view is that container.
		View mensaje_layout = inflater.inflate(dialogLayout,
		                        (ViewGroup)activity.findViewById(container_id));

		// set mensaje text
		TextView mensaje = (TextView)mensaje_layout.findViewById(message_id);			 
		mensaje.setText(message);

		// Build the dialog
		AlertDialog.Builder  builder = new AlertDialog.Builder(activity);
		builder.setCancelable(true);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setView(mensaje_layout);
		builder.setInverseBackgroundForced(true);
		// Button labels are the platform's yes and no strings, not parameters.
		builder.setPositiveButton(android.R.string.yes,new CommandWrapper(yesCommand));
		builder.setNegativeButton(android.R.string.no ,new CommandWrapper(noCommand ));

		return builder.create();
    }

    
    
    
    

    /**
     * Create and show a dialog with a title, a message, and one button for OK.
     * @param titleText  - The title of the dialog. 
     * @param messageText- The message of the dialog.
     * @param yesAction  - The text of the OK button. 
     * @param context    - Some context which is used to create the dialog.
     * @return The newly created dialog.
     */
    public static AlertDialog createOKDialog(String titleText, String messageText,String yesAction,Context context)
    {
        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(titleText);
        dialog.setMessage(messageText);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        // Unlike the other factories, this one shows the dialog before returning it.
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, yesAction, new CommandWrapper(DialogCommand.DO_NOTHING));
        dialog.setInverseBackgroundForced(true);
        dialog.show();
        return dialog;
    }
    


    /**
     * Simple helper class which wraps our custom DialogCommand interface, converting it into a DialogInterface.OnClickListener.
     */
    public static class CommandWrapper implements DialogInterface.OnClickListener
    {
        private DialogCommand command;
        public CommandWrapper(DialogCommand command)
        {
            this.command = command;
        }
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Dismissal happens first, so the command runs with the dialog already closed.
            dialog.dismiss();
            command.execute();
        }
    }

}
