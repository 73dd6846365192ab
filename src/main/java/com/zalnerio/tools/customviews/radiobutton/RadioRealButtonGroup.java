package com.zalnerio.tools.customviews.radiobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

/**
 * Fila de {@link RadioRealButton} de la que sólo uno está seleccionado (pestañas).
 * Al pulsar uno se selecciona y se avisa al listener con su posición.
 */
public class RadioRealButtonGroup extends LinearLayout {

	public interface OnClickedButtonListener {
		void onClickedButton(RadioRealButton button, int position);
	}

	private OnClickedButtonListener mListener;

	private final View.OnClickListener mButtonClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Position is the index among all children, so non-button views in the row shift the
			// numbers.
			int position = indexOfChild(v);
			// Selection is updated before the listener runs, so the listener already sees the new
			// state.
			setPosition(position, true);
			if (mListener != null) {
				mListener.onClickedButton((RadioRealButton) v, position);
			}
		}
	};

	public RadioRealButtonGroup(Context context) {
		super(context);
	}

	public RadioRealButtonGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		// Covers children inflated from XML too. The group's click handler replaces any listener
		// the button had.
		super.addView(child, index, params);
		if (child instanceof RadioRealButton) {
			child.setOnClickListener(mButtonClick);
		}
	}

	public void setOnClickedButtonListener(OnClickedButtonListener listener) {
		mListener = listener;
	}

	/**
	 * Marca como seleccionado el botón de la posición indicada, sin avisar al listener.
	 * @param animate sin efecto: el cambio es inmediato
	 */
	public void setPosition(int position, boolean animate) {
		// A position out of range leaves every child unselected.
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setSelected(i == position);
		}
	}
}
