/*
 * Gates a one-day licence behind advertising. The screen shows a banner and a purchase button, and
 * grants today's licence when the user stays away through the ad or the store for more than 11
 * seconds. It can also grant it by a random draw weighted by how many ads were already closed.
 * tiempoInicio carries the departure time from the ad listener or the button to onAdClosed and
 * onResume. Every grant goes through concederLicenciaHoy, which ends the activity with result 1.
 * Invalid-request and no-fill ad errors hand control to
 * MarketBuyTodayLicenceActivity_AdMob_layoutadview instead.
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

public class MarketBuyTodayLicenceActivity_AdMob extends Activity {

	private LabeledImageButton b;
	private Button bt;

	/**
	 * Delay before the purchase button appears; 150 seconds becomes 150000 ms in postDelayed.
	 */
	private final int SECONDS_TO_WAIT_SECONDARY_AD = 150;
	/**
	 * Wall-clock millis when the user left through the ad or the button; 0 means no departure is
	 * pending, and onResume resets it to 0.
	 */
	private long tiempoInicio = 0;
	/**
	 * Set only by the button click, so onResume judges only returns from the store and ignores
	 * returns from the ad.
	 */
	private boolean buybutton = false;

	private AdView adView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.market_buytodaylicence_activity);

		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.white));

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		LinearLayout lay = (LinearLayout) findViewById(R.id.adlayout_buytodaylicense_activity);

		// Añadimos la vista
		adView = Ads.showAds(this, lay);
		// The listener is attached to the view that Ads.showAds returned, so adView must be
		// non-null here and in onPause, onResume and onDestroy.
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
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// Invalid-request and no-fill errors open the layout-based ad screen and finish
				// this one; any other error only shows the no-internet dialog and keeps this
				// screen open.
				if (errorCode == AdRequest.ERROR_CODE_INVALID_REQUEST
						|| errorCode == AdRequest.ERROR_CODE_NO_FILL) {
					// Muestro el layoutview
					Intent aux = new Intent(getBaseContext(),
							MarketBuyTodayLicenceActivity_AdMob_layoutadview.class);
					startActivity(aux);
					finish();
				} else {
					// code for NO RESPONSE from ad server
					String texto = getResources().getString(
							R.string.buylicence_nointernet_des);
					String titulo = getResources().getString(
							R.string.buylicence_nointernet_title);
					String okButton = getResources().getString(
							R.string.buylicence_nointernet_ok);

					try {
						DialogsTools.createOKDialog(titulo, texto,
								okButton,
								MarketBuyTodayLicenceActivity_AdMob.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			@Override
			public void onAdClosed() {

				// Seconds since the user left through the ad, truncated by integer division: 11.9
				// s counts as 11 and shows the no-licence dialog, while 12 s grants. Every closed
				// ad bumps the stored tick count whatever the outcome.
				long tiempo = (Calendar.getInstance().getTimeInMillis() - tiempoInicio) / 1000;
				AdsLicences.incAdsTicks(MarketBuyTodayLicenceActivity_AdMob.this);

				// Si en menos de 11 segundos
				if (tiempo <= 11) {
					String texto = getResources().getString(
							R.string.buylicence_nolicence_des);
					String titulo = getResources().getString(
							R.string.buylicence_nolicence_title);
					String okButton = getResources().getString(
							R.string.buylicence_nointernet_ok);
					DialogsTools.createOKDialog(titulo, texto, okButton,
							MarketBuyTodayLicenceActivity_AdMob.this);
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

		// The button stays GONE until this runnable runs after the delay; posting through the
		// button queues it on the UI thread.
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
				// Stamp the departure and mark it as a store visit before leaving, so onResume can
				// measure how long the user stayed away.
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

		// A licence already granted today closes the screen at once with result 1. Otherwise the
		// ad-tick count sets the odds of a free day: 0 to 4 ticks never grant, 5-6 grant 55% of
		// the time, 7-10 60%, 11-13 70%, and 14 or more 75%. At maxAdsTicks+2 ticks or more, the
		// end-of-life screen opens instead and this one finishes.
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
					if (ticks >= AdsLicences.maxAdsTicks(this) + 2) {
						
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
			// Example: the button is tapped at t and the user returns at t+8 s, giving 8, which is
			// at most 11, so the no-licence dialog appears; returning at t+20 s grants the
			// licence.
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
		// Both values reset on every resume, so a later resume without a new store trip never runs
		// the check again.
		tiempoInicio = 0;
		buybutton = false;
	}

	private void secondaryAds() {
		concederLicenciaHoy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Both branches finish; only result code 1 from the child activity is passed on as this
		// activity's result.
		if (resultCode == 1) {
			setResult(1);
			finish();
		} else {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores today's grant, shows the success toast, returns result 1 to the caller and closes the
	 * screen.
	 */
	private void concederLicenciaHoy() {
		AdsLicences.GrantTodayLicence(this);
		ToastOk(R.string.buylicence_gotlicence_title);
		setResult(1);
		finish();
	}

	/**
	 * Returns true with probability x/100. rand is a uniform integer from 0 to 99, and the result
	 * is false when rand falls below 100-x. With x=55, values 0..44 fail and 45..99 succeed.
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
