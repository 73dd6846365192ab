/*
 * Base for wizard screens: onCreate sets a two-space-prefixed title and an icon from overridable
 * getters and turns off home and up, so subclass overrides run inside super.onCreate, before their
 * own layout exists.
 */
package com.zalnerio.tools.wizard;

import android.app.Activity;
import android.os.Bundle;

import com.zalnerio.xscanpet.R;

public class WizardBaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("  " + getString(getActionBarTitle()));
        getActionBar().setIcon(getActionBarDrawable());
        getActionBar().setHomeButtonEnabled(false);
        getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    protected int getActionBarDrawable(){
        return R.drawable.wiz_peq;
    }

    protected int getActionBarTitle(){
        return R.string.wzd_p1_title;
    }
}
