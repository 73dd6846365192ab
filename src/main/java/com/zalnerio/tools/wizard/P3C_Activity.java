/*
 * Shows the wizard page reached from card C of P2_Activity. It offers two option cards, and both
 * lead to P6C_Activity. Before leaving, each card rewrites the shared AppConfig settings through
 * comonConfig. They differ only in the value passed to AppConfig.setEditarTrasScan: true for the
 * first card, false for the second. Cancel finishes without touching AppConfig. The next button
 * and the back key reopen P2_Activity.
 */
package com.zalnerio.tools.wizard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.util.ArrayList;
import java.util.LinkedList;

public class P3C_Activity extends WizardBaseActivity {
	CardArrayAdapter mAdapter;
	CardListView mListView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p3c_activity);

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

		// Empty list; the cards are added through the adapter.
		LinkedList<Card> cards1 = new LinkedList<Card>();

		// Init an array adapter
		mAdapter = new CardArrayAdapter(P3C_Activity.this, cards1);

		createCards1();
		createCards2();

		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onBackPressed() {
		// Starts P2_Activity again and finishes, since P2 finished itself when this page opened.
		Intent wizard = new Intent(getBaseContext(), P2_Activity.class);
		startActivity(wizard);
		finish();
	}
	
	/**
	 * Writes the shared configuration that both cards need, so it must run before P6C_Activity
	 * starts. The steps are: replace AppConfig.excelCols with a new empty list, let
	 * WizardTools.createMode3C fill in the mode, set start and end row both to "2", turn additive
	 * mode on and edit-only-if-new off, and build the columns. The generation call comes last,
	 * after every setting above has been written.
	 */
	private void comonConfig()
	{
		// Replaces the static list rather than clearing it, so any columns left from an earlier
		// setup are dropped before the mode is applied.
		AppConfig.excelCols = new ArrayList<>();
		WizardTools.createMode3C(this);
		// Start and end are the same row, "2", so the range covers exactly one row.
		AppConfig.setFilaInicio(this,"2");//Fila 2
		AppConfig.setFilaFin(this,"2");//Fila 2
		AppConfig.setAdditiveMode(this,true);
		AppConfig.setEditOnlyIfNew(this,false);
		AppConfig.createExcelCols(this);
		//Creamos (generamos) la configuracion
		AppConfig.createExcelsFromWizard(this);	
	}

	private void createCards1() {

		MyCard card = new MyCard(P3C_Activity.this);
		card.titulo = getString(R.string.wzd_p3c_tit_a);
		card.texto = getString(R.string.wzd_p3c_des_a);
		// The icons reuse the P3A drawables; only the strings are specific to this page.
		card.imagen = R.drawable.wzd_p3a_a;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				// Runs before setEditarTrasScan, so the flag is written on top of the freshly
				// generated configuration.
				comonConfig();
				// The first card sets this flag to true. Otherwise it matches the second card.
				AppConfig.setEditarTrasScan(view.getContext(), true);
				Intent wizard = new Intent(getBaseContext(), P6C_Activity.class);
				startActivity(wizard);
				finish();

			}
		});

		mAdapter.add(card);
	}

	private void createCards2() {

		MyCard card = new MyCard(P3C_Activity.this);
		card.titulo = getString(R.string.wzd_p3c_tit_b);
		card.texto = getString(R.string.wzd_p3c_des_b);
		card.imagen = R.drawable.wzd_p3a_b;
		card.setOnClickListener(new Card.OnCardClickListener() {
			@Override
			public void onClick(Card card, View view) {
				comonConfig();
				// False here is the only difference from the first card's path into P6C_Activity.
				AppConfig.setEditarTrasScan(view.getContext(), false);
				Intent wizard = new Intent(getBaseContext(), P6C_Activity.class);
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
		 * The library binds the card through this method. Any of the three views missing from the
		 * layout is skipped.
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
		// Icon and title come from card C on P2_Activity.
		return R.drawable.wzd_c;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.wzd_p2_tit_c;
	}

}
