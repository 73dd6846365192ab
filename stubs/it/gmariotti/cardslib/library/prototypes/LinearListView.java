// Stand-in for cardslib's LinearListView: a vertical LinearLayout that shows every row of an
// adapter (no scrolling, no recycling) and redraws when the adapter's data change.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

public class LinearListView extends LinearLayout {

	private ListAdapter mAdapter;
	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillRows();
		}
	};

	public LinearListView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public LinearListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public ListAdapter getAdapter() {
		return mAdapter;
	}

	public void setAdapter(ListAdapter adapter) {
		unregisterDataSetObserver();
		mAdapter = adapter;
		if (mAdapter != null) mAdapter.registerDataSetObserver(mObserver);
		fillRows();
	}

	/** Stops following the adapter's changes; the rows shown stay. */
	public void unregisterDataSetObserver() {
		if (mAdapter != null) {
			try {
				mAdapter.unregisterDataSetObserver(mObserver);
			} catch (IllegalStateException e) {
				// was not registered
			}
		}
	}

	private void fillRows() {
		removeAllViews();
		if (mAdapter == null) return;
		for (int i = 0; i < mAdapter.getCount(); i++) {
			addView(mAdapter.getView(i, null, this));
		}
	}
}
