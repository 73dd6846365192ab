/*
 * Shows a final wizard page with no card list, only buttons. Finish closes the page. Video opens
 * the tutorials address from AppConfig in a viewer. The PC button opens a help page chosen by the
 * device language. The mobile button opens PreferencesHeaders with a "SETTING_FRAGMENT" extra and
 * finishes. The back key is ignored, so the page can only be left through these buttons.
 */
package com.zalnerio.tools.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.PreferencesHeaders;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import java.util.Locale;

public class P3E_Activity extends WizardBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wizard_p3e_activity);

		getWindow().getDecorView().setBackgroundColor(
				getResources().getColor(R.color.white));

		FloatingActionButton btFinish = (FloatingActionButton) this
				.findViewById(R.id.finish_button);
		btFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Add the animation for showing the button
		Animation showButton = AnimationUtils.loadAnimation(this, R.anim.amiwiki_add_wiki_show);
		// Runs the show animation when the page is created, so the finish button animates in.
		btFinish.startAnimation(showButton);

		FloatingActionButton btVideo = (FloatingActionButton) this
				.findViewById(R.id.video_button);
		btVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videotutoriales();
			}
		});
		
		Button btPc = (Button) this.findViewById(R.id.wzd_p3e_button_pc);
		btPc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Picks the help page by language code. For example, "es" and "fr" get their own
				// page, while any other code, such as "de", keeps the initial value, which is the
				// same as the "en" branch.
				String language=Locale.getDefault().getLanguage();
				String url="https://help-en.example/wifi-scanner/";
				if(  language.equals("en")){
					url="https://help-en.example/wifi-scanner/";

				}  else if(  language.equals("es")){
					url="https://help-es.example/wifi-scanner/";
				}else if(  language.equals("fr")){
					url="https://help-fr.example/wifi-scanner/";
				}
				
				// Hands the chosen address to any app that handles ACTION_VIEW. This page stays
				// open underneath.
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
				startActivity(browserIntent);				
			}
		});

		Button btMovil = (Button) this.findViewById(R.id.wzd_p3e_button_movil);
		btMovil.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent settings = new Intent(getBaseContext(),
						PreferencesHeaders.class);
				// Passes the number 7 under "SETTING_FRAGMENT" to PreferencesHeaders. This page is
				// finished afterwards, so it is not returned to.
				settings.putExtra("SETTING_FRAGMENT", 7);
				startActivity(settings);
				finish();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Overrides the default back handling with an empty body, so the back key neither finishes
		// this page nor returns to P2_Activity.
		return;
	}

	private void videotutoriales() {
		// The address comes from AppConfig, not from this class. It is opened as a view intent,
		// like the PC help link.
		String url = AppConfig.getURLVideotutorials();
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);

	}

	@Override
	protected int getActionBarDrawable() {
		return R.drawable.wzd_e;
	}

	@Override
	protected int getActionBarTitle() {
		return R.string.wzd_p2_tit_e;
	}
}
