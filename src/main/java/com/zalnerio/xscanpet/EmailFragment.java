/*
 * Collects recipients, subject, body, a send mode and a photo option in a form, then prepares an
 * Excel file and passes it, with optional photo attachments, to an email send through
 * IntentsTools. onCreateView fills the form from AppConfig defaults and reads the file name
 * argument. The OK listener validates the form, locks the UI and starts sendEmailAsyncTask. The
 * task builds the file to send in doInBackground, then in onPostExecute sends the email and
 * unlocks the UI through a weak reference to the fragment, closing the form on success. The static
 * AppConfig.lockedUI flag and the AppConfig.excelCols column list are state shared across these
 * steps.
 */
package com.zalnerio.xscanpet;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.intents.IntentsTools;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.excel.ExcelFactory;
import com.zalnerio.xscanpet.excel.ExcelHelper;
import com.shamanland.fab.FloatingActionButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

public class EmailFragment extends MenuOptionFragment implements OnDialogDoneListener {

	/** VARIABLES *********************************************************/
	public static String FRAGMENT_TAG = "EmailFragment";
	public final boolean debug = false;
	FloatingActionButton okButton;
	FloatingActionButton cancelButton;
	View root;
	private LinearLayout progressBar;
	ScrollView formContainer;
	/**
	 * Holds a file name inside the scanpet public storage folder, not a full path, taken from the
	 * "file_to_send" argument and handed to the task as its pending file name.
	 */
	String fileToSend;
	private final String DIALOG_HELP = "DIALOG_HELP";
	
	//*********************************************************************
	// +
	// Fragment LIFECYCLE
	// +
	//*********************************************************************
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Este código es el que hace que cuando se gire la pantalla el Fragmento
        // no se destruya y vuelva a ser creado.        
        setRetainInstance(true);
        
        // The static lock flag is cleared on creation and set or cleared by lockUI and unlockUI;
        // onResume reads it to put the progress view back when the view is rebuilt around the
        // retained instance while a send is still running.
        AppConfig.lockedUI = false;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.email_activity, container, false);
		onCreateView();
		
		// Este código es el que hace que cuando se gire la pantalla el Fragmento
        // no se destruya y vuelva a ser creado.        
        setRetainInstance(true);		
		// Botones del layout:
		okButton = (FloatingActionButton) root.findViewById(R.id.ok_button);
		okButton.setOnClickListener(okButtonListener);
		
		cancelButton = (FloatingActionButton) root.findViewById(R.id.cancel_button);
		cancelButton.setOnClickListener(cancelButtonListener);

		// Animaciones
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.amiwiki_wizard_show);
		okButton.startAnimation(animation);

		fileToSend = getArguments().getString("file_to_send");

		// DEFAULT CONFIGURATION ********
		((EditText)root.findViewById(R.id.ed_email_address)).setText(AppConfig.getEmailAddress(getActivity()));
		((EditText)root.findViewById(R.id.ed_email_subject)).setText(AppConfig.getEmailSubject(getActivity()));
		((EditText)root.findViewById(R.id.ed_email_text)).setText(AppConfig.getEmailText(getActivity()));

		// Spinner:
		Spinner sp0 = (Spinner)root.findViewById(R.id.ed_email_config);
		String[] configs = getResources().getStringArray(R.array.email_config_options);
		ArrayList<String> emailConfigs = new ArrayList<String>(Arrays.asList(configs));
		// The spinner is set to the index of the saved config string within email_config_options,
		// so positions follow that array's order; position 0 later means the export file is sent
		// as it is.
		sp0.setSelection(emailConfigs.indexOf(AppConfig.getEmailConfig(getActivity())));
		
		// Opción de enviar fotos en lugar de ubicaciones adjuntas dentro del excel:
		CheckBox checkFotos = (CheckBox)root.findViewById(R.id.send_photo_files);
		boolean checkVisible = false;
		// hayFotos walks AppConfig.excelCols, so the first call can throw before the columns are
		// loaded; if the retry after createExcelCols also throws, the exception leaves
		// onCreateView.
		try {
			checkVisible = hayFotos(getActivity());
		} catch (Exception e) {
			// Si seguía buscando no va a encontrar nada, como es la primera vez
			// leo las cabeceras de las columnas:
			AppConfig.createExcelCols(getActivity());
			checkVisible = hayFotos(getActivity());
		}
		if (!checkVisible) {
			// Hago invisible porque no hay ninguna foto en el excel
			checkFotos.setVisibility(CheckBox.GONE);
		} else {
			checkFotos.setVisibility(CheckBox.VISIBLE);		
			// The checkbox is only shown when some column has the photo data type, and then starts
			// from the saved always-send-photos preference.
			checkFotos.setChecked(AppConfig.getAlwaysSendPhotosByEmail(root.getContext()));
		}		
				
		return root;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The progress container and form are looked up in the activity's view rather than in
		// root, so both stay null until this callback runs; onBackPressed checks for that null.
		progressBar = (LinearLayout) getActivity().findViewById(R.id.progressContainer_email);
		formContainer = (ScrollView) getActivity().findViewById(R.id.formContainer_email);
	}
	

	/**
	 * Pops this fragment when the back stack has entries and finishes the whole activity when it
	 * has none; any exception, such as one raised once the fragment has no activity, is swallowed.
	 */
	private final void finishThis() {
		try {
			if (getActivity().getFragmentManager().getBackStackEntryCount() == 0) {
			    getActivity().finish();
			} else {
				getActivity().getFragmentManager().popBackStack();
			}
        } catch (Exception e) {}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		// título de la actividad:
        ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.email_title));
		/////////////////////////////////////////////////////////////////////////////
		((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(3, true);
		// ACTUALIZO EL ICONO:
		getActivity().getActionBar().setIcon(R.drawable.icon2);
		/////////////////////////////////////////////////////////////////////////////
		
		
		if (AppConfig.lockedUI) {
			lockUI();
		
		}
	}

	
	
	//*********************************************************************
	// +
	// Progress Bar
	// +
	//*********************************************************************
	private void lockUI() {
		// Hides the buttons and form and shows the progress container; the flag is set first, so
		// even if a view is still null the locked state survives for onResume.
		try {
			AppConfig.lockedUI = true;
			okButton.clearAnimation();
			okButton.setVisibility(View.INVISIBLE);
			cancelButton.setVisibility(View.INVISIBLE);
			formContainer.setVisibility(View.INVISIBLE);
			progressBar.setVisibility(View.VISIBLE);
			// Oculto el teclado:
			try {
				InputMethodManager imm = (InputMethodManager)getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);				
			} catch (Exception e) {e.printStackTrace();}
		} catch (Exception e) {e.printStackTrace();}
	}
	
	/**
	 * Clears the flag and reverses lockUI's visibility changes; the OK button's show animation is
	 * not replayed.
	 */
	private void unlockUI() {
		try {
			AppConfig.lockedUI = false;
			okButton.clearAnimation();
			okButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.VISIBLE);
			formContainer.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.INVISIBLE);
		} catch (Exception e) {e.printStackTrace();}
	}

	
	/**
	 * Checks the fields in a fixed order (address, subject, body, spinner text), clearing old
	 * errors first, and returns false at the first empty one, so only that field gets an error
	 * mark.
	 */
	private boolean validationOK() {
		
		Resources res = getResources();
		// Recojo los datos:
		EditText edAddress = (EditText)root.findViewById(R.id.ed_email_address);
		EditText edSubject = (EditText)root.findViewById(R.id.ed_email_subject);
		EditText edEmail = (EditText)root.findViewById(R.id.ed_email_text);
		Spinner sp0 = (Spinner)root.findViewById(R.id.ed_email_config);
		TextView tv0 = (TextView)sp0.getSelectedView();			
		
		edAddress.setError(null);
		edSubject.setError(null);
		edEmail.setError(null);
		
		if (edAddress.getText().toString()==null || edAddress.getText().toString().equals("")) {
			edAddress.setError(buildErrorMessage(res.getString(R.string.validation_noempty)));
			return false;
		}		
		if (edSubject.getText().toString()==null || edSubject.getText().toString().equals("")) {
			edSubject.setError(buildErrorMessage(res.getString(R.string.validation_noempty)));
			return false;
		}		
		if (edEmail.getText().toString()==null || edEmail.getText().toString().equals("")) {
			edEmail.setError(buildErrorMessage(res.getString(R.string.validation_noempty)));
			return false;
		}
		
		// The spinner is checked through the TextView of its selected row, and the error is set on
		// that row view.
		if (tv0.getText().toString()==null || tv0.getText().toString().equals("")) {
			tv0.setError(buildErrorMessage(res.getString(R.string.validation_noempty)));
			return false;
		}

		return true;
	}

	/**
	 * Returns false only while the progress container is visible, meaning a send is running, and
	 * true before onActivityCreated has found the container.
	 */
	@Override
	public boolean onBackPressed() {
		if (progressBar == null)
			return true;
		else
			return !(progressBar.getVisibility() == View.VISIBLE);
	}

	//*********************************************************************
	// +
	// Listeners
	// +
	//*********************************************************************
	private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
		public void onClick(View button) {
			// Taps are ignored while the progress container is visible, so the form cannot be
			// closed mid-send.
			if (!(progressBar.getVisibility() == View.VISIBLE)) {
				finishThis();
			}
		}		
	};

	private final View.OnClickListener okButtonListener = new View.OnClickListener() {
		public void onClick(View button) {
			// A second tap during a send is ignored, so only one task is started at a time.
			if (!(progressBar.getVisibility() == View.VISIBLE))
				if (validationOK())				
					sendEmailAction(fileToSend);
		}		
	};	

	/**
	 * Reads the form and starts the background send; the spinner is passed by position, not by
	 * text, because sendEmailCalcFileName branches on position 0.
	 */
	private void sendEmailAction(String nombreFichero) {
		// Recojo los datos:
		EditText edAddress = (EditText)root.findViewById(R.id.ed_email_address);
		EditText edSubject = (EditText)root.findViewById(R.id.ed_email_subject);
		EditText edEmail = (EditText)root.findViewById(R.id.ed_email_text);
		
		// Spinner:
		Spinner sp0 = (Spinner)root.findViewById(R.id.ed_email_config);
		TextView tv0 = (TextView)sp0.getSelectedView();
		String config = tv0.getText().toString();
		int configPos = sp0.getSelectedItemPosition();
		
		String emailAddress = edAddress.getText().toString();
		String emailSubject = edSubject.getText().toString();
		String emailText = edEmail.getText().toString();
		String[] to = {emailAddress};
		
		// Semicolons take priority over commas, and parts are not trimmed: "a;b,c" gives ["a",
		// "b,c"] and "a, b" gives ["a", " b"]; an address with neither separator stays a
		// one-element array.
		if (emailAddress.contains(";")) {
			to = emailAddress.split(";");
		} else if (emailAddress.contains(",")) {
			to = emailAddress.split(",");
		}
		
		// Opción de enviar fotos en lugar de ubicaciones adjuntas dentro del excel:
		CheckBox checkFotos = (CheckBox)root.findViewById(R.id.send_photo_files);
		boolean sendPhotoFiles = checkFotos.isChecked();
		
		// The UI is locked before the task starts, and the task unlocks it when it ends, whether
		// the send succeeds, fails or no file name is produced.
		lockUI();
		// Only the application context and a weak reference to the fragment are handed to the
		// task, so the running task does not hold the activity or the fragment strongly.
		new sendEmailAsyncTask(getActivity().getApplicationContext(), this, nombreFichero, configPos, to, emailSubject, emailText, sendPhotoFiles).execute();

	}
	/**
	 * Static task that prepares the file off the main thread and sends it on the main thread;
	 * every input is copied into fields at construction, so later edits to the form do not affect
	 * a running send.
	 */
	static class sendEmailAsyncTask extends AsyncTask<Void, Void, String> {
		int idAccion;
		Context appContext;
		String pendingFileName;
		int spinPos;
		String[] emailAddressList;
		String emailSubject;
		String emailText;
		boolean isChecked;
		/**
		 * fragRef.get() returns null once the fragment has been collected; the failure paths check
		 * for that before unlocking.
		 */
		WeakReference<EmailFragment> fragRef;
		sendEmailAsyncTask(Context appContext, EmailFragment fragRef, String pendingFileName, int pos, String[] emailAddressList, String emailSubject, String emailText, boolean isChecked) {
			this.appContext = appContext;
			this.pendingFileName = pendingFileName;
			this.spinPos = pos;
			this.emailAddressList = emailAddressList;
			this.emailSubject = emailSubject;
			this.emailText = emailText;
			this.isChecked = isChecked;
			this.fragRef = new WeakReference<EmailFragment>(fragRef);
		}
		@Override
		protected String doInBackground(Void... params) {
			String fileName = null;
			
			try {
				fileName = sendEmailCalcFileName(appContext, pendingFileName, spinPos);
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			return fileName;
		}
		
		@Override
		protected void onPostExecute(final String fileName) {
			// A null name comes from any failure in sendEmailCalcFileName, not only a full SD
			// card, and always shows the no-space message and leaves the form open.
			if (fileName==null) {
				// No hay suficiente espacio de almacenamiento en la tarjeta SD
				Toast.makeText(appContext, appContext.getResources().getString(R.string.copy_imgs_no_space), Toast.LENGTH_LONG).show();
				EmailFragment frag = fragRef.get();
				if (frag != null)
					frag.unlockUI();
			} else {
				// Enviar el mail:
				try {
					// On success the UI is unlocked and the form closed; if sendEmail throws, the
					// exception text is shown in a toast and the form stays open and unlocked.
					sendEmail(appContext, pendingFileName, fileName, spinPos, emailAddressList, emailSubject, emailText, isChecked);					
					fragRef.get().unlockUI();
					fragRef.get().finishThis();
				} catch (Exception e1) {
					e1.printStackTrace();
					Toast.makeText(appContext, e1.toString(), Toast.LENGTH_LONG).show();
					EmailFragment frag = fragRef.get();
					if (frag != null)
						frag.unlockUI();
				}
			}				
		}
		
		/**
		 * Spinner position 0 returns the stored export file unchanged; any other position opens
		 * the file, edits it, optionally syncs the header row, commits and closes it, and returns
		 * the name of the file written, or null if anything throws.
		 */
		private String sendEmailCalcFileName(final Context appContext, final String pendingFileName, final int spinPos) {
			String fileName;
			if (spinPos == 0) {
				// Envio el mail con el fichero de exportación actual:
				fileName = ExternalStoragePublicData.getFileName("scanpet", pendingFileName);
			} else {
				// Envio el mail con las ubicaciones actualizadas en el fichero destino.
				try {
					ExcelHelper eh = new ExcelFactory().createExcelHelper(ExternalStoragePublicData.getFile("scanpet", pendingFileName));
					String strExtension = "";
					// Format code 1 gives "xls" and 2 gives "xlsx"; any other code leaves the
					// extension empty, so the copy name ends in a bare dot.
					if (eh.getExcelFormat() == 1)
						strExtension = "xls";
					if (eh.getExcelFormat() == 2)
						strExtension = "xlsx";
					
					// Backups:
					String emailCopy = AppConfig.getEmailCopy(appContext);
					String[] optionsCopy = appContext.getResources().getStringArray(R.array.email_file_options);
					ArrayList<String> copyArray = new ArrayList<String>(Arrays.asList(optionsCopy));
					// copyPos is the index of the saved copy option in email_file_options, and
					// only index 0 selects writing a separate _bis copy; for a base name stock in
					// format 1 that copy is stock_bis.xls.
					int copyPos = copyArray.indexOf(emailCopy);
					
					String fileNameBis = BasicStorage.FileNameWithoutExtension(pendingFileName) + "_bis" + "." + strExtension;
	
					if (copyPos == 0) {
						// ##################################################################################################################
						// ###################################   EXCEL BIS CON FOTOS AL LADO ################################################
						// ##################################################################################################################
						BasicStorage.backupFileIfAlreadyExists("scanpet", fileNameBis);
						// An existing _bis file is backed up before the edit targets it, so a
						// repeated send does not lose the previous copy.
						eh.editExcel(ExternalStoragePublicData.getFile("scanpet", fileNameBis));
						
						try {
							// Copio el directorio de fotos al del fichero bis:
							ExternalStoragePublicData.copyFolder("scanpet", "PHOTOS_" + pendingFileName, "PHOTOS_" + fileNameBis);
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// Rows are pruned using all columns, the editable columns and the photo or
						// drawing columns, between the AppConfig.getFilaInicio and
						// AppConfig.getFilaFin rows, on the _bis file.
						eh.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(appContext), fileNameBis, new Integer(AppConfig.getFilaInicio(appContext)), new Integer(AppConfig.getFilaFin(appContext)), appContext.getApplicationContext());
					} else {						
						// Without a separate copy the edit goes to a hidden .temp_ file, row
						// pruning refers to the original name, and the original name is what gets
						// sent.
						eh.editExcel(ExternalStoragePublicData.getFile("scanpet", ".temp_" + BasicStorage.FileNameWithoutExtension(pendingFileName) + "_bis" + "." + strExtension));
						eh.deleteRowsWithEmptyCol(getAllCols(), getEditableCols(), getPhotosCols(appContext), pendingFileName, new Integer(AppConfig.getFilaInicio(appContext)), new Integer(AppConfig.getFilaFin(appContext)), appContext.getApplicationContext());
					}
					
					// AppConfig.excelCols is built first when null because syncHeader is passed
					// that list directly.
					if (AppConfig.getGestionarFilaTitulosColumnas(appContext)) {
						if (AppConfig.excelCols== null)
							AppConfig.createExcelCols(appContext);
						eh.syncHeader(new Integer(AppConfig.getFilaInicio(appContext)), AppConfig.excelCols);
					}
					// Commit comes after all edits and before closeExcel; the _bis case commits
					// through commitWithCopyExcel and returns the _bis name, the other case
					// returns the pending file name.
					if (copyPos == 0) {
						eh.commitWithCopyExcel();
						fileName = ExternalStoragePublicData.getFileName("scanpet", BasicStorage.FileNameWithoutExtension(pendingFileName) + "_bis" + "." + strExtension);
					} else {
						eh.commitExcel();
						fileName = ExternalStoragePublicData.getFileName("scanpet", pendingFileName);
					}
					eh.closeExcel();
				} catch (Exception e) {
					e.printStackTrace();
					fileName = null;
				}
			}
		    return fileName;
		}
		
		/**
		 * Builds a list parallel to AppConfig.excelCols holding the Excel column of each photo or
		 * drawing column and null elsewhere, so positions line up with getAllCols: columns [text
		 * A, photo B] give [null, "B"].
		 */
		private Vector<String> getPhotosCols(Context appContext) {
			Vector<String> toret = new Vector<String>();
			
			for (int i=0; i<AppConfig.excelCols.size(); i++) {
				if (AppConfig.excelCols.get(i).getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) ||
					AppConfig.excelCols.get(i).getData_type().equals(appContext.getResources().getString(R.string.db_type_draw))) {
					toret.add(AppConfig.excelCols.get(i).getExcel_col());
				} else {
					toret.add(null);
				}
			}
			
			// Returns null, not an empty list, when there are no columns or none is a photo or
			// drawing column.
			if (toret.size() == 0)
				return null;
			// Si todo es null quiere decir que no hay posición de foto:
			boolean isNull = true;
			for (int i=0; i<toret.size(); i++) {
				if (toret.get(i)!=null)
					isNull = false;
			}
			if (isNull)
				return null;
				
			return toret;
		}
		
		/**
		 * Sends the prepared file, plus every file in its photo folder when photo columns exist
		 * and the checkbox was ticked; the two branches split on Android 8.0 (API 26).
		 */
		private void sendEmail(Context appContext, String pendingFileName, String fileName, int idAccion, String[] to, String emailSubject, String emailText, boolean sendPhotoFiles) {
			String title = appContext.getResources().getString(R.string.email_send_msg);
			String type = "text/application/vnd.ms-excel";

			// Below API 26 the Excel file goes as a plain path unless photos are attached, in
			// which case every file, the Excel file included, is sent as a FileProvider content
			// URI.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
				if (hayFotos(appContext)) {
					if (sendPhotoFiles) {
						ArrayList<Uri> uris = new ArrayList<Uri>();
						// Convert from path to Android Uri
						Uri uri = FileProvider.getUriForFile(appContext,
								appContext.getPackageName()+".fileProviders.GenericFileProvider", new File(fileName));
						uris.add(uri);
						
						// Cojo todas las fotos adjuntar: ===================================================
						String path;
						try {
							// The photo folder is named after the last path segment of the sent
							// file: ".../scanpet/stock_bis.xls" gives
							// "scanpet/PHOTOS_stock_bis.xls"; the pending file name is used only
							// if this throws.
							String[] splits = fileName.split("/");
							path = "scanpet" + "/" + "PHOTOS_" +  splits[splits.length-1];
						} catch (Exception e) {
							path = "scanpet" + "/" + "PHOTOS_" +  pendingFileName;
						}
						try {						
							// If listing or wrapping any photo throws, the email falls back to the
							// Excel file alone, dropping any photo URIs already collected.
							for (String file : ExternalStoragePublicData.getFilesInPath(path, true)) {
								File fileNext= ExternalStoragePublicData.getFile(path, file);
								uri = FileProvider.getUriForFile(appContext,
										appContext.getPackageName()+".fileProviders.GenericFileProvider", fileNext);
								uris.add(uri);
							}
														
							// When photos are attached, "/image/jpeg" is appended to the Excel
							// MIME string to form the type passed for the combined send.
							IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, uris, title, type + "/image/jpeg");
						} catch (Exception e) {
							// Si no existe el directorio de fotos mando sólo el fichero:
							IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, fileName, title, type);
						}
						// ====================================================================================
						
						
						
					} else {
						// Sólo meto el excel sin las fotos adjuntas
						IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, fileName, title, type);
					}
				} else {
					IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, fileName, title, type);
				}
				
				
			} else {

				// From API 26 on, the Excel file is always sent as a FileProvider content URI and
				// is the first entry in the list; photo URIs follow it.
				ArrayList<Uri> uris = new ArrayList<Uri>();
				// Convert the file java.io to java.io with FileProvider and add to the uris
				File file = new File(fileName);
				Uri u = FileProvider.getUriForFile(
						appContext,
						// authority (parte 3 del fileProviders), declarada previamente en el manifest
						appContext.getPackageName()+".fileProviders.GenericFileProvider",
						// El objeto java.io a convertir
						file);
				uris.add(u);
				
				if (hayFotos(appContext)) {
					if (sendPhotoFiles) {
						String path;
						try {
							String[] splits = fileName.split("/");
							path = "scanpet" + "/" + "PHOTOS_" +  splits[splits.length-1];
						} catch (Exception e) {
							path = "scanpet" + "/" + "PHOTOS_" +  pendingFileName;
						}
						try {
							for (String f : ExternalStoragePublicData.getFilesInPath(path, true)) {
								File fileNext= ExternalStoragePublicData.getFile(path, f);
								Uri uri = FileProvider.getUriForFile(
										appContext,
										// authority (parte 3 del fileProviders), declarada previamente en el manifest
										appContext.getPackageName()+".fileProviders.GenericFileProvider",
										// El objeto java.io a convertir
										fileNext);
								uris.add(uri);
							}
														
							IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, uris, title, type + "/image/jpeg");
						} catch (Exception e) {
							// Si no existe el directorio de fotos mando sólo el fichero:
							IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, uris, title, type);
						}
					} else {
						IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, uris, title, type);
					}
				} else {
					IntentsTools.sendEmailFromAsync(appContext, to, emailSubject, emailText, uris, title, type);
				}
				
			}

		}
		/**
		 * Counts only the photo data type, whereas getPhotosCols also counts the drawing type, so
		 * drawing columns alone do not make photos get attached.
		 */
		private boolean hayFotos(Context appContext) {
			for (int i=0; i<AppConfig.excelCols.size(); i++) {
				if (AppConfig.excelCols.get(i).getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) ) {
					return true;
				}
			}
			
			return false;
		}
		
	    /**
	     * Returns the Excel column of every configured column, in AppConfig.excelCols order.
	     */
	    private Vector<String> getAllCols() {
			Vector<String> toret = new Vector<String>();
			for (int i=0; i<AppConfig.excelCols.size(); i++) {
				toret.add(AppConfig.excelCols.get(i).getExcel_col());
			}
			return toret;
		}
		
	    /**
	     * A column whose editable flag is null is treated as not editable.
	     */
	    private Vector<String> getEditableCols() {
	    	Vector<String> toret = new Vector<String>();
	    	for (int i=0; i<AppConfig.excelCols.size(); i++) {
				if (AppConfig.excelCols.get(i).getEditable()!=null && AppConfig.excelCols.get(i).getEditable()) {
					toret.add(AppConfig.excelCols.get(i).getExcel_col());
				}
			}
	    	return toret;
	    }	
	}
	
	//*********************************************************************
	//+
	//+ HELP
	//+
	//*********************************************************************
	@Override
	public void showHelp() {
		// Help is only shown when no send is in progress; the dialog is added under the
		// DIALOG_HELP tag.
		if (!(progressBar.getVisibility() == View.VISIBLE)) {
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			CustomDialogHelp newFragment = CustomDialogHelp.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.email_help);
		    newFragment.show(ft, DIALOG_HELP);
		}
	}

	//*********************************************************************
	// +
	// Dialog Callbacks
	// +
	//*********************************************************************
	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
	}


	/**
	 * Same check as the task's hayFotos, used by onCreateView to decide whether the photo checkbox
	 * is shown; it throws if AppConfig.excelCols has not been built.
	 */
	private boolean hayFotos(Context appContext) {
		for (int i = 0; i< AppConfig.excelCols.size(); i++) {
			if (AppConfig.excelCols.get(i).getData_type().equals(appContext.getResources().getString(R.string.db_type_photo)) ) {
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Returns the message unchanged, so the validation errors show the resource text as it is.
	 */
	private String buildErrorMessage(String message) {
		String toret =  message;
		return toret;
	}

	
}
