/*
 * Drives a settings screen for shared projects: it enables or disables preference groups according
 * to whether a shared project is active and whether this device is its master or a client. Role
 * switches and password changes are confirmed through typed-password dialogs that share the static
 * pendingValue and write to AppConfig only on a match. Each such write is followed by
 * loadUI(true), which reinflates the screen and rebinds every listener. Dropbox linking sets
 * dropboxPendingAuthStore before the OAuth flow and finishes in onResume. Google Drive linking
 * goes through a permission check, the account picker in onActivityResult, and then folder
 * creation on a ProgressThread that reports back through the handler.
 */
package com.zalnerio.xscanpet;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.widget.EditText;
import android.widget.Toast;

import com.dropbox.core.android.Auth;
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

public class PreferencesProjects extends PreferenceFragment {

    CheckBoxPreference projectsActivated = null, transformGSheet = null;
    ListPreference deviceRoles = null;
    /**
     * Section groups that the three blockUIAs methods switch on and off together; they are rebound
     * on every loadUI call because reinflating the screen replaces the preference objects.
     */
    PreferenceCategory passwordGroup = null, featureslockedGroup = null,
            photoConfigGroup = null, conflictResolutionGroup = null,
            dropboxGroup = null, gdriveGroup = null;
    /**
     * Base context of the host activity, captured in onCreate and passed to every AppConfig call;
     * listeners and dialogs read it later, so it must be set before loadUI runs.
     */
    Context ctx = null;
    Activity act = null;
    /**
     * Holds the most recently shown password dialog; each new dialog replaces it.
     */
    AlertDialog dialog = null;

    private static final String[] DRIVE_SCOPES = { "https://www.googleapis.com/auth/drive" };
    /**
     * Id passed to createDialog and ProgressThread; the thread runs createFolder only when its id
     * equals this value, and the handler later uses it as typeBar for removeDialog.
     */
    private final int CREATE_DIR = 391; //Request code
    /**
     * Request code for the Drive consent screen launched by createFolder; onActivityResult reruns
     * folder creation when it returns RESULT_OK.
     */
    private final int REQUEST_AUTHORIZATION_CREATE_DIR = 342; //Request code
    private GoogleAccountCredential mCredential = null;
    private Drive mService = null;
    private String mAccountName = null;

    private DbxClientV2 dropboxClient;
    /**
     * True while the user is away in the Dropbox OAuth flow; onResume clears it and stores the key
     * once, and it survives recreation through onSaveInstanceState and onActivityCreated.
     */
    private boolean dropboxPendingAuthStore = false;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.projects_preferences);
        ctx = getActivity().getBaseContext();
        act = getActivity();

        // The XML was just inflated above, so no reinflation is needed here.
        loadUI(false);

    }//onCreate

    /**
     * Chooses one of three UI states from AppConfig: master device in a shared project, client
     * device in a shared project, or no shared project.
     */
    public void setUI() {

        // Both conditions must hold; an active projects flag on a local project still gets the
        // fully locked layout.
        if (!AppConfig.isActiveProjectLocalProject(ctx) && AppConfig.getProjectsActive(ctx)) { //we have a project defined

            if (!AppConfig.isDeviceAMasterDevice(ctx)) {
                blockUIAsClientDevice();
            } else {
                blockUIAsMasterDevice();
            }
        } else { //not joined to any project or local project
            blockUIAsLocalProject();
        }

    }//setUI

    /**
     * Looks up every preference, attaches the listeners and applies setUI; force is true after a
     * listener has written new values to AppConfig, so that the widgets are rebuilt from stored
     * state.
     */
    public void loadUI(boolean force) {

        try {

            if (force) {
                // Clears the current screen first so the XML is inflated into a fresh root instead
                // of being merged into the existing one.
                this.setPreferenceScreen(null);
                addPreferencesFromResource(R.xml.projects_preferences);
            }//refresh Preferences

            projectsActivated = (CheckBoxPreference) findPreference("projects_preferences_activate");
            deviceRoles = (ListPreference) findPreference("projects_preferences_devicerole");
            transformGSheet = (CheckBoxPreference) findPreference("projects_preferences_transform_to_googlesheet");

            passwordGroup = (PreferenceCategory) findPreference("export2");
            featureslockedGroup = (PreferenceCategory) findPreference("export3");
            photoConfigGroup = (PreferenceCategory) findPreference("export4");
            conflictResolutionGroup = (PreferenceCategory) findPreference("export5");

            dropboxGroup = (PreferenceCategory) findPreference("dropbox");
            gdriveGroup = (PreferenceCategory) findPreference("gdrive");

            // The listeners are fields, so the same instances are reattached on every reload.
            projectsActivated.setOnPreferenceChangeListener(projectsActivatedListener);

            deviceRoles.setOnPreferenceChangeListener(deviceRoleListener);

            EditTextPreference mpwd = (EditTextPreference) findPreference("projects_preferences_masterpassword");
            mpwd.setOnPreferenceChangeListener(changepwdmaster);

            EditTextPreference cpwd = (EditTextPreference) getPreferenceScreen().findPreference("projects_preferences_clientpassword");
            cpwd.setOnPreferenceChangeListener(changepwdclient);

            findPreference("dropbox_usr").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Set before leaving for the Dropbox authentication screen so onResume knows
                    // to store the key when the user comes back.
                    dropboxPendingAuthStore = true;
                    Auth.startOAuth2Authentication(getActivity().getApplicationContext(),
                            CloudConfig.Dropbox_appKey);
                    return true;
                }
            });

            findPreference("gdrive_usr").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    gDriveLink(preference);
                    return true;
                }
            });


            // Runs after every reference is bound, because the blockUIAs methods dereference all
            // of them.
            setUI();

        } catch (Exception e) {

            // On any failure, for example a missing preference key giving a NullPointerException,
            // the host activity is relaunched with its own intent plus SETTING_FRAGMENT 12 and the
            // current one is finished.
            Intent launch = act.getIntent();
            Bundle values = new Bundle();
            values.putInt("SETTING_FRAGMENT", 12);
            launch.putExtras(values);
            startActivity(launch);
            act.finish();

        }
    }

    private void blockUIAsMasterDevice() {

        deviceRoles.setEnabled(true);
        transformGSheet.setEnabled(true);
        passwordGroup.setEnabled(true);
        featureslockedGroup.setEnabled(true);
        photoConfigGroup.setEnabled(true);
        conflictResolutionGroup.setEnabled(true);

        dropboxGroup.setEnabled(true);
        gdriveGroup.setEnabled(true);

    }

    /**
     * A client keeps the role list and both cloud groups enabled so it can switch role or link an
     * account, while the settings that belong to the master stay locked.
     */
    private void blockUIAsClientDevice() {
        deviceRoles.setEnabled(true);
        transformGSheet.setEnabled(false);
        passwordGroup.setEnabled(false);
        featureslockedGroup.setEnabled(false);
        photoConfigGroup.setEnabled(false);
        conflictResolutionGroup.setEnabled(false);

        dropboxGroup.setEnabled(true);
        gdriveGroup.setEnabled(true);

    }

    /**
     * No shared project: every group is disabled, including cloud linking.
     */
    private void blockUIAsLocalProject() {
        deviceRoles.setEnabled(false);
        transformGSheet.setEnabled(false);
        passwordGroup.setEnabled(false);
        featureslockedGroup.setEnabled(false);
        photoConfigGroup.setEnabled(false);
        conflictResolutionGroup.setEnabled(false);

        dropboxGroup.setEnabled(false);
        gdriveGroup.setEnabled(false);
    }

    /**
     * Shows a password prompt for joining as newValue ("MASTER" or anything else, treated as
     * client); the role is written to AppConfig only when the typed text equals the stored
     * password of that role.
     */
    private void askForJoinPassword(final Context context, final String oldValue, String newValue) {

        final String pwd;
        String title;
        String msg;
        final EditText input;
        String btnOK;

        if (newValue == null) {
            return;
        }

        btnOK = getResources().getString(R.string.ok);

        // The OK handler reads the shared pendingValue rather than newValue, so the requested role
        // is parked here.
        pendingValue = newValue;

        if (newValue.equals("MASTER")) {

            title = getResources().getString(R.string.projects_preferences_masterpassword_title);
            msg = getResources().getString(R.string.projects_preferences_masterpassword_input);

            pwd = AppConfig.getProjectMasterPassword(ctx);

        } else {
            title = getResources().getString(R.string.projects_preferences_clientpassword_title);
            msg = getResources().getString(R.string.projects_preferences_clientpassword_input);

            pwd = AppConfig.getProjectClientPassword(ctx);
        }

        // With no stored password no dialog appears; the role is left unchanged because the caller
        // has already returned false.
        if (pwd == null) {
            return;
        }

        input = new EditText(context);

        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(msg)
                .setView(input)
                .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable value = input.getText();

                        String s1 = value.toString();

                        // Exact comparison with no trimming: a stored "1234" rejects " 1234". On a
                        // match the role is saved and the screen is rebuilt, and on a mismatch the
                        // pending role is dropped.
                        if (s1 != null && pwd.equals(s1)) { //join
                            AppConfig.setProjectDeviceRole(ctx, pendingValue);
                            ToastTools.showOkToast(getActivity(), R.string.projects_preferences_join_ok);
                            pendingValue = null;
                            loadUI(true);
                        } else {//password mismatch
                            ToastTools.showErrorToast(getActivity(), R.string.pwd_dialog_error);
                            pendingValue = null;
                        }

                    }
                }).show();

    }

    /**
     * Static, so it is shared by every instance and by the role and both password flows. It holds
     * the requested role or the first password entry until OK is tapped, and is set to null after
     * each OK.
     */
    private static String pendingValue = "";

    /**
     * Two-step master password change: the EditTextPreference dialog provides the first entry and
     * this listener asks for it again. Typing "abc" then "abd" shows the error toast and saves
     * nothing.
     */
    Preference.OnPreferenceChangeListener changepwdmaster = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {

            pendingValue = newValue.toString();

            String msgRetype = getResources().getString(R.string.retype_pwd);
            String title = getResources().getString(R.string.projects_preferences_masterpassword_title);
            String btnOK = getResources().getString(R.string.ok);

            final EditText input = new EditText(preference.getContext());

            dialog = new AlertDialog.Builder(preference.getContext())
                    .setTitle(title)
                    .setMessage(msgRetype)
                    .setView(input)
                    .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Editable value = input.getText();

                            String s1 = value.toString();

                            // The value is stored through AppConfig only when both entries match
                            // exactly.
                            if (s1 != null && pendingValue != null && pendingValue.equals(s1)) {
                                AppConfig.setProjectMasterPassword(ctx, s1);
                                ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);
                                pendingValue = null;
                                loadUI(true);
                            } else {
                                ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
                                pendingValue = null;
                            }
                        }
                    }).show();

            // Returning false stops the framework from persisting the first entry on its own, so
            // AppConfig.setProjectMasterPassword is the only write.
            return false;
        }//change

    };//listener

    /**
     * Same retype-and-confirm flow as changepwdmaster, but stores the client password.
     */
    Preference.OnPreferenceChangeListener changepwdclient = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {

            pendingValue = newValue.toString();

            String msgRetype = getResources().getString(R.string.retype_pwd);
            String title = getResources().getString(R.string.projects_preferences_clientpassword_title);
            String btnOK = getResources().getString(R.string.ok);

            final EditText input = new EditText(preference.getContext());

            dialog = new AlertDialog.Builder(preference.getContext())
                    .setTitle(title)
                    .setMessage(msgRetype)
                    .setView(input)
                    .setPositiveButton(btnOK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Editable value = input.getText();

                            String s1 = value.toString();

                            if (s1 != null && pendingValue != null && pendingValue.equals(s1)) {
                                AppConfig.setProjectClientPassword(ctx, s1);
                                ToastTools.showOkToast(getActivity(), R.string.msg_pwd_ok);
                                pendingValue = null;
                                loadUI(true);
                            } else {
                                ToastTools.showErrorToast(getActivity(), R.string.msg_pwd_error);
                                pendingValue = null;
                            }
                        }
                    }).show();

            // False for the same reason as the master listener: only a confirmed match reaches
            // AppConfig.
            return false;
        }//change

    };//listener

    /**
     * Toggling the checkbox either way resets all project settings to defaults: master role, no
     * passwords, the default feature locks, photo saving disabled, conflict policies of ASKUSER
     * for the master and ABORT for the client, and no active project info.
     */
    Preference.OnPreferenceChangeListener projectsActivatedListener = new Preference.OnPreferenceChangeListener() {

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {

            // A CheckBoxPreference delivers its new value as a Boolean.
            boolean onOff = (Boolean) newValue;

            AppConfig.setProjectsActive(ctx, onOff);
            AppConfig.setProjectDeviceRole(ctx, "MASTER");

            //password
            AppConfig.setProjectMasterPassword(ctx, null);
            AppConfig.setProjectClientPassword(ctx, null);
            AppConfig.setProjectTransformToGSheet(ctx, true);

            //locked features
            AppConfig.setClientFeatureLockedNewFile(ctx, false);
            AppConfig.setClientFeatureLockedContinueFile(ctx, false);

            AppConfig.setClientFeatureLockedFiles(ctx, false);
            AppConfig.setClientFeatureForceSync(ctx, false);
            AppConfig.setClientFeatureLockedWifiScan(ctx, true);
            AppConfig.setClientFeatureLockedConfiguration(ctx, true);
            AppConfig.setClientFeatureLockedProjects(ctx, true);
            AppConfig.setClientFeatureLockedWizard(ctx, true);
            AppConfig.setClientFeatureLockedUserID(ctx, false);
            AppConfig.setClientFeatureLockedSaveEditItem(ctx, false);
            AppConfig.setClientFeatureLockedAddNewItem(ctx, false);
            AppConfig.setClientFeatureLockedAddNewItemTemplate(ctx, false);

            //save photo options
            AppConfig.setProjectsSavePhotoQuality(ctx, "DISABLED");
            AppConfig.setProjectsPhotosInBackground(ctx, false);

            //conflict resolution
            AppConfig.setProjectsConflictMasterTemplate(ctx, "ASKUSER");
            AppConfig.setProjectsConflictMasterOutput(ctx, "ASKUSER");
            AppConfig.setProjectsConflictClientTemplate(ctx, "ABORT");
            AppConfig.setProjectsConflictClientOutput(ctx, "ABORT");


            //active project info
            AppConfig.setProjectsActiveProjectName(ctx, null);
            AppConfig.setProjectsActiveProjectCloudType(ctx, null);
            AppConfig.setProjectsActiveProjectWorkflowType(ctx, null);
            AppConfig.setProjectsActiveProjectCreatorDeviceId(ctx, null);

            // The reinflated screen shows the reset values and the new lock state.
            loadUI(true);

            // The checkbox does not persist itself; the on/off state is saved only through
            // AppConfig.setProjectsActive above.
            return false;
        }

    };

    /**
     * Guards role changes: a role without a password (null or whitespace only) is taken at once by
     * returning true, and a role with a password opens askForJoinPassword and returns false, so
     * the list keeps its old value until the password is confirmed.
     */
    Preference.OnPreferenceChangeListener deviceRoleListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(final Preference preference, Object newValue) {
            // Maps the chosen value to its position in the entry values; a value not found gives
            // -1, which matches neither branch and falls through to return true.
            int selIndex = deviceRoles.findIndexOfValue(newValue.toString()); //0=MASTER, 1=CLIENT

            if (selIndex == 0) {  //selected MASTER

                //has a password?
                String pwd = AppConfig.getProjectMasterPassword(ctx);

                if (pwd == null || pwd.trim().equals("")) { //no has one, join selected device
                    blockUIAsMasterDevice();
                } else { //ask for join password
                    // Example: choosing MASTER with master password "x1" stored opens the prompt;
                    // typing "x1" sets the role to MASTER and reloads the screen.
                    askForJoinPassword(preference.getContext(), AppConfig.getProjectDeviceRole(ctx), "MASTER");
                    return false;
                }

            } else  if (selIndex == 1) {  //selected CLIENT

                //has a password?
                String pwd = AppConfig.getProjectClientPassword(ctx);

                if (pwd == null || pwd.trim().equals("")) { //no has one, join selected device
                    blockUIAsClientDevice();
                } else { //ask for join password
                    askForJoinPassword(preference.getContext(), AppConfig.getProjectDeviceRole(ctx), "CLIENT");
                    return false;
                }

            }

            // Accepting the change lets the ListPreference save the new role itself.
            return true;

        }//change

    };//listener

    /**
     * Starts Google Drive linking, asking for the accounts permission first on systems that grant
     * it at runtime; the answer arrives in onRequestPermissionsResult, where code 11 resumes the
     * link.
     */
    public void gDriveLink(Preference preference) {
        PermissionsHelper.resetIsAndroiddialogShowing();

        if (PermissionsHelper.isDynamicPermissionsActive() &&
                !PermissionsHelper.isGetAccountsPermissionGranted(this)) {
            PermissionsHelper.requestGetAccountsPermission(this);
        } else {
            gDriveLinkWithPermission(preference.getContext());
        }
    }

    /**
     * The ctx parameter shadows the field of the same name; the credential is built with the full
     * Drive scope.
     */
    public void gDriveLinkWithPermission(Context ctx) {
        // Initialize credentials and let the user pick an account.

        mCredential = GoogleAccountCredential.usingOAuth2(ctx, Arrays.asList(DRIVE_SCOPES));
        // 1041 matches the account picker case in onActivityResult.
        startActivityForResult(mCredential.newChooseAccountIntent(), 1041);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Called first on every result so PermissionsHelper knows the system dialog has closed.
        PermissionsHelper.endOfAndroidDialog();

          switch (requestCode) {
              case 11:

                  // A grant continues with the account picker, while a refusal closes the whole
                  // host activity.
                  if (PermissionsHelper.verifyPermissions(grantResults)) {
                      PermissionsHelper.resetIsAndroiddialogShowing();
                      // permission was granted, continue linking the Google Drive account
                      gDriveLinkWithPermission(getActivity().getApplicationContext());
                  } else {
                      // permission denied, close the screen
                      getActivity().finish();
                  }
                  break;

              default:
                  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
          }

     }//onRequestPermissionResult

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the enabled states on every return to the screen.
        setUI();

        if (dropboxPendingAuthStore) {
            // The flag is cleared before the attempt, so a failed link is not retried on the next
            // resume.
            dropboxPendingAuthStore = false;
            try {
                // Stores the key with a null argument and then builds a client from it; a null
                // client or any exception shows the failure toast.
                DropboxHelperV2.storeKey(getActivity().getApplicationContext(), null);
                dropboxClient = DropboxHelperV2.createClient(getActivity().getApplicationContext());
                if (dropboxClient == null) {
                    toastError(R.string.dropbox_link_ko);
                } else {
                    toastOK(R.string.dropbox_link_ok);
                }
            } catch (Exception e) {
                toastError(R.string.dropbox_link_ko);
            }

        }

    }//onResume


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        try {
            // Saves the pending Dropbox flag so a fragment recreated while the user is in the
            // browser still finishes the link.
            savedInstanceState.putSerializable("dropboxPendingAuthStore", dropboxPendingAuthStore);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }//onSaveInstanceState

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restores the flag before onResume reads it.
            dropboxPendingAuthStore = (Boolean) savedInstanceState.getSerializable("dropboxPendingAuthStore");
        }
    }

    private void toastError(int msgId) {
        ToastTools.showErrorToast(getActivity(), msgId);
    }

    private void toastOK(int msgId) {
        ToastTools.showStyledToast(getActivity(), msgId, 1, R.drawable.ic_action_accept, Toast.LENGTH_LONG, true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Consent granted for Drive: folder creation runs again in a new background thread.
            case REQUEST_AUTHORIZATION_CREATE_DIR:
                // Respond to result of request for authorization
                if (resultCode == Activity.RESULT_OK) {
                    createDialog(CREATE_DIR);
                } else {
                    ToastTools.showErrorToast(getActivity(), R.string.gdrive_link_ko);
                }
                break;

            // Account picker result: the chosen name is saved to AppConfig, the credential is
            // rebuilt when mCredential is null, and then the Drive service is created and folder
            // creation starts.
            case 1041: // account picker
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        AppConfig.setGDriveUser(getActivity(), accountName);

                        if(mCredential == null) {
                            mCredential = GoogleAccountCredential.usingOAuth2(
                                    getActivity(), Arrays.asList(DRIVE_SCOPES));
                        }

                        mCredential.setSelectedAccountName(accountName);
                        mService = GDriveFragmentHelper.getDriveService(mCredential);

                        createDialog(CREATE_DIR);

                    }
                }
                break;

        }
    }

    /**
     * Runs on ProgressThread and returns the message the handler shows as a toast. When Drive
     * needs user consent it launches the consent screen and returns an empty message, because the
     * outcome arrives later through onActivityResult.
     */
    private String createFolder() {
        try {
            GDriveFragmentHelper.createFolder(mService);
            return getResources().getString(
                    R.string.gdrive_link_ok);
        } catch (UserRecoverableAuthIOException e) {
            startActivityForResult(e.getIntent(),
                    REQUEST_AUTHORIZATION_CREATE_DIR);
            return "";
        } catch (IOException ex) {
            return getResources().getString(
                    R.string.gdrive_link_ko);
        } catch (Exception ex1) {
            ex1.printStackTrace();
            return getResources().getString(
                    R.string.gdrive_link_ko);
        }
    }

    private void toastInfo(String msg) {
        ToastTools.showInfoToast(getActivity(), msg);
    }

    ////////////// threads ////////////

    ProgressDialog progDialog = null;
    ProgressThread progThread = null;
    /**
     * Id of the running task, saved by createDialog and passed by the handler to removeDialog.
     */
    int typeBar;
    int delay = 40;
    /**
     * Starting value of total; the worker resets it to 0, which is the completion signal.
     */
    int maxBarValue = 200; // maximum value in progress bar
    /**
     * Written by the worker thread and read by the handler on the main thread when total reaches
     * 0.
     */
    String resultadoThread;

    // Define the Handler that receives messages from the thread and update the
    // progress
    final Handler handler = new Handler() {
        // A total of 0 or less means the task is finished: the thread is marked DONE, and the
        // dialog is removed and the result shown only while the fragment is still attached.
        public void handleMessage(Message msg) {
            int total = msg.getData().getInt("total");
            progDialog.setProgress(total);
            if (total <= 0) {

                progThread.setState(ProgressThread.DONE);
                if (getActivity() != null) {
                    getActivity().removeDialog(typeBar);
                    toastInfo(resultadoThread);
                }

            }
        }
    };

    // Inner Class
    private class ProgressThread extends Thread {
        // Class constants defining state of the thread
        final static int DONE = 0;
        final static int RUNNING = 1;
        Handler mHandler;
        int id;
        Activity ctx;

        // Set the current state of the thread
        public void setState(int state) {
            mState = state;
        }

        // Constructor with an argument that specifies Handler on main thread
        // to which messages will be sent by this thread.

        ProgressThread(Handler h, int id, Activity act) {
            mHandler = h;
            this.id = id;
            this.ctx = act;
        }

        // Runs the requested task on this thread, then sends a message with
        // total set to zero to the Handler on the main UI thread to signal completion.
        int total;
        int mState;

        /**
         * The loop body sets mState to DONE, so the task runs once: total goes from 200 to 0, and
         * a single message with total 0 tells the handler to finish.
         */
        public void run() {
            mState = RUNNING;
            total = maxBarValue;
            while (mState == RUNNING) {

                if (id == CREATE_DIR) {
                    try {
                        // createFolder catches its own exceptions, so the fallback text here
                        // covers only failures that escape it.
                        resultadoThread = createFolder();
                    } catch (Exception ex) {
                        resultadoThread = "UNEXPECTED ERROR";
                    }
                }

                Message msg = mHandler.obtainMessage();
                total = 0;
                mState = DONE;
                Bundle b = new Bundle();
                b.putInt("total", total);
                msg.setData(b);
                mHandler.sendMessage(msg);

            }
        }
    }

    /**
     * Builds a spinner dialog, starts the worker for the given id and records the id in typeBar;
     * callers here ignore the returned dialog.
     */
    protected Dialog createDialog(int id) {
        progDialog = new ProgressDialog(getActivity());
        progDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progDialog.setMessage(getResources().getString(R.string.please_wait));
        progThread = new ProgressThread(handler, id, getActivity());
        progThread.start();
        typeBar = id;
        return progDialog;
    }

}//class
