/*
 * A screen fragment that connects or disconnects Wi-Fi through two headless worker fragments,
 * launches a capture activity with an action code, and shows the connection state. onCreateView
 * inflates the layout, wires the buttons and finds or adds the workers by tag. A click locks the
 * UI and starts a worker, and the worker reports back through onPostExecute, which shows a toast,
 * unlocks the UI and redraws the status. The state lives in static AppConfig fields (wifiStatus,
 * wifiCon, blueStatus), which onResume and setStatusString read and partly rewrite. While the
 * progress view is visible, the buttons, back and help all do nothing.
 */
package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.customviews.LabeledImageButton;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.WifiScannerAsyncConnection;
import com.zalnerio.xscanpet.asyncFragments.WifiScannerAsyncDisconnection;

public class WifiScannerFragment extends MenuOptionFragment implements AsyncFragmentBase.AsyncFragmentCallbacks, VNCCallBack, OnDialogDoneListener {

    public static String FRAGMENT_TAG = "WifiScannerFragment";

    //Flag Debug
    public final boolean debug = false;

    /**
     * The inflated layout; setStatusString and scanWIFI look up their buttons here, so it must be
     * set before either runs.
     */
    protected View root;
    /**
     * Its visibility serves as the busy flag: the listeners, onBackPressed and showHelp all refuse
     * to act while it is VISIBLE.
     */
    protected View mProgressContainer;
    protected View mButtonsContainer;

    private final String DIALOG_HELP = "DIALOG_HELP";

    private final int CONNECT = 1;
    private final int DISCONNECT = 2;
    private final int CLOSE_CON_ERR = 3;

    /**
     * Acciones asyncronas
     */
    private final static String FRAGMENT_wifiScannerAsyncTask = "FRAGMENT_wifiScannerAsyncTask";
    /**
     * Both are found by tag in onCreateView, so a rebuilt view reattaches to a worker instance
     * that is already in the FragmentManager instead of creating a second one.
     */
    private WifiScannerAsyncConnection wifiScannerConnectionFragment;
    private WifiScannerAsyncDisconnection wifiScannerDisconnectionFragment;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.netmenu_activity, container, false);
        onCreateView();

        getResources();


        // Each button gets a static listener that finds the live fragment through
        // R.id.content_frame at click time rather than capturing this instance.
        Button bttconnect_wifi = (Button) root.findViewById(R.id.connect_wifi);
        bttconnect_wifi.setOnClickListener(connectionWIFIListener);

        Button bttscan_wifi = (Button) root.findViewById(R.id.scan_wifi);
        bttscan_wifi.setOnClickListener(scanWIFIListener);

        Button bttscan_test = (Button) root.findViewById(R.id.scan_test);
        bttscan_test.setOnClickListener(scanPruebaListener);

        Button btt = (Button) root.findViewById(R.id.back_button);
        btt.setOnClickListener(finishListener);

        FragmentManager fm = getFragmentManager();

        //Buscar fragment de conexion
        wifiScannerConnectionFragment = (WifiScannerAsyncConnection) fm.findFragmentByTag("FRAGMENT_WifiScannerAsyncConnection");
        // Si el fragmento no existe. lo creamos.
        if (wifiScannerConnectionFragment == null) {
            wifiScannerConnectionFragment = new WifiScannerAsyncConnection();

            Bundle arguments = new Bundle();
            arguments.putString("ID", "FRAGMENT_WifiScannerAsyncConnection");
            wifiScannerConnectionFragment.setArguments(arguments);

            // commit only schedules the add, so a lookup by this tag made before the transaction
            // runs still returns null.
            fm.beginTransaction().add(wifiScannerConnectionFragment, "FRAGMENT_WifiScannerAsyncConnection").commit();

        }
        //Buscar fragment de desconexion
        wifiScannerDisconnectionFragment = (WifiScannerAsyncDisconnection) fm.findFragmentByTag("FRAGMENT_WifiScannerAsyncDisconnection");
        // Si el fragmento no existe. lo creamos.
        if (wifiScannerDisconnectionFragment == null) {
            wifiScannerDisconnectionFragment = new WifiScannerAsyncDisconnection();

            Bundle arguments = new Bundle();
            arguments.putString("ID", "FRAGMENT_WifiScannerAsyncDisconnection");
            wifiScannerDisconnectionFragment.setArguments(arguments);

            fm.beginTransaction().add(wifiScannerDisconnectionFragment, "FRAGMENT_WifiScannerAsyncDisconnection").commit();

        }

        Ads.incTicks(this.getActivity());

        // lockUI and unLockUI swap this pair: the progress container is shown while the adlayout
        // view is hidden, and the reverse.
        mProgressContainer = root.findViewById(R.id.progressContainer_netmenu);
        mButtonsContainer = root.findViewById(R.id.adlayout);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A negative result finishes the host activity; finishThis only requests the finish, so
        // the status refresh below still runs.
        int fin = Ads.checkPurchaseActivity(this.getActivity());
        if (fin < 0) {
            finishThis();
        }
        setStatusString(this);

        // A worker found by tag may still be running from before this view was built, so the new
        // view is locked to match it.
        if(wifiScannerConnectionFragment!=null && wifiScannerConnectionFragment.getIsRunning())
            lockUI();
        if(wifiScannerDisconnectionFragment!=null && wifiScannerDisconnectionFragment.getIsRunning())
            lockUI();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    @Override
    public void onResume() {
        // The casts assume a NavigationDrawerBaseActivity host; any failure, including a
        // ClassCastException, is printed and the title, drawer item 5 and icon are left as they
        // were.
        try {
            // Establecemos nombre de la accion seleccionada;
            ((NavigationDrawerBaseActivity) this.getActivity()).setTitle(getResources().getString(R.string.wifi_scan));
            ((NavigationDrawerBaseActivity) this.getActivity()).mDrawerList.setItemChecked(
                    5, true);
            this.getActivity().getActionBar().setIcon(R.drawable.ic_wifiw);
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // Verificamos wifi solo si el dispositivo soporte wifi
        WifiManager wifi = (WifiManager) this.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // With no WifiManager, or with Wi-Fi neither enabled nor enabling, the shared status is
        // reset. For example, wifiStatus 2 with Wi-Fi switched off becomes 0, so setStatusString
        // disables scanning and shows no_connect if blueStatus is also 0.
        if (wifi == null) {
            AppConfig.wifiCon = false;
            AppConfig.wifiStatus = 0;
        } else {
            // Si WIFI desconectado
            if (!wifi.isWifiEnabled() && !(wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING))
                {
                AppConfig.wifiCon = false;
                AppConfig.wifiStatus = 0;
            }
        }
        setStatusString(this);

        super.onResume();
        AdsLicences.showMarketMenu(this.getActivity());

        // If the host cast fails, myinter stays null and is handed to Ads.canShowInsterticial as
        // is.
        InterstitialAd myinter = null;
        try {
            myinter = ((NavigationDrawerBaseActivity) this.getActivity()).mInterstitialAd;
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Ads.canShowInsterticial(myinter, this.getActivity().getBaseContext())) {
            // When the ad closes, a new interstitial is requested and stored back on the host; if
            // that throws, AppConfig.pendingRequestNewInterstitial is set instead.
            myinter.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    try {
                        super.onAdClosed();

                        ((NavigationDrawerBaseActivity) WifiScannerFragment.this.getActivity()).mInterstitialAd = Ads.requestNewInterstitial(((NavigationDrawerBaseActivity) WifiScannerFragment.this.getActivity()).getBaseContext(), ((NavigationDrawerBaseActivity) WifiScannerFragment.this.getActivity()).mInterstitialAd);
                    } catch (Exception e) {
                        // Indicate that the ad was not downloaded.
                        AppConfig.pendingRequestNewInterstitial = true;

                        e.printStackTrace();
                    }
                }
            });
            try {
                // The show is recorded before show() is called, and a failure to record it does
                // not stop the ad from showing.
                Ads.intersticialWasShown(this.getActivity().getBaseContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
            myinter.show();
        }
    }


    @Override
    public boolean onBackPressed() {
        // Returns true when no view exists yet, and false while a task is running without
        // finishing anything; otherwise it finishes the host and returns true.
        if (mProgressContainer ==null) {
            return true;
        }
        //Si se esta ejecutando un proceso no retornar
        if (mProgressContainer.getVisibility() == View.VISIBLE) {
            return false;
        } else {
            finishThis();
            return true;
        }
    }

    private final void finishThis() {
        // getActivity() is null once the fragment is detached; the resulting exception is
        // swallowed, so the call then does nothing.
        try {
            this.getActivity().finish();
        } catch (Exception e) {
        }
    }

    //*****************************************************
    //*************Funciones de control de estados del formulario*****
    //*****************************************************

    private void lockUI() {
        // Exceptions are printed rather than thrown, for example when this runs before
        // onCreateView has assigned the containers.
        try {
            mProgressContainer.setVisibility(View.VISIBLE);
            mButtonsContainer.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void  unLockUI(){
        try {
            mProgressContainer.setVisibility(View.INVISIBLE);
            mButtonsContainer.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The error, OK and message helpers differ only in the numeric arguments and the icon they
     * pass to ToastTools; each has an overload for a string resource id and one for literal text.
     */
    private void toastError(int _sms) {
        ToastTools.showStyledToast(this.getActivity()
                , _sms, 0,
                R.drawable.ic_action_cancel, 2, true);
    }

    private void toastError(String _sms) {
        ToastTools.showStyledToast(this.getActivity()
                , _sms, 0,
                R.drawable.ic_action_cancel, 2, true);
    }

    private void toastOK(int _sms) {
        ToastTools.showStyledToast(this.getActivity()
                , _sms, 1,
                R.drawable.ic_action_accept, 1, true);
    }

    private void toastOK(String _sms) {
        ToastTools.showStyledToast(this.getActivity()
                , _sms, 1,
                R.drawable.ic_action_accept, 1, true);
    }

    private void toastMsg(int _sms) {
        ToastTools.showStyledToast(this.getActivity()
                , _sms, 3,
                R.drawable.ic_action_accept, 1, true);
    }

    private void toastMsg(String _sms) {
        ToastTools.showStyledToast(this.getActivity()
                , _sms, 3,
                R.drawable.ic_action_accept, 1, true);
    }


    //****************************************************************************
    //*****************Funciones para control del estado dela conexion************
    //****************************************************************************
    public void setStatusString(Fragment fr) {
        // The fragment argument is used only to reach its activity, where connection_title is
        // looked up; the buttons come from root.
        Activity activity = fr.getActivity();

        LabeledImageButton bttconnect_wifi = (LabeledImageButton) root.findViewById(R.id.connect_wifi);
        LabeledImageButton bttscan_wifi = (LabeledImageButton) root.findViewById(R.id.scan_wifi);


        // wifiStatus decides the buttons and wifiCon. 0, 1 and 3 disable scanning, call setOn on
        // the connect button and clear wifiCon, while 2 enables scanning, calls setOff and sets
        // wifiCon, so connectionWIFI's choice follows the last refresh.
        if (AppConfig.wifiStatus == 0) {
            bttscan_wifi.DisableButton();

            bttconnect_wifi.setOn();

            AppConfig.wifiCon = false;
        }

        // The no_connect text appears only when wifiStatus and blueStatus are both 0. For example,
        // wifiStatus 0 with blueStatus 1 shows an empty title, and wifiStatus 2 shows just vnc_ok.
        String s = (AppConfig.wifiStatus == 0 && AppConfig.blueStatus == 0)
                ? activity.getResources().getString(R.string.no_connect) : "";

        if (AppConfig.wifiStatus == 1) {
            s = s + activity.getResources().getString(R.string.wifi_wait);
            bttscan_wifi.DisableButton();
            bttconnect_wifi.setOn();

            AppConfig.wifiCon = false;
        }

        if (AppConfig.wifiStatus == 3) {
            bttscan_wifi.DisableButton();
            bttconnect_wifi.setOn();

            s = s + activity.getResources().getString(R.string.vnc_fail);
            AppConfig.wifiCon = false;
        }

        // A value outside 0 to 3 matches no branch, so the buttons and wifiCon keep their previous
        // state and the title is empty.
        if (AppConfig.wifiStatus == 2) {
            bttscan_wifi.EnableButton();

            bttconnect_wifi.setOff();
            AppConfig.wifiCon = true;
            s = s + activity.getResources().getString(R.string.vnc_ok);
        }

        TextView mytextName = (TextView) activity.findViewById(R.id.connection_title);
        mytextName.setText(s);
    }



    //****************************************************************************
    //*****************Funciones para el Menú de ayuda **************************
    //****************************************************************************

    /**
     * Muestra el manual
     */
    @Override
    public void showHelp() {
        // Help is ignored while a task runs; if opening the URL fails, for example because no app
        // handles ACTION_VIEW, the error is swallowed.
        if (mProgressContainer.getVisibility() == View.VISIBLE) {
            return;
        }
        String IDNewsUrl = AppConfig.getURLWifiScanner();

        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(IDNewsUrl)));
        } catch (Exception e) {

        }

    }

    /************************************************************************
     ***************************Funciones WIFI*************************
     ************************************************************************/

    public void scanPrueba(){

        //Crear el intent
        Intent click_intent = AppConfig.getCaptureActivityIntent(this.getActivity().getBaseContext());
        //PArametros de la accion
        click_intent.putExtra("action", 3);
        // ejecutamos  la actividad
        startActivity(click_intent);


    }

    public void scanWIFI() {

        LabeledImageButton bttscan_wifi = (LabeledImageButton) root.findViewById(R.id.scan_wifi);
        // Returns if the scan button reports itself disabled; setStatusString calls DisableButton
        // on it for every status except 2.
        if(!bttscan_wifi.isEnabled())
            return;
        //Crear el intent
        Intent click_intent = AppConfig.getCaptureActivityIntent(this.getActivity().getBaseContext());
        //PArametros de la accion
        click_intent.putExtra("action", 4);
        // ejecutamos  la actividad
        startActivity(click_intent);
    }

    /**
     * wifiCon picks the worker: set means disconnect, clear means connect. Both paths lock the UI
     * first and rely on onPostExecute to unlock it.
     */
    public void connectionWIFI() {
        //Si WIFI se Desconecta
        if (AppConfig.wifiCon) {

            lockUI();

            wifiScannerDisconnectionFragment.doAction();
        } else {

            lockUI();

            wifiScannerConnectionFragment.doAction(false,this);
        }
    }



    @Override
    public synchronized void stopTasksAndRunNewSession() {
        lockUI();
        wifiScannerConnectionFragment.doAction(true,this);
    }


    /************************************************************************
     ***************************Listeners*************************
     ************************************************************************/


    //Boton conectar wifi
    private final static View.OnClickListener connectionWIFIListener = new View.OnClickListener() {
        // The cast assumes content_frame holds a WifiScannerFragment; any other fragment there
        // throws a ClassCastException. Clicks are dropped while the fragment is busy.
        @Override
        public void onClick(View v) {
            FragmentManager fm = ((Activity) v.getContext()).getFragmentManager();
            WifiScannerFragment wifiScannerText = (WifiScannerFragment) fm.findFragmentById(R.id.content_frame);

            // Si el fragmento existe y no esta en ejecucion.
            if (wifiScannerText != null && wifiScannerText.mProgressContainer.getVisibility()!=View.VISIBLE) {
                wifiScannerText.connectionWIFI();
            }
        }

    };
    //Boton scan wifi
    private final static View.OnClickListener scanWIFIListener = new View.OnClickListener() {
        // Follows the same lookup and busy check as the connect listener, then defers to scanWIFI,
        // which also checks the button's enabled state.
        @Override
        public void onClick(View v) {
            FragmentManager fm = ((Activity) v.getContext()).getFragmentManager();
            WifiScannerFragment wifiScannerText = (WifiScannerFragment) fm.findFragmentById(R.id.content_frame);

            // Si el fragmento existe y no esta en ejecucion.
            if (wifiScannerText != null && wifiScannerText.mProgressContainer.getVisibility()!=View.VISIBLE) {
                wifiScannerText.scanWIFI();
            }
        }

    };

    //Boton scan prueba
    private final static View.OnClickListener scanPruebaListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            FragmentManager fm = ((Activity) v.getContext()).getFragmentManager();
            WifiScannerFragment wifiScannerText = (WifiScannerFragment) fm.findFragmentById(R.id.content_frame);

            // Si el fragmento existe y no esta en ejecucion.
            if (wifiScannerText != null && wifiScannerText.mProgressContainer.getVisibility()!=View.VISIBLE) {
                wifiScannerText.scanPrueba();
            }
        }

    };


    //Boton retrocer del wifi
    private final static View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            FragmentManager fm = ((Activity) v.getContext()).getFragmentManager();
            WifiScannerFragment wifiScannerText = (WifiScannerFragment) fm.findFragmentById(R.id.content_frame);

            // Si el fragmento existe y no esta en ejecucion.
            if (wifiScannerText != null && wifiScannerText.mProgressContainer.getVisibility()!=View.VISIBLE) {
                wifiScannerText.finishThis();
            }
        }

    };

    @Override
    public void onPostExecute(final String idfragment, Integer res, Bundle result) {
        if(idfragment!=null && idfragment.equals("FRAGMENT_WifiScannerAsyncConnection")) {

            // The connection branch reads PAR_MSG before checking res, so it requires a non-null
            // result bundle even on failure.
            String s=result.getString("PAR_MSG");

            if(res != null && res.intValue() != 0){
                if(res.intValue()==-1)
                    toastError(s);
            }else{
                toastOK(s);
            }

            unLockUI();

            setStatusString(this);
        }

        if(idfragment!=null && idfragment.equals("FRAGMENT_WifiScannerAsyncDisconnection")) {

            if(res != null && res.intValue() != 0){
                // For a failed disconnection (res -1), a fixed unkown_error resource is shown
                // instead of the worker's message.
                if(res.intValue()==-1)
                    toastError(R.string.unkown_error);
            }else{
                toastOK(result.getString("PAR_MSG"));
            }

            unLockUI();

            setStatusString(this);
        }


    }

    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
    }
}
