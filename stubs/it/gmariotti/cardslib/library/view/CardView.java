// Stand-in for cardslib's CardView: draws one Card, built in code. A header row (header inner view
// and "other" button), then the thumbnail and the card's inner view; clicks and long clicks on the
// card go to the card's listeners with this view.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * This stub builds each card in code, with a fixed 8 dp padding and a white background, while
 * cardslib's CardView inflates its card layout and look from XML resources and styles.
 */
public class CardView extends LinearLayout {

	protected Card mCard;

	public CardView(Context context) {
		super(context);
		setOrientation(VERTICAL);
	}

	public CardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return mCard;
	}

	public void setCard(Card card) {
		mCard = card;
		removeAllViews();
		if (card == null) return;
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		setPadding(pad, pad, pad, pad);
		setBackgroundColor(Color.WHITE);

		final CardHeader header = card.getCardHeader();
		if (header != null) {
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(HORIZONTAL);
			FrameLayout frame = new FrameLayout(getContext());
			View inner = header.getInnerView(getContext(), frame);
			frame.addView(inner);
			row.addView(frame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			header.setupInnerViewElements(frame, inner);
			if (header.isOtherButtonVisible()) {
				ImageButton other = new ImageButton(getContext());
				if (header.getOtherButtonDrawable() != 0) other.setImageResource(header.getOtherButtonDrawable());
				other.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (header.getOtherButtonClickListener() != null)
							header.getOtherButtonClickListener().onButtonItemClick(mCard, v);
					}
				});
				row.addView(other);
			}
			addView(row);
		}

		LinearLayout body = new LinearLayout(getContext());
		body.setOrientation(HORIZONTAL);
		if (card.getCardThumbnail() != null) {
			ImageView thumb = new ImageView(getContext());
			if (card.getCardThumbnail().getDrawableResource() != 0)
				thumb.setImageResource(card.getCardThumbnail().getDrawableResource());
			body.addView(thumb);
		}
		FrameLayout frame = new FrameLayout(getContext());
		body.addView(frame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		addView(body);
		View inner = card.getInnerView(getContext(), frame);
		if (inner != null) {
			frame.addView(inner);
			card.setupInnerViewElements(frame, inner);
		}

		if (card.getOnClickListener() != null) {
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mCard.getOnClickListener() != null) mCard.getOnClickListener().onClick(mCard, v);
				}
			});
		} else {
			setOnClickListener(null);
			setClickable(false);
		}
		if (card.getOnLongClickListener() != null) {
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return mCard.getOnLongClickListener() != null && mCard.getOnLongClickListener().onLongClick(mCard, v);
				}
			});
		} else {
			setOnLongClickListener(null);
			setLongClickable(false);
		}
	}
}
