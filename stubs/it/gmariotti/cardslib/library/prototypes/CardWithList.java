// Stand-in for cardslib's CardWithList: a card whose inner view is a LinearListView of child rows.
// The subclass gives the header, the children, the row layout and fills each row (setupChildView);
// a tap on a row goes to that child's OnItemClickListener with the row position.
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

/**
 * In this stub, the inner view is a bare LinearListView made in code, with no empty view or
 * progress bar, while cardslib's CardWithList inflates its own inner layout that holds the list. A
 * tap on a row goes only to that child's own listener.
 */
public abstract class CardWithList extends Card {

	public interface OnItemClickListener {
		void onItemClick(LinearListView parent, View view, int position, ListObject object);
	}

	public interface ListObject {
		OnItemClickListener getOnItemClickListener();
	}

	public static class DefaultListObject implements ListObject {
		protected Card mParentCard;
		protected OnItemClickListener mOnItemClickListener;

		public DefaultListObject(Card parentCard) {
			mParentCard = parentCard;
		}

		@Override
		public OnItemClickListener getOnItemClickListener() {
			return mOnItemClickListener;
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			mOnItemClickListener = listener;
		}
	}

	protected List<ListObject> mChildren = new ArrayList<ListObject>();
	protected LinearListView mListView;

	private final BaseAdapter mLinearListAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			return mChildren.size();
		}

		@Override
		public Object getItem(int position) {
			return mChildren.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(parent.getContext()).inflate(getChildLayoutId(), parent, false);
			final ListObject object = mChildren.get(position);
			View row = setupChildView(position, object, convertView, parent);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (object.getOnItemClickListener() != null)
						object.getOnItemClickListener().onItemClick((LinearListView) parent, v, position, object);
				}
			});
			return row;
		}
	};

	public CardWithList(Context context) {
		super(context, 0);
	}

	public void init() {
		CardHeader header = initCardHeader();
		if (header != null) addCardHeader(header);
		initCard();
		List<ListObject> children = initChildren();
		if (children != null) mChildren = children;
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract int getChildLayoutId();

	public abstract View setupChildView(int childPosition, ListObject object, View convertView, ViewGroup parent);

	@Override
	public View getInnerView(Context context, ViewGroup parent) {
		return new LinearListView(context);
	}

	@Override
	public void setupInnerViewElements(ViewGroup parent, View view) {
		mListView = (LinearListView) view;
		mListView.setAdapter(mLinearListAdapter);
	}

	public void unregisterDataSetObserver() {
		if (mListView != null) mListView.unregisterDataSetObserver();
	}
}
