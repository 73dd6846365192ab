/*
 * Shows the files of the "scanpet" folder on external storage as a list of cards and runs per-file
 * actions chosen from a card popup menu: open, delete, rename, set as template or output, email,
 * open externally, export to TXT, delete unchanged rows, switch Excel format, and upload to
 * Dropbox or Google Drive. Slow work runs in headless async fragments found by tag. While they
 * run, lockUI hides the list and every user entry point first checks whether the progress
 * container is visible. Their results come back through onPostExecute(tag, ...), which toasts and
 * reloads the list through LoaderAsyncTask. Confirmation dialogs report back through onDialogDone,
 * so the target file is kept in pendingFileName between showing a dialog and acting on it. Cloud
 * sign-in, account picking and the get-accounts permission request can all leave the screen, so
 * flags and the pending action are kept across onResume, onActivityResult,
 * onRequestPermissionsResult and the saved-state bundle.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessage3Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittextRenameFile2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncCloud;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncDeleteUnchangedRows;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncExportTXT;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncSetTemplate;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncSwitchExcelFormat;
import com.zalnerio.xscanpet.cloud.DropboxFileFragment;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveFileFragment;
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
 * Acts as the dialog listener and as the callback target of every headless async fragment, so one
 * object receives both user confirmations and task results.
 */
public class FileFragment 
   extends CursorCardsListFragment
   implements OnDialogDoneListener, AsyncFragmentBase.AsyncFragmentCallbacks {
	
	/**
	 * Used as the back-stack name each time this screen is replaced in content_frame by the
	 * filter, email or cloud file-list fragments, so Back returns here.
	 */
	public static final String FRAGMENT_TAG="FileFragment";
	private static final int MY_LOADER=1;
	
	View root;
	/**
	 * Filled and sorted by LoaderAsyncTask on its background thread; it stays null when the folder
	 * cannot be listed, and the task then reports failure.
	 */
	ArrayList<String> listaFicheros=null;
	CardListView mListView;
	CardArrayAdapter mAdapter;
	/**
	 * Built in onActivityCreated and shown from a card's long click or contextual button.
	 */
	CardPopupMenu popupmenu;
	/**
	 * The card whose popup menu is open; popupmenuListener takes its mainTitle as the target file,
	 * and it is saved so a menu choice still works after rotation.
	 */
	MyFileCardVO popupmenuCard;
	
	
	/**
	 * Hidden by lockUI and shown again by unLockUI; its click finishes the screen only when no
	 * work is in progress.
	 */
	FloatingActionButton cancelButton;
	
	/**
	 * Headless fragments that run the long tasks; onCreateView looks each one up by tag before
	 * creating it, so a task started before a configuration change keeps its running state and
	 * still reports to onPostExecute.
	 */
	private FileFragmentAsyncSetTemplate fragmentAsyncSetTemplate;
	private FileFragmentAsyncExportTXT fragmentAsyncExportTXT;
	private FileFragmentAsyncDeleteUnchangedRows fragmentAsyncDeleteUnchangedRows;
	private FileFragmentAsyncCloud fragmentAsyncCloud;
	private FileFragmentAsyncSwitchExcelFormat fragmentAsyncSwitchExcelFormat;

	/**
	 * The file a pending dialog, permission request or cloud sign-in will act on. It must be set
	 * before the dialog is shown, because onDialogDone only receives the tag, the cancelled flag
	 * and the dialog text.
	 */
	String pendingFileName;
    /**
     * Static flags shared by every instance; processCloudAsync sets them, and onResume reads
     * uploadingDropboxFirstTime to restart the upload once Dropbox authentication returns to the
     * app.
     */
    public static boolean uploadingDropbox=false;
    public static boolean uploadingDropboxFirstTime=false;
    /**
     * Set by processCloudAsync for Google Drive uploads and carried through the saved-state bundle
     * together with the Dropbox flags.
     */
    public static boolean uploadingGDrive=false;
    
    // Photo upload mode chosen in the upload dialog: 0 = none, 1 = all, 2 = only missing
    int uploadPhotos;
    
    private final boolean debug=false;

    // Cloud upload modes
    public static final int UPLOAD_DROPBOX=1;
    public static final int UPLOAD_GDRIVE=2;

    // Suggested row range after setting a template
    int pendingFilaInicial;
    /**
     * Held between hacerPlantillaPostProcess and the suggestion dialog's positive button, which
     * stores both values through AppConfig.
     */
    int pendingFilaFinal;
    
    
    
    /**
     * Item ids given to CardPopupMenuItem and returned as actionId to popupmenuListener. The two
     * download ids have no popup item; downloads start from the options menu instead.
     */
    private final int ACTION_DELETE=1;
    private final int ACTION_RENAME=2;
    private final int ACTION_EMAIL=3;
    private final int ACTION_EXTERNAL=4;
    private final int ACTION_DROPBOX_UPLOAD=5;
    private final int ACTION_DROPBOX_DOWNLOAD=6;
    private final int ACTION_GDRIVE_UPLOAD=7;
    private final int ACTION_GDRIVE_DOWNLOAD=8;
    private final int ACTION_SET_TEMPLATE=9;
    private final int ACTION_SET_OUTPUT=10;
    private final int ACTION_DELETE_UNCHANGED=11;
    private final int ACTION_EXPORT_TXT=12;
    private final int ACTION_SWITCH_XLS_XLSX=13;
    
    
    /**
     * Dialog tags that onDialogDone compares by equals to choose the follow-up action, so each tag
     * value must be distinct.
     */
    private final String DIALOG_DELETE_RECORD="DIALOG_DELETE_RECORD";
    private final String DIALOG_HELP="DIALOG_HELP";
    private final String DIALOG_ADD_RECORD="DIALOG_ADD_RECORD";
    private final String DIALOG_RENAME_RECORD="DIALOG_RENAME_RECORD";
    private final String DIALOG_LOAD_FILE="DIALOG_EDIT_FILE";
    private final String DIALOG_DROPBOX_UPLOAD="DIALOG_DROPBOX_UPLOAD";
    private final String DIALOG_DELETE_UNCHAGED_ROWS="DIALOG_DELETE_UNCHAGED_ROWS";
    private final String DIALOG_GDRIVE_UPLOAD="DIALOG_GDRIVE_UPLOAD";
    private final String DIALOG_GDRIVE_DOWNLOAD="DIALOG_GDRIVE_DOWNLOAD";
    private final String DIALOG_GDRIVE_FILELIST="DIALOG_GDRIVE_FILELIST";
    private final String DIALOG_SWITCH_XLS_XLSX="DIALOG_SWITCH_XLS_XLSX";


    // dropbox
    private DbxClientV2 dropboxClient;

    // gdrive
    private GoogleAccountCredential mCredential=null;
	/**
	 * Drive service built from mCredential by GDriveFragmentHelper; it stays null until an account
	 * is known and is passed to the cloud task alongside the Dropbox client.
	 */
	private Drive mService=null;
    private String mAccountName=null;
    /**
     * The single OAuth scope requested whenever a GoogleAccountCredential is built here.
     */
    private static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive"};

    /**
     * Which of the three stored passwords guard the cloud file list. They are reset at the start
     * of dropboxDownload and GDriveDownload, and the password dialog accepts a match with any
     * locked one.
     */
    boolean pwd1Lock=false;
    boolean pwd2Lock=false;
    boolean pwd3Lock=false;
    
    
    /**
     * Warning shown before the system permission prompt; it is dismissed in onPause and when the
     * permission callback dialog tag arrives.
     */
    private CustomDialog permissionsWarningDialog=null;
    /**
     * Either "DIALOG_GDRIVE_UPLOAD" or "DIALOG_GDRIVE_DOWNLOAD", and it is resumed in
     * onRequestPermissionsResult once access is granted.
     */
    private String permissionsPendingAction=null;
    private int countPermissionsAsks=0; // 0, 1 = ask again, otherwise -> close activity

    
    @Override
    public void setListContainer(View v){
        // Tells the base list fragment which view holds the list; lockUI and unLockUI toggle this
        // container.
        mListContainer=v.findViewById(R.id.listContainer_file_activity);
    }
    @Override
    public void setProgressContainer(View v){
        // Its visibility is the busy flag: the options menu, help, Back and the cancel button all
        // do nothing while it is visible.
        mProgressContainer=v.findViewById(R.id.progressContainer_file_activity);
    }

   
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        // The inflated root is handed to the base-class overload before any child view is looked
        // up in it.
        root=inflater.inflate(R.layout.file_activity, container, false);
        onCreateView(root);
        
        
        mListView=(CardListView)root.findViewById(R.id.lista_items);
        // Starts empty; updateAdapter fills it each time LoaderAsyncTask finishes.
        mAdapter= new CardArrayAdapter(getActivity(), new LinkedList<Card>());
        
		cancelButton=(FloatingActionButton)root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
		
		FragmentManager fm=getFragmentManager();
		// After a configuration change the FragmentManager still holds the headless fragment under
		// this tag, so a new one is created only on first entry. The same pattern repeats for
		// every async fragment below.
		fragmentAsyncCloud = (FileFragmentAsyncCloud) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncCloud");
		if (fragmentAsyncCloud==null){
			fragmentAsyncCloud=new FileFragmentAsyncCloud();
			Bundle args=new Bundle();
			args.putString("ID", "FRAGMENT_FileFragmentAsyncCloud");
			fragmentAsyncCloud.setArguments(args);
			// The commit is asynchronous, so the fragment is attached later. Doing the lookup by
			// tag first avoids adding a duplicate.
			fm.beginTransaction().add(fragmentAsyncCloud, "FRAGMENT_FileFragmentAsyncCloud").commit();
		}
		
			// ASYNC = Exports TXT
				fm = getFragmentManager();
				fragmentAsyncExportTXT= (FileFragmentAsyncExportTXT) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncExportTXT");
				if (fragmentAsyncExportTXT==null){
					fragmentAsyncExportTXT=new FileFragmentAsyncExportTXT();
					Bundle args=new Bundle();
					args.putString("ID", "FRAGMENT_FileFragmentAsyncExportTXT");
					fragmentAsyncExportTXT.setArguments(args);
					fm.beginTransaction().add(fragmentAsyncExportTXT, "FRAGMENT_FileFragmentAsyncExportTXT").commit();
				}
		
		
		
			// ASYNC = Set template
				fm = getFragmentManager();
				fragmentAsyncSetTemplate= (FileFragmentAsyncSetTemplate) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncSetTemplate");
				if (fragmentAsyncSetTemplate==null){
					fragmentAsyncSetTemplate=new FileFragmentAsyncSetTemplate();
					Bundle args=new Bundle();
					args.putString("ID", "FRAGMENT_FileFragmentAsyncSetTemplate");
					fragmentAsyncSetTemplate.setArguments(args);
					fm.beginTransaction().add(fragmentAsyncSetTemplate, "FRAGMENT_FileFragmentAsyncSetTemplate").commit();
				}

			// ASYNC = Delete unchanged rows
				fm = getFragmentManager();
				fragmentAsyncDeleteUnchangedRows= (FileFragmentAsyncDeleteUnchangedRows) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncDeleteUnchangedRows");
				if (fragmentAsyncDeleteUnchangedRows==null){
					fragmentAsyncDeleteUnchangedRows=new FileFragmentAsyncDeleteUnchangedRows();
					Bundle args=new Bundle();
					args.putString("ID", "FRAGMENT_FileFragmentAsyncDeleteUnchangedRows");
					fragmentAsyncDeleteUnchangedRows.setArguments(args);
					fm.beginTransaction().add(fragmentAsyncDeleteUnchangedRows, "FRAGMENT_FileFragmentAsyncDeleteUnchangedRows").commit();
				}

				
			// ASYNC = Switch excel format
				fm = getFragmentManager();
				fragmentAsyncSwitchExcelFormat= (FileFragmentAsyncSwitchExcelFormat) fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
				if (fragmentAsyncSwitchExcelFormat==null){
					fragmentAsyncSwitchExcelFormat=new FileFragmentAsyncSwitchExcelFormat();
					Bundle args=new Bundle();
					args.putString("ID", "FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
					fragmentAsyncSwitchExcelFormat.setArguments(args);
					fm.beginTransaction().add(fragmentAsyncSwitchExcelFormat, "FRAGMENT_FileFragmentAsyncSwitchExcelFormat").commit();
				}
		
		// Reset for a fresh view. onActivityCreated, which runs after this, puts back the saved
		// count when there is saved state.
		countPermissionsAsks=0;
		
        return root;
   }
	
	
	
	
	// Inflate menu
    @Override
    public void onCreateOptionsMenu(Menu menu,  MenuInflater inflater) {
    	// The three items of this menu are dispatched in onOptionsItemSelected.
    	inflater.inflate(R.menu.cloud_download_menu,  menu);
	}


    @Override
    public boolean onOptionsItemSelected(MenuItem i) {

        // While work is in progress, menu taps are consumed and ignored.
        if (mProgressContainer.getVisibility()==View.VISIBLE){
        	return true;
        }
        
        // Handle item selection
		switch (i.getItemId()) {
		case R.id.download_dropbox:
			dropboxDownload();
			return true;
			
		case R.id.download_gdrive:
			GDriveDownload();
			return true;
			
		case R.id.helppet:
			showHelp();
			return true;

		default:
			return super.onOptionsItemSelected(i);
		}
    }	 

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	// Every pending value goes through putSerializable, and onActivityCreated casts each one
    	// back. Any exception while saving is only printed.
    	try{    		
    		outState.putSerializable("popupmenuCard", popupmenuCard);
    		outState.putSerializable("pendingFileName", pendingFileName);
    		outState.putSerializable("uploadingDropbox", uploadingDropbox);
    		outState.putSerializable("uploadingDropboxFirstTime", uploadingDropboxFirstTime);
    		outState.putSerializable("uploadingGDrive", uploadingGDrive);
        	outState.putSerializable("pendingFilaInicial", pendingFilaInicial);
        	outState.putSerializable("pendingFilaFinal", pendingFilaFinal);
        	outState.putSerializable("uploadPhotos", uploadPhotos);
        	outState.putSerializable("pwd1Lock", pwd1Lock);
        	outState.putSerializable("pwd2Lock", pwd2Lock);
        	outState.putSerializable("pwd3Lock", pwd3Lock);
        	outState.putSerializable("permissionsPendingAction", permissionsPendingAction);
        	outState.putSerializable("countPermissionsAsks", countPermissionsAsks);
    	} catch (Exception ignored){
    		ignored.printStackTrace();
    	}
    }

    
    
   @Override
	public void onActivityCreated(Bundle savedInstanceState) {
   			super.onActivityCreated(savedInstanceState);
			String opc[];
			
			// Build popupmenu actions
    		popupmenu=new CardPopupMenu(getActivity(), 1);
    		
    		
    		// Items are added in array order, so opc[0]..opc[10] must match the actions below;
    		// onPostExecute also reads index 5 of this array as the label for delete-unchanged
    		// results.
    		opc=getResources().getStringArray(R.array.file_opc_menu);
    		
    		// Delete
    		CardPopupMenuItem cpmi1=new CardPopupMenuItem(ACTION_DELETE, opc[0], getResources().getDrawable(R.drawable.ic_delete));
    		popupmenu.addActionItem(cpmi1);

    		// Rename
    		CardPopupMenuItem cpmi2=new CardPopupMenuItem(ACTION_RENAME, opc[1], getResources().getDrawable(R.drawable.ic_border_color));
    		popupmenu.addActionItem(cpmi2);

    		// Set template
    		CardPopupMenuItem cpmi10=new CardPopupMenuItem(ACTION_SET_TEMPLATE, opc[2], getResources().getDrawable(R.drawable.ic_clipboard_text_dark));
    		popupmenu.addActionItem(cpmi10);
    		
    		// Set output
    		CardPopupMenuItem cpmi10b=new CardPopupMenuItem(ACTION_SET_OUTPUT, opc[3], getResources().getDrawable(R.drawable.ic_file_document_light));
    		popupmenu.addActionItem(cpmi10b);

    		// Email
    		CardPopupMenuItem cpmi3=new CardPopupMenuItem(ACTION_EMAIL, opc[4], getResources().getDrawable(R.drawable.ic_email_outline_dark));
    		popupmenu.addActionItem(cpmi3);

    		// Delete unchanged
    		CardPopupMenuItem cpmi3b=new CardPopupMenuItem(ACTION_DELETE_UNCHANGED, opc[5], getResources().getDrawable(R.drawable.ic_filter_remove));
    		popupmenu.addActionItem(cpmi3b);
    		
    		// Export txt
    		CardPopupMenuItem cpmi3c=new CardPopupMenuItem(ACTION_EXPORT_TXT, opc[6], getResources().getDrawable(R.drawable.ic_logout));
    		popupmenu.addActionItem(cpmi3c);
    		
    		// External
    		CardPopupMenuItem cpmi4=new CardPopupMenuItem(ACTION_EXTERNAL, opc[7], getResources().getDrawable(R.drawable.ic_share_variant));
    		popupmenu.addActionItem(cpmi4);

    		// Upload dropbox
    		CardPopupMenuItem cpmi5=new CardPopupMenuItem(ACTION_DROPBOX_UPLOAD, opc[8], getResources().getDrawable(R.drawable.ic_dropbox));
    		popupmenu.addActionItem(cpmi5);
    		
    		// Upload G drive
    		CardPopupMenuItem cpmi7=new CardPopupMenuItem(ACTION_GDRIVE_UPLOAD, opc[9], getResources().getDrawable(R.drawable.ic_google_drive));
    		popupmenu.addActionItem(cpmi7);
    		
    		// Switch excel format
    		try {
				// Wrapped so that a missing resource drops only the format-switch item and not the
				// whole menu.
				CardPopupMenuItem cpmi8=new CardPopupMenuItem(ACTION_SWITCH_XLS_XLSX, opc[10], getResources().getDrawable(R.drawable.ic_file_export));
				popupmenu.addActionItem(cpmi8);
    		} catch (Resources.NotFoundException nfe){
    		}

    		
    		// A menu tap lands in popupmenuListener, which acts on popupmenuCard.
    		popupmenu.setOnActionItemClickListener(popupmenuListener);
    		
    		
    		
    		// Restore state after rotation
    		if (savedInstanceState!=null){
    			// Restores what onSaveInstanceState stored, including the static upload flags, so
    			// a sign-in or dialog begun before rotation can finish.
    			popupmenuCard=(MyFileCardVO)savedInstanceState.getSerializable("popupmenuCard");
    			pendingFileName=(String)savedInstanceState.getSerializable("pendingFileName");
    			uploadingDropboxFirstTime=(Boolean)savedInstanceState.getSerializable("uploadingDropboxFirstTime");
    			uploadingDropbox=(Boolean)savedInstanceState.getSerializable("uploadingDropbox");
    			uploadingGDrive=(Boolean)savedInstanceState.getSerializable("uploadingGDrive");
            	pendingFilaInicial=(Integer)savedInstanceState.getSerializable("pendingFilaInicial");
            	pendingFilaFinal=(Integer)savedInstanceState.getSerializable("pendingFilaFinal");
            	uploadPhotos=(Integer)savedInstanceState.getSerializable("uploadPhotos");
            	pwd1Lock=(Boolean)savedInstanceState.getSerializable("pwd1Lock");
            	pwd2Lock=(Boolean)savedInstanceState.getSerializable("pwd2Lock");
            	pwd3Lock=(Boolean)savedInstanceState.getSerializable("pwd3Lock");
            	permissionsPendingAction=(String)savedInstanceState.getSerializable("permissionsPendingAction");
            	countPermissionsAsks=(Integer)savedInstanceState.getSerializable("countPermissionsAsks");
    		}
			
			// Check purchase -> Do a finish
			
			if (Ads.checkPurchaseActivity(getActivity())<0){
				getActivity().finish();
			}
			Ads.incTicks(getActivity());
			
			
			// Becomes true when any async fragment is still running. The UI then stays locked and
			// the list load is skipped, because that task's onPostExecute result reloads the list.
			boolean requestUI=false;
			
			// CHECK ASYNC Export TXT
			if (fragmentAsyncExportTXT!=null){
				if (fragmentAsyncExportTXT.getIsRunning()){
					lockUI();
					requestUI=true;
				}
			}
			
			// CHECK ASYNC Set template
			if (fragmentAsyncSetTemplate!=null){
				if (fragmentAsyncSetTemplate.getIsRunning()){
					lockUI();
					requestUI=true;
				}
			}
			
			// CHECK ASYNC Cloud 
			if (fragmentAsyncCloud!=null){
				if (fragmentAsyncCloud.getIsRunning()){
					lockUI();
					requestUI=true;
				}
			}
			

			// CHECK ASYNC Delete unchanged
			if (fragmentAsyncDeleteUnchangedRows!=null){
				if (fragmentAsyncDeleteUnchangedRows.getIsRunning()){
					lockUI();
					requestUI=true;
				}
			}
			
			// CHECK ASYNC Switch excel format (XLSX -> XLS)
			if (fragmentAsyncSwitchExcelFormat!=null){
				if (fragmentAsyncSwitchExcelFormat.getIsRunning()){
					lockUI();
					requestUI=true;
				}
			}
			
			
			
			// Check if UI must be updated
			if (!requestUI){
				// The list is loaded here only when nothing is running.
				printItemList();
			}
				
	}
   
    // Print records
    private void printItemList(){
    	// Locks first; LoaderAsyncTask.onPostExecute unlocks once the cards are in the adapter.
    	lockUI();
        new LoaderAsyncTask(this).execute();
    }
    
    
    
   @Override
   public void onDestroy(){
	   	// Clearing these means any card listener that fires after destruction fails inside its own
	   	// try block instead of keeping the menu alive.
	   	popupmenu=null;
	   	popupmenuCard=null;
   		super.onDestroy();
   }
    
    
    @Override
    public void onResume(){
    	super.onResume();
    	// Ends any GPS work started by other screens before this list is shown.
    	GPSTools.gpsForceEnd();
        

        setActivityTitle();

        // Check external storage
        if (!ExternalStoragePublicData.isExternalStorageAvailable() ||
            	ExternalStoragePublicData.isExternalStorageReadOnly()){
        	// Without writable external storage the scanpet folder cannot be listed, so the screen
        	// is closed.
        	toastError(R.string.savesettings_no_directory);
        	getActivity().finish();
        }
        
        // Stays locked until the LoaderAsyncTask started at the end of this method unlocks it.
        lockUI();
        
        
    	try{
            // Dropbox client
            if (uploadingDropboxFirstTime){
	            try {
	                if (dropboxClient==null){
	                	// A null client means no stored Dropbox login yet, so authentication is
	                	// started and this resume stops there.
	                	dropboxClient=DropboxHelperV2.createClient(
	                			getActivity().getApplicationContext());
	
	                	// Not authenticated yet?
	                	if (dropboxClient==null){
		                    // Start authentication
		                	DropboxHelperV2.initAuthentication(getActivity());
	                	} 
	                }
	                
	                // If already authenticated .. run upload
	                if (dropboxClient!=null){
		                    try {
		                    	// Start upload
		                        if (uploadingDropbox){
		                        	// Runs only when an upload was actually requested;
		                        	// processCloudAsync locks the UI again and sets the flags once
		                        	// more.
		                        	processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);
		                        }
		                    } catch (IllegalStateException ex) {
		                    	// An IllegalStateException from starting the upload is treated as
		                    	// a failed Dropbox link and closes the screen.
		                    	toastError(R.string.dropbox_link_ko);
		                    	getActivity().finish();    
		                    }
	                }
	                
	                
	            } catch (Exception e){
	            	e.printStackTrace();
	            }
            }

    	} catch (Exception e){
    		e.printStackTrace();
    	}
       
        
        // Runs on every resume, refreshing the list and unlocking the UI that was locked above.
        new LoaderAsyncTask(this).execute();
        
    }
    
    private void setActivityTitle(){
    	String title;
        try {
        	// Assumes the host is a NavigationDrawerBaseActivity; drawer entry 4 is marked as
        	// checked. Any failure is only printed.
        	title=getResources().getString(R.string.file_title);
			((NavigationDrawerBaseActivity)getActivity())
				.setTitle(title);
			((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(4, true);
			getActivity().getActionBar().setIcon(R.drawable.ic_cellphone_android);     
        } catch (Exception e){
        	e.printStackTrace();
        }       
    }
    
    @Override
   public void onPause(){
    	// The permission warning is dismissed so it does not outlive the screen, and the
    	// action-bar icon set in setActivityTitle is swapped back.
    	super.onPause();

 		try {
 			if (permissionsWarningDialog!=null){
 				permissionsWarningDialog.dismiss();
 				permissionsWarningDialog=null;
 			}
 		} catch (Exception e){
 		}
 		
    	try{
		  getActivity().getActionBar().setIcon(R.drawable.icon2);     
    	} catch (Exception e){
      	  e.printStackTrace();
      }
    }
    
    @Override
    public void onStop(){
    	try{
    		// Closes an open card menu; a null menu or a dismiss error is ignored.
    		popupmenu.dismiss();
    	} catch (Exception ignored){    		
    	}
    	
    	super.onStop();
    }
    

    // Close the activity
    private final void finishThis(){
    	// Reset is dialog acitivity a true -> Restart activity pressing home
    	PermissionsHelper.resetIsAndroiddialogShowing();
     // Resetting the permission-dialog flag first lets the activity restart cleanly from the home
     // screen. Any failure to finish is ignored.
     try {    	
    	 getActivity().finish();
     } catch (Exception e){
     }
    }
    

	
	
	// Return from cloud delivers
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Account picker
		if (requestCode==1041){
            // Result of the account picker launched by openGDriveConnection; the picker returns
            // the chosen name under the "authAccount" extra.
            if (resultCode==Activity.RESULT_OK && data!=null &&
            	data.getExtras()!=null){
            	String accountName=data.getStringExtra("authAccount");
            	if (accountName!=null){
	    	        // Storing the account lets later openGDriveConnection calls skip the picker.
	    	        AppConfig.setGDriveUser(getActivity(), accountName);
	    	        
	    	        // Initialize credentials and service object.
	    	        if (mCredential==null)
		    	        mCredential = GoogleAccountCredential.usingOAuth2(
		    	            getActivity(), Arrays.asList(DRIVE_SCOPES));
		    	    mCredential.setSelectedAccountName(accountName);
			    	mService=GDriveFragmentHelper.getDriveService(mCredential);
	
			    	// Resumes the upload that was waiting for an account, using the kept
			    	// pendingFileName and photo mode.
			    	processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
            	}
            }			
		}
		else 
			// Authorization
			if (requestCode==1042){
				// requestCode 1042 is handled as an authorization result: OK retries the upload,
				// and any other result shows the link error.
				if (resultCode==Activity.RESULT_OK){
					processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
				}
				else {
					toastError(R.string.gdrive_link_ko);
				}
			} 
			
	}
	
	
	
	// LOCK UI
	private void lockUI(){
		// Locked state: the list and cancel button are hidden; hideList(false) belongs to the base
		// class. Errors such as views not yet created are only printed.
		try {
			cancelButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			hideList(false);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private void unLockUI(){
		try {
		    // The reverse of lockUI; it is called when a load or task ends.
		    displayList();
			cancelButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	
	private void toastError(int resId){
		// Error and success toasts come in two forms each, one taking a string resource and one
		// taking a ready-made message.
		ToastTools.showErrorToast(getActivity(), resId);
	}
	private void toastError(String msg){ 
		ToastTools.showErrorToast(getActivity(), msg);
	}
	private void toastOK(int resId){
		ToastTools.showStyledToast(getActivity(), resId, 1, 
				R.drawable.ic_action_accept, 1, true);
	}
	
	private void toastOK(String msg){
		ToastTools.showStyledToast(getActivity(), msg, 1, 
				R.drawable.ic_action_accept, 1, true);
	}
	
	
	/**
	 * Static with a weak reference so the background work does not keep a destroyed fragment
	 * alive. It returns null when the folder cannot be created or listed, and onPostExecute then
	 * closes the screen.
	 */
	static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>>{
		WeakReference<FileFragment> fragRef;
		
		LoaderAsyncTask(FileFragment frag){
   		 	fragRef=new WeakReference<FileFragment>(frag);
		}
	
		@Override
		protected ArrayList<Card> doInBackground(Void... arg0){
	       ArrayList<Card> cards=new ArrayList<Card>();
				
		        // Check / create path where files are
				try {
					// Ensures the folder exists before listing, so a first run shows an empty list
					// instead of failing.
					ExternalStoragePublicData.createDirectory("scanpet");
					// The list is written into the fragment from this background thread.
					fragRef.get().listaFicheros=ExternalStoragePublicData.getFilesInPath("scanpet", true);

					if (fragRef.get().listaFicheros==null){
						// External storage not available
							return null;
					}
					
					// Sort list
					Collections.sort(fragRef.get().listaFicheros);
					
					// Print list -> List is not null
					MyCard card;
					int i=0;
					String fileName;
					// Read once per load so every card is compared against the same template and
					// output names.
					String fichPlantilla=AppConfig.getFichPlantilla(fragRef.get().getActivity());
					String fichActual=AppConfig.getFichActual(fragRef.get().getActivity());
					ListIterator<String> iterator=fragRef.get().listaFicheros.listIterator();
					while (iterator.hasNext()){
						fileName=iterator.next();
						try {
							// A failure while building one card is swallowed inside the loop, so
							// only that file is skipped.
							card=new MyCard(fragRef.get().getActivity()); 
							// Ids run from 0 in sorted order.
							card.vo.id=i++;
							card.vo.mainTitle=fileName; // file name
							// The template is checked first, so a file that is both template and
							// output is shown as the template (tipo 2).
							if (fileName.equals(fichPlantilla)){
								card.vo.tipo=2;
								card.vo.resourceIdThumb=R.drawable.ic_clipboard_text;
							} 
							else 
								if (fileName.equals(fichActual)){
									card.vo.tipo=1;
									card.vo.resourceIdThumb=R.drawable.ic_file_document_dark;
								}
								else {
									card.vo.tipo=0;
									card.vo.resourceIdThumb=R.drawable.ic_file_dark;
								}
							
					        //Listener
					        card.setOnClickListener(new Card.OnCardClickListener() {
				              @Override
					          public void onClick(Card card, View view) {
			                      try {
			                            // The listener looks up whatever FileFragment occupies
			                            // content_frame at click time rather than capturing this
			                            // one, so after recreation it reaches the live instance. A
			                            // different fragment there makes the cast throw, and the
			                            // exception is caught.
			                            FileFragment ff=(FileFragment)((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
			                            if (ff!=null){	                            
			                            	ff.editFile(((MyCard)card).vo.mainTitle);
			                            }
			                    	} catch (Exception e){
			                    		e.printStackTrace();
			                    	}
				              }
					        });
					        
					        card.setOnLongClickListener(new Card.OnLongCardClickListener() {
							  @Override
							  public boolean onLongClick(Card card, View view) {
								try {
		                            // Same lookup as the click listener; it records the card for
		                            // popupmenuListener and then opens the menu at the card.
		                            FileFragment ff=(FileFragment)((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
		                            if (ff!=null){
		                            	ff.popupmenuCard=((MyCard)card).vo;
		                            	ff.popupmenu.show(view);
		                            }
								} catch (Exception e){
									e.printStackTrace();
								}
								// Returning true consumes the long press.
								return true;
							  }
					        });
					        
							cards.add(card);
						} catch (Exception e){
							// Silenced
						}
					 }
				} catch (Exception e){
						// Any failure in listing, such as the fragment already gone, is reported
						// as null.
						return null;
				}
			
			return cards;
		    
		}// End doInBackground
		
		
		private void createPopupMenu(Card card, View view){
			FileFragment ff=(FileFragment)((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (ff!=null){
            	if (card!=null)
            		ff.popupmenuCard=((MyCard)card).vo; // Update this one
            	else
            		ff.popupmenuCard=null;
            	ff.popupmenu.show(view);
            }	
		}
		
		
		@Override
		protected void onPostExecute(ArrayList<Card> cards){
			// Quit -> Force end activity
			try {
				// Null means the folder could not be read, so an error is toasted and the activity
				// is closed. If even that throws because the fragment is detached, only finish is
				// attempted.
				if (cards==null){
					fragRef.get().toastError(R.string.savesettings_no_directory);
					fragRef.get().getActivity().finish();
				}
				else {
					fragRef.get().updateAdapter(cards);
					fragRef.get().unLockUI();
				}
			} catch (Exception e){
				try {
					fragRef.get().getActivity().finish();
				} catch (Exception ignored){					
				}
			}
		}
		
		
	}// End LoaderAsyncTask
	
	
	
	
	
	/**
	 * Clears and refills the shared adapter and then sets it on the list again; a null list leaves
	 * the current cards on screen.
	 */
	private void updateAdapter(ArrayList<Card> al){
		if (al!=null){
			mAdapter.clear();
			mAdapter.addAll(al);
			mListView.setAdapter(mAdapter);
		}
	}

	
	// ------------- CARDS ------------------
	
	
	public static class MyCard extends Card {
	    /**
	     * Weak so that cards held by the adapter do not pin a destroyed activity.
	     */
	    WeakReference<Context> ctxRef;
        /**
         * Holds the title, tipo and thumbnail; because it is serializable, the selected one can be
         * saved as popupmenuCard.
         */
        MyFileCardVO vo;
		
        // Constructor of the card, inflates the inner layout
        public MyCard(Context ctx) {
            // The inner layout inflated here provides the title bar, title, thumbnail and
            // contextual button used in setupInnerViewElements.
            super(ctx, R.layout.card_scanpet_file_inner_layout);
            ctxRef=new WeakReference<Context>(ctx);
            vo=new MyFileCardVO();            
        }

        // Custom setup for the inner element, we link the object with the view
        @Override
         public void setupInnerViewElements(ViewGroup parent, View view) {
    		
        	// Binding is skipped once the context is gone.
        	if (ctxRef==null)
  	    	  return;

        	Context ctx=ctxRef.get();
  	    	if (ctx==null)
  	    	  return;
        	
	        // Retrieve the views of the inner layout
        	LinearLayout titleBar=(LinearLayout)parent.findViewById(R.id.inner_title_bar);
            TextView ttitle = (TextView) parent.findViewById(R.id.main_inner_title);
            ImageView thumb=(ImageView)parent.findViewById(R.id.main_inner_thumbnail);

            //Setup your components
            if (ttitle != null) {
                ttitle.setText(vo.mainTitle);
            }
            
            if (thumb!=null){
            	thumb.setImageDrawable(ctx.getResources().getDrawable(vo.resourceIdThumb));
            }
            
            // tipo 0 is a normal file, 1 the output file and 2 the template, as set in
            // LoaderAsyncTask; any other value leaves the layout's default colors.
            switch (vo.tipo){
            case 0:
        	   	ttitle.setTextColor(ctx.getResources().getColor(R.color.file_normal));
        	   	titleBar.setBackgroundColor(ctx.getResources().getColor(R.color.gray_background));
        	   break;
            case 1:
            	ttitle.setTextColor(ctx.getResources().getColor(R.color.file_output));
            	titleBar.setBackgroundColor(ctx.getResources().getColor(R.color.file_output_bg));
            	break;
            case 2:
               	ttitle.setTextColor(ctx.getResources().getColor(R.color.file_template));
               	titleBar.setBackgroundColor(ctx.getResources().getColor(R.color.file_template_bg));
               break;
            }
            
		    // Contextual button
		    ImageView contextual_button=(ImageView)parent.findViewById(R.id.contextual_button);
		    // The contextual button opens the same popup menu as a long press, for this card's vo.
		    contextual_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view){
				try {
                    FileFragment ff=(FileFragment)((Activity)view.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
                    if (ff!=null){
                    	ff.popupmenuCard=MyCard.this.vo;
                    	ff.popupmenu.show(view);
                    }
				} catch (Exception e){
					e.printStackTrace();
				}
			}    	
		    });
	    
	    
        }
    } // End CustomCard
	
	
	public void editFile(String nombre){
		try {
			// Kept so the warning dialog's confirmation in onDialogDone can open the same file.
			pendingFileName=nombre; // Update original name
			PermissionsHelper.resetIsAndroiddialogShowing();

			// Only files that are neither the output nor the template get the warning; confirming
			// it comes back as DIALOG_LOAD_FILE and calls editFileAction.
			if (!pendingFileName.equals(AppConfig.getFichActual(getActivity())) &&
				!pendingFileName.equals(AppConfig.getFichPlantilla(getActivity()))){
	            // Warning dialog
	            String msg = getResources().getString(R.string.editexcel_warning_title);
	            String msg2 = getResources().getString(R.string.editexcel_warning);
	            FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
	            DialogFragment newFragment=CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
	            		R.drawable.dialogbox_shape_rect_material_orange,
	            		R.drawable.ic_action_warning, msg, msg2, 
	            		R.drawable.dialogbox_shape_circle_material_green,
	            		R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null, 
	            		R.drawable.dialogbox_shape_circle_material_red,
	            		R.drawable.ic_action_cancel, 0, null   	);
	            newFragment.show(fragmentTransaction, DIALOG_LOAD_FILE);
			}
			else {
				// Template or output file
				editFileAction(pendingFileName);
			}
		} catch (Exception e){
			// Any error here closes the screen through finishThis.
			e.printStackTrace();
	    	// Any problem -> Caller to finish
	    	finishThis();
		}
	}
	
	private void editFileAction(String nombre){
		// A null name opens nothing.
		if (nombre==null)
			return;
		
		AppConfig.barcode=""; /* Force to avoid notify */
		
		FilterFragment f=new FilterFragment();
		Bundle args=new Bundle();
		args.putString("file_to_send", nombre);
		f.setArguments(args);
		
		// Added to the back stack so Back returns to this list.
		getFragmentManager().beginTransaction().addToBackStack(FRAGMENT_TAG)
				.replace(R.id.content_frame, f).commit();
	}

	
	private void exportTxt(String fichName){
		// Check external storage
		if (fichName==null || fichName.trim().equals("") || !BasicStorage.isValidFileName(fichName))
			toastError(R.string.error_invalid_filename);
        else
        	if (!ExternalStoragePublicData.isExternalStorageAvailable() ||
        		ExternalStoragePublicData.isExternalStorageReadOnly())
        		toastError(R.string.error_SDnotpresent);
            else {
            		// Call async export TXT
            		lockUI();
            		// The UI stays locked until onPostExecute receives the export result.
            		fragmentAsyncExportTXT.doAction(fichName);
            }
	}

	
    private void switch_XLS_XLSX(String fichName){
        // Kept for DIALOG_SWITCH_XLS_XLSX, whose confirmation calls switch_XLS_XLSX_Action.
        pendingFileName=fichName;
        
        String title = getResources().getString(R.string.switch_excel_format);
        String msg2= getResources().getString(R.string.switch_excel_dialog_text);
        FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
        DialogFragment newFragment=CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
        		R.drawable.dialogbox_shape_rect_material_blue,
        		R.drawable.ic_file_export, title, msg2, 
        		R.drawable.dialogbox_shape_circle_material_green,
        		R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null, 
        		R.drawable.dialogbox_shape_circle_material_red,
        		R.drawable.ic_action_cancel, 0, null   	);
        newFragment.show(fragmentTransaction, DIALOG_SWITCH_XLS_XLSX);
    }

	
    private void switch_XLS_XLSX_Action(String fichName){
		// Check external storage
		if (fichName==null || fichName.trim().equals("") || !BasicStorage.isValidFileName(fichName))
			toastError(R.string.error_invalid_filename);
        else
        	if (!ExternalStoragePublicData.isExternalStorageAvailable() ||
        		ExternalStoragePublicData.isExternalStorageReadOnly())
        		toastError(R.string.error_SDnotpresent);
            else {
            		// Call async switch excel format
            		lockUI();
            		fragmentAsyncSwitchExcelFormat.doAction(fichName);
            }
	}
	

    private void deleteUnchangedRows(String fichName){
        
        // Kept because the three-button dialog only returns a message; onDialogDone maps "OK_1" to
        // mode 1 and any other confirmation to mode 2.
        pendingFileName=fichName;
        
        FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
        String msg2 = String.format(getResources().getString(R.string.delete_rows_file), fichName);
        
        DialogFragment newFragment=CustomDialogMessage3Buttons.newInstance(R.id.content_frame,
        		R.drawable.dialogbox_shape_rect_material_orange,
		  		 R.drawable.ic_action_warning,
				 getResources().getString(R.string.delete_rows_title), 
	             msg2,
	             R.drawable.dialogbox_shape_rect_material_green,
	             R.drawable.ic_action_accept, 0, 
	             getResources().getString(R.string.button_yes),
	             R.drawable.dialogbox_shape_rect_material_orange,
	             R.drawable.ic_block_helper, 0, 
	             getResources().getString(R.string.button_no),
	             R.drawable.dialogbox_shape_rect_material_red,
	             R.drawable.ic_action_cancel, R.anim.amiwiki_wizard_show, 
	             getResources().getString(R.string.button_cancel));
    
    
        newFragment.show(fragmentTransaction, DIALOG_DELETE_UNCHAGED_ROWS);
   }

   
    private void deleteUnchangedRowsAction(String fichName, int mode){
        // Borrar filas no editadas
        lockUI();
        
        // The mode is passed straight to the task; the result comes back under the
        // delete-unchanged tag.
        fragmentAsyncDeleteUnchangedRows.doAction(fichName, mode);
    }

    
    private void borrarFichero(String nombre){
        // Kept for DIALOG_DELETE_RECORD, whose confirmation calls borrarFicheroAction.
        pendingFileName=nombre;
        
        FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
        String msg2 = String.format(getResources().getString(R.string.delete_file), nombre);
        String msg = getResources().getString(R.string.delete_file_title);

        DialogFragment newFragment=CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
        		R.drawable.dialogbox_shape_rect_material_orange,
        		R.drawable.ic_action_warning, msg, msg2, 
        		R.drawable.dialogbox_shape_circle_material_green,
        		R.drawable.ic_delete, R.anim.dialogbox_zoom_blink, null, 
        		R.drawable.dialogbox_shape_circle_material_red,
        		R.drawable.ic_action_cancel, 0, null   	);
        newFragment.show(fragmentTransaction, DIALOG_DELETE_RECORD);
   }
    
    private void borrarFicheroAction(String nombre){
             // Null means nothing is pending, so nothing is deleted.
             if (nombre==null)
            	 return;
             
             lockUI();
             
             try {
            	 // Delete file
				 ExternalStoragePublicData.deleteFile("scanpet", nombre);
				 
				 // Delete associated folder
				 try {
					 // The photo folder is named "PHOTOS_" plus the file name, for example
					 // "PHOTOS_stock.xls". Failing to remove it does not fail the delete.
					 ExternalStoragePublicData.deleteDir("scanpet", "PHOTOS_"+nombre);
				 } catch (Exception ignored){				 
				 }
				 
				 // Show message
				 toastOK(String.format(getResources().
						 getString(R.string.delete_file_ok),
						 nombre));
             } catch (Exception e){
				 // A failure in deleting the file itself shows the error, but the list is still
				 // reloaded.
				 toastError(String.format(getResources().
						 getString(R.string.err_delete_file),
						 nombre));
             }
             
             // The reload also unlocks the UI locked above.
             printItemList();
    }
    
    
    private void hacerFichActual(String nombre){
			// Runs at once with no async task; the reload shows the file with the output style
			// (tipo 1).
			AppConfig.setFichActual(getActivity(), nombre);
	    	toastOK(String.format(getResources().
    					getString(R.string.msg_file_actual),
    					nombre));
	    	printItemList();
    }
    
    private void hacerPlantilla(String nombre){
    	
    	// Check external storage
		if (!ExternalStoragePublicData.isExternalStorageAvailable() ||
        	ExternalStoragePublicData.isExternalStorageReadOnly())
        	toastError(R.string.error_SDnotpresent);
        else {
        	// ASYNC task
    		lockUI();
    		// The result comes back under the set-template tag and is handled by
    		// hacerPlantillaPostProcess.
    		fragmentAsyncSetTemplate.doAction(nombre);
        }    	
    }

	   // Configurar plantilla
	    private void hacerPlantillaPostProcess(String fichOrigen, int fila_ini, int fila_fin, 
	    		int format){
	        // Format 0 makes sure the name ends in .xls and format 1 in .xlsx, comparing trimmed
	        // and upper-cased, so "stock" with format 1 becomes "stock.xlsx" while "Stock.XLSX"
	        // stays the same. Any other format keeps the name.
	        String msg;
	        
	        // Rename depending of format
	        if (format==0){
	        	if (!fichOrigen.trim().toUpperCase().endsWith(".XLS")){
	        		msg=fichOrigen+".xls";
	        	}
	        	else 
	        		msg=fichOrigen;
	        }
	        else if (format==1){
	        	if (!fichOrigen.trim().toUpperCase().endsWith(".XLSX")){
	        		msg=fichOrigen+".xlsx";
	        	} else msg=fichOrigen;
	        }
	        else
	        	msg=fichOrigen;
	        
	        // A changed name means the task wrote the file under the new extension. Any existing
	        // target is backed up, then the file and its photo folder are renamed and the template
	        // and output settings are updated. A rename error is only printed and the steps below
	        // still use the new name.
	        if (!msg.equals(fichOrigen)){
	        	// File has been newly generated with right format
	        	// Rename original to old
	        	BasicStorage.backupFileIfAlreadyExists("scanpet", msg);
	        	try {
	        		ExternalStoragePublicData.renameFile("scanpet", fichOrigen, msg);
	        		ExternalStoragePublicData.renameFile("scanpet", "PHOTOS_"+fichOrigen, 
	        									"PHOTOS_"+msg);
	        		AppConfig.setTemplateOutput(getActivity().getApplicationContext(), fichOrigen, msg);
	        	} catch (Exception renaming_exception){
	        		renaming_exception.printStackTrace();
	        		// Take rest of actions as renaming goes ok
	        	}
	        }
	        
	        // The template setting always ends on the final name, renamed or not.
	        AppConfig.setFichPlantilla(getActivity(), msg);
			// -1 in either position means no row range was found; otherwise the user is asked
			// whether to use the range, and the answer is handled by the two listeners below.
			if (fila_ini!=-1 && fila_fin!=-1){
		   		// Suggest the detected rows
                    pendingFilaInicial=fila_ini;
                    pendingFilaFinal=fila_fin;
                    pendingFileName=msg;
	         		// The suggestion text takes the first and last rows in that order, for example
	         		// 2 and 150.
	         		String msg3=String.format(getResources().getString(R.string.suggest_rows_text), fila_ini, fila_fin);
	         		String title = getResources().getString(R.string.suggest_rows_title);
	         		String positive = getResources().getString(R.string.button_yes);
	         		String negative = getResources().getString(R.string.button_no);
	    		
	            AlertDialog.Builder alertDialogBuilder=new AlertDialog.Builder(getActivity());
	            alertDialogBuilder
	                .setTitle(title)
	                .setMessage(msg3)
	                .setPositiveButton(positive,
	                onClickPositive)
	                .setNegativeButton(negative,
	                onClickNegative)
	                .show();
			} else {
				toastOK(String.format(getResources().getString(R.string.msg_file_template), 
	        			msg));
				printItemList();			
			}
	    }
	
	    DialogInterface.OnClickListener onClickPositive=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
    		 	// Rows are stored as strings; the reload afterwards also unlocks the UI.
    		 	AppConfig.setFilaFin(
    		 			getActivity(), ""+pendingFilaFinal);
    		 	AppConfig.setFilaInicio(
    		 			getActivity(), ""+pendingFilaInicial);	    		 					 	
    		 	String msg2=String.format(
    		 			getResources().getString(R.string.msg_file_template), 
    		 			pendingFileName);
    		 	toastOK(msg2);
    		 	printItemList();
			}
	    };
	    
	    DialogInterface.OnClickListener onClickNegative=new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
   		 // Declining keeps the stored rows and only confirms the template and reloads.
   		 String msg2=String.format(
   				 getResources().getString(R.string.msg_file_template), 
   				 pendingFileName);
   		 toastOK(msg2);
   		 printItemList();   		  		   		 
			}
	    };

	    private void enviarCorreo(String nombre){
	        // A null name opens nothing.
	        if (nombre==null)
	       	 return;
	        
	        EmailFragment ef=new EmailFragment();
	        Bundle args = new Bundle();
	        // The email screen gets the file under the same "file_to_send" key used for the filter
	        // screen.
	        args.putString("file_to_send", nombre);
	        ef.setArguments(args);
	        
	        FragmentManager fm=getFragmentManager();
	        
	        fm.beginTransaction().addToBackStack(FRAGMENT_TAG)
					.replace(R.id.content_frame, ef).commit();
	    }
	
	    private void enviarExterno(String nombre){
	    	// Open excel in external app
	    	try {
		    	// Resolves the full path in the scanpet folder and hands it to an external app;
		    	// failures are only printed.
		    	String pathToSend=
		    			ExternalStoragePublicData.getFileName("scanpet", nombre);
		    	IntentsTools.editFile(getActivity(), pathToSend);
	    	} catch (Exception e){
	    		e.printStackTrace();
	    	}
	    }
	    
	private void cambiarNombre(String nombreFichOrigen) {
		// Kept for DIALOG_RENAME_RECORD, whose confirmation passes the typed name to
		// cambiarNombreAction.
		pendingFileName=nombreFichOrigen;
		String msg=String.format(getResources().
				getString(R.string.rename_file), 
				nombreFichOrigen);
		String msg2=getResources().
			getString(R.string.rename_file_title);
		
		// Generate default file name and extension	
		String fileTitle="", fileExtension="";
		try {
			// The split supplies the editable title and a separate extension; if it fails, both
			// stay empty.
			String[] splitted=BasicStorage.getFileNameSplitted(nombreFichOrigen);
			
			fileTitle=splitted[0];
			fileExtension=splitted[1];
		} catch (Exception ignored){
			
		}
		
		// A dot is added only when there is an extension, so "xls" becomes ".xls" and an empty
		// extension stays empty.
		if (fileExtension!=null && !fileExtension.equals(""))
			fileExtension="."+fileExtension;
		
        FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
        DialogFragment newFragment=CustomDialogMessageEdittextRenameFile2Buttons.newInstance(R.id.content_frame,
        		R.drawable.dialogbox_shape_rect_material_blue,
		  		 R.drawable.ic_border_color, msg2, msg, fileTitle, fileExtension,
        		R.drawable.dialogbox_shape_circle_material_green,
        		R.drawable.ic_action_accept, R.anim.dialogbox_zoom_blink, null, 
        		R.drawable.dialogbox_shape_circle_material_red,
        		R.drawable.ic_action_cancel, 0, null   	);
		
        newFragment.show(fragmentTransaction, DIALOG_RENAME_RECORD);
	}
	
    private void cambiarNombreAction(String oldName, String newName){
    	
            // Locks at the start and unlocks at the end, even when the name is rejected.
            lockUI();
            
	            // CHECK not to use rename to delete files
	            if (newName==null || newName.trim().equals("") ||
	            	!BasicStorage.isValidFileName(newName)){
	            	toastError(R.string.error_invalid_filename);
	            }
	            else {
	            	if (oldName!=null){
	            		// Renaming to the same name does nothing. Otherwise any file already named
	            		// newName is backed up first, then the file and its "PHOTOS_" folder are
	            		// renamed and template or output settings pointing at oldName are updated.
	            		if (oldName!=null && !oldName.equals(newName)){
	            			BasicStorage.backupFileIfAlreadyExists("scanpet", newName);

	            			try {
			            		ExternalStoragePublicData.renameFile("scanpet", oldName, newName);
			            		ExternalStoragePublicData.renameFile("scanpet", 
			            				"PHOTOS_"+oldName, 
			            				"PHOTOS_"+newName);
			            		AppConfig.setTemplateOutput(getActivity().getApplicationContext(), oldName, newName);
	            			} catch (Exception e){
			            		// On failure the error is toasted and the list is still reloaded
			            		// below.
			            		toastError(R.string.error_rename_filename);
	            			}
	            			printItemList();
	            		}
	            	}	            					 	
	            }  
			
    		unLockUI();   					 	
	}
	
	
	
	
	@Override
	public boolean onBackPressed() {
    // Before the views exist, Back is consumed without finishing. While busy it returns false, and
    // otherwise the screen closes and true is returned.
    if (mProgressContainer==null)
        return true;
    if (mProgressContainer.getVisibility()==View.VISIBLE)
        return false;
    
    // Reset is dialog acitivity a true -> Restart activity pressing home
    PermissionsHelper.resetIsAndroiddialogShowing();    

	finishThis();
	
	return true;
	}
	

	private final View.OnClickListener cancelButtonListener=new View.OnClickListener(){
		  @Override
		  public void onClick(View v) {
			  // Ignored while work is in progress.
			  if (mProgressContainer.getVisibility()!=View.VISIBLE)
				  finishThis();
		  }
	};
	
	
	private final View.OnClickListener backButtonListener=new View.OnClickListener(){
		@Override
		public void onClick(View v){
	    	if (mProgressContainer.getVisibility()!=View.VISIBLE){
	        	// Reset is dialog acitivity a true -> Restart activity pressing home
	    		PermissionsHelper.resetIsAndroiddialogShowing();
	    		getActivity().finish();
	    	}
		}
	};
	

	
	
	/**
	 * Dispatches a menu choice to the action for popupmenuCard's file. A null card throws on
	 * mainTitle, and the exception is caught and printed.
	 */
	private CardPopupMenu.OnActionItemClickListener popupmenuListener=new CardPopupMenu.OnActionItemClickListener(){
		@Override
		public void onItemClick(CardPopupMenu menu, int pos, int actionId){
		 // Reset is dialog acitivity a true -> Restart activity pressing home
         PermissionsHelper.resetIsAndroiddialogShowing();
         
		 try{ 
			  String fichName=popupmenuCard.mainTitle; 
			  switch (actionId){
		   	   case ACTION_DELETE:
		  		   borrarFichero(fichName);
		  		   break;
		  		   
		   	   case ACTION_RENAME:
		  		   cambiarNombre(fichName);
		  		   break;
		  		
		   	   case ACTION_EMAIL:
		  		   enviarCorreo(fichName);
		  		   break;
		  		
		  	   case ACTION_EXTERNAL:
		  		   enviarExterno(fichName);
			  	   break;
			  	   
			  	   
		  	   case ACTION_DROPBOX_UPLOAD:
		           dropboxUpload(fichName);
			  	   break;
			  	   
			  	   
		  	   case ACTION_DROPBOX_DOWNLOAD:
		  		   dropboxDownload();
			  	   break;
			  	   
			  	   
		  	   case ACTION_GDRIVE_UPLOAD:
		  		   GDriveUpload(fichName);
			  	   break;

		  	   case ACTION_GDRIVE_DOWNLOAD:
		  		   GDriveDownload();
			  	   break;

		  	   case ACTION_SET_TEMPLATE:
		  		   hacerPlantilla(fichName);
			  	   break;

		  	   case ACTION_SET_OUTPUT:
		  		   hacerFichActual(fichName);
			  	   break;

		  	   case ACTION_DELETE_UNCHANGED:
		  		   deleteUnchangedRows(fichName);
			  	   break;

		  	   case ACTION_EXPORT_TXT:
		  		   exportTxt(fichName);
			  	   break;
			  	
		  	   case ACTION_SWITCH_XLS_XLSX:
		  		   switch_XLS_XLSX(fichName);
			  	   break;
		  	   
			   }
		 } catch (Exception e){
			 e.printStackTrace();
		 }
		}
	};
	

	// Implements show help
	@Override
	public void showHelp(){
	      // Help is not offered while work is in progress.
	      if (mProgressContainer.getVisibility()==View.VISIBLE)
	    	  return;
	      
	      FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
	      DialogFragment newFragment=CustomDialogHelp.newInstance(R.id.content_frame,
		  getResources().getString(R.string.help_pet), 
		  R.layout.file_help);
	      newFragment.show(fragmentTransaction, DIALOG_HELP); 
	}

	
	// Generic dialog done
	@Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // Each tag is checked independently and only a non-cancelled result acts, always on
        // pendingFileName; every call then goes on to onDialogDonePermissions.
        if (tag.equals(DIALOG_DELETE_RECORD)) {
            if (!cancelled) { 
	        	borrarFicheroAction(pendingFileName);
            } 
        }
        
        if (tag.equals(DIALOG_RENAME_RECORD)) {
            if (!cancelled) { 
            	// The dialog text is the whole new file name, which cambiarNombreAction checks.
            	cambiarNombreAction(pendingFileName, message.toString());
            } 
        }
        
        if (tag.equals(DIALOG_LOAD_FILE)) {
            if (!cancelled) { 
            	editFileAction(pendingFileName);
            } 
        }
        
        if (tag.equals(DIALOG_GDRIVE_UPLOAD)) {
            if (!cancelled) { 
            	GDriveUploadAction(pendingFileName);
            } 
        }

        if (tag.equals(DIALOG_DROPBOX_UPLOAD)) {
            if (!cancelled) { 
            	dropboxUploadAction(pendingFileName);
            } 
        }
        
        if (tag.equals(DIALOG_DELETE_UNCHAGED_ROWS)) {
            if (!cancelled) { 
            	// "OK_1" selects mode 1; any other non-cancelled answer selects mode 2.
            	if (message.equals("OK_1"))
            		deleteUnchangedRowsAction(pendingFileName, 1);
            	else 
            		deleteUnchangedRowsAction(pendingFileName, 2);
            } 
        }
        
        if (tag.equals(DIALOG_SWITCH_XLS_XLSX)) {
            if (!cancelled) { 
            	switch_XLS_XLSX_Action(pendingFileName);
            } 
        }


		// Handle dialogs completed
		onDialogDonePermissions(tag, cancelled, message);
		
	}

	
	
	
	
	// Cloud operations
	
	
	
    private void uploadImages(int op){
        
		// Reset to 0 to match the preselected first choice; choices 0, 1 and 2 map directly onto
		// uploadPhotos.
		uploadPhotos=0;
		
        final CharSequence[] items={
        		getResources().getString(R.string.dlgimg_upload_opc_noupload),
        		getResources().getString(R.string.dlgimg_upload_opc_uploadall), 
        		getResources().getString(R.string.dlgimg_upload_opc_uploadnoexist)};
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle(getResources().getString(R.string.dlgimg_upload_title));
            
        builder.setSingleChoiceItems(items, 0, 
        new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){   						 	
				if (which==0){
					uploadPhotos=0;
				}
				if (which==1){
					uploadPhotos=1;
				}
				if (which==2){
					uploadPhotos=2;
				}
			}
        });
		        
        // op only picks the icon, the button label and the target service; both buttons upload
        // pendingFileName with the chosen photo mode.
        if (op==ACTION_GDRIVE_UPLOAD){
			builder.setIcon(R.drawable.gdrive_little);
			builder.setPositiveButton(getResources().getString(R.string.gdrive_upload),
				     	       new DialogInterface.OnClickListener() {
   	   	           public void onClick(DialogInterface dialog, int id) {
   	   	               processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
   	   	           }
   	   	    	   });
        }
        else {
			builder.setIcon(R.drawable.dropbox_little);
			        builder.setPositiveButton(getResources().getString(R.string.dropbox_upload),
			     	                         new DialogInterface.OnClickListener() {
			     	           public void onClick(DialogInterface dialog, int id) {
			        	           processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);
			     	           }
			     	    	   });
        }
        		
        AlertDialog dialog=builder.create();
        dialog.show();
    }

    
    
   private void GDriveUpload(String nombre) {
    	// Reset is dialog acitivity a true -> Restart activity pressing home
    	PermissionsHelper.resetIsAndroiddialogShowing();
	  
	    pendingFileName=nombre;
	    // Without runtime permissions, or once get-accounts is granted, the confirmation is shown
	    // at once; otherwise the action is remembered and resumed in onRequestPermissionsResult.
	    if (!PermissionsHelper.isDynamicPermissionsActive() ||
	    	PermissionsHelper.isGetAccountsPermissionGranted(this)){	    	
	    	GDriveUploadWithPermission(nombre);
	    }
	    else {
	    	// ... otherwise request
	    	askPermissions("DIALOG_GDRIVE_UPLOAD");
	    }
   }
   
   
   private void GDriveUploadWithPermission(String nombre){
	   // Kept for DIALOG_GDRIVE_UPLOAD, whose confirmation calls GDriveUploadAction.
	   pendingFileName=nombre;
	   
	    FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
	    String msg2 = String.format(getResources().getString(R.string.gdrive_upload_warning), nombre);
		String title = getResources().getString(R.string.gdrive);
	    DialogFragment newFragment=CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
	    		R.drawable.dialogbox_shape_rect_material_blue,
	    		R.drawable.ic_google_drive, title, msg2, 
	    		R.drawable.dialogbox_shape_circle_material_green,
	    		R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink, null, 
	    		R.drawable.dialogbox_shape_circle_material_red,
	    		R.drawable.ic_action_cancel, 0, null   	);
	    newFragment.show(fragmentTransaction, DIALOG_GDRIVE_UPLOAD);  
   }
   
   
    private void GDriveUploadAction(String nombre){
        // Without a "PHOTOS_" folder the file is uploaded with photo mode 0 and no question;
        // otherwise the user chooses a mode in uploadImages.
        if (!fileHasImages(nombre)){
        	// No photos -> upload the file only
        	processCloudAsync(nombre, 0, UPLOAD_GDRIVE);
        }
        else {
        	// Else show dialog
            uploadImages(ACTION_GDRIVE_UPLOAD);
        }
    }
    
    
    
   /**
    * Returns true only when a stored account exists. With none, the account picker is started with
    * request code 1041 and false is returned, so the caller does not start the task;
    * onActivityResult resumes it.
    */
   private boolean openGDriveConnection(){
	   	String gdrive_user;
	   	boolean ret=false;

	   	gdrive_user=AppConfig.getGDriveUser(getActivity());
	   	
	    // Initialize credentials and service object.
	    mCredential = GoogleAccountCredential.usingOAuth2(
	            getActivity(),  Arrays.asList(DRIVE_SCOPES));


	    // No account yet -> pick one
	    if (gdrive_user==null){
	        startActivityForResult(
	            mCredential.newChooseAccountIntent(),
	                1041);
	    }
	    else {		
		    mCredential.setSelectedAccountName(gdrive_user);
		    mService=GDriveFragmentHelper.getDriveService(mCredential);
		    ret=true;
	    }
		    
	    return ret;
    }


   private void dropboxUpload(String nombre){
	    // Kept for DIALOG_DROPBOX_UPLOAD, whose confirmation calls dropboxUploadAction.
	    pendingFileName=nombre;
	    
        FragmentTransaction fragmentTransaction=getFragmentManager().beginTransaction();
	    String msg2 = String.format(getResources().getString(R.string.dropbox_upload_warning), nombre);
		String title = getResources().getString(R.string.dropbox);
	    DialogFragment newFragment=CustomDialogMessage2Buttons.newInstance(R.id.content_frame,
        		R.drawable.dialogbox_shape_rect_material_blue,
        		R.drawable.ic_dropbox, title, msg2, 
        		R.drawable.dialogbox_shape_circle_material_green,
        		R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink, null, 
        		R.drawable.dialogbox_shape_circle_material_red,
        		R.drawable.ic_action_cancel, 0, null   	);
        newFragment.show(fragmentTransaction, DIALOG_DROPBOX_UPLOAD);   
   }
    
   
    private void dropboxUploadAction(String nombre){
        // Same choice as GDriveUploadAction: no photo folder means upload with mode 0, otherwise
        // ask.
        if (!fileHasImages(nombre)){
        	// No photos -> upload the file only
        	processCloudAsync(nombre, 0, UPLOAD_DROPBOX);
        }
        else {
        	// Else show dialog
            uploadImages(ACTION_DROPBOX_UPLOAD);
        }
    }
    
    
    
    
    /**
     * Reuses an existing client; a null result from createClient means no stored login, reported
     * as false.
     */
    private boolean openDropboxConnection(){
	
	    // Check client
	    if (dropboxClient==null){
		    dropboxClient=DropboxHelperV2.createClient(getActivity().getApplicationContext());
    	}
	    
	    if (dropboxClient==null){
	    	return false;
	    }	    
	    else {
	    	return true;
	    }
    }
    
    
    
   private void dropboxDownload(){
	    // A password is required only for settings that are non-blank and enabled for the Dropbox
	    // file list. For example, with only password 2 set and enabled, only pwd2Lock is true and
	    // typing that password opens the list.
	    pwd1Lock=false;
	    pwd2Lock=false;
	    pwd3Lock=false;
	    
	    if (AppConfig.getPwd1(getActivity())!=null &&
	    	!AppConfig.getPwd1(getActivity()).trim().equals("") &&    
	    	AppConfig.getPwd1_dropbox_filelist(getActivity()))
	    	pwd1Lock=true;

	    if (AppConfig.getPwd2(getActivity())!=null &&
	    	!AppConfig.getPwd2(getActivity()).trim().equals("") &&
	    	AppConfig.getPwd2_dropbox_filelist(getActivity()))
	    	pwd2Lock=true;

	    if (AppConfig.getPwd3(getActivity())!=null &&
	    	!AppConfig.getPwd3(getActivity()).trim().equals("") &&
	    	AppConfig.getPwd3_dropbox_filelist(getActivity()))
	    	pwd3Lock=true;
	    
	    // If no one, feed and process the files
	    if (!(pwd1Lock || pwd2Lock || pwd3Lock)){
		    // With no lock the file list opens at once.
		    dropboxFilesAccessGranted();
	    } 
	    else {
            String msg=getResources().getString(R.string.pwd_dialog_text);
            String title=getResources().getString(R.string.chapter_pwd);
            String msg2=getResources().getString(R.string.firsttime_button_ok);
            final EditText input;
            input = new EditText(getActivity());
            
            new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(msg)
            .setView(input)
            .setPositiveButton(msg2, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                   int ret=0;

                   String tempPwd=input.getText().toString();
                   if (tempPwd==null){
                	   toastError(R.string.pwd_dialog_error);
                       return;
                   }
                   // Checks are independent, so matching any one locked password grants access; a
                   // wrong entry only toasts an error.
                   if (pwd1Lock && tempPwd.equals(AppConfig.getPwd1(getActivity()))){
                       ret=1;
                   }
                   if (pwd2Lock && tempPwd.equals(AppConfig.getPwd2(getActivity()))){
                       ret=1;
                   }
                   if (pwd3Lock && tempPwd.equals(AppConfig.getPwd3(getActivity()))){
                       ret=1;
                   }
                   if (ret!=0){
                       dropboxFilesAccessGranted();
                   }
                   else
                	   toastError(R.string.pwd_dialog_error);
            	}}).show();
	    }    
   }

   
    
   private void GDriveDownload(){
	    
	    // Same scheme as dropboxDownload, but it reads the Google Drive file-list flags.
	    pwd1Lock=false;
	    pwd2Lock=false;
	    pwd3Lock=false;
	    
	    if (AppConfig.getPwd1(getActivity())!=null &&
	    	!AppConfig.getPwd1(getActivity()).trim().equals("") && 
	    	AppConfig.getPwd1_gdrive_filelist(getActivity()))
	    	pwd1Lock=true;

	    if (AppConfig.getPwd2(getActivity())!=null &&
	    	!AppConfig.getPwd2(getActivity()).trim().equals("") && 
	    	AppConfig.getPwd2_gdrive_filelist(getActivity()))
	    	pwd2Lock=true;

	    if (AppConfig.getPwd3(getActivity())!=null &&
	    	!AppConfig.getPwd3(getActivity()).trim().equals("") && 
	    	AppConfig.getPwd3_gdrive_filelist(getActivity()))
	    	pwd3Lock=true;
	    
	    // If no one, feed and process the files
	    if (!(pwd1Lock || pwd2Lock || pwd3Lock)){
		    // Access still passes through the get-accounts permission check in
		    // gdriveFilesAccessGranted.
		    gdriveFilesAccessGranted();
	    } 
	    else {
            String msg=getResources().getString(R.string.pwd_dialog_text);
            String title=getResources().getString(R.string.chapter_pwd);
            String msg2=getResources().getString(R.string.firsttime_button_ok);
            final EditText input;
            input = new EditText(getActivity());
            
            new AlertDialog.Builder(getActivity())
            .setTitle(title)
            .setMessage(msg)
            .setView(input)
            .setPositiveButton(msg2, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int whichButton) {
                   int ret=0;

                   String tempPwd=input.getText().toString();
                   if (tempPwd==null){
                	   toastError(R.string.pwd_dialog_error);
                       return;
                   }
                   if (pwd1Lock && tempPwd.equals(AppConfig.getPwd1(getActivity()))){
                       ret=1;
                   }
                   if (pwd2Lock && tempPwd.equals(AppConfig.getPwd2(getActivity()))){
                       ret=1;
                   }
                   if (pwd3Lock && tempPwd.equals(AppConfig.getPwd3(getActivity()))){
                       ret=1;
                   }
                   if (ret!=0){
                       gdriveFilesAccessGranted();
                   }
                   else
                	   toastError(R.string.pwd_dialog_error);
            	}}).show();
	    }
	    
   }


    private void dropboxFilesAccessGranted(){
    	// Create dropbox list fragment
    	DropboxFileFragment dbff=new DropboxFileFragment();
        Bundle bn= new Bundle();
        // Replaces this screen with the Dropbox list on the back stack; it is given an empty
        // argument bundle.
        dbff.setArguments(bn);
        
        FragmentManager fm=getFragmentManager();
        
        fm.beginTransaction().addToBackStack(FRAGMENT_TAG)
				.replace(R.id.content_frame, dbff).commit();
	}

    
    
   private void gdriveFilesAccessGranted(){
    	
	   	// Same permission gate as GDriveUpload; a denied request resumes through the pending
	   	// action "DIALOG_GDRIVE_DOWNLOAD".
	   	if (!PermissionsHelper.isDynamicPermissionsActive() ||
	   		PermissionsHelper.isGetAccountsPermissionGranted(this)){
	   		
	   		gdriveFileWithPermission();
	    }
	    else {
	    	// ... otherwise request
	    	askPermissions("DIALOG_GDRIVE_DOWNLOAD");
	    }
	}
   
   
   private void gdriveFileWithPermission(){
		   	GDriveFileFragment gdff=new GDriveFileFragment();
		   	Bundle bn= new Bundle();
		   	gdff.setArguments(bn);
		   
		   	FragmentManager fm=getFragmentManager();
		   	// Added to the back stack, so Back returns to this list.
		   	fm.beginTransaction().addToBackStack(FRAGMENT_TAG)
		   			.replace(R.id.content_frame, gdff).commit();
   }
    
    
   private boolean fileHasImages(String nombre){
        // The photo folder is "PHOTOS_" plus the full file name, so "stock.xls" has photos when
        // "PHOTOS_stock.xls" exists.
        return ExternalStoragePublicData.folderExists("scanpet", "PHOTOS_"+nombre);
    }

    
	// Print the debug line
	private void debugToast(String msg){
			Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
	}

	
	private void processCloudAsync(String baseFileName, int pendingUploadPhotosMode, int cloudMode){
		
		// A null name, such as one cleared after an earlier upload, starts nothing.
		if (baseFileName==null)
			return;
		
        boolean success=true;
        
        
        // Setting both Dropbox flags before connecting lets onResume retry the upload after
        // authentication leaves the app.
        if (cloudMode==UPLOAD_DROPBOX){
        	uploadingDropbox=true;
	        uploadingDropboxFirstTime=true;
	        success=openDropboxConnection();
        }
        
        if (cloudMode==UPLOAD_GDRIVE){
        	uploadingGDrive=true;
        	success=openGDriveConnection();
        }

		// A failed connection starts nothing. For Dropbox it starts authentication when no client
		// exists; for Google Drive the account picker was already launched by
		// openGDriveConnection.
		if (!success){
	        if (dropboxClient==null && uploadingDropbox){
	         	DropboxHelperV2.initAuthentication(getActivity());
	        }
		} 
        else {
            // Both clients are passed whatever the mode; the photo mode and cloud mode are sent as
            // strings, for example "2" and "1" for missing-photos-only to Dropbox.
            lockUI();       	
			// ASYNC task 
			fragmentAsyncCloud.doAction(dropboxClient, mService, 
					baseFileName, ""+pendingUploadPhotosMode, ""+cloudMode);
        }

	}

	
	
    @Override
    // Bundle -> Retcode, Filename, Positions
    public void onPostExecute(String tag, Integer retCode, Bundle result){
    	
    	/* SET TEMPLATE */
    	if (tag!=null &&
    		tag.equals("FRAGMENT_FileFragmentAsyncSetTemplate")){
    		// Return codes 0 and 1 also serve as the format for hacerPlantillaPostProcess, so 0
    		// leads to .xls naming and 1 to .xlsx. -1 shows an open error and unlocks.
    		if (retCode==null || 
    			(retCode.intValue()==0 || retCode.intValue()==1)){
  	            hacerPlantillaPostProcess(result.getString("PAR_FILENAME"), 
	            		result.getInt("PAR_POS_INI"),
	            		result.getInt("PAR_POS_FIN"), retCode);
 			} 
	        else if (retCode.intValue()==-1) {
            	toastError(R.string.error_no_open);
            	unLockUI();
  			}    		
    	}
    		
    	
    	/* EXPORT TXT */
    	if (tag!=null &&
       		tag.equals("FRAGMENT_FileFragmentAsyncExportTXT")){
       		// Success reloads the list, which also unlocks; -1 shows an export error.
       		if (retCode==null || retCode.intValue()==0){
       			exportTXTPostProcess(result.getString("PAR_FILENAME"));
    		} 
            else if (retCode.intValue()==-1) {
            	toastError(R.string.error_export_filename);
            	unLockUI();
    		}    		
       	}
       		
    	
	  	/* EXCEL XLSX -> XLS */
    	if (tag!=null &&
    		tag.equals("FRAGMENT_FileFragmentAsyncSwitchExcelFormat")){
    		// This task's result code is read from the bundle's PAR_RETCODE rather than from
    		// retCode.
    		XLSXtoXLSFormatPostProcess(result.getString("PAR_FILENAME"), result.getInt("PAR_RETCODE"));    		
    	}
       		
    	
    	/* DELETE UNCHANGED */
    	if (tag!=null &&
    		tag.equals("FRAGMENT_FileFragmentAsyncDeleteUnchangedRows")){
    			String filename=result.getString("PAR_FILENAME");
    			int mode=result.getInt("PAR_IDACTION");
    			// The message is the menu label at index 5 followed by the file, for example
    			// "<label> -> stock.xls", used both as the success text and as the -1 error text.
    			String msgPre=getActivity().getResources().getStringArray(R.array.file_opc_menu)[5];
    			String aux=msgPre + " -> "+filename; 
    			
    			if (retCode==null || retCode.intValue()==0){
    				deleteUnchangedRowsPostProcess(aux);
    			}
    			else {
    				if (retCode.intValue()==-1) {
    					toastError(aux); 
    					unLockUI();
    				}    			
    				// -100 reports that there was not enough space.
    				if (retCode.intValue()==-100) {
    					toastError(R.string.copy_imgs_no_space); 
    					unLockUI();
    				}
    			}
       	}

    	/* CLOUD (DROPBOX, GDRIVE -> UPLOAD) */
       	if (tag!=null && tag.equals("FRAGMENT_FileFragmentAsyncCloud")){
       		// Success hands over the task's message; -1 shows a generic error.
       		if (retCode==null || retCode.intValue()==0){
       			cloudPostProcess(result.getString("PAR_FILENAME"), 
						   		 result.getString("PAR_IDACTION"),
						   		 result.getString("PAR_UPLOADPHOTOSMODE"),
						   		 result.getString("PAR_RETMESSAGE"));
    		} 
            else if (retCode.intValue()==-1) {
            	toastError("ERROR");
            	unLockUI();
            }    		
    	}
       		
	}

    
    
 
    private void XLSXtoXLSFormatPostProcess(String filename, int retCode){
    	String msg, aux;
        // 0 confirms and reloads. -1, -2 and -3 each show their own error, and every non-zero code
        // unlocks without reloading.
        if (retCode==0){
        	aux=getResources().getString(R.string.ok_switch_excel_format);
	    	msg=String.format(aux, filename);
	    	toastOK(msg);
	    	printItemList();
        }
        else {
        	if (retCode==-2)
        		toastError(R.string.switch_excel_format_fail_unknown);
        	if (retCode==-1)
        		toastError(R.string.switch_excel_format_fail_xls);
  			if (retCode==-3)
  				toastError(R.string.copy_imgs_no_space);
        	
        	unLockUI();
        }
    	
    }

   
    private void exportTXTPostProcess(String filename){
    	// The list is reloaded so that any new TXT file appears.
    	toastOK(R.string.ok_export_filename);
    	printItemList();
    }
    

    
    private void deleteUnchangedRowsPostProcess(String msg){
    	toastOK(msg);
    	printItemList();
    }


    
    private void cloudPostProcess(String filename, 
    							  String idAction,
    							  String pendingUploadPhotosMode,
    							  String msgRet){
        // Unlocks at once, then reloads below, which locks and unlocks again.
        unLockUI();

        ToastTools.showInfoToast(getActivity(), msgRet);
        
        popupmenuCard=null;
        
        // Keep the file name when the user must log in first
        try {
	        // The file name is cleared when the message is non-null and differs from the "please
	        // log in" text. After that prompt it is kept so onResume can retry once Dropbox
	        // authentication returns.
	        if (msgRet!=null &&
	        	!msgRet.equals(getResources().getString(R.string.cloud_please_log_before)))
	        	pendingFileName=null;
        } catch (Exception e){
        	pendingFileName=null;
        }
        
        printItemList();
        
    }
    

 
	   // Android dynamic permissions
		
		
	    // Ask permissions processing
	    private void askPermissions(String pendingAction){
	    	// Counts requests so onRequestPermissionsResult can stop after the second denial.
	    	countPermissionsAsks++;
	    	permissionsPendingAction=pendingAction;

	    	// Generic show warning
	    	permissionsWarningDialog=PermissionsHelper.askGetAccountsPermission(this);
	    }
	    
	    public void onDialogDonePermissions(String tag, boolean cancelled, CharSequence message) {
	    	// Reset is dialog acitivity a true -> Restart activity pressing home
	    	PermissionsHelper.resetIsAndroiddialogShowing();
	    	
	    	// Only the get-accounts callback tag moves on to the system prompt; every other dialog
	    	// result just resets the dialog flag.
	    	if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS"))
	    	{
	    		// Dismiss warning 
	    	 try {   		
	    		if (permissionsWarningDialog!=null){
	    			permissionsWarningDialog.dismiss();
	    			permissionsWarningDialog=null;
	    		}
	    	 } catch (Exception e){
	    	 }
	    		
	    	 PermissionsHelper.requestGetAccountsPermission(this);
	    	}
	    }

	    @Override 
	    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
	    	// Marks the system dialog as finished before anything else.
	    	PermissionsHelper.endOfAndroidDialog(); // Dialog is over
	    	
	    	// Get accounts permission request
	    	if (requestCode!=11){
	            // Only request code 11, the get-accounts request, is handled here.
	            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    	}
	    	else {
	            if (PermissionsHelper.verifyPermissions(grantResults)) {    
	    	    	// Reset is dialog acitivity a true -> Restart activity pressing home
	    	    	PermissionsHelper.resetIsAndroiddialogShowing();    		            	
	
	                // On a grant the remembered action resumes with pendingFileName, and it is
	                // cleared first so it cannot run twice.
	                if (permissionsPendingAction!=null){
	                	// Here we must process the permission
	                	if (permissionsPendingAction.equals("DIALOG_GDRIVE_UPLOAD")){
	        	    		permissionsPendingAction=null;
	        	    		GDriveUploadWithPermission(pendingFileName);
	                	}
	                	else {
	                		if (permissionsPendingAction.equals(("DIALOG_GDRIVE_DOWNLOAD"))){
	                			// Enter gdrive file explorer
	                			permissionsPendingAction=null;
	                			gdriveFileWithPermission();
	                		}
	                	}
	                }
	            } 
	            else {
	    	    	// The first ask makes the count 1, so a denial asks once more and the count
	    	    	// becomes 2; a second denial closes the screen.
	    	    	if (countPermissionsAsks>1){
	    	    		// exit
	    	    		finishThis();
	    	    	}
	    	    	else {
	    	        	// Ask permission a second time. Only one time
	    	    		askPermissions(permissionsPendingAction);
	    	    	}
	            }
	    	}
	    }
	
}
