package com.zalnerio.tools.customviews.radiobutton;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Botón de un {@link RadioRealButtonGroup}: una pestaña que se marca como seleccionada.
 */
public class RadioRealButton extends Button {

	/**
	 * No behaviour of its own; the group wires up only children of this type.
	 */
	public RadioRealButton(Context context) {
		super(context);
	}

	public RadioRealButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
