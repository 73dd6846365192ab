package com.zalnerio.tools.dialogs;

/**
 * Whatever is receiving the result, the activity or the fragment named by fragmentId, must
 * implement this or the cast throws on click.
 */
public interface OnDialogDoneListener 
{
    /**
     * OnDialogDone
     * Called when our prompt is done.
     *
     * @param tag tag of the dialog
     * @param cancelled true if the dialog was canceled
     * @param message the dialog response
     */
    public abstract void onDialogDone(String tag, boolean cancelled, CharSequence message);
}
