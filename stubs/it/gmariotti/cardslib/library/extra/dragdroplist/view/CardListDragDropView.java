// Stand-in for cardslib's CardListDragDropView: a CardListView whose cards are reordered by hand.
// Hold a card for the long-press time, then move the finger: each row the finger passes over
// changes place with the dragged card through the adapter's swapItems.
package it.gmariotti.cardslib.library.extra.dragdroplist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import it.gmariotti.cardslib.library.extra.dragdroplist.internal.CardDragDropArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

public class CardListDragDropView extends CardListView {

	protected CardDragDropArrayAdapter mDragDropAdapter;
	private int mDragPosition = INVALID_POSITION;
	private boolean mDragging;

	public CardListDragDropView(Context context) {
		super(context);
	}

	public CardListDragDropView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CardListDragDropView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setAdapter(CardDragDropArrayAdapter adapter) {
		mDragDropAdapter = adapter;
		super.setAdapter(adapter);
	}

	/** A move after the finger has been held down for the long-press time starts a drag. */
	private boolean startsDrag(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDragging = false;
			mDragPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && !mDragging
				&& mDragPosition != INVALID_POSITION && mDragDropAdapter != null
				&& ev.getEventTime() - ev.getDownTime() >= ViewConfiguration.getLongPressTimeout()) {
			mDragging = true;
			// the list's own press / scroll tracking ends here
			MotionEvent cancel = MotionEvent.obtain(ev);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			super.onTouchEvent(cancel);
			cancel.recycle();
		}
		return mDragging;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (startsDrag(ev)) return true;
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!startsDrag(ev)) return super.onTouchEvent(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				// step by step, so passing over several rows moves the card past each of them
				while (mDragPosition < position) {
					mDragDropAdapter.swapItems(mDragPosition, mDragPosition + 1);
					mDragPosition++;
				}
				while (mDragPosition > position) {
					mDragDropAdapter.swapItems(mDragPosition, mDragPosition - 1);
					mDragPosition--;
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDragging = false;
			mDragPosition = INVALID_POSITION;
			break;
		}
		return true;
	}
}
