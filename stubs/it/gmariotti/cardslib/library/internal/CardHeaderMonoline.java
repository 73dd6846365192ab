// Stand-in for the cardslib-style CardHeaderMonoline: a CardHeader whose title stays on one line.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CardHeaderMonoline extends CardHeader {

	public CardHeaderMonoline(Context context) {
		super(context, 0);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		super.setupInnerViewElements(parent, view);
		if (view instanceof TextView) {
			((TextView) view).setSingleLine(true);
			((TextView) view).setEllipsize(TextUtils.TruncateAt.END);
		}
	}
}
