/*
 * Builds an anchored popup menu from the CardPopupMenuItem entries added beforehand with
 * addActionItem. Each call to show rebuilds the whole view tree. It makes one row per item in
 * insertion order, puts the rows in a scroll view running the menu's direction, and shows that in
 * a focusable PopupWindow below the anchor. A tap on a row first closes the window, then reports
 * the row's index and the item's action id to the listener, if one is set. The only window
 * reference is kept in the window field, which dismiss clears.
 */
package com.zalnerio.tools.CardPopupMenu;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Menú emergente anclado a una card (o a un botón): muestra sus opciones
 * (icono + texto) en una lista vertical (orientation 1) u horizontal (0).
 * Al pulsar una opción se cierra y avisa al listener con la posición en la
 * que se añadió la opción y su id de acción.
 */
public class CardPopupMenu {

	/**
	 * These map to LinearLayout orientations in show; any value other than HORIZONTAL is laid out
	 * vertically.
	 */
	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	public interface OnActionItemClickListener {
		void onItemClick(CardPopupMenu source, int pos, int actionId);
	}

	private Context context;
	private int orientation;
	private List<CardPopupMenuItem> items = new ArrayList<CardPopupMenuItem>();
	private OnActionItemClickListener listener;
	private PopupWindow window;

	public CardPopupMenu(Context context, int orientation) {
		this.context = context;
		this.orientation = orientation;
	}

	public void addActionItem(CardPopupMenuItem item) {
		items.add(item);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		this.listener = listener;
	}

	public void show(View anchor) {
		// Closes a window left open by an earlier show on this menu, so the fresh views built from
		// the current item list are the only ones on screen.
		dismiss();
		// This is 8 dp converted to pixels; for example, at density 2.0 it gives 16 px, with the
		// cast dropping any fraction.
		int pad = (int) (8 * context.getResources().getDisplayMetrics().density);

		LinearLayout list = new LinearLayout(context);
		list.setOrientation(orientation == HORIZONTAL ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
		for (int i = 0; i < items.size(); i++) {
			// Copied to final locals so each click listener captures its own row's index and item.
			final int pos = i;
			final CardPopupMenuItem item = items.get(i);

			LinearLayout row = new LinearLayout(context);
			// Rows run across the list: the icon sits above the title in a horizontal menu and
			// beside it in a vertical one.
			row.setOrientation(orientation == HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
			row.setGravity(Gravity.CENTER_VERTICAL);
			row.setPadding(pad, pad, pad, pad);
			// An item with a null icon gets a text-only row.
			if (item.getIcon() != null) {
				ImageView icon = new ImageView(context);
				icon.setImageDrawable(item.getIcon());
				row.addView(icon);
			}
			TextView title = new TextView(context);
			title.setText(item.getTitle());
			title.setTextColor(Color.BLACK);
			title.setPadding(pad, 0, pad, 0);
			row.addView(title);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The window is closed and window set to null before the listener runs.
					dismiss();
					if (listener != null)
						listener.onItemClick(CardPopupMenu.this, pos, item.getActionId());
				}
			});
			list.addView(row);
		}

		// Both scroll views extend FrameLayout, so either one fits this variable.
		FrameLayout scroll = (orientation == HORIZONTAL) ? new HorizontalScrollView(context) : new ScrollView(context);
		scroll.addView(list);

		// The final true makes the popup focusable, so it receives key events such as back.
		window = new PopupWindow(scroll, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// con fondo, un toque fuera del menú lo cierra
		window.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		window.setOutsideTouchable(true);
		window.showAsDropDown(anchor);
	}

	/**
	 * Does nothing harmful with no window or an already hidden one, and always leaves window null
	 * so the next show creates a new one.
	 */
	public void dismiss() {
		if (window != null && window.isShowing()) window.dismiss();
		window = null;
	}
}
