package com.zalnerio.xscanpet;

import android.os.Bundle;

import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;

/**
 * Activity contenedora de todos los Option Menus,
 * que tienen referencia al Navigation Drawer
 * y que hereda de <code>NavigationDrawerBaseActivity</code>.
 *
 * Ésta clase reenvía las respuestas "onPostExecute" de las AsyncTasks
 * y el botón back al Fragment que ocupa el contenedor.
 */

public class MenuOptionActivity extends
		NavigationDrawerBaseActivity implements
			// asynctasks appDB
			AsyncSaveFileFragmentBase.
					SaveExcelFileCallbacks,
			AsyncFragmentBase.
					AsyncFragmentCallbacks{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both base onCreate overloads run in turn; the second gets the drawer position from the
		// "menu_position" extra, falling back to 0 when the intent has none.
		super.onCreate(savedInstanceState,this.getIntent().
				getIntExtra("menu_position", 0));
	}
	
//		trato el botón back aquí y se lo pregunto al
//	fragment que lo haya iniciado. Pueden pasar varias cosas,
//	lo trato en cada fragment individualmente.
	/**
     * Triggered when back is pressed. The fragment in the content frame
     * decides whether the activity may go back.
     */
	@Override
	public void onBackPressed() {
		try {
			MenuOptionFragment my_view = (MenuOptionFragment )
					this.getFragmentManager()
					.findFragmentById(R.id.content_frame);
			// Back only leaves the activity when the fragment returns true; if the frame is empty
			// or holds another fragment type, the exception is caught and back does nothing.
			if (my_view.onBackPressed()) {
				super.onBackPressed();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public
	void
	onPostExecute(String result, Integer calledAsyncTask, Bundle optionalBundle) {
		// The base class sees the result first, then the fragment in the content frame gets it.
		super.onPostExecute(result, calledAsyncTask, optionalBundle);
		try {
			((AsyncFragmentBase.AsyncFragmentCallbacks) getFragmentManager()
					.findFragmentById(R.id.content_frame))
					.onPostExecute(result, calledAsyncTask, optionalBundle);
		} catch (Exception e) {
			e.printStackTrace();
			// If the current fragment cannot take the callback, the activity is closed rather than
			// left waiting on a result nobody handles.
			this.finish();
		}
	}

	@Override
	public void onPostExecute(String success, boolean thenShowSuccessDisclaimer, Integer msgId) {		
		// Save-file results go only to the fragment in the content frame; it must implement
		// SaveExcelFileCallbacks or the activity finishes.
		try {
			((AsyncSaveFileFragmentBase.SaveExcelFileCallbacks)getFragmentManager()
					.findFragmentById(R.id.content_frame)).onPostExecute(success, thenShowSuccessDisclaimer, msgId);
		} catch (Exception e) {
			e.printStackTrace();
			this.finish();
		}	
	}
}
