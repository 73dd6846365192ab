/*
 * Wizard end screen whose finish button only closes the activity, with no settings written and no
 * next screen started. On creation the finish button plays the shared entry animation. Both the
 * floating video button and the plain video button call videotutoriales, which opens AppConfig's
 * tutorial URL in whatever app handles ACTION_VIEW. The icon and title reach WizardBaseActivity
 * through the two overrides, and back is empty, so the system back key cannot leave this screen.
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

public class P3G_Activity extends WizardBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_p3g_activity);

        FloatingActionButton buttonFinish = (FloatingActionButton) findViewById(R.id.finish_button);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                P3G_Activity.this.finish();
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

    /**
     * AppConfig's URL is parsed as is; the same address serves both video controls.
     */
    private void videotutoriales(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getURLVideotutorials()));
        startActivity(browserIntent);
    }

    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wzd_g;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.wzd_p2_tit_g;
    }

    @Override
    public void onBackPressed() {
        // Back navigation disabled
    }
}
