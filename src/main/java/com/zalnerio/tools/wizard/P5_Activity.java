/*
 * Wizard step that turns the choice from an earlier screen, carried in the "p5_from" extra, into
 * stored AppConfig settings plus optional extra columns, then moves on to P6A_Activity or
 * P6B_Activity. The from field is filled when WizardBaseActivity.onCreate calls getActionBarTitle
 * and getActionBarDrawable, so it is set before any listener here can run. The next button writes
 * the common settings, applies the branch for from, adds date, hour and GPS columns for ticked
 * boxes, then builds columns and spreadsheets. Back, by key or button, starts the earlier P3A or
 * P3B screen again instead of popping the stack; cancel just closes.
 */
package com.zalnerio.tools.wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;

import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

public class P5_Activity extends WizardBaseActivity {

    /**
     * Holds the "p5_from" extra; only "3A_A", "3A_B", "3B_A", "3B_B" and "3B_C" are matched, and
     * null or any other value matches none of them.
     */
    String from;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_p5_activity);

        FloatingActionButton buttonNext = (FloatingActionButton) findViewById(R.id.next_button);
        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkboxes are looked up when the button is clicked, so their state at that
                // moment is what counts.
                CheckBox checkBoxA = (CheckBox) findViewById(R.id.wzd_p5_opc_a);
                CheckBox checkBoxB = (CheckBox) findViewById(R.id.wzd_p5_opc_b);
                CheckBox checkBoxC = (CheckBox) findViewById(R.id.wzd_p5_opc_c);
                String modo = "";

                AppConfig.excelCols = new ArrayList<>();
                AppConfig.setEditarTrasScan(view.getContext(), true);
                AppConfig.setEditOnlyIfNew(view.getContext(), false);
                AppConfig.setFilaInicio(view.getContext(), "2");
                AppConfig.setFilaFin(view.getContext(), "2");

                // At most one of these branches can match, since each compares from with a
                // different literal; when none matches, modo stays empty.
                if (from != null && from.equals("3A_A")) {
                    AppConfig.setAdditiveMode(view.getContext(), false);
                    modo = WizardTools.createMode3A(view.getContext(), true); //COLUMN
                }
                // For "3A_B" the flags set above are overridden: additive mode, setEditOnlyIfNew
                // and setEditarTrasScan all become false, and createMode3A gets false instead of
                // true.
                if (from != null && from.equals("3A_B")) {
                    AppConfig.setAdditiveMode(view.getContext(), false);
                    AppConfig.setEditOnlyIfNew(view.getContext(), false);
                    AppConfig.setEditarTrasScan(view.getContext(), false);
                    modo = WizardTools.createMode3A(view.getContext(), false); //COLUMN
                }


                if (from != null && from.equals("3B_A")) { //CREATE ROW
                    AppConfig.setAdditiveMode(view.getContext(), true);
                    modo = WizardTools.createMode3B_A(view.getContext());
                }

                if (from != null && from.equals("3B_B")) { //CREATE ROW
                    AppConfig.setAdditiveMode(view.getContext(), true);
                    modo = WizardTools.createMode3B_B(view.getContext());
                }

                if (from != null && from.equals("3B_C")) { //CREATE ROW
                    AppConfig.setAdditiveMode(view.getContext(), true);
                    modo = WizardTools.createMode3B_C(view.getContext());
                }

                // Each ticked box passes the current modo to its WizardTools call, with date
                // applied before hour and hour before GPS.
                if (checkBoxA.isChecked()){
                    modo = WizardTools.addDateCol(view.getContext(), modo);
                }
                if (checkBoxB.isChecked()){
                    modo = WizardTools.addHourCol(view.getContext(), modo);
                }
                if (checkBoxC.isChecked()){
                    WizardTools.addGPSCol(view.getContext(), modo);
                }

                AppConfig.createExcelCols(view.getContext());
                AppConfig.createExcelsFromWizard(view.getContext());

                // Example: "3B_C" sets additive mode to true, calls createMode3B_C and opens
                // P6B_Activity; "3A_A", null or an unknown value opens P6A_Activity.
                if (from != null && (from.equals("3B_A") ||from.equals("3B_B") || from.equals("3B_C"))) {
                    Intent intent = new Intent(P5_Activity.this.getBaseContext(), P6B_Activity.class);
                    startActivity(intent);
                }else{
                    Intent intent = new Intent(P5_Activity.this.getBaseContext(), P6A_Activity.class);
                    startActivity(intent);
                }
                P5_Activity.this.finish();
            }
        });

        Animation animationButton = AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show);
        buttonNext.startAnimation(animationButton);

        FloatingActionButton buttonCancel = (FloatingActionButton) findViewById(R.id.cancel_button);
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                P5_Activity.this.finish();
            }
        });

        FloatingActionButton buttonBack = (FloatingActionButton) findViewById(R.id.back_button);
        buttonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                P5_Activity.this.onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Both "3A_A" and "3A_B" lead back to P3A_Activity, and the three "3B_" values lead back
        // to P3B_Activity, before this screen finishes.
        Intent intent = null;
        if (from != null && from.equals("3A_A")) {
            intent = new Intent(P5_Activity.this.getBaseContext(), P3A_Activity.class);
        }
        if (from != null && from.equals("3A_B")) {
            intent = new Intent(P5_Activity.this.getBaseContext(), P3A_Activity.class);
        }
        if (from != null && from.equals("3B_A")) {
            intent = new Intent(P5_Activity.this.getBaseContext(), P3B_Activity.class);
        }
        if (from != null && from.equals("3B_B")) {
            intent = new Intent(P5_Activity.this.getBaseContext(), P3B_Activity.class);
        }
        if (from != null && from.equals("3B_C")) {
            intent = new Intent(P5_Activity.this.getBaseContext(), P3B_Activity.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    protected int getActionBarTitle() {
        // Reading the extra here means from is ready as soon as super.onCreate returns;
        // getActionBarDrawable repeats the same read.
        from = getIntent().getStringExtra("p5_from");
        // The three "3B_" values select the B title; anything else, null included, gets the A
        // title, matching the icon choice below.
        if (from != null && (from.equals("3B_A") || from.equals("3B_B")|| from.equals("3B_C"))) {
            return R.string.wzd_p2_tit_b;
        }else{
            return R.string.wzd_p2_tit_a;
        }
    }

    @Override
    protected int getActionBarDrawable() {
        from = getIntent().getStringExtra("p5_from");
        if (from != null && (from.equals("3B_A") || from.equals("3B_B")|| from.equals("3B_C"))) {
            return R.drawable.wzd_b;
        }else{
            return R.drawable.wzd_a;
        }
    }

}
