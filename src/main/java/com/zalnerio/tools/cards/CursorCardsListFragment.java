package com.zalnerio.tools.cards;

import android.view.View;
import android.view.animation.AnimationUtils;

import com.zalnerio.xscanpet.MenuOptionFragment;

/**
 * Base de los fragments que muestran una lista de cards con un indicador de
 * carga en su lugar mientras se trabaja: la subclase dice qué vistas son el
 * contenedor de la lista y el de progreso (setListContainer / setProgressContainer)
 * y las alterna con displayList() y hideList().
 */
public abstract class CursorCardsListFragment extends MenuOptionFragment {

	protected View mListContainer;
	protected View mProgressContainer;

	/**
	 * Implementations assign mListContainer from the inflated root.
	 */
	public abstract void setListContainer(View root);

	/**
	 * Implementations assign mProgressContainer from the inflated root.
	 */
	public abstract void setProgressContainer(View root);

	/**
	 * Llamado por las subclases después de inflar su vista.
	 */
	protected void onCreateView(View root) {
		// Both containers are set right after the parent's onCreateView, before any displayList()
		// or hideList() can act.
		super.onCreateView();
		setListContainer(root);
		setProgressContainer(root);
	}

	/**
	 * Muestra la lista y oculta el progreso.
	 */
	public void displayList() {
		showList(true, false);
	}

	/**
	 * Oculta la lista y muestra el progreso.
	 */
	public void hideList(boolean animate) {
		showList(false, animate);
	}

	private void showList(boolean shown, boolean animate) {
		// Until both containers are set, calls do nothing.
		if (mListContainer == null || mProgressContainer == null) return;
		// Without an Activity there is no context for the animations, so the switch is immediate.
		if (animate && getActivity() != null) {
			mProgressContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
					shown ? android.R.anim.fade_out : android.R.anim.fade_in));
			mListContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(),
					shown ? android.R.anim.fade_in : android.R.anim.fade_out));
		}
		mProgressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
		mListContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
	}
}
