/*
 * Lets the user link a Dropbox account and a Google Drive account from a preferences screen. For
 * Dropbox, a click sets a pending flag and starts OAuth; when the fragment resumes, it stores the
 * key, builds a client and toasts the outcome. The flag is kept across recreation through the
 * saved instance state. For Drive, a click checks the accounts permission and then opens the
 * account picker. The chosen account is saved, a Drive service is built, and a ProgressThread
 * creates the backup folder off the main thread. The thread reports back through a Handler, which
 * removes the dialog and toasts the result.
 */
package com.zalnerio.xscanpet;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.xscanpet.cloud.CloudConfig;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;

import java.io.IOException;
import java.util.Arrays;

public class PreferencesCloudFragment extends PreferenceFragment {

    /**
     * Set just before Dropbox OAuth starts so that onResume, which runs when the user returns from
     * the auth screen, knows it must store the token. onResume clears it so later resumes do
     * nothing.
     */
    private boolean dropboxPendingAuthStore = false;
    private com.dropbox.core.v2.DbxClientV2 dropboxClient;



	/* (non-Javadoc)
	 * @see android.preference.PreferenceFragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.email_preferences);
        Preference dropboxPref = findPreference("dropbox_usr");
        dropboxPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {

                // Start the remote authentication
                dropboxPendingAuthStore = true;
                // The result of this flow comes back through onResume, not onActivityResult, so
                // the pending flag is what links the two steps.
                com.dropbox.core.android.Auth.startOAuth2Authentication(PreferencesCloudFragment.this.getActivity().getApplicationContext(), CloudConfig.Dropbox_appKey);
                return true;
            }
        });
        Preference gdrivePref = findPreference("gdrive_usr");
        gdrivePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				gDriveLink(preference);
				return true;
			}
		});
	}

    /**
     * Resets the helper's dialog flag first. It goes straight to the account picker when dynamic
     * permissions are inactive or GET_ACCOUNTS is already granted; otherwise it requests the
     * permission and continues in onRequestPermissionsResult.
     */
    public void gDriveLink(Preference preference) {
        PermissionsHelper.resetIsAndroiddialogShowing();
        if (PermissionsHelper.isDynamicPermissionsActive()) {
            if (PermissionsHelper.isGetAccountsPermissionGranted(this)) {
                gDriveLinkWithPermission(preference.getContext());
            } else {
                PermissionsHelper.requestGetAccountsPermission(this);
            }
        } else {
            gDriveLinkWithPermission(preference.getContext());
        }
    }

    /**
     * Builds a new OAuth2 credential for the full Drive scope and opens its account chooser; the
     * chosen account arrives in onActivityResult under REQUEST_ACCOUNT_PICKER.
     */
    public void gDriveLinkWithPermission(Context ctx) {
        mCredential = GoogleAccountCredential.usingOAuth2(
                ctx,
                Arrays.asList(DRIVE_SCOPES));
        startActivityForResult(
                mCredential.newChooseAccountIntent(),
                REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Request code 11 is handled as the accounts permission asked for by gDriveLink. A grant
     * continues with the application context, and a denial finishes the hosting activity. Any
     * other code goes to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        PermissionsHelper.endOfAndroidDialog();
        // Check that the request code matches the one we give to requestPermissions
        // and process the result
        if (requestCode == 11) {
            if (PermissionsHelper.verifyPermissions(grantResults)) {
                PermissionsHelper.resetIsAndroiddialogShowing();
                gDriveLinkWithPermission(getActivity().getApplicationContext());
            } else { // User denied the permission, close activity
                getActivity().finish();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Store the Dropbox Access Token
        if (dropboxPendingAuthStore) {
            // Cleared before the store attempt, so a failure is toasted once and is not retried on
            // every later resume.
            dropboxPendingAuthStore = false;
            try {
                DropboxHelperV2.storeKey(
                        this.getActivity().getApplicationContext(),
                        null);

                // A null client counts as a failed link, the same as any exception thrown while
                // storing the key or creating the client.
                dropboxClient = DropboxHelperV2.createClient(this.getActivity().getApplicationContext());
                if (dropboxClient == null) {
                    toastError(R.string.dropbox_link_ko);
                } else {
                    toastOK(R.string.dropbox_link_ok);
                }
            } catch (Exception e) {
                toastError(R.string.dropbox_link_ko);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            // Saved so that, if the activity is recreated while the user is on the Dropbox auth
            // screen, the token is still stored on return; onActivityCreated reads it back.
            outState.putSerializable("dropboxPendingAuthStore", dropboxPendingAuthStore);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Unboxing the Boolean requires the key to be present in any non-null saved state.
            dropboxPendingAuthStore = (Boolean) savedInstanceState.getSerializable("dropboxPendingAuthStore");
        }
    }

    private void toastError(int messageId) {
        ToastTools.showErrorToast(getActivity(), messageId);
    }

    private void toastOK(int messageId) {
        ToastTools.showStyledToast(getActivity(), messageId, Toast.LENGTH_LONG, R.drawable.ic_action_accept, 1, true);
    }

    // --- GDriver


    private static final String[] DRIVE_SCOPES = { "https://www.googleapis.com/auth/drive" };

    /**
     * Kept distinct from REQUEST_AUTHORIZATION_CREATE_DIR (342) so onActivityResult can tell the
     * account picker apart from the consent screen.
     */
    private static final int REQUEST_ACCOUNT_PICKER = 1041;

    private GoogleAccountCredential mCredential = null;
    private Drive mService = null;

    private String mAccountName = null;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ACCOUNT_PICKER:
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        AppConfig.setGDriveUser(getActivity(), accountName);
                        // Built again when null, with the same Drive scope, so the selected
                        // account can be set on it.
                        if (mCredential == null) {
                            mCredential = GoogleAccountCredential.usingOAuth2(
                                    getActivity(),
                                    Arrays.asList(DRIVE_SCOPES));
                        }
                        mCredential.setSelectedAccountName(accountName);
                        // The service built here is what createFolder uses on the worker thread,
                        // so it must exist before createDialog starts that thread.
                        mService = GDriveFragmentHelper.getDriveService(mCredential);

                        createDialog(CREATE_DIR);
                    }
                }
                break;
            // Returns from the Google consent screen launched by createFolder. On approval, the
            // whole folder creation runs again through a new ProgressThread.
            case REQUEST_AUTHORIZATION_CREATE_DIR:
                if (resultCode == Activity.RESULT_OK) {
                    createDialog(CREATE_DIR);
                } else {
                    ToastTools.showErrorToast(getActivity(), R.string.gdrive_link_ko);
                }
                break;
        }
    }

    /**
     *
     * Crea un directorio para guardar los backups en Google Drive.
     * Utiliza los apiservicies de Google para ello.
     * Se ejecuta desde un thread por ser una operación de larga duración.
     *
     */

    private final int CREATE_DIR = 391;
    private final int REQUEST_AUTHORIZATION_CREATE_DIR = 342;

    /**
     * Runs on ProgressThread and returns the text the handler toasts. When the user's consent is
     * needed, it launches the consent intent and returns an empty string, and the retry happens in
     * onActivityResult. IOException and any other exception both map to the failure message.
     */
    private String createFolder() {
        try {
            GDriveFragmentHelper.createFolder(mService);
            return this.getResources().getString(R.string.gdrive_link_ok);
        } catch (UserRecoverableAuthIOException e) {
            startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION_CREATE_DIR);
        } catch (IOException e) {
            return this.getResources().getString(R.string.gdrive_link_ko);
        } catch (Exception e) {
            e.printStackTrace();
            return this.getResources().getString(R.string.gdrive_link_ko);
        }
        return "";
    }





	/**
     * ############ PROGRESSDIALOG CONFIG
     */

    ProgressDialog progDialog;
    int typeBar;                    //Type of bar to show
    int maxBarValue = 200;          //Value of Max Value
    int delay = 40;                 //Milliseconds of delay
    String resultadoThread;         //Resultado del thread cuando termine

    /**
     * Created without a Looper, so it is bound to the thread that constructs the fragment, and
     * handleMessage runs there rather than on the worker.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg)
        {
            //Get the current value of the variable total from the message data
            //and update the progress bar.
            int total = msg.getData().getInt("total");
            progDialog.setProgress(total);
            // The worker always sends total 0, so every message takes this branch. It marks the
            // thread DONE, returns early if the fragment is detached (getActivity is null), and
            // otherwise removes the dialog by the id kept in typeBar and toasts the result.
            if (total <= 0){
                progThread.setState(ProgressThread.DONE);
                if (getActivity() == null) {
                    return;
                }
                getActivity().removeDialog(typeBar);
                toastInfo(resultadoThread);
            }
        }
    };

    private void toastInfo(String resultadoThread2) {
        ToastTools.showInfoToast(getActivity(), resultadoThread2);
    }

    /**
     * Builds a spinner dialog, starts a ProgressThread for the given job id, and records that id
     * in typeBar so the handler can remove the dialog by it later.
     */
    protected Dialog createDialog(int id){
        progDialog = new ProgressDialog(getActivity());
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getResources().getString(R.string.please_wait));
        progThread = new ProgressThread(handler, id, getActivity());
        progThread.start();
        typeBar = id;
        return progDialog;
    }

    ProgressThread progThread;

    /**
     * Although run loops while RUNNING, the loop body sets DONE itself, so each thread performs
     * its job exactly once and sends one message.
     */
    private class ProgressThread extends Thread {

        Handler mHandler;
        final static int DONE = 0;
        final static int RUNNING = 1;
        Activity ctx;
        int id = 0;                     //Type in the case we use multiple progress bar types

        ProgressThread(Handler h, int id, Activity ctx) {
            mHandler = h;
            this.id = id;
            this.ctx = ctx;
        }

        int mState;
        int total;

        public void run() {
            mState = RUNNING;
            // Starts at maxBarValue (200) but is set to 0 after the job, so the message always
            // carries 0, which the handler reads as finished.
            total = maxBarValue;
            while (mState == RUNNING) {
                switch(id){
                    case(CREATE_DIR):{
                        try {
                            // Ids other than CREATE_DIR skip the switch and still report
                            // completion with whatever resultadoThread already holds.
                            resultadoThread = createFolder();
                        } catch (Exception e1) {
                            resultadoThread = "UNEXPECTED ERROR";
                        }
                        break;
                    }
                }

                total = 0;
                mState = DONE;
                Message msg = mHandler.obtainMessage();
                Bundle b = new Bundle();
                b.putInt("total", total);
                msg.setData(b);
                mHandler.sendMessage(msg);
            }
        }

        /**
         * The handler calls this with DONE after the loop has already set that state, so the
         * second assignment changes nothing.
         */
        public void setState(int state) {
            mState = state;
        }
    }


}
