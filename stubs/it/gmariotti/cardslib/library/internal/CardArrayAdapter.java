// Stand-in for cardslib's CardArrayAdapter: an ArrayAdapter of cards, each drawn by a CardView made
// with the list's own context (the Activity), so listeners get views of the Activity.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

import it.gmariotti.cardslib.library.view.CardView;

public class CardArrayAdapter extends ArrayAdapter<Card> {

	public CardArrayAdapter(Context context, List<Card> cards) {
		super(context, 0, cards);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CardView view = (convertView instanceof CardView) ? (CardView) convertView : new CardView(parent.getContext());
		view.setCard(getItem(position));
		return view;
	}
}
