package com.zalnerio.xscanpet;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.market.AdsLicences;

/**
 * Pantalla de inicio (launcher): el Navigation Drawer con los botones
 * de las opciones del menú en el contenedor.
 */
public class XScanPetMainActivity extends NavigationDrawerBaseActivity {

	// Posición fuera del menú: no selecciona nada (la 0 volvería a lanzar esta Activity)
	private static final int NO_MENU_POSITION = -1;

	// Botones de la pantalla y la posición del menú que abre cada uno
	private static final int[] BUTTONS = { R.id.main_new_pet, R.id.main_cont_pet, R.id.main_cloud_pet,
			R.id.main_fich_pet, R.id.main_wifi, R.id.main_columns, R.id.main_config_pet };
	/**
	 * POSITIONS[i] is the menu position opened by BUTTONS[i], so both arrays must keep the same
	 * length and order. The loop below indexes POSITIONS by the index into BUTTONS.
	 */
	private static final int[] POSITIONS = { 1, 2, 3, 4, 5, 6, 7 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Valores por defecto de los ajustes (fichero de plantilla y de salida, filas...)
		PreferenceManager.setDefaultValues(this, R.xml.basic_preferences, false);

		super.onCreate(savedInstanceState, NO_MENU_POSITION);

		// content_frame comes from the layout set up in super.onCreate, so this lookup must stay
		// after that call.
		FrameLayout contentFrame = (FrameLayout) findViewById(R.id.content_frame);
		View home = LayoutInflater.from(this).inflate(R.layout.main_activity, contentFrame, false);
		contentFrame.addView(home);

		for (int i = 0; i < BUTTONS.length; i++) {
			// The listener captures a final copy of this iteration's position, so each button
			// keeps its own value.
			final int position = POSITIONS[i];
			home.findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SelectMenuItem(position);
				}
			});
		}

		// Item 0 is marked as the home entry even though no menu position was selected.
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
			// Ayuda: FirstTimeActivity con la página del idioma del dispositivo
			showHelp();
			return true;
		case R.id.main_menu_config:
			// Same position as the main_config_pet button in POSITIONS.
			SelectMenuItem(7);
			return true;
		default:
			return false;
		}
	}

	/**
	 * Las opciones con pantalla propia (Cloud, Ficheros, Wi-Fi, Columnas) se abren en
	 * MenuOptionActivity, la Activity que contiene los Option Menus; al cerrarla se vuelve aquí.
	 */
	@Override
	public void SelectMenuItem(int position) {
		// Positions 3 to 6 match main_cloud_pet through main_columns in POSITIONS. If POSITIONS
		// changes, this range has to change with it.
		if (position >= 3 && position <= 6) {
			Intent i = new Intent(this, MenuOptionActivity.class);
			i.putExtra("menu_position", position);
			startActivity(i);
		} else
			super.SelectMenuItem(position);
	}
}
