/*
 * Runs the first step of a wizard that creates a project in Dropbox or Google Drive: the user
 * enters a name, picks one of two project types and may tick a copy option. A valid entry is saved
 * into the pending fields. processCloudAsync then signs in to the cloud named by the
 * PROJECT_CLOUD_TYPE extra and hands the work to a retained headless fragment, which is found or
 * added under a fixed tag. When sign-in needs another screen, the pending fields and the static
 * doing-action flags carry the request across onActivityResult, onResume and instance-state saving
 * so it can be retried. The fragment answers through onPostExecute, after which the activity
 * either closes or opens P2_Activity for the new project.
 */
package com.zalnerio.xscanpet.projects;

import android.accounts.AccountManager;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.core.v2.DbxClientV2;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.BasicStorage;
import com.zalnerio.tools.wizard.P2_Activity;
import com.zalnerio.tools.wizard.WizardBaseActivity;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.zalnerio.xscanpet.cloud.GDriveFragmentHelper;
import com.shamanland.fab.FloatingActionButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CloudWizard_P1_Activity extends WizardBaseActivity implements AsyncFragmentBase.AsyncFragmentCallbacks{

    /**
     * Builds the OAuth2 credential with the full Drive scope, for both the account chooser and the
     * Drive service.
     */
    private static final String[] DRIVE_SCOPES = { DriveScopes.DRIVE };
    /**
     * Both start null; openGDriveConnection or the account-chooser result fills them once an
     * account name is known.
     */
    private GoogleAccountCredential   mCredential = null;
    private Drive mService    = null;


    protected FloatingActionButton	nextButton;
    protected FloatingActionButton	cancelButton;
    /**
     * lockUI and unLockUI swap these two, so the progress view replaces the form while cloud work
     * runs.
     */
    protected View 		mListContainer;
    protected View 		mProgressContainer;

    EditText projectName;
    Spinner  projectType;
    TextView projectTypeHelp;
    CheckBox projectAsCopy;

    /**
     * cloudType picks the action ("DROPBOX" maps to 1, "GDRIVE" to 2); projectsList holds existing
     * project names joined by "/" and is used for the duplicate-name check.
     */
    String cloudType;
    String projectsList;

    /**
     * The form values captured on submit; a sign-in round trip reuses them to resume the request,
     * and they are saved across activity recreation.
     */
    String pendingProjectName;
    String pendingProjectType;
    boolean pendingProjectAsCopy;

    /**
     * These are static, so they outlive this instance as well as being saved in the instance
     * state; processCloudAsync sets them and clears the Dropbox pair whenever a connection opens.
     */
    public static boolean doingActionDropbox = false;
    public static boolean doingActionDropboxFirstTime = false;
    public static  boolean doingActionGDrive = false;

    private DbxClientV2 dropboxClient;

    private CloudWizard_P1_AsyncCloud fragmentAsyncCloud;

    @Override
    protected int getActionBarDrawable() {
        return R.drawable.wiz_peq;
    }

    @Override
    protected int getActionBarTitle() {
        return R.string.wzd_p1_title;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.cloudwizard_p1_activity);

        Window window = this.getWindow();
        window.getDecorView().setBackgroundColor(getResources().getColor(R.color.white));

        nextButton = (FloatingActionButton) findViewById(R.id.next_button);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                PermissionsHelper.resetIsAndroiddialogShowing();
                createProject();
            }
        });
        Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.amiwiki_wizard_show);
        nextButton.startAnimation(fadeIn);

        cancelButton = (FloatingActionButton) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                PermissionsHelper.resetIsAndroiddialogShowing();
                finish();
            }
        });

        Button buttonCloud = (Button) findViewById(R.id.wizard_button);

        // The in-form button submits exactly like the next button, but lockUI never hides it.
        buttonCloud.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                PermissionsHelper.resetIsAndroiddialogShowing();
                createProject();
            }
        });

        projectName = (EditText) findViewById(R.id.cloud_wizard_project_name);
        projectType = (Spinner) findViewById(R.id.cloud_wizard_project_type);
        projectAsCopy = (CheckBox) findViewById(R.id.cloud_wizard_project_ascopy);
        projectTypeHelp = (TextView) findViewById(R.id.cloud_wizard_project_help);
        projectTypeHelp.setVisibility(View.GONE);

        List<String> list = new ArrayList<String>();
        list.add(getResources().getString(R.string.project_type_1file));
        list.add(getResources().getString(R.string.project_type_nfiles));
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        projectType.setAdapter(adapter);

        // Positions 0 and 1 match the two entries added above; each shows its own help text, which
        // starts hidden.
        projectType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == 0) {
                    projectTypeHelp.setText(R.string.project_type_1file_help);
                    projectTypeHelp.setVisibility(View.VISIBLE);
                }
                if (i == 1) {
                    projectTypeHelp.setText(R.string.project_type_nfiles_help);
                    projectTypeHelp.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        mListContainer 	  = findViewById(R.id.listContainer_cloud_wizard_p1);
        mProgressContainer= findViewById(R.id.progressContainer_cloud_wizard_p1);

        // Looks the fragment up by tag first, so a recreated activity reattaches to the instance
        // already doing the work instead of adding a second one.
        FragmentManager fm = getFragmentManager();
        fragmentAsyncCloud = (CloudWizard_P1_AsyncCloud) fm.findFragmentByTag("FRAGMENT_CloudWizard_P1_AsyncCloud");
        if (fragmentAsyncCloud    == null){
            fragmentAsyncCloud 	   = new CloudWizard_P1_AsyncCloud();
            Bundle bundle = new Bundle();
            bundle.putString("ID", "FRAGMENT_CloudWizard_P1_AsyncCloud");
            fragmentAsyncCloud.setArguments(bundle);
            fm.beginTransaction().add(fragmentAsyncCloud, "FRAGMENT_CloudWizard_P1_AsyncCloud").commit();
        }

        // If the found fragment still reports running, the form stays locked behind the progress
        // view; a fresh or idle fragment leaves it unlocked.
        boolean doUnlock = false;
        if (fragmentAsyncCloud != null){
            if (fragmentAsyncCloud.getIsRunning()){
                doUnlock = true;
                lockUI();
            }
        }
        if (!doUnlock){
            unLockUI();
        }

        // getExtras returns null for an intent without extras, so the starting intent must carry
        // the cloud type and the project list.
        Bundle extras = getIntent().getExtras();
        cloudType     = extras.getString("PROJECT_CLOUD_TYPE");
        projectsList  = extras.getString("PROJECT_CLOUD_LIST_OF_PROJECTS");



    }

    /**
     * Hides the form and both floating buttons behind the progress view; the in-form wizard button
     * is left as it is.
     */
    private void lockUI(){
        mProgressContainer.setVisibility(View.VISIBLE);
        mListContainer.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
    }

    private void unLockUI(){
        mProgressContainer.setVisibility(View.GONE);
        mListContainer.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        cancelButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        try {
            outState.putSerializable("pendingProjectName", pendingProjectName);
            outState.putSerializable("pendingProjectType", pendingProjectType);
            outState.putSerializable("pendingProjectAsCopy", pendingProjectAsCopy);
            outState.putSerializable("doingActionDropbox", doingActionDropbox);
            outState.putSerializable("doingActionDropboxFirstTime", doingActionDropboxFirstTime);
            outState.putSerializable("doingActionGDrive", doingActionGDrive);
        } catch (Exception e ){
            e.printStackTrace();
        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        // Each key is read under the name it was saved with; the Boolean casts unbox, so all six
        // values must come from the same onSaveInstanceState call.
        if (savedInstanceState != null) {

            pendingProjectName     = (String)  savedInstanceState.getSerializable("pendingProjectName");
            pendingProjectType     = (String)  savedInstanceState.getSerializable("pendingProjectType");
            pendingProjectAsCopy   = (Boolean) savedInstanceState.getSerializable("pendingProjectAsCopy");
            doingActionDropboxFirstTime = (Boolean) savedInstanceState.getSerializable("doingActionDropboxFirstTime");
            doingActionDropbox     = (Boolean) savedInstanceState.getSerializable("doingActionDropbox");
            doingActionGDrive      = (Boolean) savedInstanceState.getSerializable("doingActionGDrive");

        }
    }

    @Override
    public void onResume() {

        super.onResume();

        if (doingActionDropboxFirstTime) {
            try{

                if (dropboxClient == null){
                    dropboxClient = DropboxHelperV2.createClient(getApplicationContext());
                    if (dropboxClient == null) DropboxHelperV2.initAuthentication(this);
                }

                if (dropboxClient != null) try {
                    if (doingActionDropbox) {
                        processCloudAsync(pendingProjectName, pendingProjectType, pendingProjectAsCopy, 1);
                    }
                } catch (IllegalStateException ex) {
                    toastError(R.string.dropbox_link_ko);
                    finish();
                }

            } catch (Exception e){
                e.printStackTrace();
           }
        }
    }

    /**
     * After validation, locks the form, copies the three fields into the pending fields, and
     * starts action 1 for "DROPBOX" or action 2 for "GDRIVE"; a thrown exception unlocks the form
     * and shows the create-error toast.
     */
    private void createProject() {

        if (validacion()){

            lockUI();

            pendingProjectName      = projectName.getText().toString();
            pendingProjectType      = projectType.getSelectedItem().toString();
            pendingProjectAsCopy    = projectAsCopy.isChecked();

            try{
                if (cloudType != null && cloudType.equals("DROPBOX"))
                    processCloudAsync(pendingProjectName, pendingProjectType, pendingProjectAsCopy, 1);
                if (cloudType != null && cloudType.equals("GDRIVE"))
                    processCloudAsync(pendingProjectName, pendingProjectType, pendingProjectAsCopy, 2);

            } catch (Exception e) {
                unLockUI();
                ToastTools.showErrorToast(this, getResources().getString(R.string.error_project_create));
            }


        }
    }

    /**
     * Clears old errors, then rejects a blank name, a name BasicStorage calls an invalid file
     * name, a duplicate name or an empty type; the first failure sets its error text and returns
     * false.
     */
    private boolean validacion() {

        projectName.setError(null);
        ((TextView)projectType.getSelectedView()).setError(null);

        if (projectName.getText() == null || projectName.getText().toString().trim().equals("") || !BasicStorage.isValidFileName(projectName.getText().toString())) {
            projectName.setError(getResources().getString(R.string.error_invalid_project_name));
            return false;
        }

        // The duplicate check is exact and case-sensitive on the trimmed name: with projectsList
        // "Alpha/Beta", entering " Beta " fails while "beta" passes.
        String projectName_ = projectName.getText().toString().trim();
        String [] projects = projectsList.split("/");
        for (int i=0; i<projects.length; i++){
            if (projects[i].equals(projectName_)) {
                projectName.setError(getResources().getString(R.string.error_project_name_repeated));
                return false;
            }
        }

        if  (projectType.getSelectedItem().toString() == null || projectType.getSelectedItem().toString().equals("")) {
            ((TextView)projectType.getSelectedView()).setError(getResources().getString(R.string.error_project_type_required));
            return false;
        }

        return true;

    }

    /**
     * Handles results for two Drive request codes and resumes the pending request on success.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        switch (requestCode) {
            // A chosen account is stored in AppConfig, so later openGDriveConnection calls skip
            // the chooser, and the Drive service is built before action 2 is retried; cancelling
            // the chooser unlocks the form.
            case 1041:
                if (resultCode == RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    if (accountName != null) {
                        AppConfig.setGDriveUser(this, accountName);
                        if (mCredential == null)
                            mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DRIVE_SCOPES));
                        mCredential.setSelectedAccountName(accountName);
                        mService = GDriveFragmentHelper.getDriveService(mCredential);
                        processCloudAsync(pendingProjectName, pendingProjectType, pendingProjectAsCopy, 2);
                    }
                } else {
                    unLockUI();
                }
                break;
            // A RESULT_OK reply reruns action 2 with the pending values; any other result shows
            // the Drive link error.
            case 1042:
                if (resultCode == RESULT_OK) {
                    processCloudAsync(pendingProjectName, pendingProjectType, pendingProjectAsCopy, 2);
                } else {
                    toastError(R.string.gdrive_link_ko);
                }
                break;
        }
    }

    private void toastError(int strResource){
        ToastTools.showErrorToast(this, strResource);
    }

    private void toastError(String strResource){
        ToastTools.showErrorToast(this, strResource);
    }

    private void toastOK(int strResource){
        ToastTools.showStyledToast(this, strResource, 1, R.drawable.ic_action_accept, 1, true);
    }

    private void toastOK(String strResource){
        ToastTools.showStyledToast(this, strResource, 1, R.drawable.ic_action_accept, 1, true);
    }

    /**
     * Always builds a fresh credential. With no saved account it launches the chooser under 1041
     * and returns false, so the caller waits for onActivityResult. Otherwise it binds the saved
     * account, builds mService and returns true.
     */
    private boolean openGDriveConnection(){

        String accountName = AppConfig.getGDriveUser(this);
        mCredential = GoogleAccountCredential.usingOAuth2(this, Arrays.asList(DRIVE_SCOPES));

        if (accountName == null){
            startActivityForResult(
                    mCredential.newChooseAccountIntent(),
                    1041);
            return false;
        } else {
            mCredential.setSelectedAccountName(accountName);
            mService = GDriveFragmentHelper.getDriveService(mCredential);
        }

        return true;
    }

    /**
     * Reuses an existing client; otherwise it asks DropboxHelperV2 for one and returns false when
     * that gives null, which means sign-in is needed.
     */
    private boolean openDropboxConnection(){

        if (dropboxClient != null) return true;

        dropboxClient = DropboxHelperV2.createClient(getApplicationContext());

        if (dropboxClient == null){
            return false;
        }

        return true;
    }

    /**
     * Action 1 is Dropbox and action 2 is Drive; the chosen cloud's flags are set before
     * connecting so a sign-in detour can be resumed. Without a connection, only Dropbox starts
     * authentication here, because openGDriveConnection has already launched the Drive chooser.
     * With a connection, the form is locked, the Dropbox flags are cleared and the fragment
     * receives both client fields along with the pending values.
     */
    private void processCloudAsync(final String projectName, final String projectType, final boolean projectAsCopy, final int idAction) {

        boolean hasLogon = true;

        // A null name means nothing is pending, for example after cloudPostProcess has cleared it,
        // so the call does nothing.
        if (projectName == null) return;

        if (idAction == 1){
            doingActionDropbox = true;
            doingActionDropboxFirstTime = true;
            hasLogon = openDropboxConnection();
        }
        if (idAction == 2){
            doingActionGDrive = true;
            hasLogon = openGDriveConnection();
        }

        if (!hasLogon){
            if (dropboxClient == null && doingActionDropbox) {
                DropboxHelperV2.initAuthentication(this);
            }
        } else {
            lockUI();
            doingActionDropbox = false;
            doingActionDropboxFirstTime = false;
            fragmentAsyncCloud.doAction(dropboxClient, mService, projectName, projectType, projectAsCopy, idAction);
        }
    }

    @Override
    public void onPostExecute(String ID, Integer errorCode, Bundle data) {

        if (ID == null)	return;
        if (ID.equals("FRAGMENT_CloudWizard_P1_AsyncCloud")) {

            if (errorCode == null || errorCode == 0) {
                String targetNewProject = data.getString("PAR_PROJECTNAME");
                String targetCloud      = null;
                int  idAction           = data.getInt("PAR_IDACTION");
                String typeProject      = data.getString("PAR_PROJECTTYPE");

                if (idAction == 2)
                    targetCloud = "GDRIVE";
                if (idAction == 1)
                    targetCloud = "DROPBOX";

                cloudPostProcess(targetNewProject, typeProject, targetCloud, data.getBoolean("PAR_PROJECTASCOPY"), idAction, data.getString("PAR_RETMSG"));

            } else if (errorCode == -1) {

                toastError(R.string.error_project_create);
                unLockUI();

            }
        }

    }

    /**
     * Shows any message from the cloud step as an info toast. The pending values are cleared
     * unless the message is the please-log-in text, which keeps them for a retry; a null message
     * leaves them unchanged. A failing resource lookup also clears them.
     */
    private void cloudPostProcess(String projectName, String typeProject, String targetCloud, boolean projectAsCopy, int idAction, String retmsg){

        unLockUI();

        if (retmsg != null) ToastTools.showInfoToast(this, retmsg);

        try {
            if (retmsg != null && !retmsg.equals(getResources().getString(R.string.cloud_please_log_before))) {
                pendingProjectName = null;
                pendingProjectType = null;
                pendingProjectAsCopy = false;
            }
        } catch (Exception e){
            pendingProjectName 	= null;
            pendingProjectType 	= null;
            pendingProjectAsCopy= false;
        }

        afterCloudCreateProject(projectName, typeProject, targetCloud, projectAsCopy, retmsg != null);

    }

    /**
     * A cloud message ends the wizard at once. Otherwise a copy just finishes, while a new project
     * opens P2_Activity with the cloud type, name and project type as extras before this screen
     * closes.
     */
    private void afterCloudCreateProject(String targetNewProject, String typeProject, String targetCloud, final boolean doCopy, boolean messageCloud){
        if (messageCloud) { finish(); return; }
        unLockUI();
        if (!doCopy){
            Bundle arguments = new Bundle();
            Intent intent = new Intent(getBaseContext(), P2_Activity.class);
            arguments.putString("PROJECT_CLOUD_TYPE", targetCloud);
            arguments.putString("PROJECT_WIZARD_NAME", targetNewProject);
            arguments.putString("PROJECT_WIZARD_TYPE", typeProject);
            intent.putExtras(arguments);
            startActivity(intent);
        }
        finish();
    }

}
