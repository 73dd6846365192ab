/*
 * Wizard end screen that P5_Activity opens for every "p5_from" value outside the three "3B_" ones.
 * Its finish button only closes it, with no settings written and no next screen started. Creation
 * sets the layout, plays the shared entry animation on the finish button, and wires both video
 * controls to videotutoriales, which opens AppConfig's video tutorial URL through ACTION_VIEW. The
 * A icon and title go to WizardBaseActivity through the overrides, and back is disabled, so the
 * system key cannot leave this screen.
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
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

public class P6A_Activity extends WizardBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_p6a_activity);

        FloatingActionButton buttonFinish = (FloatingActionButton) findViewById(R.id.finish_button);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                P6A_Activity.this.finish();
            }
        });

        Animation animationButton = AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show);
        buttonFinish.startAnimation(animationButton);

        ((FloatingActionButton)findViewById(R.id.video_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videotutoriales();
            }
        });

        ((Button)findViewById(R.id.wzd_button_video)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videotutoriales();
            }
        });
    }

    private void videotutoriales(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getURLVideotutorials()));
        startActivity(browserIntent);
    }

    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wzd_a;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.wzd_p2_tit_a;
    }

    @Override
    public void onBackPressed() {
        // Back navigation disabled
    }
}
