package com.zalnerio.xscanpet;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TimePicker;

import androidx.core.content.FileProvider;
import com.google.zxing.client.android.BeepManagerNotFoundBarcode;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.market.Ads;
import com.zalnerio.tools.market.AdsLicences;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveTemplate;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.GPSTools;
import com.shamanland.fab.FloatingActionButton;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Set;

@SuppressWarnings("deprecation")
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    public final boolean debug = false;

    private Set<String> numericVarsSet;

    private ArrayList<ColumnVO> numericColumns; // lista de columnas con datos numéricos para hacer cálculos.
    private ArrayList<ColumnVO> formulaColumns; // lista de columnas con fórmulas para hacer cálculos.
    private boolean hayFormulas;
    private boolean mustBeep;
    int imageId = -1;
    int barCodeButtonId = -1;
    private int mode;
    private int editMode;
    private int callType;
    private String fileName;
    private String barcodeRead;
    TableLayout newItemButtonsContainer;
    Button newItemSaveTemplate;
    Button newItemSaveFile;
    FloatingActionButton editItemSaveButton;
    FloatingActionButton editItemCancelButton;
    boolean fotoChanged = false;
    EditText barCodeButton = null;
    EditText imageEditText = null;
    ImageView imageView = null;
    private LinearLayout progressBar;
    ScrollView formContainer;
    String prevFile;
    View root;
    int pendingDialog = 0; // id del botón que recibe el resultado del diálogo de fecha/hora.
    Uri capturedImageUri = null;
    Uri capturedImageUri_SDK_24 = null;   // FileProvider para Android >= 24
    String photo_file_name = null;
    String pendingFileName;
    int posicion;
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_PHOTO = "DIALOG_DELETE_PHOTO";
    DatePickerDialog datepicker = null;
    TimePickerDialog timepicker = null;
    private boolean pwd1Lock = false;
    private boolean pwd2Lock = false;
    private boolean pwd3Lock = false;
    public BeepManagerNotFoundBarcode itemNotFoundBeeper = null;
    private NewExcelItemAsyncSaveTemplate newItemSaveTemplateFragment;
    private NewExcelItemAsyncSaveFile newItemSaveFileFragment;
    private EditExcelItemAsyncSave editItemSaveFragment;

    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // Only year, month and day are set. The remaining calendar fields keep the current
            // time, and only the date part is formatted.
            try {
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                // monthOfYear is zero-based, as Calendar.MONTH expects, so it is passed through
                // unchanged.
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // pendingDialog holds the id of the button that opened the picker. It must still
                // be valid when the picker returns, which is why it is saved with the instance
                // state.
                String date = AppConfig.getDateFormat(getActivity()).format(cal.getTime());
                ((Button) root.findViewById(pendingDialog)).setText(date);
            } catch (Exception e) {
                e.printStackTrace();
                ((Button) root.findViewById(pendingDialog)).setText("");
            }
        }
    };

    TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            try {
                ((Button) root.findViewById(pendingDialog)).setText(pad(hourOfDay) + ":" + pad(minute));
            } catch (Exception e) {
                e.printStackTrace();
                ((Button) root.findViewById(pendingDialog)).setText("00:00");
            }
        }
    };

    // Recalcula las fórmulas cuando cambia un campo numérico.
    TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Every edit to a numeric field recomputes all formulas. For this reason the watcher
            // is only attached when the form has formula columns.
            calculateFormulas();
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
    };

    RatingBar.OnRatingBarChangeListener ratBarListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            calculateFormulas();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.itemform_activity, container, false);
        onCreateView();

        editItemSaveButton = root.findViewById(R.id.edititem_save_button);
        editItemSaveButton.setOnClickListener(editItemSaveListener);

        editItemCancelButton = root.findViewById(R.id.edititem_cancel_button);
        editItemCancelButton.setOnClickListener(editItemCancelButtonListener);

        newItemButtonsContainer = root.findViewById(R.id.newitem_buttons);

        newItemSaveTemplate = root.findViewById(R.id.newitem_button_addtemplatefile);
        newItemSaveTemplate.setOnClickListener(newItemSaveTemplateListener);

        newItemSaveFile = root.findViewById(R.id.newitem_button_addfile);
        newItemSaveFile.setOnClickListener(newItemSaveFileListener);

        // Obtengo los argumentos del fragmento
        mode = getArguments().getInt("excel_edit_mode", 1);
        editMode = getArguments().getInt("col_edit_mode", 0);
        callType = getArguments().getInt("call_type", 0);
        fileName = getArguments().getString("excel_file", null);
        barcodeRead = getArguments().getString("barcode_contents");
        posicion = getArguments().getInt("excel_pos", 0);

        // In mode 1 the file button gets the OK label. The default argument value is also 1.
        if (mode == 1) {
            newItemSaveFile.setText(getResources().getString(R.string.newitem_button_ok).toString());
        }

        // editMode 0 with mode 1 shows only the save and cancel buttons. editMode 0 with any other
        // mode shows the new-item buttons. Any non-zero editMode always shows save and cancel.
        if (editMode == 0) {

            if (mode == 1) {

                editItemSaveButton.setVisibility(View.VISIBLE);
                editItemCancelButton.setVisibility(View.VISIBLE);
                newItemButtonsContainer.setVisibility(View.GONE);

                newItemSaveTemplate.setVisibility(View.GONE);
                newItemSaveFile.setVisibility(View.GONE);

            } else {
                editItemSaveButton.setVisibility(View.GONE);
                editItemCancelButton.setVisibility(View.GONE);

                newItemButtonsContainer.setVisibility(View.VISIBLE);

                newItemSaveFile.setVisibility(View.VISIBLE);

                // iguala los máximos tamaño de los botones….
                setMaxHeight(newItemSaveFile, newItemSaveTemplate);

                // This margin is hidden only when the new-item button bar is visible.
                LinearLayout m = root.findViewById(R.id.containerBottomMargin);
                m.setVisibility(View.GONE);

            }
        } else {

            editItemSaveButton.setVisibility(View.VISIBLE);
            editItemCancelButton.setVisibility(View.VISIBLE);
            newItemButtonsContainer.setVisibility(View.GONE);

            newItemSaveTemplate.setVisibility(View.GONE);
            newItemSaveFile.setVisibility(View.GONE);

        }

        // Fragmentos sin interfaz que ejecutan las tareas de guardado.
        Fragment fragment;
        Bundle b;
        FragmentManager fm = getFragmentManager();

        // New items need both the save-to-file and save-to-template tasks. Editing an existing row
        // only needs the edit task, so the other two fields stay null.
        if (editMode == 0) {
            // The save tasks run in fragments without a view, registered under a fixed tag. On
            // recreation the existing instance is found by that tag and reused, so a save that is
            // still running keeps its callbacks. The "ID" argument repeats the tag.
            fragment = fm.findFragmentByTag("FRAGMENT_newItemSaveFileAsyncTask");

            if (null == fragment) {
                newItemSaveFileFragment = new NewExcelItemAsyncSaveFile();
                b = new Bundle();
                b.putString("ID", "FRAGMENT_newItemSaveFileAsyncTask");
                newItemSaveFileFragment.setArguments(b);
                fm.beginTransaction().add(newItemSaveFileFragment, "FRAGMENT_newItemSaveFileAsyncTask").commit();
            } else {
                newItemSaveFileFragment = (NewExcelItemAsyncSaveFile) fragment;
            }

            fragment = fm.findFragmentByTag("FRAGMENT_newItemSaveTemplateAsyncTask");
            if (null == fragment) {
                newItemSaveTemplateFragment = new NewExcelItemAsyncSaveTemplate();
                b = new Bundle();
                b.putString("ID", "FRAGMENT_newItemSaveTemplateAsyncTask");
                newItemSaveTemplateFragment.setArguments(b);
                fm.beginTransaction().add(newItemSaveTemplateFragment, "FRAGMENT_newItemSaveTemplateAsyncTask").commit();
            } else {
                newItemSaveTemplateFragment = (NewExcelItemAsyncSaveTemplate) fragment;
            }
        } else {
            fragment = fm.findFragmentByTag("FRAGMENT_editItemSaveAsyncTask");
            if (null == fragment) {
                editItemSaveFragment = new EditExcelItemAsyncSave();
                b = new Bundle();
                b.putString("ID", "FRAGMENT_editItemSaveAsyncTask");
                editItemSaveFragment.setArguments(b);
                fm.beginTransaction().add(editItemSaveFragment, "FRAGMENT_editItemSaveAsyncTask").commit();
            } else {
                editItemSaveFragment = (EditExcelItemAsyncSave) fragment;
            }
        }

        // If the column definitions are not usable, they are rebuilt once and the form is built
        // again. A second failure is not caught, so it propagates out of onCreateView.
        try {
            createForm();
        } catch (Exception e) {
            AppConfig.createExcelCols(getActivity()); // Por si se hubiese perdido la información de las columnas....
            createForm();
        }

        // Read after createForm, so the beep decision comes from the arguments unless the saved
        // state replaces it later.
        mustBeep = getArguments().getBoolean("ITEM_FORM_BEEP", false);

        // Location permission is requested only on platforms with runtime permissions, and only
        // when GPS data is needed.
        if (PermissionsHelper.isDynamicPermissionsActive() && GPSTools.gpsNeeded(getActivity().getApplication().getApplicationContext())) {
            askPermissions();
        }

        AdsLicences.showMarketMenu(getActivity());

        return root;
    }


    // iguala los máximos tamaño de los botones….
    void setMaxHeight(Button btn1, Button btn2) {
        // Only the shorter button is resized. Equal heights leave both buttons unchanged.
        try {
            int max1 = btn1.getHeight();
            int max2 = btn2.getHeight();
            if (max1 > max2) {
                btn2.setHeight(max1);
            }
            if (max2 > max1) {
                btn1.setHeight(max2);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        capturedImageUri = null;
        capturedImageUri_SDK_24 = null;
        photo_file_name = null;
        prevFile = null;

        // The beeper is null unless a beep was played. The empty catch covers that case as well as
        // any failure to close.
        try {
            itemNotFoundBeeper.close();
        } catch (Exception ignore) {
        }
        itemNotFoundBeeper = null;

        // The listeners were only attached when formulas exist, so they are detached only in that
        // case.
        if (hayFormulas) {
            removeListeners();
        }
    }

    private void removeListeners() {
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            ColumnVO col = null;
            try {
                col = (ColumnVO) AppConfig.excelCols.get(i);
                if (col.getData_type().equals(getResources().getString(R.string.db_type_number))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
                    // Each column's input view has the column's index as its view id. The same
                    // index must select both the column in AppConfig.excelCols and the view in
                    // root.
                    EditText et = root.findViewById(i);
                    et.removeTextChangedListener(null);
                } else {
                    if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                        RatingBar ratBar = root.findViewById(i);
                        ratBar.setOnRatingBarChangeListener(null);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // GPS starts only when it is needed and fine location permission has already been granted.
        // Otherwise nothing starts until a later onStart.
        if (GPSTools.gpsNeeded(getActivity().getBaseContext())) {
            if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity())) {
                GPSTools.gpsInit(getActivity().getApplication().getApplicationContext());
            }
        }

    }

    @Override
    public void onStop() {
        // GPS is stopped under the same permission check that allowed it to start.
        if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity())) {
            GPSTools.gpsEnd();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        try {
            itemNotFoundBeeper.close();
        } catch (Exception ignore) {
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        try {
            outState.putSerializable("pwd1Lock", pwd1Lock);
            outState.putSerializable("pwd2Lock", pwd2Lock);
            outState.putSerializable("pwd3Lock", pwd3Lock);
            outState.putSerializable("imageId", imageId);
            outState.putSerializable("barCodeButtonId", barCodeButtonId);
            outState.putSerializable("fotoChanged", fotoChanged);
            outState.putSerializable("pendingFileName", pendingFileName);
            outState.putSerializable("pendingDialog", pendingDialog);
            outState.putSerializable("photo_file_name", photo_file_name);
            outState.putSerializable("prevFile", prevFile);
            outState.putSerializable("mustBeep", mustBeep);

            // The field values themselves are not written to outState. They are copied into
            // AppConfig.rowData, which restoreForm reads back.
            saveForm();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        progressBar = getActivity().findViewById(R.id.progressContainer_itemform);
        formContainer = getActivity().findViewById(R.id.formContainer_itemform);

        if (savedInstanceState != null) {
            // These keys are read back with the same types they were stored with. The integer and
            // string values are read through getInt and getString, which return the same stored
            // objects.
            pwd1Lock = (boolean) savedInstanceState.getSerializable("pwd1Lock");
            pwd2Lock = (boolean) savedInstanceState.getSerializable("pwd2Lock");
            pwd3Lock = (boolean) savedInstanceState.getSerializable("pwd3Lock");
            pendingFileName = (String) savedInstanceState.getSerializable("pendingFileName");
            barCodeButtonId = (int) savedInstanceState.getSerializable("barCodeButtonId");
            imageId = (int) savedInstanceState.getSerializable("imageId");
            fotoChanged = (boolean) savedInstanceState.getSerializable("fotoChanged");
            pendingDialog = savedInstanceState.getInt("pendingDialog");
            photo_file_name = savedInstanceState.getString("photo_file_name");
            prevFile = savedInstanceState.getString("prevFile");
            mustBeep = (boolean) savedInstanceState.getSerializable("mustBeep");

            // Only the photo file name is kept across recreation. Both URIs are rebuilt from it,
            // using the per-file folder "scanpet/PHOTOS_" plus fileName. That means fileName must
            // already have been read from the arguments in onCreateView.
            if (photo_file_name != null) {
                String folderName = "scanpet/PHOTOS_" + fileName;
                String fullFilename = ExternalStoragePublicData.getFileName(folderName, photo_file_name);
                File photo_file = new File(fullFilename);
                capturedImageUri = Uri.fromFile(photo_file);
                // The authority must be the package name followed by
                // ".fileProviders.GenericFileProvider", matching the provider declared for the
                // app. On Android 24 and later, a file: URI cannot be passed to another app, so a
                // content URI is built as well.
                capturedImageUri_SDK_24 = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider", photo_file);
            }

            // A negative id means the form has no image field. Otherwise the field and its preview
            // are found again in the new view tree.
            if (imageId < 0) {
                imageEditText = null;
                imageView = null;
            } else {
                imageEditText = root.findViewById(imageId);
                // The photo preview is looked up at the text field's id plus 400, so the ids given
                // to the form views must keep that offset between each image field and its
                // preview.
                imageView = root.findViewById(imageId + 400);
            }

            // A negative id means no barcode field is bound.
            if (barCodeButtonId < 0) {
                barCodeButton = null;
            } else {
                barCodeButton = root.findViewById(barCodeButtonId);
            }


            // Restoring gets the same single retry after rebuilding the columns. If it still
            // fails, the screen is closed rather than shown with partial data.
            try {
                restoreForm(); // recupera los datos de la fila guardados (si hay)
            } catch (Exception e) {
                // Por si se hubiese perdido la información de las columnas....
                AppConfig.createExcelCols(getActivity().getApplicationContext());
                try {
                    restoreForm(); // recupero los datos de la fila (si hay)
                } catch (Exception e2) {
                    e2.printStackTrace();
                    finishThis();
                }
            }
        }

        // If any save task is still running after a recreation, the UI stays locked. The UI is
        // unlocked only when none of them is running.
        boolean locked = false;

        // If the Async Task is still running, the UI should be locked
        // until the task is finished.
        if ((null != newItemSaveTemplateFragment) && newItemSaveTemplateFragment.getIsRunning()) {
            lockUI();
            locked = true;
        }

        if ((null != newItemSaveFileFragment) && newItemSaveFileFragment.getIsRunning()) {
            lockUI();
            locked = true;
        }

        if ((null != editItemSaveFragment) && editItemSaveFragment.getIsRunning()) {
            lockUI();
            locked = true;
        }

        if (!locked) {
            unlockUI();
        }

        Ads.incTicks(getActivity());


        try {
            // The keyboard is hidden so that the recreated form opens without it. A failure here
            // is ignored.
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The beep plays once, when the form first opens. mustBeep is then cleared, so the value
        // saved in onSaveInstanceState stops it from playing again after a rotation.
        if (mustBeep) {
            itemNotFoundBeeper = new BeepManagerNotFoundBarcode(getActivity());
            try {
                itemNotFoundBeeper.playBeepSoundAndVibrate();
            } catch (Exception ignore) {
            }
            mustBeep = false;
        } else {
            itemNotFoundBeeper = null;
        }

    }

    // Guarda los datos del formulario en AppConfig.rowData.
    private void saveForm() {
        // The list is replaced on every save, so rowData only ever holds the current form. A
        // column that fails to save is skipped, and later columns are still saved.
        AppConfig.rowData = new ArrayList<>();

        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            try {
                ColumnVO col = (ColumnVO) AppConfig.excelCols.get(i);
                saveRow(col, i);
            } catch (Exception e) {
            }
        }

    }

}
