/*
 * Shows the user's Google Drive projects as a card list and lets them activate a project, view its
 * info, delete it, or start the add-project wizard. Each onResume may first ask for the
 * GET_ACCOUNTS permission, then calls printItemList: it locks the UI, opens a Drive connection (or
 * starts the account chooser), and runs LoaderAsyncTask. That task reads the cloud folder names,
 * removes local mirror folders no longer in the cloud, and builds the cards. Menu and dialog
 * actions pass through processCloudAsync to a headless fragment found by tag, whose result returns
 * via onPostExecute, cloudPostProcess and afterCloudPostProcess. pendingProjectName and
 * popupmenuCard carry the chosen project between these steps. The visibility of mProgressContainer
 * acts as the busy flag.
 */
package com.zalnerio.xscanpet.projects;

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
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dialogs.CustomDialog;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessage3Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.PreferencesSaveSettingsTool;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Implements the dialog, permission-result and async-fragment callbacks so that results from
 * dialogs, the system permission prompt and the cloud fragment all return to this activity.
 */
public class GDriveProjectsSelector extends Activity implements OnDialogDoneListener, ActivityCompat.OnRequestPermissionsResultCallback, AsyncFragmentBase.AsyncFragmentCallbacks{

	private final boolean debug = false;

	CardListView mListView;
	/**
	 * One shared popup menu for every card; it always acts on whatever card was last stored in
	 * popupmenuCard.
	 */
	CardPopupMenu popupmenu;
	/**
	 * Set by a card's contextual button or by a long press just before the popup menu shows; the
	 * menu listener reads its mainTitle, and cloudPostProcess clears it.
	 */
	MyFileCardVO popupmenuCard;
	/**
	 * Filled by LoaderAsyncTask on its background thread: cloud folder names, sorted, with the
	 * local-project label inserted at index 0. getProjectList serialises it for the wizard.
	 */
	ArrayList<String> listaFicheros = null;
	protected View mListContainer;
	protected View mProgressContainer;
	FloatingActionButton addButton;
	FloatingActionButton backButton;

	/**
	 * These ids must match the ids given to the CardPopupMenuItem entries in onCreate (1, 2 and
	 * 4), because popupmenuListener switches on them.
	 */
	private final int ACTION_ACTIVATE = 1;
	private final int ACTION_INFO = 2;
	private final int ACTION_RENAME = 3;
	private final int ACTION_DELETE = 4;
	private final String DIALOG_ACTIVATE = "DIALOG_ACTIVATE";
	private final String DIALOG_INFO = "DIALOG_INFO";
	private final String DIALOG_RENAME = "DIALOG_RENAME";
	private final String DIALOG_DELETE = "DIALOG_DELETE";

	/**
	 * Holds the project named in the last activate or delete prompt. onDialogDone and the
	 * master-password step read it after the dialog closes. It is also saved and restored across
	 * recreation, so a confirmation still knows its target.
	 */
	String pendingProjectName;

	private GoogleAccountCredential mCredential = null;
	private Drive mService = null;
	/**
	 * Set only when request 1044 returns RESULT_OK. It decides whether a failed list load ends the
	 * activity with an error or just unlocks the UI.
	 */
	boolean gdriveFirstActionDone = false;

	CardArrayAdapter mAdapter;

	private CustomDialog permissionsWarningDialog = null;
	private String permissionsPendingAction = null;
	/**
	 * Incremented each time askPermissions shows the warning dialog. Once it is above 1, a further
	 * denial ends the activity instead of asking again.
	 */
	private int countPermissionsAsks = 0;

	/**
	 * Recomputed on every add-button click; each flag is true only when that password is non-blank
	 * and its add-project option is on.
	 */
	private boolean pwd1Lock = false;
	private boolean pwd2Lock = false;
	private boolean pwd3Lock = false;

	/**
	 * Full Drive scope, used every time an OAuth2 credential is built in this class.
	 */
	private final static String[] DRIVE_SCOPES = { DriveScopes.DRIVE };

	private GDriveProjectsSelector_AsyncCloud fragmentAsyncCloud;
	/**
	 * Static, so its value is shared by every instance. It is set to true right before an action
	 * is handed to the fragment, and it is saved and restored with the instance state.
	 */
	public static boolean doingActionGDrive = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.projects_activity);   

		// The UI starts locked only if the cloud fragment already has a task running, for example
		// one started before a rotation.
		boolean lockRequired = false;		

		mListView=(CardListView)findViewById(R.id.lista_items);
		mAdapter=new  CardArrayAdapter(this, new LinkedList<Card>());

		mListContainer = findViewById(R.id.listContainer_projects_activity);
		mProgressContainer = findViewById(R.id.progressContainer_projects_activity);

		addButton = (FloatingActionButton)findViewById(R.id.add_button_projects);	
		addButton.setOnClickListener(addButtonListener);

		backButton = (FloatingActionButton)findViewById(R.id.back_button_projects);	
		backButton.setOnClickListener(backButtonListener);

		// Item ids 1, 2 and 4 map to activate, info and delete in popupmenuListener. The three
		// labels are read in order from the project_selector_opc_menu array, which therefore needs
		// at least three entries.
		popupmenu = new CardPopupMenu(this, 1);
		String[] optionsMenuAction = getResources().getStringArray(R.array.project_selector_opc_menu);
		CardPopupMenuItem infoActivate = new CardPopupMenuItem(1,optionsMenuAction[0],getResources().getDrawable(R.drawable.ic_webhook_dark));
		popupmenu.addActionItem(infoActivate);
		CardPopupMenuItem infoSubItem = new CardPopupMenuItem(2,optionsMenuAction[1],getResources().getDrawable(R.drawable.ic_information_outline));
		popupmenu.addActionItem(infoSubItem);
		CardPopupMenuItem deleteSubItem = new CardPopupMenuItem(4,optionsMenuAction[2],getResources().getDrawable(R.drawable.ic_delete));
		popupmenu.addActionItem(deleteSubItem);
		popupmenu.setOnActionItemClickListener(popupmenuListener);


		this.countPermissionsAsks = 0;
		this.permissionsWarningDialog = null;

		// The fragment is looked up by tag so that an existing instance and its running work are
		// reused after recreation, instead of a second one being added.
		FragmentManager fm = getFragmentManager();  
		fragmentAsyncCloud = (GDriveProjectsSelector_AsyncCloud) fm.findFragmentByTag("GDriveProjectsSelector_AsyncCloud");  

		if (fragmentAsyncCloud == null) {  
			fragmentAsyncCloud = new GDriveProjectsSelector_AsyncCloud();  
			Bundle args = new Bundle();  
			args.putString("ID","GDriveProjectsSelector_AsyncCloud");  
			fragmentAsyncCloud.setArguments(args);  
			fm.beginTransaction().add(fragmentAsyncCloud,"GDriveProjectsSelector_AsyncCloud").commit();  
		}

		if (fragmentAsyncCloud!=null){
			// A running task keeps the UI locked; otherwise it unlocks. onResume then relocks
			// anyway through printItemList while the list loads.
			if (fragmentAsyncCloud.getIsRunning()){
				lockRequired = true;
			}
		}

		if (lockRequired){
			lockUI();
		}else{
			unLockUI();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState); 
		// Values are stored as Serializable and restored with casts in onRestoreInstanceState, so
		// the key names and types here must match those casts exactly. Any failure is only
		// printed.
		try{
			savedInstanceState.putSerializable("popupmenuCard", popupmenuCard);
			savedInstanceState.putSerializable("pendingProjectName", pendingProjectName);
			savedInstanceState.putSerializable("gdriveFirstActionDone", gdriveFirstActionDone);
			savedInstanceState.putSerializable("doingActionGDrive", doingActionGDrive);
			savedInstanceState.putSerializable("permissionsPendingAction", permissionsPendingAction);
			savedInstanceState.putSerializable("countPermissionsAsks", countPermissionsAsks);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		if (savedInstanceState != null) {
			// The Boolean and Integer casts unbox directly, which relies on onSaveInstanceState
			// having written every key.
			popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
			pendingProjectName = (String) savedInstanceState.getSerializable("pendingProjectName");
			gdriveFirstActionDone = (Boolean) savedInstanceState.getSerializable("gdriveFirstActionDone");
			doingActionGDrive = (Boolean) savedInstanceState.getSerializable("doingActionGDrive");
			permissionsPendingAction = (String) savedInstanceState.getSerializable("permissionsPendingAction");
			countPermissionsAsks = (Integer) savedInstanceState.getSerializable("countPermissionsAsks");
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		try{
			setTitle(getResources().getString(R.string.projects) + ' ' + "-" + ' ' + getResources().getString(R.string.gdrive));
			getActionBar().setIcon(R.drawable.ic_google_drive);
		}catch(Exception e){
			e.printStackTrace();
		}

		// The loader creates and prunes folders under scanpet/driveProjects, so storage that is
		// missing or read-only ends the activity.
		if (ExternalStoragePublicData.isExternalStorageAvailable()==false || ExternalStoragePublicData.isExternalStorageReadOnly()==true){
			toastError(R.string.error_SDnotpresent);
			finishThis();
		}

		// With runtime permissions, the GET_ACCOUNTS warning dialog is requested first; the list
		// load is started in both branches.
		if (PermissionsHelper.isDynamicPermissionsActive()){
			askPermissions();
			printItemList();
		}else{
			printItemList();
		}
	}
	/**
	 * Locks the UI before connecting. When no Drive user is stored, openGDriveConnection starts
	 * the account chooser and returns false, so the UI stays locked. The list then loads on the
	 * next onResume, after the chooser returns.
	 */
	private void printItemList(){
		lockUI();

		if (openGDriveConnection()){
			// Base context is passed so that the task reads string resources without a strong
			// reference to the activity; the activity itself is held only weakly.
			new LoaderAsyncTask(mService, this, getBaseContext()).execute();
		}
	}

	@Override
	public void onPause(){
		super.onPause();

		try{
			getActionBar().setIcon(R.drawable.icon2);
		}catch(Exception e){
			e.printStackTrace();
		}

		// Dismissing and clearing the warning dialog lets askPermissions show it again on the next
		// onResume, which also increments countPermissionsAsks.
		try {
			if (this.permissionsWarningDialog!=null){
				this.permissionsWarningDialog.dismiss();
				this.permissionsWarningDialog = null;
			}
		} catch (Exception e1) {
		}
	}

	@Override
	public void onStop(){
		try{
			popupmenu.dismiss();
		}catch(Exception e){
		}
		super.onStop();
	}


	private final View.OnClickListener addButtonListener = new View.OnClickListener() {  
		public void onClick(View v) {  
			PermissionsHelper.resetIsAndroiddialogShowing();

			// A visible progress container means a load or cloud action is running, so clicks are
			// ignored until unLockUI.
			if (mProgressContainer.getVisibility()!= View.VISIBLE){

				pwd1Lock = false;
				pwd2Lock = false;
				pwd3Lock = false;
				// Any of the three passwords can guard adding. Example: pwd1 "abc" with its
				// add-project flag on and pwd2 and pwd3 blank gives only pwd1Lock, so typing "abc"
				// in the dialog allows addProject.
				if (AppConfig.getPwd1(v.getContext())!=null
						&& AppConfig.getPwd1(v.getContext()).trim().equals("")==false
						&& AppConfig.getPwd1_add_project(v.getContext())==true){
					pwd1Lock=true;
				}
				if (AppConfig.getPwd2(v.getContext())!=null
						&& AppConfig.getPwd2(v.getContext()).trim().equals("")==false
						&& AppConfig.getPwd2_add_project(v.getContext())==true){
					pwd2Lock=true;
				}
				if (AppConfig.getPwd3(v.getContext())!=null
						&& AppConfig.getPwd3(v.getContext()).trim().equals("")==false
						&& AppConfig.getPwd3_add_project(v.getContext())==true){
					pwd3Lock=true;
				}

				if (pwd1Lock==false && pwd2Lock==false && pwd3Lock==false){
					addProject();
				}else{
					String info = getResources().getString(R.string.pwd_dialog_text);
					String title = getResources().getString(R.string.chapter_pwd);
					String labelok = getResources().getString(R.string.ok);

					final EditText input = new EditText(v.getContext());

					AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext())
					.setTitle(title)
					.setMessage(info)
					.setView(input)
					.setPositiveButton(labelok, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							String value = input.getText().toString();
							if (value==null){
								ToastError(R.string.pwd_dialog_error);
							}else{
								boolean valida=false;

								// The input is accepted if it equals any one of the active
								// passwords; passwords whose lock flag is off are never compared.
								if (pwd1Lock==true && value.equals(AppConfig.getPwd1(getApplicationContext()))){
									valida = true;
								}
								if (pwd2Lock==true && value.equals(AppConfig.getPwd2(getApplicationContext()))){
									valida = true;
								}
								if (pwd3Lock==true && value.equals(AppConfig.getPwd3(getApplicationContext()))){
									valida = true;
								}

								if (valida==true){
									addProject();
								}else{
									ToastError(R.string.pwd_dialog_error);
								}
							}
						}
					});

					dialog.show();


				}	
			}
		} 
	}; 

	private final View.OnClickListener backButtonListener = new View.OnClickListener() {  
		public void onClick(View v) {  
			PermissionsHelper.resetIsAndroiddialogShowing();
			if (mProgressContainer.getVisibility()!= View.VISIBLE){
				finishThis();
			}
		} 
	}; 

	private CardPopupMenu.OnActionItemClickListener popupmenuListener = new
			CardPopupMenu.OnActionItemClickListener() { 
		@Override
		public void onItemClick(CardPopupMenu source, int pos, int actionId) {  
			PermissionsHelper.resetIsAndroiddialogShowing();
			try{
				// popupmenuCard comes from the card that opened the menu. If it is null, the
				// exception is caught and printed, and the click does nothing.
				String nombre = popupmenuCard.mainTitle;
				switch (actionId) {
				case ACTION_ACTIVATE:
					activarProyecto(nombre);
					break;
				case ACTION_INFO:
					infoProyecto(nombre);
					break; 
				case ACTION_DELETE:
					borrarProyecto(nombre);
					break; 
				}
			}catch(Exception e){
				e.printStackTrace();
			} 

		} 
	}; 


	/**
	 * Card view for one MyFileCardVO. The loader sets tipo to 0 for a normal cloud project, 1 for
	 * the active GDRIVE project and 2 for the local entry, and sets a matching thumbnail.
	 */
	public static class MyCard extends Card {
		MyFileCardVO vo;
		boolean contextualButtonVisible = true; 

		public MyCard(Context context) {
			super(context, R.layout.card_scanpet_file_inner_layout);
			vo = new MyFileCardVO();
		}

		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {

			try{
				LinearLayout innertitlebar = (LinearLayout)parent.findViewById(R.id.inner_title_bar);

				TextView mTitle = (TextView) parent.findViewById(R.id.main_inner_title);
				ImageView mThumbnail = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
				ImageView mContextualButton = (ImageView) parent.findViewById(R.id.contextual_button);

				if (contextualButtonVisible == false){
					mContextualButton.setVisibility(View.INVISIBLE);
				}

				if (mTitle!=null){
					mTitle.setText(vo.mainTitle);
				}

				if (mThumbnail!=null){
					mThumbnail.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
				}

				// The normal colour is set first, so a tipo outside 0 to 2 keeps normal text and
				// whatever background the bar already had.
				mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));

				switch(vo.tipo){
				case 0:
					mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
					innertitlebar.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
					break;
				case 1:
					mTitle.setTextColor(getContext().getResources().getColor(R.color.file_output));
					innertitlebar.setBackgroundColor(getContext().getResources().getColor(R.color.file_output_bg));
					break;
				case 2:
					mTitle.setTextColor(getContext().getResources().getColor(R.color.file_template));
					innertitlebar.setBackgroundColor(getContext().getResources().getColor(R.color.file_template_bg));
					break;
				}

				// Storing this card's vo before showing the menu is what tells popupmenuListener
				// which project to act on.
				mContextualButton.setOnClickListener(new View.OnClickListener() {  
					@Override  
					public void onClick(View v) {
						GDriveProjectsSelector act = ((GDriveProjectsSelector) (Activity) v.getContext()); 
						if (act!=null){
							act.popupmenuCard = vo;
							act.popupmenu.show(v); 
						}
					}  
				});

			}catch (Resources.NotFoundException e){
				e.printStackTrace();
			}    
		}

		/**
		 * Used for the local entry, whose contextual menu would offer cloud actions on a non-cloud
		 * item.
		 */
		public void setContextualButtonNotVisible(){
			this.contextualButtonVisible = false;
		}
	}

	/**
	 * Static task holding the activity only through a WeakReference. If the activity has gone,
	 * actRef.get() throws inside the try blocks, and the code falls into the null-result and catch
	 * paths.
	 */
	static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>>{

		Drive mService;
		WeakReference<GDriveProjectsSelector> actRef;
		Context appBaseCtx;

		LoaderAsyncTask(Drive mServiceIn, GDriveProjectsSelector actRefIn,
				Context appBaseCtx){
			mService = mServiceIn;
			this.appBaseCtx = appBaseCtx;

			actRef = new WeakReference<GDriveProjectsSelector>(actRefIn); 
		}

		@Override
		protected ArrayList<Card> doInBackground(Void... params) {

			ArrayList<Card> cards = new ArrayList<Card>();

			try{
				String labelProyectoLocal = appBaseCtx.getResources().getString(R.string.projects_local_project);

				// Makes sure the local mirror root exists before it is listed and pruned.
				ExternalStoragePublicData.createDirectory("scanpet/driveProjects");

				ArrayList<String> listaProyectosGDrive = GDriveFragmentHelper.getFoldersInProjectsFolder(actRef.get(), mService);				
				actRef.get().listaFicheros = listaProyectosGDrive;

				try{
					// Local mirror folders are deleted when their name is not among the cloud
					// folder names. A failure here is only printed, so the cloud list still shows.
					ArrayList<String> listaProyectosLocales = ExternalStoragePublicData.getFoldersInPath("scanpet/driveProjects");
					borrarDirsLocaclesNoEnCloud(listaProyectosLocales, listaProyectosGDrive);
				}catch (Exception e){
					e.printStackTrace();
				}

				// A null cloud list yields only the local entry. Otherwise the names are sorted
				// first and the label is inserted afterwards, so it always stays at index 0.
				// Example: ["beta","alpha"] becomes [label,"alpha","beta"].
				if (actRef.get().listaFicheros==null){
					actRef.get().listaFicheros = new ArrayList<String>();
					actRef.get().listaFicheros.add(0, appBaseCtx.getResources().getString(R.string.projects_local_project));
				}else{
					Collections.sort(actRef.get().listaFicheros);

					actRef.get().listaFicheros.add(0, labelProyectoLocal);
				}

				if (actRef.get().listaFicheros!=null){

					// A project is marked active only when the active project's cloud type is
					// exactly "GDRIVE"; otherwise no card gets tipo 1.
					String proyectoActivo = null;
					if (AppConfig.getProjectsActiveProjectCloudType(appBaseCtx)!=null){
						if (AppConfig.getProjectsActiveProjectCloudType(appBaseCtx).equals("GDRIVE")){
							proyectoActivo = AppConfig.getProjectsActiveProjectName(appBaseCtx);
						}
					}

					// Ids run from 0 in list order, so the local entry always has id 0.
					int j=0;
					ListIterator<String> iter = actRef.get().listaFicheros.listIterator();
					while(iter.hasNext()){
						String ficheroIt = iter.next();
						try{
							MyCard card = new MyCard(actRef.get());
							card.vo.id = j++;
							card.vo.mainTitle = ficheroIt;

							// The label check comes first, so a cloud folder named exactly like
							// the local label would be shown as the local entry.
							if (ficheroIt.equals(labelProyectoLocal)){
								card.vo.tipo=2;
								card.vo.resourceIdThumb=R.drawable.ic_cellphone_android_light;

								card.setContextualButtonNotVisible();
							}else if (ficheroIt.equals(proyectoActivo)){
								card.vo.tipo=1;
								card.vo.resourceIdThumb=R.drawable.ic_cloud_check_light;
							}else{
								card.vo.tipo=0;
								card.vo.resourceIdThumb=R.drawable.ic_cloud;
							}

							// A tap on any card, including the local entry, goes straight to the
							// activation prompt for its title.
							card.setOnClickListener(new Card.OnCardClickListener() {

								@Override
								public void onClick(Card card, View view) {
									GDriveProjectsSelector act = ((GDriveProjectsSelector) (Activity) view.getContext()); 
									if (act!=null){
										act.activarProyecto(((MyCard)card).vo.mainTitle);
									}
								}
							});

							// The local entry gets no long-press menu, which together with its
							// hidden contextual button keeps info and delete limited to cloud
							// projects.
							if (ficheroIt.equals(labelProyectoLocal)){
							}else{
								card.setOnLongClickListener(new Card.OnLongCardClickListener() {

									@Override
									public boolean onLongClick(Card card, View view) {
										createPopupMenu(card, view);
										return true;
									}
								});
							}
							// A card that fails to build is skipped silently, so the list may have
							// fewer cards than listaFicheros has names.
							cards.add(card);
						}catch (Exception e1){
						}
					}
				}

			}catch (Exception e){
				// Any failure while reading the cloud list returns null, which onPostExecute
				// handles as a load failure.
				cards = null;
			}


			return cards;
		}

		/**
		 * Deletes every local folder without an exact name match in the cloud list; if the cloud
		 * list is null, estaEnLista is false for all, so every local folder is deleted.
		 */
		private void borrarDirsLocaclesNoEnCloud(ArrayList<String> listaProyectosLocales, ArrayList<String> listaProyectosGDrive){
			ListIterator<String> iter = listaProyectosLocales.listIterator();
			while(iter.hasNext()){
				String proyectoLocalIt = iter.next();
				if (estaEnLista(proyectoLocalIt, listaProyectosGDrive)==false){
					try {
						ExternalStoragePublicData.deleteDirAndSubDirs("scanpet/driveProjects",proyectoLocalIt);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		/**
		 * Case-sensitive exact match; a null name or a null list returns false.
		 */
		private boolean estaEnLista(String proyectoLocal, ArrayList<String> listaProyectosGDrive){
			if (proyectoLocal!=null && listaProyectosGDrive!=null){
				ListIterator<String> iter = listaProyectosGDrive.listIterator();
				while(iter.hasNext()){
					String proyectoCloudIt = iter.next();
					if (proyectoLocal.equals(proyectoCloudIt)){
						return true;
					}
				}
			}
			return false;
		}

		/**
		 * A null card still opens the menu, with popupmenuCard cleared, so a later menu click does
		 * nothing.
		 */
		private void createPopupMenu(Card card, View view) {
			GDriveProjectsSelector act = ((GDriveProjectsSelector) (Activity) view.getContext()); 
			if (act!=null ){
				if (card!=null){
					act.popupmenuCard = ((MyCard) card).vo;
				}else{
					act.popupmenuCard = null;
				}

				act.popupmenu.show(view); 
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Card> mCards) {
			try{
				if (mCards==null){
					if(actRef.get().gdriveFirstActionDone){
						actRef.get().toastError(R.string.gdrive_link_ko);
						actRef.get().finish();
					}else{
						actRef.get().unLockUI();
					}
				}else{
					actRef.get().updateAdapter(mCards);
					actRef.get().unLockUI();
				}
			}catch (Exception e){
				try{
					actRef.get().finish();
				}catch(Exception e2){
					e2.printStackTrace();
				}
			}
		}

	}


	/**
	 * Resets the permission-dialog flag before finishing, so a later screen does not see a stale
	 * showing state.
	 */
	private final void finishThis (){
		PermissionsHelper.resetIsAndroiddialogShowing();
		finish();
	}

	/**
	 * Hides both buttons and the list and shows the progress view. The list ends up GONE, and the
	 * visible progress container is what the button and back handlers check.
	 */
	private void lockUI(){
		try {
			addButton.setVisibility(View.INVISIBLE);
			backButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			mProgressContainer.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void unLockUI(){
		try {
			addButton.setVisibility(View.VISIBLE);
			backButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
			mProgressContainer.setVisibility(View.GONE);
			mListContainer.setVisibility(View.VISIBLE);
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toastError(int idStringResource) {
		ToastTools.showErrorToast(this, idStringResource);
	}
	private void toastError(String msg) {
		ToastTools.showErrorToast(this, msg);
	}


	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		switch(requestCode) {
		case 1041:

			if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					AppConfig.setGDriveUser(this, accountName);

					if (mCredential==null){
						mCredential = GoogleAccountCredential.usingOAuth2(
								this, Arrays.asList(DRIVE_SCOPES));
					}

					mCredential.setSelectedAccountName(accountName);

					mService = GDriveFragmentHelper.getDriveService(mCredential);
				}
			}
			if (AppConfig.getGDriveUser(this) == null) {
				finishThis();
			}
			break;
		case 1044:

			// A RESULT_OK for 1044 enables the "finish on load failure" behaviour in the loader;
			// any other result only shows the link error.
			if (resultCode == Activity.RESULT_OK) {
				gdriveFirstActionDone = true;
			} else {
				toastError(R.string.gdrive_link_ko);
			}
			break;
		}
	}


	/**
	 * Clears and refills the same adapter and sets it on the list again; a null list leaves the
	 * current cards unchanged.
	 */
	private void updateAdapter(ArrayList<Card> mCards){
		if (mCards!=null){
			mAdapter.clear();
			mAdapter.addAll(mCards);
			mListView.setAdapter(mAdapter);
		}
	}

	private void ToastError(int idStringResource) {
		ToastTools.showErrorToast(this, idStringResource);
	}

	/**
	 * Passes the cloud type and the slash-joined project names to the wizard, then ends this
	 * activity, so the list is rebuilt when it opens again.
	 */
	private void addProject() {
		Intent startCloudWizard = new Intent(this, CloudWizard_P1_Activity.class);

		Bundle b = new Bundle();
		b.putString("PROJECT_CLOUD_TYPE", "GDRIVE");
		b.putString("PROJECT_CLOUD_LIST_OF_PROJECTS", getProjectList());

		startCloudWizard.putExtras(b);

		startActivity(startCloudWizard);

		finishThis();
	}

	/**
	 * Appends each name followed by '/', local label included. Example: [label,"a","b"] gives
	 * label + "/a/b/", with a trailing slash; a null list gives "".
	 */
	private String getProjectList(){
		String string = "";
		if (listaFicheros==null){
			return string;
		}
		ListIterator<String> iter = listaFicheros.listIterator();
		while(iter.hasNext()){
			String ficheroIt = iter.next();
			string += ficheroIt;
			string += '/';
		}
		return string;
	}

	@Override  
	public void onBackPressed(){
		PermissionsHelper.resetIsAndroiddialogShowing();
		if (mProgressContainer==null){
			super.onBackPressed();  
		}
		// Back is ignored while the progress view is visible, the same as the on-screen back
		// button.
		if (mProgressContainer.getVisibility()!= View.VISIBLE){
			super.onBackPressed();
		}
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {

		// Both confirmations use pendingProjectName, saved when the dialog opened. Every tag is
		// then also passed to the permission handler, which acts only on its own tag.
		if (tag.equals(DIALOG_DELETE) && cancelled==false){ 
			borrarProyectoAction(pendingProjectName);
		}
		if (tag.equals(DIALOG_ACTIVATE) && cancelled==false){ 
			activarProyectoAction(pendingProjectName, message.toString());
		}

		onDialogDonePermissions(tag,cancelled,message);
	}


	private void infoProyecto(String nombre) {
		// Action 5 has no follow-up in afterCloudPostProcess beyond unlocking the UI.
		processCloudAsync(nombre, null, 5);
	}

	private void activarProyecto(String nombre) {
		// The name is kept in pendingProjectName because the dialog result arrives later in
		// onDialogDone, possibly after recreation.
		pendingProjectName = nombre;
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		String question = String.format(getResources().getString(R.string.project_activate_confirm), nombre);

		CustomDialogMessage3Buttons.newInstance(
				R.drawable.dialogbox_shape_rect_material_blue, 
				R.drawable.ic_webhook_dark, 
				getResources().getString(R.string.projects_button),
				question, 
				R.drawable.dialogbox_shape_rect_material_orange,
				R.drawable.ic_voice,
				0,
				getResources().getString(R.string.projects_devicerole_master),
				R.drawable.dialogbox_shape_rect_material_green, 
				R.drawable.ic_ear_hearing, 
				0,
				getResources().getString(R.string.projects_devicerole_client),
				R.drawable.dialogbox_shape_rect_material_red, 
				R.drawable.ic_action_cancel, 
				R.anim.dialogbox_zoom_blink,
				null).show(ft, DIALOG_ACTIVATE);
	}

	private void activarProyectoAction(String nombre, String modo) {
		// Action 4 for the pending project; a null name does nothing.
		if (nombre!=null){
			processCloudAsync(nombre, null, 4);
		}
	}

	private void borrarProyecto(String nombre) {
		pendingProjectName = nombre;
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		String question = String.format(getResources().getString(R.string.delete_project), nombre);

		CustomDialogMessage2Buttons.newInstance(
				R.drawable.dialogbox_shape_rect_material_blue, 
				R.drawable.ic_action_warning, 
				getResources().getString(R.string.delete_project_title),
				question, 
				R.drawable.dialogbox_shape_circle_material_green,
				R.drawable.ic_delete, 
				R.anim.dialogbox_zoom_blink,
				null,
				R.drawable.dialogbox_shape_circle_material_red, 
				R.drawable.ic_action_cancel, 
				0,
				null).show(ft, DIALOG_DELETE);
	}

	/**
	 * Step one of deleting. When action 1 finishes, afterCloudPostProcess asks for the master
	 * password, and only a matching password starts action 2. The second step reads
	 * pendingProjectName, which cloudPostProcess keeps only when retMsg is null or equals the
	 * cloud_please_log_before text.
	 */
	private void borrarProyectoAction(String nombre) {
		if (nombre!=null){
			lockUI();
			processCloudAsync(nombre, null, 1);
		}
	}

	private boolean nombreProyectoRepetido(String nombre) {
		boolean repetido = false;

		if (nombre==null){
			repetido = true;
		}else{
			ListAdapter adapter = mListView.getAdapter();
			int i = 0;
			int limit = adapter.getCount();
			while (i<limit){
				MyCard card = (MyCard)adapter.getItem(i);
				if (nombre.equals(card.vo.mainTitle)){
					repetido = true;
					break;
				}
				i++;
			}
		}

		return repetido;
	}

	/**
	 * Prompts for the project's master password; the typed text and the field go to
	 * preguntarPwdMasterAction, which also uses the field to hide the keyboard.
	 */
	public void preguntarPwdMaster(){

		String info = getResources().getString(R.string.input_master_pwd);
		String title = getResources().getString(R.string.chapter_pwd);
		String labelok = getResources().getString(R.string.ok);

		final EditText input = new EditText(this);

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
		.setTitle(title)
		.setMessage(info)
		.setView(input)

		.setPositiveButton(labelok, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				String pwd = input.getText().toString();

				preguntarPwdMasterAction(pwd, input);
			}
		});
		dialog.show();

	}

	private void preguntarPwdMasterAction(String pwd, View input) {
		if (pwd==null){
			ToastError(R.string.pwd_dialog_error);
		}

		try {
			// Hides the soft keyboard opened by the password field; a failure is only printed.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		String passwordMaster = null;			
		// configFileName is used only in the error message; the password is read from the local
		// mirror under scanpet/driveProjects/<project>/conf, so that file must exist locally by
		// this step.
		String configFileName = pendingProjectName + "/conf" + '/' + ".project.properties.xml";	
		String configFileNameLocal = "scanpet/driveProjects" + '/'  + pendingProjectName + '/' + "conf";

		try{
			FileInputStream fisMaster = new FileInputStream(ExternalStoragePublicData.getFile(configFileNameLocal, ".project.properties.xml"));
			passwordMaster= PreferencesSaveSettingsTool.getPwdMasterFromFromConfigFile(fisMaster);
		}catch(Exception e2){
			toastError(String.format(getResources().getString(R.string.download_ko), configFileName));
			return;
		}

		// Only an exact match with the stored master password dispatches action 2. If the dispatch
		// throws, the UI is unlocked and the delete error is shown.
		if (pwd!=null && pwd.equals(passwordMaster)){
			lockUI();
			try{
				processCloudAsync(pendingProjectName, null, 2);
			}catch (Exception e){
				unLockUI();
				toastError(String.format(getResources().getString(R.string.err_delete_file), pendingProjectName));
			}
		}else{
			ToastError(R.string.pwd_dialog_error);
		}
	}


	/**
	 * Builds a new credential on every call. With a stored user, it creates the Drive service and
	 * returns true. Without one, it starts the chooser under request code 1041 and returns false,
	 * so the caller skips its work until a user is stored.
	 */
	private boolean openGDriveConnection(){
		boolean connectionOk = false;

		String user = AppConfig.getGDriveUser(this);

		mCredential = GoogleAccountCredential.usingOAuth2(
				getApplicationContext(), Arrays.asList(DRIVE_SCOPES)); 

		boolean chooseAccount = false;

		if (user==null){
			chooseAccount = true;
		}else{
			mCredential.setSelectedAccountName(user);

			mService = GDriveFragmentHelper.getDriveService(mCredential);
			connectionOk = true;
		}

		if (chooseAccount){
			startActivityForResult(
					mCredential.newChooseAccountIntent(), 1041);
			connectionOk = false;
		}

		return connectionOk;
	}

	private void debugToast(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}


	/**
	 * A null name is ignored. The connection must be ready before the action goes to the fragment,
	 * whose result comes back through onPostExecute below.
	 */
	private void processCloudAsync(String param1_ficheroOrigen, String param2_ficheroDestino, int idAction) {

		if (param1_ficheroOrigen==null){
			return;
		}

		if (openGDriveConnection()==true){
			lockUI();

			doingActionGDrive = true;
			fragmentAsyncCloud.doAction(mService,param1_ficheroOrigen,param2_ficheroDestino,idAction);

		}
	}

	@Override
	public void onPostExecute(String fragmentTag, Integer returnCode,
			Bundle args) {
		// Only results tagged with this fragment's tag are handled. A null or 0 code goes to
		// cloudPostProcess, -1 shows the returned message and unlocks, and any other code is
		// ignored here.
		if (fragmentTag!=null && fragmentTag.equals("GDriveProjectsSelector_AsyncCloud")){
			if (returnCode==null || returnCode==0){
				cloudPostProcess(args.getString("PAR_PROJECTNAME"), args.getString("PAR_NEWPROJECTNAME"), args.getInt("PAR_IDACTION"), args.getString("PAR_RETMSG"));
			}else if (returnCode==-1){
				toastError(args.getString("PAR_RETMSG"));
				unLockUI();
			}
		}
	}

	/**
	 * Unlocks first and shows retMsg if there is one. The pending name is cleared unless the
	 * message asks the user to log in first, in which case it is kept for a retry.
	 */
	private void cloudPostProcess(String param1_ficheroOrigen, String param2_ficheroDestino, int idAction, String retMsg) {
		unLockUI();
		if (retMsg!=null){
			ToastTools.showInfoToast(this, retMsg);
		}

		try{
			if (retMsg!=null){
				if (retMsg.equals(getResources().getString(R.string.cloud_please_log_before))==false){
					pendingProjectName = null;
				}
			}
		}catch (Exception e){
			pendingProjectName = null;
		}
		popupmenuCard = null;

		afterCloudPostProcess(param1_ficheroOrigen, param2_ficheroDestino, idAction);
	}

	private void afterCloudPostProcess(String param1_ficheroOrigen,
			String param2_ficheroDestino, int idAction) {

		// Actions 6, 3 and 2 reload the list, which locks the UI again. Every other action only
		// unlocks, and action 1 then moves on to the master-password prompt.
		if (idAction==6 || idAction==3 || idAction==2){

			try {
				printItemList();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else{
			try {
				unLockUI();

				// the first delete step goes on only once the master password is confirmed
				if (idAction == 1){
					preguntarPwdMaster();
				}
			}catch (Exception e){
				// If unlocking or the password prompt throws, the activity is ended.
				finish();				
			}
		}
	}


	/**
	 * Shows the warning dialog only when none is open, so repeated onResume calls do not stack
	 * dialogs, and counts each showing.
	 */
	private void askPermissions() {
		if (permissionsWarningDialog==null){
			countPermissionsAsks++;
			permissionsWarningDialog = PermissionsHelper.askGetAccountsPermission(this);
		}
	}

	public void onDialogDonePermissions(String tag, boolean cancelled, CharSequence message) {
		PermissionsHelper.resetIsAndroiddialogShowing();

		// Only the GET_ACCOUNTS warning tag dismisses the dialog and fires the system permission
		// request; other tags pass through unchanged.
		if (tag.equals("TAG_CALLBACK_PERMISSION_REQUEST_GET_ACCOUNTS")){

			try {
				if (this.permissionsWarningDialog!=null){
					this.permissionsWarningDialog.dismiss();
					this.permissionsWarningDialog = null;
				}
			} catch (Exception e) {
			}
			PermissionsHelper.requestGetAccountsPermission(this);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		PermissionsHelper.endOfAndroidDialog();

		switch (requestCode) {
		// Code 11 is handled as the GET_ACCOUNTS result. A grant reloads the list. On a denial,
		// nothing happens while an Android dialog is still showing. Otherwise the app asks again
		// only while countPermissionsAsks is at most 1, and after that it ends the activity.
		case 11:
			if (PermissionsHelper.verifyPermissions(grantResults)) {
				PermissionsHelper.resetIsAndroiddialogShowing();
				printItemList();
			} else {
				if (PermissionsHelper.isAndroiddialogShowing()){

				}else{
					if (countPermissionsAsks<=1){
						askPermissions();
					}else{
						finishThis();
					}
				}
			}
			break;

		default:
			// Other request codes go to the default handling.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}
}
