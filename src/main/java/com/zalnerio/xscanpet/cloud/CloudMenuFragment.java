/*
 * Shows a cloud menu for the current scan file as three cards: one that opens an email screen, and
 * one each for Google Drive and Dropbox with upload, download and file-list rows. A row click runs
 * a chain of steps. First an optional password prompt, then, for the Drive actions only, an
 * optional GET_ACCOUNTS runtime permission request. Upload and download then show a confirmation
 * dialog and, where photos are involved, a choice of photo mode, and finish in processCloudAsync.
 * processCloudAsync opens a client or credential and runs CloudAsyncTask in the background. lockUI
 * and unLockUI switch between the card list and a progress view, and that view's visibility is the
 * busy signal the back and cancel handlers check. The pending file name, action flags and counters
 * are saved and restored so an action can resume after an account chooser or authentication screen
 * returns.
 */
package com.zalnerio.xscanpet.cloud;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.EmailFragment;
import com.zalnerio.xscanpet.MenuOptionFragment;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;
import it.gmariotti.cardslib.library.prototypes.CardWithList;
import it.gmariotti.cardslib.library.prototypes.LinearListView;
import it.gmariotti.cardslib.library.view.CardView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implements OnDialogDoneListener so the tagged confirmation and permission-warning dialogs report
 * back through onDialogDone, where the tag string decides which step runs next.
 */
public class CloudMenuFragment extends MenuOptionFragment implements OnDialogDoneListener {

	/**
	 * Parametros del fragment
	 */
	public static String FRAGMENT_TAG = "CloudMenuFragment";
	//Funcionalidad
	protected View mListContainer;
    /**
     * Its visibility is checked by the cancel button and showHelp to refuse actions while busy; it
     * is found by the same id as progressBar.
     */
    protected View mProgressContainer;

	/**
	 * Found through the activity in onActivityCreated, which runs before onResume, so it is set by
	 * the time lockUI first uses it. Its visibility is what onBackPressed tests.
	 */
	private LinearLayout progressBar;
    //Dialogs
    private final boolean debug = false;
    /**
     * Tags passed to the dialog fragments and compared in onDialogDone to route the user's
     * confirmation. The three DIALOG_GDRIVE_* tags also serve as values of
     * permissionsPendingAction.
     */
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DROPBOX_UPLOAD = "DIALOG_DROPBOX_UPLOAD";
    private final String DIALOG_DROPBOX_DOWNLOAD = "DIALOG_DROPBOX_DOWNLOAD";
    private final String DIALOG_GDRIVE_UPLOAD = "DIALOG_GDRIVE_UPLOAD";
    private final String DIALOG_GDRIVE_DOWNLOAD = "DIALOG_GDRIVE_DOWNLOAD";
    private final String DIALOG_GDRIVE_FILELIST = "DIALOG_GDRIVE_FILELIST";
	/**
	 * Photo mode for downloads, 0, 1 or 2, matching the index of the option picked in the
	 * single-choice dialog. CloudAsyncTask reads this field directly for both download actions.
	 */
	public int donwloadPhotos;
	/**
	 * Photo mode for uploads, 0, 1 or 2, set by uploadImages and passed to processCloudAsync; 0 is
	 * used when the file has no photo folder.
	 */
	public int uploadPhotos;
	/**
	 * File name captured from AppConfig.getFichActual when a confirmation dialog is built. It is
	 * read again when the dialog is confirmed or an authentication screen returns. CloudAsyncTask
	 * clears it only after a result that is neither null nor the please-log message.
	 */
	String pendingFileName;
	FloatingActionButton cancelButton;
	//Dropbox
	private DbxClientV2 dropboxClient;
	/**
	 * Action codes travel to CloudAsyncTask as decimal strings and are parsed back there, so each
	 * code must stay distinct.
	 */
	public final int UPLOAD_DROPBOX = 1;
	public final int DOWNLOAD_DROPBOX = 2;
	/**
	 * Set by processCloudAsync for any Dropbox action. Once true, each onResume tries to build a
	 * Dropbox client and resumes a pending Dropbox transfer, which is how an action continues
	 * after authentication.
	 */
	public boolean dropboxFirstActionDone = false;
	/**
	 * Set before a connection is attempted so the action can be rerun once the client exists.
	 * CloudAsyncTask clears both flags as soon as it starts.
	 */
	public boolean uploadingDropbox = false;
	public boolean downloadingDropbox  = false;
	//Google Drive
	public final int UPLOAD_GDRIVE = 3;
	public final int DOWNLOAD_GDRIVE = 4;
	/**
	 * Built with the Drive scope in openGDriveConnection or onActivityResult; mService is derived
	 * from it and is what CloudAsyncTask hands to the Drive helper.
	 */
	public GoogleAccountCredential mCredential = null;
	public Drive mService = null;
	public String mAccountName = null;
	/**
	 * Checked in onActivityResult after the account chooser returns, to restart the Drive transfer
	 * that opened it.
	 */
	public boolean uploadingGDrive = false;
	public boolean downloadingGDrive  = false;
	//Protection
	boolean pwd1Lock = false, pwd2Lock = false, pwd3Lock = false;
	//Permissions dialog warning
	private CustomDialog permissionsWarningDialog = null;
	private static final String[] DRIVE_SCOPES = {"https://www.googleapis.com/auth/drive"};
	/**
	 * Tag of the Drive action waiting on the GET_ACCOUNTS permission. onRequestPermissionsResult
	 * uses it to resume that action once the permission is granted.
	 */
	private String permissionsPendingAction = null;
	/**
	 * Counts permission requests. After a denial the request is repeated only while the count is
	 * at most 1: the first ask makes it 1, and a denial re-asks, making it 2. A second denial then
	 * sees 2 and closes the screen.
	 */
	private int countPermissionsAsks = 0;
	//Cards
	private EmailCard emailCard;
	private GDriveCard gdriveCard;
	private DropboxCard dropboxCard;

	//Cancel button: closes the screen unless a cloud operation is in progress
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			if( mProgressContainer.getVisibility() != View.VISIBLE ) {
				finishThis();
			}
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView();

        View v = inflater.inflate(R.layout.cloudmenu_activity, container, false);

		getActivity().getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.gray_background));

		//Funcionalidad
		mListContainer = v.findViewById( R.id.listContainer_cloudmenufrag );
        mProgressContainer = v.findViewById( R.id.progressContainer_cloudmenufrag );

		//Cancelar si lo desea
		cancelButton = (FloatingActionButton)v.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);

		//Animacion de inicio
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
		cancelButton.startAnimation(anim);

		//Permisos
		countPermissionsAsks = 0;

		return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        ( (NavigationDrawerBaseActivity) getActivity()).setTitle(getResources().getString(R.string.cloud_pet));
        
        ( (NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(3, true);
		getActivity().getActionBar().setIcon(R.drawable.icon2 );

        if( !ExternalStoragePublicData.isExternalStorageAvailable()
                || ExternalStoragePublicData.isExternalStorageReadOnly() ) {
        	toastError(R.string.error_SDnotpresent);
            finishThis();
        }
        lockUI();
        // Only after a Dropbox action has been tried: this is the point where the app returns from
        // the Dropbox authentication screen.
        if( dropboxFirstActionDone ) {
        	try {
				if( dropboxClient == null ) {
					dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
					// Still no client means authentication has not completed, so the
					// authentication flow is started again instead of running the transfer.
					if( dropboxClient == null ) {
						DropboxHelperV2.initAuthentication(getActivity());
					}
				}
				if( dropboxClient != null ) {
					try {
						// The flags come from saved state or from processCloudAsync, so the
						// transfer that triggered authentication is rerun. For the download branch
						// the photo argument is ignored, because CloudAsyncTask reads the
						// donwloadPhotos field for downloads.
						if (uploadingDropbox) processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);
						if (downloadingDropbox) processCloudAsync(pendingFileName, uploadPhotos, DOWNLOAD_DROPBOX);
					} catch( IllegalStateException ex ) {
						toastError(R.string.dropbox_link_ko);
						getActivity().finish();
					}
				}
        	} catch( Exception ex ) {
        		ex.printStackTrace();
        	}
		}
        // The background task creates the app folder and unlocks the UI when it finishes; lockUI
        // above keeps the cards hidden until then.
        new LoaderAsyncTask(this).execute();
    }

    /**
     * Reuses the existing client or builds one from DropboxHelperV2. It returns false when
     * createClient gives null, and callers then start authentication.
     */
    private boolean openDropboxConnection() {
    	if( dropboxClient != null 
    			|| (dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext())) != null  ) {
    		return true;
    	}
    	return false;
    }

    /**
     * Busy state: the cards and cancel button are hidden and the progress view is shown. The back
     * handler, the cancel button and showHelp all refuse to act while that view is visible.
     */
    private void lockUI() {

    	//Eliminar animación inicial
    	cancelButton.clearAnimation();
    	
		cancelButton.setVisibility(View.INVISIBLE);
		mListContainer.setVisibility(View.INVISIBLE);
		progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the busy state. clearAnimation stops any running animation so the visibility change
     * takes effect at once.
     */
    private void unLockUI() {
    	cancelButton.clearAnimation();
		cancelButton.setVisibility(View.VISIBLE);
		mListContainer.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.INVISIBLE);
    }
	
	/**
	 * Clears PermissionsHelper's dialog-showing flag before finishing, so the next screen does not
	 * see a permission dialog marked as still open.
	 */
	private final void finishThis() {
		PermissionsHelper.resetIsAndroiddialogShowing();
		getActivity().finish();
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		try {
			outState.putSerializable("pendingFileName", pendingFileName);
			
			outState.putSerializable("dropboxFirstActionDone", dropboxFirstActionDone);
			outState.putSerializable("downloadingDropbox", downloadingDropbox);
			outState.putSerializable("uploadingDropbox", uploadingDropbox);
			
			outState.putSerializable("uploadingGDrive", uploadingGDrive);
			outState.putSerializable("downloadingGDrive", downloadingGDrive);
			
			outState.putSerializable("donwloadPhotos", donwloadPhotos);
			outState.putSerializable("uploadPhotos", uploadPhotos);
			
			outState.putSerializable("pwd1Lock", pwd1Lock);
			outState.putSerializable("pwd2Lock", pwd2Lock);
			outState.putSerializable("pwd3Lock", pwd3Lock);
			
			outState.putSerializable("permissionsPendingAction", permissionsPendingAction);
			
			outState.putSerializable("countPermissionsAsks", countPermissionsAsks);
		} catch( Exception ex ) {
			ex.printStackTrace();
		}
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	progressBar = (LinearLayout) getActivity().findViewById(R.id.progressContainer_cloudmenufrag);
    	initCards();
    	
    	if( savedInstanceState != null  ) {
			pendingFileName = (String)savedInstanceState.getSerializable("pendingFileName");
		
			dropboxFirstActionDone = (Boolean)savedInstanceState.getSerializable("dropboxFirstActionDone");
			downloadingDropbox = (Boolean)savedInstanceState.getSerializable("downloadingDropbox");
			uploadingDropbox = (Boolean)savedInstanceState.getSerializable("uploadingDropbox");
			
			uploadingGDrive = (Boolean)savedInstanceState.getSerializable("uploadingGDrive");
			downloadingGDrive = (Boolean)savedInstanceState.getSerializable("downloadingGDrive");
			
			// Primitive ints and booleans were boxed when saved; these casts unbox them back.
			donwloadPhotos = (Integer)savedInstanceState.getSerializable("donwloadPhotos");
			uploadPhotos = (Integer)savedInstanceState.getSerializable("uploadPhotos");
			
			pwd1Lock = (Boolean)savedInstanceState.getSerializable("pwd1Lock");
			pwd2Lock = (Boolean)savedInstanceState.getSerializable("pwd2Lock");
			pwd3Lock = (Boolean)savedInstanceState.getSerializable("pwd3Lock");
			
			permissionsPendingAction = (String)savedInstanceState.getSerializable("permissionsPendingAction");
			
			countPermissionsAsks = (Integer)savedInstanceState.getSerializable("countPermissionsAsks");	
		}
    	
    	// Any failure here, such as a null view or window token, is only printed, because hiding
    	// the keyboard is not needed for the screen to work.
    	try {
			//hide virtual keyboard
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		} catch( Exception ex) {
			ex.printStackTrace();
		}
    	
    }
    
    /**
     * Builds the three cards and attaches them to their CardViews. The Drive and Dropbox cards
     * receive this fragment so their rows can call back into it.
     */
    private void initCards() {
    	emailCard = new EmailCard(getActivity());
        emailCard.setOnClickListener(new Card.OnCardClickListener() {
            @Override
            public void onClick(Card card, View view) {
                sendEmail();
            }
        }); 
                
        gdriveCard = new GDriveCard(getActivity(), this);
        gdriveCard.init();
        
        dropboxCard = new DropboxCard(getActivity(), this);
        dropboxCard.init();
        
        // Set card in the cardView
        CardView cardViewEmail = (CardView) getActivity().findViewById( R.id.card_email );
        cardViewEmail.setCard(emailCard);
        
        CardView cardViewGDrive = (CardView) getActivity().findViewById( R.id.card_gdrive );
        cardViewGDrive.setCard(gdriveCard);

        CardView cardViewDropbox = (CardView) getActivity().findViewById( R.id.card_dropbox );
        cardViewDropbox.setCard(dropboxCard);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        try {
        	if( gdriveCard != null  ) gdriveCard.unregisterDataSetObserver();
        } catch( Exception ex ) {}
        try {
        	if( dropboxCard != null  ) dropboxCard.unregisterDataSetObserver();
        } catch( Exception ex ) {}
        try {
        	if( permissionsWarningDialog != null ) {
	    		permissionsWarningDialog.dismiss();
	    		permissionsWarningDialog = null;
        	}
        } catch( Exception ex ) {}
    }
    
    /**
     * Thin wrappers so every toast in this screen uses the same shared style; the OK variants show
     * the accept icon.
     */
    private void toastError( int id ) {
    	ToastTools.showErrorToast( getActivity(), id);
    }
    
    private void toastError( String text ) {
    	ToastTools.showErrorToast( getActivity(), text);
    }
    
    private void toastOK( int id ) {
    	ToastTools.showStyledToast(getActivity(), id, 1, R.drawable.ic_action_accept, 1, true );
    }
    
    private void toastOK( String text ) {
    	ToastTools.showStyledToast(getActivity(), text, 1, R.drawable.ic_action_accept, 1, true );
    }
    
    @Override
	public boolean onBackPressed() {
	    LinearLayout progressBar = this.progressBar;
	    if (progressBar == null) {
	        return true;
	    }
	    if (progressBar.getVisibility() == View.VISIBLE) {
	        return false;
	    }
		PermissionsHelper.resetIsAndroiddialogShowing();
		finishThis();
	    return true;
	}
    
    @Override
	public void showHelp() {
    	if( mProgressContainer.getVisibility() != View.VISIBLE ) {
	        FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomDialogHelp.newInstance(R.id.content_frame, 
						getResources().getString(R.string.help_pet), 
						R.layout.cloudmenu_help).show(ft, DIALOG_HELP);
    	}
	}
    
    @Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		//Google Drive
	    if (tag.equals(DIALOG_GDRIVE_UPLOAD) && !cancelled) {
	    	GDriveUploadAction(pendingFileName);
	    }
	    //Dropbox
	    if (tag.equals(DIALOG_DROPBOX_UPLOAD) && !cancelled) {
	    	dropboxUploadAction(pendingFileName);
	    }
	    //Dropbox
	    if (tag.equals(DIALOG_DROPBOX_DOWNLOAD) && !cancelled) {
	    	descargarFicheroDropboxAction(pendingFileName);
	    }
	    //GDrive
	    if (tag.equals(DIALOG_GDRIVE_DOWNLOAD) && !cancelled) {
	    	descargarFicheroGDriveAction(pendingFileName);
	    }
	    //Support Android permissions GetAccouts
	    onDialogDonePermissions( tag, cancelled, message);
	}
    
    /**
     * Action result Google Drive
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 1041 is the one openGDriveConnection uses to launch the account chooser. The chosen
        // account is stored through AppConfig, so later calls to openGDriveConnection find it and
        // skip the chooser.
        switch (requestCode) {
            case 1041:
            	if( resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null ) {
                    String accountName = data.getStringExtra( AccountManager.KEY_ACCOUNT_NAME );
                    if ( accountName != null) {
                        AppConfig.setGDriveUser(getActivity(), accountName);
                        
                        // The credential is built only if none exists yet, then pointed at the
                        // chosen account, and mService is rebuilt from it before the pending Drive
                        // transfer is restarted.
                        if (mCredential == null ) {
                        	mCredential = GoogleAccountCredential.usingOAuth2( getActivity(), Arrays.asList(DRIVE_SCOPES) );
                        }
                        
                        mCredential.setSelectedAccountName(accountName);
                        mService = GDriveFragmentHelper.getDriveService(mCredential);
                        
                    	// Both use uploadPhotos as the argument; the download branch of
                    	// CloudAsyncTask reads the donwloadPhotos field instead, so the download
                    	// still gets the chosen mode.
                    	if( uploadingGDrive ) processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
                    	if( downloadingGDrive  ) processCloudAsync(pendingFileName, uploadPhotos, DOWNLOAD_GDRIVE);
                    }
                }
                break;
            // On RESULT_OK the pending Drive upload or download is run again with the stored file
            // name; any other result shows the link error.
            case 1042:
                if (resultCode == Activity.RESULT_OK) {
                	processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
                } else {
                	toastError(R.string.gdrive_link_ko);
                }
                break;
            case 1043:
                if (resultCode == Activity.RESULT_OK) {
                	processCloudAsync(pendingFileName, uploadPhotos, DOWNLOAD_GDRIVE);
                } else {
                	toastError(R.string.gdrive_link_ko);
                }
                break;
        }
    }

	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	// SENDPET
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	
	public static class EmailCard extends Card {
    		
    	public String titulo;
    	public String texto;
    	public int imagen;
    	
        public EmailCard(Context context) {
            super(context, R.layout.card_scanpet_cloud_header);
        }
        
        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            try{
        		TextView mTitle = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
        		mTitle.setText( getContext().getResources().getString(R.string.mail) );
        		try {
		        	mTitle.setSingleLine(true);
		        	mTitle.setMaxLines(1);
		        	mTitle.setTextSize( TypedValue.COMPLEX_UNIT_SP, 24 );
        		} catch( Exception ex ) {
        			ex.printStackTrace();
        		}
        		
        		ImageView mImage = (ImageView) view.findViewById(R.id.cloud_type);
        		mImage.setImageDrawable(getContext().getResources().getDrawable( R.drawable.sendpet ));
        	} catch (Resources.NotFoundException e) {
        		e.printStackTrace();
        	}
        }
    }
    
    /**
     * Opens the email screen for the current file, passed as the "file_to_send" argument. The
     * transaction is put on the back stack under FRAGMENT_TAG so back returns to this menu.
     */
    private void sendEmail() {
    	PermissionsHelper.resetIsAndroiddialogShowing();
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        EmailFragment fragment  = new EmailFragment();
    	Bundle args = new Bundle();
        args.putString("file_to_send", AppConfig.getFichActual(getActivity()) );
        fragment.setArguments(args);
        
        ft.addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, fragment).commit();

    }
	
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	// GDRIVE
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	
	public static class GDriveCard extends CardWithList {
		
		WeakReference<CloudMenuFragment> fragRef;
		
		public GDriveCard(Context context, CloudMenuFragment frag) {
	        super(context);
	        fragRef = new WeakReference<CloudMenuFragment>(frag);
	    }
		
		@Override
	    protected CardHeader initCardHeader() {
		CardHeader ret = new CardHeader(getContext(), R.layout.card_scanpet_cloud_header) {
				@Override
		    	public void setupInnerViewElements(ViewGroup parent, View view) {
					super.setupInnerViewElements(parent, view);
					try {
						TextView mTitle = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
						mTitle.setText( getContext().getResources().getString(R.string.gdrive) );
						ImageView mImage = (ImageView) view.findViewById(R.id.cloud_type);
						mImage.setImageDrawable(getContext().getResources().getDrawable( R.drawable.gdrive ));
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
		    };
		
		    return ret;
		}

	    @Override
	    protected void initCard(){
	        setSwipeable(false);
	    }

	    /**
	     * One row of the Drive card. The click listener maps row position to action, so the order
	     * of rows in initChildren must stay upload, download, file list.
	     */
	    public class GDriveListObject extends DefaultListObject {
	    	
	    	private WeakReference<CloudMenuFragment> fragRef;
	    	
	    	public String mainTitle;
	    	public String helpTitle;
	    	public int icon;
	    	
		    public GDriveListObject(Card parentCard, WeakReference<CloudMenuFragment> frag){
		        super(parentCard);	
		        // init runs before fragRef is assigned, which works because the listener reads
		        // fragRef only when a click happens.
		        init();
		        
		        fragRef = frag;
		    }
		    
		    private void init(){
		    	//OnItem Click Listener
		        setOnItemClickListener(new OnItemClickListener() {
		            @Override
		            public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
		            	try {
			            	// The referenced fragment may already have been collected, in which
			            	// case the click is ignored; any exception thrown by the action is
			            	// printed, not rethrown.
			            	if( fragRef != null && fragRef.get() != null ) {
				            	if( position == 0 ) {
				            		fragRef.get().gdriveUpload();
				            	}else if( position == 1 ) {
				            		fragRef.get().gdriveDownload();
				            	}else if( position ==  2 ) {
				            		fragRef.get().gdriveFiles();
				            	}
			            	}
		            	} catch( Exception ex ) {
		            		ex.printStackTrace();
		            	}
		            }
		        });
		    }
	    }
	    
	    @Override
	    protected List<ListObject> initChildren(){

	        List<ListObject> mObjects = new ArrayList<ListObject>();

            try{
            	GDriveListObject mObject1 = new GDriveListObject(this, fragRef );
		        mObject1.mainTitle = getContext().getResources().getString(R.string.gdrive_upload);
		        mObject1.helpTitle = getContext().getResources().getString(R.string.cloud_upload_help);
		        mObject1.icon = R.drawable.ic_cloud_upload_light;
		        mObjects.add(mObject1);

		        GDriveListObject mObject2 = new GDriveListObject(this, fragRef );
		        mObject2.mainTitle = getContext().getResources().getString(R.string.gdrive_download);
		        mObject2.helpTitle = getContext().getResources().getString(R.string.cloud_download_help);
		        mObject2.icon = R.drawable.ic_cloud_download_light;
		        mObjects.add(mObject2);


                GDriveListObject mObject3 = new GDriveListObject(this, fragRef);
                mObject3.mainTitle = getContext().getResources().getString(R.string.gdrive_files);
                mObject3.helpTitle = getContext().getResources().getString(R.string.cloud_files_help);
                mObject3.icon = R.drawable.ic_file_cloud_light;
                mObjects.add(mObject3);

            } catch (Resources.NotFoundException e) {
        		e.printStackTrace();
        	}

	        return mObjects;
	    }

	    @Override
	    public int getChildLayoutId() {
	        return R.layout.card_scanpet_cloud_itemlist;
	    }

	    @Override
	    public View setupChildView(int childPosition, ListObject object, View convertView,ViewGroup parent) {

	    	ImageView icon = (ImageView) convertView.findViewById(R.id.cloud_action_icon);
	        TextView mainTitle = (TextView) convertView.findViewById(R.id.cloud_main_title);
	        TextView helpTitle = (TextView) convertView.findViewById(R.id.cloud_help_title);
	        
	        GDriveListObject myItem = (GDriveListObject) object;

	        icon.setImageResource(myItem.icon);
	        mainTitle.setText(myItem.mainTitle);
	        helpTitle.setText(myItem.helpTitle);
	        
	        return convertView;
	    }    
	}
	
	/**
	 * A configured password guards this action when it is non-blank after trimming and its
	 * file-list flag is on. When at least one guards it, the dialog grants access if the typed
	 * text exactly matches any guarding password. Example: password 1 is "abc" with the flag on
	 * and password 2 is blank, so only pwd1Lock is set. Typing "abc" grants access, while "abc "
	 * does not, since trim is applied only to the blank test.
	 */
	private void gdriveFiles() {
		pwd1Lock = pwd2Lock = pwd3Lock = false;
		//Protegido
		if( AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("") 
				&& AppConfig.getPwd1_gdrive_filelist(getActivity()) ) pwd1Lock = true;
		if( AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")
				&& AppConfig.getPwd2_gdrive_filelist(getActivity()) ) pwd2Lock = true;
		if( AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")
				&& AppConfig.getPwd3_gdrive_filelist(getActivity()) ) pwd3Lock = true;
		
		if( pwd1Lock || pwd2Lock || pwd3Lock ) {
			String message = getResources().getString(R.string.pwd_dialog_text);
			String title = getResources().getString(R.string.chapter_pwd);
			String textok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(textok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
            				String value = input.getText().toString();
            				if( value == null ) {
            					toastError(R.string.pwd_dialog_error);
            				} else {
            					boolean isLogged = false;
            					// Each check also requires its lock flag, so a password whose flag
            					// is off for this action never grants access even if it matches.
            					if( pwd1Lock && value.equals(AppConfig.getPwd1(getActivity())) ) isLogged = true;
            					if( pwd2Lock && value.equals(AppConfig.getPwd2(getActivity())) ) isLogged = true;
            					if( pwd3Lock && value.equals(AppConfig.getPwd3(getActivity())) ) isLogged = true;
            					if( isLogged ) {
            						gdriveFilesAccessGranted();
            					} else {
            						toastError(R.string.pwd_dialog_error);
            					}
            				}
			            }
			       }).show(); 
		} else {
			//Siguiente capitulo sin password
			gdriveFilesAccessGranted();
		}
		
	}
	
	/**
	 * Same password gate as gdriveFiles, but each slot's upload flag decides whether it guards
	 * this action.
	 */
	private void gdriveUpload() {
		pwd1Lock = pwd2Lock = pwd3Lock = false;
		//Protegido
		if( AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("") 
				&& AppConfig.getPwd1_gdrive_upload(getActivity()) ) pwd1Lock = true;
		if( AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")
				&& AppConfig.getPwd2_gdrive_upload(getActivity()) ) pwd2Lock = true;
		if( AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")
				&& AppConfig.getPwd3_gdrive_upload(getActivity()) ) pwd3Lock = true;
		
		if( pwd1Lock || pwd2Lock || pwd3Lock ) {
			String message = getResources().getString(R.string.pwd_dialog_text);
			String title = getResources().getString(R.string.chapter_pwd);
			String textok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(textok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
            				String value = input.getText().toString();
            				if( value == null ) {
            					toastError(R.string.pwd_dialog_error);
            				} else {
            					boolean isLogged = false;
            					if( pwd1Lock && value.equals(AppConfig.getPwd1(getActivity())) ) isLogged = true;
            					if( pwd2Lock && value.equals(AppConfig.getPwd2(getActivity())) ) isLogged = true;
            					if( pwd3Lock && value.equals(AppConfig.getPwd3(getActivity())) ) isLogged = true;
            					if( isLogged ) {
            						gdriveUploadAccessGranted();
            					} else {
            						toastError(R.string.pwd_dialog_error);
            					}
            				}
			            }
			       }).show(); 
		} else {
			//Siguiente capitulo sin password
			gdriveUploadAccessGranted();
		}
		
	}
	
	/**
	 * Same password gate, but driven by each slot's download flag.
	 */
	private void gdriveDownload() {
		pwd1Lock = pwd2Lock = pwd3Lock = false;
		//Protegido
		if( AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("") 
				&& AppConfig.getPwd1_gdrive_download(getActivity()) ) pwd1Lock = true;
		if( AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")
				&& AppConfig.getPwd2_gdrive_download(getActivity()) ) pwd2Lock = true;
		if( AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")
				&& AppConfig.getPwd3_gdrive_download(getActivity()) ) pwd3Lock = true;
		
		if( pwd1Lock || pwd2Lock || pwd3Lock ) {
			String message = getResources().getString(R.string.pwd_dialog_text);
			String title = getResources().getString(R.string.chapter_pwd);
			String textok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(textok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
            				String value = input.getText().toString();
            				if( value == null ) {
            					toastError(R.string.pwd_dialog_error);
            				} else {
            					boolean isLogged = false;
            					if( pwd1Lock && value.equals(AppConfig.getPwd1(getActivity())) ) isLogged = true;
            					if( pwd2Lock && value.equals(AppConfig.getPwd2(getActivity())) ) isLogged = true;
            					if( pwd3Lock && value.equals(AppConfig.getPwd3(getActivity())) ) isLogged = true;
            					if( isLogged ) {
            						gdriveDownloadAccessGranted();
            					} else {
            						toastError(R.string.pwd_dialog_error);
            					}
            				}
			            }
			       }).show(); 
		} else {
			//Siguiente capitulo sin password
			gdriveDownloadAccessGranted();
		}
		
	}
	
	/**
	 * On systems with runtime permissions and no GET_ACCOUNTS grant, the action's tag is recorded
	 * and the permission is requested. The grant callback later resumes the same action; otherwise
	 * it proceeds at once.
	 */
	private void gdriveFilesAccessGranted() {
		PermissionsHelper.resetIsAndroiddialogShowing();
		if( PermissionsHelper.isDynamicPermissionsActive() && !PermissionsHelper.isGetAccountsPermissionGranted(this) ) {
			askPermissions(DIALOG_GDRIVE_FILELIST);
		} else {
			gdriveFilesWithPermission();
		}
	}
	
	/**
	 * Clears the pending permission action and replaces this screen with the Drive file list, kept
	 * on the back stack.
	 */
	private void gdriveFilesWithPermission() {
		permissionsPendingAction = null;
		GDriveFileFragment fragment  = new GDriveFileFragment();
    	Bundle args = new Bundle();
        fragment.setArguments(args);
        
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        ft.addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, fragment).commit();
	}
	private void gdriveUploadAccessGranted() {
		PermissionsHelper.resetIsAndroiddialogShowing();
		if( PermissionsHelper.isDynamicPermissionsActive() && !PermissionsHelper.isGetAccountsPermissionGranted(this) ) {
			askPermissions(DIALOG_GDRIVE_UPLOAD);
		} else {
			gdriveUploadWithPermission();
		}
	}
	
	
	/**
	 * Captures the current file name now, since onDialogDone passes pendingFileName on once the
	 * user confirms. The tag routes the confirmation to GDriveUploadAction.
	 */
	private void gdriveUploadWithPermission() {
		permissionsPendingAction = null;
		pendingFileName = AppConfig.getFichActual(getActivity());
		
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		// The warning text is a format string that takes the file name as its single argument.
		String message = String.format( getResources().getString(R.string.gdrive_upload_warning), pendingFileName );
		String title = getResources().getString(R.string.gdrive);

		CustomDialogMessage2Buttons.newInstance(R.id.content_frame, 
					R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_google_drive, title,
					message, 
					R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink, null,
					R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_GDRIVE_UPLOAD);
	}
	
	/**
	 * A file with no photo folder is uploaded directly with photo mode 0. Otherwise the user first
	 * picks a photo mode in uploadImages.
	 */
	private void GDriveUploadAction(String fichero) {
		if( !fileHasImages(fichero) ) {
			processCloudAsync(fichero, 0, UPLOAD_GDRIVE);
		} else {
			uploadImages(UPLOAD_GDRIVE);
		}
    }
	
	private void gdriveDownloadAccessGranted() {
		PermissionsHelper.resetIsAndroiddialogShowing();
		if( PermissionsHelper.isDynamicPermissionsActive() && !PermissionsHelper.isGetAccountsPermissionGranted(this) ) {
			askPermissions(DIALOG_GDRIVE_DOWNLOAD);
		} else {
			gdriveDownloadWithPermission();
		}
	}
	
	/**
	 * Same as the upload confirmation, with the download warning and tag; confirmation leads to
	 * descargarFicheroGDriveAction.
	 */
	private void gdriveDownloadWithPermission() {
		permissionsPendingAction = null;
		pendingFileName = AppConfig.getFichActual(getActivity());
		
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		String message = String.format( getResources().getString(R.string.gdrive_download_warning), pendingFileName );
		String title = getResources().getString(R.string.gdrive);

		CustomDialogMessage2Buttons.newInstance(R.id.content_frame, 
					R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_cloud_download, title,
					message, 
					R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_download, R.anim.dialogbox_zoom_blink, null,
					R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_GDRIVE_DOWNLOAD);
	}
	
	/**
	 * Asks for the photo mode before a Drive download. The option index becomes donwloadPhotos,
	 * and it starts at 0 because the first option is preselected. Example: choosing the third
	 * option sets 2. Closing the dialog without the download button starts nothing.
	 */
	private void descargarFicheroGDriveAction(String nombreCapitulo) {
		
    	if( nombreCapitulo == null ) return;
    	
    	donwloadPhotos = 0;
    	CharSequence[] items = { getResources().getString(R.string.dlgimg_download_opc_noupload),
    			getResources().getString(R.string.dlgimg_download_opc_uploadall),
    			getResources().getString(R.string.dlgimg_download_opc_uploadnoexist)};
    	
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    	b.setTitle(getResources().getString(R.string.dlgimg_download_title));
    	b.setIcon(R.drawable.gdrive_little); 

    	b.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
            	if( arg1 == 0 ) donwloadPhotos = 0;
            	if( arg1 == 1 ) donwloadPhotos = 1;
            	if( arg1 == 2 ) donwloadPhotos = 2;
            }
        });
    	
    	b.setPositiveButton(getResources().getString(R.string.gdrive_download), new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int whichButton) {
    		   // The UI is locked before the connection attempt; processCloudAsync locks it again
    		   // only when it connects.
    		   lockUI();
    		   processCloudAsync(pendingFileName, donwloadPhotos, DOWNLOAD_GDRIVE);
    	   }
    	});
    	
    	AlertDialog alert = b.create();
        alert.show();
	}
	
	/**
	 * Example: file "rex" has photos when the folder "PHOTOS_rex" exists under "scanpet".
	 */
	private boolean fileHasImages(String fichero) {
		return ExternalStoragePublicData.folderExists("scanpet", "PHOTOS_"+fichero);
    }
	
	/**
	 * Asks for the upload photo mode: the option index becomes uploadPhotos, starting at 0. Any
	 * typeUpload other than UPLOAD_GDRIVE gets the Dropbox icon and button, which run the Dropbox
	 * upload.
	 */
	private void uploadImages(final int typeUpload) {
    	
    	uploadPhotos = 0;
    	
    	CharSequence[] items = { 	getResources().getString(R.string.dlgimg_upload_opc_noupload), 
									getResources().getString(R.string.dlgimg_upload_opc_uploadall),
									getResources().getString(R.string.dlgimg_upload_opc_uploadnoexist) };
    	
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    	b.setTitle(getResources().getString(R.string.dlgimg_upload_title));

    	b.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
            	if( arg1 == 0 ) uploadPhotos = 0;
            	if( arg1 == 1 ) uploadPhotos = 1;
            	if( arg1 == 2 ) uploadPhotos = 2;
            }
        });
    	
    	if( typeUpload == UPLOAD_GDRIVE ) {
    		b.setIcon(R.drawable.gdrive_little); 
    		b.setPositiveButton(getResources().getString(R.string.gdrive_upload), new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        		   processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_GDRIVE);
        	   }
        	});
    	} else {
    		b.setIcon(R.drawable.dropbox_little);
    		b.setPositiveButton(getResources().getString(R.string.dropbox_upload), new DialogInterface.OnClickListener() {
        	   public void onClick(DialogInterface dialog, int whichButton) {
        		   processCloudAsync(pendingFileName, uploadPhotos, UPLOAD_DROPBOX);
        	   }
        	});
    	}
    	
    	AlertDialog alert = b.create();
        alert.show();
    }
    
    /**
     * Plain short toast; the debug flag is not consulted here.
     */
    private void debugToast(String mensaje) {
    	Toast.makeText(getActivity(), mensaje, Toast.LENGTH_SHORT).show();
    }
	
	/**
	 * Ensures the "scanpet" folder exists and lists its files in the background. The list is
	 * discarded and null returned, so it serves only as the step that ends the initial lock.
	 * Errors, and a fragment already gone by onPostExecute, are swallowed.
	 */
	public static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {
    	
    	WeakReference<CloudMenuFragment> fragRef;
    	LoaderAsyncTask(CloudMenuFragment frag)  {
    		fragRef = new WeakReference<CloudMenuFragment>(frag);
    	}
    	
        protected ArrayList<Card> doInBackground(Void... v) {
        	
        	try {
        		ExternalStoragePublicData.createDirectory("scanpet");
        		ExternalStoragePublicData.getFilesInPath("scanpet",true);
        	} catch( Exception ex ) {
        		ex.printStackTrace();
        	}
            return null;
        }
        
        protected void onPostExecute(ArrayList<Card> cards) {
            try {
            	fragRef.get().unLockUI();
            } catch( Exception ex ) {}
        }
    }
	
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	// DROPBOX
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	
	public static class DropboxCard extends CardWithList {
		
		WeakReference<CloudMenuFragment> fragRef;
		
		public DropboxCard(Context context, CloudMenuFragment frag) {
	        super(context);
	        fragRef = new WeakReference<CloudMenuFragment>(frag);
	    }
		
		@Override
	    protected CardHeader initCardHeader() {
		CardHeader ret = new CardHeader(getContext(), R.layout.card_scanpet_cloud_header) {
				@Override
		    	public void setupInnerViewElements(ViewGroup parent, View view) {
					super.setupInnerViewElements(parent, view);
					try {
						TextView mTitle = (TextView) view.findViewById(R.id.card_header_inner_simple_title);
						mTitle.setText( getContext().getResources().getString(R.string.dropbox) );
						ImageView mImage = (ImageView) view.findViewById(R.id.cloud_type);
						mImage.setImageDrawable(getContext().getResources().getDrawable( R.drawable.dropbox ));
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				}
		    };
		
		    return ret;
		}

	    @Override
	    protected void initCard(){
	        setSwipeable(false);
	    }

	    /**
	     * One row of the Dropbox card; positions 0, 1 and 2 run upload, download and file list on
	     * the fragment if it is still alive.
	     */
	    public class DropboxListObject extends DefaultListObject{
	    	
	    	private WeakReference<CloudMenuFragment> fragRef;
	    	
	    	public String mainTitle;
	    	public String helpTitle;
	    	public int icon;
	    	
		    public DropboxListObject(Card parentCard, WeakReference<CloudMenuFragment> frag){
		        super(parentCard);	
		        // As in the Drive row, init can run before fragRef is set because the listener
		        // reads it only at click time.
		        init();
		        
		        fragRef = frag;
		    }
		    
		    private void init(){
		    	//OnItem Click Listener
		        setOnItemClickListener(new OnItemClickListener() {
		            @Override
		            public void onItemClick(LinearListView parent, View view, int position, ListObject object) {
		            	try {
			            	if( fragRef != null && fragRef.get() != null ) {
				            	if( position == 0 ) {
				            		fragRef.get().dropboxUpload();
				            	}else if( position == 1 ) {
				            		fragRef.get().dropboxDownload();
				            	}else if( position ==  2 ) {
				            		fragRef.get().dropboxFiles();
				            	}
			            	}
		            	} catch( Exception ex ) {
		            		ex.printStackTrace();
		            	}
		            }
		        });
		    }
	    }
	    
	    @Override
	    protected List<ListObject> initChildren(){

	        List<ListObject> mObjects = new ArrayList<ListObject>();
	        
	        try{
	        	DropboxListObject mObject1 = new DropboxListObject(this, fragRef);
		        mObject1.mainTitle = getContext().getResources().getString(R.string.dropbox_upload);
		        mObject1.helpTitle = getContext().getResources().getString(R.string.cloud_upload_help);
		        mObject1.icon = R.drawable.ic_cloud_upload_light;
		        mObjects.add(mObject1);
		        
		        DropboxListObject mObject2 = new DropboxListObject(this, fragRef );
		        mObject2.mainTitle = getContext().getResources().getString(R.string.dropbox_download);
		        mObject2.helpTitle = getContext().getResources().getString(R.string.cloud_download_help);
		        mObject2.icon = R.drawable.ic_cloud_download_light;
		        mObjects.add(mObject2);
		        
		        DropboxListObject mObject3 = new DropboxListObject(this, fragRef );
		        mObject3.mainTitle = getContext().getResources().getString(R.string.dropbox_files);
		        mObject3.helpTitle = getContext().getResources().getString(R.string.cloud_files_help);
		        mObject3.icon = R.drawable.ic_file_cloud_light;
		        mObjects.add(mObject3);

	        } catch (Resources.NotFoundException e) {
        		e.printStackTrace();
        	}

	        return mObjects;
	    }

	    @Override
	    public int getChildLayoutId() {
	        return R.layout.card_scanpet_cloud_itemlist;
	    }

	    @Override
	    public View setupChildView(int childPosition, ListObject object, View convertView,ViewGroup parent) {

	    	ImageView icon = (ImageView) convertView.findViewById(R.id.cloud_action_icon);
	        TextView mainTitle = (TextView) convertView.findViewById(R.id.cloud_main_title);
	        TextView helpTitle = (TextView) convertView.findViewById(R.id.cloud_help_title);
	        
	        DropboxListObject myItem = (DropboxListObject) object;

	        icon.setImageResource(myItem.icon);
	        mainTitle.setText(myItem.mainTitle);
	        helpTitle.setText(myItem.helpTitle);
	        
	        return convertView;
	    }    
	}
	
	/**
	 * Same password gate as the Drive actions, driven by each slot's Dropbox file-list flag.
	 */
	private void dropboxFiles() {
		pwd1Lock = pwd2Lock = pwd3Lock = false;
		//Protegido
		if( AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("") 
				&& AppConfig.getPwd1_dropbox_filelist(getActivity()) ) pwd1Lock = true;
		if( AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")
				&& AppConfig.getPwd2_dropbox_filelist(getActivity()) ) pwd2Lock = true;
		if( AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")
				&& AppConfig.getPwd3_dropbox_filelist(getActivity()) ) pwd3Lock = true;
		
		if( pwd1Lock || pwd2Lock || pwd3Lock ) {
			String message = getResources().getString(R.string.pwd_dialog_text);
			String title = getResources().getString(R.string.chapter_pwd);
			String textok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(textok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
            				String value = input.getText().toString();
            				if( value == null ) {
            					toastError(R.string.pwd_dialog_error);
            				} else {
            					boolean isLogged = false;
            					if( pwd1Lock && value.equals(AppConfig.getPwd1(getActivity())) ) isLogged = true;
            					if( pwd2Lock && value.equals(AppConfig.getPwd2(getActivity())) ) isLogged = true;
            					if( pwd3Lock && value.equals(AppConfig.getPwd3(getActivity())) ) isLogged = true;
            					if( isLogged ) {
            						dropboxFilesAccessGranted();
            					} else {
            						toastError(R.string.pwd_dialog_error);
            					}
            				}
			            }
			       }).show(); 
		} else {
			//Siguiente capitulo sin password
			dropboxFilesAccessGranted();
		}
		
	}
	
	/**
	 * Password gate driven by each slot's Dropbox upload flag.
	 */
	private void dropboxUpload() {
		pwd1Lock = pwd2Lock = pwd3Lock = false;
		//Protegido
		if( AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("") 
				&& AppConfig.getPwd1_dropbox_upload(getActivity()) ) pwd1Lock = true;
		if( AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")
				&& AppConfig.getPwd2_dropbox_upload(getActivity()) ) pwd2Lock = true;
		if( AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")
				&& AppConfig.getPwd3_dropbox_upload(getActivity()) ) pwd3Lock = true;
		
		if( pwd1Lock || pwd2Lock || pwd3Lock ) {
			String message = getResources().getString(R.string.pwd_dialog_text);
			String title = getResources().getString(R.string.chapter_pwd);
			String textok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(textok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
            				String value = input.getText().toString();
            				if( value == null ) {
            					toastError(R.string.pwd_dialog_error);
            				} else {
            					boolean isLogged = false;
            					if( pwd1Lock && value.equals(AppConfig.getPwd1(getActivity())) ) isLogged = true;
            					if( pwd2Lock && value.equals(AppConfig.getPwd2(getActivity())) ) isLogged = true;
            					if( pwd3Lock && value.equals(AppConfig.getPwd3(getActivity())) ) isLogged = true;
            					if( isLogged ) {
            						dropboxUploadAccessGranted();
            					} else {
            						toastError(R.string.pwd_dialog_error);
            					}
            				}
			            }
			       }).show(); 
		} else {
			//Siguiente capitulo sin password
			dropboxUploadAccessGranted();
		}
		
	}
	
	/**
	 * Password gate driven by each slot's Dropbox download flag.
	 */
	private void dropboxDownload() {
		pwd1Lock = pwd2Lock = pwd3Lock = false;
		//Protegido
		if( AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("") 
				&& AppConfig.getPwd1_dropbox_download(getActivity()) ) pwd1Lock = true;
		if( AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")
				&& AppConfig.getPwd2_dropbox_download(getActivity()) ) pwd2Lock = true;
		if( AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")
				&& AppConfig.getPwd3_dropbox_download(getActivity()) ) pwd3Lock = true;
		
		if( pwd1Lock || pwd2Lock || pwd3Lock ) {
			String message = getResources().getString(R.string.pwd_dialog_text);
			String title = getResources().getString(R.string.chapter_pwd);
			String textok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(getActivity());
			new AlertDialog.Builder(getActivity())
					.setTitle(title)
					.setMessage(message)
					.setView(input)
					.setPositiveButton(textok, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
            				String value = input.getText().toString();
            				if( value == null ) {
            					toastError(R.string.pwd_dialog_error);
            				} else {
            					boolean isLogged = false;
            					if( pwd1Lock && value.equals(AppConfig.getPwd1(getActivity())) ) isLogged = true;
            					if( pwd2Lock && value.equals(AppConfig.getPwd2(getActivity())) ) isLogged = true;
            					if( pwd3Lock && value.equals(AppConfig.getPwd3(getActivity())) ) isLogged = true;
            					if( isLogged ) {
            						dropboxDownloadAccessGranted();
            					} else {
            						toastError(R.string.pwd_dialog_error);
            					}
            				}
			            }
			       }).show(); 
		} else {
			//Siguiente capitulo sin password
			dropboxDownloadAccessGranted();
		}
		
	}
	
	/**
	 * Unlike the Drive path, no GET_ACCOUNTS check is made; the Dropbox file list opens directly
	 * on the back stack.
	 */
	private void dropboxFilesAccessGranted() {
		PermissionsHelper.resetIsAndroiddialogShowing();
		DropboxFileFragment fragment  = new DropboxFileFragment();
    	Bundle args = new Bundle();
        fragment.setArguments(args);
        
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        
        ft.addToBackStack(FRAGMENT_TAG).replace(R.id.content_frame, fragment).commit();
	}
	
	/**
	 * Captures the file name and shows the upload confirmation; its tag routes the confirmation to
	 * dropboxUploadAction.
	 */
	private void dropboxUploadAccessGranted() {
		PermissionsHelper.resetIsAndroiddialogShowing();

		pendingFileName = AppConfig.getFichActual(getActivity());
		
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		String message = String.format( getResources().getString(R.string.dropbox_upload_warning), pendingFileName );
		String title = getResources().getString(R.string.dropbox);

		CustomDialogMessage2Buttons.newInstance(R.id.content_frame, 
					R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_dropbox, title,
					message, 
					R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_upload, R.anim.dialogbox_zoom_blink, null,
					R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_DROPBOX_UPLOAD);
	}
	
	/**
	 * With no photo folder the upload starts with photo mode 0; otherwise uploadImages asks for
	 * the mode first.
	 */
	private void dropboxUploadAction(String nombreCapitulo) {
		if( !fileHasImages(nombreCapitulo) ) {
			processCloudAsync(nombreCapitulo, 0, UPLOAD_DROPBOX);
		} else {
			uploadImages(UPLOAD_DROPBOX);
		}
    }
	
	/**
	 * Captures the file name and shows the download confirmation, which leads to
	 * descargarFicheroDropboxAction.
	 */
	private void dropboxDownloadAccessGranted() {
		PermissionsHelper.resetIsAndroiddialogShowing();
		pendingFileName = AppConfig.getFichActual(getActivity());
		
    	FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		String message = String.format( getResources().getString(R.string.dropbox_download_warning), pendingFileName );
		String title = getResources().getString(R.string.dropbox);

		CustomDialogMessage2Buttons.newInstance(R.id.content_frame, 
					R.drawable.dialogbox_shape_rect_material_blue, R.drawable.ic_cloud_download, title,
					message, 
					R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_cloud_download, R.anim.dialogbox_zoom_blink, null,
					R.drawable.dialogbox_shape_circle_material_red, R.drawable.ic_action_cancel, 0, null)
				.show(ft, DIALOG_DROPBOX_DOWNLOAD);
	}
	
	/**
	 * Photo-mode choice for a Dropbox download, mapped index to value as in the Drive version.
	 * Nothing happens if the file name is null or the dialog is closed without the button.
	 */
	private void descargarFicheroDropboxAction(String nombreCapitulo) {
    	
    	if( nombreCapitulo == null ) return;
    	
    	donwloadPhotos = 0;
    	CharSequence[] items = { 	getResources().getString(R.string.dlgimg_download_opc_noupload),
    									getResources().getString(R.string.dlgimg_download_opc_uploadall),
    									getResources().getString(R.string.dlgimg_download_opc_uploadnoexist) };
    	
    	AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
    	b.setTitle(getResources().getString(R.string.dlgimg_download_title));
    	b.setIcon(R.drawable.dropbox_little); 

    	b.setSingleChoiceItems(items, 0, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
            	if( arg1 == 0 ) donwloadPhotos = 0;
            	if( arg1 == 1 ) donwloadPhotos = 1;
            	if( arg1 == 2 ) donwloadPhotos = 2;
            }
        });
    	
    	b.setPositiveButton(getResources().getString(R.string.dropbox_download), new DialogInterface.OnClickListener() {
    	   public void onClick(DialogInterface dialog, int whichButton) {
    		   lockUI();
    		   processCloudAsync(pendingFileName, donwloadPhotos, DOWNLOAD_DROPBOX);
    	   }
    	});
    	
    	AlertDialog alert = b.create();
        alert.show();
	}
	
	/**
	 * Common entry for all four transfers. The pending flags are set before connecting so the
	 * transfer can be rerun if a chooser or authentication screen must open first. On success the
	 * UI is locked and CloudAsyncTask gets name, photo mode and action as strings. Example: a
	 * Drive upload with mode 2 passes "2" and "3". A null name does nothing.
	 */
	private void processCloudAsync( String nombre, int donwloadPhotos, int accionCloud ) {
    	
    	if( nombre == null ) return;
    	
    	boolean connected = true;
    	if( accionCloud == UPLOAD_DROPBOX ) {
    		uploadingDropbox = true;
    		dropboxFirstActionDone = true;
    		if( !openDropboxConnection() ) connected = false;
    	}
    	if( accionCloud == UPLOAD_GDRIVE ) {
    		uploadingGDrive = true;
    		if( !openGDriveConnection() ) connected = false;
    	}
    	if( accionCloud == DOWNLOAD_DROPBOX ) {
    		dropboxFirstActionDone = true;
    		downloadingDropbox = true;
    		if( !openDropboxConnection() ) connected = false;
    	}
    	if( accionCloud == DOWNLOAD_GDRIVE ) {
    		downloadingGDrive  = true;
    		if( !openGDriveConnection() ) connected = false;
    	}
    	
		if( connected ) {
			//Bloquear UI
			lockUI();
			new CloudAsyncTask( getActivity().getApplicationContext(), this ).execute( nombre, ""+donwloadPhotos, ""+accionCloud );
		} else {
			// Only Dropbox needs starting here, since openGDriveConnection already launched the
			// account chooser when it returned false.
			if( this.dropboxClient == null && (uploadingDropbox || downloadingDropbox) )
				DropboxHelperV2.initAuthentication(getActivity());
		}
    }
	
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	// COMMON
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	
	private boolean openGDriveConnection() {
    	String usuario = AppConfig.getGDriveUser(getActivity());
    	mCredential = GoogleAccountCredential.usingOAuth2(getActivity(), Arrays.asList(DRIVE_SCOPES));
        if (usuario == null ) {
        	startActivityForResult(mCredential.newChooseAccountIntent(), 1041);
        	return false;
        } else {
        	mCredential.setSelectedAccountName(usuario);
    		mService = GDriveFragmentHelper.getDriveService(mCredential);
    		return true;
        }
    }
	
	/**
	 * Runs one transfer off the main thread. It keeps the application context, which does not
	 * depend on the activity, and reaches the fragment through a WeakReference. The returned
	 * message, if any, is shown as a toast.
	 */
	public static class CloudAsyncTask extends AsyncTask<String, Void, String> {
		
		Context context;
	    WeakReference<CloudMenuFragment> fragRef;
	     
	    CloudAsyncTask(Context context, CloudMenuFragment frag) {
	        this.context = context;
	        fragRef = new WeakReference<CloudMenuFragment>( frag );
	    }
	    
	    @Override
	    protected String doInBackground(String... nombre) {
	    	String nombreFichero = nombre[0];
	    	// Both values are decimal strings built from ints by processCloudAsync, so parsing
	    	// them back cannot fail.
	    	int donwloadPhotos = new Integer(nombre[1]);
	    	int accionCloud = new Integer(nombre[2]);
	    	
	        // Any exception, including a null fragment after collection, is caught and printed,
	        // and null is returned, so nothing is shown and the pending file name is kept.
	        try {
	        	//Lo excluyo
	        	fragRef.get().uploadingDropbox = false;
	        	fragRef.get().downloadingDropbox = false;
	        	fragRef.get().uploadingGDrive = false;
	        	fragRef.get().downloadingGDrive = false;
	        	
	        	if( accionCloud == fragRef.get().UPLOAD_DROPBOX ) {
	        		return DropboxHelperV2.uploadFileAndPhotos(context, 
							fragRef.get().dropboxClient, nombreFichero, donwloadPhotos, null);
	        	} else if( accionCloud == fragRef.get().DOWNLOAD_DROPBOX ) {
	        		// Download branches take the photo mode from the fragment's donwloadPhotos
	        		// field; upload branches use the parsed parameter.
	        		return DropboxHelperV2.downloadFileAndPhotos(context, 
	        						fragRef.get().dropboxClient, nombreFichero, fragRef.get().donwloadPhotos, null );
	        	} else if( accionCloud == fragRef.get().UPLOAD_GDRIVE ) {
	        		return GDriveFragmentHelper.uploadFileAndPhotos(context, fragRef.get(), fragRef.get().mService, nombreFichero, donwloadPhotos);
	        	} else if( accionCloud == fragRef.get().DOWNLOAD_GDRIVE ) {
	        		return GDriveFragmentHelper.downloadFileAndPhotos(context, fragRef.get(), fragRef.get().mService, nombreFichero, fragRef.get().donwloadPhotos );
	        	}
	        } catch( Exception ex ) {
	        	ex.printStackTrace();
	        }
	        return null;
	    }
	    
	    @Override
	    protected void onPostExecute(String mensaje) {
	    	try {
	        	fragRef.get().unLockUI();
	        } catch( Exception ex ) {}
	    	try {
	    		LayoutInflater inflater = fragRef.get().getActivity().getLayoutInflater();
		    	if( mensaje != null ) ToastTools.showInfoToast( fragRef.get().getActivity(),  mensaje);
	    	} catch( Exception ex ) {
	    		if( mensaje != null ) Toast.makeText(context, mensaje, Toast.LENGTH_SHORT).show();
	    	}
	    	// The pending file name is kept for a null result or the please-log-in message so the
	    	// action can be retried. Any other message clears it, and if that check itself throws,
	    	// it is cleared anyway.
	    	try {
	    		// Si todo fue correcto se elimina el pending
		        if( mensaje == null || mensaje.equals(context.getResources().getString(R.string.cloud_please_log_before)) ) {
		        } else {
		        	fragRef.get().pendingFileName = null;
		        }
	    	} catch( Exception ex ) {
	    		try {
	        		fragRef.get().pendingFileName = null;
	    		} catch( Exception ex1 ) {
	    			ex1.printStackTrace();
	    		}
	    	}
	    }
	}
	
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	// PERMISSIONS
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////
	///////////////////////////////////////////////////

	
	private void askPermissions( String tag ) {
		countPermissionsAsks ++;
		permissionsPendingAction = tag;
		permissionsWarningDialog = PermissionsHelper.askGetAccountsPermission(this);
	}
	
	/**
	 * Reacts only to the warning dialog's own callback tag. It dismisses that dialog, then asks
	 * the system for the permission, whose answer arrives in onRequestPermissionsResult.
	 */
	public void onDialogDonePermissions( String tag, boolean cancelled, CharSequence message) {
		
		PermissionsHelper.resetIsAndroiddialogShowing();
		
		if (tag.equals( "TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS" ) ) {
			try {
				if( permissionsWarningDialog != null ) {
		    		permissionsWarningDialog.dismiss();
		    		permissionsWarningDialog = null;
				}
	    	} catch( Exception ex ) {}
			
	    	PermissionsHelper.requestGetAccountsPermission(this);
		
		}
	}
	
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		 
		PermissionsHelper.endOfAndroidDialog();
		
		//Google Drive Permissions
        if( requestCode != 11 ) {
        	super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
	        // On grant, the recorded tag is cleared and the matching Drive step runs. With no
	        // recorded tag nothing is resumed.
	        if( PermissionsHelper.verifyPermissions(grantResults) ) {
	        	
	        	//All Permissions OK - Google Drive
	        	PermissionsHelper.resetIsAndroiddialogShowing();
	        	
	        	if (permissionsPendingAction != null ) {
	        		if ( permissionsPendingAction.equals( DIALOG_GDRIVE_FILELIST ) ) {
	        			permissionsPendingAction = null;
	        			gdriveFilesWithPermission();
	        		} else if ( permissionsPendingAction.equals( DIALOG_GDRIVE_UPLOAD ) ) {
	        			permissionsPendingAction = null;
	        			gdriveUploadWithPermission();
	        		} else if ( permissionsPendingAction.equals( DIALOG_GDRIVE_DOWNLOAD ) ) {
	        			permissionsPendingAction = null;
	        			gdriveDownloadWithPermission();
	        		}
	        		
	        	}
	        	
	        } else {
	        	//Permisos denegados
	        	if( countPermissionsAsks <= 1 ) { 
	        		// Re-asks for the same pending action; askPermissions raises the count, so a
	        		// second denial reaches the branch that closes the screen.
	        		askPermissions( permissionsPendingAction );
	        	} else {
	        		finishThis();
	        	}
	        }
        }
    }
}
