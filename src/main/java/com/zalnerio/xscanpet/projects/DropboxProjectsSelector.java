/*
 * Shows the Dropbox project folders as a list of cards and lets the user add, activate, inspect or
 * delete a project. onResume runs printItemList, which locks the UI and starts LoaderAsyncTask;
 * that task lists the folders under dropboxProjects, deletes local copies missing from the cloud,
 * puts the local project entry first and hands the cards to updateAdapter. Card taps and popup
 * menu choices pass through confirmation dialogs (answered in onDialogDone) into
 * processCloudAsync, which gives a numeric action to a retained headless fragment. The fragment
 * reports back through onPostExecute(tag, result, params), and afterCloudPostProcess then reloads
 * the list, unlocks the UI or, after action 1, asks for the master password and sends action 2.
 * pendingProjectName and popupmenuCard carry the chosen project between these steps.
 */
package com.zalnerio.xscanpet.projects;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.dropbox.core.v2.DbxClientV2;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenu;
import com.zalnerio.tools.CardPopupMenu.CardPopupMenuItem;
import com.zalnerio.tools.cards.MyFileCardVO;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.CustomDialogMessage3Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.AppConfig;
import com.zalnerio.xscanpet.PreferencesSaveSettingsTool;
import com.zalnerio.xscanpet.R;
import com.zalnerio.xscanpet.asyncFragments.AsyncFragmentBase;
import com.zalnerio.xscanpet.cloud.DropboxHelperV2;
import com.shamanland.fab.FloatingActionButton;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardArrayAdapter;
import it.gmariotti.cardslib.library.view.CardListView;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.ListIterator;

/**
 * Implements the dialog and async fragment callbacks so that confirmation dialogs and finished
 * cloud actions both call back into this activity.
 */
@SuppressWarnings("deprecation")
public class DropboxProjectsSelector extends Activity
implements OnDialogDoneListener, ActivityCompat.OnRequestPermissionsResultCallback, AsyncFragmentBase.AsyncFragmentCallbacks
{
    private final boolean debug = false;

    /**
     * Static, so its value is shared beyond this instance; processCloudAsync sets it, and it is
     * also written into and read back from the saved instance state.
     */
    public static boolean dropboxActionDone = false;	// true en cuanto se lanza una accion sobre Dropbox

    FloatingActionButton addButton;
    FloatingActionButton backButton;

    /**
     * lockUI and unLockUI show only one of these at a time; the visibility of mProgressContainer
     * is the busy flag that the buttons and onBackPressed test before acting.
     */
    protected View mListContainer;
    protected View mProgressContainer;

    CardListView mListView;
    /**
     * Created empty in onCreate and attached to mListView only by updateAdapter, so the list stays
     * empty until a load succeeds.
     */
    CardArrayAdapter mAdapter;

    CardPopupMenu popupmenu;		// popup menu de las cards de proyecto
    MyFileCardVO popupmenuCard;		// card correspondiente al item sobre la que pulsamos para mostrar el popupmenu


    /**
     * Ids given to the popup menu items in onCreate and switched on in popupmenuListener.
     */
    private final int ACTION_ACTIVATE = 1;
    private final int ACTION_INFO = 2;
    private final int ACTION_RENAME = 3;
    private final int ACTION_DELETE = 4;
    /**
     * Fragment tags for the confirmation dialogs; onDialogDone uses the tag to tell which dialog
     * is answering.
     */
    private final String DIALOG_ACTIVATE  = "DIALOG_ACTIVATE";
    private final String DIALOG_INFO      = "DIALOG_INFO";
    private final String DIALOG_RENAME    = "DIALOG_RENAME";
    private final String DIALOG_DELETE    = "DIALOG_DELETE";

    /**
     * Kept across recreation through the saved instance state, and cleared in cloudPostProcess
     * unless the returned message is the log-in prompt.
     */
    String pendingProjectName;			// 2 fases -> fase 1 se pide confirmacion -> fase 2 se llama a la accion
    // esta variable sirve para almacenar el nombre del proyecto y llamar a la fase 2 con ella.

    private boolean pwd1Lock = false;
    /**
     * Together with pwd1Lock, these flags record which configured passwords guard adding a
     * project; addButtonListener works them out again on each press, and its dialog accepts a
     * match with any flagged one.
     */
    private boolean pwd2Lock = false;
    private boolean pwd3Lock = false;


    /**
     * Null until DropboxHelperV2.createClient succeeds; printItemList and openDropboxConnection
     * try again to create it when it is null.
     */
    private DbxClientV2 dropboxClient;
    /**
     * Folder names from the last load with the local project entry at index 0; LoaderAsyncTask
     * writes it from its background thread and getProjectList reads it, so it is null until a load
     * has run.
     */
    ArrayList<String> listaFicheros = null;
    /**
     * Headless fragment kept in the FragmentManager under the tag
     * "DropboxProjectsSelector_AsyncCloud"; it runs cloud actions, and the results return through
     * onPostExecute(String, Integer, Bundle).
     */
    private DropboxProjectsSelector_AsyncCloud fragmentAsyncCloud;
    /**
     * Set by openDropboxConnection; while it is true, printItemList finishes the activity if no
     * client can be made, and the loader's onPostExecute treats a null card list as a link error.
     */
    public boolean dropboxFirstActionDone = false;



    /**
     * Does nothing while the progress view is visible. A password is asked for only when at least
     * one of the three passwords is non-blank and flagged for adding projects; for example, with
     * only pwd2 set and flagged, typing pwd1's value fails because pwd1Lock stays false.
     */
    private final View.OnClickListener addButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            PermissionsHelper.resetIsAndroiddialogShowing();
            if (mProgressContainer.getVisibility() != View.VISIBLE) {
                {
                    // Reset first so that flags from an earlier press do not carry over when the
                    // settings have changed.
                    pwd1Lock = false;
                    pwd2Lock = false;
                    pwd3Lock = false;
                    if (AppConfig.getPwd1(v.getContext()) != null && !AppConfig.getPwd1(v.getContext()).trim().equals("")) {
                        if (AppConfig.getPwd1_add_project(v.getContext())) {
                            pwd1Lock = true;
                        }
                    }
                    if (AppConfig.getPwd2(v.getContext()) != null && !AppConfig.getPwd2(v.getContext()).trim().equals("")) {
                        if (AppConfig.getPwd2_add_project(v.getContext())) {
                            pwd2Lock = true;
                        }
                    }
                    if (AppConfig.getPwd3(v.getContext()) != null && !AppConfig.getPwd3(v.getContext()).trim().equals("")) {
                        if (AppConfig.getPwd3_add_project(v.getContext())) {
                            pwd3Lock = true;
                        }
                    }


                }

                if (pwd1Lock || pwd2Lock || pwd3Lock) {
                    String pwd_dialog_text = getResources().getString(R.string.pwd_dialog_text);
                    String chapter_pwd = getResources().getString(R.string.chapter_pwd);
                    String dialog_ok = getResources().getString(R.string.ok);

                    // The dialog is built on the button's context and shown without waiting; the
                    // check runs later in the positive button handler.
                    final EditText  input = new EditText(v.getContext());
                    new AlertDialog.Builder(v.getContext()).setTitle(chapter_pwd).setMessage(pwd_dialog_text)
                            .setView(input)
                            .setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String res = input.getText().toString();
                                    if(res == null) {
                                        ToastError(R.string.pwd_dialog_error);
                                        return;
                                    }

                                    // One exact match against any flagged password is enough; the
                                    // typed text is compared untrimmed, even though blankness was
                                    // tested on trimmed values.
                                    boolean cool = false;
                                    if(pwd1Lock && (res.equals(AppConfig.getPwd1(getApplicationContext())))) cool = true;
                                    if(pwd2Lock && (res.equals(AppConfig.getPwd2(getApplicationContext())))) cool = true;
                                    if(pwd3Lock && (res.equals(AppConfig.getPwd3(getApplicationContext())))) cool= true;

                                    if(cool) {
                                        // addProject finishes this activity once the wizard has
                                        // started.
                                        addProject();
                                    }else {
                                        ToastError(R.string.pwd_dialog_error);
                                    }
                                }
                            }).show();
                } else {
                    addProject();
                }
            }
        }
    };

    /**
     * Like the add button, it does nothing while an operation is in progress.
     */
    private final View.OnClickListener backButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            PermissionsHelper.resetIsAndroiddialogShowing();
            if (mProgressContainer.getVisibility() != View.VISIBLE) {
                finishThis();
            }
        }
    };



    /**
     * Builds the views and popup menu, tries to create a Dropbox client (starting authentication
     * when it cannot), and reattaches or creates the retained async fragment; the UI starts locked
     * only when that fragment reports an action still running.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        this.setContentView(R.layout.projects_activity);

        mListView = (CardListView) this.findViewById(R.id.lista_items);

        // creamos un adapter
        mAdapter = new CardArrayAdapter(this, new LinkedList<Card>());


        mListContainer = this.findViewById(R.id.listContainer_projects_activity);
        mProgressContainer = this.findViewById(R.id.progressContainer_projects_activity);

        addButton = (FloatingActionButton) findViewById(R.id.add_button_projects);
        addButton.setOnClickListener(addButtonListener);
        backButton = (FloatingActionButton) findViewById(R.id.back_button_projects);
        backButton.setOnClickListener(backButtonListener);

        popupmenu = new CardPopupMenu(this, 1);
        // Labels come from the first three entries of project_selector_opc_menu, added in the
        // order activate, info, delete, so the array needs at least three entries;
        // popupmenuListener switches on the action id, not the position.
        String[] cardProjectsMenu = getResources().getStringArray(R.array.project_selector_opc_menu);
        CardPopupMenuItem activar = new CardPopupMenuItem(ACTION_ACTIVATE, cardProjectsMenu[0], getResources().getDrawable(R.drawable.ic_webhook_dark));
        popupmenu.addActionItem(activar);
        CardPopupMenuItem info = new CardPopupMenuItem(ACTION_INFO, cardProjectsMenu[1], getResources().getDrawable(R.drawable.ic_information_outline));
        popupmenu.addActionItem(info);
        CardPopupMenuItem delete = new CardPopupMenuItem(ACTION_DELETE, cardProjectsMenu[2], getResources().getDrawable(R.drawable.ic_delete));
        popupmenu.addActionItem(delete);
        popupmenu.setOnActionItemClickListener(popupmenuListener);





        // se trata de crear el cliente dropbox
        dropboxClient = DropboxHelperV2.createClient(getApplicationContext());
        // A null client means the helper could not build one from stored data, so authentication
        // is started; printItemList tries again to create the client on resume.
        if(dropboxClient == null) {
            DropboxHelperV2.initAuthentication(this);
        }

        FragmentManager fm = getFragmentManager();
        // Looked up by the same tag used in the add below, so a second fragment is never added
        // while one is retained.
        fragmentAsyncCloud = (DropboxProjectsSelector_AsyncCloud) fm.findFragmentByTag("DropboxProjectsSelector_AsyncCloud");
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (fragmentAsyncCloud == null) {
            fragmentAsyncCloud = new DropboxProjectsSelector_AsyncCloud();
            Bundle args = new Bundle();
            // The ID string is the same value that onPostExecute(String, Integer, Bundle) compares
            // the returned tag against.
            args.putString("ID", "DropboxProjectsSelector_AsyncCloud");
            fragmentAsyncCloud.setArguments(args);
            fm.beginTransaction().add(fragmentAsyncCloud, "DropboxProjectsSelector_AsyncCloud").commit();
        }

        // Restores the busy state after recreation: locked while the retained fragment still runs
        // an action, unlocked otherwise.
        boolean running = false;
        if(fragmentAsyncCloud != null) {
            if (fragmentAsyncCloud.getIsRunning()) {
                lockUI();
                running = true;
            }
        }
        if(!running){
            unLockUI();
        }


    }




    /**
     * Saves the selected card, the pending project and both flags, so a confirmation dialog
     * answered after recreation still acts on the right project.
     */
    @Override
    public void onSaveInstanceState(Bundle inState) {
        super.onSaveInstanceState(inState);

        try {
            // popupmenuCard must be Serializable for putSerializable; any failure while saving is
            // printed and ignored, and the remaining values are then skipped.
            inState.putSerializable("popupmenuCard", popupmenuCard);
            inState.putSerializable("pendingProjectName", pendingProjectName);
            inState.putSerializable("dropboxFirstActionDone", this.dropboxFirstActionDone);
            inState.putSerializable("dropboxActionDone", DropboxProjectsSelector.dropboxActionDone);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Restores the values saved above; the platform calls this after onCreate and before onResume,
     * so printItemList sees the restored dropboxFirstActionDone.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if(savedInstanceState != null) {
            popupmenuCard = (MyFileCardVO) savedInstanceState.getSerializable("popupmenuCard");
            pendingProjectName = (String) savedInstanceState.getSerializable("pendingProjectName");
            this.dropboxFirstActionDone = (Boolean) savedInstanceState.getSerializable("dropboxFirstActionDone");
            DropboxProjectsSelector.dropboxActionDone = (Boolean) savedInstanceState.getSerializable("dropboxActionDone");

        }

    }



    /**
     * Reloads the list on every resume, so returning from authentication or another screen shows
     * the current cloud folders.
     */
    public void onResume() {
        super.onResume();

        try{
            setTitle(getResources().getString(R.string.projects)+ " - " + getResources().getString(R.string.dropbox));
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(R.drawable.ic_dropbox);
        }catch(Exception e){
            e.printStackTrace();
        }

        // Project folders are kept on external storage, so without writable storage an error is
        // shown and the activity is finished.
        if ( !ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly() ) {
            toastError(R.string.error_SDnotpresent);
            this.finishThis();
        }

        printItemList();           // carga el contenido de listaFicheros en las cards

    }

    /**
     * Locks the UI before loading; LoaderAsyncTask.onPostExecute unlocks it or ends the activity.
     * The client check is skipped until openDropboxConnection has run once, so it applies only to
     * later resumes.
     */
    private void printItemList(){
        lockUI();
        if(dropboxFirstActionDone) {
            // sin cliente dropbox no se puede mostrar nada
            if(dropboxClient == null) {
                dropboxClient = DropboxHelperV2.createClient(getApplicationContext());
            }

            if (dropboxClient == null) {
                toastError(R.string.dropbox_link_ko);
                finishThis();
            }
        }

        if(openDropboxConnection()){
            // The task holds the activity only weakly, and the base context and client directly.
            LoaderAsyncTask task = new LoaderAsyncTask(dropboxClient, this, getBaseContext());
            task.execute();
        }
    }


    /**
     * Puts the app icon back on the action bar that onResume replaced with the Dropbox icon.
     */
    public void onPause(){
        super.onPause();
        try{
            ActionBar actionBar = getActionBar();
            actionBar.setIcon(R.drawable.icon2);
        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Dismisses the popup menu so it does not stay attached to a stopping window; any exception
     * from dismiss is swallowed.
     */
    public void onStop(){
        try {
            popupmenu.dismiss();

        }catch(Exception e){}

        super.onStop();



    }


    /**
     * Resets the shared Android dialog flag before finishing, as every other user-triggered exit
     * here does.
     */
    private final void finishThis(){
        PermissionsHelper.resetIsAndroiddialogShowing();
        finish();
    }

    /**
     * Hides both buttons and the list and shows the progress view; handlers that see the progress
     * view visible refuse input.
     */
    private void lockUI(){
        try{
            addButton.setVisibility(View.INVISIBLE);
            backButton.setVisibility(View.INVISIBLE);
            mListContainer.setVisibility(View.INVISIBLE);
            mProgressContainer.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.GONE);
        }catch(Exception e){e.printStackTrace();}
    }

    private void unLockUI(){
        try{
            addButton.setVisibility(View.VISIBLE);
            backButton.setVisibility(View.VISIBLE);
            mListContainer.setVisibility(View.VISIBLE);
            mProgressContainer.setVisibility(View.GONE);
            mListContainer.setVisibility(View.VISIBLE);
        }catch(Exception e){e.printStackTrace();}
    }



    /**
     * Overloads for a string resource id and for a ready-made message, used for errors returned by
     * the async fragment.
     */
    private void toastError(int resId){
        ToastTools.showErrorToast(this, resId);
    }
    private void toastError(String resId){
        ToastTools.showErrorToast(this, resId);
    }
    // digamos a populate

    private void updateAdapter(ArrayList<Card> cards){
        // A null list, which the loader returns on failure, leaves the current cards as they are;
        // otherwise the adapter is emptied, refilled and attached again.
        if(cards!=null) {
            mAdapter.clear();		// mAdapter.notifyDataSetChanged(); is called by this function under the hood
            mAdapter.addAll(cards);
            mListView.setAdapter(mAdapter);
        }
    }

    private void ToastError(int resId){
        ToastTools.showErrorToast(this, resId);
    }

    /**
     * Starts the cloud wizard with the cloud type and the slash-joined project names, then
     * finishes this activity, so the list is rebuilt when it is opened again.
     */
    private void addProject(){
        Intent add = new Intent(this, CloudWizard_P1_Activity.class);

        Bundle b = new Bundle();
        b.putString("PROJECT_CLOUD_TYPE", "DROPBOX");
        String lista = getProjectList();
        b.putString("PROJECT_CLOUD_LIST_OF_PROJECTS", lista);

        add.putExtras(b);
        startActivity(add);

        finishThis();
    }

    /**
     * Joins listaFicheros with a slash after each name, the local entry included; with ["L",
     * "alpha", "beta"] it returns "L/alpha/beta/". listaFicheros must already be loaded, since
     * iterating a null list throws.
     */
    private String getProjectList(){
        String projectsList = "";

        ListIterator<String> iter = listaFicheros.listIterator();
        while(iter.hasNext()){
            String str = iter.next();
            projectsList = projectsList + str + "/";
        }

        return projectsList;
    }

    /**
     * Back is passed on only when no operation is showing the progress view.
     */
    @Override
    public void onBackPressed() {
        PermissionsHelper.resetIsAndroiddialogShowing();
        if(mProgressContainer == null) super.onBackPressed();
        if(mProgressContainer.getVisibility() != View.VISIBLE) super.onBackPressed();
    }
    /**
     * Confirmacion de los dialogos de borrar y activar proyecto
     */
    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // Both dialogs act on pendingProjectName, stored when the dialog was shown; a cancelled
        // answer does nothing and leaves the name stored. The activate branch calls
        // message.toString(), so that dialog must return a non-null message.
        if(tag.equals(DIALOG_DELETE) && (!cancelled)) {
            borrarProyectoAction(pendingProjectName);
        }

        if(tag.equals(DIALOG_ACTIVATE) && (!cancelled)) {
            activarProyectoAction(pendingProjectName, message.toString());
        }

    }
    /**
     * Get information on the current project
     */
    private void infoProyecto(String proyecto) {
        // Action code 5 asks the fragment for the project's info; no new name is needed.
        processCloudAsync(proyecto, null, 5);
    }

    /**
     * Only shows the confirmation; the name is stored so that onDialogDone can act on it when the
     * dialog answers, even after recreation.
     */
    private void activarProyecto(String proyecto) {

        pendingProjectName = proyecto;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        String s1 = String.format(getResources().getString(R.string.project_activate_confirm), proyecto);
        // Three-button dialog whose first two buttons carry the master and client role labels and
        // whose third cancels; its answer arrives in onDialogDone under DIALOG_ACTIVATE.
        CustomDialogMessage3Buttons.newInstance(
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_webhook_dark,
                getResources().getString(R.string.projects_button),
                s1,
                R.drawable.dialogbox_shape_rect_material_orange, R.drawable.ic_voice,0,getResources().getString(R.string.projects_devicerole_master),
                R.drawable.dialogbox_shape_rect_material_green,R.drawable.ic_ear_hearing,0,getResources().getString(R.string.projects_devicerole_client),
                R.drawable.dialogbox_shape_rect_material_red, R.drawable.ic_action_cancel,R.anim.dialogbox_zoom_blink,null
        ).show(ft, DIALOG_ACTIVATE);

    }

    private void activarProyectoAction(String proyecto, String mensaje) {

        if(proyecto == null) return;

        // Action code 4 is sent through processCloudAsync, which locks the UI while the fragment
        // works.
        processCloudAsync(proyecto, null, 4);

    }


    /**
     * Pide confirmacion antes de borrar el proyecto.
     **/
    private void borrarProyecto(String proyecto) {

        // Stored for onDialogDone, as in activarProyecto.
        pendingProjectName = proyecto;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        String s1 = String.format(getResources().getString(R.string.delete_project), proyecto);
        // Two-button confirm and cancel dialog; a confirmed answer arrives in onDialogDone under
        // DIALOG_DELETE.
        CustomDialogMessage2Buttons.newInstance(
                R.drawable.dialogbox_shape_rect_material_blue,
                R.drawable.ic_action_warning,
                getResources().getString(R.string.delete_project_title),
                s1,
                R.drawable.dialogbox_shape_circle_material_green,
                R.drawable.ic_delete,
                R.anim.dialogbox_zoom_blink,
                null,
                R.drawable.dialogbox_shape_circle_material_red,
                R.drawable.ic_action_cancel,
                0,
                null
        ).show(ft, DIALOG_DELETE);


    }


    private void borrarProyectoAction(String proyecto) {

        if(proyecto == null) return;

        lockUI();

        // Action code 1 opens the delete path; when it succeeds, afterCloudPostProcess asks for
        // the master password and then sends action 2 for the same pendingProjectName.
        processCloudAsync(proyecto, null, 1);

    }

    /**
     * popupmenuCard is set by whichever view opened the menu; if it is null, the exception from
     * reading its title is caught and the tap is ignored.
     */
    private CardPopupMenu.OnActionItemClickListener popupmenuListener = new CardPopupMenu.OnActionItemClickListener(){

        @Override
        public void onItemClick(CardPopupMenu source, int pos, int actionId) {
            PermissionsHelper.resetIsAndroiddialogShowing();
            try {

                String proyecto= popupmenuCard.mainTitle;

                switch(actionId) {
                    case ACTION_ACTIVATE:
                        activarProyecto(proyecto);
                        break;

                    case ACTION_INFO:
                        infoProyecto(proyecto);
                        break;

                    case ACTION_DELETE:
                        borrarProyecto(proyecto);
                        break;
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };

    /**
     * Reports whether any card in the list already has this title, treating a null name as a
     * duplicate; every adapter item is cast to MyCard, which holds for lists built by
     * LoaderAsyncTask.
     */
    private boolean nombreProyectoRepetido(String name) {

        if(name == null) return true;

        ListAdapter adapter = mListView.getAdapter();
        int count = adapter.getCount();

        for(int i = 0; i < count; i++) {
            MyCard card = (MyCard)adapter.getItem(i);
            if( (name.equals(card.vo.mainTitle)) ){
                return true;
            }
        }

        return false;

    }




    /**
     * Shown after action 1 succeeds; the text entered is checked against the project's local
     * config in preguntarPwdMasterAction.
     */
    public void preguntarPwdMaster() {

        String pwd_dialog_text = getResources().getString(R.string.input_master_pwd);
        String chapter_pwd = getResources().getString(R.string.chapter_pwd);
        String dialog_ok = getResources().getString(R.string.ok);

        final EditText  input = new EditText(this);
        new AlertDialog.Builder(this).setTitle(chapter_pwd).setMessage(pwd_dialog_text)
                .setView(input)
                .setPositiveButton(dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String res = input.getText().toString();
                        preguntarPwdMasterAction(res, input);
                    }
                }).show();
    }

    /**
     * Hides the keyboard, reads the master password from the project's local config file and
     * compares it exactly with the input. A match locks the UI and sends action code 2 for
     * pendingProjectName; a mismatch shows the password error, and any failure to open or read the
     * file shows the download error naming that file.
     */
    private void preguntarPwdMasterAction(String res, View v) {

        if(res == null) {
            ToastTools.showErrorToast(this, R.string.pwd_dialog_error);
        }

        try {
            InputMethodManager imm = (InputMethodManager) this.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }catch(Exception e){
            e.printStackTrace();
        }

        boolean cool = false;

        // Used only in the error message; the file is opened through the folder path on the next
        // line, which is relative to the external storage root.
        String file = pendingProjectName + "/conf/.project.properties.xml";
        String folder = "scanpet/dropboxProjects/" + pendingProjectName + "/conf";
        // sacar el .project.properties.xml en una cadena y extraer el parametro pwdmaster
        String s1 = null;
        try {
            FileInputStream fis = new FileInputStream(ExternalStoragePublicData.getFile(folder, ".project.properties.xml"));
            s1 = PreferencesSaveSettingsTool.getPwdMasterFromFromConfigFile(fis);


            // A null input never matches, and a null value read from the file never equals any
            // input.
            if( ( res != null ) && res.equals(s1)) cool = true;

            if(cool) {
                lockUI();
                try {
                    // If sending the action throws, the UI is unlocked and the delete error is
                    // shown for the project.
                    processCloudAsync(pendingProjectName, null, 2);
                }catch(Exception e) {
                    unLockUI();
                    ToastTools.showErrorToast(this, String.format(getResources().getString(R.string.err_delete_file), pendingProjectName));

                }

            }else {
                ToastTools.showErrorToast(this, R.string.pwd_dialog_error);
            }

        }catch (Exception e) {
            ToastTools.showErrorToast(this, String.format(getResources().getString(R.string.download_ko), file) );
        }

    }


    /**
     * Marks that a connection has been tried, then reuses the client or tries once to create one;
     * false means no client is available and the caller skips its cloud work.
     */
    private boolean openDropboxConnection(){

        dropboxFirstActionDone = true;

        if(dropboxClient != null){
            return true;
        }else{
            dropboxClient = DropboxHelperV2.createClient(getApplicationContext());

            if(dropboxClient == null) {
                return false;
            }
        }

        return true;
    }


    private void debugToast(String s1){
        Toast.makeText(this, s1,Toast.LENGTH_SHORT).show();
    }


    /**
     * Every cloud action goes through here. A null project name is dropped silently; otherwise
     * both flags are set and, if a client can be had, the UI is locked and the fragment runs
     * myAction on the shared client, with the result arriving in onPostExecute(String, Integer,
     * Bundle).
     */
    private void processCloudAsync(String proyectName, String newProjectName, int myAction){
        if(proyectName == null) return;

        dropboxActionDone = true;
        dropboxFirstActionDone = true;

        if( this.openDropboxConnection() ) {

            lockUI();
            fragmentAsyncCloud.doAction(dropboxClient,proyectName, newProjectName, myAction);

        }
    }


    /**
     * Card for one project folder, inflating card_scanpet_file_inner_layout; its MyFileCardVO
     * holds the title, type and thumbnail and becomes popupmenuCard when the menu is opened from
     * it.
     */
    public static class MyCard extends Card {

        MyFileCardVO vo;
        /**
         * Cleared for the local project card so that its popup button is hidden.
         */
        boolean contextualButtonVisible = true;

        public MyCard(Context ctx) {
            super(ctx, R.layout.card_scanpet_file_inner_layout);
            vo = new MyFileCardVO();
        }

        public void setContextualButtonNotVisible(){
            contextualButtonVisible = false;
        }

        /**
         * Called by the card library when the inner view is bound; it colours the title and title
         * bar by vo.tipo and wires the contextual button to the activity's popup menu.
         */
        @Override
        public void setupInnerViewElements(ViewGroup parent, View view) {
            try {

                LinearLayout myLayout = (LinearLayout) parent.findViewById(R.id.inner_title_bar);
                TextView mTitle = (TextView) parent.findViewById(R.id.main_inner_title);
                ImageView mThumb = (ImageView) parent.findViewById(R.id.main_inner_thumbnail);
                ImageView contextualButton = (ImageView) parent.findViewById(R.id.contextual_button);		// popup menu

                // INVISIBLE rather than GONE keeps the button's space, so the title sits where it
                // does on the other cards.
                if(!contextualButtonVisible) contextualButton.setVisibility(View.INVISIBLE);

                if (mTitle != null)
                    mTitle.setText(vo.mainTitle);

                if (mThumb != null) {
                    mThumb.setImageDrawable(getContext().getResources().getDrawable(vo.resourceIdThumb));
                }
                // The normal colour is set first so that a tipo outside 0 to 2 still gets a
                // defined title colour.
                mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
                // tipo: 0 = normal, 1 = proyecto activo, 2 = proyecto local
                switch(vo.tipo) {
                    case 0:
                        mTitle.setTextColor(getContext().getResources().getColor(R.color.file_normal));
                        myLayout.setBackgroundColor(getContext().getResources().getColor(R.color.gray_background));
                        break;

                    case 1:
                        mTitle.setTextColor(getContext().getResources().getColor(R.color.file_output));
                        myLayout.setBackgroundColor(getContext().getResources().getColor(R.color.file_output_bg));
                        break;

                    case 2:
                        mTitle.setTextColor(getContext().getResources().getColor(R.color.file_template));
                        myLayout.setBackgroundColor(getContext().getResources().getColor(R.color.file_template_bg));
                        break;

                }

                View.OnClickListener listener = new View.OnClickListener()
                {
                    @Override public void onClick(View v)
                    {
                        // The cast expects the view's context to be this activity; popupmenuCard
                        // is set before the menu is shown so that popupmenuListener knows which
                        // project was picked.
                        DropboxProjectsSelector activity = (DropboxProjectsSelector) (Activity) v.getContext();
                        if(activity!=null) {
                            activity.popupmenuCard = vo;
                            activity.popupmenu.show(v);
                        }
                    }
                };
                contextualButton.setOnClickListener(listener);

            }catch(Resources.NotFoundException e){
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the project cards off the main thread and delivers them to updateAdapter on the main
     * thread; it is static so it captures no activity, which it reaches only through actRef.
     */
    static class LoaderAsyncTask extends AsyncTask<Void, Void, ArrayList<Card>> {

        // Prevent leak
        WeakReference<DropboxProjectsSelector> actRef;
        Context appBaseCtx;
        private DbxClientV2 dropboxClient;

        LoaderAsyncTask(DbxClientV2 client, DropboxProjectsSelector act, Context appBaseCtx){
            this.appBaseCtx = appBaseCtx;
            this.dropboxClient = client;
            this.actRef = new WeakReference<>(act);
        }

        @Override
        protected ArrayList<Card> doInBackground(Void... params) {
            ArrayList<Card> cards = new ArrayList<>();
            try {
                // The local project's display name; it is inserted as the first entry and is what
                // marks the local card below.
                String localProject = appBaseCtx.getResources().getString(R.string.projects_local_project);

                // carpeta local de los proyectos dropbox
                ExternalStoragePublicData.createDirectory("scanpet/dropboxProjects");

                try {
                    // Any failure is printed and ignored, and the listing carries on.
                    DropboxHelperV2.createFolder(this.dropboxClient, "dropboxProjects");
                }catch(Exception e) {
                    e.printStackTrace();
                }


                // Written into the activity field from the background thread; a null result means
                // no folder list could be read.
                actRef.get().listaFicheros =
                        DropboxHelperV2.getFoldersInFolder(dropboxClient, "dropboxProjects");

                // Local project folders whose names are not among the cloud folders are deleted;
                // with a null cloud list estaEnLista returns false for every name, so every local
                // folder is removed.
                try {
                    ArrayList<String> listaDirsDeLocales = ExternalStoragePublicData.getFoldersInPath("scanpet/dropboxProjects");
                    borrarDirsLocaclesNoEnCloud(listaDirsDeLocales, actRef.get().listaFicheros);
                }catch(Exception e){
                    e.printStackTrace();
                }

                // no existe directorio: ninguno en cloud
                if(actRef.get().listaFicheros == null) {
                    actRef.get().listaFicheros = new ArrayList<>();
                    actRef.get().listaFicheros.add(0, appBaseCtx.getResources().getString(R.string.projects_local_project)); // incluimos local
                }else{

                    // Sorted by String natural order before the local entry is inserted, so the
                    // local entry always comes first; ["beta", "alpha"] becomes ["L", "alpha",
                    // "beta"]. Uppercase names sort before lowercase ones.
                    Collections.sort(actRef.get().listaFicheros);

                    actRef.get().listaFicheros.add(0, localProject);
                }


                if(actRef.get().listaFicheros != null) {
                    // recorrido de 0..n -> n cards
                    String activeProjectName;
                    activeProjectName = null;
                    // A project is marked active only when the stored active project belongs to
                    // the DROPBOX cloud type.
                    if(AppConfig.getProjectsActiveProjectCloudType(appBaseCtx)!=null) {
                        if (AppConfig.getProjectsActiveProjectCloudType(appBaseCtx).equals("DROPBOX")) {
                            activeProjectName = AppConfig.getProjectsActiveProjectName(appBaseCtx);
                        }
                    }

                    ListIterator<String> iter = actRef.get().listaFicheros.listIterator();
                    // Card ids run from 0 in list order, so the local card gets id 0.
                    int idx_aux = 0;
                    while(iter.hasNext()){
                        try {
                            String titulo = iter.next();

                            MyCard myCard = new MyCard(actRef.get());

                            myCard.vo.id = idx_aux;
                            idx_aux++;
                            myCard.vo.mainTitle = titulo;
                            // The local card gets type 2, the phone icon and no popup button.
                            if( titulo.equals(localProject) ) {

                                myCard.vo.tipo = 2;
                                myCard.vo.resourceIdThumb = R.drawable.ic_cellphone_android_light;
                                myCard.setContextualButtonNotVisible();

                            }else {
                                // The active cloud project gets type 1 and the check icon; every
                                // other folder gets type 0.
                                if( activeProjectName!= null && ( titulo.equals(activeProjectName))  ) {
                                    myCard.vo.tipo = 1;
                                    myCard.vo.resourceIdThumb = R.drawable.ic_cloud_check_light;
                                }else {
                                    myCard.vo.tipo = 0;
                                    myCard.vo.resourceIdThumb = R.drawable.ic_cloud;
                                }
                            }

                            // A tap on any card, the local one included, opens the activate
                            // confirmation for its title.
                            myCard.setOnClickListener(new Card.OnCardClickListener() {
                                @Override public void onClick( Card card, View view) {

                                    DropboxProjectsSelector activity = (DropboxProjectsSelector) (Activity) view.getContext();
                                    if(activity!=null) {
                                        activity.activarProyecto(((MyCard)card).vo.mainTitle);
                                    }
                                }
                            });


                            // Only cloud projects get the long-press popup menu, matching the
                            // hidden popup button on the local card.
                            if( !( titulo.equals(localProject) ) ) {
                                myCard.setOnLongClickListener(new Card.OnLongCardClickListener() {
                                    @Override public boolean onLongClick( Card card, View view) {
                                        createPopupMenu(card, view);
                                        return true;
                                    }
                                });
                            }

                            cards.add(myCard);
                        }catch(Exception e){
                            // A card that fails to build is skipped; idx_aux may already have
                            // advanced, so the ids can then have gaps.
                            continue;
                        }



                    }
                }
            }catch(Exception e){
                // Any other failure returns null, which onPostExecute handles as a failed load.
                cards = null;
            }

            return cards;
        }

        /**
         * Deletes each local folder under scanpet/dropboxProjects whose name is not in the cloud
         * list; one failed deletion is printed and the loop goes on.
         */
        private void borrarDirsLocaclesNoEnCloud(ArrayList<String> localList, ArrayList<String> cloundFileList){

            ListIterator<String> l1 = localList.listIterator();
            while(l1.hasNext()){
                String localFile = l1.next();
                if(!estaEnLista(localFile, cloundFileList)){
                    try {
                        ExternalStoragePublicData.deleteDirAndSubDirs("scanpet/dropboxProjects", localFile);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }


        }

        /**
         * Exact, case-sensitive match; a null string or a null list gives false.
         */
        private boolean estaEnLista(String str, ArrayList<String> lista){
            if(str!=null && lista!=null) {
                ListIterator<String> li = lista.listIterator();
                while (li.hasNext()) {
                    String str2 = li.next();
                    if(str.equals(str2)) return true;
                }
            }
            return false;
        }




        /**
         * Same effect as the contextual button: stores the card's data as popupmenuCard, or null
         * for a null card, then shows the menu on the pressed view.
         */
        private void createPopupMenu(Card card, View view) {

            DropboxProjectsSelector activity = (DropboxProjectsSelector) (Activity) view.getContext();
            if(activity!=null) {
                if(card!=null) activity.popupmenuCard = ((MyCard)card).vo;
                else activity.popupmenuCard = null;
                activity.popupmenu.show(view);
            }
        }



        /**
         * Runs on the main thread. A null list unlocks the UI if no connection was tried, and
         * otherwise shows the link error and finishes; a good list fills the adapter and unlocks.
         * If anything here throws, the activity is finished if it can still be reached.
         */
        @Override
        protected void onPostExecute(ArrayList<Card> cards) {
            try {
                if (cards == null) {


                    if(!actRef.get().dropboxFirstActionDone){
                        actRef.get().unLockUI(); //before this we locked the UI
                        return;
                    }

                    actRef.get().toastError(R.string.dropbox_link_ko);
                    actRef.get().finish();

                } else {
                    actRef.get().updateAdapter(cards);
                    actRef.get().unLockUI();
                }
            }catch(Exception e){
                try {
                    actRef.get().finish();
                }catch(Exception e2){
                    e2.printStackTrace();
                }
            }


        }
    }




    /**
     * Resultado de una accion del fragment asincrono de Dropbox.
     *
     * @param tag    identificador del fragment que termina.
     * @param result 0 o null si ha ido bien, -1 si ha fallado.
     * @param params parametros de la accion ejecutada.
     */
    @Override
    public void onPostExecute(String tag, Integer result, Bundle params) {

        // Only results from the fragment tagged DropboxProjectsSelector_AsyncCloud are handled. A
        // null or 0 result passes the returned params to cloudPostProcess; -1 shows PAR_RETMSG as
        // an error and unlocks; any other code leaves the UI as it is.
        if( (tag != null) && tag.equals("DropboxProjectsSelector_AsyncCloud") ) {
            if( (result == null) || (result == 0) ){
                cloudPostProcess(params.getString("PAR_PROJECTNAME"),
                        params.getString("PAR_NEWPROJECTNAME"),
                        params.getInt("PAR_IDACTION"),
                        params.getString("PAR_RETMSG") );
            }else {
                if (result == -1) {
                    String retMsg = params.getString("PAR_RETMSG");
                    toastError(retMsg);
                    unLockUI();
                }
            }

        }

    }


    /**
     * Unlocks, shows any returned message as info, and clears the card selection.
     * pendingProjectName is kept when the message is null or equals cloud_please_log_before, so
     * the same project can be retried after logging in; an exception while comparing clears it.
     */
    private void cloudPostProcess(String proyectName, String newProjectName, int myAction, String retMsg ){

        unLockUI();
        if(retMsg != null) ToastTools.showInfoToast(this, retMsg);
        try {
            if((retMsg != null) && (!retMsg.equals(getResources().getString(R.string.cloud_please_log_before)))){
                pendingProjectName = null;
            }
        }catch(Exception e) {pendingProjectName = null;}
        popupmenuCard = null;

        afterCloudPostProcess(proyectName, newProjectName, myAction);
    }


    /**
     * Actions 2, 3 and 6 reload the list through printItemList, which locks the UI until loading
     * ends; any other action just unlocks, and action 1 is followed by the master password prompt.
     * If that step throws, the activity is finished.
     */
    private void afterCloudPostProcess(String proyectName, String newProjectName, int action) {
        switch (action) {

            case 2:
            case 3:
            case 6:
                try {
                    printItemList();
                }catch(Exception e){e.printStackTrace();}
                break;

            default:
                try {
                    unLockUI();
                    if (action == 1) {
                        preguntarPwdMaster();
                    }
                }catch(Exception e){
                    finish();
                }
                break;

        }

    }









}
