/*
 * Shows the configuration files found in a Google Drive folder as a list of cards, and lets the
 * user download, delete or rename them. On each resume it builds a Drive service from the saved
 * account, or launches an account chooser, and then runs LoaderAsyncTask, which fetches and sorts
 * the names off the UI thread and fills the adapter. A card tap or a popup menu action stores the
 * chosen name in pendingFileName and shows a confirmation dialog. onDialogDone then locks the UI
 * and starts CloudAsyncTask, whose completion shows a toast and runs LoaderAsyncTask again to
 * refresh the list. The progress container's visibility works as the busy flag: back, help and the
 * cancel button are refused while it is shown.
 */
package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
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
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

public class GDriveConfigFileFragment extends CursorCardsListFragment implements OnDialogDoneListener  {

	@SuppressWarnings("unused")
	public static final String FRAGMENT_TAG = "GDriveConfigFileFragment";
	
	private final boolean debug = false;
	
	/**
	 * Popup menu item ids. They are numbered apart from
	 * DOWNLOAD_GDRIVE/DELETE_GDRIVE/RENAME_GDRIVE below, so ACTION_DELETE (1) is not the task code
	 * for deleting (2).
	 */
	private final int ACTION_DELETE = 1;
	private final int ACTION_RENAME = 2;
	private final int ACTION_DOWNLOAD = 3;

	/**
	 * Fragment tags for the dialogs; onDialogDone matches on these to know which confirmation came
	 * back.
	 */
	private final String DIALOG_HELP = "DIALOG_HELP";	
	private final String DIALOG_DELETE_GDRIVE = "DIALOG_DELETE_GDRIVE";
	private final String DIALOG_RENAME_GDRIVE = "DIALOG_RENAME_GDRIVE";
	private final String DIALOG_DOWNLOAD_GDRIVE = "DIALOG_DOWNLOAD_GDRIVE";
		
	
	/**
	 * Action codes sent to CloudAsyncTask as text; its doInBackground tests the same literals 1, 2
	 * and 3.
	 */
	private final int DOWNLOAD_GDRIVE		= 1;
	private final int DELETE_GDRIVE  		= 2;
	private final int RENAME_GDRIVE  		= 3;
	
	/**
	 * Rebuilt by openGDriveConnection on every call, and reused by onActivityResult only when it
	 * is still non-null.
	 */
	private GoogleAccountCredential mCredential = null;
	private Drive mService = null;
	
	private static final String[] DRIVE_SCOPES = new String[] { DriveScopes.DRIVE };
    private String mAccountName = null;
    
    /**
     * Written by LoaderAsyncTask on its background thread, then sorted there before the cards are
     * built.
     */
    ArrayList<String> listaFicheros = null;
    
    /**
     * Decides what a failed list load does: while false the UI is just unlocked; once true the
     * activity is finished with an error toast. It is set only by a successful result for request
     * 1044.
     */
    boolean gdriveFirstActionDone = false;

    View root;
    CardListView mListView;
    CardArrayAdapter mAdapter;
    FloatingActionButton cancelButton;
    	    
// POPUP
	CardPopupMenu.OnActionItemClickListener 	popupmenuListener;
	CardPopupMenu popupmenu;

// para rellenar el popup menu
	MyFileCardVO popupmenuCard;
	/**
	 * Name chosen for the dialog on screen. It is saved in the instance state, so a confirmation
	 * that arrives after recreation still finds it.
	 */
	String pendingFileName;

	private final View.OnClickListener cancelButtonListener;
	
	
	public GDriveConfigFileFragment() {
		// Each popup action reads the title of the card that opened the menu; a null popupmenuCard
		// throws and is only logged.
		popupmenuListener = new CardPopupMenu.OnActionItemClickListener() {
			@Override
			public void onItemClick(CardPopupMenu menu, int pos, int actionId) {
				try {
					String mainTitle = GDriveConfigFileFragment.this.popupmenuCard.mainTitle;		
		
					switch (actionId) {
						case ACTION_DOWNLOAD:
							descargarFichero(mainTitle);
							break;
						case ACTION_DELETE:
							borrarFichero(mainTitle);
							break;
						case ACTION_RENAME:
							cambiarNombre(mainTitle);
							break;
					  }
				} catch (Exception e) {
					e.printStackTrace();
				}
		    }
		};

		// Solo se cierra si no hay ninguna operación en curso
		cancelButtonListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A visible progress container means a task is running, so the tap is ignored.
				if (mProgressContainer.getVisibility() != View.VISIBLE) {
					finishThis();
				}
			}
		};
	};
	
	@Override
	public void setListContainer(View root) {
		mListContainer = root.findViewById(R.id.listContainer_file_activity);
	}

	@Override
	public void setProgressContainer(View root) {
		mProgressContainer = root.findViewById(R.id.progressContainer_file_activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.file_activity, container, false);

		// Base-class setup that runs against the inflated layout before the views below are looked
		// up.
		onCreateView(root);

		mListView = (CardListView) root.findViewById(R.id.lista_items);
		// Starts empty; updateAdapter swaps in the cards once LoaderAsyncTask finishes.
		mAdapter = new CardArrayAdapter(getActivity(),new LinkedList<Card>());

			
		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);

		TextView footer = (TextView) root.findViewById(R.id.footer);		
		footer.setText(R.string.dropbox_file_footer);
		
		return root;

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			outState.putSerializable("popupmenuCard", popupmenuCard);
			outState.putSerializable("pendingFileName", pendingFileName);
			// The boolean is autoboxed to Boolean here; onActivityCreated casts it back to Boolean
			// and unboxes it.
			outState.putSerializable("gdriveFirstActionDone", gdriveFirstActionDone);
		} catch (Exception e) {
			e.printStackTrace();
		}	
	};

	
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
// Menú emergente de las tarjetas
		popupmenu = new CardPopupMenu(getActivity(), 1);	
		
		String[] paramCustomArray = getResources().getStringArray(R.array.cloud_file_opc_menu);
		
		CardPopupMenuItem item;
		
		item = new CardPopupMenuItem(ACTION_DOWNLOAD, getResources().getString(R.string.gdrive_download), getResources().getDrawable(R.drawable.ic_cloud_download));
		popupmenu.addActionItem(item);
		
		item = new CardPopupMenuItem(ACTION_DELETE, paramCustomArray[0], getResources().getDrawable(R.drawable.ic_delete));
		popupmenu.addActionItem(item);

		item = new CardPopupMenuItem(ACTION_RENAME, paramCustomArray[1], getResources().getDrawable(R.drawable.ic_border_color));
		popupmenu.addActionItem(item);
			
		popupmenu.setOnActionItemClickListener(popupmenuListener);

		// Restores what onSaveInstanceState stored, so a dialog confirmed after a rotation still
		// acts on the same file.
		if (savedInstanceState != null) {
			popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
			pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
			gdriveFirstActionDone = (Boolean) savedInstanceState.getSerializable("gdriveFirstActionDone");
		} 


		// A negative result closes the host activity; the rest of this method still runs.
		if (Ads.checkPurchaseActivity(getActivity()) < 0) {
			getActivity().finish();
		} 
		
		Ads.incTicks(getActivity());
	}	

	
	@Override
	public void onResume() {
		super.onResume();
		
		try {
			((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.gdrive_config_file_header));
			((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(7, true);
	        getActivity().getActionBar().setIcon(R.drawable.ic_google_drive);
		} catch (Exception e) {
			e.printStackTrace();
		}			

		// Without writable external storage the screen is closed, since downloads go to a local
		// directory.
		if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
			// No hay tarjeta SDCard
			toastError(R.string.savesettings_no_directory);
			finishThis();
		 }
		
		// Hidden until the load finishes. LoaderAsyncTask.onPostExecute is what unlocks, or it
		// closes the activity.
		lockUI();
				
		// With no saved account this returns false and starts the chooser. Activity results are
		// delivered before onResume, so the next resume finds the saved account and loads the
		// list.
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
			// The popup may not have been shown, or may already be gone, so any failure to dismiss
			// it is ignored.
			popupmenu.dismiss();	
		} catch (Exception e) {
			;
		}
		
		super.onStop();
		
	}	

	
	private final void finishThis() {
		// When the fragment was added without a back stack entry, the whole activity is closed;
		// otherwise only this fragment is popped.
		if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
			getActivity().finish();
		} else {
			getActivity().getFragmentManager().popBackStack();
		}		
	}
	
	private void lockUI() {
		try {
			cancelButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			// Shows the base class's progress state. Its visibility is what onBackPressed,
			// showHelp and the cancel button check.
			hideList(false);					
		} catch (Exception e) {
			e.printStackTrace();
		}			
	}
	

	private void unLockUI() {
		try {
			// Reverses lockUI: progress is hidden, then the list and cancel button are shown
			// again.
			displayList();
			cancelButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);			
		} catch (Exception e) {
			e.printStackTrace();
		}					
	}

	
	private void toastError(int idMsg) {
		ToastTools.showErrorToast(getActivity(), idMsg);
	}
	
	private void toastError(String msg) {
		ToastTools.showErrorToast(getActivity(), msg);
	}
	

	private void toastOK(int idMsg) {
		ToastTools.showStyledToast(getActivity(), idMsg, 1, R.drawable.ic_action_accept, 1, true);
	}

	private void toastOK(String msg) {
		ToastTools.showStyledToast(getActivity(), msg, 1, R.drawable.ic_action_accept, 1, true);
	}
	
	 @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	        switch (requestCode) {
	        case 1041: // selección de cuenta
	            // The chosen account name comes in the "authAccount" extra. It is saved in
	            // AppConfig so openGDriveConnection finds it later.
	            if (resultCode == getActivity().RESULT_OK && data != null && data.getExtras() != null) {
	                String accountName = data.getStringExtra("authAccount");
	                if (accountName != null) {                
	                    AppConfig.setGDriveUser(getActivity(), accountName);
	                    
	        			if (mCredential == null) {
	                		mCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DRIVE_SCOPES));
	        			}	                        

	        			mCredential.setSelectedAccountName(accountName);
	                	mService = GDriveFragmentHelper.getDriveService(mCredential);
	                	
	                }
	            }
	            // No account was chosen, so the screen cannot be used
	            if (AppConfig.getGDriveUser(getActivity()) == null) {
	                finishThis();
	            }
	            break;
	        case 1044: // autorización OAuth2 de Google Drive
	            // Only a successful result marks the link as done. After that, a failed load is
	            // treated as a fatal error, not as an empty list.
	            if (resultCode == Activity.RESULT_OK) {
	            	gdriveFirstActionDone = true;
	            }  else {
	            	toastError(R.string.gdrive_link_ko);
	        	}
	            break;

	        }
	 }

	 
	 private void updateAdapter(ArrayList<Card> cards) {
		// A null list leaves the current cards untouched; an empty list clears them.
		if (cards != null) {
			mAdapter.clear();
			mAdapter.addAll(cards);
			mListView.setAdapter(mAdapter);				
		}
	 }

	 
	 @Override
	public boolean onBackPressed() {
		// No se permite volver mientras se está ejecutando
		if (mProgressContainer == null) {
			return true;
		} else if (mProgressContainer.getVisibility() != View.VISIBLE) {
			return true;	
		}
		return false;
	 }

	 
	/**
	 * Runs one download, rename or delete off the UI thread and returns the text to show in a
	 * toast, or null for no toast. It keeps only the application context and a weak reference to
	 * the fragment, so a destroyed fragment is not kept alive.
	 */
	static class CloudAsyncTask extends AsyncTask<String, Void, String> {
		WeakReference<GDriveConfigFileFragment> fragRef;
		Context appContext;
		
		CloudAsyncTask(Context appContext, GDriveConfigFileFragment frag) {
			this.appContext = appContext;
			this.fragRef = new WeakReference<GDriveConfigFileFragment>(frag);
		}
		
		@Override
		protected String doInBackground(String... params) {
			String line = null;
			String fileName = params[0];
			String newFileName = params[1];
			// params holds the file name, the new name (null except for renames) and the action
			// code as text; for example "2" parses to 2, which means delete.
			Integer action = new Integer(params[2]);
			
			
			if (action == 1) { // descargar
				try {
					return GDriveFragmentHelper.downloadConfigFile(appContext, fragRef.get(), fragRef.get().mService, fileName);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (action == 3) { // renombrar
	
				try {
					// A successful rename leaves line null, so no toast is shown for it.
					GDriveFragmentHelper.renameConfigFile(fragRef.get().mService, fileName, newFileName);
				} catch (Exception e) {
					try {
						line = appContext.getResources().getString(R.string.error_rename_filename); 
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			} else if (action == 2) { // borrar
				try {
					GDriveFragmentHelper.deleteConfigFile(fragRef.get().mService, fileName);
					
					// The message is built only after the helper returns, so any thrown error
					// takes the err_delete_file path instead.
					line = String.format(appContext.getResources().getString(R.string.delete_file_ok), fileName); 
				} catch (Exception e) {
					try {
						line = String.format(appContext.getResources().getString(R.string.err_delete_file), fileName);
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				}
			}

			return line;
		}

		/**
		 * Executed in the UI thread
		 */
		@Override
		protected void onPostExecute(String result) {
			try {
				// Probes that the fragment and its activity still exist. If either is gone, the
				// call throws and the catch below falls back to a plain toast on the application
				// context.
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
				fragRef.get().popupmenuCard = null;
			} catch (Exception e) {
				e.printStackTrace();
			}		
			
// Si todo ha ido bien...borramos el nombre de fichero pendiente
			try {
				// The pending name is kept when result is null (such as a successful rename) or
				// equals the "log in first" message, so the same file can be acted on again.
				if (result != null && !result.equals(fragRef.get().getResources().getString(R.string.cloud_please_log_before))) {
					fragRef.get().pendingFileName = null;
				}			
			} catch (Exception e) {
				// Controlamos otros posibles estados donde la referencia se ha perdido
				try {
					fragRef.get().pendingFileName = null;
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}				
			
// Actualizamos el adaptador			
			try {
//				Refrescamos las tarjetas del fragmento activo
				new LoaderAsyncTask(fragRef.get().mService, fragRef.get(), appContext).execute();
			} catch (Exception e) {
				e.printStackTrace();
			}	
		}
	}
		

	/**
	 * A file card whose data lives in vo. Binding the views happens in setupInnerViewElements, and
	 * its contextual button opens the fragment's popup menu for this file.
	 */
	public static class MyCard extends Card {
		
		MyFileCardVO vo = new MyFileCardVO();
		
	    public MyCard(Context context) {
	        super(context, R.layout.card_scanpet_file_inner_layout);
	    }

	    @Override
	    public void setupInnerViewElements(ViewGroup parent, View view) {
		    try {
	        	LinearLayout  titleBar =  (LinearLayout) parent.findViewById(R.id.inner_title_bar);
	        	
		        TextView title = (TextView) parent.findViewById(R.id.main_inner_title);
		        ImageView thumb = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);

		        ImageView contextualButton = (ImageView) parent.findViewById(R.id.contextual_button);
		        
		        if (title != null) {
		        	title.setText(vo.mainTitle);
		        }
		        
		        if (thumb != null) {		        
		        	// resourceIdThumb must already be set. LoaderAsyncTask picks it before the
		        	// card is shown.
		        	thumb.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
		        }
		        
				title.setTextColor(getContext().getResources().getColor(R.color.file_normal));
				titleBar.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
						
				contextualButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Finds the fragment again through the view's activity, not through a
						// stored reference, so the card does not hold onto a fragment.
						GDriveConfigFileFragment fragment = (GDriveConfigFileFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
						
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

	
	/**
	 * Lists the Drive config folder and turns each name into a MyCard. It returns null when the
	 * lookup throws, and an empty list when the helper returns null.
	 */
	static class LoaderAsyncTask extends AsyncTask<Void,Void,ArrayList<Card>> {
		
		Fragment frag;
		Context appBaseCtx;
		Drive mService;
		WeakReference<GDriveConfigFileFragment> fragRef;
		
		LoaderAsyncTask (Drive aService, GDriveConfigFileFragment frag, Context appCtx) {
			
			mService = aService;
			appBaseCtx = appCtx;
			fragRef = new WeakReference<GDriveConfigFileFragment>(frag);
		}
	
		@Override
		protected ArrayList<Card> doInBackground(Void... params) {

			ArrayList<Card> cards = new ArrayList<Card>();
			
			try {
				// Makes sure the local directory exists before any download needs it.
				ExternalStoragePublicData.createDirectory("scanpet/conf");
			
				fragRef.get().listaFicheros = GDriveFragmentHelper.getFilesInAppConfigFolder(frag, mService);
				
				if (fragRef.get().listaFicheros != null) {
					// Natural String order, which is case-sensitive: ["b.cfg", "a.cfg", "A.cfg"]
					// becomes ["A.cfg", "a.cfg", "b.cfg"].
					Collections.sort(fragRef.get().listaFicheros);
				
					// Obtenemos los ficheros de plantilla y fichero actual
					String fichPlantillaMedidas = AppConfig.getFichPlantilla(appBaseCtx);
					String fichActual = AppConfig.getFichActual(appBaseCtx);
					
					ListIterator<String> it = fragRef.get().listaFicheros.listIterator();
					
					// Ids follow the sorted order starting at 0. A card whose construction throws
					// is skipped.
					int cardIndex = 0;
					
					while (it.hasNext()) {
						String element = it.next();	
						try {				
							MyCard card = new MyCard(fragRef.get().getActivity());
							card.vo.id = cardIndex++;
							card.vo.mainTitle = element;
							
							// Ponemos un icono concreto si es el fichero de plantilla o el de medidas actual
							if (element.equals(fichPlantillaMedidas)) {
								card.vo.tipo = 2;
								card.vo.resourceIdThumb = R.drawable.ic_clipboard_text;
							} else if (element.equals(fichActual)) {
								card.vo.tipo = 1;
								card.vo.resourceIdThumb = R.drawable.ic_file_document_dark;
							} else {
								card.vo.tipo = 0;
								card.vo.resourceIdThumb = R.drawable.ic_file_dark;
							}

							card.setOnClickListener(new Card.OnCardClickListener() {
								@Override
								public void onClick(Card card, View view) {
									GDriveConfigFileFragment fragment = (GDriveConfigFileFragment) ((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
									
									if (fragment != null) {
										// A plain tap goes straight to the download confirmation.
										fragment.descargarFichero(((MyCard)card).vo.mainTitle);
									}		
								}
							});	
							
							card.setOnLongClickListener(new Card.OnLongCardClickListener() {
								
								@Override
								public boolean onLongClick(Card card, View view) {
														
									GDriveConfigFileFragment fragment = (GDriveConfigFileFragment) ((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
									
									if (fragment != null) {
										fragment.popupmenuCard = ((MyCard)card).vo;										
										fragment.popupmenu.show(view);														
									}
									// Returning true consumes the long press, so the plain click
									// listener does not also fire.
									return true;
								}
							});
							
							cards.add(card);
						} catch (Exception e) {
							// Building one card can fail without dropping the rest of the list.
							;	
						}
					}
				}				
				return cards; 
				
			} catch (Exception e) {
				// Null tells onPostExecute that the Drive lookup itself failed, as opposed to an
				// empty folder.
				return null;
			}
		}
		  
	
		/**
		 * Sets the card whose actions the popup will run, or null when there is no card, then
		 * shows the menu anchored to v.
		 */
		private  void createPopupMenu(Card card, View v) {
			 GDriveConfigFileFragment fragment = (GDriveConfigFileFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			 
			 if (fragment != null) {
				 if (card != null) {
					 fragment.popupmenuCard = ((MyCard)card).vo;
				 } else {
					 fragment.popupmenuCard = null;
				 }
				 fragment.popupmenu.show(v);							
			 }
		}

		@Override
		protected void onPostExecute(ArrayList<Card> cards) {
			 try {
				if (cards == null) {
					// Before the link is confirmed, a failed load just shows an empty unlocked
					// list; after it, the failure ends the activity.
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
				try {
					// If the fragment or activity is already gone, finishing may fail too; that is
					// only logged.
					fragRef.get().getActivity().finish();	
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	
// Descargar
	private void descargarFichero(String aPendingFileName) {
		// Only records the name and asks for confirmation. The download itself starts from
		// onDialogDone once the DIALOG_DOWNLOAD_GDRIVE dialog returns not cancelled.
		pendingFileName = aPendingFileName;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String msg = String.format(getResources().getString(R.string.gdrive_download_warning), aPendingFileName);
		CustomDialogMessage2Buttons df = 
				CustomDialogMessage2Buttons.newInstance(  
						R.id.content_frame, 
						R.drawable.dialogbox_shape_rect_material_blue,
						R.drawable.ic_cloud_download, 				
						getResources().getString(R.string.gdrive), 
						msg, 
						R.drawable.dialogbox_shape_circle_material_green,
						R.drawable.ic_cloud_download,				 
						R.anim.dialogbox_zoom_blink,
						null, 
						R.drawable.dialogbox_shape_circle_material_red, 
						R.drawable.ic_action_cancel, 
						0,
						null);
			
		df.show(ft, DIALOG_DOWNLOAD_GDRIVE);
	}
	
	
	private void descargarFicheroAction(String pendingFileName) {
		// A null name, such as after a finished task cleared it, does nothing and leaves the UI
		// unlocked.
		if (pendingFileName == null) {
			return;
		}

		lockUI();
	 	// processCloudAsync locks again and reopens the connection. With no saved account it
	 	// starts the chooser and no task, and the UI stays locked until the next resume reloads
	 	// the list.
	 	processCloudAsync(pendingFileName, null, DOWNLOAD_GDRIVE);
	}	

	private void borrarFichero(String aPendingFileName) {
		// Same flow as descargarFichero, with the confirmation coming back under
		// DIALOG_DELETE_GDRIVE.
		pendingFileName = aPendingFileName;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		String msg = String.format(getResources().getString(R.string.delete_file), aPendingFileName);
		CustomDialogMessage2Buttons df = 
				CustomDialogMessage2Buttons.newInstance(  
						R.id.content_frame, 
						R.drawable.dialogbox_shape_rect_material_orange,
						R.drawable.ic_action_warning, 				
						getResources().getString(R.string.delete_file_title), 
						msg, 
						R.drawable.dialogbox_shape_circle_material_green,
						R.drawable.ic_delete,				 
						R.anim.dialogbox_zoom_blink,
						null, 
						R.drawable.dialogbox_shape_circle_material_red, 
						R.drawable.ic_action_cancel, 
						0,
						null);
			
		df.show(ft, DIALOG_DELETE_GDRIVE);
	}
	
	
	private void borrarFicheroAction(String pendingFileName) {
		if (pendingFileName == null) {
			return;
		}

		lockUI();
	 	processCloudAsync(pendingFileName, null, DELETE_GDRIVE);
	}
	

	private void cambiarNombre(String aPendingFileName) {
		// The new name is typed into the dialog's text field, which starts empty, and comes back
		// as the message in onDialogDone.
		pendingFileName = aPendingFileName;
		
		String msg = String.format(getResources().getString(R.string.rename_file), aPendingFileName);
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		CustomDialogMessageEdittext2Buttons df = 
				CustomDialogMessageEdittext2Buttons.newInstance(
						R.id.content_frame, 
						R.drawable.dialogbox_shape_rect_material_blue, 
						R.drawable.ic_border_color, 
						getResources().getString(R.string.rename_file_title), 
						msg,
						"", 
						R.drawable.dialogbox_shape_circle_material_green,
						R.drawable.ic_action_accept,				 
						R.anim.dialogbox_zoom_blink,
						null, 
						R.drawable.dialogbox_shape_circle_material_red, 
						R.drawable.ic_action_cancel, 
						0,
						null);
		
		df.show(ft, DIALOG_RENAME_GDRIVE);	
	}
	

	private void cambiarNombreAction(String file, String newFile) {
		lockUI();
			
		// The UI is locked before validation, and an invalid name does not start any task, so
		// it is unlocked again here.
		if (newFile == null || newFile.trim().equals("") || !BasicStorage.isValidFileName(newFile)) {
			toastError(R.string.error_invalid_filename);
			unLockUI();
		} else {			
			try {
				processCloudAsync(file, newFile, RENAME_GDRIVE);
			} catch (Exception e) {
				toastError(R.string.error_rename_filename);
			}
		}
		  
	}
 
	@Override
	public void showHelp() {
		// Help is offered only while no task is running.
		if (mProgressContainer.getVisibility() != View.VISIBLE) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomDialogHelp df = CustomDialogHelp.newInstance(R.id.content_frame, 
								            getResources().getString(R.string.help_pet),
								            R.layout.clouddownload_help
											);
			
			df.show(ft, DIALOG_HELP);			
		}
	}


	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

		// Each tag is checked on its own, and a cancelled dialog does nothing. Only rename uses
		// message, so it must be non-null for that tag.
		if (tag.equals(DIALOG_DELETE_GDRIVE)) {
			if (!cancelled) {
				borrarFicheroAction(pendingFileName);
			}
		}				

		if (tag.equals(DIALOG_RENAME_GDRIVE)) {
			if (!cancelled) {
				cambiarNombreAction(pendingFileName, message.toString());
			}
		}				

		if (tag.equals(DIALOG_DOWNLOAD_GDRIVE)) {
			if (!cancelled) {
				descargarFicheroAction(pendingFileName);
			}
		}				
	}

	
	private boolean openGDriveConnection() {
	    String savedUser = AppConfig.getGDriveUser(getActivity()); 
		
	    // A new credential is made on every call, so the account is always read fresh from
	    // AppConfig.
	    mCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DRIVE_SCOPES));

	    if (savedUser == null) {
	    	// Se pide al usuario que elija una cuenta
    		startActivityForResult(mCredential.newChooseAccountIntent(), 1041);
    		return false;
	    	
	    } else {
	    	mCredential.setSelectedAccountName(savedUser);
	    	mService = GDriveFragmentHelper.getDriveService(mCredential);
	    }
	
	    return true;
	}


	private void processCloudAsync(String aFileNameToDownload, String aNewFileName, int action) {
		// A null name starts nothing. Callers have already locked the UI, so it stays locked.
		if (aFileNameToDownload == null) 
			return;

		if (openGDriveConnection()) { 
		 	lockUI();					

		 	// The action code goes as decimal text, for example RENAME_GDRIVE becomes "3", because
		 	// the task's parameters are all Strings.
		 	new CloudAsyncTask(getActivity().getApplicationContext(), this).execute(aFileNameToDownload, aNewFileName, "" + action);		
		}
	}
	
	
	/**
	 * Shows a short plain toast on the current activity.
	 */
	private void debugToast(String msg) {
		Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}
}
