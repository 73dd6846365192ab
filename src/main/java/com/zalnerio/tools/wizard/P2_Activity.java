/*
 * Builds the wizard's second page as a scrolling list of seven option cards. Each card opens a
 * different third-level wizard page and then finishes this one. Cards are created in a fixed order
 * and added to one CardArrayAdapter, and only then is the adapter attached to the CardListView.
 * Cancel closes the page. The next button and the back key both reopen P1_Activity. MyCard is a
 * Card subclass whose public fields are copied into the shared inner layout when the card is
 * drawn.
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

public class P2_Activity extends WizardBaseActivity {
	/**
	 * Starts empty and is filled by the createCardsN methods before onCreate attaches it to
	 * mListView.
	 */
	CardArrayAdapter mAdapter;
	CardListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.wizard_p2_activity);

		// Paints the whole window behind the card list, not only the content layout.
		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.gray_background));

		FloatingActionButton btCancel = (FloatingActionButton) this
				.findViewById(R.id.cancel_button);
		// Cancel only finishes this page without starting another, so the user leaves the wizard
		// at this step.
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		FloatingActionButton btNext = (FloatingActionButton) this
				.findViewById(R.id.next_button);
		// Routes through onBackPressed, so this button also opens P1_Activity rather than a page
		// further on.
		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Locate ListView
		mListView = (CardListView) findViewById(R.id.lista_items);

		// The list given to the adapter starts empty; every card reaches it through mAdapter.add.
		LinkedList<Card> cards1 = new LinkedList<Card>();

		// Init an array adapter
		mAdapter = new CardArrayAdapter(P2_Activity.this, cards1);

		// The call order is the on-screen order: A, B, C, H, E, F, G. The fourth card uses the "h"
		// strings and opens P3H_Activity, not P3D.
		createCards1();
		createCards2();
		createCards3();
		createCards4();
		createCards5();
		createCards6();
		createCards7();

		// Attached only after all seven adds, so the list is already complete on first layout.
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		// Starts P1_Activity explicitly and finishes this page, instead of relying on the back
		// stack.
		Intent wizard = new Intent(getBaseContext(), P1_Activity.class);
		startActivity(wizard);
		finish();
	}

	private void createCards1() {

		MyCard card = new MyCard(P2_Activity.this);
		card.titulo = getString(R.string.wzd_p2_tit_a);
		card.texto = getString(R.string.wzd_p2_des_a);
		card.imagen = R.drawable.wzd_a;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				// Every card click starts its target and then finishes P2. The P3 pages shown here
				// rebuild P2 from scratch in their own onBackPressed.
				Intent wizard = new Intent(getBaseContext(), P3A_Activity.class);
				startActivity(wizard);
				finish();

			}
		});

		mAdapter.add(card);
	}

	private void createCards2() {

		MyCard card = new MyCard(P2_Activity.this);
		card.titulo = getString(R.string.wzd_p2_tit_b);
		card.texto = getString(R.string.wzd_p2_des_b);
		card.imagen = R.drawable.wzd_b;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P3B_Activity.class);
				startActivity(wizard);
				finish();

			}
		});

		mAdapter.add(card);
	}

	private void createCards3() {
		MyCard card = new MyCard(P2_Activity.this);
		card.titulo = getString(R.string.wzd_p2_tit_c);
		card.texto = getString(R.string.wzd_p2_des_c);
		card.imagen = R.drawable.wzd_c;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P3C_Activity.class);
				startActivity(wizard);
				finish();

			}
		});

		mAdapter.add(card);
	}

	private void createCards4() {

		MyCard card = new MyCard(P2_Activity.this);
		card.titulo = getString(R.string.wzd_p2_tit_h);
		card.texto = getString(R.string.wzd_p2_des_h);
		card.imagen = R.drawable.wzd_h;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P3H_Activity.class);
				startActivity(wizard);
				finish();

			}
		});
		mAdapter.add(card);
	}

	private void createCards5() {

		MyCard card = new MyCard(P2_Activity.this);
		card.titulo = getString(R.string.wzd_p2_tit_e);
		card.texto = getString(R.string.wzd_p2_des_e);
		card.imagen = R.drawable.wzd_e;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P3E_Activity.class);
				startActivity(wizard);
				finish();

			}
		});
		mAdapter.add(card);
	}

	private void createCards6() {
		MyCard card = new MyCard(P2_Activity.this);
		card.titulo = getString(R.string.wzd_p2_tit_f);
		card.texto = getString(R.string.wzd_p2_des_f);
		card.imagen = R.drawable.wzd_f;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P3F_Activity.class);
				startActivity(wizard);
				finish();

			}
		});
		mAdapter.add(card);
	}

	private void createCards7() {
		MyCard card = new MyCard(P2_Activity.this);
		card.titulo = getString(R.string.wzd_p2_tit_g);
		card.texto = getString(R.string.wzd_p2_des_g);
		card.imagen = R.drawable.wzd_g;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				Intent wizard = new Intent(getBaseContext(), P3G_Activity.class);
				startActivity(wizard);
				finish();

			}
		});
		mAdapter.add(card);
	}

	/**
	 * Holds plain display data. titulo and texto must be set, and imagen must hold a drawable
	 * resource id, before the card is drawn, because setupInnerViewElements reads them then.
	 */
	public class MyCard extends Card {

		public String titulo;
		public String texto;
		public int imagen;

		public MyCard(Context context) {
			// Every MyCard uses the same inner layout, so the view ids looked up below must exist
			// in it.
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

			// Each view is filled only if its id is found in the inflated layout, so a layout
			// without one of them is skipped instead of throwing.
			if (tvTitle != null)
				tvTitle.setText(titulo);

			if (tvSecTitle != null)
				tvSecTitle.setText(texto);

			if (imagen != null)
				imagen.setImageDrawable(getResources().getDrawable(this.imagen));
		}
	}

	/**
	 * Supplies the action bar icon and title resources to WizardBaseActivity. The title here
	 * reuses the P1 title string.
	 */
	@Override
	protected int getActionBarDrawable() {
		return R.drawable.wiz_peq;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.wzd_p1_title;
	}

}
