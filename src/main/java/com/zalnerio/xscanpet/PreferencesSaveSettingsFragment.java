/*
 * Lets the user save the app's settings to a named file in the configuration directory and load a
 * chosen file back. The layout offers a file name with a timestamped default, a spinner of
 * existing files and a radio group choosing what to load. The buttons call saveSettings and
 * loadSettings, which hand the work to PreferencesSaveSettingsTool. The spinner is refilled on
 * each resume and after each successful save, so it follows the directory, and help comes from the
 * action bar menu set up by the base class.
 */
package com.zalnerio.xscanpet;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.storage.ExternalStoragePublicData;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Guardar y cargar la configuración (parámetros, columnas y listas) en ficheros
 * de scanpet/conf, con PreferencesSaveSettingsTool.
 */
public class PreferencesSaveSettingsFragment extends MenuOptionFragment implements OnDialogDoneListener {

	private static final String DIALOG_HELP = "DIALOG_HELP";

	// Filtros de PreferencesSaveSettingsTool.loadXMLFile
	private static final int LOAD_ALL = 1;
	/**
	 * The radio group maps onto these values, and any other checked id loads everything.
	 */
	private static final int LOAD_COLUMNS_AND_LISTS = 2;
	private static final int LOAD_SETTINGS = 3;

	View root;
	EditText fileNameEdit;
	Spinner filesSpinner;
	RadioGroup filterGroup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = inflater.inflate(R.layout.savesettings_activity, container, false);
		// The base call enables the options menu so the help item appears.
		onCreateView();

		fileNameEdit = (EditText) root.findViewById(R.id.savesettings_filename);
		filesSpinner = (Spinner) root.findViewById(R.id.savesettings_files);
		filterGroup = (RadioGroup) root.findViewById(R.id.savesettings_filter);

		// The default name is scanpet_ followed by year, month, day, an underscore, hour and
		// minute, then .cfg, so saves made in different minutes get different names.
		fileNameEdit.setText("scanpet_" + new SimpleDateFormat("yyyyMMdd_HHmm").format(new Date()) + ".cfg");

		root.findViewById(R.id.savesettings_save_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveSettings(fileNameEdit.getText().toString().trim());
			}
		});
		root.findViewById(R.id.savesettings_load_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The spinner gives null when the directory holds no files, and loadSettings then
				// returns at once.
				loadSettings((String) filesSpinner.getSelectedItem());
			}
		});

		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		((NavigationDrawerBaseActivity) getActivity()).mDrawerList.setItemChecked(7, true);
		fillFiles();
	}

	/**
	 * Creates the directory if needed and lists its files sorted. If creating or listing throws,
	 * an error toast is shown and the spinner gets the empty starting list.
	 */
	private void fillFiles() {
		ArrayList<String> files = new ArrayList<String>();
		try {
			ExternalStoragePublicData.createDirectory(AppConfig.APP_CONF_DIR);
			files = ExternalStoragePublicData.getFilesInPath(AppConfig.APP_CONF_DIR, true);
			Collections.sort(files);
		} catch (Exception e) {
			ToastTools.showErrorToast(getActivity(), R.string.savesettings_no_directory);
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
				android.R.layout.simple_spinner_item, files);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		filesSpinner.setAdapter(adapter);
	}

	private void saveSettings(String fileName) {
		// Empty names and names failing isValidFileName are rejected before any storage work.
		if (fileName.equals("") || !BasicStorage.isValidFileName(fileName)) {
			ToastTools.showErrorToast(getActivity(), R.string.error_invalid_filename);
			return;
		}
		try {
			ExternalStoragePublicData.createDirectory(AppConfig.APP_CONF_DIR);
			StringBuffer xml = PreferencesSaveSettingsTool.generatePreferencesXML(getActivity().getApplicationContext());
			ExternalStoragePublicData.writeFile(AppConfig.APP_CONF_DIR, fileName, xml.toString().getBytes("UTF-8"));
			ToastTools.showOkToast(getActivity(), R.string.savesettings_save_ok);
			// The spinner is refilled so the new file can be picked at once.
			fillFiles();
		} catch (Exception e) {
			e.printStackTrace();
			ToastTools.showErrorToast(getActivity(), R.string.savesettings_save_error);
		}
	}

	private void loadSettings(String fileName) {
		if (fileName == null)
			return;

		int filter = LOAD_ALL;
		// getCheckedRadioButtonId returns -1 when nothing is checked, which keeps LOAD_ALL.
		int checked = filterGroup.getCheckedRadioButtonId();
		if (checked == R.id.savesettings_filter_columns)
			filter = LOAD_COLUMNS_AND_LISTS;
		else if (checked == R.id.savesettings_filter_settings)
			filter = LOAD_SETTINGS;

		FileInputStream in = null;
		try {
			in = new FileInputStream(ExternalStoragePublicData.getFile(AppConfig.APP_CONF_DIR, fileName));
			PreferencesSaveSettingsTool.loadXMLFile(in, filter, getActivity().getApplicationContext());
			ToastTools.showOkToast(getActivity(), R.string.savesettings_load_ok);
		} catch (Exception e) {
			e.printStackTrace();
			ToastTools.showErrorToast(getActivity(), R.string.savesettings_load_error);
		} finally {
			// If opening the file failed, in is still null, and this catch absorbs the exception
			// that close then throws.
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void showHelp() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// The help dialog is shown with the content_frame id, the help title string and the
		// savesettings_help layout.
		CustomDialogHelp.newInstance(R.id.content_frame,
				getResources().getString(R.string.help_pet),
				R.layout.savesettings_help).show(ft, DIALOG_HELP);
	}

	@Override
	public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
		// El diálogo de ayuda sólo se cierra
	}
}
