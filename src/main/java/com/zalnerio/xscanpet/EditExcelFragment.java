/*
 * Shows the rows of a spreadsheet file, named by the "file_to_send" argument, as a list of cards
 * and lets the user add, edit or delete rows. The list load, the single-row load and the row
 * delete each run in a headless worker fragment that onCreateView finds or creates by tag.
 * loadListOfItems, editarItem and borrarItem hide the UI with lockUI and start a worker. The
 * worker reports back through onPostExecute, which matches the worker tag and calls the matching
 * post-process method. The yaCalculado flag stops onResume from reloading a list it already
 * loaded, and AppConfig.lastListIndex and lastListPosition carry the scroll position across trips
 * to ItemFormFragment. Each card draws its visible columns from AppConfig.excelCols and can show
 * one photo or drawing found on external storage.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyItemCardVO;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.DeleteExcelItemAsync;
import com.zalnerio.xscanpet.asyncFragments.EditExcelAsync;
import com.zalnerio.xscanpet.asyncFragments.LoadExcelItemAsync;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.GPSTools;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

/**
 * Card list fragment that also takes dialog-done callbacks and worker-fragment results. The list
 * and progress containers, hideList and displayList come from CursorCardsListFragment.
 */
public class EditExcelFragment extends CursorCardsListFragment implements OnDialogDoneListener, 
	AsyncFragmentBase.AsyncFragmentCallbacks {
	
	/**
	 * Back-stack name used when ItemFormFragment replaces this fragment in content_frame, so going
	 * back returns to this list.
	 */
	public static final String FRAGMENT_TAG = "EditExcelFragment";

    CardListView mListView;
	/**
	 * Created empty in onCreateView and attached to mListView only in loadExcelPostProcess, once
	 * rows have arrived.
	 */
	CardArrayAdapter mAdapter; 

	/**
	 * Fichero excel a mostrar
	 */
	private String fileName;
    /**
     * Row the popup menu acts on. It is set by a long click or by the card's contextual button,
     * saved in onSaveInstanceState and restored in onActivityCreated, so a menu action after
     * recreation still targets the same row.
     */
    MyItemCardVO popupmenuCard;
    CardPopupMenu popupmenu;
    
    private final boolean debug= false;
    View root;
    
    /**
     * Action ids given to the popup menu items and matched in popupmenuListener.
     */
    private final int ACTION_DELETE = 1;
    private final int ACTION_EDIT = 2;
    
    private final String DIALOG_DELETE_RECORD = "DIALOG_DELETE_RECORD";
    private final String DIALOG_HELP = "DIALOG_HELP";
	private final String DIALOG_ADD_RECORD = "DIALOG_ADD_RECORD";

	/**
	 * Worker fragments, found or created by tag in onCreateView. Any of them may still be running
	 * after this fragment is recreated, which onResume checks.
	 */
	private EditExcelAsync loadListAsyncFragment;
	private LoadExcelItemAsync loadItemAsyncFragment;
	private DeleteExcelItemAsync deleteItemAsyncFragment;
	
	/**
	 * Tells the base list fragment which view to show or hide as the list. lockUI and unLockUI
	 * also toggle it directly.
	 */
	@Override
	public void setListContainer(View root) {
		mListContainer= root.findViewById(R.id.listContainer_editexcel_activity);
	}

	/**
	 * Same for the progress view. The back button, onBackPressed and showHelp ignore input while
	 * it is visible.
	 */
	@Override
	public void setProgressContainer(View root) {
		mProgressContainer= root.findViewById(R.id.progressContainer_editexcel_activity);
	}

	FloatingActionButton backButton;
	FloatingActionButton addButton;
	
	/**
	 * Listener de pulsación sobre el botón añadir ficha
	 */
	private final static View.OnClickListener addButtonListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The listener is static and holds no fragment reference, so it looks up the fragment
			// currently in content_frame through the clicked view's activity. If another fragment
			// is there, the cast throws and the catch below handles it.
			try {
				EditExcelFragment editor = (EditExcelFragment) ((Activity) v.getContext())
						.getFragmentManager().findFragmentById(R.id.content_frame);
				
				if (editor==null) return;

				// Para poder reposicionarnos al volver
				editor.yaCalculado= false;  // Forzar calcula posiciones
	    		// Points the saved position at the last card, so the list scrolls to the end on
	    		// return. The file index also adds the configured start row. For example, 10 cards
	    		// with start row "2" give lastListIndex 11 and lastListPosition 9.
	    		AppConfig.lastListIndex= editor.mListView.getAdapter().getCount() -1 +
	    				(new Integer(AppConfig.getFilaInicio(editor.getActivity()))).intValue(); 
	    		AppConfig.lastListPosition= editor.mListView.getAdapter().getCount() -1;
	    		// On an empty list the count minus one is -1, so both values are clamped to 0.
	    		if (AppConfig.lastListPosition<0) AppConfig.lastListPosition= 0;
	    		if (AppConfig.lastListIndex<0) AppConfig.lastListIndex= 0;
				
				Fragment fragment=null;
		    	Bundle args= null;
		    	// Argument set for the new-row form. It differs from editItemPostProcess, which
		    	// passes col_edit_mode 1, call_type 1 and an excel_pos instead of column_id.
		    	int col_edit_mode= 0;
		    	int excel_edit_mode= 1;
		    	int column_id = -1;
		    	
		    	String fileName= editor.fileName;
		    	
		    	fragment = new ItemFormFragment(); 
		    	args= new Bundle(); 
		    	args.putInt("col_edit_mode", col_edit_mode);
		    	args.putInt("excel_edit_mode", excel_edit_mode);
		    	args.putInt("column_id", column_id);
		    	args.putString("excel_file", fileName);
		    	args.putInt("call_type", 0);
		    			
		    	fragment.setArguments(args); 

		    	// Replaces this fragment in content_frame and records the step under FRAGMENT_TAG,
		    	// so back returns here.
		    	editor.getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG)
		         	.replace(R.id.content_frame, fragment).commit();
			} catch (Exception ex) {
				// On any failure the fragment is looked up again and closed. A second failure is
				// only printed.
				try {
					EditExcelFragment editor = (EditExcelFragment) ((Activity) v.getContext())
							.getFragmentManager().findFragmentById(R.id.content_frame);
					editor.finishThis();
				} catch (Exception ex1) {
					ex1.printStackTrace();
				}
			}
   
		}
	};

	
	/**
	 * Listener de pulsaciones sobre el botón atrás
	 */
	private final static View.OnClickListener backButtonListener= new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Uses the same lookup as the add button, because the listener is static.
			EditExcelFragment editor = (EditExcelFragment) ((Activity) v.getContext())
					.getFragmentManager().findFragmentById(R.id.content_frame);
			if (editor==null) return;
			
			// Validar progress container
			if (editor.mProgressContainer.getVisibility()==View.VISIBLE) return;

			// Clearing yaCalculado and the saved index means the next visit to this list loads
			// from the top.
			editor.yaCalculado= false;  // Forzar calcula posiciones
			AppConfig.lastListIndex= 0; 
			editor.finishThis();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The layout holds both the list container and the progress container, whose ids the two
		// setter overrides above name.
		View root = inflater.inflate(R.layout.editexcel_activity, container, false);
		
		super.onCreateView(root);
		
		// Leer parametro del fragmento anterior
		this.fileName= getArguments().getString("file_to_send");
    	
		// Ajustes iniciales
        mListView = (it.gmariotti.cardslib.library.view.CardListView) root.findViewById(R.id.lista_items);  
        // Starts empty. loadExcelPostProcess fills it and only then sets it on the list.
        mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());
        
        // Botones flotantes
        backButton= (FloatingActionButton) root.findViewById(R.id.back_button);
        // Both button listeners are static and resolve the fragment at click time.
        backButton.setOnClickListener(backButtonListener);
        
        addButton= (FloatingActionButton) root.findViewById(R.id.add_button);
        addButton.setOnClickListener(addButtonListener);
        // Entry animation for the add button. lockUI and unLockUI clear it before changing
        // visibility.
        Animation a= AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
        addButton.startAnimation(a);
		
        //  Fragmento con tarea asíncrona de carga lista de items
        FragmentManager fm= getFragmentManager();
          
        // Reuses a worker that already exists under this tag, for example one kept across
        // recreation, so a running task keeps reporting here. A new one is added only when none is
        // found. The "ID" argument carries the same string that onPostExecute compares against.
        loadListAsyncFragment= (EditExcelAsync) fm.findFragmentByTag("FRAGMENT_EditExcelAsync");
    	if (loadListAsyncFragment == null) {
    		loadListAsyncFragment = new EditExcelAsync();
    		Bundle pars= new Bundle();
    		pars.putString("ID", "FRAGMENT_EditExcelAsync");
    		loadListAsyncFragment.setArguments(pars);
            fm.beginTransaction().add(loadListAsyncFragment, 
            		"FRAGMENT_EditExcelAsync").commit();
    	}
    	
        // Single-row loader, reused or added the same way, tag "FRAGMENT_loadExcelItemAsync".
        loadItemAsyncFragment= (LoadExcelItemAsync) fm.findFragmentByTag("FRAGMENT_loadExcelItemAsync");
    	if (loadItemAsyncFragment == null) {
    		loadItemAsyncFragment = new LoadExcelItemAsync();
    		Bundle pars= new Bundle();
    		pars.putString("ID", "FRAGMENT_loadExcelItemAsync");
    		loadItemAsyncFragment.setArguments(pars);
            fm.beginTransaction().add(loadItemAsyncFragment, 
            		"FRAGMENT_loadExcelItemAsync").commit();
    	}

        // Row deleter, reused or added the same way, tag "FRAGMENT_deleteExcelItemAsync".
        deleteItemAsyncFragment= (DeleteExcelItemAsync) fm.findFragmentByTag("FRAGMENT_deleteExcelItemAsync");
    	if (deleteItemAsyncFragment == null) {
    		deleteItemAsyncFragment = new DeleteExcelItemAsync();
    		Bundle pars= new Bundle();
    		pars.putString("ID", "FRAGMENT_deleteExcelItemAsync");
    		deleteItemAsyncFragment.setArguments(pars);
            fm.beginTransaction().add(deleteItemAsyncFragment, 
            		"FRAGMENT_deleteExcelItemAsync").commit();
    	}
    	
    	/**
    	 *  Para permisos de localización en Android 6 y superior
    	 */
    	if (PermissionsHelper.isDynamicPermissionsActive())
    	{
    		// Location permission is requested only where runtime permissions apply and GPSTools
    		// reports that GPS is needed. The answer arrives in onRequestPermissionsResult.
    		if (GPSTools.gpsNeeded(getActivity().getApplication().getApplicationContext())) 
    			askPermissions();
    	}
	
		return root;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			// Serialization failures are printed and do not stop the save.
			outState.putSerializable("popupmenuCard", popupmenuCard);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	@Override
	public void onActivityCreated(Bundle savedState) {
		super.onActivityCreated(savedState);
		
        // Creación popup menu
		//
        popupmenu= new CardPopupMenu(getActivity(), 1);
        // The menu is built here, after the view exists. Card long clicks and the contextual
        // button call popupmenu.show, so it must exist before any card is touched. Item ids map to
        // ACTION_EDIT and ACTION_DELETE.
        CardPopupMenuItem menuitem= new CardPopupMenuItem(
        		ACTION_EDIT, getResources().getString(R.string.edit),
        		getResources().getDrawable(R.drawable.ic_border_color));
        popupmenu.addActionItem(menuitem)	;
        menuitem= new CardPopupMenuItem(
        		ACTION_DELETE, getResources().getString(R.string.delete), 
        		getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(menuitem)	;
        // Menu choices go to popupmenuListener, which acts on popupmenuCard.
        popupmenu.setOnActionItemClickListener(popupmenuListener);
        if (savedState!= null) {
        	// Restores the row the menu was opened for before recreation.
        	popupmenuCard= (MyItemCardVO) savedState.getSerializable("popupmenuCard");
        }
        
        // Incrementar el contador de Ads
        Ads.incTicks(getActivity());
	}
	
	/**
	 * Starts a full reload. The UI is hidden and the adapter emptied first, then the list worker
	 * reads the file. Its result comes back through onPostExecute under "FRAGMENT_EditExcelAsync"
	 * and ends in loadExcelPostProcess, which unlocks the UI.
	 */
	public void loadListOfItems() {
		lockUI();
	    
		this.mAdapter.clear();
	    
	    if (loadListAsyncFragment != null) {
		   	loadListAsyncFragment.loadExcelList(this.fileName, this.getActivity());
	    }
		
	}
	
	@Override
	public void onDestroy() {
		// Drops references to the menu, the adapter and views so they are not held after
		// destruction.
		popupmenu= null;
		popupmenuCard= null;
        mAdapter= null;
        mListView= null;
		mListContainer= null;

		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// GPS starts only when it is needed and fine-location permission is already granted.
		// Otherwise onRequestPermissionsResult starts it after a grant.
		if (GPSTools.gpsNeeded(getActivity().getBaseContext()))
			if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity()))
				GPSTools.gpsInit(this.getActivity().getApplication().getApplicationContext());
	}

	@Override
	public void onStop() {
		try {
			// Any exception from dismissing the menu is ignored.
			popupmenu.dismiss();
		} catch (Exception ex) {
			
		}
		
		// GPS is stopped whenever fine-location permission is granted, matching the start in
		// onStart.
		if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity())
				)
			GPSTools.gpsEnd();
		
		super.onStop();
	}

	/**
	 * para no recalcular si ya se ha posicionado
	 */
	boolean yaCalculado= false;
	
	@Override
	public void onResume() {

		super.onResume();
		
        /**
         * Verificar que se han establecido en el arranque las columnas válidas
         * para todas las fichas
         */
        if (AppConfig.excelCols == null) {
            if (AppConfig.excelCols == null) {
                // Cargar desde la BD las columnas de las fichas
                AppConfig.createExcelCols(getActivity().getApplicationContext());
            }

            // Cards cannot render without excelCols, so the columns are loaded from the database
            // and the activity is finished.
            this.yaCalculado = false;
            this.getActivity().finish();
        }
		
		// Tal vez estábamos en pantalla de ayuda y necesitemos el 
		// título y el icono de actionbar que le corresponden
		//
		try {
			 ((NavigationDrawerBaseActivity) getActivity()).
		    	setTitle(String.format(getResources().getString(R.string.editexcel_title),
		    			this.fileName));
		    ((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(
				 4, true);
	        // Sets the title from the file name, checks drawer entry 4 and sets the action-bar
	        // icon. Any failure here, such as a host activity that is not a
	        // NavigationDrawerBaseActivity, is printed and ignored.
	        getActivity().getActionBar().setIcon(R.drawable.ic_cellphone_android);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Comprobar SD
		if ( (!ExternalStoragePublicData.isExternalStorageAvailable()) ||
			 ExternalStoragePublicData.isExternalStorageReadOnly() ) {
	        // Without readable, writable external storage the file cannot be used, so an error is
	        // shown and the activity finishes.
	        toastError(R.string.err_no_directory);
			
			getActivity().finish();
		}
		
		// Chequear el fragmento no esté trabajando
		// En caso de estar trabajando OCULTAR el mainContainer
		//
        boolean executing= false;
        // The workers are checked in order: row load, delete, then list load. The first one
        // running keeps the UI locked and skips the rest. Its result will arrive later in
        // onPostExecute.
        if ( (loadItemAsyncFragment!= null) && (loadItemAsyncFragment.getIsRunning())) {
        	lockUI();
        	executing= true;
        }
        if (!executing)
	        if ( (deleteItemAsyncFragment!= null) && (deleteItemAsyncFragment.getIsRunning())) {
	        	lockUI();
	        	executing= true;
	        }
	        
        if (!executing)
			if ( (loadListAsyncFragment!= null) && (loadListAsyncFragment.getIsRunning())) {
				lockUI();
				executing= true;
			}
		
		// With no worker running, the list loads only when yaCalculado is false. For example,
		// returning from the edit form reloads the list because editarItem cleared the flag, while
		// a plain resume does not.
		if (!executing) {
			if (!yaCalculado) {
		        this.loadListOfItems();
		        this.yaCalculado= true;
			}
		}
	}

	/**
	 * Error exit used after a failed load. It clears yaCalculado so a later visit reloads.
	 */
	private final void finishByError() {
		try {
			this.yaCalculado= false;
			getActivity().finish();		
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private final void finishThis() {
		try {
			this.yaCalculado= false;

            // With an empty back stack this fragment is the first screen, so the activity
            // finishes. Otherwise the last transaction is popped and whatever is in content_frame
            // is removed.
            if  (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
                getActivity().finish();
            }
            else {
                getActivity().getFragmentManager().popBackStack();
                this.removeCurrentFragment();
            }
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
    /**
     * Borrar fragment en curso
     */
    public void removeCurrentFragment() {
    	// Removes whatever fragment is in content_frame, not necessarily this one, in a single
    	// committed transaction. A null fragment results in an empty commit.
    	this.yaCalculado= false;
    	FragmentTransaction trans= getFragmentManager().beginTransaction();
    	Fragment currentFrag= getFragmentManager().findFragmentById(R.id.content_frame);
		if (currentFrag!=null)
			currentFrag.getClass().getSimpleName();
		
    	if (currentFrag!=null) trans.remove(currentFrag);
    	trans.commit();
    }

	private void lockUI() {
		try {
			// Each view change sits in one try, so a missing view stops the rest of this block but
			// still lets the keyboard be hidden below.
			addButton.clearAnimation();
			addButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			
			// Base-class call that hides the list while a worker runs.
			this.hideList(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// Ocultar teclado
		try {
			// Closes the soft keyboard using this fragment's window token. If the view is gone,
			// the exception is printed.
			InputMethodManager imm = (InputMethodManager)getActivity().
					getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);

			imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	private void unLockUI() {
		try {
			// Reverses lockUI: the list is shown and the buttons made visible again.
			this.displayList();
			
			addButton.clearAnimation();
			addButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
		} catch (Exception ex) {
			ex.printStackTrace();
		}		
	}
	
	/**
	 * Toast de error personalizada
	 * @param resourceId
	 */
	private void toastError(int resourceId) {
		// Error toast from a string resource, through ToastTools.
		ToastTools.showErrorToast(this.getActivity(), resourceId);
    }
    
	/**
	 * Toast de error personalizada
	 * @param message
	 */
	private void toastError(String message) {
		ToastTools.showErrorToast(this.getActivity(), message);
    }

	/**
	 * Toast de OK
	 * @param resourceId
	 */
	private void toastOK(int resourceId) {
		// Long styled toast with the accept icon, built from a string resource or, in the overload
		// below, from text.
		ToastTools.showStyledToast(this.getActivity(), 
				resourceId, Toast.LENGTH_LONG, 
				R.drawable.ic_action_accept, 1, true);
    }
    
	/**
	 * Toast de OK
	 * @param message
	 */
	private void toastOK(String message) {
		ToastTools.showStyledToast(this.getActivity(), 
				message, Toast.LENGTH_LONG, 
				R.drawable.ic_action_accept, 1, true);
    }

	/**
	 * Called by onPostExecute with the rows read by the list worker. Each row becomes one card in
	 * order, the list is shown and unlocked, and the scroll position saved in AppConfig is
	 * restored.
	 */
	public void loadExcelPostProcess(String fileName, ArrayList<Vector> data) {
		// The result can arrive after the fragment has detached. There is then no activity for
		// toasts or cards, so it stops here.
		if (getActivity() == null) return;

		try {
            // A null list means the file could not be read, so an error toast is shown and the
            // activity finishes.
            if (data != null) {
                this.mAdapter.clear();

                List<Card> cards = new ArrayList<Card>();

                int posInCardList = 0;
                // posInCardList numbers the cards 0, 1, 2… in the order the rows arrived. It
                // drives the zebra colour and the footer position.
                for (ListIterator<Vector> itemObject = data.listIterator(); itemObject.hasNext(); ) {
                    Vector elem = itemObject.next();

                    Card card;
                    card = createCardFromExcelData(posInCardList, elem);

                    cards.add(posInCardList, card);
                    posInCardList++;
                }

                // Add Cards to the array adapter
                this.mAdapter.addAll(cards);
                if (mListView != null) {
                    mListView.setAdapter(this.mAdapter);
                }
            } else {
                toastError(R.string.error_no_open2);
                finishByError();
            }
        } catch (OutOfMemoryError e) {
            toastError(R.string.outofmemory);
            e.printStackTrace();

            finishByError();
        } catch (Exception ex) {
            toastError(R.string.error_no_open2);
            ex.printStackTrace();

            finishByError();
        }

		// The list is shown and unlocked on every path, including after finishByError.
		this.displayList();
    	this.unLockUI();

        // Restores the saved position only when there are cards, and only when it is not 0.
        if (this.mAdapter.getCount() != 0) {
			try {
				int index = AppConfig.lastListPosition;
				if (index < 0) index = 0;
				if (index != 0) {
                    // The saved position is used if at least one card lies below it; otherwise the
                    // last card is selected. For example, position 9 with 20 cards selects 9, and
                    // position 9 with 10 cards selects index 9 as the last card. The 45 is the
                    // offset from the top passed to setSelectionFromTop.
                    if (mListView.getAdapter().getCount() > index + 1)
                        mListView.setSelectionFromTop(index, 45);
                    else if (mListView.getAdapter().getCount() - 1 >= 0)
                        mListView.setSelectionFromTop(
                                mListView.getAdapter().getCount() - 1, 45);
                }
			} catch (OutOfMemoryError e) {
				// Running out of memory while positioning also ends the screen.
				Toast.makeText(this.getActivity(), 
						"ERROR: TOO BIG FILE! UNABLE TO LOAD", Toast.LENGTH_LONG).show();
				this.finishByError();
            } catch (Exception ex) {
                System.out.println("ERROR en smoothScrollToPosition");
                ex.printStackTrace();

                this.finishByError();
            }
		}
	}

    /**
     * Crear una card (usando la clase MyEditExcelCard) a partir de una fila de datos
     * @param posInCardList
     * @param fields
     * @return
     * @throws Exception
     */
    @SuppressWarnings("deprecation")
	public Card createCardFromExcelData(int posInCardList, Vector fields)
            throws Exception {
        // The row vector's first element is the row's position in the file, as text. The remaining
        // elements are the visible column values read in setupInnerViewElements. The card keeps
        // the whole vector and no photo until rendering picks one.
        MyItemCardVO rawData;

        rawData = new MyItemCardVO();

        int count = 0;
        // A non-numeric first element makes new Integer throw NumberFormatException. The exception
        // propagates to loadExcelPostProcess, which shows an error and finishes.
        rawData.posInFile= (new Integer((String) fields.get(count++))).intValue();
        rawData.posInCardList= posInCardList;
        rawData.photo= null;
        rawData.fieldsVector= fields;

        final MyEditExcelCard card = new MyEditExcelCard(getActivity(), this.fileName, this.mAdapter);
        // The card id is the file position as text.
        card.setId(rawData.posInFile+"");
        card.vo= rawData;

        // A tap opens the row for editing through the same path as the Edit menu item.
        card.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                MyItemCardVO vo= ((MyEditExcelCard) card).vo;
                editarItem(vo);
            }
        });

        /**
         * Previamente se define el popupmenu en this.onActivityCreated
         */
        card.setOnLongClickListener(new Card.OnLongCardClickListener() {
            @Override
            public boolean onLongClick(Card card, View view) {
                // A long click records this row for the popup menu and shows the menu at the card.
                popupmenuCard= ((MyEditExcelCard) card).vo;

                popupmenu.show(view);

                return true;
            }
        });

        return card;
    }

    /**
     * Clase card personalizada, enriquecida con datos.
     * Los parámetros son los enviados desde el fragmento
     */
    @SuppressWarnings("deprecation")
    public static class MyEditExcelCard extends Card {
    	/**
    	 * Weak references do not keep the context or adapter alive after the screen goes away.
    	 * Every use checks for null and gives up quietly.
    	 */
    	WeakReference<Context> ctxRef;    	
    	WeakReference<CardArrayAdapter> adapterRef;
        public MyItemCardVO vo;
        String fileName;
        
        public MyEditExcelCard(Context context, String fileName, CardArrayAdapter adapter) {
            super(context,  R.layout.card_scanpet_item_inner_layout);
            
            ctxRef= new WeakReference<Context>(context);
            adapterRef= new WeakReference<CardArrayAdapter>(adapter);

            // Placeholder. createCardFromExcelData replaces it with the row's data.
            this.vo= new MyItemCardVO();
            this.fileName= fileName;
        }


        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
        	if (ctxRef == null) return;
        	
        	Context context= ctxRef.get();
        	if (context==null) return;
        	
        	int fieldCount= 0;
        	LinkedList<String> lineas= new LinkedList<String>();
        	
        	String saveQuality= AppConfig.getSavePhotoQuality(view.getContext());

        	boolean hasFoto= false;
            boolean isDraw= false;
           	// fieldCount advances only for visible columns, and the value read is fieldCount+1
           	// because element 0 holds the file position. For example, with visible columns A and C
           	// and hidden B, A reads element 1 and C reads element 2.
           	for (int colIndex= 0; colIndex < AppConfig.excelCols.size(); colIndex++) {
        		ColumnVO col= AppConfig.excelCols.get(colIndex);
        		
    			if (col.getVisible()== null) continue;
    			if (!col.getVisible()) continue;
    			
   				// Only the first photo or drawing column is considered as the image. Once hasFoto
   				// is set, later photo or drawing columns become text lines.
   				if (	((col.getData_type().equals(
   							context.getResources().getString(R.string.db_type_photo))
		             	 ) ||
						 (col.getData_type().equals(
								 context.getResources().getString(R.string.db_type_draw))
		                 )) && !hasFoto
		           		 ) {
					this.vo.photo= (String) this.vo.fieldsVector.get(fieldCount+1);
					if (this.vo.photo != null) {
                        // A blank file name counts as no image.
                        if (this.vo.photo.trim().equals("")) this.vo.photo= null;
                    }
                    if (col.getData_type().equals(
                            context.getResources().getString(R.string.db_type_draw)
                            )
                            ) {
                        // A drawing column is always treated as the image.
                        hasFoto= true;
                        isDraw= true;
                    }
					else if ("HIGH".equals(saveQuality)) {
						// With "HIGH" quality a photo is shown as a text line. hasFoto stays
						// false, so a later photo or drawing column can still supply the image.
						this.vo.photo= null;  // Para que no entre luego en la carga de la foto
						lineas.add(col.getName_column() + "  " +
								   (String) this.vo.fieldsVector.get(fieldCount+1)
								   );
                    } else {
                        // Other quality settings keep the photo name as the image.
                        hasFoto= true;
                    }
    				} else
    			       lineas.add(col.getName_column() + "  " +
    			    	   		  (String) this.vo.fieldsVector.get(fieldCount+1)
    			    	   		  );
           		fieldCount++;
        	}
            
            LinearLayout layoutContainer = (LinearLayout) parent.findViewById(R.id.card_layout_container);
        	LinearLayout layout = (LinearLayout) parent.findViewById(R.id.photo_lines_container);
            TextView footLine = (TextView) parent.findViewById(R.id.foot_line);
            ImageView imageView = (ImageView) parent.findViewById(R.id.item_photo);
            
            // Clears lines from any earlier setup of this view so they do not pile up.
            layout.removeAllViews();
            
            // Set zebra text style
            if (this.vo.posInCardList % 2 == 0)
            	layoutContainer.setBackgroundColor(
            			context.getResources().getColor(R.color.excel_carg_bg_zebra_1));
            else
            	layoutContainer.setBackgroundColor(
            			context.getResources().getColor(R.color.excel_carg_bg_zebra_2));
                    	
            // Set a photo if is
            if (this.vo.photo == null) {
            	imageView.setVisibility(View.GONE);
            	
            	if (imageView != null) 
					imageView.setImageDrawable(null);
            } else {
            	if (imageView != null) {
	        		try {
	        	        File f= null;
	                    // Images live in a folder named after the spreadsheet file, under scanpet
	                    // on external storage.
	                    String folderPhotos= "scanpet/PHOTOS_" + this.fileName;
	        	        if (isDraw)
	        	        {
                            // A drawing is looked up by its exact name. If it is missing and
                            // searching the template is enabled, the template file's image folder
                            // is tried. If it is still missing there, f becomes null and the image
                            // is hidden.
                            f = ExternalStoragePublicData.getFile(
		        	        		folderPhotos,
		        	        		this.vo.photo + ""
		        	        );
                            if (f!= null) {
                                if (!f.exists()) {
            		                if (AppConfig.getSearchPhotoInTemplate(view.getContext())) {
                                        folderPhotos= "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(view.getContext());
                                        f= ExternalStoragePublicData.getFile(
                                                folderPhotos,
                                                this.vo.photo + ""
                                        );
                                        if (f != null && !f.exists()) {
                                            f = null;
                                        }
                                    }
                                }
                            }
                        }
	        	        else
	        	        {
                            // Prefix used below when the template folder is searched. "LOW"
                            // quality sets it to empty.
                            String headerPhoto = "thumb_";

                            if ("HIGH".equals(saveQuality)) {
                                // En HIGH la foto ya se ha añadido como línea de texto
                            }
                            // "LOW" prefers the thumbnail. A name already starting with "thumb_"
                            // is used as is; any other name is prefixed. If the prefixed file is
                            // missing, the full-size name is tried.
                            if ("LOW".equals(saveQuality)) {
                                // Siempre intenta cargar un thumbnail
                                if (this.vo.photo.startsWith("thumb_"))
                                    f = ExternalStoragePublicData.getFile(
                                            folderPhotos,
                                            this.vo.photo + ""
                                    );
                                else
                                    f = ExternalStoragePublicData.getFile(
                                            folderPhotos,
                                            "thumb_" + this.vo.photo + ""
                                    );
                                if (f != null) {
                                    if (!f.exists()) {
                                        if (!this.vo.photo.startsWith("thumb_")) {
                                            // Si no encuentra thumb, intenta carga foto real
                                            f = ExternalStoragePublicData.getFile(
                                                    folderPhotos,
                                                    this.vo.photo + ""
                                            );
                                        }
                                    }
                                }
                                headerPhoto = "";
                            }
                            // "LOWHIGH" always tries "thumb_" plus the name, so "thumb_a.jpg"
                            // becomes "thumb_thumb_a.jpg". If that is missing and the name already
                            // starts with "thumb_", the name is used as is. Any other quality
                            // leaves f null and the image hidden.
                            if ("LOWHIGH".equals(saveQuality)) {
                                // Carga el thumbnail; si no existe y el nombre ya lleva thumb_,
                                // usa el nombre tal cual
                                f = ExternalStoragePublicData.getFile(
                                        folderPhotos,
                                        "thumb_" + this.vo.photo + ""
                                );
                                if (f != null) {
                                    if (!f.exists()) {
                                        if (this.vo.photo.startsWith("thumb_")) {
                                            f = ExternalStoragePublicData.getFile(
                                                    folderPhotos,
                                                    this.vo.photo + ""
                                            );
                                        }
                                    }
                                }
                            }

                            // Template fallback for a file still missing. It looks for prefix plus
                            // name in the template folder; only a "thumb_" name then retries as
                            // is, and anything else not found ends as null. For example, "LOWHIGH"
                            // with "img.jpg" tries thumb_img.jpg in the file's folder, then
                            // thumb_img.jpg in the template folder, then hides the image.
                            if (f!= null) {
                                if (!f.exists()) {
                                    if (AppConfig.getSearchPhotoInTemplate(view.getContext())) {
                                        // Buscar en la carpeta de fotos de la plantilla
                                        folderPhotos = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(view.getContext());
                                        f = ExternalStoragePublicData.getFile(
                                                folderPhotos,
                                                headerPhoto + this.vo.photo + ""
                                        );
                                        if (f != null && !f.exists()) {
                                            if ( !(headerPhoto.equals("")) ) {
                                                if (this.vo.photo.startsWith("thumb_")) {
                                                    // Si no encuentra el thumb, puede haber llegado aquí
                                                    // el nombre original, y tener guardado en plantilla el thumb
                                                    f = ExternalStoragePublicData.getFile(
                                                            folderPhotos,
                                                            this.vo.photo
                                                    );
                                                    if (f != null && !f.exists())
                                                        f = null;
                                                }
                                                else
                                                    f = null;
                                            }
                                            else
                                                f = null;
                                        }
                                    }
                                }
						    }

                        }
	        	        
	        	        // Hides the image unless a file was found. BitmapFactory.decodeFile
	        	        // returns null for an unreadable image, and the resulting exception is
	        	        // caught below.
	        	        if ( (f== null) || (!f.exists()) ) {
	        		        imageView.setVisibility(View.GONE);
	        	        } else {
	        		        imageView.setVisibility(View.VISIBLE);
	        		        Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

	                        // Rotar la imagen según la orientación EXIF
	            			ExifInterface exif= new ExifInterface(ExternalStoragePublicData.getFileName(
	                					folderPhotos,
	                					this.vo.photo
	                					));
                			// Orientation is read from EXIF data using the stored name in the
                			// folder last searched. An undefined orientation counts as normal.
                			int rotate = exif.getAttributeInt(
                					ExifInterface.TAG_ORIENTATION,
                					ExifInterface.ORIENTATION_NORMAL);
                			
                			if (rotate == ExifInterface.ORIENTATION_UNDEFINED) 
                				rotate= ExifInterface.ORIENTATION_NORMAL;
                			 
                			// Only the 90°, 180° and 270° orientation codes rotate the bitmap.
                			// Every other code, including mirrored ones, leaves it unrotated.
                			int rotationAngle = 0;
                			if (rotate == ExifInterface.ORIENTATION_ROTATE_90) rotationAngle = 90;
                			if (rotate == ExifInterface.ORIENTATION_ROTATE_180) rotationAngle = 180;
                			if (rotate == ExifInterface.ORIENTATION_ROTATE_270) rotationAngle = 270;
                			
		        	        if (rotationAngle != 0) {
		        	        	Matrix matrix = new Matrix();
		                	    matrix.postRotate(rotationAngle);
		        	        	bitmap= Bitmap.createBitmap(bitmap, 0, 0,
		        	        			bitmap.getWidth(), bitmap.getHeight(), 
		        	        			matrix, true);
		        	        }
	        		        
	        		        imageView.setImageBitmap(bitmap);
	        		        
	        		        // Ajustar la altura del image view a la proporción de la imagen
	        		        try {
	        		        	LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) imageView.getLayoutParams();
		        		        // Height is scaled so the image keeps its aspect ratio at the
		        		        // configured width. For example, an 800×600 bitmap with a
		        		        // 300-pixel width dimension gets a height of 600×300/800 = 225.
		        		        llp.height= (int) ((bitmap.getHeight() * context.getResources().getDimension(
		        		         				R.dimen.editexcel_image_width))
		        					     / bitmap.getWidth());
		        		        imageView.setLayoutParams(llp);
	        		        } catch (Resources.NotFoundException e) {
	        		        	e.printStackTrace();
	        		        }
	        	        }
	        		} catch (Exception ex) {
	                    // Any failure while finding, decoding or rotating the image hides the
	                    // image, and the card still shows its text lines.
	                    imageView.setImageDrawable(null);
                        imageView.setVisibility(View.GONE);
	        		}
	        	}
	        	
            }

            // Lines are coloured by their order in the card, not by column. See
            // getTextColorFromPos.
            ListIterator<String> it = lineas.listIterator();
            int linea = 0;
            while (it.hasNext()) {
                TextView tv = new TextView(context);
                tv.setText(it.next());
                tv.setTextColor(getTextColorFromPos(linea));
                layout.addView(tv);
                linea++;
            }

            String positionTxt;
            // The total shown is the adapter's current card count, or "*" if the adapter has been
            // collected. For example, file position 4, list position 0 and 12 cards give "… 5   -
            // … 1 / 12".
            CardArrayAdapter adapter= this.adapterRef.get();
            if (adapter==null) positionTxt="*";
            else positionTxt= "" + adapter.getCount();

            footLine.setText(context.getResources().getString(R.string.pos_in_file) + " " +
                    (this.vo.posInFile+1) +
                    "   -   " +
                    context.getResources().getString(R.string.pos_in_list) + " " +
                    (this.vo.posInCardList+1) +
                    " / " +
                    positionTxt
            );

            // The contextual button does what a long click does. It finds the fragment through the
            // activity, because this static card class has no fragment reference.
            final ImageView contextualButton = (ImageView) parent.findViewById(R.id.contextual_button);
            
            // Listener of contextual button
            contextualButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    EditExcelFragment editor = (EditExcelFragment)
                            ((Activity) v.getContext())
                                    .getFragmentManager().findFragmentById(R.id.content_frame);
                    if (editor == null) return;

                    // Set card
                    editor.popupmenuCard = vo;

                    /**
                     * Previamente se define el popupmenu en this.onActivityCreated
                     */
                    editor.popupmenu.show(v);

                }
            });
        }
        
		/**
		 * Colores lineas
		 * @param linea
		 * @return
		 */
		public int getTextColorFromPos(int linea) {
        	if (ctxRef == null) return 0;
        	
        	Context context= ctxRef.get();
        	if (context==null) return 0;

        	int color;
			switch (linea) {
			case 0:
				color= context.getResources().getColor(R.color.excel_line0);
				break;
			case 1:
				color= context.getResources().getColor(R.color.excel_line1);
				break;
			case 2:
				color= context.getResources().getColor(R.color.excel_line2);
				break;
			case 3:
				color= context.getResources().getColor(R.color.excel_line3);
				break;
			case 4:
				color= context.getResources().getColor(R.color.excel_line4);
				break;
			case 5:
				color= context.getResources().getColor(R.color.excel_line5);
				break;
			case 6:
				color= context.getResources().getColor(R.color.excel_line6);
				break;
			default:
				color= context.getResources().getColor(R.color.excel_line_resto);
				break;
			}
			
			return color;
		}
		
    }
    
	@Override
	public boolean onBackPressed() {
		// Si está en proceso de lectura, desactivar acciones 
		//
        if (mProgressContainer == null) return true;
        // While the progress container is visible, it returns false and does nothing else.
        if (mProgressContainer.getVisibility()==View.VISIBLE) return false;

		// Resets so the next visit loads from the top, then removes the fragment in content_frame.
		yaCalculado= false;
		AppConfig.lastListIndex= 0; 
		this.removeCurrentFragment();
        
        return true;
	}

	/**
	 * Applies the chosen menu item to popupmenuCard, the row saved when the menu was opened.
	 * Exceptions are printed only.
	 */
	private CardPopupMenu.OnActionItemClickListener popupmenuListener= new CardPopupMenu.OnActionItemClickListener() {
		
		@Override
		public void onItemClick(CardPopupMenu source, final int pos,
				int actionId) {
			try {
				switch (actionId) {
				case ACTION_DELETE:
					borrarItem(popupmenuCard);
					break;
				case ACTION_EDIT:
					editarItem(popupmenuCard);
					break;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Checks the file name and storage, hides the UI and starts the single-row load. The result
	 * comes back through onPostExecute to editItemPostProcess, which opens the form.
	 */
	private void editarItem(MyItemCardVO vo) {

		// Comprobar fichero es válido y no hay errores en 
		// permisos de SD, etc...
		//
		if ( (this.fileName==null) || 
			 ((this.fileName.trim()).equals("")) ||
			 (!BasicStorage.isValidFileName(this.fileName)) ){
			toastError(R.string.error_invalid_filename);
			return;
		} 
		  
		if ( (!ExternalStoragePublicData.isExternalStorageAvailable()) 
				|| 
			 (ExternalStoragePublicData.isExternalStorageReadOnly() ) ) {			
			toastError(R.string.error_SDnotpresent);
			return;
		}
		
		// Mostrar loading
		this.lockUI();
		
		// Makes onResume reload the list when the user returns from the form.
		this.yaCalculado= false;

	    loadItemAsyncFragment.loadExcelItem(this.fileName, vo);
	}
	
	/**
	 * Same checks as editarItem, then starts the delete. yaCalculado is left alone, because
	 * deleteItemPostProcess reloads the list right away.
	 */
	private void borrarItem(MyItemCardVO vo) {
		
		// Comprobar fichero es válido y no hay errores en 
		// permisos de SD, etc...
		//
		if ( (this.fileName==null) || 
			 ((this.fileName.trim()).equals("")) ||
			 (!BasicStorage.isValidFileName(this.fileName)) ) {
			toastError(R.string.error_invalid_filename);
			return;
		} 
		  
		if ( (!ExternalStoragePublicData.isExternalStorageAvailable()) 
				|| 
			 (ExternalStoragePublicData.isExternalStorageReadOnly() ) ) {			
			toastError(R.string.error_SDnotpresent);
			return;
		}
		
		// Mostrar loading
		this.lockUI();
		
		this.deleteItemAsyncFragment.deleteExcelItem( this.fileName, vo);
	}

    /**
     * Dialog results are not used by this fragment.
     */
    @Override
    public void onDialogDone(String tag, boolean cancelled,
                             CharSequence message) {
    }


	/**
	 * Routes a worker result by tag. A result of -1 shows that worker's error and unlocks the UI.
	 * A null or 0 result reads the worker's payload from pars and calls the matching post-process
	 * method.
	 */
	@Override
	public void onPostExecute(String fragmentTag, Integer result, Bundle pars) {

		if 	(fragmentTag != null) {
            if	(fragmentTag.equals("FRAGMENT_EditExcelAsync")) {
            	 if ((result != null) && (result.intValue() != 0)) {
                     final int resourceError= R.string.error_no_open2;

                     // Resultado causado por algún error
                     if (result.intValue() == -1) {
                         toastError(resourceError);

                    	 this.unLockUI();
                    	 return;
                     }
               
                 } else {
                     @SuppressWarnings("unchecked")
                     ArrayList<Vector> data= (ArrayList<Vector>) pars.getSerializable("PAR_LIST");
                     
                     // The rows arrive under "PAR_LIST" and the file name under "PAR_FILENAME".
                     this.loadExcelPostProcess(pars.getString("PAR_FILENAME"), data);
                 }

            }
            
            if	(fragmentTag.equals("FRAGMENT_loadExcelItemAsync"))
            {
            	if ((result != null) && (result.intValue() != 0)) {
                    final int resourceError= R.string.error_SDnotpresent;

                    // Resultado causado por algún error
                    if (result.intValue() == -1) {
                        toastError(resourceError);

                        this.unLockUI();
                        return;
                    }

                } else {
                    // The loaded row comes back under "PAR_ITEMVO".
                    MyItemCardVO itemVO= (MyItemCardVO) pars.getSerializable("PAR_ITEMVO");
                    
                    this.editItemPostProcess(pars.getString("PAR_FILENAME"), 
           	  		   	   itemVO);
                }
            }
            
            if  (fragmentTag.equals("FRAGMENT_deleteExcelItemAsync"))
            {
            	if ((result != null) && (result.intValue() != 0)) {
            		final int resourceError= R.string.error_nosave_output;

                    // Resultado causado por algún error
                    if (result.intValue() == -1) {
                        toastError(resourceError);

                        this.unLockUI();
                        return;
                    }
                 
                } else {
                    // The deleted row comes back under "PAR_ITEMVO". Only the reload uses this
                    // result.
                    MyItemCardVO itemVO= (MyItemCardVO) pars.getSerializable("PAR_ITEMVO");
                    
                    this.deleteItemPostProcess(pars.getString("PAR_FILENAME"), 
           	  		   	   itemVO);
                }
            }
        }
	}

	private void deleteItemPostProcess(String fileName, MyItemCardVO itemVO) {
		 // Recargar lista
		this.loadListOfItems();
	}
	
	/** 
	 * Recoge la salida del fragment de tarea hilo para cargar datos de un item
	 */
	private void editItemPostProcess(String fileName, MyItemCardVO itemVO) {
    	// Opens ItemFormFragment for the loaded row and pushes it on the back stack under
    	// FRAGMENT_TAG. On return, onResume reloads the list because editarItem cleared
    	// yaCalculado.
    	Fragment fragment=null;
    	Bundle args= null;
    	int col_edit_mode= 1;
    	int excel_edit_mode= 1;
    	
		// Guardar la última fila accedida
		AppConfig.lastListIndex= itemVO.posInFile; 
		// Saves the row's file and list positions so loadExcelPostProcess can scroll back to this
		// card.
		AppConfig.lastListPosition= itemVO.posInCardList;
		
    	fragment = new ItemFormFragment(); 
    	args= new Bundle(); 
    	args.putInt("col_edit_mode", col_edit_mode);
    	args.putInt("excel_edit_mode", excel_edit_mode);
    	// The form gets the file position plus one. For example, posInFile 4 is passed as 5.
    	args.putInt("excel_pos", itemVO.posInFile+1);
    	args.putString("excel_file", fileName);
    	args.putInt("call_type", 1);  // Edicion
    			
    	fragment.setArguments(args); 

    	// A failed commit, for example after state was saved, is printed and the UI stays as it
    	// is.
    	try {
			this.getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG)
				 .replace(R.id.content_frame, fragment).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	@Override
	public void showHelp() {
        // - Validar progress container
        if (mProgressContainer.getVisibility()==View.VISIBLE) return;
		
		// Mostrar ayuda
		//
		android.app.FragmentTransaction trans= getFragmentManager().beginTransaction();
		// Help is a dialog shown through a fragment transaction under DIALOG_HELP. It is skipped
		// while the progress container is visible.
		CustomDialogHelp cdlg= CustomDialogHelp.newInstance(
				R.id.content_frame,
				getResources().getString(R.string.help_pet),
				R.layout.editexcel_help);
		cdlg.show(trans, DIALOG_HELP);
	}
    
    /**
     * Permisos
     */
	private void askPermissions() {
		// Asks for fine-location permission. The answer arrives in onRequestPermissionsResult.
		PermissionsHelper.askAccessFineLocationPermission(this);
	}
	
	/**
	 * @param requestCode int: The request code passed in requestPermissions(android.app.Activity, String[], int)
    * @param permissions String: The requested permissions. Never null.
    * @param grantResults int: The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
    */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Request code 12 is handled here. When PermissionsHelper.verifyPermissions accepts the
		// grant results, GPS is started, and any failure is ignored. Other codes go to the base
		// class.
		switch (requestCode) {
	        case 12: {
	            // Verificar permisos concedidos
	            if (PermissionsHelper.verifyPermissions(grantResults)) {
		            PermissionsHelper.resetIsAndroiddialogShowing();
		        	try {
		        		GPSTools.gpsInit(this.getActivity().getApplication().getApplicationContext());
					} catch (Exception e) {
					} 
	            	
	            }
	            break;
	        }
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

}
