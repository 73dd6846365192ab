/*
 * Lets the user enter a barcode as text, typically typed by a scanner that works like a keyboard,
 * and passes it to CaptureActivity.handleDecodeInternally as a zxing Result. Text is sent either
 * by the OK button or by a polling runnable that checks the edit box every 80 ms for the
 * configured terminator (newline, space or tab). onStart creates the handler and runnable,
 * onResume starts polling after 200 ms, onPause stops it and onStop drops both. Before each
 * hand-off, lockUI shows a progress container and hides the ads and keyboard, and the next
 * onResume restores them. The screen also runs a banner ad and, unless the action extra is 6 or 4,
 * an interstitial ad.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.Result;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsConfig;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.Capture_old_20_Async;
import com.zalnerio.xscanpet.gps.GPSTools;

import java.lang.ref.WeakReference;

public class CaptureBlueScan extends Activity implements AsyncFragmentBase.AsyncFragmentCallbacks {

    /**
     * Recovers the activity from the clicked view's context, so the listener can live in a static
     * field without holding an activity reference. The Result is built with only the text; raw
     * bytes, points and format are null.
     */
    private static final View.OnClickListener okListener = new View.OnClickListener() {
        public void onClick(View v) {

            CaptureBlueScan captureActivity = (CaptureBlueScan) v.getContext();
            if (captureActivity == null) return;

            // Locks first, so the progress view is showing and the keyboard is hidden before the
            // hand-off starts.
            captureActivity.lockUI();

            String st = captureActivity.barcode.getText().toString();

            // Emptied before the hand-off, so the next scan starts from an empty box and the
            // poller cannot find this text again.
            captureActivity.barcode.setText("");

            CaptureActivity.handleDecodeInternally(
                captureActivity,
                new Result(st, null, null, null),
                null,
                null,
                null);
        }
    };

    //
    private static final String FRAGMENT_captureAsyncTask = "FRAGMENT_captureAsyncTask";
    /**
     * Headless fragment looked up by tag in onCreate. Its running state decides whether the screen
     * opens locked.
     */
    private Capture_old_20_Async captureFragment;

    //
    EditText barcode = null;

    //
    private AdView mAdView = null;

    private LinearLayout mLayoutAd = null;
    public InterstitialAd mInterstitialAd = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture_bluescan);

        // title
        try {
            // The title is prefixed with two spaces, which separate it from the action bar icon.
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

        try {

            // Negative stage opens the end-of-life screen, and positive stage runs the licence
            // check unless this is the full app; zero does neither. Exceptions are swallowed so
            // ads or licensing problems never stop the screen from opening.
            int stage = Ads.getLiveStage(this);

            if (stage < 0) {

                Ads.ShowEndOfLiveActivity(this);
                // finish() does not leave onCreate, so the remaining setup still runs for this
                // instance.
                finish();
            } else if (stage > 0) {

                // Si no es FullApp
                if (!AdsConfig.getFullApp(this)) {
                    try {
                        AdsLicences.isTodayLicenceGranted(CaptureBlueScan.this);
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Exception e1) {
        }

        // Caja de texto del código de barras
        barcode = (EditText) findViewById(R.id.ed_barcode);

        // Boton OK
        Button btOK = (Button) findViewById(R.id.wzd_button_finish);
        btOK.setOnClickListener(okListener);

        // Cancel button
        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelButtonListener);

        // Ticks launched
        Ads.incTicks(getBaseContext());

        // focus de la caja de texto
        Window window = getWindow();
        // Keeps the soft keyboard open so the barcode box is ready for input.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        FragmentManager fm = getFragmentManager();
        captureFragment = (Capture_old_20_Async) fm.findFragmentByTag(FRAGMENT_captureAsyncTask);
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (captureFragment == null) {

            // The ID argument repeats the tag. The fragment has no view, so it is added by tag
            // only.
            captureFragment = new Capture_old_20_Async();

            Bundle args = new Bundle();
            args.putString("ID", FRAGMENT_captureAsyncTask);
            captureFragment.setArguments(args);
            fm.beginTransaction().add(captureFragment, FRAGMENT_captureAsyncTask).commit();
        }

        //
        if (captureFragment != null && captureFragment.getIsRunning()) {
            lockUI();
        }

        // Intersticial ads
        AppConfig.pendingRequestNewInterstitial = false;

        // sin intersticial para las acciones 6 y 4
        int tempAction = this.getIntent().getIntExtra("action", 6);
        if (tempAction == 6 || tempAction == 4) {
            mInterstitialAd = null;
        } else {
            mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
        }

        // Ads view
        try {
            Ads.initMobileAds(this);
            // If this fails, mAdView stays null; the later destroy, resume and pause calls then
            // throw inside their own try blocks and are only logged.
            mAdView = Ads.showAds(this, (LinearLayout)findViewById(R.id.adlayout));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {

        // intersticial ad
        if (mInterstitialAd != null) {

            // elimina el listener del evento
            mInterstitialAd.setAdListener(null);
            mInterstitialAd = null;
            AppConfig.pendingRequestNewInterstitial = false;
        }

        // Ads
        try {
            mAdView.destroy();
            mAdView = null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void onResume() {

        super.onResume();

        //
        unlockUI();

        // focus de la caja de texto
        try {

            Window window = getWindow();
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        } catch (Exception e1) {

        }

        // Al reanudar la actividad, iniciamos la comprobación de la caja de texto
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 200);

        //
        try {
            mAdView.resume();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // sin intersticial para las acciones 6 y 4
        int tempAction = this.getIntent().getIntExtra("action", 6);
        if (tempAction == 6 || tempAction == 4) {
            mInterstitialAd = null;
        } else {
            mInterstitialAd = Ads.createIntersticial(this, mInterstitialAd);
        }

        // intersticial ad
        if (Ads.canShowInsterticial(mInterstitialAd, getBaseContext())) {

            // Listen for any event.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    try {
                        super.onAdClosed();

                        // genera la solicitud
                        mInterstitialAd = Ads.requestNewInterstitial(getBaseContext(), mInterstitialAd);

                        //
                    } catch (Exception e) {
                        // Si falla, queda pendiente la solicitud del nuevo intersticial
                        AppConfig.pendingRequestNewInterstitial = true;
                        e.printStackTrace();
                    }
                }
            });

            // Registra que se ha mostrado un intersticial
            try {
                // The display is recorded before show(), and a failure to record is only logged.
                Ads.intersticialWasShown(getBaseContext());
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Muestra el anuncio
            mInterstitialAd.show();
        }
    }

    @Override
    protected void onPause() {

        // Al pausar, detenemos la comprobación de la caja de texto
        try {
            // The runnable re-posts itself, so removing its pending callback ends the chain.
            mHandler.removeCallbacks(mUpdateTimeTask);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Ads
        try {
            mAdView.pause();
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onStart() {

        super.onStart();

        // Handler y Runnable que comprueban periódicamente la caja de texto
        mHandler = new Handler();
        mUpdateTimeTask = new myRunnable(this);

        // GPS iniciado si necesario
        if (GPSTools.gpsNeeded(getBaseContext())) {
            // The application context is passed, so the GPS tools do not keep a reference to this
            // activity.
            GPSTools.gpsInit(getApplication().getApplicationContext());
        }
    }

    @Override
    protected void onStop() {

        // Eliminamos el handler + su Runnable porque ya no se necesita comprobar la caja de texto
        mHandler.removeCallbacks(mUpdateTimeTask);
        // Cleared here and recreated by onStart before the next onResume posts the runnable.
        mHandler = null;
        mUpdateTimeTask = null;

        //
        GPSTools.gpsEnd();

        // ###
        super.onStop();
    }

    /**
     * Used by myRunnable to re-post itself every 80 ms on the main thread.
     */
    private static Handler mHandler;

    private final View.OnClickListener cancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {

            finish();
        }
    };

    /**
     * Shows the progress container and sets the ad layout to GONE, which also frees its space. It
     * then hides the keyboard using the decor view's window token. Each part has its own try, so a
     * failure in one does not skip the other.
     */
    public void lockUI() {

        try {

            LinearLayout hookView = (LinearLayout) findViewById(R.id.progressContainer);
            LinearLayout adlayout = (LinearLayout) findViewById(R.id.adlayout);

            hookView.setVisibility(View.VISIBLE);
            adlayout.setVisibility(View.GONE); // es lo mismo que el INVISIBLE, pero libera espacio
        } catch (Exception e) {

            e.printStackTrace();
        }

        try {
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getWindow().getDecorView().getRootView().getWindowToken(), 0);
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Reverses only the visibility change; the keyboard comes back through the soft input mode set
     * in onResume.
     */
    public void unlockUI() {

        try {
            LinearLayout hookView = (LinearLayout) findViewById(R.id.progressContainer);
            LinearLayout adlayout = (LinearLayout) findViewById(R.id.adlayout);

            hookView.setVisibility(View.GONE);
            adlayout.setVisibility(View.VISIBLE);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Required by AsyncFragmentCallbacks. Results are ignored here, and the screen is unlocked by
     * onResume instead.
     */
    @Override
    public void onPostExecute(String id, Integer resultado, Bundle data) {
    }

    private static Runnable mUpdateTimeTask;

    /**
     * Holds the activity weakly, so a queued run does not keep a destroyed activity alive. Each
     * run reads the box, sends the text if the terminator is present, and posts itself again.
     */
    private static final class myRunnable implements Runnable {

        WeakReference<CaptureBlueScan> actRef = null;

        public myRunnable(CaptureBlueScan act) {
            actRef = new WeakReference<CaptureBlueScan>(act);
        }

        @Override
        public void run() {

            if (actRef == null) return;
            CaptureBlueScan act = actRef.get();
            if (act == null) return;

            String st = "";
            boolean enviardato = false;

            EditText et = (EditText) act.findViewById(R.id.ed_barcode);
            Editable contExt = et.getText();

            // A null Editable is treated as an empty string.
            if (contExt != null) {
                try {
                    st = contExt.toString() != null ? contExt.toString() : "";
                } catch (Exception e) {
                    st = null;
                    Toast.makeText(act, ">>> Error 1 <<<", Toast.LENGTH_LONG).show();
                }
            } else {
                st = "";
            }

            try {

                // Example: with the terminator set to Newline and the box holding "12345\n", the
                // flag is set. Any occurrence counts, not only one at the end.
                if (AppConfig.getBlueScanLastChar(act).equals(act.getResources().getString(R.string.char_Newline)) && (st.contains("\n") || st.contains("\r"))) {
                    enviardato = true;
                }

                if (AppConfig.getBlueScanLastChar(act).equals(act.getResources().getString(R.string.char_Space)) && st.contains(" ")) {
                    enviardato = true;
                }

                if (AppConfig.getBlueScanLastChar(act).equals(act.getResources().getString(R.string.char_Tab)) && st.contains("\t")) {
                    enviardato = true;
                }
            } catch (Exception e) {
                Toast.makeText(act, ">>> Error 2 <<<", Toast.LENGTH_LONG).show();
            }

            if (enviardato) {
                try {
                    String txt = st.toString();

                    // Every copy of the terminator is removed, not only the trailing one. For
                    // example, "12 34\n" with Newline becomes "12 34", while the same text with
                    // Space becomes "1234\n".
                    if (AppConfig.getBlueScanLastChar(act).equals(act.getResources().getString(R.string.char_Newline))) {
                        txt = txt.replaceAll("\n", "");
                        txt = txt.replaceAll("\r", "");
                    }

                    if (AppConfig.getBlueScanLastChar(act).equals(act.getResources().getString(R.string.char_Space))) {
                        txt = txt.replaceAll(" ", "");
                    }

                    if (AppConfig.getBlueScanLastChar(act).equals(act.getResources().getString(R.string.char_Tab))) {
                        txt = txt.replaceAll("\t", "");
                    }

                    //
                    act.lockUI();

                    Result result = new Result(txt, null, null, null);

                    // Limpia la caja de texto
                    et.setText("");

                    CaptureActivity.handleDecodeInternally(
                        act,
                        result,
                        null,
                        null,
                        null);

                } catch (Exception e) {
                    Toast.makeText(act, ">>> Error 3 <<<", Toast.LENGTH_LONG).show();
                }
            }

            // Re-posts whether or not anything was sent; only removeCallbacks in onPause or onStop
            // ends the loop.
            mHandler.postDelayed(this, 80); // cada 80 ms
        }
    }

    /**
     * Protected so a subclass can supply its own icon and title.
     */
    protected int getActionBarDrawable() {
        int actionBarDrawable = R.drawable.bluescan;
        return actionBarDrawable;
    }

    protected int getActionBarTitle() {
        int actionBarTitle = R.string.pref_title_bluescan_active;
        return actionBarTitle;
    }
}
