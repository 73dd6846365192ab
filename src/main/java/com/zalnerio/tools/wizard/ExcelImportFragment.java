/*
 * Lists the files found by FileLoaderList as tappable cards and imports the file a user picks. A
 * name ending in .XLSX first opens a two-button dialog. Accepting runs the format-switch worker,
 * whose success then starts the import, while cancelling imports the file unchanged. Both workers
 * are retained fragments found or added by tag in onCreateView, and they report back through
 * onPostExecute, keyed by their ID argument. A successful import creates a new active output file
 * and opens the column editor. While the loader or a worker runs, lockUI hides the list and cancel
 * button, and unLockUI brings them back.
 */
package com.zalnerio.tools.wizard;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.LoaderManager;
import android.content.Context;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.cards.CursorCardsListFragment;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialogHelpWithVideoTutorial;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.ExcelImportFragmentAsyncImport;
import com.zalnerio.xscanpet.asyncFragments.FileFragmentAsyncSwitchExcelFormat;
import com.zalnerio.xscanpet.asyncLoaders.FileLoaderList;
import com.zalnerio.xscanpet.columns.ColumnEditFragment;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

/**
 * Serves as the loader callback for the file list, the listener for the XLSX dialog and the
 * callback target for both worker fragments, so all three asynchronous paths end in methods of
 * this class.
 */
public class ExcelImportFragment extends CursorCardsListFragment implements LoaderManager.LoaderCallbacks<List>, OnDialogDoneListener, AsyncFragmentBase.AsyncFragmentCallbacks
{
	public static final String DIALOG_HELP = "DIALOG_HELP";
	/**
	 * Tag for the XLSX dialog; onDialogDone compares against it to tell this dialog's answer apart
	 * from any other.
	 */
	public static final String TAG_DialogTramformToXLS = "TAG_DialogTramformToXLS";
	
	
	/**
	 * Finishes the activity only when the progress container is not visible, so a tap during a
	 * load or worker run is ignored.
	 */
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (mProgressContainer.getVisibility() != View.VISIBLE)
				finishThis();					
		}		
	};
	
	CardListView mListView;
	CardArrayAdapter mAdapter;	
	FloatingActionButton cancelButton;
	
	// Some state to maintain across device rotations...
	private static final int MY_LOADER = 1;
	private ExcelImportFragmentAsyncImport fragmentAsyncImportExcel;
	private FileFragmentAsyncSwitchExcelFormat fragmentAsyncSwitchExcelFormat;
	/**
	 * File chosen by the last card tap. It is kept here because the XLSX dialog answers later
	 * through onDialogDone, and it is saved with the instance state so that answer still works
	 * after a rotation.
	 */
	String pendingFileName;
	View root;
	
	
	@Override
	public void setListContainer(View root)
	{
		// Makes mListContainer refer to this layout's own container id rather than a default one.
		mListContainer = root.findViewById(R.id.listContainer_excelimport_fragment);
	}
	
	@Override
	public void setProgressContainer(View root)
	{
		mProgressContainer = root.findViewById(R.id.progressContainer_excelimport_fragment);
	}
	
	//============================================================
	// CREATE VIEW
	//============================================================	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
	{		
		int layout = R.layout.excelimport_fragment;
		View root = inflater.inflate(layout, parent, false);
		
		// Hands the inflated root to the base class's overload before this fragment looks up its
		// own views.
		onCreateView(root);
		
		mListView = (CardListView) root.findViewById(R.id.lista_items);
		// The adapter starts empty; onLoadFinished fills it and attaches it to the list view.
		mAdapter = new CardArrayAdapter(getActivity(), new LinkedList<Card>());
				
		// Assign button listeners
		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);
		
				
        // Workers are looked up by tag first, so after a rotation the existing instance and its
        // pending result are reused instead of adding a second one; the ID argument is the same
        // string onPostExecute compares ids against.
        FragmentManager fm = getFragmentManager();
                
        // Find the retained fragment of (non-headless) worker fragments
        fragmentAsyncSwitchExcelFormat = (FileFragmentAsyncSwitchExcelFormat)fm.findFragmentByTag("FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
		if (fragmentAsyncSwitchExcelFormat == null)
		{
			fragmentAsyncSwitchExcelFormat = new FileFragmentAsyncSwitchExcelFormat();
			Bundle args = new Bundle();
			args.putString("ID", "FRAGMENT_FileFragmentAsyncSwitchExcelFormat");
			fragmentAsyncSwitchExcelFormat.setArguments(args);
			fm.beginTransaction().add(fragmentAsyncSwitchExcelFormat, "FRAGMENT_FileFragmentAsyncSwitchExcelFormat").commit();
		}        
				
		fragmentAsyncImportExcel = (ExcelImportFragmentAsyncImport) fm.findFragmentByTag("ExcelImportFragmentAsyncImport");
		if (fragmentAsyncImportExcel == null)
		{
			fragmentAsyncImportExcel = new ExcelImportFragmentAsyncImport();
			Bundle args = new Bundle();
			args.putString("ID", "ExcelImportFragmentAsyncImport");
			fragmentAsyncImportExcel.setArguments(args);
			fm.beginTransaction().add(fragmentAsyncImportExcel, "ExcelImportFragmentAsyncImport").commit();
		}

		return(root);
	}
	//============================================================
	
	@Override
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
		savedState.putSerializable("pendingFileName", pendingFileName);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// A negative purchase check sends the fragment down the back path, which finishes the
		// activity unless the progress container is showing.
		if ( Ads.checkPurchaseActivity(getActivity()) < 0)
			onBackPressed();
		Ads.incTicks(getActivity());
		
		if (savedInstanceState != null)
			pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
		
		// If either worker is still running, for example after a rotation mid-task, the UI stays
		// locked and the list is not reloaded; that worker's onPostExecute later unlocks or
		// reloads it.
		boolean lockUI = false;
				
		if(fragmentAsyncSwitchExcelFormat != null)
			if (fragmentAsyncSwitchExcelFormat.getIsRunning())
			{
				lockUI();
				lockUI = true;
			}
		
		if(fragmentAsyncImportExcel != null)
			if (fragmentAsyncImportExcel.getIsRunning())
			{
				lockUI();
				lockUI = true;
			}

		if (!lockUI)
			printItemList();
	}
	
	/**
	 * Locks the UI and restarts rather than inits the loader, so the file list is read again each
	 * time; onLoadFinished unlocks it.
	 */
	private void printItemList()
	{
		lockUI();
		
		// PREPARE THE LOADER //
		getLoaderManager().restartLoader(MY_LOADER, null, this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		
		try {
			((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.excelimport_title));
			((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(7, true);
			getActivity().getActionBar().setIcon(R.drawable.ic_cellphone_android);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void onPause()
	{		
		super.onPause();
		
		try {
			// Puts back the activity's default icon that onResume replaced.
			getActivity().getActionBar().setIcon(R.drawable.icon2);
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}	
	
	private void lockUI()
	{
		// Exceptions, such as views not yet being set, are logged and ignored, so locking never
		// stops the caller.
		try {
			cancelButton.setVisibility(View.INVISIBLE);
			mListContainer.setVisibility(View.INVISIBLE);
			hideList(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void unLockUI()
	{		
		try {
			displayList();
			cancelButton.setVisibility(View.VISIBLE);
			mListContainer.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void toastError(int id)
	{
		ToastTools.showErrorToast(getActivity(), id);
	}
	
	private void toastError(String message)
	{
		ToastTools.showErrorToast(getActivity(), message);
	}
	
	private void toastOK(int id)
	{
		ToastTools.showStyledToast(getActivity(), id, Toast.LENGTH_LONG, R.drawable.ic_action_accept, 1, true);
	}
	
	private void toastOK(String message)
	{
		ToastTools.showStyledToast(getActivity(), message, Toast.LENGTH_LONG, R.drawable.ic_action_accept, 1, true);
	}

	private final void finishThis()
	{
		getActivity().finish();
	}

	@Override
	public Loader<List> onCreateLoader(int id, Bundle args)
	{
		// Only MY_LOADER is handled; any other id gets null.
		if (id == MY_LOADER)
		{
				return new FileLoaderList(getActivity());
		}
		
		return null;
	}

	@Override
	public void onLoadFinished(Loader<List> loader, List dataInput)
	{
		// A result that arrives after the fragment is detached is dropped.
		if (getActivity() == null)
			return;
		    
				if (dataInput != null)
				{
					try 
					{
						// Now the data has been received. Show the result inside an adapter
						List <Card> data = new ArrayList<Card>();
						// Each element is cast to MyFileCardVO; an element of any other type
						// throws, and the generic catch below shows the no-directory error and
						// finishes the activity.
						ListIterator iterator = dataInput.listIterator();				
						while (iterator.hasNext())
							data.add(createCardFromData((MyFileCardVO)iterator.next()));
						
						mAdapter.clear();
						mAdapter.addAll(data);
						
						if (mListView != null)
							mListView.setAdapter(mAdapter);
					}	
					catch (OutOfMemoryError e)
					{
						toastError(R.string.outofmemory);
						e.printStackTrace();
						finishThis();
					}
					catch (Exception e)
					{
						toastError(R.string.err_no_directory);
						e.printStackTrace();
						finishThis();	
					}
				}		
				else
				{
					// A null list is treated the same as an unreadable directory.
					toastError(R.string.err_no_directory);
					finishThis();	
				}
		
        // The list is shown and the UI unlocked on every path that reaches here, including the
        // error branches above.
        displayList();	        
        unLockUI();
        
		mAdapter.getCount();
	}

	@Override
	public void onLoaderReset(Loader<List> arg0)
	{
		mAdapter.clear();
	}
	
	/**
	 * Wraps the item in a MyCard whose tap imports the file named by the item's mainTitle.
	 */
	public Card createCardFromData(final MyFileCardVO item) throws Exception
	{		
		MyCard card = new MyCard(getActivity());		
		card.vo = item;
		
		card.setOnClickListener(new Card.OnCardClickListener()
		{
			@Override
			public void onClick(Card card, View view)
			{
				String fileName = ((MyCard)card).vo.mainTitle;
				importFile(fileName);
			}
		});
		
		return card;
	}

	//============================================================
	// BACK PRESSED INTERFACE
	//============================================================
	@Override
	public boolean onBackPressed()
	{		
		// With no progress container yet, returns true without finishing. While the progress
		// container is visible it returns false, refusing back during a load or worker run.
		if (mProgressContainer == null)
			return true;
		
		if (mProgressContainer.getVisibility() == View.VISIBLE)
			return false;
		
		finishThis();		
		return true;
	}

	//============================================================
	// DIALOG BOXES
	//============================================================
    @Override
    public void showHelp()
    {		
		// Shows the help dialog with the import help layout and the tutorial URL from AppConfig,
		// tagged DIALOG_HELP.
		FragmentTransaction ft = getFragmentManager().beginTransaction();

		CustomDialogHelpWithVideoTutorial newFragment = CustomDialogHelpWithVideoTutorial.newInstance(
				R.id.content_frame,
				getResources().getString(R.string.help_pet),
				R.layout.excelimport_help,
				AppConfig.getURLImporttutorial(),
				null
				);
		
		newFragment.show(ft, DIALOG_HELP);
    }	

	//============================================================
	// ON IMPORT
	//============================================================
	private void importFile(String fileName)
	{
		pendingFileName = fileName;
		
		// FIRST CHECK XLSX extension //
		if ( pendingFileName.trim().toUpperCase().endsWith(".XLSX") )
		{
			FragmentTransaction ft = getFragmentManager().beginTransaction();

			CustomDialogMessage2Buttons.newInstance(
					R.id.content_frame
					, R.drawable.dialogbox_shape_rect_material_blue
					, R.drawable.ic_file_export
					, " " + getResources().getString(R.string.switch_excel_format)
					, getResources().getString(R.string.import_xlsx_warning)
					, R.drawable.dialogbox_shape_circle_material_green
					, R.drawable.ic_action_accept
					, R.anim.dialogbox_zoom_blink
					, null
					, R.drawable.dialogbox_shape_circle_material_red
					, R.drawable.ic_action_cancel
					, 0
					, null
					).show(ft, TAG_DialogTramformToXLS);
		}
		else
			importProcess(pendingFileName);
	}		
	
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message)
	{
		// Accepting converts first, and a successful conversion chains into the import; cancelling
		// imports the XLSX file as it is.
		if (tag.equals(TAG_DialogTramformToXLS))
		{
		    if (!cancelled)
		    	transform_XLSX_XLS(pendingFileName);
		    else
		    	importProcess(pendingFileName);
		}
	}
	
	private void transform_XLSX_XLS(String fileName)
	{
		// Checks run in order: a non-blank name, then BasicStorage.isValidFileName, then writable
		// external storage. The UI is locked only when all three pass, so a failed check leaves
		// the list usable.
		if (fileName != null && !fileName.trim().equals(""))
			if (BasicStorage.isValidFileName(fileName))
				if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly())
					toastError(R.string.error_SDnotpresent);
				else
				{
					lockUI();
					fragmentAsyncSwitchExcelFormat.doAction(fileName);
				}
			else
				toastError(R.string.error_invalid_filename);
		else
			toastError(R.string.error_invalid_filename);
	}
	
	/**
	 * Same guard chain as transform_XLSX_XLS, but the name goes to the import worker instead.
	 */
	private void importProcess(String fileName)
	{
		if (fileName != null && !fileName.trim().equals(""))
			if (BasicStorage.isValidFileName(fileName))
				if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly())
					toastError(R.string.error_SDnotpresent);
				else
				{
					lockUI();
					fragmentAsyncImportExcel.doAction(fileName);
				}
			else
				toastError(R.string.error_invalid_filename);
		else
			toastError(R.string.error_invalid_filename);
	}
	
	//============================================================
	// ON POST EXECUTE
	//============================================================
	@Override
	public void onPostExecute(String id, Integer progress, Bundle bundleResult)
	{
		// The id is the ID argument given to each worker in onCreateView; results with a null or
		// unknown id are ignored.
		if (id != null && id.equals("FRAGMENT_FileFragmentAsyncSwitchExcelFormat"))
		{
			XLSXtoXLSFormatPostProcess(bundleResult.getString("PAR_FILENAME"), bundleResult.getInt("PAR_RETCODE"));
		}
		
		if (id != null && id.equals("ExcelImportFragmentAsyncImport"))
		{
			ImportExcelPostProcess(bundleResult.getString("PAR_FILENAME"), bundleResult.getInt("PAR_RETCODE"));
		}
	}

	private void XLSXtoXLSFormatPostProcess(String fileName, int retCode)
	{
		// Code 0 shows the switched name and imports that file while keeping the UI locked. Codes
		// -2 and -1 show their own errors, other nonzero codes show no message, and every nonzero
		// code unlocks the UI and reloads the list.
		if (retCode == 0)
		{
			toastOK(String.format(getResources().getString(R.string.ok_switch_excel_format), fileName));
			importProcess(fileName);
		}
		else
		{
			if (retCode == -2)
				toastError(R.string.switch_excel_format_fail_unknown);
			if (retCode == -1)
				toastError(R.string.switch_excel_format_fail_xls);
			
			unLockUI();
			printItemList();
		}
	}
	
	private void ImportExcelPostProcess(String fileName, int retCode)
	{
		// Codes 0 and 1 both count as success, and the code is passed on so
		// AppConfig.getTipoFichSalida can pick the output format; on success the UI is not
		// unlocked here because the screen moves on to the column editor.
		if (retCode == 0 || retCode == 1)
		{
			toastOK(R.string.excelimport_ok);
			nuevoFicheroActual(getActivity().getApplicationContext(), retCode);
			gotoColumnEditFragment();
		}
		else
		{
			// Only -1, -2 and -3 have messages; any other failure code just unlocks the UI.
			if (retCode == -1)
				toastError(R.string.excelimport_err);
			if (retCode == -2)
				toastError(R.string.savesettings_err_creating_database);
			if (retCode == -3)
				toastError(R.string.excelimport_emptyfile);
			
			unLockUI();
		}
	}

	private void gotoColumnEditFragment()
	{
			// Opens ColumnEditFragment through drawer entry 6 with empty arguments; any exception
			// from the cast or showFragment is swallowed.
			Bundle args = new Bundle();
			ColumnEditFragment newFragment = new ColumnEditFragment();

    	try {
			((NavigationDrawerBaseActivity)getActivity()).showFragment(newFragment, args, 6);
		} catch (Exception e) {}
	}

	/**
	 * Creates the new active output file in the scanpet directory and sets it through
	 * AppConfig.setFichActual only if every step succeeds; each failing step shows a toast and
	 * returns early, leaving the previous active file in place.
	 */
	public void nuevoFicheroActual(Context mycontext, int retCode)
	{
		if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly())
			toastError(R.string.error_SDnotpresent);
		else
		{
			// CREATE DIRECTORY
			try {
				ExternalStoragePublicData.createDirectory("scanpet");
			} catch (Exception e) {
				toastError(R.string.error_nodirectory);
				return;
			}
					
			// BUILD NEW FILE NAME FROM OUTPUT NAME AND DATE
			String fich = AppConfig.getFicheroSal(mycontext);
			
			GregorianCalendar cal = new GregorianCalendar();
			int fileFormat = AppConfig.getTipoFichSalida(mycontext, retCode);
			String extension = "";
			if (fileFormat == AppConfig.FILEFORMAT_XLS)
				extension = ".xls";
			if (fileFormat == AppConfig.FILEFORMAT_XLSX)
				extension = ".xlsx";
					
			// Example: base name "out" in XLS format gives "out_" followed by the yyyyMMdd_HHmm
			// stamp and ".xls"; a format other than XLS or XLSX leaves the extension empty.
			String nuevoXls = fich + "_" + DateTools.now("yyyyMMdd_HHmm") + extension;
			
			// Two imports in the same minute produce the same name, and this call is made with
			// that name before anything new is written to it.
			BasicStorage.backupFileIfAlreadyExists("scanpet", nuevoXls);
			
			boolean additive = AppConfig.getAdditiveMode(mycontext);
			// When additive mode is off the template is copied; when it is on, AppConfig creates
			// an empty file instead.
			if (!additive)
			{
				// COPY TEMPLATE //
				try {
					ExternalStoragePublicData.copyFileinExternalStorage("scanpet", AppConfig.getFichPlantilla(mycontext), "scanpet", nuevoXls);

					} catch (Exception e) {
						toastError(R.string.error_nonewfilecopy);
					return;
				}
			}
			else
			{
				// CREATE EMPTY FILE //
				try {
					AppConfig.createFichVacio(mycontext, nuevoXls);
				} catch (Exception e) {
					toastError(R.string.error_nonewfilecopy);
					return;
				}
			}
				
			// UPDATE THE ACTIVE FILE NAME
			AppConfig.setFichActual(mycontext, nuevoXls);
		}
	} 
	
	/**
	 * Card carrying the file's value object; the click listener in createCardFromData reads
	 * vo.mainTitle from it.
	 */
	public class MyCard extends Card
	{
		MyFileCardVO vo = new MyFileCardVO();
		
		public MyCard(Context context)
		{
			super(context, R.layout.card_scanpet_importfile_inner_layout);
		}
	
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view)
		{
			LinearLayout titleBar = (LinearLayout)parent.findViewById(R.id.inner_title_bar);
			TextView mTitleTextView = (TextView) parent.findViewById(R.id.main_inner_title);
			ImageView mTitleImageView = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
	        
			if (mTitleTextView != null)
				mTitleTextView.setText(vo.mainTitle);
			
			if (mTitleImageView != null) 
				mTitleImageView.setImageDrawable(getResources().getDrawable(vo.resourceIdThumb));
			
			// vo.tipo picks the title text and bar colours; any value other than 0, 1 or 2 keeps
			// the layout's own colours.
			switch (vo.tipo)
			{
				case 0 : // Normal
					mTitleTextView.setTextColor(getResources().getColor(R.color.file_normal));
					titleBar.setBackgroundColor(getResources().getColor(R.color.gray_background));
					break;
					
				case 1 : // Salida
					mTitleTextView.setTextColor(getResources().getColor(R.color.file_output));
					titleBar.setBackgroundColor(getResources().getColor(R.color.file_output_bg));
					break;
					
				case 2 : // Plantilla
					mTitleTextView.setTextColor(getResources().getColor(R.color.file_template));
					titleBar.setBackgroundColor(getResources().getColor(R.color.file_template_bg));
					break;
			}
		}
	}
}
