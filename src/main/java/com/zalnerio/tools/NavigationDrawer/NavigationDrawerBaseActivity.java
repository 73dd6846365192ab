/*
 * Hosts a navigation drawer of eight rows and swaps the matching screen into the shared content
 * frame, either as a fragment or by starting another activity. A drawer tap or a position code
 * passed to the creating overload goes through SelectMenuItem. Most sections first pass a password
 * gate, which can finish the activity. Creating a new file is a chain: a name dialog,
 * onDialogDone, a sequence of storage steps, and an optional background photo copy in a headless
 * fragment that reports back through onPostExecute. Banner and interstitial ads are created here
 * and kept in step with the lifecycle and the purchase state.
 */
package com.zalnerio.tools.NavigationDrawer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialogMessageEdittextNewFile;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.inapppurchase.InAppConfig;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.tools.wizard.ExcelImportFragment;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.FileFragment;
import com.zalnerio.xscanpet.FirstTimeActivity;
import com.zalnerio.xscanpet.ItemFormFragment;
import com.zalnerio.xscanpet.PreferencesHeaders;
import com.zalnerio.xscanpet.PreferencesSaveSettingsFragment;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.WifiScannerFragment;
import com.zalnerio.xscanpet.XScanPetMainActivity;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.MainAsyncNewFile;
import com.zalnerio.xscanpet.cloud.CloudMenuFragment;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.zalnerio.xscanpet.columns.ListEditFragment;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class NavigationDrawerBaseActivity extends Activity implements
		OnDialogDoneListener, AsyncFragmentBase.AsyncFragmentCallbacks {

	/**
	 * Public so other classes can open, close or lock the drawer; onResume may lock it open beside
	 * the content.
	 */
	public DrawerLayout mDrawerLayout;
	public ListView mDrawerList;
	/**
	 * Shown while the background new-file copy runs. At that time mContentsContainer, which is the
	 * same content_frame view, is hidden.
	 */
	protected View mProgressContainer;
	protected View mContentsContainer;
	private ActionBarDrawerToggle mDrawerToggle;

	/**
	 * The activity title captured in onCreate. It is shown while the drawer is open; mTitle is
	 * restored when the drawer closes.
	 */
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	private final String FRAGMENT_TAG = "NavigationDrawerBaseActivity";
	List<DrawerItem> dataList;
	/**
	 * Set to true in onResume when the layout places the content beside the drawer. When true, the
	 * home button is disabled and showFragment does not try to close the drawer.
	 */
	private boolean isDrawerLocked = false;
	CustomDrawerAdapter adapter;

	/**
	 * The three lock flags are shared by every password method. Each method resets them and then
	 * sets them for its own section, and the OK handler reads them when it runs. They therefore
	 * always reflect the last password method that was called.
	 */
	private boolean pwd1Lock = false;
	private boolean pwd2Lock = false;
	private boolean pwd3Lock = false;

	private AdView mAdView = null;
	/**
	 * Public and left null on the item-form codes 1003 and 1004. Otherwise it is rebuilt through
	 * Ads.createIntersticial in onCreate and on every onResume.
	 */
	public InterstitialAd mInterstitialAd = null;

	/**
	 * Holds the proposed output name that nuevaPeticion builds: the configured base name, a
	 * timestamp and the extension.
	 */
	String fichsal;
	/**
	 * Set once from the creating position. Besides choosing the first screen, it suppresses the
	 * interstitial when it is 1003 or 1004.
	 */
	public int mPosition; // position of menu item in Drawer

	// Fragment pare els async methods
	private MainAsyncNewFile fragmentAsyncNewFile;

	// Dialog Tags
	static final public String TAG_DIALOG_NEWFILE = "TAG_DIALOG_NEWFILE";

	/**
	 * Overload of onCreate that also takes a start position. The framework only calls
	 * onCreate(Bundle), so a subclass must call this itself, and super.onCreate runs inside it. It
	 * builds the drawer, selects the start screen, sets up ads, and reattaches or creates the
	 * background new-file fragment to decide whether the UI starts locked.
	 */
	protected void onCreate(Bundle savedInstanceState, int position) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navdrawer_activity_main);

		mPosition = position;

		dataList = new ArrayList<DrawerItem>();
		mTitle = mDrawerTitle = getTitle();
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Add here again your content (not that from the Menu)
		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);

		mProgressContainer = findViewById(R.id.progressContainerNav);
		mContentsContainer = findViewById(R.id.content_frame);

		// Set the drawer shadow
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);

		// Add drawer items
		dataList.add(new DrawerItem(getString(R.string.app_name),
				R.drawable.ic_home));
		// The order of these adds fixes the drawer indexes 0 to 7 that SelectMenuItem switches on.
		// showFragment also uses those indexes to pick a title, so a new row must keep both in
		// step.
		dataList.add(new DrawerItem(getString(R.string.new_pet),
				R.drawable.ic_file));
		dataList.add(new DrawerItem(getString(R.string.cont_pet),
				R.drawable.ic_play_circle));
		dataList.add(new DrawerItem(getString(R.string.cloud_pet),
				R.drawable.ic_cloud_check));
		dataList.add(new DrawerItem(getString(R.string.fich_pet),
				R.drawable.ic_view_list));
		dataList.add(new DrawerItem(getString(R.string.chapter_wifi),
				R.drawable.ic_wifiw));
		dataList.add(new DrawerItem(getString(R.string.chaper_columns),
				R.drawable.ic_table_light));
		dataList.add(new DrawerItem(getString(R.string.config_pet),
				R.drawable.ic_settings));

		// Pass the list to the Adapter
		adapter = new CustomDrawerAdapter(this, R.layout.navdrawer_menu_item,
				dataList);
		// The adapter holds the same dataList instance, so items added to the list later would
		// appear only after the adapter is notified.
		mDrawerList.setAdapter(adapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

		// Hook the drawer to the menu button in the action bar
		this.mDrawerToggle = new ActionBarDrawerToggle(this, this.mDrawerLayout,
				R.drawable.ic_drawer, R.string.drawer_open,
				R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {

				// The title swap on close and open relies on the toggle being installed as the
				// drawer listener. onResume does that only when the drawer is not locked open.
				getActionBar().setTitle(mTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {

				getActionBar().setTitle(mDrawerTitle);
				invalidateOptionsMenu(); // creates call to
											// onPrepareOptionsMenu()
			}
		};

		// Set the initial content fragment
		if (savedInstanceState == null) {
			// Only on a fresh start. After recreation the FragmentManager restores the previous
			// content fragment, so selecting again would replace it and repeat any password dialog
			// or activity launch.
			SelectMenuItem(position);
		}

		// Must run after setContentView, because it looks the title view up in the window.
		splitTitleIn2LinesIfBig();

		// ------------------------------------------------------
		// GOOGLE MOBILE ADS AND GOOGLE PLAY IN APP PURCHASE
		// ---------------------------------------------------
		// Inicializar Ads
		try {
			// Any failure in ad setup is only printed, leaving mAdView null. Later code reaches
			// mAdView inside try blocks, so a missing banner does not stop the activity.
			Ads.initMobileAds(this);
			// Show Ads
			mAdView = Ads.showAds(this, (LinearLayout) findViewById(R.id.adlayout));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Create Object for Interstitial Try 1
		AppConfig.pendingRequestNewInterstitial = false;
		// Crear el intersticial
		if (mPosition == 1003 || mPosition == 1004)
			mInterstitialAd = null;
		else
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);

		// ASYNC PROCESS
		// ----------------------------------
		// Recover Fragment Async
		boolean uiLocked = false;

		// The tag is looked up first so that a fragment already held by the FragmentManager after
		// recreation is reused. Its running state then decides whether the progress view is shown.
		FragmentManager fm = getFragmentManager();
		fragmentAsyncNewFile = (MainAsyncNewFile) fm.findFragmentByTag("FRAGMENT_MainAsyncNewFile");

		// create the fragments and add them
		if (fragmentAsyncNewFile == null) {
			// The same tag is given as the "ID" argument and as the fragment tag. onPostExecute
			// matches the tag string it receives against this value.
			fragmentAsyncNewFile = new MainAsyncNewFile();
			// Add parameter to have a TAG (Needed for multi instance)
			Bundle b = new Bundle();
			b.putString("ID", "FRAGMENT_MainAsyncNewFile");
			fragmentAsyncNewFile.setArguments(b);
			// add the fragment (no UI yet)
			fm.beginTransaction().add(fragmentAsyncNewFile, "FRAGMENT_MainAsyncNewFile").commit();
		}
		// Check if some process is active
		if (fragmentAsyncNewFile != null && fragmentAsyncNewFile.getIsRunning()) {
			// Lock UI
			NavBarLockUI();
			// A copy still in progress keeps the content hidden until nuevaPeticionPostProcess
			// unlocks it.
			uiLocked = true;
		}

		// Every other case shows the content explicitly, so the progress view never stays visible
		// from the layout's initial state.
		if (uiLocked == false) {
			// It isn't working, then show the contents
			NavBarUnLockUI();
		}

	}

	// checkInAppPurchaseStatus ON-FLY
	// Only control if Ads are active or not
	private void checkInAppPurchaseStatus() {
		// Brings the banner in line with the purchase state. A paid state comes from either
		// InAppConfig or AdsConfig.
		boolean fullApp = false;
		boolean adObject = false;

		if (InAppConfig.getFullPurchasedApp(this) == true || AdsConfig.getFullApp(this) == true) {
			fullApp = true;
		}

		// adObject records whether a banner object exists now. Combined with fullApp, only two of
		// the four cases act.
		if (mAdView != null)
			adObject = true;

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.adlayout);

		// From Full to Ads not Active
		if (fullApp == false && adObject == false) {
			// Not paid and no banner: create and resume one. For example, after a purchase is
			// reverted, the next onResume brings the banner back. Failures are swallowed, so
			// mAdView may stay null.
			try {
				mAdView = Ads.showAds(this, adContainer);
			} catch (Exception e) {
			}
			try {
				mAdView.resume();
			} catch (Exception e) {
			}
		}

		// From Ads active to Full
		if (fullApp == true && adObject == true) {
			// Paid and banner present: hide, destroy and drop it, so the next check sees adObject
			// false and does nothing. Paid with no banner, or unpaid with a banner, are left
			// unchanged.
			try {
				mAdView.setVisibility(View.GONE);
				mAdView.destroy();
				mAdView = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Detaches the interstitial listener and clears the shared pending-request flag, so no
	 * callback targets this destroyed instance. The banner is destroyed inside a try, so a null
	 * mAdView only raises an ignored exception.
	 */
	@Override
	public void onDestroy() {
		if (mInterstitialAd != null) {
			mInterstitialAd.setAdListener(null);
			mInterstitialAd = null;
			AppConfig.pendingRequestNewInterstitial = false;
		}
		try {
			mAdView.destroy();
			mAdView = null;
		} catch (Exception e) {
		}

		super.onDestroy();
	}

	/**
	 * Lets a long title wrap to two lines at 14sp. The framework's action_bar_title id is looked
	 * up through system resources. If that id or view is absent, the null view throws and the
	 * exception is printed and ignored.
	 */
	private void splitTitleIn2LinesIfBig() {
		try {
			Resources res = getResources();
			// getIdentifier returns 0 when the name is not found, and findViewById(0) then yields
			// null.
			int actionBarTitleId = res.getSystem().getIdentifier("action_bar_title", "id", "android");
			TextView title = (TextView) findViewById(actionBarTitleId);
			title.setSingleLine(false);
			title.setMaxLines(2);
			title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
		} catch (Exception ignore) {
			ignore.printStackTrace();
		}
	}

	/**
	 * Pauses the banner before the framework pause. A null mAdView raises an exception that the
	 * empty catch absorbs.
	 */
	@Override
	protected void onPause() {
		try {
			mAdView.pause();
		} catch (Exception e) {
		}
		super.onPause();
	}

	/**
	 * Runs on every return to the foreground. It resumes ads, rechecks the purchase state,
	 * rebuilds the interstitial except on codes 1003 and 1004, and decides whether the drawer is
	 * locked open from the layout margins.
	 */
	@Override
	public void onResume() {
		// super.onResume comes first, so the later ad and drawer changes act on a resumed
		// activity.
		super.onResume();

		// Resume Ads
		try {
			// Calls resume even on a banner that checkInAppPurchaseStatus may destroy a few lines
			// later. The exception from a null mAdView is ignored.
			mAdView.resume();
		} catch (Exception e) {
		}

		// Check InAppPurchase
		try {
			// Wrapped so that an error in the purchase lookup cannot stop the drawer setup below.
			checkInAppPurchaseStatus();
		} catch (Exception e) {
		}

		// LIFECYCLE
		// Create Interstitial Object
		if (mPosition == 1003 || mPosition == 1004)
			mInterstitialAd = null;
		else
			mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);

		// The layout resource decides the drawer mode. If content_frame has a left margin equal to
		// navigation_drawer_width, the drawer sits permanently beside the content.
		FrameLayout frameContent = (FrameLayout) findViewById(R.id.content_frame);
		android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) frameContent
				.getLayoutParams();
		int left = params.leftMargin;

		// The dimension is cast to int to compare with the integer margin. For example, a margin
		// of 240 px against a width resolving to 240.0 locks the drawer open. Any other margin,
		// including 0, leaves it swipeable.
		if (left == (int) this.getResources().getDimension(R.dimen.navigation_drawer_width)) {
			this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_OPEN, this.mDrawerList);
			this.mDrawerLayout.setScrimColor(Color.TRANSPARENT);
			this.mDrawerLayout.setFocusableInTouchMode(false);
			this.isDrawerLocked = true;
		} else {
			this.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, this.mDrawerList);
			this.mDrawerLayout.setScrimColor(Color.TRANSPARENT);
			this.mDrawerLayout.setFocusableInTouchMode(true);
		}

		// isDrawerLocked is only ever set to true here, never cleared. Once it is locked, later
		// resumes keep the home button off even if the margin no longer matches.
		if (this.isDrawerLocked == false) {
			this.mDrawerLayout.setDrawerListener(mDrawerToggle);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayHomeAsUpEnabled(true);
		} else {
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);

		}
	}

	public ListView getDrawerList() {
		return mDrawerList;
	}

	/**
	 * Returns the live list backing the adapter, not a copy.
	 */
	public List<DrawerItem> getDataList() {
		return dataList;
	}

	// ListView click listener in the navigation drawer
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		/**
		 * position is the row index, which equals the dataList index. A drawer tap therefore
		 * always lands in cases 0 to 7.
		 */
		@Override
		public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
			SelectMenuItem(position);
		}
	}

	/**
	 * Central dispatcher for screen codes. Codes 0 to 7 are drawer rows. Codes 100 and 1001 to
	 * 1004 have no row and arrive only as the creating position or through direct calls. Any other
	 * value does nothing.
	 */
	public void SelectMenuItem(int position) {
		Bundle args = new Bundle();

		switch (position) {
		case 0:
			// home
			Intent i = new Intent(this, XScanPetMainActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;

		case 1:
			// Scan
			passwordNuevoFichero();
			break;

		case 2:
			// Continuar
			passwordContinuarFichero();
			break;

		case 3:
			// Enviar
			passwordEnviarRecibir();
			break;

		case 4:
			// Fichs Listado
			passwordFicheros();
			break;

		case 5:
			// Test Scan
			passwordScannerWifi();
			break;

		case 6:
			// Columns
			passwordColumnas();
			break;

		case 7:
			// Config
			passwordConfigurar();
			break;

		case 100:
			// new excel file
			excelImport();
			break;

		case 1001:
			// column list edit
			columnasLists();
			break;

		case 1002:
			// save only configuration as new excel file
			saveConfig();
			break;

		case 1003:
			// item form in new mode
			itemFormNew();
			break;

		case 1004:
			// item form in edit mode
			itemFormEdit();
			break;

		default:
			break;
		}
	}

	/**
	 * Opens FirstTimeActivity on the page given by FirstTimeActivity.getMainPage, clearing
	 * activities above an existing instance.
	 */
	public void showHelp() {
		Intent i = new Intent(this, FirstTimeActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("requested_page_key", FirstTimeActivity.getMainPage());
		startActivity(i);
	}

	/**
	 * Stores the trimmed title so onDrawerClosed can restore it. A null title is stored and set as
	 * is.
	 */
	public void setTitle(CharSequence title) {
		if (title != null)
			this.mTitle = title.toString().trim();
		else
			this.mTitle = title;

		getActionBar().setTitle(this.mTitle);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		this.mDrawerToggle.syncState();
	}

	/**
	 * Only the drawer toggle's home-icon handling is consumed here. Any other item returns false
	 * from this method.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Pass the event to ActionBarDrawerToggle, if it returns
		// true, then it has handled the app icon touch event
		if (this.mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return false;

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Pass any configuration change to the drawer toggls
		this.mDrawerToggle.onConfigurationChanged(newConfig);
	}

	/**
	 * Replaces the content without a back-stack entry. It then checks the drawer row, takes the
	 * title from dataList and closes the drawer unless it is locked. position must be a valid
	 * dataList index (0 to 7), or get throws.
	 */
	public void showFragment(Fragment fragment, Bundle args, int position) {
		fragment.setArguments(args);
		FragmentManager fragmentManager = getFragmentManager();

		// Insert the fragment by replacing any existing fragment
		fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

		// Highlight the selected item, update the title, and close the drawer
		mDrawerList.setItemChecked(position, true);
		// The title comes from the row, not from the fragment. For example, itemFormNew passes 4
		// and gets the fich_pet row's title.
		setTitle(dataList.get(position).getItemName());

		if (this.isDrawerLocked == false)
			this.mDrawerLayout.closeDrawer(mDrawerList);
	}

	private void ToastError(int res_id) {
		ToastTools.showErrorToast(this, res_id);
	}

	// ---------------------------------------------------------------------
	// Nuevo Fichero
	// ------------------------------
	private void passwordNuevoFichero() {
		// Gate for the new-file section. Each lock is set when that password is non-blank and
		// enabled for new_pet. With no lock set, nuevaPeticion runs at once. Otherwise a single
		// text field is checked against the locked passwords.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		// For example, pwd1 is "abc" with new_pet enabled and pwd2 is "xyz" with it disabled. Only
		// pwd1Lock is set, so typing "xyz" fails while "abc" passes.
		if (AppConfig.getPwd1(getBaseContext()) != null && !AppConfig.getPwd1(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd1_new_pet(getBaseContext()) == true) {
			pwd1Lock = true;
		}

		if (AppConfig.getPwd2(getBaseContext()) != null && !AppConfig.getPwd2(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd2_new_pet(getBaseContext()) == true) {
			pwd2Lock = true;
		}

		if (AppConfig.getPwd3(getBaseContext()) != null && !AppConfig.getPwd3(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd3_new_pet(getBaseContext()) == true) {
			pwd3Lock = true;
		}

		// Si no hay password, tiramos para adelante...
		if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
			nuevaPeticion();
		} else {

			String msg = getResources().getString(R.string.pwd_dialog_text);
			String caption = getResources().getString(R.string.chapter_pwd);
			String lbl_ok = getResources().getString(R.string.firsttime_button_ok);

			// A plain EditText with no input type set, so the typed text is visible.
			final EditText input = new EditText(this);

			new AlertDialog.Builder(this).setTitle(caption).setMessage(msg).setView(input)
					.setPositiveButton(lbl_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean pwdOk = false;
							String Value = input.getText().toString();

							if (Value == null) {
								ToastError(R.string.pwd_dialog_error);
								finish(); // Matamos activity
							} else {
								// A match against any one locked password is enough. A password
								// whose lock is false is never compared, even if the text equals
								// it.
								if (pwd1Lock == true && Value.equals(AppConfig.getPwd1(getApplicationContext())))
									pwdOk = true;

								if (pwd2Lock == true && Value.equals(AppConfig.getPwd2(getApplicationContext())))
									pwdOk = true;

								if (pwd3Lock == true && Value.equals(AppConfig.getPwd3(getApplicationContext())))
									pwdOk = true;

								// Both a wrong entry and cancelling the dialog finish the whole
								// activity, not just the dialog.
								if (pwdOk == true) {
									nuevaPeticion();
								} else {
									ToastError(R.string.pwd_dialog_error);
									finish(); // Matamos activity por manipulacion
												// intentos
								}
							}

						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							dialog.dismiss();
							// Cancel is reached by Back or an outside tap; the builder sets no
							// negative button.
							finish();
						}

					}).show();
		}

	}

	/**
	 * Proposes a new file name and opens the rename dialog. The actual work happens later, in
	 * nuevaPeticionAction, after onDialogDone receives the confirmed text.
	 */
	public void nuevaPeticion() {
		fichsal = AppConfig.getFicheroSal(this);

		@SuppressWarnings("unused")
		GregorianCalendar cal = new GregorianCalendar();

		// Obtener el tipo del fichero de salida
		int tipofichero = AppConfig.getTipoFichSalida(getApplicationContext(), AppConfig.FILEFORMAT_XLS);

		// Any format other than XLS or XLSX leaves the extension empty, so the name is just base
		// plus timestamp.
		String extfich = "";

		// For example, base "inv" with XLSX gives "inv_" followed by the yyyyMMdd_HHmm timestamp
		// and ".xlsx".
		if (tipofichero == AppConfig.FILEFORMAT_XLS)
			extfich = ".xls";

		if (tipofichero == AppConfig.FILEFORMAT_XLSX)
			extfich = ".xlsx";

		// Principio y extension
		fichsal = fichsal + "_" + DateTools.now("yyyyMMdd_HHmm") + extfich;

		// The name is formatted into the message text. The dialog separately receives the name and
		// extension for editing below.
		String msg = String.format(getResources().getString(R.string.create_new_pet), fichsal);
		// Fallback caption in case the resource lookup throws.
		String caption = "NEW FILE";
		try {
			caption = getResources().getString(R.string.create_new_pet_title);
		} catch (Exception e) {
		}
		;
		String newfilecaption = getResources().getString(R.string.rename_file_title);

		// Parse filename
		String inputFileName = "";
		// If splitting fails, the name stays "" and the extension is cleared, so the dialog opens
		// with an empty name field.
		String inputExtension = "";
		try {
			String[] arrayFileNameSplitted = BasicStorage.getFileNameSplitted(fichsal);
			inputFileName = arrayFileNameSplitted[0];
			inputExtension = arrayFileNameSplitted[1];
		} catch (Exception e) {
			inputExtension = "";
		}

		// A dot is added back to a non-empty extension, so "xlsx" becomes ".xlsx" for display
		// beside the editable name.
		if (inputExtension != null && !inputExtension.equals(""))
			inputExtension = "." + inputExtension;

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogMessageEdittextNewFile chooseDimen = null;

		// The dialog reports back through onDialogDone with TAG_DIALOG_NEWFILE. That requires this
		// activity to act as the OnDialogDoneListener, which it implements.
		chooseDimen = CustomDialogMessageEdittextNewFile.newInstance(R.drawable.dialogbox_shape_rect_material_blue,
				R.drawable.ic_border_color, caption, msg, newfilecaption, inputFileName, inputExtension,
				R.drawable.dialogbox_shape_circle_material_green, R.drawable.ic_action_accept,
				R.anim.dialogbox_zoom_blink, null, R.drawable.dialogbox_shape_circle_material_red,
				R.drawable.ic_action_cancel, 0, null);

		// The tag passed to show is the one onDialogDone compares against.
		chooseDimen.show(ft, TAG_DIALOG_NEWFILE);

	}

	/**
	 * Creates and activates the new file in a fixed order. Each failed check toasts and returns
	 * before any later step, so the current file is switched only after the file exists.
	 */
	public void nuevaPeticionAction(String nuevofich) {
		// Comprobaciones previas

		// Comprobar que el nombre del fichero es valido
		if (nuevofich == null || nuevofich.trim().equals("") || !BasicStorage.isValidFileName(nuevofich)) {
			// Blank, null or invalid names stop here, before any storage is touched.
			ToastError(R.string.error_invalid_filename);
			return;
		}

		// comprobar SD
		if (!ExternalStoragePublicData.isExternalStorageAvailable()
				|| ExternalStoragePublicData.isExternalStorageReadOnly()) {
			// The storage must be both present and writable, because the next steps create a
			// folder and files.
			ToastError(R.string.error_SDnotpresent);
			return;
		}

		// Comprobar directorio
		try {
			// Every file used below lives in the "scanpet" folder, so it must exist first.
			ExternalStoragePublicData.createDirectory("scanpet");
		} catch (Exception e) {
			ToastError(R.string.error_nodirectory);
			return;
		}

		// Las cabeceras de los ficheros nuevos salen de AppConfig.excelCols
		AppConfig.createExcelCols(this.getApplicationContext());

		// comprobar plantilla
		if (!ExternalStoragePublicData.fileExists("scanpet",
				AppConfig.getFichPlantilla(this))) {

			// A missing template is created empty and both start and end rows are set to "2". This
			// runs after createExcelCols so the new template gets the current columns.
			try {
				AppConfig.createFichVacio(this.getApplicationContext(), AppConfig.getFichPlantilla(this));
				AppConfig.setFilaInicio(this, "2");
				AppConfig.setFilaFin(this, "2");
			} catch (Exception e) {
				ToastError(R.string.error_notemplatecreated);
				return;
			}
		}

		// comprobar si existe el fichero
		BasicStorage.backupFileIfAlreadyExists("scanpet", nuevofich);

		// Copiar la plantilla como nuevo fichero actual
		// Solo si estan en modo no aditivo la aplicacion!
		if (AppConfig.getAdditiveMode(this) == false) {
			// In non-additive mode the new file starts as a copy of the template. In additive mode
			// an empty file is created instead. Either way, an existing file of that name was
			// backed up first.
			try {
				ExternalStoragePublicData.copyFileinExternalStorage("scanpet",
						AppConfig.getFichPlantilla(this), "scanpet", nuevofich);
			} catch (Exception e) {
				ToastError(R.string.error_nonewfilecopy);
				return;
			}
		} else {
			try {
				AppConfig.createFichVacio(this.getApplicationContext(), nuevofich);
			} catch (Exception e) {
				ToastError(R.string.error_nonewfilecopy);
				return;
			}
		}

		// Poner el nuevo fichero como actual de nuevo!
		AppConfig.setFichActual(this, nuevofich);

		// Check if copies from nuevo folder (in the case, do async copy)

		boolean copyFromNuevoFolder = AppConfig.getCopyPhotosFromTemplate(NavigationDrawerBaseActivity.this);
		// The async branch hides the content and hands the name to the background fragment.
		// Capture is then started in nuevaPeticionPostProcess, not here.
		if (copyFromNuevoFolder == true
				&& ExternalStoragePublicData.folderExists("scanpet",
						"PHOTOS_" + AppConfig.getFichPlantilla(this))) {
			NavBarLockUI();
			fragmentAsyncNewFile.doAction(nuevofich);
		} else {

			// Run Captura
			Intent i = AppConfig.getCaptureActivityIntent(getBaseContext());
			// Action 1 is passed for a new file; continuarPeticion passes 2.
			i.putExtra("action", 1);
			startActivity(i);
		}
	}

	// ---------------------------------------------------------------------------
	// CONTINUAR PETICION
	// ----------------------------

	private void passwordContinuarFichero() {
		// Same gate as the other password methods, but it uses the cont_pet flags and leads to
		// continuarPeticion.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		if (AppConfig.getPwd1(getBaseContext()) != null && !AppConfig.getPwd1(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd1_cont_pet(getBaseContext()) == true) {
			pwd1Lock = true;
		}

		if (AppConfig.getPwd2(getBaseContext()) != null && !AppConfig.getPwd2(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd2_cont_pet(getBaseContext()) == true) {
			pwd2Lock = true;
		}

		if (AppConfig.getPwd3(getBaseContext()) != null && !AppConfig.getPwd3(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd3_cont_pet(getBaseContext()) == true) {
			pwd3Lock = true;
		}

		// Si no hay password, tiramos para adelante...
		if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
			continuarPeticion();
		} else {
			String msg = getResources().getString(R.string.pwd_dialog_text);
			String caption = getResources().getString(R.string.chapter_pwd);
			String lbl_ok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(this);

			new AlertDialog.Builder(this).setTitle(caption).setMessage(msg).setView(input)
					.setPositiveButton(lbl_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean pwdOk = false;
							String Value = input.getText().toString();

							if (Value == null) {
								ToastError(R.string.pwd_dialog_error);
								finish(); // Matamos activity
							} else {
								if (pwd1Lock == true && Value.equals(AppConfig.getPwd1(getApplicationContext())))
									pwdOk = true;

								if (pwd2Lock == true && Value.equals(AppConfig.getPwd2(getApplicationContext())))
									pwdOk = true;

								if (pwd3Lock == true && Value.equals(AppConfig.getPwd3(getApplicationContext())))
									pwdOk = true;

								if (pwdOk == true) {
									continuarPeticion();
								} else {
									ToastError(R.string.pwd_dialog_error);
									finish(); // Matamos activity por manipulacion
												// intentos
								}
							}

						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							dialog.dismiss();
							finish();
						}

					}).show();
		}
	}

	public void continuarPeticion() {

		Intent i = AppConfig.getCaptureActivityIntent(getBaseContext());
		// Opens the capture activity on the current file, with action 2 instead of the new-file
		// action 1.
		i.putExtra("action", 2);
		startActivity(i);
	}

	// -------------------------------------------------------------------------
	// ENVIO
	// ------------------------------
	private void passwordEnviarRecibir() {
		// Same gate as the other password methods, but it uses the send_pet flags and leads to
		// enviarPeticion.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		if (AppConfig.getPwd1(getBaseContext()) != null && !AppConfig.getPwd1(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd1_send_pet(getBaseContext()) == true) {
			pwd1Lock = true;
		}

		if (AppConfig.getPwd2(getBaseContext()) != null && !AppConfig.getPwd2(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd2_send_pet(getBaseContext()) == true) {
			pwd2Lock = true;
		}

		if (AppConfig.getPwd3(getBaseContext()) != null && !AppConfig.getPwd3(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd3_send_pet(getBaseContext()) == true) {
			pwd3Lock = true;
		}

		// Si no hay password, tiramos para adelante...
		if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
			enviarPeticion();
		} else {
			String msg = getResources().getString(R.string.pwd_dialog_text);
			String caption = getResources().getString(R.string.chapter_pwd);
			String lbl_ok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(this);

			new AlertDialog.Builder(this).setTitle(caption).setMessage(msg).setView(input)
					.setPositiveButton(lbl_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean pwdOk = false;
							String Value = input.getText().toString();

							if (Value == null) {
								ToastError(R.string.pwd_dialog_error);
								finish(); // Matamos activity
							} else {
								if (pwd1Lock == true && Value.equals(AppConfig.getPwd1(getApplicationContext())))
									pwdOk = true;

								if (pwd2Lock == true && Value.equals(AppConfig.getPwd2(getApplicationContext())))
									pwdOk = true;

								if (pwd3Lock == true && Value.equals(AppConfig.getPwd3(getApplicationContext())))
									pwdOk = true;

								if (pwdOk == true) {
									enviarPeticion();
								} else {
									ToastError(R.string.pwd_dialog_error);
									finish(); // Matamos activity por manipulacion
												// intentos
								}
							}

						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							dialog.dismiss();
							finish();
						}

					}).show();
		}

	}

	/**
	 * Unlike showFragment, this adds a back-stack entry, so Back returns to the previous content.
	 * The title, the checked row and the drawer state are left unchanged.
	 */
	public void enviarPeticion() {
		Fragment fragment = new CloudMenuFragment();

		Bundle args = new Bundle();
		fragment.setArguments(args);

		FragmentManager fragmentManager = getFragmentManager();
		fragmentManager.beginTransaction().addToBackStack("NavigationDrawerBaseActivity")
				.replace(R.id.content_frame, fragment).commit();

	}

	// ---------------------------------------------------------------------------------
	// Fichero Descarga
	// -----------------------------------
	private void passwordFicheros() {
		// Same gate as the other password methods, but it uses the fich_pet flags and leads to
		// gestionFicheros.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		if (AppConfig.getPwd1(getBaseContext()) != null && !AppConfig.getPwd1(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd1_fich_pet(getBaseContext()) == true) {
			pwd1Lock = true;
		}

		if (AppConfig.getPwd2(getBaseContext()) != null && !AppConfig.getPwd2(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd2_fich_pet(getBaseContext()) == true) {
			pwd2Lock = true;
		}

		if (AppConfig.getPwd3(getBaseContext()) != null && !AppConfig.getPwd3(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd3_fich_pet(getBaseContext()) == true) {
			pwd3Lock = true;
		}

		// Si no hay password, tiramos para adelante...
		if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
			gestionFicheros();
		} else {
			String msg = getResources().getString(R.string.pwd_dialog_text);
			String caption = getResources().getString(R.string.chapter_pwd);
			String lbl_ok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(this);

			new AlertDialog.Builder(this).setTitle(caption).setMessage(msg).setView(input)
					.setPositiveButton(lbl_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean pwdOk = false;
							String Value = input.getText().toString();

							if (Value == null) {
								ToastError(R.string.pwd_dialog_error);
								finish(); // Matamos activity
							} else {
								if (pwd1Lock == true && Value.equals(AppConfig.getPwd1(getApplicationContext())))
									pwdOk = true;

								if (pwd2Lock == true && Value.equals(AppConfig.getPwd2(getApplicationContext())))
									pwdOk = true;

								if (pwd3Lock == true && Value.equals(AppConfig.getPwd3(getApplicationContext())))
									pwdOk = true;

								if (pwdOk == true) {
									gestionFicheros();
								} else {
									ToastError(R.string.pwd_dialog_error);
									finish(); // Matamos activity por manipulacion
												// intentos
								}
							}

						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							dialog.dismiss();
							finish();
						}

					}).show();
		}
	}

	/**
	 * Shows the file list on the back stack like enviarPeticion. Any exception while building it
	 * prints and finishes the activity.
	 */
	public void gestionFicheros() {
		try {
			Fragment fragment = new FileFragment();

			Bundle args = new Bundle();
			fragment.setArguments(args);

			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction().addToBackStack("NavigationDrawerBaseActivity")
					.replace(R.id.content_frame, fragment).commit();
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}

	}

	// ---------------------------------------------------------------------------------
	// Test Scan
	// ---------------------------------------
	private void passwordScannerWifi() {
		// Same gate as the other password methods, but it uses the test_scan flags and leads to
		// scanPrueba.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		if (AppConfig.getPwd1(getBaseContext()) != null && !AppConfig.getPwd1(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd1_test_scan(getBaseContext()) == true) {
			pwd1Lock = true;
		}

		if (AppConfig.getPwd2(getBaseContext()) != null && !AppConfig.getPwd2(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd2_test_scan(getBaseContext()) == true) {
			pwd2Lock = true;
		}

		if (AppConfig.getPwd3(getBaseContext()) != null && !AppConfig.getPwd3(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd3_test_scan(getBaseContext()) == true) {
			pwd3Lock = true;
		}

		// Si no hay password, tiramos para adelante...
		if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
			scanPrueba();
		} else {
			String msg = getResources().getString(R.string.pwd_dialog_text);
			String caption = getResources().getString(R.string.chapter_pwd);
			String lbl_ok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(this);

			new AlertDialog.Builder(this).setTitle(caption).setMessage(msg).setView(input)
					.setPositiveButton(lbl_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean pwdOk = false;
							String Value = input.getText().toString();

							if (Value == null) {
								ToastError(R.string.pwd_dialog_error);
								finish(); // Matamos activity
							} else {
								if (pwd1Lock == true && Value.equals(AppConfig.getPwd1(getApplicationContext())))
									pwdOk = true;

								if (pwd2Lock == true && Value.equals(AppConfig.getPwd2(getApplicationContext())))
									pwdOk = true;

								if (pwd3Lock == true && Value.equals(AppConfig.getPwd3(getApplicationContext())))
									pwdOk = true;

								if (pwdOk == true) {
									scanPrueba();
								} else {
									ToastError(R.string.pwd_dialog_error);
									finish(); // Matamos activity por manipulacion
												// intentos
								}
							}

						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							dialog.dismiss();
							finish();
						}

					}).show();
		}
	}

	public void scanPrueba() {

		Bundle args = new Bundle();
		// Index 5 gives the chapter_wifi row's title and highlight.
		showFragment(new WifiScannerFragment(), args, 5);

	}

	// -------------------------------------------------------------------
	// SHOW excel import
	// -------------------------
	public void excelImport() {
		Bundle args = new Bundle();
		// No drawer row exists for import, so index 7 is used, showing the settings row's title
		// and highlight.
		showFragment(new ExcelImportFragment(), args, 7);
	}

	// -------------------------------------------------------------------
	// SHOW columnas
	// -------------------------
	public void columnasLists() {
		// Shares index 6 with the columns screen, so the title and checked row are the columns
		// entry.
		Bundle args = new Bundle();
		showFragment(new ListEditFragment(), args, 6);
	}

	// -------------------------------------------------------------------
	// SHOW SavePreferences
	// -------------------------
	public void saveConfig() {
		Bundle args = new Bundle();
		// Also uses index 7, the settings row.
		showFragment(new PreferencesSaveSettingsFragment(), args, 7);
	}

	// -------------------------------------------------------------------
	// SHOW item form
	// -------------------------

	private void iteFormCommonBundle(Bundle args) {
		// Copies the item-form inputs from the launching intent into args. Defaults are
		// excel_edit_mode 1, excel_pos 0 and beep false, while file and barcode may be null.
		// column_id and call_type are always fixed to -1 and 0.
		Intent intent = getIntent();

		int mode = intent.getIntExtra("excel_edit_mode", 1);
		String file = intent.getStringExtra("excel_file");
		String reg = intent.getStringExtra("barcode_contents");
		int pos = intent.getIntExtra("excel_pos", 0);
		boolean beep = intent.getBooleanExtra("ITEM_FORM_BEEP", false);

		args.putInt("excel_edit_mode", mode);
		args.putString("excel_file", file);
		args.putString("barcode_contents", reg);
		args.putInt("excel_pos", pos);
		// These two values do not come from the intent; every item-form launch here sends the same
		// pair.
		args.putInt("column_id", -1);
		args.putInt("call_type", 0);
		args.putBoolean("ITEM_FORM_BEEP", beep);
	}

	/**
	 * col_edit_mode 1 is written before the common bundle. The common bundle does not touch that
	 * key, so the value survives.
	 */
	public void itemFormEdit() {
		Bundle args = new Bundle();
		args.putInt("col_edit_mode", 1);
		iteFormCommonBundle(args);
		showFragment(new ItemFormFragment(), args, 4);
	}

	/**
	 * Identical to itemFormEdit except for col_edit_mode 0. Both show the form under the fich_pet
	 * row (index 4).
	 */
	public void itemFormNew() {
		Bundle args = new Bundle();
		args.putInt("col_edit_mode", 0);
		iteFormCommonBundle(args);
		showFragment(new ItemFormFragment(), args, 4);
	}

	// -------------------------------------------------------------------
	// Peticion Configurar
	// -------------------------
	public void passwordConfigurar() {
		// Same gate as the other password methods, but it uses the config_pet flags and leads to
		// configPeticion.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		if (AppConfig.getPwd1(getBaseContext()) != null && !AppConfig.getPwd1(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd1_config_pet(getBaseContext()) == true) {
			pwd1Lock = true;
		}

		if (AppConfig.getPwd2(getBaseContext()) != null && !AppConfig.getPwd2(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd2_config_pet(getBaseContext()) == true) {
			pwd2Lock = true;
		}

		if (AppConfig.getPwd3(getBaseContext()) != null && !AppConfig.getPwd3(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd3_config_pet(getBaseContext()) == true) {
			pwd3Lock = true;
		}

		// Si no hay password, tiramos para adelante...
		if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
			configPeticion();
		} else {
			String msg = getResources().getString(R.string.pwd_dialog_text);
			String caption = getResources().getString(R.string.chapter_pwd);
			String lbl_ok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(this);

			new AlertDialog.Builder(this).setTitle(caption).setMessage(msg).setView(input)
					.setPositiveButton(lbl_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean pwdOk = false;
							String Value = input.getText().toString();

							if (Value == null) {
								ToastError(R.string.pwd_dialog_error);
								finish(); // Matamos activity
							} else {
								if (pwd1Lock == true && Value.equals(AppConfig.getPwd1(getApplicationContext())))
									pwdOk = true;

								if (pwd2Lock == true && Value.equals(AppConfig.getPwd2(getApplicationContext())))
									pwdOk = true;

								if (pwd3Lock == true && Value.equals(AppConfig.getPwd3(getApplicationContext())))
									pwdOk = true;

								if (pwdOk == true) {
									configPeticion();
								} else {
									ToastError(R.string.pwd_dialog_error);
									finish(); // Matamos activity por manipulacion
												// intentos
								}
							}

						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							dialog.dismiss();
							finish();
						}

					}).show();
		}

	}

	private void configPeticion() {

		// Starts the PreferencesHeaders activity instead of a fragment, with CLEAR_TOP so an
		// existing instance is brought forward.
		Intent i = new Intent(this.getBaseContext(), PreferencesHeaders.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
	}

	// ---------------------------------------------------------------------------
	// COLUMNAS
	// ---------------------------------------
	public void passwordColumnas() {
		// Reads the same config_pet enable flags as passwordConfigurar, so the two sections are
		// locked together.
		pwd1Lock = false;
		pwd2Lock = false;
		pwd3Lock = false;

		if (AppConfig.getPwd1(getBaseContext()) != null && !AppConfig.getPwd1(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd1_config_pet(getBaseContext()) == true) {
			pwd1Lock = true;
		}

		if (AppConfig.getPwd2(getBaseContext()) != null && !AppConfig.getPwd2(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd2_config_pet(getBaseContext()) == true) {
			pwd2Lock = true;
		}

		if (AppConfig.getPwd3(getBaseContext()) != null && !AppConfig.getPwd3(getBaseContext()).trim().equals("")
				&& AppConfig.getPwd3_config_pet(getBaseContext()) == true) {
			pwd3Lock = true;
		}

		// Si no hay password, tiramos para adelante...
		if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
			columnas();
		} else {
			String msg = getResources().getString(R.string.pwd_dialog_text);
			String caption = getResources().getString(R.string.chapter_pwd);
			String lbl_ok = getResources().getString(R.string.firsttime_button_ok);

			final EditText input = new EditText(this);

			new AlertDialog.Builder(this).setTitle(caption).setMessage(msg).setView(input)
					.setPositiveButton(lbl_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							boolean pwdOk = false;
							String Value = input.getText().toString();

							if (Value == null) {
								ToastError(R.string.pwd_dialog_error);
								finish(); // Matamos activity
							} else {
								if (pwd1Lock == true && Value.equals(AppConfig.getPwd1(getApplicationContext())))
									pwdOk = true;

								if (pwd2Lock == true && Value.equals(AppConfig.getPwd2(getApplicationContext())))
									pwdOk = true;

								if (pwd3Lock == true && Value.equals(AppConfig.getPwd3(getApplicationContext())))
									pwdOk = true;

								if (pwdOk == true) {
									columnas();
								} else {
									ToastError(R.string.pwd_dialog_error);
									finish(); // Matamos activity por manipulacion
												// intentos
								}
							}

						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel
							dialog.dismiss();
							finish();
						}

					}).show();
		}

	}

	/**
	 * Index 6 is the columns row.
	 */
	private void columnas() {
		Bundle args = new Bundle();
		showFragment(new ColumnEditFragment(), args, 6);
	}

	// ------------------------------------------------------------------------------------
	// Dialog Result
	// --------------------------------
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// Only a confirmed new-file dialog acts. The returned text is taken as the file name, and
		// any other tag or a cancel is ignored. A null tag here would throw.
		if (tag.equals(TAG_DIALOG_NEWFILE)) {
			if (!cancelled) {
				nuevaPeticionAction(message.toString());
			}
		}
	}

	// ---------------------------------------------------------------------------------
	// Async Methods
	// ---------------------------
	@Override
	public void onPostExecute(String tag, Integer id, Bundle retdata) {
		// Called by the async fragment when it finishes. A null tag returns early, and only the
		// new-file fragment's tag is handled.
		System.out.println(">>>>>>>>>>>>>>>>>>> * NAV DRAWER.onPostExecute *  <<<<<<<<<<<<<<<<<<<<<<<");

		if (tag == null)
			return;

		if (tag.equals("FRAGMENT_MainAsyncNewFile")) {
			// retdata must be non-null for this tag. A missing PAR_RETCODE reads as 0, which
			// counts as success.
			String fileName = retdata.getString("PAR_FILENAME");
			int retCode = retdata.getInt("PAR_RETCODE");

			nuevaPeticionPostProcess(fileName, retCode);
		}

	}

	/**
	 * Finishes the async branch of nuevaPeticionAction. Each outcome unlocks the UI, and capture
	 * starts only on success.
	 */
	private void nuevaPeticionPostProcess(String nuevofich, int retCode) {
		// For example, a return code of 0 shows the content and opens capture with action 1. A
		// code of -1 shows the copy error toast. Any other non-zero code just restores the content
		// silently.
		if (retCode == 0) {

			// Unlock and Show UI
			NavBarUnLockUI();

			// Run Captura
			Intent i = AppConfig.getCaptureActivityIntent(getBaseContext());
			i.putExtra("action", 1);
			startActivity(i);

		} else {

			if (retCode == -1) {
				// toast error
				ToastError(R.string.imgpref_err_copy_from_template);
			}

			// Unlock and Show UI
			NavBarUnLockUI();
		}
	}

	/**
	 * Both lock and unlock always set the two views to opposite states, so exactly one of the
	 * progress view and the content is visible.
	 */
	private void NavBarLockUI() {
		// Lock
		mProgressContainer.setVisibility(View.VISIBLE);
		mContentsContainer.setVisibility(View.GONE);
	}

	private void NavBarUnLockUI() {
		// Unlock
		mProgressContainer.setVisibility(View.GONE);
		mContentsContainer.setVisibility(View.VISIBLE);
	}
}
