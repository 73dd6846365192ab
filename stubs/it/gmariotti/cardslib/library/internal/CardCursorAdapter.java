// Stand-in for cardslib's CardCursorAdapter: a CursorAdapter whose rows are the cards that the
// subclass builds from the cursor (getCardFromCursor); getItem gives the card of a row.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import it.gmariotti.cardslib.library.view.CardView;

public abstract class CardCursorAdapter extends CursorAdapter {

	public CardCursorAdapter(Context context) {
		super(context, null, 0);
	}

	protected abstract Card getCardFromCursor(Cursor cursor);

	public Context getContext() {
		return mContext;
	}

	@Override
	public Card getItem(int position) {
		Cursor cursor = (Cursor) super.getItem(position);
		return (cursor == null) ? null : getCardFromCursor(cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return new CardView(parent.getContext());
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((CardView) view).setCard(getCardFromCursor(cursor));
	}
}
