package com.zalnerio.xscanpet;

import android.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base de los Fragments que ocupan el content_frame de <code>MenuOptionActivity</code>.
 *
 * MenuOptionActivity le pregunta si puede volver atrás (onBackPressed) y
 * el menú de la action bar ofrece la ayuda (showHelp).
 */
public abstract class MenuOptionFragment extends Fragment {

	/**
	 * Llamado por las subclases después de inflar su vista:
	 * activa el menú de ayuda de la action bar.
	 */
	protected void onCreateView() {
		// Without this, onCreateOptionsMenu is never called for the fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * @return true si la activity puede volver atrás.
	 */
	public boolean onBackPressed() {
		// By default back goes ahead. A subclass returns false to keep the activity where it is.
		return true;
	}

	/**
	 * Muestra la ayuda del fragment. Cada subclase pone la suya.
	 */
	public void showHelp() {
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_help, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_help) {
			showHelp();
			// Returning true consumes the help item.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
