/*
 * Shows the configuration files in the Dropbox app folder "conf" as a card list and lets the user
 * download, delete or rename one. onResume locks the UI, makes sure a Dropbox client exists and
 * starts LoaderAsyncTask, which lists and sorts the names off the main thread, builds one MyCard
 * per name and hands them to updateAdapter before unlocking. A tap, long click or menu choice
 * records the target in popupmenuCard and pendingFileName and opens a confirmation dialog;
 * onDialogDone routes the answer to an action method that locks the UI and runs CloudAsyncTask.
 * That task calls DropboxHelperV2 by command number, toasts any message, clears the pending state
 * and starts LoaderAsyncTask again to refresh the list. popupmenuCard, pendingFileName and
 * dropboxFirstActionDone are kept across recreation through the saved-instance Bundle.
 */
package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Context;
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
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittext2Buttons;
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
 * List files (ficheros de configuracion) in the dropbox site. Allow Dropbox to download, rename or delete the selected file.
 */
public class DropboxConfigFileFragment extends CursorCardsListFragment implements OnDialogDoneListener {
	
	private final boolean debug = false; 
	
	// Ids of the popup menu actions
	private final int ACTION_DELETE = 1;
	private final int ACTION_RENAME = 2;
	/**
	 * ACTION_DOWNLOAD is added to the menu first even though its id is the highest;
	 * popupmenuListener matches by id, not by position.
	 */
	private final int ACTION_DOWNLOAD = 3;
	
	/**
	 * Created in onActivityCreated, onResume or openDropboxConnection; it stays null until
	 * DropboxHelperV2 can build a client, and both async tasks read it from the fragment.
	 */
	private DbxClientV2 dropboxClient;
	
	View root;
    
    /**
     * Tags passed to show() for each dialog; onDialogDone compares the returned tag against them
     * to decide which action to run.
     */
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_DROPBOX = "DIALOG_DELETE_DROPBOX";
    private final String DIALOG_RENAME_DROPBOX = "DIALOG_RENAME_DROPBOX";
    private final String DIALOG_DOWNLOAD_DROPBOX = "DIALOG_DOWNLOAD_DROPBOX";
    // Commands passed to CloudAsyncTask
    private final int DOWNLOAD_DROPBOX = 1;
    /**
     * These values reach CloudAsyncTask as a string (command+"") and are parsed back there, where
     * they are compared with the literals 1, 2 and 3, so both sides must agree.
     */
    private final int DELETE_DROPBOX = 2;
    private final int RENAME_DROPBOX = 3;
    /**
     * File the open confirmation dialog is about, set when the dialog is shown and read in
     * onDialogDone, because the dialog result carries only a tag, a cancel flag and text.
     */
    String pendingFileName;
    
    /**
     * Hidden by lockUI and shown again by unLockUI, so it can only be tapped while no work is
     * running.
     */
    FloatingActionButton cancelButton;

	//Interfaz

	CardArrayAdapter mAdapter;

	CardListView mListView;

	/**
	 * Filled by LoaderAsyncTask on its background thread with the names listed for the conf folder
	 * and then sorted in place; null when the listing returns null.
	 */
	ArrayList<String> listaFicheros = null;

	CardPopupMenu popupmenu;
	/**
	 * Card data of the item whose menu is open, set by the contextual button or a long click and
	 * read by popupmenuListener for the file name; CloudAsyncTask clears it after each action.
	 */
	MyFileCardVO popupmenuCard;

	/**
	 * Set to true by every openDropboxConnection call and saved in the Bundle; when true, onResume
	 * tries once more to create the client and leaves the screen if it is still null.
	 */
	boolean dropboxFirstActionDone = false;


    @Override
    public void setListContainer(View mRoot) {
    	// mListContainer is the base class field that lockUI and unLockUI show and hide.
    	mListContainer = mRoot.findViewById(R.id.listContainer_file_activity);
	}


    @Override
    public void setProgressContainer(View mRoot) {
    	// The visibility of mProgressContainer is what cancelButtonListener and onBackPressed use
    	// to tell whether work is in progress.
    	mProgressContainer = mRoot.findViewById(R.id.progressContainer_file_activity);
	}
	    
    //*****************************************************************************************
	//* ACTIVITY LIFE CYCLE METHODS
	//*****************************************************************************************
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	root = inflater.inflate(R.layout.file_activity, container, false);
        // Hands the inflated root to the base class overload before this fragment looks up its own
        // views in it.
        onCreateView(root);
        
        mListView = (CardListView) root.findViewById(R.id.lista_items);
        // Starts empty; it is only attached to mListView in updateAdapter once LoaderAsyncTask has
        // produced cards.
        mAdapter = new CardArrayAdapter(getActivity(),new LinkedList<Card>());
		
		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
		
		TextView header = (TextView) root.findViewById(R.id.footer);
		header.setText(R.string.dropbox_file_footer);
		
		return root;
    }

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Ignores the tap while the progress container is visible, so the screen cannot be
			// left while a load or cloud action is running.
			if(mProgressContainer.getVisibility()!=View.VISIBLE) {
				finishThis();
			}
		}
	};

    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the three values restored in onActivityCreated; an exception is only logged and
        // skips the puts after it.
        try {
        	outState.putSerializable("popupmenuCard", popupmenuCard);
        	outState.putSerializable("pendingFileName", pendingFileName);
        	outState.putSerializable("dropboxFirstActionDone", dropboxFirstActionDone);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//Config Menu
		popupmenu = new CardPopupMenu(getActivity(),1);
        // menuItems[0] and menuItems[1] give the delete and rename labels, so this array needs at
        // least two entries.
        String[] menuItems = getResources().getStringArray(R.array.cloud_file_opc_menu);
        //Add download as first element
        CardPopupMenuItem item = null;
        
        item = new CardPopupMenuItem(ACTION_DOWNLOAD, getResources().getString(R.string.dropbox_download),getResources().getDrawable(R.drawable.ic_cloud_download));
        popupmenu.addActionItem(item);
        
        item = new CardPopupMenuItem(ACTION_DELETE, menuItems[0],getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(item);

        item = new CardPopupMenuItem(ACTION_RENAME, menuItems[1],getResources().getDrawable(R.drawable.ic_border_color));
        popupmenu.addActionItem(item);
        
        //Set listener
        popupmenu.setOnActionItemClickListener(popupmenuListener);
        
        // Restores what onSaveInstanceState stored; the Boolean read is unboxed into the primitive
        // field.
        if(savedInstanceState!=null){
            popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
            pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
            dropboxFirstActionDone = (Boolean) savedInstanceState.getSerializable("dropboxFirstActionDone");
        }


        // Built from the application context; when no client can be made, the Dropbox
        // authentication flow is started on the activity.
        dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
        
        if(dropboxClient == null){
        	DropboxHelperV2.initAuthentication(getActivity());
        }

        // A negative result closes the activity; the tick counter is still incremented after that
        // call.
        int checkAcctivityMode = Ads.checkPurchaseActivity(getActivity());
        if(checkAcctivityMode < 0){
			getActivity().finish();
		}
		Ads.incTicks(getActivity());
    }

	@Override
    public void onResume()  {
		super.onResume();
		
		// Title, drawer check and action bar icon rely on a NavigationDrawerBaseActivity host; any
		// failure is only logged and the screen keeps running.
		try {
	        ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.dropbox_config_file_header));
			((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(7, true);
			getActivity().getActionBar().setIcon(R.drawable.ic_dropbox);
		} catch (Exception e) {
			e.printStackTrace();
		}

    	
        //Check that External storage is accessible or finish
        if(!ExternalStoragePublicData.isExternalStorageAvailable() ||
           ExternalStoragePublicData.isExternalStorageReadOnly()) {
        	// LoaderAsyncTask creates a directory on external storage, so without writable
        	// external storage the screen is closed.
        	toastError(R.string.savesettings_no_directory);
            finishThis();
        }
        
        //Lock UI while we check dropbox
        lockUI();

        // Only after a first connection attempt is the client treated as required: it is retried
        // once, and the screen closes with a link error if it is still missing.
        if(dropboxFirstActionDone){
	        if(dropboxClient==null){
	        	dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
	        }
	        if(dropboxClient==null){
	        	toastError(R.string.dropbox_link_ko);
	        	finishThis();
	        }
        }
        
		// If no client can be created, no load starts and the UI stays as lockUI left it.
		if(openDropboxConnection()){
			(new LoaderAsyncTask(dropboxClient,this)).execute();
    	}
    }
	
    @Override
	public void onPause()
    {
    	super.onPause();
    	
		try {
			// Puts back the default action bar icon that onResume replaced with the Dropbox icon.
			getActivity().getActionBar().setIcon(R.drawable.icon2);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public void onStop()
    {
    	try {
    		// Closes the popup menu if it is open; any exception is ignored.
    		popupmenu.dismiss();
		} catch (Exception e) {
		}
		super.onStop();
    }

    
    //*****************************************************************************************
	//* FULL CLASS
	//*****************************************************************************************
    
    private final void finishThis() {
        // With an empty back stack this fragment is the activity's own content, so the whole
        // activity finishes; otherwise only the top back-stack entry is popped.
        if(getActivity().getFragmentManager().getBackStackEntryCount()==0)
        	getActivity().finish();
        else
        	getActivity().getFragmentManager().popBackStack();
    }
    
    /**
     * Block the UI. Used during load or execute action
     */
    private void lockUI() {
    	try {
		// Hides the cancel button and the list container and calls hideList(false); unLockUI
		// undoes each step, and exceptions in either are only logged.
		cancelButton.setVisibility(View.INVISIBLE);
		mListContainer.setVisibility(View.INVISIBLE);

		hideList(false);
    } catch (Exception e) {
		e.printStackTrace();
	}
    }
    
    /**
     * Unblock the UI. 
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
        
    private void toastError(int message) {
    	ToastTools.showErrorToast(getActivity(),message);
    }

    private void toastError(String message) {
    	ToastTools.showErrorToast(getActivity(),message);
    }
    
    private void toastOK(int message) {
    	ToastTools.showStyledToast(getActivity(),message,1, R.drawable.ic_action_accept, 1,true);
    }

    private void toastOK(String message) {
    	ToastTools.showStyledToast(getActivity(),message,1, R.drawable.ic_action_accept, 1,true);
    }
    
    private void updateAdapter(ArrayList<Card> cards){
    	// A null list leaves the current cards as they are; otherwise the adapter contents are
    	// replaced and the adapter is attached to the list view again.
    	if(cards!=null){
        	mAdapter.clear();
        	mAdapter.addAll(cards);
    		mListView.setAdapter(mAdapter);	
    	}
    }
	
    @Override
    public boolean onBackPressed() {
    	// Returns false only while a progress container exists and is visible, that is, while a
    	// load or action is running.
    	return mProgressContainer == null || mProgressContainer.getVisibility()!=View.VISIBLE;
    }
    
	
	//*****************************************************************************************
	//* INNER CLASS: MY CARD LIST
	//*****************************************************************************************
	
    /**
     * This class is needed to save info about interaction of user with the object
     */
	public static class MyCard extends Card{
		
		/**
		 * Data shown by setupInnerViewElements and handed to the fragment as popupmenuCard;
		 * LoaderAsyncTask fills it after construction.
		 */
		MyFileCardVO vo;
		
		/**
		 * Constructor with a custom inner layout
		 * @param context
		 */
		public MyCard(Context context) {
			super(context, R.layout.card_scanpet_file_inner_layout);
			vo = new MyFileCardVO();
		}
		
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {

            try {
                LinearLayout titleBar = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
                TextView mTitle = (TextView) parent.findViewById(R.id.main_inner_title);
                ImageView mThumb = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
                ImageView contextualButton = (ImageView) parent.findViewById(R.id.contextual_button);

                if (mTitle != null)
                    mTitle.setText(vo.mainTitle);

                if (mThumb != null) {
                    // resourceIdThumb must be a valid drawable id; a missing resource raises
                    // NotFoundException, which is caught below and skips the styling and listener
                    // that follow.
                    mThumb.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
                }

                mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
                titleBar.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
        		// MyCard is static and holds no fragment reference, so the listener looks up
        		// whichever DropboxConfigFileFragment is currently in R.id.content_frame, records
        		// this card and opens its menu.
        		contextualButton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Activity frag = (Activity) v.getContext();
                        DropboxConfigFileFragment fragment = (DropboxConfigFileFragment) frag.getFragmentManager().findFragmentById(R.id.content_frame);
                        if(fragment!=null) {
                        	fragment.popupmenuCard = vo;
                        	fragment.popupmenu.show(v);
                        }
                    }
                });
            } catch(Resources.NotFoundException nfe) {
                nfe.printStackTrace();
            }
		}
	}
	
	
	//*****************************************************************************************
	//* INNER CLASS: LOAD LIST FILES FROM DROPBOX
	//*****************************************************************************************
	
	/**
	 * Load cards with informarion about files in dropbox
	 */
	    static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
	    	/**
	    	 * fragRef is weak so the running task does not keep a destroyed fragment reachable.
	    	 */
	    	private DbxClientV2 dropboxClient;
	    	WeakReference<DropboxConfigFileFragment> fragRef;
	        
	        LoaderAsyncTask(DbxClientV2 client, DropboxConfigFileFragment frag) {
	        	dropboxClient = client;
	        	this.fragRef = new WeakReference<DropboxConfigFileFragment>(frag);
	        }
	    	
	    	@Override
	        protected ArrayList<Card> doInBackground(Void... params) {
	    		// Returns the cards, an empty list when the folder listing is null, or null on any
	    		// exception, which onPostExecute treats as a link failure.
	    		ArrayList<Card> listaCards = new ArrayList<Card>();
	    		try {
	    			// Creates the local scanpet/conf directory before the remote conf folder is
	    			// listed.
	    			ExternalStoragePublicData.createDirectory("scanpet/conf");
	    			fragRef.get().listaFicheros = DropboxHelperV2.getFilesInAppFolder(dropboxClient, "conf");
	    			
	    			//Convert to cards
	    			if(fragRef.get().listaFicheros!=null) {
	    				// Sorted in place in natural String order, so card ids follow it; for
	    				// example B, a, C become B, C, a because uppercase letters sort first.
	    				Collections.sort(fragRef.get().listaFicheros);
	    				int counter=0;
	    				// Names equal to the template file get tipo 2 and names equal to the
	    				// current file get tipo 1, each with its own thumbnail; a name matching
	    				// both counts as template, since that test runs first.
	    				String fichPlantilla = AppConfig.getFichPlantilla(fragRef.get().getActivity());
	    				String fichActual = AppConfig.getFichActual(fragRef.get().getActivity());
	                	ListIterator<String> I = fragRef.get().listaFicheros.listIterator();
	    				
	                	while(I.hasNext()) {
	                		String fich = I.next();
	                		try {
								MyCard card = new MyCard(fragRef.get().getActivity());
								// Ids count up from 0 in sorted order; an exception while building
								// a card drops only that card through the inner catch, not the
								// whole listing.
								card.vo.id = counter++;
								card.vo.mainTitle = fich;
								
								//Update thumbnail according to kind of file
								if(fich.equals(fichPlantilla)) {
									card.vo.tipo=2;
		            				card.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
								} else if(fich.equals(fichActual)) {
									card.vo.tipo=1;
									card.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
								} else {
									card.vo.tipo=0;
		            				card.vo.resourceIdThumb = R.drawable.ic_file_dark;
								}
	
								// A plain tap goes straight to the download confirmation for this
								// card's name.
								card.setOnClickListener(new Card.OnCardClickListener() {
				                    @Override
				                    public void onClick(Card card, View view) {
				                    	//Descargar
				                    	fragRef.get().descargarFichero(((MyCard)card).vo.mainTitle);
				                    }
				                });
								

								// A long click opens the same popup menu as the contextual button
								// and returns true so the event is consumed.
								card.setOnLongClickListener(new Card.OnLongCardClickListener() {
				                    @Override
				                    public boolean onLongClick(Card card, View view) {
				                        Activity frag = (Activity) view.getContext();
				                        DropboxConfigFileFragment fragment = (DropboxConfigFileFragment) frag.getFragmentManager().findFragmentById(R.id.content_frame);
				                        if(fragment!=null) {
				                        	fragment.popupmenuCard = ((MyCard)card).vo;
				                        	fragment.popupmenu.show(view);
				                        }
				                    	return true;
				                    }
								});
								
								listaCards.add(card);
							} catch (Exception e) {
							}
	                	}
	    			}
	    		} catch (Exception e) {
					listaCards = null;
				}
	        	return listaCards;
	        }
	    	
	        /**
	         * Same lookup as the card listeners: finds the current fragment in R.id.content_frame,
	         * records the card's vo, or null when card is null, as popupmenuCard and shows the
	         * menu at target.
	         */
	        private void createPopupMenu(Card card, View target) {
                Activity frag = (Activity) target.getContext();
                DropboxConfigFileFragment fragment = (DropboxConfigFileFragment) frag.getFragmentManager().findFragmentById(R.id.content_frame);
                if(fragment!=null) {
                	if(card!=null)
                    	fragment.popupmenuCard = ((MyCard)card).vo;
                	else
                		fragment.popupmenuCard = null;
                	fragment.popupmenu.show(target);
                }
	        }

	    	
	        @Override
	        protected void onPostExecute(ArrayList<Card> resp) {
	        	try {
		        	// null means the listing failed, so the link error is shown and the activity
		        	// finishes; otherwise the cards replace the adapter contents and the UI is
		        	// unlocked.
		        	if(resp==null){
		        		fragRef.get().toastError(R.string.dropbox_link_ko);
		        		fragRef.get().getActivity().finish();
		        	} else {
		        		//Update UI
		        		fragRef.get().updateAdapter(resp);
		        		
		        		
		        		//Unlock UI
		        		fragRef.get().unLockUI();
		        	}
	    		} catch (Exception e) {
	    			// If the fragment or its activity is gone, closing the activity is still tried
	    			// and any further error is ignored.
	    			try {
	    				fragRef.get().getActivity().finish();
	    			} catch (Exception e2) {
	    			}
	    		}
	        }
	    }
		
	    
	    //*****************************************************************************************
	 	//* COMANDOS DEL MENU CONTEXTUAL
	 	//*****************************************************************************************
	    

		/**
		 * command to process "download to xscanpet" command
		 */
	    private void descargarFichero(String file) {
        	// Remembered because the dialog reports back only through onDialogDone; the file name
        	// is also formatted into the warning text.
        	this.pendingFileName = file;
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
    		String message = String.format(getResources().getString(R.string.dropbox_download_warning),file);
    		CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
    				R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_cloud_download,
    				getResources().getString(R.string.dropbox),
    				message,
    				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_download, R.anim.dialogbox_zoom_blink, null,
    				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null).show(ft, DIALOG_DOWNLOAD_DROPBOX);
        }
	    
	    private void descargarFicheroAction(String pendingFileName) {
        	// A null name means no file was recorded, so nothing is locked or started.
        	if(pendingFileName==null) return; //avoid crash
        	lockUI();
        	
	    	processCloudAsync(pendingFileName,null,DOWNLOAD_DROPBOX);
	    }
	    

		/**
		 * command to process "delete file" command
		 */
	    private void borrarFichero(String file) {
        	// Kept for onDialogDone, like the download command; the name fills both the title and
        	// the message format.
        	this.pendingFileName = file;
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
    		String message = String.format(getResources().getString(R.string.delete_file),file);
    		CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
    				R.drawable.dialogbox_shape_rect_material_orange, R.drawable.ic_action_warning,
    				String.format(getResources().getString(R.string.delete_file_title),file),
    				message,
    				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_delete, R.anim.dialogbox_zoom_blink, null,
    				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null).show(ft, DIALOG_DELETE_DROPBOX);
        }
	    
	    private void borrarFicheroAction(String pendingFileName) {
        	if(pendingFileName==null) return; //avoid crash
        	
        	lockUI();
	    	processCloudAsync(pendingFileName,null, DELETE_DROPBOX);
	    }

	    /**
		 * command to process "rename file" command
		 */
	    private void cambiarNombre(String file) {
	    	// Kept for onDialogDone, which receives the new name as the dialog's text; the edit
	    	// field starts empty.
	    	this.pendingFileName = file;
			String message = String.format(getResources().getString(R.string.rename_file), file);
			String title = getResources().getString(R.string.rename_file_title);
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomDialogMessageEdittext2Buttons.newInstance(R.id.content_frame,
					R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_border_color, title, message, "",
    				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null,
    				R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null).show(ft, DIALOG_RENAME_DROPBOX);
	    }
	    
	    private void cambiarNombreAction(String pendingFileName, String newName){
	    	// The UI is locked before the name is checked and unlocked again if it is rejected.
	    	lockUI();
	    	
	    	// Rejects null, blank or names that BasicStorage.isValidFileName refuses; for example
	    	// "  " trims to "" and is rejected, and the UI is unlocked again.
	    	if(newName==null || newName.trim().equals("") || !BasicStorage.isValidFileName(newName)) {
                toastError(R.string.error_invalid_filename);
                unLockUI();
            } else {
                // processCloudAsync only starts the task, so this catch covers failures in
                // starting it; rename errors from Dropbox come back as the task's message.
                try {
		    		//Perform dropbox actions
		    		processCloudAsync(pendingFileName, newName, RENAME_DROPBOX);
                } catch (Exception e) {
					toastError(R.string.error_rename_filename);
					unLockUI();
				}
            }
	    }
	    
	    
	    //*****************************************************************************************
	  	//* DIALOG: HELP
	  	//*****************************************************************************************
	  	
		@Override
		public void showHelp() {
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
	    	CustomDialogHelp.newInstance(R.id.content_frame,
	    			getResources().getString(R.string.help_pet),
	    			R.layout.clouddownload_help).show(ft, DIALOG_HELP);
		}


		/**
		 * Dispatches by actionId, not by pos; if popupmenuCard is null the first line throws and
		 * the error is only logged.
		 */
		private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
                @Override
                public void onItemClick(CardPopupMenu source, int pos, int actionId) {
                    try {
                    	String file = popupmenuCard.mainTitle;
                    	
                    	switch (actionId) {
						case ACTION_DOWNLOAD:
							descargarFichero(file);
							break;
						case ACTION_DELETE:
							borrarFichero(file);
							break;
						case ACTION_RENAME:
							cambiarNombre(file);
							break;
						default:
							break;
						}
                    	
                    	
                    } catch (Exception e) {
						e.printStackTrace();
					}
                }
            };
            

	  	
	  	/**
	  	 * Each branch acts only on a confirmed dialog, taking the file from pendingFileName set
	  	 * when the dialog opened; for rename the dialog text is the new name.
	  	 */
	  	@Override
		public void onDialogDone(String tag, boolean cancelled, CharSequence message)
	  	{  
	  		//Si es DIALOG_DELETE_DROPBOX execute delete command
	  		if(tag.equals(DIALOG_DELETE_DROPBOX))
	  			if(!cancelled)
	  				borrarFicheroAction(pendingFileName);
	  		
	  		//If I was called by DIALOG_RENAME_DROPBOX execute rename command
	  		if(tag.equals(DIALOG_RENAME_DROPBOX)){
	  			if(!cancelled)
	  				cambiarNombreAction(pendingFileName,message.toString());
	  		}
	  		
	  		//Si es DIALOG_DOWNLOAD_DROPBOX execute dwnload command
	  		if(tag.equals(DIALOG_DOWNLOAD_DROPBOX))
	  			if(!cancelled)
	  				descargarFicheroAction(pendingFileName);
	  	}

	  	/**
	  	 * Returns true if a client already exists or can be created now; every call also marks
	  	 * dropboxFirstActionDone, which makes the next onResume insist on a client.
	  	 */
	  	private boolean openDropboxConnection(){
	  		dropboxFirstActionDone = true;

	  		if(dropboxClient!=null) return true;

	  		dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
	  		
			if(dropboxClient==null){
				return false;
			}
			return true;
	  	}
	  	
	  	private void debugToast(String message) {
  			Toast mitoast = Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT);
    		mitoast.show();
	  	}
	  	


	/**************************************
	 * CLOUDASYNCTASK
	 */
		private void processCloudAsync(String fichero, String newName, int command){
			// Null file names are ignored; newName is null for download and delete, and the
			// command is sent as a string because all task parameters are Strings.
			if(fichero==null) return;
			
			// If no client can be created, no task starts and the UI stays locked by the caller.
			if(openDropboxConnection()){
				lockUI();
				
				// The application context is kept so resource strings can still be read for
				// messages.
				CloudAsyncTask task = new CloudAsyncTask(getActivity().getApplicationContext(), this);
				task.execute(fichero,newName,command+"");
    		}//fin dropboxConnection	
		}
		

		/**
		 * Runs one Dropbox action off the main thread and returns a message to toast, or null when
		 * there is nothing to show.
		 */
		static class CloudAsyncTask extends AsyncTask<String, Void, String> {
			Context appContext;
			WeakReference<DropboxConfigFileFragment> fragRef;
	        
	        CloudAsyncTask(Context appContext, DropboxConfigFileFragment frag) {
	        	this.appContext=appContext;
	        	this.fragRef = new WeakReference<DropboxConfigFileFragment>(frag);
	        }
	    	
	    	@Override
	        protected String doInBackground(String... params) {
	    		String resp = null;
	    		String fichero = params[0];
	    		String newName = params[1];
	    		// params hold the file, the new name and the command string; a delete, for
	    		// example, arrives as (name, null, "2").
	    		int command = new Integer(params[2]);
	    		
	    		// 1: download, 3: rename, 2: delete
	    		if(command==1){ 
					try {
			    		// The download result string is toasted as it is; an exception leaves resp
			    		// null, so nothing is shown.
			    		resp = DropboxHelperV2.downloadFileFromFolder(appContext ,fragRef.get().dropboxClient, fichero, "conf");
		    		} catch (Exception e) {
						e.printStackTrace();
					}
	    		}  else

	    		if(command==3){ 
					try {
			    		DropboxHelperV2.renameFile(fragRef.get().dropboxClient, "conf/"+fichero, "conf/"+newName, null);
		    		} catch (Exception e) {
	            		try {
	            			resp=String.format(appContext.getResources().getString(R.string.error_rename_filename),fichero);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
	    		} else

	    		if(command==2){ 
					try {
	            		// Delete returns a message both ways: the success text, or the error text
	            		// built in the catch.
	            		DropboxHelperV2.deleteFile(fragRef.get().dropboxClient, "conf/"+fichero, null);
	            		resp=String.format(appContext.getResources().getString(R.string.delete_file_ok),fichero);
		    		} catch (Exception e) {
	            		try {
	            			resp=String.format(appContext.getResources().getString(R.string.err_delete_file),fichero);
						} catch (Exception e2) {
							e2.printStackTrace();
						}
					}
	    		} 
	    		
	            return resp;
	        }
	    	
	        @Override
	        protected void onPostExecute(String resp) {
	        	try {
	            	// Reaching the activity here makes a missing fragment or activity throw before
	            	// the styled toast, so the catch falls back to a plain Toast on the
	            	// application context.
	            	fragRef.get().getActivity().getLayoutInflater();

		        	if(resp!=null) {
		        		ToastTools.showInfoToast(fragRef.get().getActivity(), resp);
		        	}
				} catch (Exception e) {
					if(resp!=null) {
						Toast mitoast = Toast.makeText(appContext, resp, Toast.LENGTH_SHORT);
						mitoast.show();
					}
				}
	        	
	        	
	        	try {
	        		// The menu target is cleared after every action, whatever its result.
	        		fragRef.get().popupmenuCard = null;
	        	} catch (Exception e) {
					e.printStackTrace();
				}
	        	
	        	try {
	            	// pendingFileName is kept when there is no message or the message is the
	            	// please-log-in text; any other message resets it, and it is also reset if
	            	// this check throws.
	            	if(resp!=null && !resp.equals(appContext.getResources().getString(R.string.cloud_please_log_before))) {
		        		//Reset pending file name
	                	fragRef.get().pendingFileName = null;
	            	}
	            } catch (Exception e) {
					try {
	            		fragRef.get().pendingFileName = null;
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				}

	        	//Refresh al files
	        	try {
					(new LoaderAsyncTask(fragRef.get().dropboxClient,fragRef.get())).execute();
				} catch (Exception e) {
					e.printStackTrace();
				}
	        }
	    }
}
