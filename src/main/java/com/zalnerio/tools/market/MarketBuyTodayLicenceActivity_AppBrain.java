/*
 * Offers a one-day licence behind an AppBrain banner and a store button that appears after 60
 * seconds. tiempoInicio is stamped on every pause and on the button click. onResume grants the
 * licence when more than 11 seconds have passed since that stamp and otherwise shows the
 * no-licence dialog. A licence already granted today closes the screen at the end of onCreate.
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

import com.appbrain.AppBrain;
import com.appbrain.AppBrainBanner;
import com.zalnerio.tools.customviews.LabeledImageButton;
import com.zalnerio.tools.dialogs.DialogsTools;
import com.zalnerio.xscanpet.R;

import java.util.Calendar;

public class MarketBuyTodayLicenceActivity_AppBrain extends Activity  {

	private LabeledImageButton b;
	private Button bt;

	/**
	 * 60 seconds, passed to postDelayed as 60000 ms.
	 */
	private final int SECONDS_TO_WAIT_SECONDARY_AD = 60;
	/**
	 * Millis of the latest pause or button tap; 0 means there is nothing to check on resume.
	 */
	private long tiempoInicio = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// AppBrain is initialised before the banner below is created and asked for an ad.
		AppBrain.initApp(this);
		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.white));
		tiempoInicio = 0;

		setContentView(R.layout.market_buytodaylicence_activity);

		// The banner, the button and the spacer texts are all appended to this container in order.
		LinearLayout lay = (LinearLayout) findViewById(R.id.adlayout);

        final AppBrainBanner banner = new AppBrainBanner(this);
        lay.addView(banner);
        banner.requestAd();

		LayoutParams params = new LayoutParams(
				LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.CENTER;

		// Creamos el botón para desbloquear
		bt = new Button(this);
		bt.setText(R.string.pref_des_zalnerio_buy);
		bt.setVisibility(View.GONE);
		bt.setLayoutParams(params);
		
		Runnable cmd = new Runnable() {
			@Override
			public void run() {
				bt.setVisibility(View.VISIBLE);
			}
		};
		//Espera antes de que se haga visible el botón
		bt.postDelayed(cmd, SECONDS_TO_WAIT_SECONDARY_AD*1000);

		// Listener del boton
		bt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// onPause runs when the store opens and overwrites this stamp, so the measured
				// span starts at that pause.
				tiempoInicio = Calendar.getInstance().getTimeInMillis();
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.zalnerio.xscanpet"));
				startActivity(intent);
			}
		});

		lay.addView(bt);
		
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
		tv3.setText(" ");
		tv3.setLayoutParams(params);
		lay.addView(tv3);

		// When a licence already exists for today, the freshly built screen closes at once with
		// result 1.
		if (AdsLicences.isTodayLicenceGranted(this)) {
			concederLicenciaHoy();
		}
		
	}

	
	@Override
	protected void onResume() {
		super.onResume();
		//Verificamos si pulsó el botón para actualizar a la versión de pago, verificando que desde la ida al mercado
		// hayan pasado mas de 11 segundos,
		//que es el tiempo mínimo para que se haya visto el anuncio con éxito
		if (tiempoInicio>0){
			// Example: away for 9 s gives 9, so the no-licence dialog appears; away for 15 s gives
			// 15 and the licence is granted.
			long tiempo = (Calendar.getInstance().getTimeInMillis()-tiempoInicio)/1000;
			
			//Si en menos de 11 segundos		
			if (tiempo <= 11) {
				String texto = getResources().getString(R.string.buylicence_nolicence_des);
				String titulo = getResources().getString(R.string.buylicence_nolicence_title);
				String okButton = getResources().getString(R.string.buylicence_nointernet_ok);
				DialogsTools.createOKDialog(titulo, texto, okButton , this);
			} else {
				//Click just in time
				concederLicenciaHoy();
			} 
		}
		// Reset so the check runs only once per absence; the next pause sets a new stamp.
		tiempoInicio = 0;
	}
	
	
	@Override
	protected void onPause() {
		super.onPause();
		// Any pause starts the timer, not only leaving through the button, so returning after more
		// than 11 seconds from any interruption grants the licence.
		tiempoInicio = Calendar.getInstance().getTimeInMillis();		
	}
	
	/**
	 * Records today's licence, shows a plain long toast, returns result 1 and finishes.
	 */
	private void concederLicenciaHoy() {
		AdsLicences.GrantTodayLicence(this);
		Toast.makeText(this, R.string.buylicence_gotlicence_title, Toast.LENGTH_LONG).show();
		setResult(1);
		finish();
	}
	
	private boolean freeToday(int x){
		boolean freetoday = true;
		try {
		Double adsoblige = (Math.random()*100);
		int rand = adsoblige.intValue();
		if (rand < (100-x)) freetoday = false;
		} catch(Exception e){
			e.printStackTrace();
		}
		return freetoday;
	}	
}
