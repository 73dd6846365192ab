/*
 * Help screen shown when scanning fails, offering ways to recover. Two buttons open the same
 * single-choice dialog to change the compatibility mode, one switches to the external scanner, one
 * opens an email to support with device details, and one opens a video URL. The done flag records
 * whether the user took a fixing action, meaning a mode change, the external scanner or the email.
 * Finishing without one asks for confirmation first. done survives recreation through the instance
 * state, and every way out goes through finalizar, which sets result code 11.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.AdsLicences;

public class CaptureFailsHelp extends Activity {

	//
    boolean done = false;

	// Aux
	AlertDialog scannersDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capturefailshelp_activity);

		// init
        done = false;

		// title
		try {
		    int actionBarTitle = getActionBarTitle();
			String Titulo = "  " + getString(actionBarTitle);
			setTitle(Titulo);
	        final int actionBarDrawable = getActionBarDrawable();
	        getActionBar().setIcon(actionBarDrawable);
	        getActionBar().setHomeButtonEnabled(false);
	        getActionBar().setDisplayHomeAsUpEnabled(false);
		} catch (Exception e) {
			e.printStackTrace();
		}

        ((Button) findViewById(R.id.change_scanner0)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { changescanner(v); }
        });

        ((Button) findViewById(R.id.change_scanner)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {changescanner(v);}
        });

        ((Button) findViewById(R.id.external_scanner)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                //
                done = true;

                // Cambia de escaner
				AppConfig.setModoCompatibilidad(v.getContext(), getResources().getString(R.string.ExternalScanner));

                // Avisa si cambia el scanner
                String MessageOut = getResources().getString(R.string.barcodefails_b3_out);
                int dialogDuration = Toast.LENGTH_LONG;
                int popupwindowImageResource = R.drawable.ic_action_accept;
                ToastTools.showStyledToast(CaptureFailsHelp.this, MessageOut, dialogDuration, popupwindowImageResource, 1, true);
            }
        });

        ((Button) findViewById(R.id.email_scanner)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //
                done = true;

                //
                needHelpEmail();
            }
        });

        ((Button) findViewById(R.id.watch_video)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    //
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getURLScannerFails()));
                    startActivity(i);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

		((Button) findViewById(R.id.button_finish)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Without a fixing action, the user must confirm: Yes finishes the screen and No
				// leaves it open.
				if (!done) {

					String Title = getResources().getString(R.string.barcodefails_dlg_title);
					String Message = getResources().getString(R.string.barcodefails_dlg_text);
					String BotonText1 = getResources().getString(R.string.button_yes);
					String BotonText2 = getResources().getString(R.string.button_no);
					AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext())
							.setTitle(Title).setMessage(Message)
							.setPositiveButton(BotonText1, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {

                                    //
                                    finalizar();
								}
							})
							.setNegativeButton(BotonText2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									// No hace nada
								}
							});
					dialog.show();

				} else {

                    //
                    finalizar();
                }
			}
		});

        // 
        if (savedInstanceState != null) {
            // Restored after the listeners are set; the value is the autoboxed Boolean written in
            // onSaveInstanceState.
            done = (Boolean)savedInstanceState.getSerializable("done");
        }
	}

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // 
        try {
            savedInstanceState.putSerializable("done", done);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Preselects the current mode in the dialog. For options {A, B, C} with current mode B, i
     * becomes 1. If nothing matches or the lookup throws, i stays -1 and no item is checked; with
     * duplicate entries, the last match wins. Picking an item saves it, shows a toast formatted
     * with the item, and dismisses the dialog.
     */
    public void changescanner(View v) {

        //
        done = true;

        // Cambia de escaner
        final String items[] = getResources().getStringArray(R.array.compatibility_mode_options);

        // Busca el item seleccionado
        int i=-1;
        try {
            String typeofEIR = AppConfig.getModoCompatibilidad(v.getContext());
            for (int k=0; k<items.length; k++) {
                if (items[k].equals(typeofEIR)) i = k;
            }
        } catch (Exception e) {
        }

        // build the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String title = getResources().getString(R.string.config_compatibility);

        builder.setTitle(title);

        builder.setSingleChoiceItems(items, i, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int item_selected) {

                // The array is reloaded here so the click handler maps the selected index to its
                // string without depending on the outer array.
                final String items[] = getResources().getStringArray(R.array.compatibility_mode_options);
                final String item = items[item_selected];

                // Write the value as a preference
                AppConfig.setModoCompatibilidad(getBaseContext(), item);

                // Avisa si cambia el scanner
                String MessageOut = getResources().getString(R.string.barcodefails_b1_out);
                MessageOut = String.format(MessageOut, item);
                int dialogDuration = Toast.LENGTH_LONG;
                int popupwindowImageResource = R.drawable.ic_action_accept;
                ToastTools.showStyledToast(CaptureFailsHelp.this, MessageOut, dialogDuration, popupwindowImageResource, 1, true);

                // dismiss
                try {
                    scannersDialog.dismiss();
                } catch (Exception e) {
                }
            }
        });

        // create and show the alert dialog
        scannersDialog = builder.create();
        scannersDialog.show();
    }

    /**
     * The subject is app_version_name formatted with the version string, then " - " and
     * please_help. The body is please_help_email formatted with device details, followed by a
     * blank line and the scanner help text. If building the details throws, the body uses whatever
     * part was already built.
     */
    public void needHelpEmail() {

        // Define the recipient
        String recipient = getResources().getString(R.string.zalnerio_email);

        // Define the subject
        String subject_part1 = getResources().getString(R.string.app_version_name);
        String subject_part2 = getResources().getString(R.string.version);
        String subject_part3 = getResources().getString(R.string.please_help);
        subject_part1 = String.format(subject_part1, subject_part2);
        String subject = subject_part1 + " - " + subject_part3;

        // Create the intent
        String[] arrayBetween = {recipient};
        String textBetween = getResources().getString(R.string.please_help_email);
        String androidData = "";
        try {
            androidData = "model=" + android.os.Build.MODEL;
            androidData += " - manufacturer=" + android.os.Build.MANUFACTURER;
            androidData += " - product=" + android.os.Build.PRODUCT;
            androidData += " - sdk=" + android.os.Build.VERSION.SDK;
            androidData += " - sdk int=" + android.os.Build.VERSION.SDK_INT;
            androidData += " - device=" + AdsLicences.getUniqueDeviceID(getBaseContext());
        } catch (Exception e) {
        }
        textBetween = String.format(textBetween, androidData);
        textBetween += "\n\n" + getResources().getString(R.string.please_help_scanner);

        Intent BasicShare = new Intent(android.content.Intent.ACTION_SEND);
        // The chooser titled "Email" lets the user pick the app that sends the message.
        BasicShare.setType("text/application"); // "text/plain"
        BasicShare.putExtra(android.content.Intent.EXTRA_EMAIL, arrayBetween);
        BasicShare.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        BasicShare.putExtra(android.content.Intent.EXTRA_TEXT, textBetween);

        // Create the chooser
        startActivity(Intent.createChooser(BasicShare, "Email"));
    }

    /**
     * Back skips the confirmation dialog but returns the same result code as the finish button.
     */
    @Override
    public void onBackPressed() {

        //
        finalizar();
    }

	/**
	 * Result code 11 is returned to the caller whether or not done is set.
	 */
	private void finalizar() {

		// Result code returned to the caller
        int code = 11;
        setResult(code);

		// finish
		finish();
	}

    /**
     * Protected so a subclass can change the icon and title.
     */
    protected int getActionBarDrawable() {
        int actionBarDrawable = R.drawable.barcodefails;
        return actionBarDrawable;
    }

    protected int getActionBarTitle() {
        int actionBarTitle = R.string.barcodefails_title;
        return actionBarTitle;
    }
}
