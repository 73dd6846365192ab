/*
 * Shows the files in the Dropbox app folder as cards and runs download, delete and rename on them
 * in background tasks. onActivityCreated builds the popup menu, restores saved state, then creates
 * the client or starts authentication. onResume locks the UI and, once a connection opens, runs
 * LoaderAsyncTask, which lists, sorts and wraps the files as MyCard objects before unlocking. A
 * card click asks to download. A long click or the contextual button opens the popup menu for that
 * card. Each confirmation dialog comes back through onDialogDone by tag, then processCloudAsync
 * runs CloudAsyncTask, which shows its result and reloads the list. pendingFileName, popupmenuCard
 * and donwloadPhotos carry the choice between these steps.
 */
package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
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

import com.dropbox.core.v2.DbxClientV2;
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
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * List files in the Dropbox app folder. Allow to download (with its photos), rename or delete the selected file.
 */
public class DropboxFileFragment extends CursorCardsListFragment implements OnDialogDoneListener {

    View root;
    CardListView mListView;
    CardArrayAdapter mAdapter;
    FloatingActionButton cancelButton;
    CardPopupMenu popupmenu;
    MyFileCardVO popupmenuCard;
    String pendingFileName; //to store the name of a file we are going to delete or rename
    /**
     * Photo mode picked in the single-choice dialog (0, 1 or 2). It is passed to the download as
     * opc.
     */
    int donwloadPhotos;
    /**
     * Filled by LoaderAsyncTask on its background thread.
     */
    ArrayList<String> listaFicheros = null;

    /**
     * Ids of the popup menu items, matched in popupmenuListener. They are a separate set from the
     * operation codes below.
     */
    private final int ACTION_DELETE = 1;
    private final int ACTION_RENAME = 2;
    private final int ACTION_DOWNLOAD = 3;

    //Dialogs management
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_DROPBOX = "DIALOG_DELETE_DROPBOX";
    private final String DIALOG_RENAME_DROPBOX = "DIALOG_RENAME_DROPBOX";
    private final String DIALOG_DOWNLOAD_DROPBOX = "DIALOG_DOWNLOAD_DROPBOX";
    /**
     * Operation codes passed as text to CloudAsyncTask, which compares them with the literals 1, 2
     * and 3. Changing a value here needs the same change there.
     */
    private final int DOWNLOAD_DROPBOX = 1;
    private final int DELETE_DROPBOX = 2;
    private final int RENAME_DROPBOX = 3;

    /**
     * Shared with both tasks. It stays null while there are no stored credentials.
     */
    private DbxClientV2 dropboxClient;

    /**
     * Set by openDropboxConnection. Once it is true, onResume treats a client that still can't be
     * created as a failed link and leaves.
     */
    boolean dropboxFirstActionDone = false;

    @Override
    public void setListContainer(View v) {
        mListContainer = v.findViewById(R.id.listContainer_file_activity);
    }

    @Override
    public void setProgressContainer(View v) {
        mProgressContainer = v.findViewById(R.id.progressContainer_file_activity);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.file_activity, container, false);
        onCreateView(root);

        mListView = (CardListView) root.findViewById(R.id.lista_items);
        // The adapter starts empty, and updateAdapter replaces its whole contents.
        mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());

        cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(this.cancelButtonListener);

        final TextView footer = (TextView) root.findViewById(R.id.footer);
        footer.setText(R.string.dropbox_file_footer);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // The keys and types must match the reads in onActivityCreated. The int and boolean
            // are boxed here and unboxed by the casts there.
            outState.putSerializable("popupmenuCard", popupmenuCard);
            outState.putSerializable("pendingFileName", pendingFileName);
            outState.putSerializable("dropboxFirstActionDone", dropboxFirstActionDone);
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

        // The array order matters: index 0 labels delete and index 1 labels rename.
        String[] mTitles = getResources().getStringArray(R.array.cloud_file_opc_menu);

        CardPopupMenuItem action_download = new CardPopupMenuItem(ACTION_DOWNLOAD, getResources().getString(R.string.dropbox_download), getResources().getDrawable(R.drawable.ic_cloud_download));
        popupmenu.addActionItem(action_download);

        CardPopupMenuItem action_delete = new CardPopupMenuItem(ACTION_DELETE, mTitles[0], getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(action_delete);

        CardPopupMenuItem action_rename = new CardPopupMenuItem(ACTION_RENAME, mTitles[1], getResources().getDrawable(R.drawable.ic_border_color));
        popupmenu.addActionItem(action_rename);

        popupmenu.setOnActionItemClickListener(popupmenuListener);

        if (savedInstanceState != null) {
            popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
            pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
            dropboxFirstActionDone = (Boolean) savedInstanceState.getSerializable("dropboxFirstActionDone");
            donwloadPhotos = (Integer) savedInstanceState.getSerializable("donwloadPhotos");
        }

        // On the first visit without credentials this is null. After authentication the client is
        // created again in onResume.
        dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());

        // No stored credentials, so authentication starts; onResume creates the client afterwards
        if (dropboxClient == null) {
            DropboxHelperV2.initAuthentication(getActivity());
        }

        //Do not allow entering this activity if not logged
        int nUser = Ads.checkPurchaseActivity(getActivity());
        // finish() does not stop this method, so incTicks still runs for a refused user.
        if (nUser < 0) {
            getActivity().finish();
        }

        Ads.incTicks(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.dropbox_file_header));
            ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(4, true);
            getActivity().getActionBar().setIcon(R.drawable.ic_dropbox);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_SDnotpresent);
            //Go to previous fragment
            finishThis();
        }
        // The list stays hidden until a LoaderAsyncTask completes and calls unLockUI.
        lockUI();

        // On the first resume after authentication starts, the flag is still false, so no error is
        // shown. openDropboxConnection then sets it, and a client still missing on a later resume
        // finishes the screen.
        if (dropboxFirstActionDone) {
            if (dropboxClient == null) {
                dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
            }
            if (dropboxClient == null) {
                toastError(R.string.dropbox_link_ko);
                finishThis();
            }
        }

        // A missing client starts no loader, leaving the UI locked while the login is pending.
        if (openDropboxConnection()) {
            new LoaderAsyncTask(dropboxClient, this, getActivity().getBaseContext()).execute();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Puts back the default action bar icon that onResume replaced with the Dropbox one.
            getActivity().getActionBar().setIcon(R.drawable.icon2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        try {
            // The popup is closed so it doesn't outlive the screen. Errors here, for example from
            // a menu that was never shown, are ignored.
            popupmenu.dismiss();
        } catch (Exception e) {
        }
        super.onStop();
    }

    //------------------------------------------------------------------------------
    private void finishThis() {
        // With an empty back stack this fragment is the activity's only content, so the whole
        // activity is closed. Otherwise the previous fragment comes back.
        if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
            getActivity().finish();
        } else {
            getActivity().getFragmentManager().popBackStack();
        }
    }

    /**
     * The busy checks in onBackPressed, showHelp and the cancel button read mProgressContainer's
     * visibility, not a separate flag.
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
        ToastTools.showErrorToast(getActivity(), txt);
    }

    private void updateAdapter(ArrayList<Card> cards) {
        // A null list leaves the current cards in place.
        if (cards != null) {
            mAdapter.clear();
            mAdapter.addAll(cards);
            mListView.setAdapter(mAdapter);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Back is refused while a load or an action is running
        if (mProgressContainer == null) return true;
        return mProgressContainer.getVisibility() != View.VISIBLE;
    }

    //----------------------------------------------------------------------------------------------------------------------
    //MyPopupMenu----------------------------
    private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
        @Override
        public void onItemClick(CardPopupMenu source, int pos, int actionId) {
            try {
                // popupmenuCard is set by the long click or contextual button just before the menu
                // opens. If it is null, this throws, the exception is caught, and nothing happens.
                final String fileName = popupmenuCard.mainTitle;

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

    private void descargarFichero(String fileName) {
        // The dialog reports only its tag, so the file name waits here for onDialogDone.
        pendingFileName = fileName;
        final FragmentTransaction trans = this.getFragmentManager().beginTransaction();
        final String description = String.format(getResources().getString(R.string.dropbox_download_warning), fileName);
        CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_cloud_download,
                getResources().getString(R.string.dropbox),
                description,
                R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_download, R.anim.dialogbox_zoom_blink, null,
                R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null).show(trans, DIALOG_DOWNLOAD_DROPBOX);
    }

    private void descargarFicheroAction(String fileName) {
        if (fileName == null) return;

        // Reset to match the preselected item 0, so accepting without touching the list downloads
        // in mode 0.
        donwloadPhotos = 0;

        CharSequence[] optionSelector = {
                getResources().getString(R.string.dlgimg_download_opc_noupload),
                getResources().getString(R.string.dlgimg_download_opc_uploadall),
                getResources().getString(R.string.dlgimg_download_opc_uploadnoexist)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dlgimg_download_title));
        builder.setIcon(R.drawable.dropbox_little);
        // The chosen index is the photo mode (0, 1 or 2)
        builder.setSingleChoiceItems(optionSelector, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                donwloadPhotos = which;
            }
        });

        builder.setPositiveButton(getResources().getString(R.string.dropbox_download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                lockUI();
                // Uses pendingFileName, which onDialogDone passed in as fileName. The dialog has
                // no negative button, so dismissing it just leaves the UI as it was.
                processCloudAsync(pendingFileName, null, donwloadPhotos, DOWNLOAD_DROPBOX);
            }
        });

        builder.create().show();
    }

    private void borrarFichero(String fileName) {
        pendingFileName = fileName;
        final FragmentTransaction trans = this.getFragmentManager().beginTransaction();
        final String description = String.format(getResources().getString(R.string.delete_file), fileName);
        CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_orange, R.drawable.ic_action_warning,
                String.format(getResources().getString(R.string.delete_file_title), fileName),
                description,
                R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_delete, R.anim.dialogbox_zoom_blink, null,
                R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null).show(trans, DIALOG_DELETE_DROPBOX);
    }

    private void borrarFicheroAction(String fileName) {
        // pendingFileName can be null here after CloudAsyncTask cleared it.
        if (fileName == null) return;

        lockUI();
        // opc is not used by delete, so 0 is passed.
        processCloudAsync(fileName, null, 0, DELETE_DROPBOX);
    }

    private void cambiarNombre(String fileName) {
        pendingFileName = fileName;

        final String description = String.format(getResources().getString(R.string.rename_file), fileName);
        final String title = getResources().getString(R.string.rename_file_title);

        // If splitting fails, the dialog opens with an empty base name and no extension label.
        String baseName = "";
        String extension = "";
        try {
            String[] names = BasicStorage.getFileNameSplitted(fileName);
            baseName = names[0];
            extension = names[1];
        } catch (Exception e) {
        }

        //To show the extension as a separed label
        if (extension != null && !extension.equals("")) {
            // An extension "xlsx" is shown as ".xlsx" next to the edit box.
            extension = "." + extension;
        }

        FragmentTransaction trans = this.getFragmentManager().beginTransaction();
        CustomDialogMessageEdittextRenameFile2Buttons.newInstance(R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_border_color,
                title, description, baseName, extension,
                R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null,
                R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null).show(trans, DIALOG_RENAME_DROPBOX);
    }

    private void cambiarNombreAction(final String oldFileName, String newFileName) {
        lockUI();

        // ensure it is a valid filename
        if (newFileName == null || newFileName.trim().equals("")
                || !BasicStorage.isValidFileName(newFileName)) {
            toastError(R.string.error_invalid_filename);
            unLockUI();
            return;
        }
        try {
            processCloudAsync(oldFileName, newFileName, 0, RENAME_DROPBOX);
        } catch (Exception e) {
            toastError(R.string.error_rename_filename);
        }
    }

    @Override
    public void showHelp() {
        // Help is not offered while a load or an action is running.
        if (mProgressContainer.getVisibility() == View.VISIBLE) {
            return;
        }

        FragmentTransaction transaction = this.getFragmentManager().beginTransaction();
        CustomDialogHelp.newInstance(R.id.content_frame,
                getResources().getString(R.string.help_pet),
                R.layout.clouddownload_help).show(transaction, DIALOG_HELP);
    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // A cancelled dialog leaves pendingFileName set, and nothing runs.
        if (tag.equals(DIALOG_DELETE_DROPBOX)) {
            if (!cancelled) {
                borrarFicheroAction(pendingFileName);
            }
        }
        if (tag.equals(DIALOG_RENAME_DROPBOX)) {
            if (!cancelled) {
                cambiarNombreAction(pendingFileName, message.toString());
            }
        }
        if (tag.equals(DIALOG_DOWNLOAD_DROPBOX)) {
            if (!cancelled) {
                descargarFicheroAction(pendingFileName);
            }
        }
    }

    private boolean openDropboxConnection() {
        // Marked done before the attempt, so a failed first try is reported on the next resume
        dropboxFirstActionDone = true;

        // An existing client is reused. Only a null one triggers a new creation attempt.
        if (dropboxClient != null) return true;

        dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
        return dropboxClient != null;
    }

    private void processCloudAsync(String fileName, String newName, int opc, int opOperation) {
        if (fileName == null) {
            return;
        }

        if (openDropboxConnection()) {
            lockUI();
            // All arguments travel as text. A download in mode 2 of "f.xlsx" sends ("f.xlsx",
            // null, "2", "1").
            new CloudAsyncTask(getActivity().getApplicationContext(), this).execute(fileName, newName, "" + opc, "" + opOperation);
        }
    }

    //------------------------Nested classes-----------------------------
    //Task to download, rename or delete a file in Dropbox asynchronously
    static class CloudAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * A weak reference, so the task doesn't keep a closed fragment alive. If the fragment is
         * gone, get() returns null and the calls below throw into their catch blocks.
         */
        WeakReference<DropboxFileFragment> fragRef;
        Context appContext;

        CloudAsyncTask(Context c, DropboxFileFragment fragment) {
            super();
            appContext = c;
            fragRef = new WeakReference<>(fragment);
        }

        @Override
        protected String doInBackground(String... strings) {
            final String fileName = strings[0];
            final String newFileName = strings[1];
            // The numeric strings are turned back into ints, matching the order of execute's
            // arguments.
            final int donwloadPhotos = new Integer(strings[2]);
            final int opOperation = new Integer(strings[3]);

            String result = null;

            // 1: download, 3: rename, 2: delete
            if (opOperation == 1) {
                try {
                    // The helper's returned text becomes the toast. If the download throws, the
                    // result is null and no toast is shown.
                    result = DropboxHelperV2.downloadFileAndPhotos(appContext, fragRef.get().dropboxClient, fileName, donwloadPhotos, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return result;
            }

            if (opOperation == 3) {
                try {
                    // A successful rename returns null, so no toast appears and onPostExecute
                    // keeps pendingFileName.
                    DropboxHelperV2.renameFile(fragRef.get().dropboxClient, fileName, newFileName, null);
                } catch (Exception e) {
                    try {
                        result = appContext.getResources().getString(R.string.error_rename_filename);
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
                return result;
            }

            if (opOperation == 2) {
                try {
                    DropboxHelperV2.deleteFile(fragRef.get().dropboxClient, fileName, null);
                    // Both the success and the failure message include the file name.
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

        @Override
        protected void onPostExecute(String result) {
            try {
                // Throws when the fragment or its activity is gone: then a plain toast
                fragRef.get().getActivity().getLayoutInflater();
                if (result != null) {
                    ToastTools.showInfoToast(fragRef.get().getActivity(), result);
                }
            } catch (final Exception e) {
                if (result != null) {
                    // With no fragment left, the message is shown through the application context
                    // instead.
                    Toast.makeText(appContext, result, Toast.LENGTH_SHORT).show();
                }
            }

            try {
                //deselect the file just selected
                fragRef.get().popupmenuCard = null;
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                //pendingFileName is kept to allow to retry when the user has to log in first
                if (result != null && !result.equals(appContext.getResources().getString(R.string.cloud_please_log_before))) fragRef.get().pendingFileName = null;
            } catch (Exception e) {
                // If the resource lookup fails, the name is cleared anyway.
                try {fragRef.get().pendingFileName = null;} catch (Exception eee) {eee.printStackTrace();}
            }

            try {
                //Update the list of files again
                new LoaderAsyncTask(fragRef.get().dropboxClient, fragRef.get(), appContext).execute();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    static public class MyCard extends Card {
        /**
         * Holds the file's title, type, id and thumbnail resource, which LoaderAsyncTask fills
         * before the card is shown.
         */
        MyFileCardVO vo = new MyFileCardVO();

        public MyCard(Context context) {
            super(context, R.layout.card_scanpet_file_inner_layout);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            try {
                LinearLayout title_bar = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
                TextView mainTitle = (TextView) parent.findViewById(R.id.main_inner_title);
                ImageView mainImageView = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
                ImageView contextualButton = (ImageView) parent.findViewById(R.id.contextual_button);

                if (mainTitle != null) mainTitle.setText(vo.mainTitle);
                // vo.resourceIdThumb has to be set by then, or getDrawable throws and the catch
                // below skips the rest of the setup.
                if (mainImageView != null) mainImageView.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));

                mainTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
                title_bar.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));

                //Listener to open the contextual menu
                contextualButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fragment is looked up in content_frame when the click happens, not
                        // captured, so a recreated fragment still receives it. Any other fragment
                        // there means no menu opens.
                        DropboxFileFragment fragment = ((DropboxFileFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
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
    //Task to load the list of files from Dropbox asynchronously
    static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
        DbxClientV2 dropboxClient;
        Context appBaseCtx;
        WeakReference<DropboxFileFragment> fragRef;

        LoaderAsyncTask(DbxClientV2 client, DropboxFileFragment fragment, Context appCtx) {
            super();
            dropboxClient = client;
            appBaseCtx = appCtx;
            fragRef = new WeakReference<>(fragment);
        }

        @Override
        protected ArrayList<Card> doInBackground(Void... voids) {
            ArrayList<Card> cards = new ArrayList<Card>();
            try {
                // Ensures the local "scanpet" directory exists before any download writes to it.
                ExternalStoragePublicData.createDirectory("scanpet");

                fragRef.get().listaFicheros = DropboxHelperV2.getFilesInAppFolder(dropboxClient, null);
                // null means the listing failed. onPostExecute then reports the error and closes
                // the screen.
                if (fragRef.get().listaFicheros == null) {
                    return null;
                }

                // This is the natural String order, which is case-sensitive: "B.xls" sorts before
                // "a.xls".
                Collections.sort(fragRef.get().listaFicheros);

                String fichPlantilla = AppConfig.getFichPlantilla(appBaseCtx);
                String fichActual = AppConfig.getFichActual(appBaseCtx);

                int conta = 0;
                for (ListIterator<String> iterator = fragRef.get().listaFicheros.listIterator(); iterator.hasNext(); ) {
                    final String fichero = iterator.next();
                    try {
                        final MyCard myCard = new MyCard(fragRef.get().getActivity());
                        // Ids run 0, 1, 2… in sorted order.
                        myCard.vo.id = conta++;
                        myCard.vo.mainTitle = fichero;

                        //Type and icon depend on whether the file is the template, the working file or another one
                        if (fichero.equals(fichPlantilla)) {
                            myCard.vo.tipo = 2;
                            myCard.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
                        } else if (fichero.equals(fichActual)) {
                            myCard.vo.tipo = 1;
                            myCard.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
                        } else {
                            // Any other file gets type 0 and the plain file icon.
                            myCard.vo.tipo = 0;
                            myCard.vo.resourceIdThumb = R.drawable.ic_file_dark;
                        }

                        myCard.setOnClickListener(new Card.OnCardClickListener() {
                            @Override
                            public void onClick(Card card, View view) {
                                DropboxFileFragment fragment = ((DropboxFileFragment) ((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
                                if (fragment != null) {
                                    // A plain click goes straight to the download confirmation for
                                    // that file.
                                    fragment.descargarFichero(((MyCard) card).vo.mainTitle);
                                }
                            }
                        });

                        myCard.setOnLongClickListener(new Card.OnLongCardClickListener() {
                            @Override
                            public boolean onLongClick(Card card, View view) {
                                DropboxFileFragment fragment = ((DropboxFileFragment) ((Activity) view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame));
                                if (fragment != null) {
                                    fragment.popupmenuCard = ((MyCard) card).vo;
                                    fragment.popupmenu.show(view);
                                }
                                // Returning true consumes the long click, so no plain click
                                // follows it.
                                return true;
                            }
                        });
                        // A card that fails to build is skipped, and the rest of the list is still
                        // shown.
                        cards.add(myCard);
                    } catch (Exception e) {
                    }
                }
                return cards;

            } catch (Exception e) {
                // null: the listing failed (not the same as an empty folder)
                return null;
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Card> result) {
            try {
                if (result == null) {
                    // A failed listing closes the whole activity, not just this fragment as
                    // finishThis would.
                    fragRef.get().toastError(R.string.dropbox_link_ko);
                    fragRef.get().getActivity().finish();
                    return;
                }

                fragRef.get().updateAdapter(result);
                fragRef.get().unLockUI();

            } catch (Exception e) {
                // If the fragment is gone, the activity is closed if it can still be reached.
                try {fragRef.get().getActivity().finish();} catch (Exception ee) {ee.printStackTrace(); }
            }
        }
    }


    //Back button: go to previous fragment unless an action is running
    private View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps are ignored while a load or an action is running.
            if (DropboxFileFragment.this.mProgressContainer.getVisibility() == View.VISIBLE) {
                return;
            }
            finishThis();
        }
    };

}
