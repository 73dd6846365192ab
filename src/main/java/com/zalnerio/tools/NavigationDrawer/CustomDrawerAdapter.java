/*
 * Fills each row of the layout given at construction with a DrawerItem's text and icon. A recycled
 * convertView is reused rather than inflated again.
 */
package com.zalnerio.tools.NavigationDrawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnerio.xscanpet.R;

import java.util.List;

/**
 * Adapter de las filas del Navigation Drawer (layout de fila navdrawer_menu_item).
 */
public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	private final int layoutResID;

	public CustomDrawerAdapter(Context context, int layoutResourceID, List<DrawerItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.layoutResID = layoutResourceID;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// attachToRoot is false so that the list view, not the inflater, adds the row to parent.
		if (view == null)
			view = LayoutInflater.from(getContext()).inflate(layoutResID, parent, false);

		// The row layout must contain a TextView drawer_itemName and an ImageView drawer_icon.
		DrawerItem item = getItem(position);
		((TextView) view.findViewById(R.id.drawer_itemName)).setText(item.getItemName());
		((ImageView) view.findViewById(R.id.drawer_icon)).setImageResource(item.getImgResID());
		return view;
	}
}
