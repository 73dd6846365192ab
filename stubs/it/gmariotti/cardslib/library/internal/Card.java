// Stand-in for cardslib's Card (it.gmariotti.cardslib): a card with an inner layout, an optional
// header and thumbnail, an id and click / long-click listeners. view.CardView draws it.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class Card {

	public interface OnCardClickListener {
		void onClick(Card card, View view);
	}

	public interface OnLongCardClickListener {
		boolean onLongClick(Card card, View view);
	}

	protected Context mContext;
	protected int mInnerLayout;
	protected String mId;
	protected CardHeader mCardHeader;
	protected CardThumbnail mCardThumbnail;
	protected boolean mSwipeable;
	private OnCardClickListener mOnClickListener;
	private OnLongCardClickListener mOnLongClickListener;

	public Card(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	/**
	 * Builds the inner view of the card inside parent (not attached yet).
	 */
	public View getInnerView(Context context, ViewGroup parent) {
		if (mInnerLayout == 0) return null;
		return LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
	}

	/**
	 * Called each time the card is drawn, with the frame holding the inner view and the inner view.
	 */
	public void setupInnerViewElements(ViewGroup parent, View view) {
	}

	public Context getContext() {
		return mContext;
	}

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public void addCardHeader(CardHeader header) {
		mCardHeader = header;
	}

	public CardHeader getCardHeader() {
		return mCardHeader;
	}

	public void addCardThumbnail(CardThumbnail thumbnail) {
		mCardThumbnail = thumbnail;
	}

	public CardThumbnail getCardThumbnail() {
		return mCardThumbnail;
	}

	/** The lists here have no swipe-to-dismiss; the flag is only kept. */
	public void setSwipeable(boolean swipeable) {
		mSwipeable = swipeable;
	}

	public void setOnClickListener(OnCardClickListener listener) {
		mOnClickListener = listener;
	}

	public OnCardClickListener getOnClickListener() {
		return mOnClickListener;
	}

	public void setOnLongClickListener(OnLongCardClickListener listener) {
		mOnLongClickListener = listener;
	}

	public OnLongCardClickListener getOnLongClickListener() {
		return mOnLongClickListener;
	}
}
