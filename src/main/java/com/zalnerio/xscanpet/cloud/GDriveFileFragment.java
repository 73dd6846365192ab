/*
 * Lists the files in the user's Google Drive as cards and lets the user download, delete or rename
 * each one through a popup menu and confirmation dialogs. On resume the fragment locks the UI and
 * opens a Drive connection with the stored account name, or launches the account picker. It then
 * runs LoaderAsyncTask, which fetches and sorts the file names, builds one MyCard per name and
 * fills the adapter. A menu choice stores the target name in pendingFileName and shows a tagged
 * dialog. onDialogDone sends the confirmed tag to the matching action, which starts
 * CloudAsyncTask; that task reloads the list when it ends. The progress container's visibility is
 * checked as a busy flag by the back, help and cancel handlers.
 */
package com.zalnerio.xscanpet.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittextRenameFile2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Implements OnDialogDoneListener so the tagged confirmation dialogs shown by this fragment report
 * their result through onDialogDone.
 */
public class GDriveFileFragment extends CursorCardsListFragment implements OnDialogDoneListener {
    public final static String FRAGMENT_TAG = "GDriveFileFragment";

    /**
     * Full Drive scope, used both in openGDriveConnection and when the account picker result
     * creates a credential.
     */
    private final static String[] DRIVE_SCOPES = {DriveScopes.DRIVE};

    View root;
    CardListView mListView;
    CardArrayAdapter mAdapter;
    FloatingActionButton cancelButton;
    CardPopupMenu popupmenu;
    /**
     * Value object of the card the popup menu acts on; set by a card's long click or contextual
     * button just before the menu is shown, and cleared after every CloudAsyncTask.
     */
    MyFileCardVO popupmenuCard;
    /**
     * Saved and restored across recreation together with the three fields that follow it.
     */
    String pendingFileName; //to store the name of a file we are going to delete or rename
    /**
     * Photo option chosen in descargarFicheroAction: 0, 1 or 2, the index of the selected radio
     * item; passed to the download helper unchanged.
     */
    int donwloadPhotos;
    /**
     * Written from LoaderAsyncTask's background thread and sorted there before cards are built.
     */
    ArrayList<String> listaFicheros = null;

    private final boolean debug = false;
    /**
     * Popup menu action ids, matched in popupmenuListener to pick delete, rename or download.
     */
    private final int ACTION_DELETE = 1;
    private final int ACTION_RENAME = 2;
    private final int ACTION_DOWNLOAD = 3;

    //Dialogs management
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_GDRIVE = "DIALOG_DELETE_GDRIVE";
    private final String DIALOG_RENAME_GDRIVE = "DIALOG_RENAME_GDRIVE";
    private final String DIALOG_DOWNLOAD_GDRIVE = "DIALOG_DOWNLOAD_GDRIVE";
    /**
     * Operation codes sent to CloudAsyncTask as strings; doInBackground compares them with the
     * literals 1, 2 and 3, so these values must stay in step with it.
     */
    private final int DOWNLOAD_GDRIVE = 1;
    private final int DELETE_GDRIVE = 2;
    private final int RENAME_GDRIVE = 3;


    //Google drive--------------------------
    private GoogleAccountCredential mCredential = null;
    /**
     * Built from mCredential by GDriveFragmentHelper; rebuilt each time openGDriveConnection finds
     * a stored account.
     */
    private com.google.api.services.drive.Drive mService = null;
    private String mAccountName = null;

    /**
     * Becomes true when request 1044 returns RESULT_OK; LoaderAsyncTask.onPostExecute uses it to
     * decide whether a failed load is ignored or closes the activity.
     */
    boolean gdriveFirstActionDone = false;

    @Override
    public void setListContainer(View v) {
        // Points the base class's list container at this layout's own view id.
        mListContainer = v.findViewById(R.id.listContainer_file_activity);
    }

    @Override
    public void setProgressContainer(View v) {
        mProgressContainer = v.findViewById(R.id.progressContainer_file_activity);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.file_activity, container, false);
        // Hands the inflated root to the base class's onCreateView(View) overload before the views
        // below are looked up.
        onCreateView(root);

        mListView = (CardListView) root.findViewById(R.id.lista_items);
        // The adapter starts empty and is attached to the list only in updateAdapter, after the
        // first load.
        mAdapter=new CardArrayAdapter(getActivity(), new LinkedList<Card>());

        cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this.cancelButtonListener);

        final TextView footer = (TextView)root.findViewById(R.id.footer);
        footer.setText(R.string.dropbox_file_footer);

        return root;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // donwloadPhotos and gdriveFirstActionDone are autoboxed to Integer and Boolean here,
            // which is why onActivityCreated casts them back to those types.
            outState.putSerializable("popupmenuCard", popupmenuCard);
            outState.putSerializable("pendingFileName", pendingFileName);
            outState.putSerializable("gdriveFirstActionDone", gdriveFirstActionDone);
            outState.putSerializable("donwloadPhotos", donwloadPhotos);

        } catch (Exception e) {
			e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Configuration of the contextual menu
        popupmenu = new CardPopupMenu(getActivity(), 1);

        // Download uses its own string; delete and rename take their titles from the first two
        // entries of this array, so the array order matters.
        String[] mTitles = getResources().getStringArray(R.array.cloud_file_opc_menu);

        CardPopupMenuItem action_download = new CardPopupMenuItem(ACTION_DOWNLOAD, getResources().getString(R.string.gdrive_download), getResources().getDrawable(R.drawable.ic_cloud_download));
        popupmenu.addActionItem(action_download);

        CardPopupMenuItem action_delete = new CardPopupMenuItem(ACTION_DELETE, mTitles[0], getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(action_delete);

        CardPopupMenuItem action_rename = new CardPopupMenuItem(ACTION_RENAME, mTitles[1], getResources().getDrawable(R.drawable.ic_border_color));
        popupmenu.addActionItem(action_rename);

        popupmenu.setOnActionItemClickListener(popupmenuListener);

        // Restores the state saved in onSaveInstanceState, with casts that match the boxed types
        // stored there.
        if (savedInstanceState != null) {
            popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
            pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
            gdriveFirstActionDone = (Boolean) savedInstanceState.getSerializable("gdriveFirstActionDone");
            donwloadPhotos = (Integer) savedInstanceState.getSerializable("donwloadPhotos");
        }

        //Do not allow entering this activity if not logged
        int nUser = Ads.checkPurchaseActivity(getActivity());
        // A negative result from Ads.checkPurchaseActivity closes the activity; the method still
        // goes on to incTicks.
        if (nUser<0) {
            getActivity().finish();
        }

        Ads.incTicks(getActivity());

    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast assumes the host is a NavigationDrawerBaseActivity; any failure is only
        // printed, and the storage check and load still run.
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.gdrive_file_header));
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(4, true);
            // Replaced by the app icon again in onPause.
            getActivity().getActionBar().setIcon(R.drawable.ic_google_drive);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Missing or read-only external storage shows an error and leaves the screen; the lock and
        // connection steps below still run afterwards.
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_SDnotpresent);
            //Go to previous fragment
            finishThis();
        }
        // Locked here and unlocked by LoaderAsyncTask.onPostExecute; if no account is stored the
        // picker opens instead and no load starts, and onResume runs again once the picker closes.
        lockUI();
        if (openGDriveConnection()) {
            new LoaderAsyncTask(mService, this, getActivity().getBaseContext()).execute();
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        try {

            getActivity().getActionBar().setIcon(R.drawable.icon2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            // Any exception is ignored so super.onStop always runs.
            popupmenu.dismiss();
        } catch (Exception e) {

        }
        super.onStop();
    }

    //------------------------------------------------------------------------------
    private void finishThis() {
        // With no back stack entry there is no earlier fragment to return to, so the whole
        // activity is finished.
        if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();
        } else {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    /**
     * Hides the cancel button and the list while a load or operation is running; unLockUI reverses
     * each step.
     */
    private void lockUI() {
        try {

            cancelButton.setVisibility(View.INVISIBLE);

            mListContainer.setVisibility(View.INVISIBLE);
            hideList(false);



        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called when a load finishes, and when a rename is refused before any task starts.
     */
    private void unLockUI() {
        try {

            displayList();

            cancelButton.setVisibility(View.VISIBLE);

            mListContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toastError(int txt) {
        com.zalnerio.tools.dialogs.ToastTools.showErrorToast(getActivity(), txt);
    }

    private void toastError(String txt) {
        ToastTools.showErrorToast(getActivity(), txt);
    }

    private void toastOK(int txt) {
        com.zalnerio.tools.dialogs.ToastTools.showStyledToast(getActivity(), txt, 1, R.drawable.ic_action_accept, 1, true);
    }

    private void toastOK(String txt) {
        com.zalnerio.tools.dialogs.ToastTools.showStyledToast(getActivity(), txt, 1, R.drawable.ic_action_accept, 1, true);
    }




    //-----------------------------------GDrive--------------------------------------------------------------------
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Code 1041 is the account picker started by openGDriveConnection; code 1044 reports
        // whether the Drive link succeeded.
        switch (requestCode) {
            case 1041: // account picker
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {

                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        AppConfig.setGDriveUser(getActivity(), accountName);

                        // Creates the credential only if this instance has none yet, then selects
                        // the chosen account on it.
                        if (mCredential == null)
                            mCredential = GoogleAccountCredential.usingOAuth2(
                                    getActivity(), Arrays.asList(DRIVE_SCOPES));

                        mCredential.setSelectedAccountName(accountName);

                        mService = GDriveFragmentHelper.getDriveService(mCredential);

                    }
                }
                // No account was chosen, so the screen cannot be used
                if (AppConfig.getGDriveUser(getActivity()) == null) {
                    // Runs even after a successful pick, but then the stored user is no longer
                    // null, so the screen stays open.
                    finishThis();
                }

                break;
            case 1044: // linking dialog
                if (resultCode == Activity.RESULT_OK) {
                    // From now on a failed list load shows gdrive_link_ko and finishes the
                    // activity instead of being ignored.
                    gdriveFirstActionDone = true;

                } else
                    toastError(R.string.gdrive_link_ko);

                break;
        }
    }


    /**
     * A null list leaves the current cards untouched; otherwise the adapter contents are replaced
     * and the adapter is attached again.
     */
    private void updateAdapter(ArrayList<Card> cards) {
        if (cards != null) {
            mAdapter.clear();
            mAdapter.addAll(cards);
            mListView.setAdapter(mAdapter);
        }
    }


    @Override
    public boolean onBackPressed() {
        // Returns false while the progress container is visible, so back is refused during a
        // running task.
        if (mProgressContainer == null) return true;
        return mProgressContainer.getVisibility() != View.VISIBLE;
    }

    //----------------------------------------------------------------------------------------------------------------------
    //MyPopupMenu----------------------------
    private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
        // Reads popupmenuCard, which was set just before the menu was shown.
        @Override
        public void onItemClick(CardPopupMenu source, int pos, int actionId) {
            try {
                //Obtenemos el valor que recibimos del control y decodificamo la accion a realizar
                final String fileName = popupmenuCard.mainTitle;

                // If popupmenuCard is null, the read above throws and the catch below only prints
                // it, so no action runs.
                switch (actionId) {
                    case ACTION_DELETE:
                        borrarFichero(fileName);
                        break;
                    case ACTION_RENAME:
                        cambiarNombre(fileName);
                        break;
                    case ACTION_DOWNLOAD:
                        descargarFichero(fileName);
                        break;
                    default:
                        break;
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

    };

    /**
     * First step of a download, reached from the popup menu or a card tap: stores the name and
     * shows a confirmation tagged DIALOG_DOWNLOAD_GDRIVE, whose confirmation leads to
     * descargarFicheroAction.
     */
    private void descargarFichero(String fileName) {

        pendingFileName = fileName;
        final FragmentTransaction trans = this.getFragmentManager().beginTransaction();
        final String description = String.format(getResources().getString(R.string.gdrive_download_warning), fileName);
        final CustomDialogMessage2Buttons dialog = CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_cloud_download,
                getResources().getString(R.string.gdrive),
                description,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_cloud_download,
                R.anim.dialogbox_zoom_blink,
                null, //we do not use it in this class
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null); //we do not use it in this class
        dialog.show(trans, DIALOG_DOWNLOAD_GDRIVE);

    }
    
    /**
     * Second step of a download: asks how photos should be handled, then starts the task only from
     * the positive button; closing the dialog any other way queues nothing.
     */
    private void descargarFicheroAction(String fileName) {
        if (fileName == null) return;

        // Reset to 0 to match the preselected item 0, so confirming without touching the radio
        // list uses option 0.
        donwloadPhotos = 0;

        CharSequence[] optionSelector = {
                getResources().getString(R.string.dlgimg_download_opc_noupload),
                getResources().getString(R.string.dlgimg_download_opc_uploadall),
                getResources().getString(R.string.dlgimg_download_opc_uploadnoexist)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dlgimg_download_title));
        builder.setIcon(R.drawable.gdrive_little);
        builder.setSingleChoiceItems(optionSelector, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // which is the index of the tapped item; for example picking the third option sets
                // donwloadPhotos to 2.
                if (which == 0) {
                    donwloadPhotos = 0;
                }
                if (which == 1) {
                    donwloadPhotos = 1;
                }
                if (which == 2) {
                    donwloadPhotos = 2;
                }
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.gdrive_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockUI();
                // Uses pendingFileName rather than the parameter; both hold the same name when
                // this is reached through onDialogDone.
                processCloudAsync(pendingFileName, null, donwloadPhotos, DOWNLOAD_GDRIVE);
            }
        });

        builder.create().show();

    }

    /**
     * Same two-step pattern as the download: stores the name and shows a confirmation tagged
     * DIALOG_DELETE_GDRIVE, handled in onDialogDone.
     */
    private void borrarFichero(String fileName) {

        pendingFileName = fileName;
        final FragmentTransaction trans = this.getFragmentManager().beginTransaction();
        final String description = String.format(getResources().getString(R.string.delete_file), fileName);
        final CustomDialogMessage2Buttons dialog = CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_orange,
                R.drawable.ic_action_warning,
                String.format(getResources().getString(R.string.delete_file_title), fileName),
                description,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_delete,
                R.anim.dialogbox_zoom_blink,
                null, //we do not use it in this class
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null); //we do not use it in this class
        dialog.show(trans, DIALOG_DELETE_GDRIVE);

    }

    /**
     * Nothing happens for a null name; otherwise the UI is locked and a delete with photo option 0
     * is started.
     */
    private void borrarFicheroAction(String fileName) {
        if (fileName == null) return;

        lockUI();

        // run the async task to process the deletion
        processCloudAsync(fileName, null, 0, DELETE_GDRIVE);
    }

    /**
     * Splits the name so the rename dialog edits only the base name and shows the extension as a
     * separate label.
     */
    private void cambiarNombre(String fileName) {

        pendingFileName = fileName;

        final String description = String.format(getResources().getString(R.string.rename_file), fileName);
        final String title = getResources().getString(R.string.rename_file_title);

        String baseName = "";
        String extension = "";
        // If splitting throws, both parts stay empty and the dialog opens with no prefilled name.
        try {
            String[] names = BasicStorage.getFileNameSplitted(fileName);
            baseName = names[0];
            extension = names[1];
        } catch (Exception e) {
        }

        //To show the extension as a separed label
        if (extension != null && !extension.equals("")) {
            // A non-empty extension such as txt is shown as .txt.
            extension = "." + extension;
        }

        FragmentTransaction trans = this.getFragmentManager().beginTransaction();
        CustomDialogMessageEdittextRenameFile2Buttons dialog = CustomDialogMessageEdittextRenameFile2Buttons.newInstance(
                R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_border_color,
                title,
                description,
                baseName,
                extension,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_action_accept,
                R.anim.dialogbox_zoom_blink,
                null, //we do not use it in this class
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null); //we do not use it in this class
        dialog.show(trans, DIALOG_RENAME_GDRIVE);

    }

    /**
     * newFileName is the text returned by the rename dialog through onDialogDone.
     */
    private void cambiarNombreAction(final String oldFileName, String newFileName) {
        // The UI is locked before validation, and unlocked again if the name is invalid.
        lockUI();

        // ensure it is a valid filename
        if (newFileName == null || newFileName.trim().equals("")
            || !BasicStorage.isValidFileName(newFileName)) {
            // A null, blank or invalid name never reaches Drive; the UI is unlocked again because
            // no task will do it.
            toastError(R.string.error_invalid_filename);
            unLockUI();
            return;
        }
        // run the async task to process the rename
        try {
            processCloudAsync(oldFileName, newFileName, 0, RENAME_GDRIVE);
        } catch (Exception e) {
            toastError(R.string.error_rename_filename);
        }
    }

    @Override
    public void showHelp() {
        // Help is not shown while a task is running.
        if (mProgressContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        CustomDialogHelp customDialogHelp = CustomDialogHelp.newInstance(
                R.id.content_frame,
                getResources().getString(R.string.help_pet),
                R.layout.clouddownload_help);
        customDialogHelp.show(transaction, DIALOG_HELP);
    }

    /**
     * Each tag maps to the action step of the dialog that was shown; cancelled dialogs do nothing,
     * and pendingFileName was set before the dialog opened.
     */
    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        if (tag.equals(DIALOG_DELETE_GDRIVE)) {
            if (!cancelled) {
                borrarFicheroAction(pendingFileName);
            }
        }
        if (tag.equals(DIALOG_RENAME_GDRIVE)) {
            if (!cancelled) {
                // message is the new name typed in the rename dialog.
                cambiarNombreAction(pendingFileName, message.toString());
            }
        }
        if (tag.equals(DIALOG_DOWNLOAD_GDRIVE)) {
            if (!cancelled) {
                descargarFicheroAction(pendingFileName);
            }
        }
    }



    //------------------------------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------------------------------
    /**
     * GoogleDrive stuff
     * opens a connection to Google Drive
     *
     * @return true if connection is done else otherwise (meanwhile user select account to login)
     */
    private boolean openGDriveConnection() {

        // Recuperamos el usuario de preferencias si lo tubieramos ya registrado del hilo principal
        String userName = AppConfig.getGDriveUser(getActivity());

        // A new credential is created on every call, replacing any earlier one.
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity().getApplicationContext(), Arrays.asList(DRIVE_SCOPES));

        // With a stored account the service is built and true is returned; otherwise the picker is
        // launched with request 1041 and false tells the caller to skip its task.
        if (userName != null) {
            mCredential.setSelectedAccountName(userName);
            mService = GDriveFragmentHelper.getDriveService(mCredential);
        } else {
            // ask for the account
            Intent intent = mCredential.newChooseAccountIntent();
            startActivityForResult(intent, 1041);

            return false;
        }

        return true;


    }

    //----------------------------------(End of GoogleDrive)----------------------------------
    private void debugToast(String msg) {
        Toast.makeText(this.getActivity(), msg, Toast.LENGTH_SHORT).show();
    }



    /**
     * Operation parameters travel as strings because the task takes String arguments; for example
     * a delete sends the name, null, "0" and "2".
     */
    private void processCloudAsync(String fileName, String newName, int opc, int opOperation) {
        if (fileName == null) {
            return;
        }

        // Reconnects first so the task uses a service built from the stored account; if the picker
        // opens instead, the operation is dropped.
        if (openGDriveConnection()) {
            lockUI();
            new CloudAsyncTask(getActivity().getApplicationContext(), this).execute(fileName, newName, ""+opc, ""+opOperation);
        }

    }

    //------------------------Nested classes-----------------------------
    //Task to download, rename or delete a file in Google Drive asynchronously
    static class CloudAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Weak reference so a running task does not keep the fragment alive; once it is gone,
         * get() returns null and the resulting exceptions are caught.
         */
        WeakReference<GDriveFileFragment> fragRef;
        /**
         * Application context, used for strings and for the fallback toast when the fragment is
         * gone.
         */
        Context appContext;

        CloudAsyncTask(Context c, GDriveFileFragment fragment) {
            super();
            appContext = c;
            fragRef = new WeakReference<>(fragment);
        }


        /**
         * Parses the four string arguments and runs one Drive operation; the returned message, or
         * null, is shown by onPostExecute.
         */
        @Override
        protected String doInBackground(String... strings) {
            final String fileName = strings[0];
            final String newFileName = strings[1];
            final int donwloadPhotos = new Integer(strings[2]);
            final int opOperation = new Integer(strings[3]);

            String result = null;

            // Download: the result is whatever the helper returns, or null if it throws.
            if (opOperation == 1) {
                try {
                    result = GDriveFragmentHelper.downloadFileAndPhotos(appContext, fragRef.get(), fragRef.get().mService, fileName, donwloadPhotos);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            // Rename: success leaves result null, so no toast is shown; only a failure produces a
            // message.
            if (opOperation == 3) {

                try {
                    GDriveFragmentHelper.renameFile(fragRef.get().mService, fileName, newFileName);
                } catch (Exception e) {
                    try {
                        result = appContext.getResources().getString(R.string.error_rename_filename);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                return result;
            }

            // Delete: both success and failure produce a message containing the file name.
            if (opOperation == 2) {
                try {
                    GDriveFragmentHelper.deleteFile(fragRef.get().mService, fileName);
                    result = String.format(appContext.getResources().getString(R.string.delete_file_ok), fileName);
                } catch (Exception e) {
                    try {
                        result = String.format(appContext.getResources().getString(R.string.err_delete_file), fileName);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                return result;
            }
            return result;

        }


        /**
         * Shows the result, clears the menu selection, decides whether pendingFileName is kept and
         * reloads the list.
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                // Called only as a probe: it throws when the fragment or activity is gone, which
                // sends the message to the application-context toast below.
                fragRef.get().getActivity().getLayoutInflater();
                if (result != null) {
                    ToastTools.showInfoToast(fragRef.get().getActivity(), result);
                }
            } catch (final Exception e) {
                // fragment or activity no longer available
                if (result != null) {
                    Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
                }
            }

            // Clears the card chosen for the menu so a later menu action cannot reuse it.
            try {
                //deselect the file just selected
                fragRef.get().popupmenuCard = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A null result, such as after a successful rename, also keeps pendingFileName, since
            // the condition requires a non-null message.
            try {
                //pendingFileName will be null in order to not allow further non intentional operations. Else we keep it to allow to retry same operation
                if (result!=null && !result.equals(appContext.getResources().getString(R.string.cloud_please_log_before))) fragRef.get().pendingFileName = null;
            } catch (Exception e) {
                try {fragRef.get().pendingFileName = null;} catch (Exception eee) {eee.printStackTrace();}
            }

            // Reloads with the fragment's current service; the new LoaderAsyncTask unlocks the UI
            // when it finishes.
            try {
                //Update the list of files again
                new LoaderAsyncTask(fragRef.get().mService, fragRef.get(), appContext).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }



    /**
     * Card whose vo carries the file name, type, icon and id; it is inflated from the scanpet file
     * inner layout.
     */
    static public class MyCard extends Card {
        MyFileCardVO vo = new MyFileCardVO();

        public MyCard(Context context) {
            super(context, R.layout.card_scanpet_file_inner_layout);
        }

        /**
         * Fills the inner layout from vo; vo.resourceIdThumb must already hold a drawable id when
         * the card is shown.
         */
        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            //Here we must to fill the information of the card

            try {
                ImageView mainImageView;
                TextView mainTitle;
                ImageView contextualButton;

                LinearLayout title_bar = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
                mainTitle = (TextView) parent.findViewById(R.id.main_inner_title);
                mainImageView = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
                contextualButton = (ImageView) parent.findViewById(R.id.contextual_button);

                if (mainTitle!=null) mainTitle.setText(vo.mainTitle);
                if (mainImageView!=null) mainImageView.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));

                mainTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
                title_bar.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));

                //Listener to open the contextual menu
                contextualButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Finds the fragment through content_frame instead of holding a reference,
                        // so the listener acts on whichever fragment is shown there; the cast
                        // expects that fragment to be a GDriveFileFragment.
                        GDriveFileFragment fragment = ((GDriveFileFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
                        if (fragment != null) {
                            fragment.popupmenuCard = vo;
                            fragment.popupmenu.show(v);
                        }

                    }
                });

            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }

        }
    }

    //------------------------Nested classes-----------------------------
    //Task to load the list of files from Google Drive asynchronously
    static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
        /**
         * Service captured when the task is created; the load uses this copy, not the fragment's
         * field.
         */
        com.google.api.services.drive.Drive mService;
        Context appBaseCtx;
        WeakReference<GDriveFileFragment> fragRef;

        LoaderAsyncTask(com.google.api.services.drive.Drive mservice, GDriveFileFragment fragment, Context appCtx) {
            super();
            mService = mservice;
            appBaseCtx = appCtx;
            fragRef = new WeakReference<>(fragment);
        }

        /**
         * Builds the card list on a background thread; a null return means the load failed, while
         * an empty list means no files.
         */
        @Override
        protected ArrayList<Card> doInBackground(Void... voids) {
            ArrayList<Card> cards = new ArrayList<Card>();
            try {
                // Makes sure the scanpet folder exists before listing.
                ExternalStoragePublicData.createDirectory("scanpet");

                // The names are stored on the fragment and then sorted in String order, which is
                // case-sensitive: for example "B.xml" comes before "a.xml".
                fragRef.get().listaFicheros = GDriveFragmentHelper.getFilesInAppFolder(fragRef.get(), mService);

                if (fragRef.get().listaFicheros != null) {
                    Collections.sort(fragRef.get().listaFicheros);

                    String fichPlantilla = AppConfig.getFichPlantilla(appBaseCtx);
                    String fichActual = AppConfig.getFichActual(appBaseCtx);

                    // Sequential ids in sorted order, starting at 0; the counter is advanced
                    // before a card can fail, so skipped cards leave gaps.
                    int conta = 0;
                    for (ListIterator<String> iterator = fragRef.get().listaFicheros.listIterator();
                         iterator.hasNext(); ) {

                        final String fichero = iterator.next();
                        try {
                        final MyCard myCard = new MyCard(fragRef.get().getActivity());

                        try {
                            myCard.vo.id = conta++;
                            // The template name is tested first, so a file matching both the
                            // template and the working file gets type 2 and the clipboard icon.
                            myCard.vo.mainTitle = fichero;

                            //Type and icon depend on whether the file is the template, the working file or another one
                            if (fichero.equals(fichPlantilla)) {
                                myCard.vo.tipo = 2;
                                myCard.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
                            } else if (fichero.equals(fichActual)) {
                                myCard.vo.tipo = 1;
                                myCard.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
                            } else {
                                myCard.vo.tipo = 0;
                                myCard.vo.resourceIdThumb = R.drawable.ic_file_dark;
                            }



                            // A tap starts the download confirmation; a long press opens the popup
                            // menu for that card.
                            myCard.setOnClickListener(new Card.OnCardClickListener() {
                                @Override
                                public void onClick(Card card, View view) {

                                    GDriveFileFragment fragment = ((GDriveFileFragment) ((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
                                    if (fragment != null) {
                                        fragment.descargarFichero(((MyCard) card).vo.mainTitle);
                                    }
                                }
                            });

                            myCard.setOnLongClickListener(new Card.OnLongCardClickListener() {
                                @Override
                                public boolean onLongClick(Card card, View view) {

                                    GDriveFileFragment fragment = ((GDriveFileFragment) ((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
                                    if (fragment != null) {
                                        fragment.popupmenuCard = ((MyCard) card).vo;
                                        fragment.popupmenu.show(view);
                                    }

                                    return true; //meaning that the click has been processed, don't propagate to others listeners
                                }
                            });
                            // A card that throws while being built is skipped silently, so the
                            // list can hold fewer cards than names.
                            cards.add(myCard);

                        } catch (Exception e) {

                        }
                        } catch (Exception e) {
                        }
                    }
                }
                // An empty list is returned when the helper gives null names, and is shown as an
                // empty list.
                return cards;

            } catch (Exception e) {
                // Any failure outside the per-card handling returns null, which onPostExecute
                // treats as a failed load.
                return null;
            }

        }

        //---------------------------------------------------
        private void createPopupMenu(Card card, View root) {
            // Sets or clears the menu selection and shows the menu on whichever fragment is in
            // content_frame.
            GDriveFileFragment fragment = ((GDriveFileFragment) ((Activity) root.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
            if (fragment != null) {
                if (card!=null) {
                    fragment.popupmenuCard = ((MyCard)card).vo;
                } else {
                    fragment.popupmenuCard = null;
                }
                fragment.popupmenu.show(root);
            }
        }


         /**
          * Handles a failed load according to gdriveFirstActionDone, or shows the cards and
          * unlocks the UI.
          */
         @Override
        protected void onPostExecute(ArrayList<Card> result) {

             try {
                 // Before the first successful link a failure only unlocks the UI; after it, an
                 // error is shown and the activity is finished.
                 if (result==null) {
                     if (!fragRef.get().gdriveFirstActionDone) {
                         //Ignore this error
                         fragRef.get().unLockUI();
                     }
                     else {
                         fragRef.get().toastError(R.string.gdrive_link_ko);
                         fragRef.get().getActivity().finish();

                     }
                     return;
                 }

                 // An empty list still replaces the previous cards.
                 fragRef.get().updateAdapter(result);

                 fragRef.get().unLockUI();

             } catch (Exception e) {
                 // Any error here, including a fragment that is already gone, tries to finish the
                 // activity.
                 try {fragRef.get().getActivity().finish();} catch (Exception ee) {ee.printStackTrace(); }
             }
         }
    }



    //Display a message responsing to back button.........................
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        // Ignored while a task is running; otherwise it leaves through finishThis, like back.
        @Override
        public void onClick(View v) {
            //Go to previous fragment
            if (GDriveFileFragment.this.mProgressContainer.getVisibility() == View.VISIBLE) {
                return;
            }
            finishThis();

        }
    };

}
