/*
 * Shows the files found in the app's Google Drive folder as a sorted list of cards and lets the
 * user download, delete or rename each one. On resume the UI is locked and the GET_ACCOUNTS
 * permission is checked. openGDriveConnection then builds the Drive service from the stored
 * account, and LoaderAsyncTask fetches the names in the background, builds one MyCard per name and
 * unlocks the UI when it fills the adapter. A card click, long click or contextual button stores
 * the chosen card in popupmenuCard. A menu item stores pendingFileName and opens a confirmation
 * dialog, and onDialogDone sends the answer to the matching action method. That method calls
 * processCloudAsync, whose CloudAsyncTask runs the Drive operation, shows the result, clears the
 * shared state and reloads the list.
 */
package com.zalnerio.xscanpet.googleSheets;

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
import com.zalnerio.tools.customviews.radiobutton.RadioRealButton;
import com.zalnerio.tools.customviews.radiobutton.RadioRealButtonGroup;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittextRenameFile2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.FileFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;
import com.zalnerio.xscanpet.gps.GPSTools;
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
 * As a CursorCardsListFragment it provides its own list and progress containers through the two
 * overrides below. It implements OnDialogDoneListener so that every custom dialog it opens reports
 * back through onDialogDone, keyed by the tag it was shown with.
 */
public class GoogleSheetsFileFragment extends CursorCardsListFragment implements OnDialogDoneListener {
    /**
     * Used as the back stack name when the files tab replaces this fragment, so Back returns here.
     */
    public static final String FRAGMENT_TAG = "GDriveFileFragment";

    /**
     * The single OAuth2 scope given to GoogleAccountCredential.usingOAuth2, both in
     * openGDriveConnection and after the account picker returns.
     */
    private static final String[] DRIVE_SCOPES = {
            DriveScopes.DRIVE
    };

    FloatingActionButton cancelButton;

    View root;
    CardListView mListView;
    CardArrayAdapter mAdapter;

    /**
     * Written from LoaderAsyncTask's background thread and sorted in place there; it stays null
     * when the helper returns null, which yields an empty card list.
     */
    ArrayList<String> listaFicheros = null;

    /**
     * Built in onActivityCreated; popupmenuCard is set by the card listeners just before the menu
     * is shown, read by popupmenuListener, and cleared by CloudAsyncTask after each cloud
     * operation.
     */
    CardPopupMenu popupmenu;
    MyFileCardVO popupmenuCard;
    /**
     * Holds the radio index 0, 1 or 2 picked in the download options dialog, and is passed as a
     * string to CloudAsyncTask.
     */
    int donwloadPhotos;

    private final boolean debug = false;
    /**
     * Popup item ids; DELETE and RENAME also index the cloud_file_opc_menu string array as id
     * minus one, so they read entries 0 and 1, while DOWNLOAD uses its own string.
     */
    private final int ACTION_DELETE = 1;
    private final int ACTION_RENAME = 2;
    private final int ACTION_DOWNLOAD = 3;
    /**
     * Tags the dialogs are shown with; onDialogDone compares against these to route each answer.
     */
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_GDRIVE = "DIALOG_DELETE_GDRIVE";
    private final String DIALOG_RENAME_GDRIVE = "DIALOG_RENAME_GDRIVE";
    private final String DIALOG_DOWNLOAD_GDRIVE = "DIALOG_DOWNLOAD_GDRIVE";
    /**
     * Action codes sent as strings to CloudAsyncTask, whose doInBackground compares them with the
     * literals 1, 2 and 3, so these values and those literals must change together.
     */
    private final int DOWNLOAD_GDRIVE = 1;
    private final int DELETE_GDRIVE = 2;
    private final int RENAME_GDRIVE = 3;

    /**
     * Set by openGDriveConnection or by the account picker result, and read by both async tasks
     * through the fragment.
     */
    private Drive mService = null;
    private GoogleAccountCredential mCredential = null;
    private String mAccountName = null;

    /**
     * Kept so onPause and onDialogDonePermissions can dismiss the permission warning that
     * askPermissions shows.
     */
    private CustomDialog permissionsWarningDialog = null;
    private String permissionsPendingAction = null;
    /**
     * Incremented by each askPermissions call; onRequestPermissionsResult only finishes the
     * activity on a denial once this is above one, so the first refusal leaves the screen open.
     */
    private int countPermissionsAsks = 0;

    /**
     * Set when a confirmation dialog opens and read when it closes, because onDialogDone receives
     * only the tag; it is saved and restored, so the value survives recreation of the fragment.
     */
    String pendingFileName;
    private final String DIALOG_GDRIVE_FILELIST = "DIALOG_GDRIVE_FILELIST";
    /**
     * Becomes true only when request 1044 returns RESULT_OK. A failed list load then shows an
     * error and finishes the activity instead of just unlocking the UI.
     */
    boolean gdriveFirstActionDone;
    /**
     * True only while switching to the files tab, so onPause keeps the current action bar icon;
     * reset in onCreateView, onResume, finishThis and onBackPressed.
     */
    private boolean goingtoTab;

    @Override
    public void setListContainer(View root) {
        // Points the base class's list container at this layout's own id; lockUI and unLockUI
        // later toggle it.
        mListContainer = root.findViewById(R.id.listContainer_file_activity_gsheets); // list
    }

    @Override
    public void setProgressContainer(View root) {
        // The base class's progress container; onBackPressed, the cancel button and showHelp treat
        // it being visible as busy.
        mProgressContainer = root.findViewById(R.id.progressContainer_file_activity_gsheets); // progress
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root is passed to the base onCreateView overload before this fragment looks up its
        // own views in it.
        root = inflater.inflate(R.layout.file_activity_with_googlesheets, container, false);
        onCreateView(root);
        mListView = (CardListView) (root.findViewById(R.id.lista_items_gsheets));
        // Starts with an empty list; updateAdapter replaces its content after each load.
        mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());
        cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button_gsheets);
        cancelButton.setOnClickListener(cancelButtonListener);

        // The tab bar only appears when projects are active. Position 1 is preselected because
        // tabListener treats it as this screen. Any failure here is caught so the view is still
        // returned.
        try {
            RadioRealButtonGroup tabs = (RadioRealButtonGroup) root.findViewById(R.id.googlesheets_filestabs_group);
            if (AppConfig.getProjectsActive(root.getContext())) {
                tabs.setPosition(1,false);
                tabs.setVisibility(View.VISIBLE);
                tabs.setOnClickedButtonListener(tabListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These flags are reset on every view creation, so a new view starts with no pending tab
        // switch and no open permission warning.
        goingtoTab = false;
        countPermissionsAsks = 0;
        permissionsWarningDialog = null;

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The boolean and int fields are autoboxed to Serializable; popupmenuCard must be a
        // Serializable type for this call to compile.
        try {
            savedInstanceState.putSerializable("popupmenuCard", popupmenuCard);
            savedInstanceState.putSerializable("pendingFileName", pendingFileName);
            savedInstanceState.putSerializable("gdriveFirstActionDone", gdriveFirstActionDone);
            savedInstanceState.putSerializable("donwloadPhotos", donwloadPhotos);
            savedInstanceState.putSerializable("permissionsPendingAction", permissionsPendingAction);
            savedInstanceState.putSerializable("countPermissionsAsks", countPermissionsAsks);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Menu items are added in the order download, delete, rename, each carrying its ACTION id,
        // which popupmenuListener switches on.
        popupmenu = new CardPopupMenu(getActivity(), 1);
        String titles[] = getResources().getStringArray(R.array.cloud_file_opc_menu);
        CardPopupMenuItem opc;
        opc = new CardPopupMenuItem(ACTION_DOWNLOAD, getResources().getString(R.string.gdrive_download), getResources().getDrawable(R.drawable.ic_cloud_download));
        popupmenu.addActionItem(opc);
        opc = new CardPopupMenuItem(ACTION_DELETE, titles[ACTION_DELETE - 1], getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(opc);
        opc = new CardPopupMenuItem(ACTION_RENAME, titles[ACTION_RENAME - 1], getResources().getDrawable(R.drawable.ic_border_color));
        popupmenu.addActionItem(opc);
        popupmenu.setOnActionItemClickListener(popupmenuListener);

        // Unboxes the values written in onSaveInstanceState, under the same keys.
        if (savedInstanceState != null) {
            popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
            pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
            gdriveFirstActionDone = (boolean) savedInstanceState.getSerializable("gdriveFirstActionDone");
            donwloadPhotos = (int) savedInstanceState.getSerializable("donwloadPhotos");
            permissionsPendingAction = (String) savedInstanceState.getSerializable("permissionsPendingAction");
            countPermissionsAsks = (int) savedInstanceState.getSerializable("countPermissionsAsks");
        }

        setActivityTitle();

        // A negative result from the purchase check finishes the activity; the tick counter is
        // still incremented either way.
        if (Ads.checkPurchaseActivity(getActivity()) < 0) {
            getActivity().finish();
        }
        Ads.incTicks(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Any GPS session is ended whenever this screen comes to the front.
        GPSTools.gpsForceEnd();

        goingtoTab = false;

        setActivityTitle();
        // The screen needs external storage that is present and writable, since LoaderAsyncTask
        // creates a directory on it and downloads are stored locally.
        if (!ExternalStoragePublicData.isExternalStorageAvailable() ||
                ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_SDnotpresent);
            finishThis();
        }
        // The list stays hidden until LoaderAsyncTask's onPostExecute unlocks it. Without dynamic
        // permissions, or once GET_ACCOUNTS is granted, the list loads at once; otherwise the
        // warning is shown and loading waits.
        lockUI();
        if (PermissionsHelper.isDynamicPermissionsActive()) {
            if (PermissionsHelper.isGetAccountsPermissionGranted(this)) {
                buildFileListOnResume();
            } else {
                askPermissions(DIALOG_GDRIVE_FILELIST);
            }
        } else {
            buildFileListOnResume();
        }
    }

    private void buildFileListOnResume() {
        // With no stored account, openGDriveConnection starts the picker and returns false, so
        // nothing loads here; when the picker returns, onResume runs again and finds the stored
        // account.
        if (openGDriveConnection()) {
            new LoaderAsyncTask(mService, this, getActivity().getBaseContext()).execute();
        }
    }

    /**
     * Each call is wrapped so a different activity type or a missing action bar only logs the
     * exception.
     */
    private void setActivityTitle() {
        // ActionBar title
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.gsheets_file_title));
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(4, true);
            getActivity().getActionBar().setIcon(R.drawable.ic_google_drive);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // The warning dialog is dismissed and forgotten so it is not left attached when the
            // fragment goes to the background; onResume can show it again.
            if (permissionsWarningDialog != null) {
                permissionsWarningDialog.dismiss();
                permissionsWarningDialog = null;
            }
        } catch (Exception e) {
        }

        // Keep the SCANpet Icon if we are only going to the event screen
        if (!goingtoTab) {
            try {
                getActivity().getActionBar().setIcon(R.drawable.icon2);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStop() {
        try {
            // Errors are ignored, so stopping never fails on a menu that cannot be dismissed.
            popupmenu.dismiss();
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * goingtoTab is cleared so the following onPause restores the default icon. getActivity() may
     * be null once detached, which the empty catch absorbs.
     */
    private final void finishThis() {
        goingtoTab = false;
        PermissionsHelper.resetIsAndroiddialogShowing();

        try {
            getActivity().finish();
        } catch (Exception e) {
        }
    }

    private void lockUI() {
        try {
            cancelButton.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
            // Hides the list via the base class while a load or cloud operation runs; the cancel
            // button is hidden too, so it cannot be pressed meanwhile.
            hideList(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void unLockUI() {
        try {
            // The inverse of lockUI, called after every list load and after a rejected rename.
            displayList();
            cancelButton.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void toastError(int resTxt) {
        ToastTools.showErrorToast(getActivity(), resTxt);
    }

    private void toastError(String txt) {
        ToastTools.showErrorToast(getActivity(), txt);
    }

    private void toastOK(int resTxt) {
        ToastTools.showStyledToast(getActivity(), resTxt, 1, R.drawable.ic_action_accept, Toast.LENGTH_LONG, true);
    }

    private void toastOK(String txt) {
        ToastTools.showStyledToast(getActivity(), txt, 1, R.drawable.ic_action_accept, Toast.LENGTH_LONG, true);
    }

    /**
     * Called as a result of action for google drive API.
     *
     * @param requestCode code indicating which activity result is incoming.
     * @param resultCode  code to determine if the response from an activity was successful.
     * @param data        Intent (containing result data) returned by incoming activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1041 is the request code openGDriveConnection uses for the account chooser. A returned
        // name is stored in AppConfig, and the credential and Drive service are built from it. If
        // no account is stored afterwards, for example after cancelling, the screen finishes
        // because it cannot list files.
        switch (requestCode) {
            case 1041: // account picker
                if (resultCode == getActivity().RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        AppConfig.setGDriveUser(getActivity(), accountName);
                        if (mCredential == null) {
                            mCredential = GoogleAccountCredential.usingOAuth2(
                                    getActivity(), Arrays.asList(DRIVE_SCOPES));
                        }
                        mCredential.setSelectedAccountName(accountName);
                        mService = GDriveFragmentHelper.getDriveService(mCredential);
                    }
                }
                if (AppConfig.getGDriveUser(getActivity()) == null) {
                    finishThis();
                }
                break;

            // A successful result marks gdriveFirstActionDone; a failure only shows the link error
            // toast.
            case 1044: // authorization
                if (resultCode == Activity.RESULT_OK) {
                    gdriveFirstActionDone = true;
                } else {
                    toastError(R.string.gdrive_link_ko);
                }
                break;
        }
    }

    private void updateAdapter(ArrayList<Card> cards) {
        // A null list is ignored so the previous cards stay; otherwise the adapter content is
        // replaced and reattached to the list view.
        if (cards != null) {
            mAdapter.clear();
            mAdapter.addAll(cards);
            mListView.setAdapter(mAdapter);
        }
    }

    // Manage 'Back' button
    @Override
    public boolean onBackPressed() {
        goingtoTab = false;
        PermissionsHelper.resetIsAndroiddialogShowing();
        // Returns true when Back may leave; while the progress container is visible it returns
        // false, which blocks leaving during a load or cloud operation.
        if (mProgressContainer == null) {
            return true; // exit
        }
        return (mProgressContainer.getVisibility() != View.VISIBLE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // OPTIONS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void descargarFichero(String fileName) {
        // The name is stored before the dialog opens because onDialogDone gets only the tag; the
        // string resource's format placeholder receives the file name.
        pendingFileName = fileName;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        String msg = String.format(getResources().getString(R.string.gdrive_download_warning), fileName);
        CustomDialogMessage2Buttons dialog =
                CustomDialogMessage2Buttons.newInstance(
                        R.id.content_frame,                                                     // parent_view_id
                        R.drawable.dialogbox_shape_rect_material_blue,                          // content_view_bg_id
                        R.drawable.ic_cloud_download,                                           // title_resource_icon_id
                        getResources().getString(R.string.gdrive),                              // title_resource_string_id
                        msg,                                                                    // title_message
                        R.drawable.dialogbox_shape_circle_material_green,                       // botonpositivo_shape_id
                        R.drawable.ic_cloud_download,                                           // botonpositivo_icon_id
                        R.anim.dialogbox_zoom_blink,                                            // botonpositivo_anim_id
                        null,                                                                   // botonpositivo_title_resource_string_id
                        R.drawable.dialogbox_shape_circle_material_red,                         // botonnegativo_shape_id
                        R.drawable.ic_action_cancel,                                            // botonnegativo_icon_id
                        0,                                                                      // botonnegativo_anim_id
                        null);                                                                  // botonnegativo_title_resource_string_id
        dialog.show(ft, DIALOG_DOWNLOAD_GDRIVE);
    }

    private void descargarFicheroAction(String fileName) {
        // Second step after the user confirms the download; a null name, for example after a
        // failed restore, does nothing.
        if (fileName == null) {
            return;
        }

        // Reset to 0 to match the item preselected in setSingleChoiceItems, so pressing Download
        // without touching the list sends 0.
        donwloadPhotos = 0;
        final CharSequence[] opc = new CharSequence[3];
        opc[0] = getResources().getString(R.string.dlgimg_download_opc_noupload);
        opc[1] = getResources().getString(R.string.dlgimg_download_opc_uploadall);
        opc[2] = getResources().getString(R.string.dlgimg_download_opc_uploadnoexist);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dlgimg_download_title));
        builder.setIcon(R.drawable.gdrive_little);
        // The chosen row index is copied as is, so the third row gives 2; for that choice
        // processCloudAsync receives photos 2 and action 1, and the task gets the strings "2" and
        // "1".
        builder.setSingleChoiceItems(opc, 0, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                if (item == 0) {
                    donwloadPhotos = 0;
                }
                if (item == 1) {
                    donwloadPhotos = 1;
                }
                if (item == 2) {
                    donwloadPhotos = 2;
                }
            }
        });
        // The UI is locked only when this button is pressed; the dialog has no negative button, so
        // dismissing it leaves the list usable. pendingFileName equals the argument here, since
        // onDialogDone passes that field.
        builder.setPositiveButton(getResources().getString(R.string.gdrive_download), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                lockUI();
                processCloudAsync(pendingFileName, null, donwloadPhotos, DOWNLOAD_GDRIVE);
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void borrarFichero(String fileName) {
        // Same pattern as the download confirmation: the name is kept for onDialogDone, which
        // calls borrarFicheroAction on a positive answer.
        pendingFileName = fileName;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        String msg = String.format(getResources().getString(R.string.delete_file), fileName);
        CustomDialogMessage2Buttons dialog =
                CustomDialogMessage2Buttons.newInstance(
                        R.id.content_frame,                                                     // parent_view_id
                        R.drawable.dialogbox_shape_rect_material_orange,                        // content_view_bg_id
                        R.drawable.ic_action_warning,                                           // title_resource_icon_id
                        getResources().getString(R.string.delete_file_title),                   // title_resource_string_id
                        msg,                                                                    // title_message
                        R.drawable.dialogbox_shape_circle_material_green,                       // botonpositivo_shape_id
                        R.drawable.ic_delete,                                                   // botonpositivo_icon_id
                        R.anim.dialogbox_zoom_blink,                                            // botonpositivo_anim_id
                        null,                                                                   // botonpositivo_title_resource_string_id
                        R.drawable.dialogbox_shape_circle_material_red,                         // botonnegativo_shape_id
                        R.drawable.ic_action_cancel,                                            // botonnegativo_icon_id
                        0,                                                                      // botonnegativo_anim_id
                        null);                                                                  // botonnegativo_title_resource_string_id
        dialog.show(ft, DIALOG_DELETE_GDRIVE);
    }

    private void borrarFicheroAction(String fileName) {
        // Ignores a null name, then locks the UI and starts the delete with photos 0, which only
        // matters for downloads.
        if (fileName == null) {
            return;
        }
        lockUI();
        processCloudAsync(fileName, null, 0, DELETE_GDRIVE);
    }

    private void cambiarNombre(String fileName) {
        // The rename dialog edits only the base name and shows the extension separately, so the
        // base name and extension are split apart first.
        pendingFileName = fileName;
        String msg = String.format(getResources().getString(R.string.rename_file), fileName);
        String title = getResources().getString(R.string.rename_file_title);
        String name = "";
        String ext = "";
        // If splitting throws, name and ext both stay empty. If it returns, say, {"data", "csv"},
        // the dialog gets "data" and ".csv"; an empty extension gets no dot.
        try {
            String []fileSplitted = BasicStorage.getFileNameSplitted(fileName);
            name = fileSplitted[0];
            ext = fileSplitted[1];
        } catch (Exception e) {
        }
        if (ext != null && !ext.equals("")) {
            ext = "." + ext;
        }
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CustomDialogMessageEdittextRenameFile2Buttons dialog = CustomDialogMessageEdittextRenameFile2Buttons.newInstance(R.id.content_frame,                   // parent_view_id
                R.drawable.dialogbox_shape_rect_material_blue,          // content_view_bg_id
                R.drawable.ic_border_color,                             // title_resource_icon_id
                title,                                                  // title_resource_string_id
                msg,                                                    // title_message
                name,                                                   // filename
                ext,                                                    // extension
                R.drawable.dialogbox_shape_circle_material_green,       // botonpositivo_shape_id
                R.drawable.ic_action_accept,                            // botonpositivo_icon_id
                R.anim.dialogbox_zoom_blink,                            // botonpositivo_anim_id
                null,                                                   // botonpositivo_title_resource_string_id
                R.drawable.dialogbox_shape_circle_material_red,         // botonnegativo_shape_id
                R.drawable.ic_action_cancel,                            // botonnegativo_icon_id
                0,                                                      // botonnegativo_anim_id
                null);                                                  // botonnegativo_title_resource_string_id
        dialog.show(ft, DIALOG_RENAME_GDRIVE);
    }

    private void cambiarNombreAction(String fileName, String newFilename) {
        lockUI();
        // The UI is locked before the check, and a rejected name unlocks it again.
        if (newFilename == null || newFilename.trim().equals("") || !BasicStorage.isValidFileName(newFilename)) {
            toastError(R.string.error_invalid_filename);
            unLockUI();
        } else {
            try {
                // Exceptions thrown while starting the task are reported with the rename error
                // toast; failures inside the task are reported by the task itself.
                processCloudAsync(fileName, newFilename, 0, RENAME_GDRIVE);
            } catch (Exception e) {
                toastError(R.string.error_rename_filename);
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // LISTENERS
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
        @Override
        public void onItemClick(CardPopupMenu source, int pos, int actionId) {
            String fileName = null;
            try {
                fileName = popupmenuCard.mainTitle;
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
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing is only allowed while no load or operation is in progress.
            if (mProgressContainer.getVisibility() != View.VISIBLE) { // it is possible to exit
                finishThis();
            }
        }
    };

    RadioRealButtonGroup.OnClickedButtonListener tabListener = new RadioRealButtonGroup.OnClickedButtonListener() {
        @Override
        public void onClickedButton(RadioRealButton button, int position) {
            // Position 0 stores 0 as the last Google Sheets tab, then replaces content_frame with
            // a FileFragment. The transaction is added to the back stack, so Back returns here.
            // goingtoTab makes onPause keep the current icon. Position 1 is this screen, so
            // nothing happens.
            switch (position) {
                case 0: // files
                    goingtoTab = true;

                    // store in preferences
                    AppConfig.setGoogleSheetFilesLastTab(root.getContext(), 0);

                    // select appropriate FileFragment
                    FileFragment fileFragment = new FileFragment();
                    getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, fileFragment).commit();

                    break;
                case 1: // google sheets
                    break;
            }
        }
    };

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // HELP
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void showHelp() {
        // Help is ignored while the progress container is visible.
        if (mProgressContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CustomDialogHelp dialog =
                CustomDialogHelp.newInstance(
                        R.id.content_frame,
                        getResources().getString(R.string.help_pet),
                        R.layout.clouddownload_help);
        dialog.show(ft, DIALOG_HELP);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DIALOG
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // Each action runs only on a confirmed dialog, and each reads pendingFileName because the
        // dialog callback carries no file.
        if (tag.equals(DIALOG_DELETE_GDRIVE) && !cancelled) {
            borrarFicheroAction(pendingFileName);
        }

        if (tag.equals(DIALOG_RENAME_GDRIVE) && !cancelled) {
            // For the rename dialog, message carries the new name the user typed.
            cambiarNombreAction(pendingFileName, message.toString());
        }

        if (tag.equals(DIALOG_DOWNLOAD_GDRIVE) && !cancelled) {
            descargarFicheroAction(pendingFileName);
        }

        // Every answer is also forwarded to the permission handler, which acts only on its own
        // tag.
        onDialogDonePermissions(tag, cancelled, message);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // CLOUD
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private boolean openGDriveConnection() {
        // A new credential is built on every call, replacing any set by the picker result.
        String accountName = AppConfig.getGDriveUser(getActivity());
        mCredential = GoogleAccountCredential.usingOAuth2(
                getActivity(), Arrays.asList(DRIVE_SCOPES));
        if (accountName == null) {
            // With no stored account the chooser is started under request 1041 and false is
            // returned, so callers do not load or run an operation yet.
            startActivityForResult(mCredential.newChooseAccountIntent(), 1041);
            return false; // Allow account to be set in this fragment
        } else {
            mCredential.setSelectedAccountName(accountName);
            mService = GDriveFragmentHelper.getDriveService(mCredential);
        }
        return true;
    }

    private void debugToast(String txt) {
        // A short plain toast.
        Toast.makeText(getActivity(), txt, Toast.LENGTH_SHORT).show();
    }

    private void processCloudAsync(String fileName, String fileNewName, int photos, int action) {
        // A null name is ignored. photos and action are turned into strings because CloudAsyncTask
        // takes only String parameters. The task gets the application context, so it does not keep
        // the activity. It keeps the fragment only through a weak reference.
        if (fileName == null) {
            return;
        }
        if (openGDriveConnection()) {
            lockUI();
            new CloudAsyncTask(getActivity().getApplicationContext(), this).execute(fileName, fileNewName, "" + photos, "" + action);
        }
    }

    /**
     * Runs one download, delete or rename off the main thread and then reloads the list. Because
     * the fragment is held weakly, fragRef.get() may be null; every use is inside a try block, so
     * a missing fragment fails quietly.
     */
    static class CloudAsyncTask extends AsyncTask<String, Void, String> {
        Context appContext;
        WeakReference<GoogleSheetsFileFragment> fragRef;

        CloudAsyncTask(Context context, GoogleSheetsFileFragment gdriveFileFragment) {
            appContext = context;
            fragRef = new WeakReference<GoogleSheetsFileFragment>(gdriveFileFragment);
        }

        @Override
        protected String doInBackground(String... params) {
            String fileName = params[0];
            String fileNewName = params[1];          // it can be null if not rename
            // Parses the numeric strings built in processCloudAsync back into ints.
            int downloadPhotos = (new Integer(params[2])).intValue();
            int action = (new Integer(params[3])).intValue();
            String result = null;
            try {
                if (action == 1) { // download
                    result = GDriveFragmentHelper.downloadFileAndPhotos(appContext, fragRef.get(), fragRef.get().mService, fileName, downloadPhotos);
                } else {
                    if (action == 3) { // rename
                        try {
                            GDriveFragmentHelper.renameFile(fragRef.get().mService, fileName, fileNewName);
                        } catch (Exception e) {
                            result = appContext.getResources().getString(R.string.error_rename_filename);
                        }
                    } else {
                        if (action == 2) { // delete
                            try {
                                GDriveFragmentHelper.deleteFile(fragRef.get().mService, fileName);
                                result = String.format(appContext.getResources().getString(R.string.delete_file_ok), fileName);
                            } catch (Exception e) {
                                result = String.format(appContext.getResources().getString(R.string.err_delete_file), fileName);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            // throws if the activity is gone, then a plain toast is used
            try {
                // The probe throws when getActivity() is null, which selects the fallback below.
                fragRef.get().getActivity().getLayoutInflater();
                if (result != null) {
                    ToastTools.showInfoToast(fragRef.get().getActivity(), result);
                }
            } catch (Exception e) {
                if (result != null) {
                    Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
                }
            }
            try {
                // The menu card is cleared after every operation, success or not.
                fragRef.get().popupmenuCard = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // pendingFileName is kept when there is no message, as after a successful rename,
                // or when the message is the please log in text. It is cleared for any other
                // message, and also when the check itself throws.
                if (result != null && !result.equals(appContext.getResources().getString(R.string.cloud_please_log_before))) {
                    fragRef.get().pendingFileName = null;
                }
            } catch (Exception e) {
                try {
                    fragRef.get().pendingFileName = null;
                } catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
            try {
                // Always reloads the list with the fragment's current service; that load's
                // onPostExecute also unlocks the UI locked before the operation.
                new LoaderAsyncTask(fragRef.get().mService, fragRef.get(), appContext).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // BUILD FILE LIST
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public static class MyCard extends Card {
        MyFileCardVO vo = new MyFileCardVO();

        public MyCard(Context context) {
            super(context, R.layout.card_scanpet_file_inner_layout);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            try {
                LinearLayout titleBar;
                TextView mTitleView;
                ImageView mThumbView;
                ImageView mContextualButton;
                titleBar = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
                mTitleView = (TextView) parent.findViewById(R.id.main_inner_title);
                mThumbView = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
                mContextualButton = (ImageView) parent.findViewById(R.id.contextual_button);

                if (mTitleView != null) {
                    mTitleView.setText(vo.mainTitle);
                }
                if (mThumbView != null) {
                    mThumbView.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
                }

                mTitleView.setTextColor(getContext().getResources().getColor(R.color.file_normal));
                titleBar.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
                // The contextual button does the same as a long click: it stores this card's vo in
                // the fragment and anchors the popup menu to the button.
                mContextualButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GoogleSheetsFileFragment pFragment = ((GoogleSheetsFileFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
                        if (pFragment != null) {
                            pFragment.popupmenuCard = vo;
                            pFragment.popupmenu.show(v);
                        }
                    }
                });
            } catch (Resources.NotFoundException e) {
                e.printStackTrace();
            }
        }
    }                                   // end class MyCard

    /**
     * Builds the cards in the background and hands them to the fragment on the main thread. The
     * Drive service is captured at creation, so a later change of mService does not affect a
     * running load.
     */
    static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
        Drive mService;
        Context appBaseCtx;
        WeakReference<GoogleSheetsFileFragment> fragRef;

        LoaderAsyncTask(Drive service, GoogleSheetsFileFragment gdriveFileFragment, Context context) {
            mService = service;
            appBaseCtx = context;
            fragRef = new WeakReference<GoogleSheetsFileFragment>(gdriveFileFragment);
        }

        @Override
        protected ArrayList<Card> doInBackground(Void... params) {
            ArrayList<Card> cards = new ArrayList<Card>();
            try {
                // The local "scanpet" directory is created before listing.
                ExternalStoragePublicData.createDirectory("scanpet");

                // LIST FILES
                fragRef.get().listaFicheros = GDriveFragmentHelper.getFilesInAppFolder(fragRef.get(), mService);

                if (fragRef.get().listaFicheros != null) {
                    int i = 0;
                    // Sorts by String natural order, which is case-sensitive: {"b.xls", "A.xls",
                    // "a.xls"} becomes {"A.xls", "a.xls", "b.xls"}. The card ids follow this
                    // sorted order.
                    Collections.sort(fragRef.get().listaFicheros);

                    String fichPlantilla = AppConfig.getFichPlantilla(appBaseCtx);
                    String fichActual = AppConfig.getFichActual(appBaseCtx);
                    ListIterator<String> iter = fragRef.get().listaFicheros.listIterator();
                    while (iter.hasNext()) {
                        String fichero = (String) iter.next();
                        try {
                            MyCard card = new MyCard(fragRef.get().getActivity());
                            // ids count up from 0 in list order; a card that fails after this line
                            // is skipped but its id is still used.
                            card.vo.id = i++;

                            card.vo.mainTitle = fichero;

                            // The template check comes first, so a name equal to both stored files
                            // is shown as the template.
                            if (fichero.equals(fichPlantilla)) {
                                card.vo.tipo = 2; // template file
                                card.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
                            } else {
                                if (fichero.equals(fichActual)) {
                                    card.vo.tipo = 1; // current file
                                    card.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
                                } else {
                                    card.vo.tipo = 0; // normal file
                                    card.vo.resourceIdThumb = R.drawable.ic_file_dark;
                                }
                            }
                            // A plain click goes straight to the download confirmation; the
                            // fragment is looked up in content_frame at click time rather than
                            // held by the card.
                            card.setOnClickListener(new Card.OnCardClickListener() {
                                @Override
                                public void onClick(Card card, View view) {
                                    GoogleSheetsFileFragment pFragment = ((GoogleSheetsFileFragment) ((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
                                    if (pFragment != null) {
                                        pFragment.descargarFichero(((MyCard) card).vo.mainTitle);
                                    }
                                }
                            });
                            // A long click is consumed, so the plain click listener does not also
                            // fire, and the popup menu opens instead.
                            card.setOnLongClickListener(new Card.OnLongCardClickListener() {
                                @Override
                                public boolean onLongClick(Card card, View view) {
                                    createPopupMenu(card, view);
                                    return true;
                                }
                            });
                            cards.add(card);
                        } catch (Exception e) {
                        }
                    }

                }
            } catch (Exception e) {
                return null;
            }
            return cards;
        }                               // end method doInBackground

        private void createPopupMenu(Card card, View v) {
            // Finds the fragment shown in content_frame; if none is found, nothing happens. A null
            // card clears the stored vo before the menu is shown.
            GoogleSheetsFileFragment pFragment = ((GoogleSheetsFileFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
            if (pFragment != null) {
                if (card != null) {
                    pFragment.popupmenuCard = ((MyCard) card).vo;
                } else {
                    pFragment.popupmenuCard = null;
                }
                pFragment.popupmenu.show(v);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Card> cards) {
            try {
                // A null list means the load failed. Before any successful authorization the UI is
                // simply unlocked. After one, the link error is shown and the activity finishes.
                if (cards == null) {
                    if (!fragRef.get().gdriveFirstActionDone) {
                        fragRef.get().unLockUI();
                    } else {
                        fragRef.get().toastError(R.string.gdrive_link_ko);
                        fragRef.get().getActivity().finish();
                    }
                } else {
                    fragRef.get().updateAdapter(cards);
                    fragRef.get().unLockUI();
                }
            } catch (Exception e) {
                // If error, exit
                try {
                    fragRef.get().getActivity().finish();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }                               // end method onPostExecute
    }                                   // end class LoaderAsyncTask

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // PERMISSION MANAGE
    ////////////////////////////////////////////////////////////////////////////////////////////////

    private void askPermissions(String pendingAction) {
        // The count and pending action are recorded before the helper shows its warning, whose
        // dialog is kept for later dismissal.
        countPermissionsAsks++;
        permissionsPendingAction = pendingAction;
        permissionsWarningDialog = PermissionsHelper.askGetAccountsPermission(this);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // DIALOG PERMISSION DONE
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public void onDialogDonePermissions(String tag, boolean cancelled, CharSequence message) {
        // The helper's dialog flag is reset for every dialog answer. Only the GET_ACCOUNTS
        // callback tag dismisses the warning and starts the system permission request.
        PermissionsHelper.resetIsAndroiddialogShowing();
        if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS")) {
            try {
                if (permissionsWarningDialog != null) {
                    permissionsWarningDialog.dismiss();
                    permissionsWarningDialog = null;
                }
            } catch (Exception e) {
            }
            PermissionsHelper.requestGetAccountsPermission(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // GRANTED PERMISION
    ////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // The helper is told the system dialog has ended before the result is examined.
        PermissionsHelper.endOfAndroidDialog();
        switch (requestCode) {
            case 11: {
                // A grant only clears the flag here; the list is loaded by onResume, which checks
                // the permission again. On a denial the activity finishes only after more than one
                // request, and until then the UI stays locked from onResume.
                if (PermissionsHelper.verifyPermissions(grantResults)) {
                    PermissionsHelper.resetIsAndroiddialogShowing();
                } else {
                    if (countPermissionsAsks > 1) {
                        PermissionsHelper.resetIsAndroiddialogShowing();
                        getActivity().finish();
                    }
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }
}
