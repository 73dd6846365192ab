/*
 * Shows the values of one list, chosen by the integer argument under ID_LISTA, as cards that the
 * user can add, rename, delete and reorder by dragging. A CursorLoader queries the provider for
 * rows with that id_list, sorted by order_value. Each finished load is turned into cards by
 * MyCursorCardAdapter, and those cards are copied into a new MyCardDragDropArrayAdapter that backs
 * the drag-drop view. Add, rename and delete go through AsyncQueryHandler: lockUI runs before each
 * one and unLockUI runs in its completion callback. Reordering writes order_value straight to the
 * database on every swap. The card that the popup menu or a tap targets is kept in popupmenuCard,
 * which the dialog results in onDialogDone read back and which is saved with the instance state.
 */
package com.zalnerio.xscanpet.columns;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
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
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittext2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.cardsvo.MyListValueCardVO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.MyProvider;
import com.zalnerio.xscanpet.database.ValueListDAO;
import com.zalnerio.xscanpet.database.ValueListVO;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.extra.dragdroplist.internal.CardDragDropArrayAdapter;
import it.gmariotti.cardslib.library.extra.dragdroplist.view.CardListDragDropView;
import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardCursorAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardHeaderMonoline;
import it.gmariotti.cardslib.library.internal.CardThumbnail;

import java.util.ArrayList;
import java.util.List;

public class ListValuesFragment extends CursorCardsListFragment
        implements LoaderManager.LoaderCallbacks<Cursor>,
        OnDialogDoneListener {


    /**
     * Tokens with the values 1, 2 and 3 that are passed to AsyncQueryHandler, so each completion
     * callback handles only the operation that it started.
     */
    private static final int ADD_TEMPLATE_FIELD = 1;
    private static final int RENAME_TEMPLATE_FIELD = ADD_TEMPLATE_FIELD + 1;
    private static final int DELETE_TEMPLATE_FIELD = RENAME_TEMPLATE_FIELD + 1;

    public static String FRAGMENT_TAG = "ListValuesFragment";

    /**
     * The only loader id; onCreateLoader returns null for any other id.
     */
    private static final int MY_LOADER = 0;

    /**
     * The visibility of this container acts as a busy flag: while it is VISIBLE, the add and ok
     * buttons and card taps do nothing, and onBackPressed returns false.
     */
    private LinearLayout progressBar;

    /**
     * Builds one card per cursor row; its cards are copied into mCardArrayAdapter, which is
     * replaced on every load.
     */
    private MyCursorCardAdapter mAdapter;
    private MyCardDragDropArrayAdapter mCardArrayAdapter;
    private CardListDragDropView mListView;

    private FloatingActionButton addButton;
    private FloatingActionButton okButton;

    /**
     * Tags that onDialogDone uses to tell the dialogs apart, so each one must be distinct.
     */
    private final String DIALOG_DELETE_RECORD = "DIALOG_DELETE_RECORD";
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_ADD_RECORD = "DIALOG_ADD_RECORD";
    private final String DIALOG_RENAME_RECORD = "DIALOG_RENAME_RECORD";

    /**
     * Argument key read in onCreateView; if the key is missing, idLista falls back to 0.
     */
    public static String ID_LISTA = "id_lista";

    /**
     * Id of the list being edited; it is used as the id_list filter of the query and for computing
     * order positions.
     */
    private int idLista;

    /**
     * One shared menu, built in onActivityCreated, that holds only the rename and delete items;
     * the card adapter shows it from a card header button.
     */
    CardPopupMenu popupmenu;


    /**
     * Finds the list container by its layout id inside the view passed in and stores it in the
     * base-class field.
     */
    @Override
    public void setListContainer(View list) {
        mListContainer=(View)list.findViewById(R.id.listContainer_listvalues_edit);
    }


    /**
     * Stores the same view that onActivityCreated later looks up as progressBar, so showHelp and
     * the other busy checks read one shared view.
     */
    @Override
    public void setProgressContainer(View progress) {
        mProgressContainer=(View)progress.findViewById(R.id.progressContainer_listvalues_edit);
    }





    /**
     * Inflates the layout, lets the base class bind its containers before the buttons are looked
     * up, and reads idLista; getArguments must not be null here or args.getInt throws.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerView, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.listvalues_edit, containerView,false);
        onCreateView(v); // Mandatory to initialize the views
        addButton = (FloatingActionButton)v.findViewById(R.id.add_button);
        addButton.setOnClickListener(addButtonListener);
        okButton = (FloatingActionButton)v.findViewById(R.id.ok_button);
        okButton.setOnClickListener(okButtonListener);
        // Only the add button is animated in; the ok button appears without an animation.
        Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show );
        addButton.startAnimation(anim);

        Bundle args = getArguments();
        idLista = args.getInt(ID_LISTA,0);
        return v;

    }

    /**
     * Applies the chosen menu action to popupmenuCard, which createPopupMenu sets just before it
     * shows the menu; actions that are not delete or rename are ignored.
     */
    private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
        @Override
        public void onItemClick(CardPopupMenu source, int position, int actionId) {
            switch (actionId){
                case ACTION_DELETE:{
                    deleteTemplateFieldConfirmBeforeDelete(popupmenuCard);
                    break;
                }
                case ACTION_RENAME:{
                    askBeforeRenameList(popupmenuCard);
                    break;
                }

                default:{
                    // Do nothing
                    break;
                }
            }
        }
    };

    /**
     * Action ids 1, 2 and 3 given to CardPopupMenuItem; only the rename (2) and delete (3) items
     * are added to the menu.
     */
    final int ACTION_EDIT = 1;
    final int ACTION_RENAME = ACTION_EDIT+1;
    final int ACTION_DELETE = ACTION_RENAME+1;

    /**
     * The value that a pending rename or delete dialog acts on. It is set by createPopupMenu or
     * askBeforeRenameList, cleared after a confirmed delete, and kept across recreation through
     * onSaveInstanceState.
     */
    MyListValueCardVO popupmenuCard;

    @Override
    public void onResume() {
        super.onResume();
        ((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.listvalues_edit_title));
        ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(6, true);
        // The host must be a NavigationDrawerBaseActivity, or the casts above throw; drawer entry
        // 6 is marked as checked for this screen.
        getActivity().getActionBar().setIcon(R.drawable.icon2);
    }

    /**
     * Opens a text-entry dialog with empty initial text, tagged DIALOG_ADD_RECORD; a confirmed
     * entry reaches addRecord through onDialogDone. It does nothing while busy.
     */
    private final View.OnClickListener addButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (progressBar.getVisibility()!= View.VISIBLE) {

                String texto = getResources().getString(R.string.listvalues_popup_text);
                String title = getResources().getString(R.string.listvalues_popup_title);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                (CustomDialogMessageEdittext2Buttons.newInstance(
                        R.id.content_frame,
                        R.drawable.dialogbox_shape_rect_material_blue,
                        R.drawable.ic_action_new,
                        title,
                        texto,"",
                        R.drawable.dialogbox_shape_circle_material_green,
                        R.drawable.ic_action_accept,
                        R.anim.dialogbox_zoom_blink, null,
                        R.drawable.dialogbox_shape_circle_material_red,
                        R.drawable.ic_action_cancel,0,null)).show(ft, DIALOG_ADD_RECORD);
            }

        }
    };

    /**
     * Leaves the screen, unless an operation is still running.
     */
    private final View.OnClickListener okButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (progressBar.getVisibility()!= View.VISIBLE) {
                finishThis();
            }
        }
    };

    /**
     * Hides both buttons and the list and shows the progress container. Exceptions are caught, so
     * a call made before the views are found prints a stack trace instead of crashing.
     */
    private void lockUI() {
        try {
            addButton.setVisibility(View.INVISIBLE);
            okButton.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reverses lockUI; each async completion callback calls it, and so does onLoadFinished.
     */
    private void unLockUI() {
        try {
            addButton.setVisibility(View.VISIBLE);
            okButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.VISIBLE);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Saves the target card so that a rename or delete dialog that is still open still has its
     * target after recreation; onActivityCreated reads it back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putSerializable("popupmenuCard",popupmenuCard);

        } catch (Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Pops the latest back-stack entry of the activity's fragment manager to leave this screen.
     */
    private final void finishThis() {
        getActivity().getFragmentManager().popBackStack();
    }

    /**
     * Creates both adapters, finds the views through the activity, builds the popup menu, then
     * locks the UI and restarts the loader; onLoadFinished releases the lock when the rows arrive.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new MyCursorCardAdapter(getActivity().getApplicationContext());
        mCardArrayAdapter = new MyCardDragDropArrayAdapter(getActivity().getApplicationContext(),new ArrayList());
        mListView = (CardListDragDropView)getActivity().findViewById(R.id.lista_items_dragdrop);
        progressBar = (LinearLayout)getActivity().findViewById(R.id.progressContainer_listvalues_edit);

        popupmenu = new CardPopupMenu(getActivity(), 1);

        // Labels at indexes 1 and 2 of list_opc_menu are used, so that array needs at least three
        // entries.
        String[] menuItemsReference = getResources().getStringArray(R.array.list_opc_menu);
        CardPopupMenuItem item;
        item = new CardPopupMenuItem(ACTION_RENAME,menuItemsReference[1],
                getResources().getDrawable(R.drawable.ic_border_color));
        popupmenu.addActionItem(item);
        item = new CardPopupMenuItem(ACTION_DELETE,menuItemsReference[2],
                getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(item);
        popupmenu.setOnActionItemClickListener(popupmenuListener);
        lockUI();
        // restartLoader drops any earlier loader with this id, so the query runs again each time
        // the activity is created.
        getLoaderManager().restartLoader(MY_LOADER,null, this);

        if (savedInstanceState != null ) {

            popupmenuCard = (MyListValueCardVO) savedInstanceState.getSerializable("popupmenuCard");
        }
    }

    /**
     * Dismisses the shared menu so it does not stay open after the fragment stops; any exception
     * from dismiss is ignored.
     */
    @Override
    public void onStop() {
        try {
            popupmenu.dismiss();
        } catch (Exception e){

        }
        super.onStop();
    }

    private void toastError(int id) {
        ToastTools.showErrorToast(getActivity(), id);
    }

    private void toastOK(int id) {
        ToastTools.showStyledToast(getActivity(),id,1,R.drawable.ic_action_accept,1,true);
    }



    /**
     * Rejects a null or blank name with an error toast; for example, "  " trims to "" and nothing
     * is inserted. Otherwise it reads the next order position for this list synchronously, closes
     * the database, and inserts value, id_list and order_value through the provider on a
     * background thread.
     */
    private void addRecord(String nombre){
        if ((nombre == null) || (nombre.trim().equals(""))){
            ToastTools.showErrorToast(getActivity(), R.string.addlist_popup_error);
            return ;
        }

        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {

            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                // A null uri means the provider stored no row; in that case the UI is still
                // unlocked and an error toast is shown.
                switch (token){
                    case  ADD_TEMPLATE_FIELD:{
                        super.onInsertComplete(token, cookie, uri);
                        try {
                            mAdapter.notifyDataSetChanged();
                            unLockUI();
                            if (uri == null) {
                                ToastTools.showErrorToast(getActivity(), R.string.error_nosave_database);
                            }


                        } catch (Exception e) {
                            ToastTools.showErrorToast(getActivity(), R.string.error_nosave_database);
                        }
                    }
                }
            }
        };
        // The lock is taken before the database work, so no other action can start while the
        // insert is pending.
        lockUI();
        ContentValues values = new ContentValues();

        SQLiteDatabase db = null;
        try {
            // Abrimos la base de datos
            DatabaseHelper helper = new DatabaseHelper(getActivity());
            db = helper.getWritableDatabase();
            ValueListDAO instanciaBD = new ValueListDAO(db);
            // The new row's order_value comes from ValueListDAO for this list, so it is computed
            // before the insert is queued.
            int ordenvalue = instanciaBD.getNextOrderPosition(idLista);

            values.put("value", nombre);
            values.put("id_list", idLista);
            values.put("order_value", ordenvalue);
        } catch (Exception e) {
            ToastTools.showErrorToast(getActivity(), R.string.error_nosave_database);
            try {
                // db is still null if opening the database failed; the resulting exception is
                // swallowed by the inner catch.
                db.close();

            } catch (Exception e2){

            }
            // On failure nothing is inserted, so the lock taken by lockUI above is released here.
            unLockUI();
            return ;
        }
        // The direct connection was only needed for the order lookup and is closed before the
        // insert, which goes through the content provider.
        try {
            db.close();

        } catch (Exception e2){
        }

        asyncQueryHandler.startInsert(ADD_TEMPLATE_FIELD,null,MyProvider.CONTENT_URI_LISTVALUES,values);
    }




    /**
     * Ignores a null target, for example when popupmenuCard was already cleared. It deletes the
     * row whose id_value equals vo.id, and on completion renumbers the remaining order values of
     * the list, refreshes the adapter, unlocks the UI and shows a toast if no row was removed.
     */
    private void deleteRecord(final MyListValueCardVO vo){
        if (vo == null) return;

        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                switch (token){
                    case DELETE_TEMPLATE_FIELD:{
                        super.onDeleteComplete(token, cookie, result);
                        try {

                            // Actualizar el orden
                            DatabaseHelper helper = new DatabaseHelper(getActivity());
                            // The renumbering runs synchronously inside the callback, which
                            // AsyncQueryHandler delivers on the thread that created it, here the
                            // UI thread.
                            SQLiteDatabase db = helper.getWritableDatabase();
                            ValueListDAO instanciaBD = new ValueListDAO(db);
                            instanciaBD.updateRowPos(idLista);

                            mAdapter.notifyDataSetChanged();
                            unLockUI();
                            if (result <= 0) {
                                toastError(R.string.valuelist_delete_fail);

                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        };
        lockUI();
        // vo.id is turned into the selection argument while this call runs; for example, id 7
        // becomes "7". This is why onDialogDone can clear popupmenuCard right after calling this
        // method.
        asyncQueryHandler.startDelete(DELETE_TEMPLATE_FIELD,
                new Integer(vo.id),
                MyProvider.CONTENT_URI_LISTVALUES, "id_value = ? ",
                new String[]{""+vo.id});
    }
    @Override
    public boolean onBackPressed() {
        // Returns true when the progress container has not been found yet, false while it is
        // visible, and true otherwise.
        if (progressBar == null) return true;
        if (progressBar.getVisibility() == View.VISIBLE) return false;
        return true;

    }

    @Override
    public void showHelp() {
        // Does nothing while the progress container is visible.
        if (mProgressContainer.getVisibility() == View.VISIBLE) return;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CustomDialogHelp.newInstance(R.id.content_frame,
                getResources().getString(R.string.help_pet),
                R.layout.listvalues_edit_help)
                .show(ft, DIALOG_HELP);
    }


    /**
     * Confirmamos el borrado del campo de la plantilla
     */
    public void deleteTemplateFieldConfirmBeforeDelete(final MyListValueCardVO vo) {
        // vo is used only for the warning text. The value that is actually deleted is
        // popupmenuCard, which onDialogDone reads when the dialog is confirmed.
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_orange,
                R.drawable.ic_action_warning,
                getResources().getString(R.string.deletevalue_warning_title),
                String.format(getResources().getString(R.string.deletevalue_warning),vo.mainTitle),
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_delete,
                R.anim.dialogbox_zoom_blink, null,
                R.drawable.dialogbox_shape_circle_material_red,R.drawable.ic_action_cancel,0,null)
                .show(ft, DIALOG_DELETE_RECORD);
    }


    @Override
    /**
     * Para retornar informacion de los dialog
     */
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        /**
         * Borrar ficha
         */
        if  (tag.equals(DIALOG_DELETE_RECORD)){
            // A confirmed delete passes the current target and then clears it. The rename branch
            // below does not clear it, because renameRecord reads it.
            if (!cancelled) {
                // Eliminamos el campo de la plantilla
                deleteRecord(popupmenuCard);
                popupmenuCard = null;
            }
        }
        if  (tag.equals(DIALOG_ADD_RECORD)){
            if (!cancelled) {
                // Añadimos el valor a la lista
                addRecord(message.toString());
            }
        }
        if  (tag.equals(DIALOG_RENAME_RECORD)){
            if (!cancelled) {
                // Renombramos el valor
                renameRecord(message.toString());
            }
        }
    }




    /**
     * Returns a query for rows whose id_list equals idLista as a string, sorted by order_value;
     * for example, idLista 4 gives the selection arguments {"4"}.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {


        if (id == MY_LOADER) {
            String[] selectionArgs = {"" + idLista};
            return new CursorLoader(getActivity(), MyProvider.CONTENT_URI_LISTVALUES,
                    DatabaseHelper.LISTVALUES_ALL_PROJECTION, "id_list = ?",
                    selectionArgs,
                    "order_value");
        }
        return null;

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // A load that finishes after the fragment is detached is ignored.
        if (getActivity() == null)  return;

        mAdapter.swapCursor(data);
        // Every row in the swapped cursor becomes a card via getItem, which builds it through
        // getCardFromCursor; the list view then shows these copies, not the cursor adapter.
        ArrayList<Card> cards = new ArrayList<Card>();
        int a,count;
        count = mAdapter.getCount();
        for (a=0;a<count;a++){
            cards.add(mAdapter.getItem(a));
        }

         // A new drag-drop adapter is made on every load, so drag positions always start from the
         // query's order_value order.
         mCardArrayAdapter = new MyCardDragDropArrayAdapter(getActivity(),cards);


        if (mListView != null) {
            mListView.setAdapter(mCardArrayAdapter);

        }

        displayList();
        unLockUI();

        mCardArrayAdapter.getCount();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor when the loader is reset.
        mAdapter.swapCursor(null);
    }





    /**
     * Needs a target in popupmenuCard and rejects a blank name the same way addRecord does. It
     * updates only the value column of the row whose id_value matches, and an update result below
     * 1 shows an error toast.
     */
    private void renameRecord(String nombre){
        if (popupmenuCard == null) return;
        if ((nombre == null) || (nombre.trim().equals(""))){
            ToastTools.showErrorToast(getActivity(), R.string.addlist_popup_error);
            return ;
        }

        AsyncQueryHandler asyncQueryHandler = new AsyncQueryHandler(getActivity().getContentResolver()) {

            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                switch (token){
                    case  RENAME_TEMPLATE_FIELD:{
                        super.onUpdateComplete(token, cookie, result);
                        try {
                            mAdapter.notifyDataSetChanged();
                            unLockUI();
                            if (result < 1) {
                                ToastTools.showErrorToast(getActivity(), R.string.error_nosave_database);
                            }


                        } catch (Exception e) {
                            ToastTools.showErrorToast(getActivity(), R.string.error_nosave_database);
                        }
                    }
                }
            }
        };
        lockUI();
        ContentValues values = new ContentValues();


        try {
            values.put("value", nombre);
        } catch (Exception e){
            values.put("value","null");
        }
        // The row is chosen by the id of popupmenuCard at the time of the call, for example "12"
        // for id 12.
        asyncQueryHandler.startUpdate(RENAME_TEMPLATE_FIELD,null,MyProvider.CONTENT_URI_LISTVALUES,
                values, "id_value = ? ",
                new String[]{popupmenuCard.id + "" });
    }




    /**
     * Pide el nuevo nombre del valor
     * @param vo
     */
    private void askBeforeRenameList(final MyListValueCardVO vo) {
        // Ventana de dialogo
        String texto = String.format(
                getResources().getString(R.string.chnamevaluelist_popup_text),
                vo.mainTitle);
        String title = getResources().getString(R.string.chnamevaluelist_popup_title);
        // The target is stored before the dialog is shown, since renameRecord reads it from this
        // field once the dialog returns.
        popupmenuCard = vo;
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        (CustomDialogMessageEdittext2Buttons.newInstance(
                R.id.content_frame,
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_border_color,
                title,
                texto,"",
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_action_accept,
                R.anim.dialogbox_zoom_blink, null,
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,0,null)).show(ft, DIALOG_RENAME_RECORD);

    }







    // -------------------------------------------------------
    /**
     * This class will be used by the adapter to create a card.
     * The cursor binding may be done while overriding the getCardFromCursor method as in this case, or
     * before creating the object.
     */
    public static class MyCursorCard extends Card {

        /**
         * Holds the row id and title for this card; the card's own id string is set from the same
         * row id in cardFromVO.
         */
        MyListValueCardVO vo = new MyListValueCardVO();

        public MyCursorCard(final Context context) {
            // Each card is inflated from the value-list inner layout.
            super(context, R.layout.card_scanpet_valuelist_inner_layout);
        }

        /**
         * Binds nothing; the visible content comes from the header and thumbnail added in
         * setCardHeader.
         */
        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            /*
             * If you are going to refer the Views of your layout,
             * it is best to use the ViewHolder pattern.
             * For more options, see the documentation on setupInnerViewElements()
             */

        }

    }






    // -------------------------------------------------------

    /**
     * This class extends the CardCursorAdapter in order to bind a cursor
     * to the card object.
     *
     * In order to bind the cursor, you need to provide a mapping from the
     * column and the interface element on the layout.
     */
    public static class MyCursorCardAdapter extends CardCursorAdapter {


        public MyCursorCardAdapter(Context context) {
            super(context);
        }

        /**
         * ValueListDAO is built without a database because it is only used here to map the current
         * cursor row to a ValueListVO.
         */
        private void setCardFromCursor(MyCursorCard card, Cursor cursor) {

            ValueListDAO instanciaBD = new ValueListDAO(null);
            ValueListVO vo = instanciaBD.getRecordVO(cursor);


            cardFromVO(card, vo);
        }
        @Override
        protected Card getCardFromCursor(Cursor cursor) {

            MyCursorCard card;
            card = new MyCursorCard(super.getContext());

            setCardFromCursor(card,cursor);
            setCardHeader(card);

            return card;
        }
        /**
         * A null value becomes an empty title. The id is unboxed from getId_value, and the card id
         * becomes its decimal string, for example 12 gives "12", which setOrdenDB later parses
         * back.
         */
        private void cardFromVO(MyCursorCard card, ValueListVO vo) {

            // Title
            if (vo.getValue() != null) card.vo.mainTitle = vo.getValue();
            else card.vo.mainTitle = "";

            card.vo.id = vo.getId_value().intValue();

            card.setId(""+card.vo.id);

        }

        /**
         * The overflow button opens the shared popup menu, and tapping the card opens the rename
         * dialog. This static adapter holds no fragment reference, so both find the fragment in
         * content_frame and do nothing if no fragment is there.
         */
        private void setCardHeader(final MyCursorCard card) {
            // Header
            CardHeaderMonoline cardHeader = new CardHeaderMonoline(getContext());
            cardHeader.setTitle(card.vo.mainTitle);
            cardHeader.setOtherButtonVisible(true);

            cardHeader.setOtherButtonDrawable(R.drawable.card_menu_button_overflow);
            cardHeader.setOtherButtonClickListener(new CardHeader.OnClickCardHeaderOtherButtonListener() {
                @Override
                public void onButtonItemClick(Card card, View view) {
                    createPopupMenu(card,view);
                }
            });

            card.addCardHeader(cardHeader);

            CardThumbnail cardThumbnail = new CardThumbnail(getContext());
            cardThumbnail.setDrawableResource(R.drawable.ic_chevron_right_grey600_24dp);
            card.addCardThumbnail(cardThumbnail);

            card.setOnClickListener(new Card.OnCardClickListener() {
                @Override
                public void onClick(Card card, View view) {
                    Activity act = (Activity)view.getContext();
                    ListValuesFragment fragment = (ListValuesFragment)act.getFragmentManager().findFragmentById(R.id.content_frame);
                    if (fragment != null) {
                        clickOnCardListener(fragment, view, ((MyCursorCard)card).vo);
                    }
                }
            });
        }


        /**
         * Cuando se pulsa un item
         * @param activity
         * @param view
         * @param vo
         */
        private void clickOnCardListener(ListValuesFragment activity, View view, MyListValueCardVO vo) {
            // A tap is ignored while an operation is running; otherwise it asks for a new name for
            // this value.
            if (activity.progressBar.getVisibility()!= View.VISIBLE) {

                activity.askBeforeRenameList(vo);

            }
        }

        /**
         * Records the tapped card's vo as the menu target, or null when there is no card, before
         * showing the menu, so popupmenuListener knows which value to act on.
         */
        private void createPopupMenu(Card card, View view) {
            Activity act = (Activity)view.getContext();
            ListValuesFragment fragment = (ListValuesFragment)act.getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                if (card != null)
                        fragment.popupmenuCard = ((MyCursorCard)card).vo;
                else fragment.popupmenuCard = null;
                fragment.popupmenu.show(view);
            }




        }
    }


    // ---------------------------------------------------------

    public static class MyCardDragDropArrayAdapter extends CardDragDropArrayAdapter {

        /**
         * Holds the cards copied from the cursor adapter and writes every drag swap back to the
         * order_value column.
         */
        public MyCardDragDropArrayAdapter(Context context, List<Card> list) {
            super(context, list);
        }

        @Override
        public void swapItems(int positionOne, int positionTwo) {

            Card card1 = getItem(positionOne);
            Card card2 = getItem(positionTwo);
            setOrdenDB(positionOne, card2);
            setOrdenDB(positionTwo, card1);

            super.swapItems(positionOne, positionTwo);

        }


        /**
         * Persistimos el orden
         *
         * @param position
         * @param card
         */
        private void setOrdenDB(int position, Card card) {
            // Skips null cards and cards without an id. The id string is parsed back to an
            // Integer, and updateRowPos stores position for that row. Errors are ignored, and the
            // close is in its own try, so a failed open that leaves db null does not crash.
            if (card == null) return;
            MyCursorCard card2 = (MyCursorCard) card;
            if (card2.getId() == null) return;

            SQLiteDatabase db = null;
            try {

                DatabaseHelper helper = new DatabaseHelper(getContext());
                db = helper.getWritableDatabase();
                ValueListDAO instanciaBD = new ValueListDAO(db);
                instanciaBD.updateRowPos(new Integer(card2.getId()), position);

                notifyDataSetChanged();
            } catch (Exception e) {

            }

            try {
                db.close();
            } catch (Exception e) {

            }
        }
        /**
         * Writes the same order position through the content provider instead of a direct
         * connection, with a synchronous update on the calling thread that sets order_value for
         * the row whose id_value matches the card id.
         */
        private void setOrdenProvider(int position, Card card) {
            if (card == null) return;
            MyCursorCard card2 = (MyCursorCard) card;


            if (card2.getId() == null) return;
            ContentResolver cr = getContext().getContentResolver();
            ContentValues values = new ContentValues();

            values.put("order_value", position);


            cr.update(MyProvider.CONTENT_URI_LISTVALUES, values,
                    "id_value = ? ",
                    new String[]{new Integer(card2.getId()) .toString()});

        }

    }
}
