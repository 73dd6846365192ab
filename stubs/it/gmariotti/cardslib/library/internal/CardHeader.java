// Stand-in for cardslib's CardHeader: the title row of a card, from an own inner layout or a plain
// title, with an optional "other" button (e.g. the overflow menu) at its end.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CardHeader {

	public interface OnClickCardHeaderOtherButtonListener {
		void onButtonItemClick(Card card, View view);
	}

	protected Context mContext;
	protected int mInnerLayout;
	protected String mTitle;
	protected boolean mOtherButtonVisible;
	protected int mOtherButtonDrawable;
	protected OnClickCardHeaderOtherButtonListener mOtherButtonClickListener;

	public CardHeader(Context context, int innerLayout) {
		mContext = context;
		mInnerLayout = innerLayout;
	}

	/**
	 * Builds the inner view of the header: the inner layout, or a TextView for the title when
	 * there is none.
	 */
	public View getInnerView(Context context, ViewGroup parent) {
		if (mInnerLayout == 0) return new TextView(context);
		return LayoutInflater.from(context).inflate(mInnerLayout, parent, false);
	}

	/**
	 * Puts the title in the plain title view; a header with its own layout fills it itself.
	 */
	public void setupInnerViewElements(ViewGroup parent, View view) {
		if (view instanceof TextView && mTitle != null) {
			((TextView) view).setText(mTitle);
		}
	}

	public Context getContext() {
		return mContext;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public boolean isOtherButtonVisible() {
		return mOtherButtonVisible;
	}

	public void setOtherButtonVisible(boolean visible) {
		mOtherButtonVisible = visible;
	}

	public int getOtherButtonDrawable() {
		return mOtherButtonDrawable;
	}

	public void setOtherButtonDrawable(int drawable) {
		mOtherButtonDrawable = drawable;
	}

	public OnClickCardHeaderOtherButtonListener getOtherButtonClickListener() {
		return mOtherButtonClickListener;
	}

	public void setOtherButtonClickListener(OnClickCardHeaderOtherButtonListener listener) {
		mOtherButtonClickListener = listener;
	}
}
