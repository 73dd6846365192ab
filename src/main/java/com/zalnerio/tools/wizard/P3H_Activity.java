/*
 * Wizard end screen with two exits: the PC button opens MenuOptionActivity with "menu_position"
 * set to 100 and closes this screen, while the finish button only closes it. Unlike the sibling
 * screens, its video controls open AppConfig's import tutorial URL rather than the general video
 * tutorial URL. The entry animation plays on the PC button, not the finish button. The icon and
 * title are supplied to WizardBaseActivity through the two overrides, and back is disabled.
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
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

public class P3H_Activity extends WizardBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_p3h_activity);

        Button buttonPC = (Button) findViewById(R.id.wzd_p3e_button_pc);
        buttonPC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //Go to menu
                Intent intent = new Intent(P3H_Activity.this.getBaseContext(), MenuOptionActivity.class);
                // The value 100 differs from the 4 sent by P3F_Activity, so the menu receives a
                // different position extra from this screen.
                intent.putExtra("menu_position", 100);
                startActivity(intent);
                P3H_Activity.this.finish();
            }
        });

        FloatingActionButton buttonFinish = (FloatingActionButton) findViewById(R.id.finish_button);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                P3H_Activity.this.finish();
            }
        });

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

        Animation animationButton = AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show);
        // The animation starts only after all listeners are set and targets the PC button alone.
        buttonPC.startAnimation(animationButton);
    }

    private void videotutoriales(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getURLImporttutorial()));
        startActivity(browserIntent);
    }

    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wzd_h;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.wzd_p2_tit_h;
    }

    @Override
    public void onBackPressed() {
        // Back navigation disabled
    }

}
