// Stand-in for cardslib's CardDragDropArrayAdapter: a CardArrayAdapter whose cards can change
// places; CardListDragDropView calls swapItems while a card is dragged over another.
package it.gmariotti.cardslib.library.extra.dragdroplist.internal;

import android.content.Context;

import java.util.Collections;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;

public class CardDragDropArrayAdapter extends CardArrayAdapter {

	protected List<Card> mCards;

	public CardDragDropArrayAdapter(Context context, List<Card> cards) {
		super(context, cards);
		mCards = cards;
	}

	public void swapItems(int positionOne, int positionTwo) {
		Collections.swap(mCards, positionOne, positionTwo);
		notifyDataSetChanged();
	}
}
