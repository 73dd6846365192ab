/*
 * Shows a banner declared in the layout and loads it with a default AdRequest. It grants a one-day
 * licence when the user stays away for more than 11 seconds after opening the ad or the store
 * page, or by a random draw weighted by the stored count of closed ads. tiempoInicio carries the
 * departure time from the ad listener or the button handler to onAdClosed and onResume, and
 * buybutton tells the two kinds of departure apart. Every grant goes through concederLicenciaHoy,
 * which records the licence, returns result 1 and finishes. Any load failure only shows a
 * no-internet dialog and leaves the screen open.
 */
package com.zalnerio.tools.market;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.zalnerio.tools.customviews.LabeledImageButton;
import com.zalnerio.tools.dialogs.DialogsTools;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.xscanpet.R;

import java.util.Calendar;

public class MarketBuyTodayLicenceActivity_AdMob_layoutadview extends Activity {

	private LabeledImageButton b;
	private Button bt;

	/**
	 * Delay before the purchase button appears: 150 s, posted as 150000 ms.
	 */
	private final int SECONDS_TO_WAIT_SECONDARY_AD = 150;
	/**
	 * Millis when the user left through the ad or the store button; 0 means nothing is pending,
	 * and each onResume resets it.
	 */
	private long tiempoInicio = 0;
	private boolean buybutton = false;

	/**
	 * Bound from the layout in onCreate; the lifecycle methods below dereference it, so onCreate
	 * must have found R.id.ad_view.
	 */
	private AdView adView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_buytodaylicence_activity_layoutadview);

		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.white));

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		LinearLayout lay = (LinearLayout) findViewById(R.id.adlayout_buytodaylicense_activity);

		// Añadimos la vista
		adView = (AdView) findViewById(R.id.ad_view);
		// Solicitamos un ad
		AdRequest adRequest = new AdRequest.Builder().build();
		// The request is sent before the listener is attached, and the listener handles every
		// callback from here on.
		adView.loadAd(adRequest);
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {

			}
			@Override
			public void onAdOpened() {

			}
			@Override
			public void onAdLeftApplication() {
				tiempoInicio = Calendar.getInstance().getTimeInMillis();
			}
			// Every error code, including no fill, ends up in this dialog; the screen stays open
			// with its button and text.
			@Override
			public void onAdFailedToLoad(int errorCode) {

				// code for NO RESPONSE from ad server
				String texto = getResources().getString(
						R.string.buylicence_nointernet_des);
				String titulo = getResources().getString(
						R.string.buylicence_nointernet_title);
				String okButton = getResources().getString(
						R.string.buylicence_nointernet_ok);

				try {
					DialogsTools.createOKDialog(titulo, texto, okButton,
							MarketBuyTodayLicenceActivity_AdMob_layoutadview.this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			@Override
			public void onAdClosed() {

				// Whole seconds since leaving through the ad; integer division turns 11.9 s into
				// 11, which still counts as too short. The tick counter rises on every close,
				// granted or not.
				long tiempo = (Calendar.getInstance().getTimeInMillis() - tiempoInicio) / 1000;
				AdsLicences.incAdsTicks(MarketBuyTodayLicenceActivity_AdMob_layoutadview.this);

				// Si en menos de 11 segundos
				if (tiempo <= 11) {
					String texto = getResources().getString(
							R.string.buylicence_nolicence_des);
					String titulo = getResources().getString(
							R.string.buylicence_nolicence_title);
					String okButton = getResources().getString(
							R.string.buylicence_nointernet_ok);
					DialogsTools.createOKDialog(titulo, texto, okButton,
							MarketBuyTodayLicenceActivity_AdMob_layoutadview.this);
				} else {
					// Click just in time
					concederLicenciaHoy();
				}
			}
		});

		// Creamos el botón para desbloquear
		bt = new Button(this);
		bt.setText(R.string.pref_des_zalnerio_buy);
		bt.setVisibility(View.GONE);

		// Reveals the hidden button once the 150 s delay, queued on the button's UI thread, has
		// passed.
		Runnable cmd = new Runnable() {
			@Override
			public void run() {
				bt.setVisibility(View.VISIBLE);
			}
		};
		// Espera antes de que se haga visible el botón
		bt.postDelayed(cmd, SECONDS_TO_WAIT_SECONDARY_AD * 1000);

		// Listener del boton
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Records the departure and flags it as a store visit so that onResume measures
				// the time spent on the store page.
				tiempoInicio = Calendar.getInstance().getTimeInMillis();
				buybutton = true;
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.zalnerio.xscanpet"));
				startActivity(intent);
			}
		});

		// Ponemos el botón
		bt.setLayoutParams(params);
		lay.addView(bt);

		// Ponemos el texto
		TextView tv = new TextView(this);
		tv.setText(" ");
		tv.setLayoutParams(params);
		lay.addView(tv);

		TextView tv4 = new TextView(this);
		tv4.setText(R.string.buylicence_des4);
		tv4.setLayoutParams(params);
		tv4.setGravity(Gravity.CENTER);
		lay.addView(tv4);

		TextView tv2 = new TextView(this);
		tv2.setText(" ");
		tv2.setLayoutParams(params);
		lay.addView(tv2);

		TextView tv3 = new TextView(this);
		tv3.setText(R.string.buylicence_des5);
		params.gravity = Gravity.CENTER;
		tv3.setLayoutParams(params);
		tv3.setGravity(Gravity.CENTER);
		lay.addView(tv3);

		TextView tv5 = new TextView(this);
		tv5.setText(" ");
		tv5.setLayoutParams(params);
		lay.addView(tv5);

		// If today's licence already exists, the screen closes with result 1. Otherwise ticks 5-6,
		// 7-10 and 11-13 give a 55%, 60% or 70% chance of a free day. From 14 ticks the
		// end-of-life screen opens once ticks reach maxAdsTicks+2, and below that threshold the
		// chance is 75%. Up to 4 ticks, no draw is made.
		if (AdsLicences.isTodayLicenceGranted(this)) {
			concederLicenciaHoy();
		} else {
			int ticks = AdsLicences.getAdsTicks(this);
			if (ticks > 4) {
				if (ticks < 7) {
					if (freeToday(55))
						secondaryAds();
				} else if (ticks >= 7 && ticks < 11) {
					// Liberamos hoy el título y cerramos la app
					if (freeToday(60))
						secondaryAds();
				} else if (ticks >= 11 && ticks < 14) {
					// Liberamos hoy el título y cerramos la app
					if (freeToday(70))
						secondaryAds();
				} else if (ticks >= 14) {
					// Liberamos hoy el título y cerramos la app
					if (ticks >= AdsLicences.maxAdsTicks(this)+2) {
						
						//Planteamos la muerte del software!
						Ads.ShowEndOfLiveActivity(this);
						
						finish();						
					} else if (freeToday(75)) {
						concederLicenciaHoy();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		adView.pause();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Llamamos al destroy del adview para liberar recursos
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		// Verificamos si pulsó el botón para actualizar a la versión de pago,
		// verificando que desde la ida al mercado hayan pasado mas de 11 segundos,
		// que es el tiempo mínimo para que se haya visto el anuncio con éxito
		if (tiempoInicio > 0 && buybutton) {
			// Example: returning 5 s after the tap gives 5, so the no-licence dialog shows;
			// returning after 30 s gives 30, which is over 11, so the licence is granted.
			long tiempo = (Calendar.getInstance().getTimeInMillis() - tiempoInicio) / 1000;

			// Si en menos de 11 segundos
			if (tiempo <= 11) {
				String texto = getResources().getString(
						R.string.buylicence_nolicence_des);
				String titulo = getResources().getString(
						R.string.buylicence_nolicence_title);
				String okButton = getResources().getString(
						R.string.buylicence_nointernet_ok);
				DialogsTools.createOKDialog(titulo, texto, okButton, this);
			} else {
				// Click just in time
				concederLicenciaHoy();
			}
		}
		// Cleared on every resume so the check fires at most once per store trip.
		tiempoInicio = 0;
		buybutton = false;
	}

	private void secondaryAds() {
		concederLicenciaHoy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both branches finish this screen; a child result of 1 is forwarded as this activity's
		// result.
		if (resultCode == 1) {
			setResult(1);
			finish();
		} else {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Saves today's licence, shows the styled success toast, sets result 1 and finishes.
	 */
	private void concederLicenciaHoy() {
		AdsLicences.GrantTodayLicence(this);
		ToastOk(R.string.buylicence_gotlicence_title);
		setResult(1);
		finish();
	}

	/**
	 * True with probability x/100: Math.random()*100 truncated gives 0..99, and values below 100-x
	 * give false. With x=70, 0..29 fail and 30..99 pass.
	 */
	private boolean freeToday(int x) {
		boolean freetoday = true;
		try {
			Double adsoblige = (Math.random() * 100);
			int rand = adsoblige.intValue();
			if (rand < (100 - x))
				freetoday = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return freetoday;
	}

	private void ToastError(int resource) {
		ToastTools.showErrorToastShort(this, getResources().getString(resource));
	}

	private void ToastOk(int resource) {
		int iconresource = R.drawable.ic_action_accept;
		ToastTools.showStyledToast(this,
				getResources().getString(resource),
				Toast.LENGTH_LONG, iconresource, 1, true);
	}

}
