package com.zalnerio.tools.dialogs;

/**
 * Command executed when a dialog button is clicked.
 *
 */
public interface DialogCommand 
{
    /**
     * Runs after the dialog has been dismissed.
     */
    void execute(); 

    /**
     * Do-nothing command to enable more concise creation of YesNo dialogs.
     */
    public static DialogCommand DO_NOTHING = new DialogCommand(){ public void execute(){}};
}
