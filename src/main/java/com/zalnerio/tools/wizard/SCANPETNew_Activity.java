/*
 * Wizard screen offering a choice between continuing the wizard and opening another app's store
 * listing. The buse_scanpet button and the finish button do the same thing: they start P2_Activity
 * and finish this screen. The buse_scanpet_new button opens the listing through a market: URI,
 * falls back to the Play Store web address when that fails, then finishes. Icon and title come
 * from the overrides that WizardBaseActivity reads, and back does nothing.
 */
package com.zalnerio.tools.wizard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

public class SCANPETNew_Activity extends WizardBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scanpet_new_activity);

        Button buttonUse = (Button) findViewById(R.id.buse_scanpet);
        buttonUse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Continue with the wizard
                Intent intent = new Intent(SCANPETNew_Activity.this.getBaseContext(), P2_Activity.class);
                startActivity(intent);
                SCANPETNew_Activity.this.finish();
            }
        });

        Button buttonUseNew = (Button) findViewById(R.id.buse_scanpet_new);
        buttonUseNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Go to new Scanpet App
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=com.scanpet.inventory.barcodescanner")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=com.scanpet.inventory.barcodescanner")));
                }
                // finish runs after either attempt, so this screen closes whichever form of the
                // listing was opened.
                SCANPETNew_Activity.this.finish();
            }
        });

        FloatingActionButton buttonFinish = (FloatingActionButton) findViewById(R.id.finish_button);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Continue with the wizard
                Intent intent = new Intent(SCANPETNew_Activity.this.getBaseContext(), P2_Activity.class);
                startActivity(intent);
                SCANPETNew_Activity.this.finish();
            }
        });
    }

    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wzd_h;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.scanpetnew_title;
    }

    @Override
    public void onBackPressed() {
        // Back navigation disabled
    }
}
