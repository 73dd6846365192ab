package com.zalnerio.xscanpet;

import android.app.Fragment;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;

/**
 * Pantalla de inicio (launcher): el Navigation Drawer con los botones
 * de las opciones del menú en el contenedor.
 */
public class XScanPetMainActivity extends NavigationDrawerBaseActivity
		implements AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

	// Posición fuera del menú: no selecciona nada (la 0 volvería a lanzar esta Activity)
	private static final int NO_MENU_POSITION = -1;

	// Botones de la pantalla y la posición del menú que abre cada uno
	private static final int[] BUTTONS = { R.id.main_new_pet, R.id.main_cont_pet, R.id.main_cloud_pet,
			R.id.main_fich_pet, R.id.main_wifi, R.id.main_columns, R.id.main_config_pet };
	private static final int[] POSITIONS = { 1, 2, 3, 4, 5, 6, 7 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Valores por defecto de los ajustes (fichero de plantilla y de salida, filas...)
		PreferenceManager.setDefaultValues(this, R.xml.basic_preferences, false);

		super.onCreate(savedInstanceState, NO_MENU_POSITION);

		// La pantalla de inicio es el fragment del content_frame: las opciones la sustituyen
		if (savedInstanceState == null)
			getFragmentManager().beginTransaction().add(R.id.content_frame, new HomeFragment()).commit();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Versión completa o no: puede haber cambiado en otra pantalla
		getActionBar().setSubtitle(AdsLicences.getLicenceMode(this));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (super.onOptionsItemSelected(item))
			return true;

		switch (item.getItemId()) {
		case R.id.action_help:
			// Ayuda: FirstTimeActivity con la página del idioma del dispositivo
			showHelp();
			return true;
		case R.id.main_menu_config:
			SelectMenuItem(7);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Las tareas en segundo plano de la opción mostrada aquí (p. ej. la conexión Wi-Fi) responden a
	 * la Activity: se reenvían al fragment de content_frame, como en MenuOptionActivity.
	 */
	@Override
	public void onPostExecute(String tag, Integer retValue, Bundle retdata) {
		super.onPostExecute(tag, retValue, retdata);
		Fragment f = getFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof AsyncFragmentBase.AsyncFragmentCallbacks)
			((AsyncFragmentBase.AsyncFragmentCallbacks) f).onPostExecute(tag, retValue, retdata);
	}

	/**
	 * Back lo decide el fragment de content_frame (no, mientras trabaja), como en MenuOptionActivity;
	 * sin fragment (la pantalla de inicio) se cierra.
	 */
	@Override
	public void onBackPressed() {
		Fragment f = getFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof MenuOptionFragment && !((MenuOptionFragment) f).onBackPressed())
			return;
		super.onBackPressed();
	}

	/** Los guardados de la ficha (ItemFormFragment) también van al fragment de content_frame. */
	@Override
	public void onPostExecute(String fileName, boolean plantillaApp, Integer size) {
		Fragment f = getFragmentManager().findFragmentById(R.id.content_frame);
		if (f instanceof AsyncSaveFileFragmentBase.SaveExcelFileCallbacks)
			((AsyncSaveFileFragmentBase.SaveExcelFileCallbacks) f).onPostExecute(fileName, plantillaApp, size);
	}

	/**
	 * Los botones de la pantalla de inicio (main_activity), cada uno a su opción del menú.
	 */
	public static class HomeFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View home = inflater.inflate(R.layout.main_activity, container, false);
			for (int i = 0; i < BUTTONS.length; i++) {
				final int position = POSITIONS[i];
				home.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((NavigationDrawerBaseActivity) getActivity()).SelectMenuItem(position);
					}
				});
			}
			return home;
		}

		@Override
		public void onResume() {
			super.onResume();
			NavigationDrawerBaseActivity activity = (NavigationDrawerBaseActivity) getActivity();
			activity.mDrawerList.setItemChecked(0, true);
			activity.setTitle(getString(R.string.app_name));
		}
	}
}
