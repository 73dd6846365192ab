// Stand-in for cardslib's CardThumbnail: a picture from a drawable resource shown at the card's start.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class CardThumbnail {

	protected Context mContext;
	protected int mDrawableResource;

	public CardThumbnail(Context context) {
		mContext = context;
	}

	public int getDrawableResource() {
		return mDrawableResource;
	}

	public void setDrawableResource(int drawableResource) {
		mDrawableResource = drawableResource;
	}
}
