package com.zalnerio.xscanpet.columns;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.CursorLoader;
import android.content.res.Resources;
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
import com.zalnerio.xscanpet.cardsvo.MyListCardVO;
import com.zalnerio.xscanpet.database.ColumnDAO;
import com.zalnerio.xscanpet.database.DatabaseHelper;
import com.zalnerio.xscanpet.database.ListDAO;
import com.zalnerio.xscanpet.database.ListVO;
import com.zalnerio.xscanpet.database.MyProvider;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardCursorAdapter;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.internal.CardHeaderMonoline;
import it.gmariotti.cardslib.library.internal.CardThumbnail;
import it.gmariotti.cardslib.library.view.CardListView;

import java.lang.ref.WeakReference;

/** Shows user the different lists he has defined
 *  and you can edit them properly
 *  
 */
public class ListEditFragment extends CursorCardsListFragment implements
		LoaderManager.LoaderCallbacks<Cursor>,OnDialogDoneListener {
	
	public static String FRAGMENT_TAG = "ListEditFragment";
	
	private CardListView		mListView;
	private LinearLayout		progressBar;

	/** Loader id for the cursor with all the lists */
	private static final int MY_LOADER = 0;
	
	/** Tokens for the asynchronous insert, update and delete queries
	 */
	private final static int	ADD_TEMPLATE_FIELD = 1;
	private final static int	RENAME_TEMPLATE_FIELD = 2;
	private final static int	DELETE_TEMPLATE_FIELD = 3; 
	
	/** Buttons to add a new list and to confirm
	 */
	FloatingActionButton 	addButton;
	FloatingActionButton 	okButton;
	
	/** this holds the card that user eventually selected
	 *  when popup click occured
	 */
	MyListCardVO			popupmenuCard;
	
	/** Dialogs */
	private final String DIALOG_DELETE_RECORD = "DIALOG_DELETE_RECORD";
	private final String DIALOG_HELP          = "DIALOG_HELP";
	private final String DIALOG_ADD_RECORD    = "DIALOG_ADD_RECORD";
	private final String DIALOG_RENAME_RECORD = "DIALOG_RENAME_RECORD";
	
	/** Popup menu actions */
	final int ACTION_EDIT = 1;
	final int ACTION_RENAME = 2;
	final int ACTION_DELETE = 3;
	
	MyCursorCardAdapter mAdapter;

	@Override
	public void setListContainer(View view) {
        mListContainer = (View)view.findViewById(R.id.listContainer_list_edit);
    }

	@Override
	public void setProgressContainer(View view) {
        mProgressContainer = (View)view.findViewById(R.id.progressContainer_list_edit);
    }
	
	public ListEditFragment() {
	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		//Inflate the layout for this fragment
    	View view = inflater.inflate(R.layout.list_edit, container, false);
    	onCreateView(view);
    	
    	addButton = (FloatingActionButton) view.findViewById(R.id.add_button);
    	addButton.setOnClickListener(addButtonListener);
    	
    	okButton = (FloatingActionButton) view.findViewById(R.id.ok_button);
    	okButton.setOnClickListener(okButtonListener);
    	    	
    	// animate add button
    	Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
    	addButton.startAnimation(anim); 
    	
    	return view;
	}  
	
    @Override
	public void onResume() {
		super.onResume();
		((NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.list_edit_title));
		// only mark the drawer item of this screen
		((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(6, true);
		getActivity().getActionBar().setIcon(R.drawable.icon2);
	}
    
    private void lockUI(){
    	try{
    		addButton.setVisibility(View.INVISIBLE);
    		okButton.setVisibility(View.INVISIBLE);
    		mListContainer.setVisibility(View.INVISIBLE);
    		progressBar.setVisibility(LinearLayout.VISIBLE);
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    private void unLockUI(){
    	try{
    		addButton.setVisibility(View.VISIBLE);
    		okButton.setVisibility(View.VISIBLE);
    		progressBar.setVisibility(LinearLayout.INVISIBLE);
    		mListContainer.setVisibility(View.VISIBLE);
    	} catch (Exception e){
    		e.printStackTrace();
    	}
    }
    
    private final void finishThis(){
		getActivity().finish();
	}
	
    /* Serialisation of objects */
    @Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    try{
	    	// The selected card survives rotation so an open rename or delete dialog still knows
	    	// its target.
	    	outState.putSerializable("popupmenuCard", popupmenuCard);
	    } catch (Exception e){
	    	e.printStackTrace();
	    }
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
    
		mAdapter = new MyCursorCardAdapter(getActivity().getApplicationContext(), this);
    	mListView = (CardListView) getActivity().findViewById(R.id.lista_items_list_edit);
    	progressBar = (LinearLayout) getActivity().findViewById(R.id.progressContainer_list_edit);

    	//create popup menu for our cards
    	popupmenu = new CardPopupMenu(getActivity(), 1);
    	
    	String[] popuplist = getResources().getStringArray(R.array.list_opc_menu);
    	
    	CardPopupMenuItem item1 = new CardPopupMenuItem(ACTION_EDIT, popuplist[0],
    			getResources().getDrawable(R.drawable.ic_view_list_dark));
        popupmenu.addActionItem(item1);
        CardPopupMenuItem item2 = new CardPopupMenuItem(ACTION_RENAME, popuplist[1],
        		getResources().getDrawable(R.drawable.ic_border_color));
        popupmenu.addActionItem(item2);
        CardPopupMenuItem item3 = new CardPopupMenuItem(ACTION_DELETE, popuplist[2],
        		getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(item3);
        popupmenu.setOnActionItemClickListener(popupmenuListener);
        // The UI stays locked until onLoadFinished unlocks it after the first cursor arrives.
        lockUI();

        /** Handles load of data from database to display
    	 *  it's asynchronous so takes some time. We're on ui tough, so lock ui
    	 *  as long as it doesn't finish loading
    	 */
    	getLoaderManager().restartLoader(MY_LOADER, null, this);
    	// Restored after the loader restart; the restored card is what later dialog callbacks act
    	// on.
    	if (savedInstanceState != null) {
    		popupmenuCard = (MyListCardVO) savedInstanceState.getSerializable("popupmenuCard");
    	}
		
	}
	
	CardPopupMenu 			popupmenu;
	private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
        @Override
        public void onItemClick(CardPopupMenu source, int pos, int actionId) {
        	switch (actionId){
        	case ACTION_EDIT:
        			// popupmenuCard is set by createPopupMenu or the long click before the menu is
        			// shown.
        			MyListCardVO myVal = popupmenuCard;
        			editValues(myVal.id, myVal.mainTitle);
        			 break;
        	case ACTION_RENAME:
        			askBeforeRenameList(popupmenuCard);
        			 break;
        	case ACTION_DELETE:
        			 deleteTemplateFieldConfirmBeforeDelete(popupmenuCard);
        			 break;
        	}
        }
    };

    @Override
	public void onStop(){
    	try{
    		// The popup may never have been created or shown, so errors from dismiss are ignored.
    		popupmenu.dismiss();
    	} catch (Exception e){}
    	super.onStop();
    }
	
    private void toastError(int id){
    	ToastTools.showErrorToast(getActivity(), id);
    }
   
    private void toastOK(int id){
    	ToastTools.showStyledToast(getActivity(), id, 1, 
    			R.drawable.ic_action_accept, 1, true);
    }
    
	private void addRecord(String newName){
    	// An empty or blank name never reaches the provider; the user gets an error toast instead.
    	if (newName != null && !newName.trim().equals("")){
    		AsyncQueryHandler dh = new AsyncQueryHandler(getActivity().getContentResolver()){
				@Override
				protected void onInsertComplete(int token,
						Object cookie, Uri uri) {
					
					// Only the add token is handled; the UI stays locked after any other insert
					// token.
					if (token == ADD_TEMPLATE_FIELD){
						super.onInsertComplete(token,cookie, uri);
						
						try{
							mAdapter.notifyDataSetChanged();
							unLockUI();
							if (uri == null){
								toastError(R.string.error_nosave_database);
							}
						} catch (Exception e){
							toastError(R.string.error_nosave_database);
						}
					}
				}
			};
			
			// lock ui as this might take some time
			lockUI();
			
			// insert in database
			ContentValues values = new ContentValues();
			try {
				values.put("name_list", newName);
			} catch (Exception e){
				values.put("name_list", "null");
			}
			dh.startInsert(ADD_TEMPLATE_FIELD, null, MyProvider.CONTENT_URI_LISTS, values);
		} else {
			toastError(R.string.addlist_popup_error);
		}
	}
    
	private void editValues(int listIdEdit, String listNameEdit){		
 		ListValuesFragment fragment = new ListValuesFragment();
 		// add bundle
		Bundle args = new Bundle();
        args.putInt(ListValuesFragment.ID_LISTA, listIdEdit);
		fragment.setArguments(args);
		getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, fragment).commit();
	}
	
	private void deleteRecord(MyListCardVO card){
		if(card == null)
			return;
		
		AsyncQueryHandler dh = new AsyncQueryHandler(getActivity().getContentResolver()){
			@Override
			protected void onDeleteComplete(int token, Object cookie,
					int result) {
				
				// The cookie carries the deleted list id as an Integer, so the values of that list
				// can be removed from the internal database after the provider delete.
				if (token == DELETE_TEMPLATE_FIELD){
					super.onDeleteComplete(token, cookie, result);
					
					try{
						// get id value from cookie to detele
						// from internal db too
						int internalListId = ((Integer)cookie).intValue();
						
						//remove contents of list from internal db too
						SQLiteDatabase eldb = null;
						try{
							eldb = new DatabaseHelper(getActivity()).getWritableDatabase();
							eldb.delete("listvalues", 
									"id_list" + "=" + internalListId, null);
						} catch (Exception e){
							// Forcing result to 0 makes a failed cleanup of list values show the
							// delete failure toast even when the provider row was removed.
							result = 0;
						} finally {
							try{
								eldb.close();
							} catch (Exception e){}
						}
						
						mAdapter.notifyDataSetChanged();
						unLockUI();
						
						// send user some toast notification
						if (result <= 0){
							toastError(R.string.column_delete_fail);
						}
					} catch (Exception e){}
				}
			}
		};
		// lock ui as this might take some time
		lockUI();
		// proceed to delete the field
		dh.startDelete(
        	DELETE_TEMPLATE_FIELD,
        	// we make cookie an int so we remove in internal db too
        	// our list values (if any)
        	new Integer(card.id),
        	MyProvider.CONTENT_URI_LISTS,
			"id_list" + " = ? ",
            new String [] {card.id+""});
	}
	
	/** Ask user for the new list name, using a popup with an edit text
	 */
	private void askBeforeRenameList(MyListCardVO card){
		String msg2 = String.format(getResources().getString(R.string.chnamelist_popup_text),
				card.mainTitle);
		String title = getResources().getString(R.string.chnamelist_popup_title);
		// important not to forget this one!!!
		popupmenuCard = card;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogMessageEdittext2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_blue,
				R.drawable.ic_border_color,title,msg2,"",
				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept,  
				R.anim.dialogbox_zoom_blink,null,
				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel,        
				0,null).show(ft, DIALOG_RENAME_RECORD);
	}
	
	private void renameRecord(String newName){
		// Without a stored card there is no id to update, so the rename is dropped silently.
		if (popupmenuCard == null)
			return;
		
		// Blank or whitespace-only names are refused with the same error toast as in addRecord.
		if (newName != null && !newName.trim().equals("")){
			AsyncQueryHandler dh = new AsyncQueryHandler(getActivity().getContentResolver()){
				@Override
				protected void onUpdateComplete(int token,
						Object cookie, int result) {
					
					// Only the rename token is handled here; other tokens fall through without
					// unlocking the UI.
					if (token == RENAME_TEMPLATE_FIELD){
						super.onUpdateComplete(token,cookie, result);
						
						try{
							mAdapter.notifyDataSetChanged();

							unLockUI();
							if (result < 1){
								toastError(R.string.error_nosave_database);
							}
						} catch (Exception e){
							toastError(R.string.error_nosave_database);
						}
					}
				}
			};
			// lock ui as this might take some time
			lockUI();
			
			// update in database
			ContentValues values = new ContentValues();
			try {
				values.put("name_list", newName);
			} catch (Exception e){
				values.put("name_list", "null");
			}
			dh.startUpdate(
  				RENAME_TEMPLATE_FIELD,
				null,
      	        MyProvider.CONTENT_URI_LISTS,
      	        values,
      	        "id_list" + " = ? ",
      	        new String [] {popupmenuCard.id+""});
		} else {
			toastError(R.string.addlist_popup_error);
		}
	}
	
	/** Opens the dialog to add a new list
	 */
	private final View.OnClickListener addButtonListener =
    		new View.OnClickListener() {
			@Override
			public void onClick(View buttonView) {
				// if ui is locked we don't want to allow
				// people clicking on the button,  unless they're gods.
				if (progressBar.getVisibility() != LinearLayout.VISIBLE)
					askBeforeAddList();
			}
	};	
	
	
	/** Finishes the activity with an OK result
	 */
	private final View.OnClickListener okButtonListener =
    		new View.OnClickListener() {
			@Override
			public void onClick(View buttonView) {
				// if ui is locked we don't want to allow
				// people clicking on the button,  unless they're gods.
				if (progressBar.getVisibility() != LinearLayout.VISIBLE){
					getActivity().setResult(Activity.RESULT_OK);
					finishThis();
                }
			}
	};	
		
	/** Add task requires an alert which ask user what
	 *  new list name to use
	 */
	private void askBeforeAddList(){
		String msg = getResources().getString(R.string.addlist_popup_text);
		String title = getResources().getString(R.string.addlist_popup_title);
		String accept = getResources().getString(R.string.addlist_popup_ok);
		String cancel = getResources().getString(R.string.addlist_popup_cancel);
          
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogMessageEdittext2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_blue,
				R.drawable.ic_action_new,title,msg,"",
        R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept,  
        R.anim.dialogbox_zoom_blink,null,
        R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel,        
        0,null).show(ft, DIALOG_ADD_RECORD);
	}

    @Override
    public boolean onBackPressed() {
    	// progress bar is not defined when window isn't shown
    	if (progressBar == null)
    		return true;
  
    	// block until ui isn't locked
    	if (progressBar.getVisibility() == LinearLayout.VISIBLE){
    		return false;
    	} else {
    		getActivity().setResult(Activity.RESULT_OK);
			return true;
    	}
    }

	@Override
	public void showHelp() {
		// don't use ui if locked
		if (mProgressContainer.getVisibility() == View.VISIBLE){
			return;
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogHelp.newInstance(R.id.content_frame, 
				getResources().getString(R.string.help_pet),
    		R.layout.list_edit_help).show(ft, DIALOG_HELP);
	}
	
	/** before deleting we must ensure that this list
	 *  is not in use inside a column, otherwise it
	 *  will cause problems next time user accedes 
	 *  a list field from database
	 */
	public void deleteTemplateFieldConfirmBeforeDelete(MyListCardVO card){
		 // If the database cannot be opened, db stays null and close throws inside the guarded
		 // finally, so the confirm dialog is still shown.
		 SQLiteDatabase db = null;
		try{
			db = new DatabaseHelper(getActivity()).getWritableDatabase();
			// get a reference to column dao
	    	ColumnDAO coldao = new ColumnDAO(db);
	    	// list id, see if it's in use
	    	int listCheckId = card.id;
	    	// if list id is in use warn user, otherwise ask before deleting
	    	if (coldao.isIdListUsed(listCheckId)){
				ToastTools.showErrorToast(getActivity(), 
						String.format(getResources().getString(R.string.dellist_popup_text_used), card.mainTitle));
				return;
			}
		} catch (Resources.NotFoundException e){
			e.printStackTrace();
		} finally{ 
			try{
				db.close();
			} catch (Exception e){}
		}
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String msg = String.format(getResources().getString(R.string.dellist_popup_text_normal), card.mainTitle);
		String title = getResources().getString(R.string.dellist_popup_title);
		CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
				R.drawable.dialogbox_shape_rect_material_orange,
				R.drawable.ic_action_warning,
				getResources().getString(com.zalnerio.xscanpet.R.string.deletecol_warning_title),msg,
				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_delete,  
				R.anim.dialogbox_zoom_blink,null,
				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel,      
				0,null).show(ft, DIALOG_DELETE_RECORD);
	}
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence input) {
		// The stored card is cleared right after the delete has been started, so a second confirm
		// cannot delete the same list again.
		if (tag.equals(DIALOG_DELETE_RECORD) && !cancelled) {
			deleteRecord(popupmenuCard);
			popupmenuCard = null;
		}
		if (tag.equals(DIALOG_ADD_RECORD) && !cancelled) {
			addRecord(input.toString());
		}
		if (tag.equals(DIALOG_RENAME_RECORD) && !cancelled) {
			renameRecord(input.toString());
		}
	}

	@Override
	public android.content.Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		switch(loaderId)
		{
		case MY_LOADER:
			return new CursorLoader(getActivity(),
					MyProvider.CONTENT_URI_LISTS, DatabaseHelper.LISTS_ALL_PROJECTION,
					null, null,  "name_list");
		}
		return null;
	}

	@Override
	public void onLoadFinished(android.content.Loader<Cursor> loader,
			Cursor cursor) {
		// fragment might be destroyed
		if (getActivity() == null)
			return;
    	
		// replace current cursor in adapter
		mAdapter.swapCursor(cursor);
    	
		// if already defined set the adapter to list view again
		// so that new data is displayed
		if (mListView != null)
			mListView.setAdapter(mAdapter);
		
		displayList();
		unLockUI();
	}

	@Override
	public void onLoaderReset(android.content.Loader<Cursor> loader) {
		// clear adapter values in memory
		mAdapter.swapCursor(null);
	}
    
  	public static class MyCursorCard extends Card {
    	
    	MyListCardVO 		vo = new MyListCardVO();
    	
    	/**
         * Constructor with a custom inner layout
         *
         * @param context The context
         */
    	public MyCursorCard(Context context) {
    		//Provide a layout id to get a custom inner layout.
          	super(context, R.layout.card_scanpet_templatefield_inner_layout);
        }

        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
    	
        }
    }
    
    /** Cursor adapter building one card per list. As the
     *  lists are loaded through a CursorLoader and changed
     *  through an AsyncQueryHandler, the underlying Cursor
     *  is swapped each time the loader delivers new data.
     */
    public static class MyCursorCardAdapter extends CardCursorAdapter {

    	/** Using a weak reference is necessary to prevent memory leaks 
         *  as we've got a fragment in this class
         */
    	WeakReference<ListEditFragment>    fragRef;
    	
    	public MyCursorCardAdapter(Context context, ListEditFragment frag) {
    		super(context);
    		fragRef = new WeakReference<ListEditFragment>(frag);
    	}

    	private void setCardFromCursor(MyCursorCard card,	Cursor cursor) {
    		// get the list entry
    		// so we don't keep the whole cursor in mem
    		// but only the fields we use for displaying
    		// data
    		/** don't need internal database instance as we're
    		  *  using provider
    		  */
    		ListDAO fdao = new ListDAO(null);
    		// gets record from cursor
    		ListVO fvo = (ListVO) fdao.getRecordVO(cursor);
    		// set main title and id from Vo to Card object
    		cardFromVO(card,fvo);
    	}
    	
        /** Abstract method to override to make a card from Cursor.
         *
         * @param	cursor Cursor
         * @return 	card
         */
    	@Override
    	protected Card getCardFromCursor(Cursor cursor) {
    		// First of all init the card object
    		MyCursorCard card = new MyCursorCard(super.getContext());
    		// set data for main title, id... card
    		setCardFromCursor(card,cursor);
    		// set up header elements such as title and the like
    		setCardHeader(card);
    		
    		return card;
    	}
    	
    	private void setCardHeader(MyCursorCard card) {
    		//Add the header to card
    		CardHeaderMonoline cardHeader = new CardHeaderMonoline(
    				getContext());
    		cardHeader.setTitle(
    				card.vo.mainTitle);
    		cardHeader.setOtherButtonVisible(true);
    		cardHeader.setOtherButtonDrawable(R.drawable.card_menu_button_overflow);
    		cardHeader.setOtherButtonClickListener(new CardHeader.OnClickCardHeaderOtherButtonListener() {
    				@Override
    				public void onButtonItemClick(Card card, View view) {
    					createPopupMenu(card, view);
    				}
    		});
    		card.addCardHeader(cardHeader);
    		
    		// list icon as thumbnail
    		CardThumbnail cardThumbnail = new CardThumbnail(
    				getContext());
    		cardThumbnail.setDrawableResource(R.drawable.ic_view_list_light);
    		card.addCardThumbnail(cardThumbnail);
    		
    		card.setOnClickListener(
    				new Card.OnCardClickListener(){
				@Override
				public void onClick(Card card, View view){
					try{
						ListEditFragment frag = fragRef.get();
						if (frag != null){
							clickOnCardListener(frag, card.getId(),
				    				card.getCardHeader().getTitle());
				    	}
					} catch (Exception e){
						e.printStackTrace();
					}
						
				}
			});
    		
        	card.setOnLongClickListener(
        			new Card.OnLongCardClickListener() {
						
						@Override
						public boolean onLongClick(Card card, View view) {
							try{
								ListEditFragment frag = fragRef.get();
								if (frag != null){
									longClickOnCardListener(frag, view,
											((MyCursorCard)card).vo);
						    	}
							} catch (Exception e){
								e.printStackTrace();
							}
							return true;
						}
			});
    	}
    	
    	private void cardFromVO(MyCursorCard card, ListVO listvo) {
            //Copy values
            if (listvo.getName_list() != null){
            	card.vo.mainTitle = listvo.getName_list();
            } else {
            	card.vo.mainTitle = "";
            }

            card.vo.id = listvo.getId_list().intValue();
            
            //Set card's id
            card.setId(card.vo.id+"");
    	}
    	
    	private void createPopupMenu(Card card, View view){    		
            // if we've got a card attached
            // get it's id and set popupmenu
            // info to said card
            try{
            	// get reference of fragment
            	ListEditFragment frag = fragRef.get();
            	// if we've got an existing fragment
            	// proceed to further actions
            	if (frag != null){
            		// if we have a card as reference parameter
            		// keep it for a bit of time so that main
            		// task can be finished
            		if (card != null){
            			// The view object is stored, not the card, so it can be serialized in
            			// onSaveInstanceState.
            			frag.popupmenuCard = ((MyCursorCard)card).vo;
            		} else {
            			frag.popupmenuCard = null;
            		}

            		frag.popupmenu.show(view);
            	}
            } catch (Exception e){
            	e.printStackTrace();
            }
    	}
    	
   		/** When a card is long clicked
   		  *  we keep its Vo and show the popup menu
    	  */
    	private void longClickOnCardListener(ListEditFragment frag, View view,
    			MyListCardVO vo){
   			frag.popupmenuCard = vo;
   			frag.popupmenu.show(view);
    	}
   		
   		/** Main action listener called by left card
   		  *  main title text when user selects item
   		  */
   		private void clickOnCardListener(ListEditFragment frag, String id,
   				String card_title){
   			//Perform click-event functions here
   			if (frag.progressBar.getVisibility() != LinearLayout.VISIBLE){
   				int listId = new Integer(id);
   				frag.getActivity().setResult(listId);
   				frag.finishThis();
   			}
   		}
    }
}
