/*
 * Shows the wizard page reached from card A of P2_Activity. It lists two option cards, each of
 * which opens P5_Activity with a "p5_from" string extra naming this page and the card ("3A_A" or
 * "3A_B") and then finishes. Cancel finishes the page. The next button and the back key both go
 * through onBackPressed, which rebuilds P2_Activity. The action bar reuses card A's icon and title
 * from P2.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.LinkedList;

public class P3A_Activity extends WizardBaseActivity {
	CardArrayAdapter mAdapter;
	CardListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p3a_activity);

		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.gray_background));

		FloatingActionButton btCancel = (FloatingActionButton) this
				.findViewById(R.id.cancel_button);
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FloatingActionButton btNext = (FloatingActionButton) this
				.findViewById(R.id.next_button);
		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Locate ListView
		mListView = (CardListView) findViewById(R.id.lista_items);

		// Empty backing list. The two createCards calls below fill the adapter before it is
		// attached.
		LinkedList<Card> cards1 = new LinkedList<Card>();

		// Init an array adapter
		mAdapter = new CardArrayAdapter(P3A_Activity.this, cards1);

		createCards1();
		createCards2();

		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		// Returns to the card list of the previous level by starting a fresh P2_Activity, then
		// drops this page.
		Intent wizard = new Intent(getBaseContext(), P2_Activity.class);
		startActivity(wizard);
		finish();
	}

	private void createCards1() {

		MyCard card = new MyCard(P3A_Activity.this);
		card.titulo = getString(R.string.wzd_p3a_tit_a);
		card.texto = getString(R.string.wzd_p3a_des_a);
		card.imagen = R.drawable.wzd_p3a_a;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P5_Activity.class);
				// The "p5_from" value is the only thing telling the two cards apart once
				// P5_Activity starts. Both cards launch the same class.
				wizard.putExtra("p5_from", "3A_A");
				startActivity(wizard);
				finish();

			}
		});

		mAdapter.add(card);
	}

	private void createCards2() {

		MyCard card = new MyCard(P3A_Activity.this);
		card.titulo = getString(R.string.wzd_p3a_tit_b);
		card.texto = getString(R.string.wzd_p3a_des_b);
		card.imagen = R.drawable.wzd_p3a_b;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P5_Activity.class);
				// Same target as the first card; only the "3A_B" tag differs.
				wizard.putExtra("p5_from", "3A_B");
				startActivity(wizard);
				finish();

			}
		});
		mAdapter.add(card);
	}

	public class MyCard extends Card {

		public String titulo;
		public String texto;
		public int imagen;

		public MyCard(Context context) {
			super(context, R.layout.card_wizard_option_inner_layout);
		}

		/**
		 * Binds titulo, texto and the drawable id imagen into the inner layout. A view missing
		 * from the layout is left out rather than causing a crash.
		 */
		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {

			TextView tvTitle = (TextView) parent
					.findViewById(R.id.main_inner_title);
			TextView tvSecTitle = (TextView) parent
					.findViewById(R.id.main_inner_subtitle);
			ImageView imagen = (ImageView) parent
					.findViewById(R.id.main_inner_thumbnail);

			if (tvTitle != null)
				tvTitle.setText(titulo);

			if (tvSecTitle != null)
				tvSecTitle.setText(texto);

			if (imagen != null)
				imagen.setImageDrawable(getResources().getDrawable(this.imagen));
		}
	}

	@Override
	protected int getActionBarDrawable() {
		// Matches card A on P2_Activity, whose icon and title string are reused here.
		return R.drawable.wzd_a;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.wzd_p2_tit_a;
	}

}
