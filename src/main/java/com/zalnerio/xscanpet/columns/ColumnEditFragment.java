/*
 * Shows the template's columns as draggable cards, loaded through a CursorLoader from the columns
 * content provider and sorted by order_column, and lets the user add, edit, reorder and delete
 * them. onActivityCreated builds the adapters and popup menus, then printItemList locks the UI and
 * restarts the loader; onLoadFinished copies the cursor adapter's cards into a drag-and-drop array
 * adapter and unlocks the UI. A drag swap writes both new positions straight to the database, and
 * a delete goes through a confirmation dialog and then an AsyncQueryHandler. Pressing OK or back
 * asks whether to sync the headers, and accepting runs a retained headless fragment whose result
 * comes back through onPostExecute and closes the activity. The progress view's visibility is the
 * shared busy flag that the listeners check before acting.
 */
package com.zalnerio.xscanpet.columns;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.dialogs.CustomDialogHelpWithVideoTutorial;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.wizard.P3H_Activity;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.ColumnEditFragmentAsyncSyncHeader;
import com.zalnerio.xscanpet.cardsvo.MyColumnCardVO;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;
import com.zalnerio.xscanpet.database.TiposDatos;
import com.zalnerio.xscanpet.gps.GPSTools;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.extra.dragdroplist.internal.CardDragDropArrayAdapter;
import it.gmariotti.cardslib.library.extra.dragdroplist.view.CardListDragDropView;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardCursorAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardHeaderMonoline;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as loader callback, dialog result receiver and async fragment callback, so loads, dialog
 * answers and the header sync all report back to this one instance.
 */
public class ColumnEditFragment extends CursorCardsListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>, OnDialogDoneListener,
        AsyncFragmentBase.AsyncFragmentCallbacks {


    /**
     * Used as the back-stack name whenever a ColumnFormFragment replaces this list, both from the
     * add menu and from a card click.
     */
    public static String FRAGMENT_TAG = "ColumnEditFragment";


    /**
     * Serves only to turn cursor rows into cards; those cards are then copied into
     * mCardArrayAdapter, which is the adapter the visible list actually uses.
     */
    MyCursorCardAdapter mAdapter;
    /**
     * Looked up by the same id as mProgressContainer. Its visibility is the busy flag checked by
     * the add menu, OK, import, back press and card clicks.
     */
    private LinearLayout progressBar;

    /**
     * The only loader id this fragment serves; onCreateLoader returns null for any other id.
     */
    private static final int MY_LOADER = 0;


    private CardListDragDropView mListView;

    /**
     * A new instance replaces this one on every load, so the card count read by the delete
     * confirmation always reflects the latest load.
     */
    private MyCardDragDropArrayAdapter mCardArrayAdapter;

    //button bottom
    FloatingActionButton addButton;
    FloatingActionButton impotButton;
    FloatingActionButton okButton;

    //popupmenu para las cards
    CardPopupMenu popupmenu;


    //variable para almacenar la card seleccionada en el popupmenu
    MyColumnCardVO popupmenuCard;

    private final static int COPY_TEMPLATE_FIELD = 1;
    /**
     * Action id of the delete entry in the card popup menu, matched by popupmenuListener's switch.
     */
    private final static int DELETE_TEMPLATE_FIELD = 1;

    /**
     * Hides the three buttons and the list and shows the progress view. Any exception, such as a
     * field still being null, is printed and the remaining visibility changes are skipped.
     */
    private void lockUI() {
        try {
            impotButton.setVisibility(View.INVISIBLE);
            addButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    CardPopupMenu addpopupmenu;
    /**
     * Maps the chosen menu position to a data type id and opens the column form in create mode
     * (col_edit_mode 0, column_id -1, column_datatype set). It does nothing while the progress
     * view is visible.
     */
    private CardPopupMenu.OnActionItemClickListener addpopupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
        @Override
        public void onItemClick(CardPopupMenu cardPopupMenu, int pos, int idaction) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                int idTipoDato = TiposDatos.getIdFromPos(pos);

                ColumnFormFragment frag = new ColumnFormFragment();
                Bundle args = new Bundle();
                //en este caso no se pasa id porque vamos a crear un nuevo regsitro (id=-1)
                args.putInt("col_edit_mode", 0);
                args.putInt("column_id", -1);
                args.putInt("column_datatype", idTipoDato);
                frag.setArguments(args);

                // Adding to the back stack lets back navigation return from the form to this list.
                getFragmentManager().beginTransaction()
                        .addToBackStack(FRAGMENT_TAG)
                        .replace(R.id.content_frame, frag).commit();

            }
        }
    };

    /**
     * Reverses lockUI. It is called when a load finishes and when a delete completes.
     */
    private void unLockUI() {
        try {
            impotButton.setVisibility(View.VISIBLE);
            addButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The menu reports only a position and an action id, so the card comes from popupmenuCard,
     * which createPopupMenu sets just before showing the menu. Action ids other than delete are
     * ignored.
     */
    private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
        @Override
        public void onItemClick(CardPopupMenu cardPopupMenu, int pos, int idaction) {

            //recuperar la ID
            MyColumnCardVO cardMCC = popupmenuCard;
            //switch por la acción
            switch (idaction) {
                case DELETE_TEMPLATE_FIELD:
                    // Only opens the confirmation. The delete itself runs in onDialogDone, which
                    // reads popupmenuCard again; that is why the field is saved across instance
                    // state.
                    deleteTemplateFieldConfirmBeforeDelete(popupmenuCard);
                break;
            }
        }
    };

    //ASYNCTASKS ===========================================================================
    ColumnEditFragmentAsyncSyncHeader fragmentAsyncSyncHeader;

    // LISTENERS ===============================================================================
    private final View.OnClickListener addButtonListener = new View.OnClickListener() {
        // Shows the data type menu without checking the busy flag, because addpopupmenuListener
        // performs that check when an item is picked.
        @Override
        public void onClick(View v) {
            addpopupmenu.show(v);
        }
    };

    private final View.OnClickListener okButtonListener = new View.OnClickListener() {
        // Opens the header sync confirmation, but only while no work is in progress.
        @Override
        public void onClick(View v) {
            if (progressBar.getVisibility() != View.VISIBLE) askForSyncHeader();
        }
    };

    private final View.OnClickListener importButtonListener = new View.OnClickListener() {
        // Launches the wizard activity and finishes the current activity, so this path skips the
        // header sync prompt entirely.
        @Override
        public void onClick(View v) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                Intent intent = new Intent(getActivity(), P3H_Activity.class);
                startActivity(intent);
                finishThis();
            }
        }
    };


    /**
     * Dialog tags compared in onDialogDone to tell which dialog returned.
     */
    private final String DIALOG_DELETE_RECORD = "DIALOG_DELETE_RECORD";
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_SYNC_HEADER = "DIALOG_SYNC_HEADER";

    /**
     * Inflates the layout, wires the three floating buttons and makes sure the headless sync
     * fragment exists before the activity is created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.column_edit, container, false);
        // Hands the inflated view to the base list fragment's own setup before the buttons are
        // wired.
        onCreateView(view);

        addButton = (FloatingActionButton) view.findViewById(R.id.add_button);
        addButton.setOnClickListener(addButtonListener);

        okButton = (FloatingActionButton) view.findViewById(R.id.ok_button);
        okButton.setOnClickListener(okButtonListener);

        impotButton = (FloatingActionButton) view.findViewById(R.id.import_excel_button);
        impotButton.setOnClickListener(importButtonListener);

        Animation animationWizard = AnimationUtils.loadAnimation(
                getActivity(), R.anim.amiwiki_wizard_show);

        // Only the add button runs the show animation.
        addButton.startAnimation(animationWizard);

        //asynctask tomar parametros de actividad actual
        FragmentManager fm = getFragmentManager();
        // This tag must equal the literal that onPostExecute compares against, so the class's
        // simple name and that string have to stay in step.
        String const_FRAGMENT_TAG = "FRAGMENT_" + ColumnEditFragmentAsyncSyncHeader.class.getSimpleName();

        // Reuses a sync fragment already registered under the tag, so a sync that survives a
        // configuration change is kept; a new one is created and added only when none is found.
        // Its ID argument carries the same tag.
        fragmentAsyncSyncHeader = (ColumnEditFragmentAsyncSyncHeader) fm.findFragmentByTag(const_FRAGMENT_TAG);
        if (null == fragmentAsyncSyncHeader) {
            fragmentAsyncSyncHeader = new ColumnEditFragmentAsyncSyncHeader();
            Bundle args = new Bundle();
            args.putString("ID", const_FRAGMENT_TAG);
            fragmentAsyncSyncHeader.setArguments(args);
            fm.beginTransaction()
                    .add(fragmentAsyncSyncHeader, const_FRAGMENT_TAG)
                    .commit();
        }

        return view;

    }

    /**
     * Refreshes the drawer host's title, checks drawer item 6, sets the action bar icon and stops
     * any GPS search still running.
     */
    @Override
    public void onResume() {
        super.onResume();

        ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources()
                .getString(R.string.chaper_columns));
        ((NavigationDrawerBaseActivity) getActivity()).mDrawerList
                .setItemChecked(6, true);

        getActivity().getActionBar().setIcon(R.drawable.icon2);

        GPSTools.gpsForceEnd(); //forzar fin de posible búsqueda de GPS

    }

    /**
     * Finishes the whole host activity rather than popping this fragment; used after a sync, on a
     * cancelled sync prompt and on import.
     */
    private final void finishThis() {
        getActivity().finish();
    }

    /**
     * Points the base list fragment at this layout's own list container.
     */
    @Override
    public void setListContainer(View v) {
        mListContainer = v.findViewById(R.id.listContainer_coldedit);
    }

    /**
     * Points the base fragment's loading indicator at this layout's progress container, which is
     * the same id later stored in progressBar.
     */
    @Override
    public void setProgressContainer(View v) {
        //para usar el loading icono genérico
        mProgressContainer = v.findViewById(R.id.progressContainer_coldedit);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the card chosen in the popup menu so that a delete confirmed after a rotation
        // still knows which record to remove; putSerializable requires MyColumnCardVO to be
        // Serializable.
        super.onSaveInstanceState(outState);
        try {
            //guardar la card activa en el popupmenu
            outState.putSerializable("popupmenuCard", popupmenuCard);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here: the adapters, list view and progressBar must be assigned before lockUI
     * or the loader run, because both use them.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new MyCursorCardAdapter(getActivity().getApplicationContext(), this);

        // Starts with an empty list; onLoadFinished replaces it with one holding the loaded cards.
        mCardArrayAdapter = new MyCardDragDropArrayAdapter(getActivity().getApplicationContext(), new ArrayList<Card>());
        // Looked up through the activity rather than the fragment's view, so the fragment's view
        // must already be attached to the activity.
        mListView = (CardListDragDropView) getActivity().findViewById(R.id.lista_items_col_edit);
        progressBar = (LinearLayout) getActivity().findViewById(R.id.progressContainer_coldedit);

        //popupmenu para las cards
        CardPopupMenuItem item1 = new CardPopupMenuItem(DELETE_TEMPLATE_FIELD,
                getResources().getString(R.string.deletecol_warning_title),
                getResources().getDrawable(R.drawable.ic_delete));

        popupmenu = new CardPopupMenu(getActivity(), 1);
        popupmenu.addActionItem(item1);
        popupmenu.setOnActionItemClickListener(popupmenuListener);

        // The add menu lists the data types, and its item position is later mapped back to a type
        // id by TiposDatos.getIdFromPos.
        addpopupmenu = TiposDatos.createAddPopupMenu(getActivity());
        addpopupmenu.setOnActionItemClickListener(addpopupmenuListener);

        // Restores the card chosen in the popup menu before the rotation, so a pending delete
        // confirmation still has its target.
        if (savedInstanceState != null) {
            //recuperar la card activa en el popupmenu
            popupmenuCard = (MyColumnCardVO) savedInstanceState
                    .getSerializable("popupmenuCard");
        }

        //REANUDAR asynctask si está en ejecución
        boolean loadingFromAsync = false;
        // If a header sync is still running after a re-creation, the UI stays locked and no load
        // starts; onPostExecute will later close the activity.
        if (fragmentAsyncSyncHeader != null) {
            //se ha reanudado el fragmento
            if (fragmentAsyncSyncHeader.getIsRunning()) {
                loadingFromAsync = true;
                lockUI();
            }
        }

        //si no estamos procesando asynctask mostrar elementos
        if (!loadingFromAsync)
            printItemList();

    }

    /**
     * Uses restartLoader so the query runs again on every call. The UI stays locked until
     * onLoadFinished unlocks it.
     */
    private void printItemList() {
        lockUI();
        getLoaderManager().restartLoader(MY_LOADER, null, this);
    }

    /**
     * Dismisses both popup menus so they do not outlive the visible fragment; failures, for
     * instance when a menu was never created, are ignored.
     */
    @Override
    public void onStop() {
        try {
            popupmenu.dismiss();
        } catch (Exception e) {
        }
        try {
            addpopupmenu.dismiss();
        } catch (Exception e) {
        }
        super.onStop();
    }

    /**
     * Regenerates the column headers file every time the fragment pauses, so the file is ready
     * whenever the user leaves column management.
     */
    @Override
    public void onPause() {
        //cada vez que salgamos de gestión columnas guardar archivo excel de las cabeceras para tenerlas preparadas
        AppConfig.createExcelCols(getActivity());
        super.onPause();
    }

    // BACK PRESS. Las clases que extiendan NavigationDrawerBaseActivity tienen que comunicar
    // el evento onbackpressed en sus actividades invocando el mismo de sus fragmentos
    // Este método se diseñó con este cometido.
    @Override
    public boolean onBackPressed() {
        // Returns true when the progress view has not been looked up yet, before
        // onActivityCreated.
        if (progressBar == null)
            return true;

        // Returns false in both remaining branches. When idle it opens the sync prompt, and either
        // answer to that prompt ends in finishThis.
        if (progressBar.getVisibility() == View.VISIBLE) {
            return false; //on processing asynctask dont allow back button
        } else {
            askForSyncHeader();
            return false;
        }
    }

    // HELP ==================================================================================
    @Override
    public void showHelp() {
        // Help is ignored while the loading indicator is shown.
        if (mProgressContainer.getVisibility() == View.VISIBLE)
            return;
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The dialog gets the help layout plus the two tutorial URLs provided by AppConfig.
        CustomDialogHelpWithVideoTutorial dialog = CustomDialogHelpWithVideoTutorial
                .newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.column_edit_help, AppConfig.getURLColumnsConfig1tutorial(),AppConfig.getURLColumnsConfig2tutorial());
        dialog.show(transaction, DIALOG_HELP);

    }

    /**
     * Dialogo de confirmación confirmando también mediante un aviso
     * si se elimina la última columna disponible
     */
    public void deleteTemplateFieldConfirmBeforeDelete(MyColumnCardVO vo) {
        // Picks one of three messages. When the type string matches data type 1's localized title,
        // or when the list holds a single card, the dialog uses the orange warning style;
        // otherwise it uses the blue style with a message naming the card's title.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        boolean isWarning = false;

        String message;
        // The comparison is on text: vo.tipo holds the record's data type string, and it is
        // compared with the resource title for type id 1.
        if (vo.tipo != null && vo.tipo.equals(getResources().getString(TiposDatos.getResourceTitleFromType(1)))) {
            message = getResources().getString(R.string.deletecol_codbar_warning);
            isWarning = true;
        } else {
            // Reads the count from the current drag-and-drop adapter, so it reflects the cards
            // shown after the last load.
            if (this.mCardArrayAdapter.getCount() == 1) {
                message = getResources().getString(R.string.deletecol_item_warning);
                isWarning = true;
            } else
                message = String.format(getResources().getString(R.string.deletecol_warning), vo.mainTitle);

        }

        // isWarning chooses both the orange background with the warning icon and the blue
        // background with the help icon.
        CustomDialogMessage2Buttons dialog = CustomDialogMessage2Buttons
                .newInstance(R.id.content_frame,
                        isWarning ? R.drawable.dialogbox_shape_rect_material_orange : R.drawable.dialogbox_shape_rect_material_blue,
                        isWarning ? R.drawable.ic_action_warning : R.drawable.navdrawer_help,
                        getResources().getString(R.string.deletecol_warning_title),
                        message,
                        R.drawable.dialogbox_shape_circle_material_green,
                        R.drawable.ic_delete, R.anim.dialogbox_zoom_blink, null,
                        R.drawable.dialogbox_shape_circle_material_red,
                        R.drawable.ic_action_cancel, 0, null);
        dialog.show(transaction, DIALOG_DELETE_RECORD);
    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // The delete uses popupmenuCard rather than anything carried by the dialog, and then
        // clears it so a repeated confirmation without a new selection does nothing, because
        // deleteRecord returns on null.
        if (tag.equals(DIALOG_DELETE_RECORD) && !cancelled) {
            deleteRecord(popupmenuCard);
            popupmenuCard = null; //marcamos esta operación como "realizada"
        }

        // Cancelling the sync prompt closes the activity at once; accepting starts the sync, whose
        // result also closes the activity.
        if (tag.equals(DIALOG_SYNC_HEADER)) {
            if (cancelled) finishThis();
            else syncHeader();

        }


    }

    /**
     * Token passed to startDelete and checked in onDeleteComplete to recognise this request.
     */
    final int ACTION_DELETE = 1;


    /**
     * Deletes the column row through the content provider off the main thread; AsyncQueryHandler
     * delivers onDeleteComplete on the thread that created the handler, here the UI thread.
     */
    private void deleteRecord(MyColumnCardVO vo) {
        if (vo == null) return;


        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                // After the delete, a fresh writable database runs ColumnDAO.updateRowPos with no
                // arguments, the cursor adapter is notified and the UI is unlocked. A result of
                // zero or less rows shows the failure toast.
                if (token == ACTION_DELETE) {
                    super.onDeleteComplete(token, cookie, result);
                    SQLiteDatabase db = null;
                    try {
                        db = new DatabaseHelper(getActivity()).getWritableDatabase();
                        //updaterowpos
                        new ColumnDAO(db).updateRowPos();
                        mAdapter.notifyDataSetChanged();
                        unLockUI();

                        if (result <= 0) {
                            ToastTools.showErrorToast(getActivity(), R.string.column_delete_fail);
                        }

                    } catch (Exception e) {
                        // Error in between database transaction
                    } finally {
                        // Close failures are ignored, including the case where db is still null
                        // because opening the database failed.
                        try {
                            db.close();
                        } catch (Exception exd) {
                        }
                    }



                }
            }
        };

        // Locks before the request starts so that no button can act while the delete is in flight.
        lockUI();
        // The id is passed as a selection argument bound to the id_column placeholder.
        handler.startDelete(ACTION_DELETE, null, MyProvider.CONTENT_URI_COLUMNS,
                "id_column = ? ", new String[]{vo.id + ""});


    }

    /**
     * Builds the prompt text from the template and current file names. If that fails, it falls
     * back to the unformatted string; if even that fails, it finishes the activity but still shows
     * a dialog with an empty message.
     */
    private void askForSyncHeader() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        CustomDialogMessage2Buttons dialog = null;
        String message;
        try {
            message = String.format(getResources().getString(R.string.save_headers),AppConfig.getFichPlantilla(getActivity().getApplicationContext()),AppConfig.getFichActual(getActivity().getApplicationContext()));
        } catch(Exception e) {
            e.printStackTrace();
            try {
                message = getResources().getString(R.string.save_headers);
            } catch(Exception e1) {
                finishThis(); //closing activity
                message = "";
            }
        }

        dialog = CustomDialogMessage2Buttons
                .newInstance(R.id.content_frame,
                        R.drawable.dialogbox_shape_rect_material_orange,
                        R.drawable.ic_action_warning,
                        getResources().getString(R.string.pref_group_columns),
                        message,
                        R.drawable.dialogbox_shape_circle_material_green,
                        R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null,
                        R.drawable.dialogbox_shape_circle_material_red,
                        R.drawable.ic_action_cancel, 0, null);
        dialog.show(transaction, DIALOG_SYNC_HEADER);
    }

    /**
     * Locks the UI, rewrites the column headers file and hands the template and current file names
     * to the headless fragment; the outcome arrives later in onPostExecute.
     */
    private void syncHeader() {
        lockUI();
        //actualizar las cabeceras en el archivo excel de columnas
        AppConfig.createExcelCols(getActivity());
        //invocar al async task de la ok column button
        fragmentAsyncSyncHeader.doAction(AppConfig.getFichPlantilla(getActivity().getApplicationContext()),AppConfig.getFichActual(getActivity().getApplicationContext()));
    }

    /**
     * A null or 0 result counts as success and -1 as an error. Any other value leaves the UI
     * locked and the activity open.
     */
    @Override
    public void onPostExecute(String tag, Integer result, Bundle params) {
        if (tag != null) {
            if (tag.equals("FRAGMENT_ColumnEditFragmentAsyncSyncHeader")) {
                if (result == null || result == 0)  syncHeaderPostProcess(false);
                else if (result == -1) {
                    //lanzar mensaje de error
                    syncHeaderPostProcess(true);
                }
            }
        }
    }

    /**
     * Both branches show a toast and then close the activity.
     */
    private void syncHeaderPostProcess(boolean isError){
        if (isError) {
            //mostrar mensaje de error
            toastError(R.string.headers_sync_err);
        } else {
            //mostrar toast ok
            toastOK(R.string.headers_sync_ok);

        }
        finishThis(); //closing activity
    }

    private void toastError(int resid){
        ToastTools.showErrorToast(getActivity(),resid);
    }

    private void toastOK(int resid){
        ToastTools.showStyledToast(getActivity(),resid, 1, R.drawable.ic_action_accept, 0, true);
    }

    // Adapter ==================================================================================
    public static class MyCursorCardAdapter extends CardCursorAdapter {
        /**
         * Held weakly so the adapter, which is created with the application context, does not keep
         * the fragment alive.
         */
        WeakReference<ColumnEditFragment> fragRef;
        public MyCursorCardAdapter(Context context, ColumnEditFragment frag) {
            super(context);
            fragRef = new WeakReference<ColumnEditFragment>(frag);
        }

        /**
         * Builds a card for each cursor row. The card's data must be filled before the header is
         * added, because the header reads mainTitle and resourceIdThumb.
         */
        @Override
        protected Card getCardFromCursor(Cursor cursor) {
            MyCursorCard card = new MyCursorCard(super.getContext());
            setCardFromCursor(card, cursor);
            setCardHeader(card);
            return card;
        }

        private void setCardFromCursor(MyCursorCard card, Cursor cursor) {
            // A DAO built without a database is used here only to map the current cursor row to a
            // ColumnVO.
            ColumnDAO dao = new ColumnDAO(null);
            ColumnVO vo = dao.getRecordVO(cursor);
            cardFromVO(card, vo);
        }

        /**
         * If reading the data type throws, tipo stays null. The title is the column name followed
         * by its Excel column, for example a name of Price with column C gives "Price (C)";
         * without a name, the type string takes the name's place.
         */
        private void cardFromVO(MyCursorCard card, ColumnVO vo) {
            //leer datos del cursor y construir información
            try {
                card.vo.tipo = vo.getData_type();
            } catch (Exception e) {
            }

            if (vo.getName_column() != null) {
                card.vo.mainTitle = (vo.getName_column() + " (" + vo.getExcel_col() + ")");
            } else {
                card.vo.mainTitle = card.vo.tipo + " (" + vo.getExcel_col() + ")";
            }

            //rellenar información del vo detalle (para luego pasar info al otro fragment)
            card.vo.id = vo.getId_column().intValue();
            // The card id is the column id as a string. clickOnCardListener and setOrdenDB parse
            // it back into an integer, so it must stay numeric.
            card.setId(card.vo.id + "");

            // The thumbnail goes from the type string, to the type id, to the light icon resource
            // for that type.
            card.vo.resourceIdThumb = TiposDatos.getResourceIconFromTypeLight(TiposDatos.getIdFromString(getContext(),
                    card.vo.tipo));


        }

        /**
         * Adds a one-line header whose overflow button opens the fragment's card menu, a
         * thumbnail, and a click listener that opens the edit form.
         */
        private void setCardHeader(MyCursorCard card) {
            CardHeaderMonoline cardHeader = new CardHeaderMonoline(getContext());
            cardHeader.setTitle(card.vo.mainTitle);

            cardHeader.setOtherButtonVisible(true);
            cardHeader.setOtherButtonDrawable(R.drawable.card_menu_button_overflow);
            cardHeader.setOtherButtonClickListener(new CardHeader.OnClickCardHeaderOtherButtonListener() {
                @Override
                public void onButtonItemClick(Card card, View view) {
                    createPopupMenu(card, view);

                }
            });

            card.addCardHeader(cardHeader);

            //Add thumbnail
            CardThumbnail thumb = new CardThumbnail(getContext());
            thumb.setDrawableResource(card.vo.resourceIdThumb);
            card.addCardThumbnail(thumb);


            card.setOnClickListener(new Card.OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {

                    // The fragment is found through the clicked view's activity and content_frame
                    // instead of a stored reference; if none is found, the click is ignored.
                    ColumnEditFragment frag = (ColumnEditFragment) ((Activity) view
                            .getContext()).getFragmentManager()
                            .findFragmentById(R.id.content_frame);
                    if (frag != null)
                        clickOnCardListener(frag, card.getId(), ((MyCursorCard) card).vo.tipo, card.getCardHeader().getTitle());
                }
            });

        }

        //GESTIONA MENU POPUP
        private void createPopupMenu(Card card, View anchor) {


            //mostrar popupmenu
            ColumnEditFragment frag = (ColumnEditFragment) ((Activity) anchor
                    .getContext()).getFragmentManager()
                    .findFragmentById(R.id.content_frame);
            // The selected card's data is stored on the fragment before the menu is shown, because
            // the menu's listener receives only a position and an action id.
            if (frag != null) {
                //marcamos el record en la variable global antes de ejecutar las opciones del popup menu
                if (card != null) {
                    MyCursorCard cardMCC = (MyCursorCard) card;
                    frag.popupmenuCard = cardMCC.vo;
                } else {
                    frag.popupmenuCard = null;
                }

                frag.popupmenu.show(anchor);
            }

        }

        /**
         * Opens the column form in edit mode (col_edit_mode 1) with the column id parsed from the
         * card id and column_datatype -1. The request is ignored while the fragment shows its
         * progress view.
         */
        private void clickOnCardListener(ColumnEditFragment frag, String id, String tipo, String title) {
            //cambiar a fragmento detalle
            if (frag.progressBar.getVisibility() != View.VISIBLE) {

                ColumnFormFragment fragDetail = new ColumnFormFragment();
                Bundle args = new Bundle();
                args.putInt("col_edit_mode", 1);
                args.putInt("column_id", new Integer(id));
                args.putInt("column_datatype", -1);
                fragDetail.setArguments(args);

                frag.getFragmentManager().beginTransaction()
                        .addToBackStack(FRAGMENT_TAG)
                        .replace(R.id.content_frame, fragDetail).commit();

            }
        }
    }

    /**
     * A card that carries a MyColumnCardVO alongside it. setupInnerViewElements binds nothing, so
     * the header and thumbnail are what show the card's content.
     */
    public static class MyCursorCard extends Card {
        MyColumnCardVO vo;

        public MyCursorCard(Context context) {
            super(context, R.layout.card_scanpet_templatefield_inner_layout);
            vo = new MyColumnCardVO();
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
        }
    }

    // Called when a new Loader needs to be created
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only MY_LOADER is served; any other id gets null.
        if (id != MY_LOADER) {
            return null;
        }


        CursorLoader cursorLoader = null;
        // Queries every column of the columns table, sorted by order_column ascending, so the list
        // order follows the positions written by drag swaps.
        cursorLoader = new CursorLoader(getActivity(),
                MyProvider.CONTENT_URI_COLUMNS,
                DatabaseHelper.COLUMNS_ALL_PROJECTION, null, null,
                "order_column ASC");

        return cursorLoader;
    }

    // Called when a previously created loader has finished loading
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A load can finish after the fragment has detached; in that case nothing is touched.
        if (getActivity() == null) return;


        // swapCursor hands back the previous cursor without closing it, leaving cursor ownership
        // with the loader.
        mAdapter.swapCursor(data);

        // Copies each card the cursor adapter returns into a plain list, because the drag-and-drop
        // view works with an array adapter.
        ArrayList<Card> cards = new ArrayList<Card>();
        int count = mAdapter.getCount();
        for (int i = 0; i<count; i++){
            cards.add(mAdapter.getItem(i));
        }

        // A new array adapter is built on every load and installed only if the list view was
        // found.
        mCardArrayAdapter = new MyCardDragDropArrayAdapter(getActivity().getBaseContext(), cards);

        if (mListView != null) {
            mListView.setAdapter(mCardArrayAdapter);
        }


        displayList();
        // Unlocks only after the list has been displayed, ending the lock that printItemList
        // started.
        unLockUI();



        int count2= mCardArrayAdapter.getCount();
    }

    // Called when a previously created loader is reset, making the data
    // unavailable
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed.
        mAdapter.swapCursor(null);
    }



    // ADAPTER que soporta drag n drop============================================================
    public static class MyCardDragDropArrayAdapter extends CardDragDropArrayAdapter {
        public MyCardDragDropArrayAdapter(Context context, List<Card> cards) {
            super(context, cards);
        }

        /**
         * Writes both cards' new positions before the in-memory swap, while getItem still returns
         * the cards at their old positions. For example, a swap of positions 2 and 0 gives the
         * card that was at 0 order 2 and the card that was at 2 order 0.
         */
        @Override
        public void swapItems(int positionOne, int positionTwo) {
            Card card1= this.getItem(positionOne);
            Card card2= this.getItem(positionTwo);
            setOrdenDB(positionOne, card2);
            setOrdenDB(positionTwo, card1);

            super.swapItems(positionOne, positionTwo);
        }

        /**
         * Opens its own writable database for each call, stores the card's list position as the
         * column's new order through ColumnDAO.updateRowPos(id, position), and notifies the list.
         * Errors are swallowed, and close failures, including a null db, are ignored.
         */
        private void setOrdenDB(int orden_nuevo, Card card) {
            if (card != null) {
                MyCursorCard mcc = (MyCursorCard) card;
                String id = mcc.getId();
                if (id != null) {
                    SQLiteDatabase db = null;
                    try {
                        db = new DatabaseHelper(getContext())
                                .getWritableDatabase();
                        new ColumnDAO(db).updateRowPos(new Integer(id).intValue(), orden_nuevo);
                        this.notifyDataSetChanged();
                    } catch (Exception e) {
                        // Error in between database transaction
                    } finally {
                        try {
                            db.close();
                        } catch (Exception exd) {
                        }
                    }
                }
            }
        }

        /**
         * Writes the same order through the content provider instead: order_column is set to the
         * new position for the row whose id_column equals the card id.
         */
        private void setOrdenProvider(int orden_nuevo, Card card) {
            if (card != null) {
                MyCursorCard mcc = (MyCursorCard) card;
                String id = mcc.getId();
                if (id != null) {

                    ContentResolver cr = getContext().getContentResolver();
                    ContentValues values = new ContentValues();
                    values.put("order_column", orden_nuevo);
                    cr.update(MyProvider.CONTENT_URI_COLUMNS, values,
                            "id_column = ? ",
                            new String[]{"" + new Integer(id).intValue()});

                }
            }
        }
    }

}
