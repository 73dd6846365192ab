/*
 * Shows the wizard page reached from card B of P2_Activity. It lists three option cards. Each card
 * opens P5_Activity with a "p5_from" extra of "3B_A", "3B_B" or "3B_C", then finishes this page.
 * Cards are added to the adapter in that order before the adapter is attached to the list. Cancel
 * only finishes. The next button and the back key both start P2_Activity again and finish.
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

public class P3B_Activity extends WizardBaseActivity {
	CardArrayAdapter mAdapter;
	CardListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p3b_activity);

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

		// Backing list for the adapter, empty until the three createCards calls run.
		LinkedList<Card> cards1 = new LinkedList<Card>();

		// Init an array adapter
		mAdapter = new CardArrayAdapter(P3B_Activity.this, cards1);

		// The order of these calls sets the order of the cards on screen, which is A, B and then
		// C.
		createCards1();
		createCards2();
		createCards3();

		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		// Goes back one level explicitly, since P2 finished itself when this page was opened.
		Intent wizard = new Intent(getBaseContext(), P2_Activity.class);
		startActivity(wizard);
		finish();
	}

	private void createCards1() {

		MyCard card = new MyCard(P3B_Activity.this);
		card.titulo = getString(R.string.wzd_p3b_tit_a);
		card.texto = getString(R.string.wzd_p3b_des_a);
		card.imagen = R.drawable.wzd_p3b_a;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P5_Activity.class);
				// Each card sends the same class a different "p5_from" tag. This tag is the only
				// value that records which option was picked.
				wizard.putExtra("p5_from", "3B_A");
				startActivity(wizard);
				finish();

			}
		});

		mAdapter.add(card);
	}

	private void createCards2() {
		MyCard card = new MyCard(P3B_Activity.this);
		card.titulo = getString(R.string.wzd_p3b_tit_b);
		card.texto = getString(R.string.wzd_p3b_des_b);
		card.imagen = R.drawable.wzd_p3b_b;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P5_Activity.class);
				wizard.putExtra("p5_from", "3B_B");
				startActivity(wizard);
				finish();

			}
		});
		mAdapter.add(card);
	}

	private void createCards3() {
		MyCard card = new MyCard(P3B_Activity.this);
		card.titulo = getString(R.string.wzd_p3b_tit_c);
		card.texto = getString(R.string.wzd_p3b_des_c);
		card.imagen = R.drawable.wzd_p3b_c;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P5_Activity.class);
				// Third tag, "3B_C". The other two cards follow the same pattern with their own
				// letter.
				wizard.putExtra("p5_from", "3B_C");
				startActivity(wizard);
				finish();

			}
		});
		mAdapter.add(card);
	}

	/**
	 * Same display card as on the other wizard pages: the fields are set by the createCards
	 * methods and read when the card view is bound.
	 */
	public class MyCard extends Card {

		public String titulo;
		public String texto;
		public int imagen;

		public MyCard(Context context) {
			super(context, R.layout.card_wizard_option_inner_layout);
		}

		@Override
		public void setupInnerViewElements(ViewGroup parent, View view) {

			TextView tvTitle = (TextView) parent
					.findViewById(R.id.main_inner_title);
			TextView tvSecTitle = (TextView) parent
					.findViewById(R.id.main_inner_subtitle);
			ImageView imagen = (ImageView) parent
					.findViewById(R.id.main_inner_thumbnail);

			// A null check per view lets the layout omit any of the three ids.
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
		// Icon and title are those of card B on P2_Activity.
		return R.drawable.wzd_b;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.wzd_p2_tit_b;
	}

}
