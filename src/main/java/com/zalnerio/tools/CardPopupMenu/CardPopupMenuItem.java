package com.zalnerio.tools.CardPopupMenu;

import android.graphics.drawable.Drawable;

/**
 * Una opción de <code>CardPopupMenu</code>: el id de la acción que se
 * devuelve al listener, el texto y el icono (puede ser null).
 */
public class CardPopupMenuItem {

	private int actionId;
	private String title;
	private Drawable icon;

	/**
	 * actionId need not be unique, because the listener also gets the position. A null icon gives
	 * a title-only row.
	 */
	public CardPopupMenuItem(int actionId, String title, Drawable icon) {
		this.actionId = actionId;
		this.title = title;
		this.icon = icon;
	}

	public int getActionId() {
		return actionId;
	}

	public String getTitle() {
		return title;
	}

	public Drawable getIcon() {
		return icon;
	}
}
