package com.zalnerio.xscanpet;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.market.AdsLicences;

/**
 * Pantalla de inicio (launcher): el Navigation Drawer con los botones
 * de las opciones del menú en el contenedor.
 */
public class XScanPetMainActivity extends NavigationDrawerBaseActivity {

	// Posición fuera del menú: no selecciona nada (la 0 volvería a lanzar esta Activity)
	private static final int NO_MENU_POSITION = -1;

	private static final String DIALOG_HELP = "DIALOG_HELP";

	// Botones de la pantalla y la posición del menú que abre cada uno
	private static final int[] BUTTONS = { R.id.main_new_pet, R.id.main_cont_pet, R.id.main_cloud_pet,
			R.id.main_fich_pet, R.id.main_wifi, R.id.main_columns, R.id.main_config_pet };
	private static final int[] POSITIONS = { 1, 2, 3, 4, 5, 6, 7 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Valores por defecto de los ajustes (fichero de plantilla y de salida, filas...)
		PreferenceManager.setDefaultValues(this, R.xml.basic_preferences, false);

		super.onCreate(savedInstanceState, NO_MENU_POSITION);

		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		View home = LayoutInflater.from(this).inflate(R.layout.main_activity, contentFrame, false);
		contentFrame.addView(home);

		for (int i = 0; i < BUTTONS.length; i++) {
			final int position = POSITIONS[i];
			home.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectMenuItem(position);
				}
			});
		}

		mDrawerList.setItemChecked(0, true);
		setTitle(getString(R.string.app_name));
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
	 * Ayuda de la pantalla de inicio, según el modo de trabajo:
	 * aditivo (cada lectura es una línea nueva) o sobre las líneas de la plantilla.
	 */
	@Override
	public void showHelp() {
		int layout = AppConfig.getAdditiveMode(this) ? R.layout.main_activity_multiline_help
				: R.layout.main_activity_monoline_help;
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		CustomDialogHelp.newInstance(getString(R.string.help_pet), layout).show(ft, DIALOG_HELP);
	}
}
