/*
 * Shows a scanned barcode's contents, metadata, type and format, read from the launching intent's
 * extras, in text fields. The done and back buttons close the screen with result codes 10 and 11
 * so the caller can tell them apart.
 */
package com.zalnerio.xscanpet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.wizard.WizardBaseActivity;
import com.shamanland.fab.FloatingActionButton;

public class TestReadActivity extends WizardBaseActivity {

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.testread_activity);

        this.getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

        final Intent intent = getIntent();

        EditText contentsView = (EditText) findViewById(R.id.edit_barcode_contents);
        EditText metaContentsView = (EditText) findViewById(R.id.edit_barcode_metadata);

        EditText typeCode = (EditText) findViewById(R.id.edit_barcode_type);
        EditText formatCode = (EditText) findViewById(R.id.edit_barcode_format);

        // A missing extra yields null, which leaves the field empty.
        contentsView.setText(intent.getStringExtra("barcode_contents"));
        metaContentsView.setText(intent.getStringExtra("barcode_metadata"));

        typeCode.setText(intent.getStringExtra("barcode_type"));
        formatCode.setText(intent.getStringExtra("barcode_format"));

        FloatingActionButton done = (FloatingActionButton) findViewById(R.id.done_button);
        done.setOnClickListener(doneListener);

        FloatingActionButton back = (FloatingActionButton) findViewById(R.id.back_button);
        back.setOnClickListener(backListener);

        //ad
        try {
            Ads.initMobileAds(this);
            Ads.showAds(this,(LinearLayout) findViewById(R.id.adlayout));
        } catch (Exception ex) {
            ex.printStackTrace();
        }


    }//onCreate

    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Result code 11 marks the back button; the system back key keeps the default
            // RESULT_CANCELED.
            setResult(11);
            finish();
        }
    };

    private final View.OnClickListener doneListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // Result code 10 marks the done button.
            setResult(10);
            finish();
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Supplies the action bar icon for WizardBaseActivity.
     */
    @Override
    protected int getActionBarDrawable() {
        return R.drawable.ic_barcode_dark;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.test_title;
    }

}//class
