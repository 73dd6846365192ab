/*
 * Final wizard screen for the mode built by WizardTools.createMode3F. Its finish button stores a
 * fixed set of AppConfig settings, builds the column list and spreadsheets, opens
 * MenuOptionActivity and closes itself. When PermissionsHelper reports dynamic permissions active,
 * it asks for the location permission on creation, and a grant for request code 12 tries to create
 * the scanpet directory. Two separate controls open the video tutorial URL, and back does nothing.
 */
package com.zalnerio.tools.wizard;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.MenuOptionActivity;
import com.zalnerio.xscanpet.R;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;

public class P3F_Activity extends WizardBaseActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wizard_p3f_activity);

        FloatingActionButton buttonFinish = (FloatingActionButton) findViewById(R.id.finish_button);
        buttonFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The shared static column list is replaced with an empty one before any mode
                // setup, dropping whatever an earlier run left in it.
                AppConfig.excelCols = new ArrayList<>();
                WizardTools.createMode3F(view.getContext());
                AppConfig.setEditarTrasScan(view.getContext(), true);
                AppConfig.setEditOnlyIfNew(view.getContext(), false);
                // setFilaInicio and setFilaFin both get the string "2"; like the flags around
                // them, these values are fixed for this mode and not taken from any input.
                AppConfig.setFilaInicio(view.getContext(), "2");
                AppConfig.setFilaFin(view.getContext(), "2");
                AppConfig.setAdditiveMode(view.getContext(), true);
                // createExcelCols runs only after every setting is stored and before
                // createExcelsFromWizard, the same order P5_Activity uses.
                AppConfig.createExcelCols(view.getContext());
                AppConfig.createExcelsFromWizard(view.getContext());

                //Go to menu
                Intent intent = new Intent(P3F_Activity.this.getBaseContext(), MenuOptionActivity.class);
                // The menu is opened with "menu_position" set to 4, and this screen finishes so it
                // does not stay on the back stack.
                intent.putExtra("menu_position", 4);
                startActivity(intent);
                P3F_Activity.this.finish();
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

        if (PermissionsHelper.isDynamicPermissionsActive()) {
            askPermissions();
        }
    }

    private void videotutoriales(){
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.getURLVideotutorials()));
        startActivity(browserIntent);
    }

    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wzd_f;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.wzd_p2_tit_f;
    }

    @Override
    public void onBackPressed() {
        // Back navigation disabled
    }

    private void ToastError(String text) {
        ToastTools.showErrorToastShort(this, text);
    }

    //region DYNAMIC PERMISSIONS
    private void askPermissions() {
        PermissionsHelper.askAccessFineLocationPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 12 is handled here; every other code is passed to the superclass.
        switch (requestCode) {
            case 12:
                // A denial does nothing further; on a grant the helper's dialog state is reset
                // before the directory is created.
                if (PermissionsHelper.verifyPermissions(grantResults)) {
                    PermissionsHelper.resetIsAndroiddialogShowing();
                    try {
                        ExternalStoragePublicData.createDirectory("scanpet");
                    } catch (Exception e) {
                        ToastError(getResources().getString(R.string.error_nodirectory));
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    //endregion
}
