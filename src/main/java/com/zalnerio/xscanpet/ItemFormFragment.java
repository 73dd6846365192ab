package com.zalnerio.xscanpet;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.zxing.client.android.BeepManagerNotFoundBarcode;
import com.shamanland.fab.FloatingActionButton;
import com.zalnerio.tools.NavigationDrawer.NavigationDrawerBaseActivity;
import com.zalnerio.tools.customviews.calculatorinputview.activities.CalculatorActivity;
import com.zalnerio.tools.customviews.freedrawview.FreeDrawActivity;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.dialogs.ToastTools;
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
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.ListIterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * ItemFormFragment
 * Fragment para realizar un formulario con los campos
 * que se tienen en una hoja excel
 * Cada fila de la hoja Excel es una columna en la BD
 *
 */
@SuppressWarnings("deprecation")
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener,AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    public static String FRAGMENT_TAG = "ItemFormFragment";
    /**
     * Barcode passed in the "barcode_contents" argument. In mode 0 it fills the main barcode
     * column as read-only text, and after a successful save it is quoted in the confirmation
     * toast, which is only shown when this value is not null.
     */
    private String barcodeRead;

    /**
     * Read from the "call_type" argument, with 0 when absent.
     */
    private int callType;

    /**
     * Modo edicion o no
     * 0 - nuevo item
     */
    private int editMode;

    /**
     * Workbook name from the "excel_file" argument. Besides going to the save fragments, it names
     * the photo folder "scanpet/PHOTOS_" plus this value, which every photo and drawing helper
     * reads and writes.
     */
    private String fileName;


    //region Static constants and data members
    /**request code para seleccion de 1 imagen */
    private static final int SELECT_SINGLE_PICTURE = 101;
    /**request code para la generacion y grabacion de una foto capturada por la camara */
    private static final int TAKE_PICTURE = 301;
    /** request code para la seleccion de varias imagenes */
    private static final int SELECT_MULTIPLE_PICTURE = 201;
    /** request code para el dibujo de nueva imagen */
    private static final int NEW_DRAW = 401;
    /** request code para modificar un dibujo existente  */
    private static final int EDIT_DRAW = 501;

    /**
     * Tags under which the headless save fragments are kept in the FragmentManager. onCreateView
     * and onPostExecute use the same text as string literals, so these values and those literals
     * must stay identical.
     */
    private static final String FRAGMENT_newItemSaveTemplateAsyncTask = "FRAGMENT_newItemSaveTemplateAsyncTask";
    private static final String FRAGMENT_newItemSaveFileAsyncTask = "FRAGMENT_newItemSaveFileAsyncTask";
    private static final String FRAGMENT_editItemSaveAsyncTask = "FRAGMENT_editItemSaveAsyncTask";
    // endregion

    // region views y datos que se utilizan en la gestion de las fotos
	/* Callback for when the button is clicked */
    private static final View.OnClickListener dateButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The fragment is looked up again on every click instead of being captured, because
            // the static listener outlives any single fragment instance. If content_frame holds no
            // fragment, the click is ignored.
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // The button's id is its column index. Parking it in pendingDialog lets
                // mDateSetListener, which gets no view of its own, write the picked date into the
                // right button, and the id is kept in saved state.
                fragment.pendingDialog = v.getId();
                fragment.showDateDialog(fragment.pendingDialog);
            }
        }
    };

	/* Callback for when the button is clicked */
    private static final View.OnClickListener timeButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Same pattern for hour columns. The parked id lets mTimeSetListener write "HH:mm"
                // into the clicked button.
                fragment.pendingDialog = v.getId();
                fragment.showTimeDialog(fragment.pendingDialog);
            }
        }
    };

    /**
     * File name held by a photo or drawing field before a new capture, gallery pick or drawing
     * started. Once the new image is stored, grabarThumbBitmapAndDeleteOld deletes that file and
     * its thumb_ copy. It is also sent to FreeDrawActivity as "photo_id" and kept in saved state.
     */
    String prevFile;


    /**
     * Capturar codigo de barras
     */
    private static final View.OnClickListener barcodeScannerButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) {   return ;  }

            // Scan buttons carry the column index plus 300, so subtracting 300 gives the id of the
            // barcode EditText; for example, column 4 has scan button 304 and field 4. The field
            // is parked so onActivityResult can write the code into it, and barCodeButtonId
            // survives recreation through saved state.
            fragment.barCodeButtonId = v.getId()-300; // barcode button id always > 300
            fragment.barCodeButton = (EditText) fragment.getActivity().findViewById(fragment.barCodeButtonId);
            Intent intent = AppConfig.getCaptureActivityIntent(fragment.getActivity());
            // The scanner starts with request code 0 and an "action" extra of 6. onActivityResult
            // ignores the request code here: it writes AppConfig.barcode into the parked field
            // when the result code is positive.
            intent.putExtra("action", 6) ;
            fragment.startActivityForResult(intent, 0);
        }
    };


    /**
     * Listener para lista de Excel
     */
    private static final View.OnClickListener excellistButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) {   return ;  }
            Intent intent = new Intent(fragment.getActivity(), ExcelSearchList.class);
            // The button's id is the column index. It selects the ColumnVO whose id_list is sent
            // as "action", and the index itself travels as "action1".
            int excelColId= v.getId();
            ColumnVO columnVO=AppConfig.excelCols.get(excelColId);
            intent.putExtra("action",columnVO.getId_list().intValue());
            intent.putExtra("action1",excelColId);
            // FLAG_ACTIVITY_NO_HISTORY keeps the search screen out of the task's history once it
            // is left. The existing flags are preserved by OR-ing them in.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | intent.getFlags());
            fragment.startActivityForResult(intent,0);
         }
    };


    /**
     * Longitude button listener
     */
    private static final View.OnClickListener longitudeButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Both coordinates being exactly zero is treated as having no GPS fix yet, so the
                // user gets a short error toast instead of a 0,0 position.
                if ((GPSTools.longitude == 0 && GPSTools.latitude == 0)) { fragment.toastErrorShort (R.string.nogps); } else{
                    Button button = (Button) v;
                    // FORMAT_DEGREES writes decimal degrees as plain text, such as -3.70379,
                    // rather than degrees, minutes and seconds. The same text is what getForm
                    // later reads from the button.
                    String currentVal = Location.convert(GPSTools.longitude, Location.FORMAT_DEGREES);
                    button.setText(currentVal);
                    try { button.requestFocusFromTouch(); } catch (Exception e){}
                }
            }
        }
    };

    /**
     * Longitude button listener
     */
    private static final View.OnClickListener longitudeButtonListener2 = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                if ((GPSTools.longitude == 0 && GPSTools.latitude == 0)) { fragment.toastErrorShort (R.string.nogps); } else{
                    // The GPS icon button carries the column index plus 200, so subtracting 200
                    // finds the coordinate button in the same row; for example, icon 205 fills
                    // column 5.
                    int editTextId=v.getId()-200;
                    Button button = (Button) fragment.getActivity().findViewById(editTextId);
                    String currentVal = Location.convert(GPSTools.longitude, Location.FORMAT_DEGREES);
                    button.setText(currentVal);
                    try { button.requestFocusFromTouch(); } catch (Exception e){}
                }
            }
        }
    };

    /**
     * Latitude button listener
     */
    private static final View.OnClickListener latitudeButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Same no-fix rule as for longitude: a fix is only taken when at least one
                // coordinate differs from zero.
                if ((GPSTools.longitude == 0 && GPSTools.latitude == 0)) { fragment.toastErrorShort (R.string.nogps); }else{
                    Button button = (Button) v;
                    String currentVal = Location.convert(GPSTools.latitude, Location.FORMAT_DEGREES);
                    button.setText(currentVal);
                    try { button.requestFocusFromTouch(); } catch (Exception e){}
                }
            }
        }
    };

    /**
     * Latitude2 button listener
     */
    private static final View.OnClickListener latitudeButtonListener2 = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Latitude twin of the icon listener: it subtracts 200 to reach the coordinate
                // button and writes the current latitude in decimal degrees.
                if ((GPSTools.longitude == 0 && GPSTools.latitude == 0)) { fragment.toastErrorShort (R.string.nogps); }else{
                    int editTextId=v.getId()-200;
                    Button button = (Button) fragment.getActivity().findViewById(editTextId);
                    String currentVal = Location.convert(GPSTools.latitude, Location.FORMAT_DEGREES);
                    button.setText(currentVal);
                    try { button.requestFocusFromTouch(); } catch (Exception e){}
                }
            }
        }
    };

    /** Callback for delete-photo button */
    private static final View.OnClickListener photoDeleteButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Delete buttons are the column index plus 500, and the preview ImageView is the
                // index plus 400. For column 2: delete button 502, path field 2, preview 402. All
                // three are parked on the fragment for the confirmation dialog.
                fragment.imageId = v.getId()-500;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                String fileName = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId+400);
                // With a file name present, a confirmation dialog opens and the selection stays
                // parked until onDialogDone. With an empty field there is nothing to delete, so
                // the parked selection is cleared at once.
                if (fileName != null && !fileName.trim().equals("")) {
                    fragment.borrarFicherosFoto(fileName);
                }else{
                    fragment.imageEditText = null;
                    fragment.imageView = null;
                    fragment.imageId = -1;
                }
            }
        }
    };

    /** Callback for when take-photo button is clicked */
    private static final View.OnClickListener photoTakeButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Camera buttons use offset 700. Number increment and new-drawing buttons use it
                // too, but each column gets only one kind of +700 button, chosen by its data type,
                // so the listeners never meet each other's buttons.
                fragment.imageId = v.getId()-700;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                // The current name is remembered so the replaced photo and its thumbnail can be
                // deleted after the new one is stored.
                fragment.prevFile = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId+400);
                // crearFicheroCapturaImagen creates an empty target file and sets both URIs. If it
                // fails, it has already shown an error toast and the camera is not started.
                if ( fragment.crearFicheroCapturaImagen()){
                    Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Before API 24 the camera gets a plain file URI. From API 24 on, a
                    // FileProvider content URI is passed, because the platform rejects file URIs
                    // shared with other apps.
                    in1.putExtra(MediaStore.EXTRA_OUTPUT, (Build.VERSION.SDK_INT < 24) ? fragment.capturedImageUri : fragment.capturedImageUri_SDK_24);
                    fragment.startActivityForResult(in1, TAKE_PICTURE);
                }
            }
        }
    };


    /** Callback for rotate-photo button */
    private static final View.OnClickListener photoRotateButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Rotate buttons are the index plus 900, an offset that number decrement buttons
                // share in other column types.
                fragment.imageId = v.getId()-900;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                String fileName = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId+400);
                // Photos turn by rewriting only their EXIF orientation tag. With false, loadImage
                // redisplays the version the quality setting prefers.
                fragment.rotatePhoto(fileName, fragment.imageView, false);
                try { v.requestFocusFromTouch();   } catch(Exception e){ }
            }
        }
    };

    /** Callback for gallery button (llamar a galeria de media) */
    private static final View.OnClickListener galleryButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Gallery buttons are created only for photo columns and use offset 800. The
                // preview is parked at index plus 400, like the other photo buttons.
                fragment.imageId = v.getId() - 800;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId + 400);
                fragment.prevFile = fragment.imageEditText.getText().toString();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The result comes back as SELECT_SINGLE_PICTURE. processImageFromGallery then
                // copies the chosen image into the photo folder under a new time-based name.
                fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.photo_add)), SELECT_SINGLE_PICTURE);
            }
        }
    };

    /** Callback for when the button is clicked */
    private static final View.OnClickListener photoPreviewButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // The preview image carries the index plus 400, so subtracting 400 finds the path
                // field. The viewer is started without waiting for a result, so the selection is
                // reset right after.
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(v.getId()-400); // photo button id always > 400
                String fileName = fragment.imageEditText.getText().toString();
                photoPreview(fragment, fileName);
                fragment.imageId = -1;
                fragment.imageEditText = null;
            }
        }
    };

    /** 
     * Callback para nuevo dibujo
     * @see FreeDrawActivity
     */
    private static final View.OnClickListener newDrawButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Drawings reuse offset 700. The workbook name and the old drawing name travel to
                // FreeDrawActivity, and onActivityResult reads the saved drawing's name from the
                // "photo_file" extra under NEW_DRAW.
                fragment.imageId = v.getId() - 700;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                fragment.prevFile = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId + 400);
                Intent intent = new Intent(fragment.getActivity(), FreeDrawActivity.class);
                intent.putExtra("photo_file",fragment.fileName);
                intent.putExtra("photo_id",fragment.prevFile);
                fragment.startActivityForResult(intent, NEW_DRAW);
            }
        }
    };

    /** 
     * Callback para rotar dibujo
     */
    private static final View.OnClickListener drawingRotateButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.imageId = v.getId() - 900;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                String fileName = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId+400);
                // Drawings are rotated in their pixels, not through EXIF. The value true makes
                // loadImage show the full file rather than a thumbnail.
                fragment.rotateDrawing(fileName, fragment.imageView, true);
                try { v.requestFocusFromTouch();   } catch(Exception e){ }
            }
        }
    };


    /** 
     * Callback del boton de incrementar numero
     */
    private static final View.OnClickListener incNumberButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Increment buttons sit at the index plus 700. The value is first tried as a whole
                // number and only then as a decimal.
                int editTextId = v.getId() - 700;
                EditText editText = (EditText) fragment.getActivity().findViewById(editTextId);
                String strNum = editText.getText().toString();
                // An empty field counts as 0, so the first press gives 1.
                if (strNum == null || strNum.trim().equals("")) strNum = "0";
                try {
                    Integer integerNum;
                    integerNum = new Integer(strNum);
                    String integerStr = (integerNum+1) + "";
                    editText.setText(integerStr);
                } catch (Exception e){
                    // Decimal fallback: a comma becomes a point so BigDecimal can parse the text,
                    // and the result gets a comma back only when the input used one. "2,5" gives
                    // "3,5", "2.5" gives "3.5", and 99999999999, beyond int range, becomes
                    // 100000000000. Text that is no number leaves the field unchanged.
                    try {
                        String strNum2 = strNum.replace(',','.');
                        BigDecimal bigDecNum = new BigDecimal(strNum.replace(',','.'));
                        BigDecimal newDecNum = bigDecNum.add(new BigDecimal(1));
                        String decimalStr = newDecNum.toString()+"";
                        if ((strNum2.equals(strNum))) { editText.setText(decimalStr); } else{ editText.setText(decimalStr.replace('.',',')); }
                    } catch (Exception e1){ }
                }
            }
        }
    };

    /** 
     * Callback del boton de decrementar numero
     */
    private static final View.OnClickListener decNumberButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Decrement buttons sit at the index plus 900 and follow the increment logic with
                // subtraction. An empty field becomes -1, and "0,5" becomes "-0,5".
                int editTextId = v.getId() - 900;
                EditText editText = (EditText) fragment.getActivity().findViewById(editTextId);
                String strNum = editText.getText().toString();
                if (strNum == null || strNum.trim().equals("")) strNum = "0";
                try {
                    Integer integerNum;
                    integerNum = new Integer(strNum);
                    String integerStr = (integerNum-1) + "";
                    editText.setText(integerStr);
                } catch (Exception e){
                    try {
                        // strNum2 is only used to tell whether the input had a comma, which
                        // decides the separator of the written result.
                        String strNum2 = strNum.replace(',','.');
                        BigDecimal bigDecNum = new BigDecimal(strNum.replace(',','.'));
                        BigDecimal newDecNum = bigDecNum.subtract(new BigDecimal(1));
                        String decimalStr = newDecNum.toString()+"";
                        if ((strNum2.equals(strNum))) { editText.setText(decimalStr); } else{ editText.setText(decimalStr.replace('.',',')); }
                    } catch (Exception e1){ }
                }
            }
        }
    };

    /**
    *   Callback del boton de calculadora
    */
    private static final View.OnClickListener calcButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                // Calculator buttons use offset 1000. The field's text, or "0" when blank, is sent
                // as "action", and the column index as "action1".
                int editTextId = v.getId() - 1000;
                EditText editText = (EditText) fragment.getActivity().findViewById(editTextId);
                String strNum = editText.getText().toString();
                if (strNum == null || strNum.trim().equals("")) strNum = "0";
                Intent intent = new Intent(fragment.getActivity(), CalculatorActivity.class);
                ColumnVO columnVO = AppConfig.excelCols.get(editTextId);
                intent.putExtra("action", strNum );
                intent.putExtra("action1",editTextId);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | intent.getFlags());
                fragment.startActivityForResult(intent,0);
            }
        }
    };

    /** Callback for save-as-template button */
    private static final View.OnClickListener newItemSaveTemplateListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) {   return;  }
            // Template saves, like every save, go through the password check first.
            fragment.newItemSaveTemplateAskPassword();
        }
    };

    /** Callback for save-new button */
    private static final View.OnClickListener newItemSaveFileListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) {   return;  }
            fragment.newItemSaveFileAskPassword();
        }
    };


    /** Callback for save-item button */
    private static final View.OnClickListener editItemSaveListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity) v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) {   return; }
            // editMode 0 means a new item, so the floating save button takes the add path; any
            // other value saves the edited row.
            if (fragment.editMode==0){
                fragment.newItemSaveFileAskPassword();
            }else {
                fragment.editItemSaveAskPassword();
            }
        }
    };

    /**
     * Callback para cancelar cambios
     */
    private static final View.OnClickListener editItemCancelButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) { return; }

            // Cancel is refused while fotoChanged is set: an image file has already been added,
            // replaced or deleted on disk, and the row must be saved to match it.
            if ( fragment.fotoChanged){
                fragment.toastError(R.string.error_must_save_item);
                return;
            }
            // In ExternalScanner compatibility mode the activity result is set to 10 before
            // closing. Apart from that, both branches close the same way.
            String modoCompatibilidad = AppConfig.getModoCompatibilidad(fragment.getActivity());
            if (modoCompatibilidad.equals(fragment.getResources().getString(R.string.ExternalScanner))) {
                fragment.getActivity().setResult(10);
                fragment.finishThisWithIntersticial(fragment.getActivity().getBaseContext());
            }else{
                fragment.finishThisWithIntersticial(fragment.getActivity().getBaseContext());
            }
        }
    };
    FloatingActionButton editItemSaveButton;
    FloatingActionButton editItemCancelButton;

    public final boolean debug = false;

    /**
     * excel_col names of the numeric columns. They are declared to exp4j as the only variables a
     * formula may use, and createForm refills the set on every build.
     */
    private Set<String> numericVarsSet;

    private ArrayList<ColumnVO> numericColumns; // lista de columnas con datos numéricos para hacer cálculos.
    private ArrayList<ColumnVO> formulaColumns; // lista de columnas con fórmulas para hacer cálculos.
    /**
     * True when at least one formula column exists. Text and rating listeners are attached only
     * then, so createForm sets it before any row is built.
     */
    private boolean hayFormulas;
    /**
     * From the "ITEM_FORM_BEEP" argument. The beep plays once in onActivityCreated, and the flag
     * is then cleared and kept in saved state so recreation does not play it again.
     */
    private boolean mustBeep;
    /**
     * Column index of the photo or drawing row waiting for an image result, or -1 when none. After
     * recreation onActivityCreated uses it to find imageEditText again, and imageView at the index
     * plus 400.
     */
    int imageId = -1;
    /**
     * Id of the barcode field waiting for a scan result, or -1. It is saved so barCodeButton can
     * be found again after recreation.
     */
    int barCodeButtonId = -1;
    /**
     * From "excel_edit_mode", 1 when absent. Mode 1 shows the full form with its buttons and
     * leaves every column editable. Mode 0 is the scan flow: onResume may save at once, the main
     * barcode is read-only, and when editing, columns without the editable flag are read-only.
     */
    private int mode;
    TableLayout newItemButtonsContainer;
    Button newItemSaveTemplate;
    Button newItemSaveFile;
    /**
     * Set once an image file was added, replaced or deleted. Back and cancel are refused while it
     * is true, so the row gets saved with the new file names. It is kept in saved state.
     */
    boolean fotoChanged = false;
    /**
     * Views parked by the click listeners for the result of a started activity or dialog. They are
     * cleared after use.
     */
    EditText barCodeButton = null;
    EditText imageEditText = null;
    ImageView imageView = null;
    private LinearLayout progressBar;
    ScrollView formContainer;
    View root;
    int pendingDialog = 0; // id del botón que recibe el resultado del diálogo de fecha/hora.
    /**
     * File URI of the file created for the next camera shot. It is handed to the camera before API
     * 24, and it is used in every case to read the picture back and as the destination when
     * copying a gallery image.
     */
    Uri capturedImageUri = null;
    Uri capturedImageUri_SDK_24 = null;   // FileProvider para Android >= 24
    /**
     * Time-based name of that file. This name is stored in the row, the thumbnail is written as
     * thumb_ plus this name, and both URIs are rebuilt from it after recreation.
     */
    String photo_file_name = null;
    /**
     * File name waiting for delete confirmation. It is kept in saved state so the dialog's answer
     * still applies after rotation.
     */
    String pendingFileName;
    /**
     * Row position from "excel_pos", 0 when absent. Every save task receives it unchanged.
     */
    int posicion;
    private final String DIALOG_HELP = "DIALOG_HELP";
    private final String DIALOG_DELETE_PHOTO = "DIALOG_DELETE_PHOTO";
    DatePickerDialog datepicker = null;
    TimePickerDialog timepicker = null;
    /**
     * Records which of the three configured passwords guard the save now being requested. Each ask
     * method resets and recomputes them, and the dialog accepts any one that is set.
     */
    private boolean pwd1Lock = false;
    private boolean pwd2Lock = false;
    private boolean pwd3Lock = false;
    /**
     * Sound and vibration helper, created only when mustBeep is set and null otherwise. Callers
     * wrap its use in try blocks for that reason.
     */
    public BeepManagerNotFoundBarcode itemNotFoundBeeper = null;
    /**
     * Headless fragments that run the saves. Only the two add fragments (editMode 0) or the edit
     * fragment are created, so the others stay null, and the lookups in onActivityCreated check
     * for null.
     */
    private NewExcelItemAsyncSaveTemplate newItemSaveTemplateFragment;
    private NewExcelItemAsyncSaveFile newItemSaveFileFragment;
    private EditExcelItemAsyncSave editItemSaveFragment;

    DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            try {
                // The picker's month is zero-based, as is Calendar.MONTH, so it is set without
                // adjustment. The date is formatted with the app's configured format, which isDate
                // and showDateDialog parse back.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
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
            // pad keeps two digits, so hour 9 and minute 5 become "09:05", which the isTime
            // pattern accepts.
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
            // Every keystroke in a number field recalculates all formula columns. The other two
            // callbacks do nothing.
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
            // Rating changes feed formulas the same way, since getValuesOfNumericFields reads
            // 5-star bars as whole numbers.
            calculateFormulas();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The inflated root is kept in a field because every column view is later found through it
        // by id.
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
        // editMode 0 is a new item and any other value an edit. barcodeRead stays null when no
        // barcode was passed, and posicion defaults to 0.
        editMode = getArguments().getInt("col_edit_mode", 0);
        callType = getArguments().getInt("call_type", 0);
        fileName = getArguments().getString("excel_file", null);
        barcodeRead = getArguments().getString("barcode_contents");
        posicion = getArguments().getInt("excel_pos", 0);

        // In mode 1 the add button gets the OK caption.
        if (mode == 1) {
            newItemSaveFile.setText(getResources().getString(R.string.newitem_button_ok).toString());
        }

        // Visibility rules: an edit, or an add in mode 1, uses the floating save and cancel
        // buttons. An add in any other mode shows the bottom add buttons instead and hides the
        // bottom margin spacer. unlockUI applies the same rules again after a save.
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
        // Save fragments are looked up by tag before being created. After recreation the existing
        // instance, with its running state, is reused instead of a second one being added.
        FragmentManager fm = getFragmentManager();

        // New items need the file and template savers; edits only need the edit saver.
        if (editMode == 0) {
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

        // If building the form fails, the column definitions are reloaded into AppConfig and the
        // form is built once more.
        try {
            createForm();
        } catch (Exception e) {
            AppConfig.createExcelCols(getActivity()); // Por si se hubiese perdido la información de las columnas....
            createForm();
        }

        mustBeep = getArguments().getBoolean("ITEM_FORM_BEEP", false);

        // Location permission is requested only on platforms with runtime permissions and only
        // when some column needs GPS. The answer arrives in onRequestPermissionsResult.
        if (PermissionsHelper.isDynamicPermissionsActive() && GPSTools.gpsNeeded(getActivity().getApplication().getApplicationContext())) {
            askPermissions();
        }

        AdsLicences.showMarketMenu(getActivity());

        return root;
    }


    // iguala los máximos tamaño de los botones….
    void setMaxHeight(Button btn1, Button btn2) {
        // The shorter button gets the taller one's height, and equal heights are left alone.
        // Heights are read as currently laid out, so before the first layout both are 0 and
        // nothing changes.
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

        // Drops the capture state and closes the beeper. The close is in a try because the beeper
        // is null whenever no beep was requested.
        capturedImageUri = null;
        capturedImageUri_SDK_24 = null;
        photo_file_name = null;
        prevFile = null;

        try {
            itemNotFoundBeeper.close();
        } catch (Exception ignore) {
        }
        itemNotFoundBeeper = null;

        // Listeners were attached only when formulas exist, so the detaching pass runs only then.
        if (hayFormulas) {
            removeListeners();
        }
    }

    private void removeListeners() {
        // Walks the columns by index, which is also each view's id. For 5-star columns the rating
        // listener is cleared; for number-like columns removeTextChangedListener is called with
        // null. An error in one column is printed and the loop goes on.
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            ColumnVO col = null;
            try {
                col = (ColumnVO) AppConfig.excelCols.get(i);
                if (col.getData_type().equals(getResources().getString(R.string.db_type_number))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement))
                        || col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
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
        // GPS runs only while the fragment is started, only when a column needs it, and only if
        // fine location is already granted. onStop ends it under the same permission check.
        if (GPSTools.gpsNeeded(getActivity().getBaseContext())) {
            if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity())) {
                GPSTools.gpsInit(getActivity().getApplication().getApplicationContext());
            }
        }

    }

    @Override
    public void onStop() {
        // GPS stops before the superclass handles the stop, under the same permission check used
        // to start it.
        if (PermissionsHelper.isAccessFineLocationPermissionGranted(getActivity())) {
            GPSTools.gpsEnd();
        }
        super.onStop();
    }

    @Override
    public void onPause() {
        // The beeper is closed on pause. It stays non-null, and onResume calls updatePrefs on it.
        try {
            itemNotFoundBeeper.close();
        } catch (Exception ignore) {
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the parked ids, the pending file and dialog targets, the capture name and the
        // password locks. Views are rebuilt on recreation, so their values are copied into
        // AppConfig.rowData for restoreForm.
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

            // saveForm runs last, so a failure in it cannot keep the scalar state above from being
            // stored.
            saveForm();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Both views are looked up through the activity. lockUI and unlockUI toggle them, and
        // onBackPressed and showHelp read the progress view's visibility.
        progressBar = getActivity().findViewById(R.id.progressContainer_itemform);
        formContainer = getActivity().findViewById(R.id.formContainer_itemform);

        // Restoring runs only after recreation, in this order: scalar state, then the capture
        // URIs, then the parked views, and finally the field values.
        if (savedInstanceState != null) {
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

            // Uri fields are not saved, so the URIs are rebuilt from the stored file name. A
            // camera result that arrives after recreation can then still find its file.
            if (photo_file_name != null) {
                String folderName = "scanpet/PHOTOS_" + fileName;
                String fullFilename = ExternalStoragePublicData.getFileName(folderName, photo_file_name);
                File photo_file = new File(fullFilename);
                capturedImageUri = Uri.fromFile(photo_file);
                capturedImageUri_SDK_24 = FileProvider.getUriForFile(getActivity().getApplicationContext(), getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider", photo_file);
            }

            // A negative id means nothing was parked. Otherwise the views are found again with the
            // same id offsets, field at the index and preview at the index plus 400.
            if (imageId < 0) {
                imageEditText = null;
                imageView = null;
            } else {
                imageEditText = root.findViewById(imageId);
                imageView = root.findViewById(imageId + 400);
            }

            if (barCodeButtonId < 0) {
                barCodeButton = null;
            } else {
                barCodeButton = root.findViewById(barCodeButtonId);
            }


            // A failed restore reloads the column definitions and tries once more. If that also
            // fails, the form is closed.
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

        // While any save fragment reports a running task, the form stays hidden behind the
        // progress view. A rotation during a save therefore cannot let the user edit or save
        // again.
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
            // The keyboard is hidden on entry. A failure, for example with no window yet, is only
            // printed.
            InputMethodManager imm = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }


        // The not-found beep plays once. mustBeep is then cleared so a later recreation starts
        // silent, and without a beep request no beeper exists.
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
        // A fresh list replaces the previous snapshot. saveRow inserts with add(index, value),
        // which needs every smaller index to be present already, so columns are handled in
        // ascending order.
        AppConfig.rowData = new ArrayList<>();

        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            try {
                ColumnVO col = (ColumnVO) AppConfig.excelCols.get(i);
                saveRow(col, i);
            } catch (Exception e) {
            }
        }

    }

   private void saveRow(ColumnVO col, int i) {
     // Each widget kind is read its own way: lists give the selected spinner text (empty if none),
     // button-based columns their caption, checkboxes the configured true or false text, 5-star
     // bars the whole star count, and all others the EditText text.
     String value="";
     if (col.getData_type().equals(getResources().getString(R.string.db_type_list))) {
        Spinner spinner=(Spinner) root.findViewById(i);
        try {
           value=((TextView) spinner.getSelectedView()).getText().toString();
        } catch (Exception e) { }
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_date))
             || col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_longitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_latitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
        value=((Button) root.findViewById(i)).getText().toString();
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
        value=((CheckBox) root.findViewById(i)).isChecked() ? getResources().getString(R.string.checkbox_true)
                : getResources().getString(R.string.checkbox_false);
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
        RatingBar bar=(RatingBar) root.findViewById(i);
        // The rating is cut to an int. With step size 1 it is already whole, so 3.0 is stored as
        // "3".
        value=""+(int) bar.getRating();
     } else {
        value=((EditText) root.findViewById(i)).getText().toString();
     }
     // The value lands at the column's index, the same index restoreRow and createRowForEdit read
     // it from.
     AppConfig.rowData.add(i, value);
   }

   private void restoreForm() {
     TableLayout tlData=(TableLayout) root.findViewById(R.id.dataTable);
     // Every column is restored in index order through restoreRow, which finds each view by the
     // index used as its id.
     for (int i=0;i<AppConfig.excelCols.size();i++) {
        restoreRow(AppConfig.excelCols.get(i), i);
     }
   }

   private void restoreRow(ColumnVO col, int i) {
     // Without saved row data there is nothing to restore, and the defaults built by createForm
     // stay.
     if (AppConfig.rowData==null) {
        return;
     }
     if (col.getData_type().equals(getResources().getString(R.string.db_type_list))) {
        Spinner spinner=(Spinner) root.findViewById(i);
        // An empty saved value leaves the spinner where it is. If the lookup or the selection
        // throws, for instance with no adapter, the first entry is chosen.
        if (AppConfig.rowData.get(i)!=null && !AppConfig.rowData.get(i).trim().equals("")) {
           try {
              spinner.setSelection(((ArrayAdapter) spinner.getAdapter()).getPosition(AppConfig.rowData.get(i)));
           } catch (Exception e) {
              spinner.setSelection(0);
           }
        }
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_date))
             || col.getData_type().equals(getResources().getString(R.string.db_type_date_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour))
             || col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
             || col.getData_type().equals(getResources().getString(R.string.db_type_longitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_latitude))
             || col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
        ((Button) root.findViewById(i)).setText(AppConfig.rowData.get(i));
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
        CheckBox box=(CheckBox) root.findViewById(i);
        // A box is checked only for a case-insensitive match with the checkbox_true text. null or
        // any other text unchecks it.
        if (AppConfig.rowData.get(i)!=null && AppConfig.rowData.get(i).toUpperCase()
                .equals(getResources().getString(R.string.checkbox_true).toUpperCase())) {
           box.setChecked(true);
        } else {
           box.setChecked(false);
        }
     } else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
        RatingBar bar=(RatingBar) root.findViewById(i);
        int rating=0;
        // Text that is not an integer leaves 0 stars.
        try {
           rating=Integer.parseInt(AppConfig.rowData.get(i));
        } catch (Exception e) { }
        bar.setRating(rating);
     } else {
        ((EditText) root.findViewById(i)).setText(AppConfig.rowData.get(i));
        // the image view of a column has the column id plus 400
        if (col.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
           // Photos load with toViewFullPhoto false, so the quality setting decides between
           // thumbnail and full file. Drawings pass true and look for the full file first.
           loadImage((ImageView) root.findViewById(i+400), AppConfig.rowData.get(i), false, false);
        }
        if (col.getData_type().equals(getResources().getString(R.string.db_type_draw))) {
           loadImage((ImageView) root.findViewById(i+400), AppConfig.rowData.get(i), false, true);
        }
     }
   }

   @Override 
   public void onResume() {
    super.onResume();
    // Title and icon follow editMode and mode: mode 0 adds show the not-found title, other adds
    // the new-item title, and edits the item title.
    if (editMode==0) {
		 if (mode==0) {
        	 ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.newitem_title_notfound));
	 	 } else {  
	         ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.newitem_title));
	     }
    	 getActivity().getActionBar().setIcon(R.drawable.ic_plus_circle);
    	 onResumeForAdd();
    } else {
       ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.item_title));
       getActivity().getActionBar().setIcon(R.drawable.ic_border_color);
       onResumeForEdit();
    }
    // Additive mode with mode 0 overrides any title set above with the new-item title and plus
    // icon. The drawer then highlights entry 2 for mode 0 and entry 4 for other modes.
    if (AppConfig.getAdditiveMode(getActivity()) && mode==0) {
    	 ((NavigationDrawerBaseActivity)getActivity()).setTitle(getResources().getString(R.string.newitem_title));
    	 getActivity().getActionBar().setIcon(R.drawable.ic_plus_circle);
    }
    if (mode==0) {
       ((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(2, true);
    } else {
       ((NavigationDrawerBaseActivity)getActivity()).mDrawerList.setItemChecked(4, true);
    }
    // Refreshes the beeper's preferences. It is null when no beep was requested, and that case is
    // swallowed.
    try {
      itemNotFoundBeeper.updatePrefs();
    } catch (Exception e) { }
   }
   
   private void onResumeForAdd() {
	   	   
		// Direct-save path for new items: outside mode 1, and with neither "edit only if new" nor
		// "edit after scan" set, the item is saved as soon as the form resumes, without validation
		// or user input. The running check keeps a resume during that save from starting a second
		// one.
		if ( mode!=1 && (!AppConfig.getEditOnlyIfNew(getActivity()) && !AppConfig.getEditarTrasScan(getActivity()) ) ) {
   	   
		   if (!newItemSaveFileFragment.getIsRunning()) {
	      
			   if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {
		      
				   // The values are read before lockUI hides the form. This automatic save passes
				   // true as the last argument, whereas button-driven saves pass false.
				   ArrayList<String> vData = getForm(false);
				   lockUI();
				   newItemSaveFileFragment.saveToFile(getActivity().getApplicationContext(), fileName, vData, AppConfig.excelCols, posicion, mode, true);
			   
			   } else {
		           toastError(R.string.error_SDnotpresent);
				   finishThis();
		       }
		   }
	   } 
   }

   private void onResumeForEdit() {
	   // Direct-save path for edits. Outside mode 1 the condition equals (not edit-after-scan) or
	   // edit-only-if-new: for example, with edit-after-scan on and edit-only-if-new off, the edit
	   // form is shown instead of saving.
	   if ( mode!=1 && (!AppConfig.getEditarTrasScan(getActivity()) || (AppConfig.getEditarTrasScan(getActivity()) && AppConfig.getEditOnlyIfNew(getActivity())) )) {
		   if (!editItemSaveFragment.getIsRunning()) {
	     
			   if (ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly()) {	   
	      
				   ArrayList<String> vData = getForm(false);
				   lockUI();
				   editItemSaveFragment.saveToFile(getActivity().getApplicationContext(), fileName, vData, AppConfig.excelCols, posicion, mode, true);
			   
			   } else {
		           toastError(R.string.error_SDnotpresent);
				   finishThis();
		       }
		   }      
	   } 
   }


   private void lockUI() {
     // Hides every action button and the form, shows the progress view, then hides the keyboard.
     // Each part has its own try, so a view that is missing does not stop the other part.
     try {
        editItemSaveButton.clearAnimation();
        editItemSaveButton.setVisibility(View.GONE);
        editItemCancelButton.setVisibility(View.GONE);
        newItemButtonsContainer.setVisibility(View.GONE);
        newItemSaveTemplate.setVisibility(View.GONE);
        newItemSaveFile.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        formContainer.setVisibility(View.GONE);
     } catch (Exception e) {
        e.printStackTrace();
     }
     try { 
        InputMethodManager inputManager = (InputMethodManager) getActivity().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getView().getWindowToken(),0);
     } catch (Exception e) {
        e.printStackTrace();
     }
   }

   
   private void unlockUI() {
     // Restores the same button visibility rules as onCreateView and swaps the progress view back
     // for the form.
     try {
       editItemSaveButton.clearAnimation();
       if (editMode==0) {
    	  if (mode==1) {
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
	          setMaxHeight(newItemSaveFile, newItemSaveTemplate);
    	  }
       } else {
          editItemSaveButton.setVisibility(View.VISIBLE);
          editItemCancelButton.setVisibility(View.VISIBLE);
	      newItemButtonsContainer.setVisibility(View.GONE);
          newItemSaveTemplate.setVisibility(View.GONE);
          newItemSaveFile.setVisibility(View.GONE);
       }
       progressBar.setVisibility(View.GONE);
       formContainer.setVisibility(View.VISIBLE);
     } catch (Exception e) {
        e.printStackTrace();
     }
   }
   
     
 	private final void finishThisWithIntersticial(final Context context) {
		// The interstitial ad object lives on the hosting drawer activity. If it cannot be read,
		// it stays null and Ads.canShowInsterticial decides with null.
		InterstitialAd mInterstitialAd=null;
		try { 
		   mInterstitialAd= ((NavigationDrawerBaseActivity)getActivity()).mInterstitialAd;
		} catch (Exception e) { 
			try { e.printStackTrace(); } catch (Exception e2) {
				e2.printStackTrace();
				finishThis();
				return;
			}
		}
	 try {
		// When an ad may be shown, a listener requests the next one once this ad is closed.
		if (Ads.canShowInsterticial(mInterstitialAd, context))  {
		       mInterstitialAd.setAdListener(new AdListener() {
		            @Override
		            public void onAdClosed() {
		                try { 
		                    super.onAdClosed();
		                    // Request a new interstitial.
		                    ((NavigationDrawerBaseActivity)getActivity()).mInterstitialAd = Ads.requestNewInterstitial(
		                    		 ((NavigationDrawerBaseActivity)getActivity()).getBaseContext(),  
		                             ((NavigationDrawerBaseActivity)getActivity()).mInterstitialAd
		                         );
		               } catch (Exception e) {
		   	        	   // If requesting the next ad fails,
		   	        	   // AppConfig.pendingRequestNewInterstitial records that a request is
		   	        	   // still outstanding.
		   	        	   AppConfig.pendingRequestNewInterstitial=true;
		            	   e.printStackTrace();
		               }
		            }
		        });
		        try { 
		           Ads.intersticialWasShown( ((NavigationDrawerBaseActivity)getActivity()).mDrawerLayout.getContext() );
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
		        // The form then closes like finishThis. With an empty back stack the whole
		        // activity finishes; otherwise this fragment is popped and the ad is shown.
		        if ( getActivity().getFragmentManager().getBackStackEntryCount() == 0 ) {
		           getActivity().finish();
		        } else {
		           getActivity().getFragmentManager().popBackStack();
		           mInterstitialAd.show();
		        } 
		} else {
			// No ad to show, or any failure above, ends in a plain close.
			finishThis();
		}
	   } catch (Exception e) {
		     e.printStackTrace();
		     finishThis();
		   }
	 }


	private final void finishThis() {
     // Closing pops this fragment when the back stack has entries, and finishes the activity when
     // it has none. Errors, such as no attached activity, are swallowed.
     try {
       if ( getActivity().getFragmentManager().getBackStackEntryCount() == 0 ) {
          getActivity().finish();
       } else {
          getActivity().getFragmentManager().popBackStack();
       }
     } catch (Exception e) {
    	 
     }
   }
   
   
	private static void photoPreview(ItemFormFragment viewer, String photoFile ) { 	
		  // Picks the file to show in this order: the full file in the workbook's photo folder,
		  // its thumb_ copy there, then, if template search is on, the full file and the thumb_
		  // copy in the template's photo folder. If none exists, photoFile ends as null and a
		  // short error toast replaces the viewer.
		  Intent intent = new Intent();
		  intent.setAction(android.content.Intent.ACTION_VIEW);
		  
		  String basePath="scanpet/"+"PHOTOS_"+viewer.fileName;
		  
		  // When the full file is missing, basePath is set to null unless a local thumbnail
		  // exists; only a template hit sets it again.
		  if (!ExternalStoragePublicData.fileExists(basePath, photoFile)) {
			  String thumbPhotoFile = null;
			  if (ExternalStoragePublicData.fileExists(basePath, "thumb_"+photoFile)) {
				  thumbPhotoFile="thumb_"+photoFile;
			  } else {
				  basePath=null;
			  }
			  
			  if (thumbPhotoFile==null && AppConfig.getSearchPhotoInTemplate(viewer.getActivity().getApplicationContext())) {
				  
				  String templatePath="scanpet/"+"PHOTOS_"+AppConfig.getFichPlantilla(viewer.getActivity().getApplicationContext());
				  
				  if (ExternalStoragePublicData.fileExists(templatePath, photoFile)) {
					  basePath=templatePath;
				  } else if (ExternalStoragePublicData.fileExists(templatePath, "thumb_"+photoFile)) {
					  photoFile="thumb_"+photoFile;
					  basePath=templatePath;
				  } else {
					  photoFile=thumbPhotoFile;
				  }
			  } else {
				  photoFile=thumbPhotoFile;
			  }
		  }
		  
		  try {
			if (photoFile!=null) {
				  
				  File file = new File(ExternalStoragePublicData.getFileName(basePath, photoFile));
				  // Below API 24 a file URI goes to the viewer. From API 24 on, a FileProvider URI
				  // with a read grant is used, since file URIs may not leave the app there.
				  if (Build.VERSION.SDK_INT < 24) {
					
				     Uri uri = Uri.fromFile(file);
					 intent.setDataAndType( Uri.parse("file://"+uri.getPath()), "image/*");
				  
				  } else {
					  
					 Uri expectedUri = FileProvider.getUriForFile (
					    viewer.getActivity().getApplicationContext(),
		                viewer.getActivity().getApplicationContext().getPackageName() + ".fileProviders.GenericFileProvider",
		                file
		             );
					 intent.setDataAndType(expectedUri, "image/*");
					 intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					  
				  }
				  // Intent.ACTION_VIEW intentinta detectar las aplicaciones para visualizar el archivo y muestra un dialogo para elegir una si hya mas de una
				  viewer.startActivity(intent);
			} else {
				viewer.toastErrorShort(R.string.error_loading_photo);
			}
			  
		  } catch(Exception e) {
			 e.printStackTrace();
		  }
		}
		
   
   
 
   private void createForm() {  
	    // Each build starts from empty formula bookkeeping, so the retry after reloading columns
	    // does not duplicate entries.
	    numericColumns= new ArrayList<ColumnVO>();
	    formulaColumns = new ArrayList<ColumnVO>();
	    numericVarsSet = new HashSet<String>();
	    
	   int i=0; 
	   
	   ListIterator<ColumnVO> it=AppConfig.excelCols.listIterator(); 
	   
	   while (it.hasNext()) { 
		   
		   ColumnVO  col = (ColumnVO) it.next();
		       // order_column is set to the running index, which is also the view id, so formula
		       // code can reach a column's view from its ColumnVO alone.
		       col.setOrder_column(i);
		       
		       // Columns that AppConfig.isNumericDataType accepts become formula variables named
		       // by their excel_col. Formula columns are collected for recalculation.
		       if (AppConfig.isNumericDataType(getActivity().getApplicationContext(), col.getData_type()) ) { 
		    	   numericColumns.add(col);
		    	   numericVarsSet.add(col.getExcel_col());
		       } else if (col.getData_type().equals( getResources().getString(R.string.db_type_formula) ) ) {
		    	   formulaColumns.add(col);
		       }
		       i++; 
	   }
	   
	
       // Must be set before the rows are built, because the row builders attach text and rating
       // listeners only when formulas exist.
       if (formulaColumns.size()>0) hayFormulas=true; else hayFormulas=false;
       
       try {
          TableLayout tlData=(TableLayout)  root.findViewById(R.id.dataTable);
    
          // Every column gets its rows in index order. New items start from defaults; edits fill
          // from AppConfig.rowData at the same index.
          if (editMode==0 ) {
    	      for (int b =0;b<AppConfig.excelCols.size();b++)  {
    	          createRowForAdd(AppConfig.excelCols.get(b), b, tlData);
        	  }     
           } else {
	          for (int c =0;c<AppConfig.excelCols.size();c++) {
		         createRowForEdit(AppConfig.excelCols.get(c), c, tlData);
    	      }    
	      }
	      // An initial run fills the formula fields from the starting values, since no change
	      // event has fired yet.
	      if (hayFormulas) {
		      calculateFormulas();
	      }
	
        } catch (Exception e) {
	          e.printStackTrace(); 
	          finishThis();
	    }
  }

	private void createRowForAdd(final ColumnVO campo,int secuencia,TableLayout formulario) {

    	// Each column starts a table row with its label in the first cell. The widget is chosen by
    	// data_type, its id is the column index, and its helper buttons use the index plus fixed
    	// offsets.
    	TableRow fila=new TableRow(getActivity());
    	fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    	TextView texto=new TextView(getActivity());
    	texto.setText(campo.getName_column());
    	texto.setTextColor(getResources().getColor(R.color.md_grey_900));

    	fila.addView(texto);

		if(campo.getData_type().equals(getResources().getString(R.string.db_type_string_long)) ||  //TEXTO MULTILINEA
		   campo.getData_type().equals(getResources().getString(R.string.db_type_5stars))){    //5 ESTRELLAS
    		// EN LUGAR DE PONER 2 TD PARA QUE SALGA EL LABEL Y EL DATO,
    		// SE DEJARÁ SOLO 1 TD Y EL LABEL SE PONDRÁ ENCIMA. SE HACE ASÍ
    		// PARA QUE EL ELEMENTO QUEDE MÁS GRANDE, ASÍ SERÁ MÁS CÓMODO EDITAR EL TEXTO
    		TableRow.LayoutParams paramsL = (TableRow.LayoutParams)texto.getLayoutParams();
    		paramsL.span=2;
    		texto.setLayoutParams(paramsL);
	    	// The label row is added at once. A fresh row then receives the widget, and that row
	    	// is added at the end of the method.
	    	formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	    	fila=new TableRow(getActivity());
	    	fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
    	}

		// List columns become a spinner over listValues, preselecting default_value when one is
		// given.
		if(campo.getData_type().equals(getResources().getString(R.string.db_type_list))){
			//VARIABLES COMUNES A LAS LISTAS
			Spinner spinner=new Spinner(getActivity());
			spinner.setId(secuencia);

			setSpinnerValues(campo,spinner);

			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				try {  //ALGUNAS VECES DA ERROR DE GETADAPTER
					ArrayAdapter<String> aAdapter=(ArrayAdapter<String>)spinner.getAdapter();
					// getPosition gives -1 for a default that is not among the values. A spinner
					// without an adapter, because listValues was null, throws here and falls back
					// to the first entry.
					int pos=aAdapter.getPosition(campo.getDefault_value());
					spinner.setSelection(pos);
				} catch (Exception e) {
					spinner.setSelection(0);
				}
			}
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		spinner.setLayoutParams(params);
    		fila.addView(spinner);
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_date_now)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_hour)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_hour_now))
				){
			
			//VARIABLES COMUNES A DATES/TIMES
			Button button=new Button(getActivity());
            // The background drawable is optional; if setting it fails, the platform default
            // stays.
            try{
                button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            }catch(Exception e){}
            button.setId(secuencia);

			if(campo.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_date_now)))
				button.setOnClickListener(dateButtonListener);
			else
				button.setOnClickListener(timeButtonListener);
			
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				button.setText(campo.getDefault_value());
			}
			
	    	// date_now and hour_now columns overwrite any default with the current date or time
	    	// when the form is built.
	    	if(campo.getData_type().equals(getResources().getString(R.string.db_type_date_now))){
	    		Calendar c = GregorianCalendar.getInstance();
	    		java.text.DateFormat dateFormat = AppConfig.getDateFormat(getActivity());
	    		button.setText(dateFormat.format(c.getTime()));
	    		
	    	}
	    	
	    	if(campo.getData_type().equals(getResources().getString(R.string.db_type_hour_now))){
	    		Calendar c = Calendar.getInstance(); 
	    		int hour = c.get(Calendar.HOUR_OF_DAY);
	    		int minute = c.get(Calendar.MINUTE);
	    		// The time is written as two-digit hour and minute, such as "07:45", the same form
	    		// mTimeSetListener writes.
	    		button.setText(new StringBuilder().append(pad(hour)).append(":").append(pad(minute)));
	    	}
			
			button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		button.setLayoutParams(params);
    		button.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.addView(button);
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_latitude)) 
			){
			//VARIABLES COMUNES A LONGITUDE/LATITUDE
			Button button = new Button(getActivity());
            try{
                button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            }catch(Exception e){}
            button.setId(secuencia);

			// Tapping the coordinate button fills it directly. The separate GPS icon, at the index
			// plus 200, fills the same button.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_longitude))){
				//LONGITUD SELECCIONAR
				button.setOnClickListener(longitudeButtonListener);
			}else{
				//LATITUD SELECCIONAR
				button.setOnClickListener(latitudeButtonListener);
			}
			
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				button.setText(campo.getDefault_value());
			}
			button.setFocusable(true);
			button.setClickable(true);
			button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		button.setLayoutParams(params);
    		button.setGravity(Gravity.TOP|Gravity.LEFT);


			// The coordinate button stretches with weight 1, while the GPS icon keeps a fixed 48dp
			// width.
			LinearLayout layout = new LinearLayout(getActivity());
			layout.setOrientation(LinearLayout.HORIZONTAL);

			layout.addView(button,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f));

			//BOTON SERVICIO GPS FORMULARIO
			ImageButton buttonService=new ImageButton(getActivity());
			buttonService.setImageResource(R.drawable.ic_crosshairs_gps);
			buttonService.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
			buttonService.setId(secuencia+200);
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_longitude))){
				//LONGITUD GPS SERVICE
				buttonService.setOnClickListener(longitudeButtonListener2);
			}
			else{
				//LATITUD GPS SERVICE
				buttonService.setOnClickListener(latitudeButtonListener2);
			}
			layout.addView(buttonService,new LinearLayout.LayoutParams(dp2pixels(48), LinearLayout.LayoutParams.MATCH_PARENT, 0.0F));

	    	TableRow.LayoutParams params2 = new TableRow.LayoutParams();
        	params2.weight=1f;
    		layout.setLayoutParams(params2);
    		layout.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.setGravity(Gravity.CENTER_VERTICAL);
    		fila.addView(layout);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_barcode)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_other_barcode))){
			//VARIABLES COMUNES A CODIGOS BARRAS
			EditText text=new EditText(getActivity());
			text.setId(secuencia);
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				text.setText(campo.getDefault_value());
			}
			text.setFocusable(true);
			text.setClickable(true);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		text.setLayoutParams(params);
    		text.setGravity(Gravity.TOP|Gravity.LEFT);
    		
			// In mode 0 the main barcode column shows the scanned barcode read-only, with no scan
			// button. Every other barcode column gets a scan button at the index plus 300.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_barcode)) && mode==0){
				text.setText(barcodeRead);
                try{
                    text.setBackgroundResource(R.drawable.textview_readonly_material_gray);
                }catch(Exception e){}
				text.setFocusable(false);
				text.setClickable(false);
			}
			
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_barcode)) && mode==0){
				fila.addView(text);//CODIGO BARRAS CON LECTOR
			}else{//CODIGO BARRAS SIN LECTOR
                //CONTENEDOR
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);

                layout.addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,1f));
                //BOTON
                ImageButton button = new ImageButton(getActivity());
                button.setImageResource(R.drawable.ic_barcode_dark);
                button.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                button.setId(secuencia+300);
                button.setOnClickListener(barcodeScannerButtonListener);

                layout.addView(button,new LinearLayout.LayoutParams(dp2pixels(48), dp2pixels(38), 0F));

                TableRow.LayoutParams params2 = new TableRow.LayoutParams();
                params2.weight = 1f;
                layout.setLayoutParams(params2);
    	    	layout.setGravity(Gravity.TOP|Gravity.LEFT);
    			fila.setGravity(Gravity.CENTER_VERTICAL);
                fila.addView(layout);
			}
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo)) ||
				campo.getData_type().equals(getResources().getString(R.string.db_type_draw))){

            //RUTA DEL FICHERO
            EditText text=new EditText(getActivity());
            // The path field holds only the file name and is read-only. It changes only through
            // the buttons in the row below.
            text.setId(secuencia);
            text.setFocusable(false);
            text.setClickable(false);
            try{
                text.setBackgroundResource(R.drawable.textview_readonly_material_gray);
            }catch(Exception e){}
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.weight=1f;
            text.setLayoutParams(params);
            text.setGravity(Gravity.TOP|Gravity.LEFT);
            fila.addView(text);

//          CONTENEDOR PARA BOTONES POSTERIORES
            formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
                text.setText(campo.getDefault_value());
            }

//          BOTONES
            fila=new TableRow(getActivity());
            fila.setPadding(0,dp2pixels(3),0,0);
            fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
            //BOTON ELIMINAR FOTO/DIBUJO FORMULARIO
            ImageButton buttonDelete = new ImageButton(getActivity());
            buttonDelete.setImageResource(R.drawable.ic_delete);
            buttonDelete.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            buttonDelete.setId(secuencia + 500);
            buttonDelete.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            buttonDelete.setOnClickListener(photoDeleteButtonListener);
            //BOTON CAMARA FOTO/DIBUJO FORMULARIO
            ImageButton buttonCamera = new ImageButton(getActivity());
            buttonCamera.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            buttonCamera.setId(secuencia + 700);
            buttonCamera.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_draw))){
                buttonCamera.setImageResource(R.drawable.ic_brush_dark);
                buttonCamera.setOnClickListener(newDrawButtonListener);
            }
            else{
                buttonCamera.setImageResource(R.drawable.ic_camera_dark);
                buttonCamera.setOnClickListener(photoTakeButtonListener);
            }
            //BOTON GALERIA DE IMAGENES SMARTPHONE FORMULARIO
            ImageButton buttonGallery = null;
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo))){
                buttonGallery = new ImageButton(getActivity());
                buttonGallery.setImageResource(R.drawable.ic_image_multiple);
                buttonGallery.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                buttonGallery.setId(secuencia + 800);
                buttonGallery.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
                buttonGallery.setOnClickListener(galleryButtonListener);
            }
            //BOTON ROTAR FOTO/DIBUJO FORMULARIO
            ImageButton buttonRotate = new ImageButton(getActivity());
            buttonRotate.setImageResource(R.drawable.ic_rotate_right);
            buttonRotate.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
            buttonRotate.setId(secuencia + 900);
            buttonRotate.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f));
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo)))
            {
                buttonRotate.setOnClickListener(photoRotateButtonListener);
            }else{
                buttonRotate.setOnClickListener(drawingRotateButtonListener);
            }
            //RELLENO
            ImageView img1 = new ImageView(getActivity());
            ImageView img2 = new ImageView(getActivity());
            ImageView img3 = new ImageView(getActivity());

            //CONTENEDOR BOTONES FOTO
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.HORIZONTAL);

            layout.addView(buttonDelete,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));
            layout.addView(img1,new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4),0F));
            layout.addView(buttonCamera,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
                layout.addView(img2,new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4),0F));
                layout.addView(buttonGallery,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));
            }
            layout.addView(img3,new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4),0F));
            layout.addView(buttonRotate,new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45),0.33F));

            TableRow.LayoutParams paramsLayout = new TableRow.LayoutParams();
            paramsLayout.span=2;
            paramsLayout.weight=1f;
            layout.setLayoutParams(paramsLayout);
            layout.setGravity(Gravity.TOP|Gravity.LEFT);
            fila.addView(layout);

            formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            fila=new TableRow(getActivity());
        	fila.setPadding(0,dp2pixels(3),0,dp2pixels(3));
        	fila.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));

            //CONTENEDOR VER IMAGEN
        	params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
        	params.span=2;
        	params.weight=1f;
        	//IMAGEN
            ImageView imagen = new ImageView(getActivity());
            // The preview's id is the index plus 400, which is how every photo listener finds it.
            imagen.setId(secuencia + 400);
            imagen.setLayoutParams(params);

//            Poner foto, desde la ruta del fichero
            String fichero = text.getText().toString();
        	// getText never returns null, so loadImage always runs here. For an empty name it
        	// hides the preview, and for a missing file it hides it without a toast.
        	if(fichero!=null){
        		boolean drawing=false;
        		if(campo.getData_type().equals(getResources().getString(R.string.db_type_draw)))
        			drawing=true;
                //CARGAR IMAGEN
                loadImage(imagen,fichero ,false, drawing);
        	}
        	else
        		imagen.setVisibility(View.GONE);
//          Evento cuando se hace click sobre una imagen
            imagen.setOnClickListener(photoPreviewButtonListener);
            imagen.setAdjustViewBounds(true);
            // The preview is capped at 280dp each way. setAdjustViewBounds keeps the aspect ratio
            // inside that box.
            imagen.setMaxWidth(dp2pixels(280));
            imagen.setMaxHeight(dp2pixels(280));
            fila.addView(imagen);
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_checkbox))){  //CHECKBOX
            CheckBox checkbox=new CheckBox(getActivity());
            checkbox.setId(secuencia);

            checkbox.setText(" ");
            //Estilo
            checkbox.setTextSize(checkbox.getTextSize()+5);

            // A default counts as checked when, ignoring case and surrounding spaces, it matches
            // checkbox_true or checkbox_true_aux, or when it is exactly "1". Any other text, or no
            // default, leaves the box unchecked.
            if(campo.getDefault_value()!=null){

                if (campo.getDefault_value().trim().toUpperCase()
                        .equals(getResources().getString(R.string.checkbox_true).toUpperCase())
                        || campo.getDefault_value().trim().toUpperCase()
                        .equals(getResources().getString(R.string.checkbox_true_aux).toUpperCase())
                        || campo.getDefault_value().trim()
                        .equals("1")) {
                    checkbox.setChecked(true);
                }else{

                    checkbox.setChecked(false);

                }
				
			}
			else
				checkbox.setChecked(false);

			
			TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
        	checkbox.setLayoutParams(params);
    		fila.setGravity(Gravity.CENTER_VERTICAL);
    		fila.addView(checkbox);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_5stars))){  // 5 ESTRELLAS
            RatingBar ratingBar=new RatingBar(getActivity());
            ratingBar.setId(secuencia);
            ratingBar.setNumStars(5);
            ratingBar.setStepSize(1f);
            // A default that is not an integer gives 0 stars. Step size 1 keeps the rating whole,
            // from 0 to 5 stars.
            int rat = 0;
            try{
            	rat = new Integer(campo.getDefault_value()).intValue(); 
            } catch (Exception e) {            }
            ratingBar.setRating(rat);
			
            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

			layout.addView(ratingBar,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,0f));
			TableRow.LayoutParams params = new TableRow.LayoutParams();
			params.span=2;
        	params.weight=1f;
    		layout.setLayoutParams(params);
            layout.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.setGravity(Gravity.CENTER_VERTICAL);
    		// The rating bar drives formulas only when formulas exist, matching what
    		// removeListeners clears.
    		if(hayFormulas){
    			ratingBar.setOnRatingBarChangeListener(ratBarListener);
    		}
    		fila.addView(layout);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_formula))){  // FORMULA
            // Formula fields are read-only; only calculateFormulaField sets their text.
            EditText editText=new EditText(getActivity());
            editText.setId(secuencia);
            try{
            	editText.setBackgroundResource(R.drawable.textview_readonly_material_gray);
            }catch(Exception e){}
            editText.setFocusable(false);
            editText.setClickable(false);
			
			TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		editText.setLayoutParams(params);
            editText.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.addView(editText);
            
		}
		else if(campo.getData_type().equals(getResources().getString(R.string.db_type_excellist))){
			//VARIABLES COMUNES A LAS EXCELLISTAS
			Button button=new Button(getActivity());
            try{
                button.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
            }catch(Exception e){}
            button.setId(secuencia);
            // The button's id, the column index, is what excellistButtonListener uses to find the
            // list definition.
            button.setOnClickListener(excellistButtonListener);
			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				button.setText(campo.getDefault_value());
			}

			button.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    	TableRow.LayoutParams params = new TableRow.LayoutParams();
        	params.weight=1f;
    		button.setLayoutParams(params);
    		button.setGravity(Gravity.TOP|Gravity.LEFT);
    		fila.addView(button);
            
		}
		else{  //TEXTFIELD							
			//ESTILO Y ASIGNACION DE VALORES
			EditText text=new EditText(getActivity());
			text.setId(secuencia);
            // Focusing a text field selects its whole content, so typing replaces the value.
            text.setSelectAllOnFocus(true);
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_string_long))){
				TableRow.LayoutParams params = new TableRow.LayoutParams();
				params.span=2;
				text.setLayoutParams(params);
				params.weight=1f;
				text.setGravity(Gravity.TOP|Gravity.LEFT);
			}else{
		    	TableRow.LayoutParams params = new TableRow.LayoutParams();
	        	params.weight=1f;
	    		text.setLayoutParams(params);
	    		text.setGravity(Gravity.TOP|Gravity.LEFT);
		    }
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_number)) ||
			campo.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) ||
			campo.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))
					){
	    		// Sets a numeric keyboard with the decimal flag. setRawInputType changes the
	    		// keyboard without adding an input filter, so a comma can still be typed, and
	    		// validation checks the format later.
	    		text.setRawInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				if(hayFormulas){
					text.addTextChangedListener(textWatcher);
				}
	    	}

			if(campo.getDefault_value()!=null && !campo.getDefault_value().equals("")){
				text.setText(campo.getDefault_value());
			}

			// A timestamp column always gets 17 digits, year first down to milliseconds, replacing
			// any default.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_timestamp))){
				//metemos milisegundos en el timeStamp
				SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				String dateTime = formatter.format(new Date());
				text.setText(dateTime);
			}

			//LEEMOS USUARIO DE LA CONFIGURACION DE LA APp
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_userID))){
				// The user ID comes from the "userID" preference and is empty when unset.
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				String user_id = prefs.getString("userID", "");
				text.setText(user_id);
			}

            //LEEMOS ID DISPOSITIVO
            if(campo.getData_type().equals(getResources().getString(R.string.db_type_deviceID))){
                // The device ID comes from AdsLicences.getUniqueDeviceID and replaces any default.
                String uniqueDeviceId = AdsLicences.getUniqueDeviceID(getActivity());
                text.setText(uniqueDeviceId);
            }
						
			// These three generated values are read-only unless the column is explicitly marked
			// editable.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_timestamp)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_userID)) || 
							campo.getData_type().equals(getResources().getString(R.string.db_type_deviceID))){

                if(campo.getEditable()!=null && campo.getEditable()==true){
					text.setFocusable(true);
					text.setClickable(true);
				}
				else{
					text.setFocusable(false);
					text.setClickable(false);
                    try{
                        text.setBackgroundResource(R.drawable.textview_readonly_material_gray);
                    }catch(Exception e){}
				}
			}
			
			// Number-like columns get +, - and calculator buttons at the index plus 700, 900 and
			// 1000. The buttons are always created and only hidden by preference, so their ids
			// exist either way.
			if(campo.getData_type().equals(getResources().getString(R.string.db_type_number)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) ||
					campo.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))){
                //CONTENEDOR
                LinearLayout layout = new LinearLayout(getActivity());
                layout.setOrientation(LinearLayout.HORIZONTAL);

		    	
				layout.addView(text,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,1F));
				//	BOTON +
                ImageButton incButton = new ImageButton(getActivity());
                incButton.setImageResource(R.drawable.ic_plus);
                incButton.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_graygreen);
                incButton.setId(secuencia+700);
                incButton.setOnClickListener(incNumberButtonListener);
				layout.addView(incButton,new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0F));
	            
	            ImageView img1 = new ImageView(getActivity());
				layout.addView(img1,new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0F));
	            //	BOTON -
                ImageButton decButton = new ImageButton(getActivity());
                decButton.setImageResource(R.drawable.ic_minus);
                decButton.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_grayred);
                decButton.setId(secuencia+900);
                decButton.setOnClickListener(decNumberButtonListener);
                
				layout.addView(decButton,new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0F));
	            
	            ImageView img2 = new ImageView(getActivity());
				layout.addView(img2,new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0F));
				//	BOTON =
                ImageButton calcButton = new ImageButton(getActivity());
                calcButton.setImageResource(R.drawable.ic_calculator);
                calcButton.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                calcButton.setId(secuencia+1000);
                calcButton.setOnClickListener(calcButtonListener);
                
				layout.addView(calcButton,new LinearLayout.LayoutParams(dp2pixels(35), dp2pixels(36), 0F));
				TableRow.LayoutParams params2 = new TableRow.LayoutParams();
	        	params2.weight=1f;
	        	layout.setLayoutParams(params2);
	            layout.setGravity(Gravity.TOP|Gravity.LEFT);
	    		fila.setGravity(Gravity.CENTER_VERTICAL);
	    	    fila.addView(layout);
	    	    // The preferences may hide the +/- pair with its spacer, and separately the
	    	    // calculator with its spacer.
	    	    if(!AppConfig.getShowButtonPlusMinus(getActivity().getApplicationContext())){
	    	    	incButton.setVisibility(ImageView.GONE);
	    	    	decButton.setVisibility(ImageView.GONE);
	    	    	img1.setVisibility(ImageView.GONE);
	    	    }
	    	    if(!AppConfig.getShowButtonCalculator(getActivity().getApplicationContext())){
	    	    	calcButton.setVisibility(ImageView.GONE);
	    	    	img2.setVisibility(ImageView.GONE);
	    	    }
			}
			else{
				fila.addView(text);
			}
		}
		// Whichever row is current at this point holds the widget; for photo columns it is the
		// preview row.
		formulario.addView(fila,new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}

	private void createRowForEdit(ColumnVO col, int i, TableLayout tl) {
		// Mirrors createRowForAdd for an existing row. Values come from AppConfig.rowData at the
		// same index, which must hold an entry for every column. In mode 0 a column whose editable
		// flag is null or false is shown read-only without its picker; in mode 1 everything stays
		// editable.
		TableRow tr;
		tr = new TableRow(getActivity());
		TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		tr.setLayoutParams(tlp);

		TextView tv = new TextView(getActivity());
		tv.setText(col.getName_column());
		tv.setTextColor(getResources().getColor(R.color.md_grey_900));
		tr.addView(tv);


		if (col.getData_type().equals(getResources().getString(R.string.db_type_string_long)) || col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
			TableRow.LayoutParams lptv = (TableRow.LayoutParams) tv.getLayoutParams();
			lptv.span = 2;
			tv.setLayoutParams(lptv);
			// Fila nueva
			tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			tr = new TableRow(getActivity());
			tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

		if (col.getData_type().equals(getResources().getString(R.string.db_type_list))) {
			Spinner sp = new Spinner(getActivity());
			sp.setId(i);
			setSpinnerValues(col, sp);
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable()==false) {
					// NO SE PUEDE CAMBIAR
					try {
						sp.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					sp.setFocusable(false);
					sp.setClickable(false);
				} else {
					sp.setFocusable(true);
					sp.setClickable(true);
				}
			}
			// An empty stored value leaves the first entry; a value missing from the list, or a
			// spinner with no adapter, falls back to position 0 through the catch.
			if (AppConfig.rowData.get(i) != null && !AppConfig.rowData.get(i).trim().equals(""))
				 try {
					 sp.setSelection( ((ArrayAdapter)sp.getAdapter()) .getPosition(AppConfig.rowData.get(i)) );
				 } catch(Exception e) {
					 sp.setSelection(0);
				 }
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			sp.setLayoutParams(lptv);
			tr.addView(sp);
		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_date))||
				col.getData_type().equals(getResources().getString(R.string.db_type_date_now))||
				col.getData_type().equals(getResources().getString(R.string.db_type_hour))||
				col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
			Button bt = new Button(getActivity());
			try {
				bt.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			bt.setId(i);

			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						bt.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					bt.setFocusable(false);
					bt.setClickable(false);
				} else {
					bt.setFocusable(true);
					bt.setClickable(true);
					if(col.getData_type().equals(getResources().getString(R.string.db_type_date))||col.getData_type().equals(getResources().getString(R.string.db_type_date_now)))
						bt.setOnClickListener(dateButtonListener);
					else
						bt.setOnClickListener(timeButtonListener);
				}

			} else {
				if (col.getData_type().equals(getResources().getString(R.string.db_type_date))||
						col.getData_type().equals(getResources().getString(R.string.db_type_date_now)))
					bt.setOnClickListener(dateButtonListener);
				else
					bt.setOnClickListener(timeButtonListener);
			}

			// The stored text is shown first. In mode 0, date_now and hour_now columns then
			// replace it with the current date or time.
			bt.setText(AppConfig.rowData.get(i));
			if(mode==0){
				// Fill in the current date or hour
				if (col.getData_type().equals(getResources().getString(R.string.db_type_date_now))){
					Calendar cal = GregorianCalendar.getInstance();
					bt.setText(AppConfig.getDateFormat(getActivity()).format(cal.getTime()));
				}
				if (col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))){
					Calendar c = Calendar.getInstance();
					int hr = c.get(Calendar.HOUR_OF_DAY);
					int min = c.get(Calendar.MINUTE);
					bt.setText(pad(hr) + ":" + pad(min));
				}

			}
            bt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			bt.setLayoutParams(lptv);
			bt.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.addView(bt);
		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) ||
                col.getData_type().equals(getResources().getString(R.string.db_type_latitude))) {
			Button bt = new Button(getActivity());
			try {
				bt.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			bt.setId(i);

            if(col.getData_type().equals(getResources().getString(R.string.db_type_longitude)))
                bt.setOnClickListener(longitudeButtonListener);
            else
                bt.setOnClickListener(latitudeButtonListener);

			bt.setText(AppConfig.rowData.get(i));
            bt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			bt.setLayoutParams(lptv);
			bt.setGravity(Gravity.TOP | Gravity.LEFT);

			// Add GPS button
			LinearLayout lav = new LinearLayout(getActivity());
			lav.setOrientation(LinearLayout.HORIZONTAL);
			LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			lav.addView(bt, parLa);

			ImageButton bar = new ImageButton(getActivity());
			bar.setImageResource(R.drawable.ic_crosshairs_gps);
			bar.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);

			bar.setId(i + 200);
            if(col.getData_type().equals(getResources().getString(R.string.db_type_longitude)))
                bar.setOnClickListener(longitudeButtonListener2);
            else
                bar.setOnClickListener(latitudeButtonListener2);

			// In mode 0 a read-only coordinate column hides the GPS icon. The editable check is
			// repeated after the row is built to also grey out and block the coordinate button.
			if(mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					bar.setVisibility(View.GONE);
				}else{
					bar.setVisibility(View.VISIBLE);
				}
			}
			
			parLa = new LinearLayout.LayoutParams(dp2pixels(48), ViewGroup.LayoutParams.MATCH_PARENT, 0);
			lav.addView(bar, parLa);
			
			lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			lav.setLayoutParams(lptv);
			lav.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.setGravity(Gravity.CENTER_VERTICAL);
			tr.addView(lav);
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						bt.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					bt.setFocusable(false);
					bt.setClickable(false);
					bar.setVisibility(View.GONE);
				}else{
					bt.setFocusable(true);
					bt.setClickable(true);
				}
			}
            
		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_barcode)) ||
                col.getData_type().equals(getResources().getString(R.string.db_type_other_barcode))) {
			// In mode 0 a read-only barcode is a plain grey field. Editable barcodes, and every
			// barcode in mode 1, get a scan button at the index plus 300.
			EditText ed = new EditText(getActivity());
			ed.setId(i);

			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					ed.setText(AppConfig.rowData.get(i));
					try {
						ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					ed.setFocusable(false);
					ed.setClickable(false);
					TableRow.LayoutParams lptv = new TableRow.LayoutParams();
					lptv.weight = 1;
					ed.setLayoutParams(lptv);
					ed.setGravity(Gravity.TOP | Gravity.LEFT);
					tr.addView(ed);
				} else {
					ed.setFocusable(true);
					ed.setClickable(true);
					ed.setText(AppConfig.rowData.get(i));
					TableRow.LayoutParams lptv = new TableRow.LayoutParams();
					lptv.weight = 1;
					ed.setLayoutParams(lptv);
					ed.setGravity(Gravity.TOP | Gravity.LEFT);

					LinearLayout lav = new LinearLayout(getActivity());
					lav.setOrientation(LinearLayout.HORIZONTAL);
					LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
					lav.addView(ed, parLa);

					ImageButton bar = new ImageButton(getActivity());
					bar.setImageResource(R.drawable.ic_barcode_dark);
					bar.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);

					bar.setId(i + 300);

					bar.setOnClickListener(barcodeScannerButtonListener);
					parLa = new LinearLayout.LayoutParams(dp2pixels(48), dp2pixels(38), 0);
					lav.addView(bar, parLa);

					lptv = new TableRow.LayoutParams();
					lptv.weight = 1;
					lav.setLayoutParams(lptv);
					lav.setGravity(Gravity.TOP | Gravity.LEFT);
					tr.setGravity(Gravity.CENTER_VERTICAL);
					tr.addView(lav);
				}
			} else {
				ed.setText(AppConfig.rowData.get(i));
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				ed.setLayoutParams(lptv);
				ed.setGravity(Gravity.TOP | Gravity.LEFT);

				LinearLayout lav = new LinearLayout(getActivity());
				lav.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
				lav.addView(ed, parLa);

				ImageButton bar = new ImageButton(getActivity());
				bar.setImageResource(R.drawable.ic_barcode_dark);
				bar.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);

				bar.setId(i + 300);

				bar.setOnClickListener(barcodeScannerButtonListener);
				parLa = new LinearLayout.LayoutParams(dp2pixels(48), dp2pixels(38), 0);
				lav.addView(bar, parLa);

				lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				lav.setLayoutParams(lptv);
				lav.setGravity(Gravity.TOP | Gravity.LEFT);
				tr.setGravity(Gravity.CENTER_VERTICAL);
				tr.addView(lav);

			}

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_photo)) ||
				col.getData_type().equals(getResources().getString(R.string.db_type_draw))) {
			// Al final se meten botones de take, gallery y rotate
			EditText ed = new EditText(getActivity());
			ed.setId(i);
			ed.setFocusable(false);
			ed.setClickable(false);
			try {
				ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
			} catch (Exception e) {
			}
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			ed.setLayoutParams(lptv);
			ed.setGravity(Gravity.TOP | Gravity.LEFT);
			ed.setText(AppConfig.rowData.get(i));
			tr.addView(ed);
			tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

			// Photo buttons appear in mode 1 always, and in mode 0 only for editable columns. A
			// read-only photo can still be previewed by tapping the image.
			if (mode!=0 ||
                    (col.getEditable()!=null && col.getEditable())) {
                // Add buttons
				tr = new TableRow(getActivity());
				tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				tr.setPadding(0, dp2pixels(3), 0, 0);

                // Delete button
				ImageButton ibDel = new ImageButton(getActivity());
				ibDel.setImageResource(R.drawable.ic_delete);
				ibDel.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibDel.setId(i + 500);
				ibDel.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
				ibDel.setOnClickListener(photoDeleteButtonListener);

                // Take a photo or Edit a drawing button
				ImageButton ibTake = new ImageButton(getActivity());
				ibTake.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibTake.setId(i + 700);
				ibTake.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
				if(col.getData_type().equals(getResources().getString(R.string.db_type_draw))) {
					ibTake.setImageResource(R.drawable.ic_brush_dark);
					ibTake.setOnClickListener(newDrawButtonListener);
				}else {
					ibTake.setImageResource(R.drawable.ic_camera_dark);
					ibTake.setOnClickListener(photoTakeButtonListener);
				}

                // Add photo from gallery
                ImageButton ibGal = null;
                if(col.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
                    ibGal = new ImageButton(getActivity());
                    ibGal.setImageResource(R.drawable.ic_image_multiple);
                    ibGal.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
                    ibGal.setId(i + 800);
                    ibGal.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
                    ibGal.setOnClickListener(galleryButtonListener);
                }

                // Rotation button
				ImageButton ibRotate = new ImageButton(getActivity());
				ibRotate.setImageResource(R.drawable.ic_rotate_right);
				ibRotate.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibRotate.setId(i + 900);
				ibRotate.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 0.5));
                if(col.getData_type().equals(getResources().getString(R.string.db_type_photo)))
				    ibRotate.setOnClickListener(photoRotateButtonListener);
                else
                    ibRotate.setOnClickListener(drawingRotateButtonListener);
				// Add the buttons in a horizontal row, separated by small spacers
				LinearLayout lavi = new LinearLayout(getActivity());
				lavi.setOrientation(LinearLayout.HORIZONTAL);

				ImageView priv = new ImageView(getActivity());
				ImageView priv2 = new ImageView(getActivity());
				ImageView priv3 = new ImageView(getActivity());
				lavi.addView(ibDel, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));
				lavi.addView(priv, new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4), 0));
				lavi.addView(ibTake, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));
                if(col.getData_type().equals(getResources().getString(R.string.db_type_photo))) {
                    lavi.addView(priv2, new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4), 0));
                    lavi.addView(ibGal, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));
                }
                lavi.addView(priv3, new LinearLayout.LayoutParams(dp2pixels(4), dp2pixels(4), 0));
				lavi.addView(ibRotate, new LinearLayout.LayoutParams(dp2pixels(52), dp2pixels(45), (float) 0.33));

				TableRow.LayoutParams lpti = new TableRow.LayoutParams();
				lpti.span = 2;
				lpti.weight = 1;
				lavi.setLayoutParams(lpti);
				lavi.setGravity(Gravity.TOP | Gravity.LEFT);
				tr.addView(lavi);
				tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}

			// Image Preview
			tr = new TableRow(getActivity());
			tr.setPadding(0, dp2pixels(3), 0, dp2pixels(3));
			tr.setLayoutParams(new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			TableRow.LayoutParams tlp2 = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tlp2.span = 2;
			tlp2.weight = 1;

			ImageView iv = new ImageView(getActivity());
			iv.setId(i + 400);
			iv.setLayoutParams(tlp2);
			// Edit previews load with toDisplay true, so a missing file shows an error toast.
			// Drawings ask for the full file first.
			String path = AppConfig.rowData.get(i);
			if (path!=null) {
				if(col.getData_type().equals(getResources().getString(R.string.db_type_draw)))
                    loadImage(iv,path,true,true);
                else
					loadImage(iv,path,true,false);
			} else
				iv.setVisibility(View.GONE);
			iv.setOnClickListener(photoPreviewButtonListener);
			iv.setAdjustViewBounds(true);
			iv.setMaxWidth(dp2pixels(280));
			iv.setMaxHeight(dp2pixels(280));
			tr.addView(iv);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
			CheckBox cb = new CheckBox(getActivity());
			cb.setId(i);
			cb.setText(" ");
			cb.setTextSize(cb.getTextSize() + 5);
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						cb.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					cb.setFocusable(false);
					cb.setClickable(false);
				} else {
					cb.setFocusable(true);
					cb.setClickable(true);
				}
			}
			// Checked only for a case-insensitive match with checkbox_true. Stored text such as
			// "1" unchecks here, unlike the defaults accepted for new items.
			if (AppConfig.rowData.get(i) != null && AppConfig.rowData.get(i).toUpperCase().equals(getResources().getString(R.string.checkbox_true).toUpperCase()))
				cb.setChecked(true);
			else
				cb.setChecked(false);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			cb.setLayoutParams(lptv);
			tr.setGravity(Gravity.CENTER_VERTICAL);
			tr.addView(cb);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
			RatingBar rb = new RatingBar(getActivity());
			rb.setId(i);
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					rb.setFocusable(false);
					rb.setClickable(false);
					// Read-only ratings are also disabled, which other read-only widgets are not.
					rb.setEnabled(false);
				} else {
					rb.setFocusable(true);
					rb.setClickable(true);
				}
			}
			rb.setNumStars(5);
			rb.setStepSize(1);
			int stars = 0;
			try {
				// Stored text that is not an integer leaves 0 stars.
				stars = Integer.valueOf(AppConfig.rowData.get(i));
			} catch (Exception e) {
			}
			rb.setRating(stars);
			LinearLayout lav = new LinearLayout(getActivity());
			lav.setOrientation(LinearLayout.VERTICAL);
			lav.addView(rb, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.span = 2;
			lptv.weight = 1;
			lav.setLayoutParams(lptv);
			lav.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.setGravity(Gravity.CENTER_VERTICAL);
			if (hayFormulas) {
				// Recalculate formulas when the rating changes
				rb.setOnRatingBarChangeListener(ratBarListener);
			}
			tr.addView(lav);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
			Button bt = new Button(getActivity());
			try {
				bt.setBackgroundResource(R.drawable.textfield_default_holo_light_b);
			} catch (Exception e) {
			}
			bt.setId(i);
			// In mode 0 a read-only list-search button gets no listener. In every other case
			// excellistButtonListener is attached.
			if (mode==0 && (col.getEditable() == null || col.getEditable() == false)) {
				// NO SE PUEDE CAMBIAR
				try {
					bt.setBackgroundResource(R.drawable.textview_readonly_material_gray);
				} catch (Exception e) {
				}
				bt.setFocusable(false);
				bt.setClickable(false);
			} else {
				bt.setFocusable(true);
				bt.setClickable(true);
				bt.setOnClickListener(excellistButtonListener);
			}
			bt.setText(AppConfig.rowData.get(i));
			bt.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			bt.setLayoutParams(lptv);
			bt.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.addView(bt);

		} else if (col.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
			// Formulas are always read only
			EditText ed = new EditText(getActivity());
			ed.setId(i);
			try {
				ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
			} catch (Exception e) {
			}
			ed.setFocusable(false);
			ed.setClickable(false);
			TableRow.LayoutParams lptv = new TableRow.LayoutParams();
			lptv.weight = 1;
			ed.setLayoutParams(lptv);
			ed.setGravity(Gravity.TOP | Gravity.LEFT);
			tr.addView(ed);

		} else {
			EditText ed = new EditText(getActivity());
			ed.setId(i);

			ed.setSelectAllOnFocus(true);

			
			if (mode==0) {
				if (col.getEditable() == null || col.getEditable() == false) {
					// NO SE PUEDE CAMBIAR
					try {
						ed.setBackgroundResource(R.drawable.textview_readonly_material_gray);
					} catch (Exception e) {
					}
					ed.setFocusable(false);
					ed.setClickable(false);
				} else {
					ed.setFocusable(true);
					ed.setClickable(true);
				}
			} 
			if (col.getData_type().equals(getResources().getString(R.string.db_type_string_long))) {
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.span = 2;
				lptv.weight = 1;
				ed.setLayoutParams(lptv);
				ed.setGravity(Gravity.TOP | Gravity.LEFT);
			} else {
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				ed.setLayoutParams(lptv);
				ed.setGravity(Gravity.TOP | Gravity.LEFT);
			}

			if (col.getData_type().equals(getResources().getString(R.string.db_type_number)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
				ed.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
				if(hayFormulas){
                    // Becomes dinamic to recalculate formulas
                    //IMPORTANT!!! Number or Autoincrement
                    ed.addTextChangedListener(textWatcher);
                }
			}
			
			try {
				// In mode 1 the stored value is shown as is. In mode 0, autoincrement and
				// autodecrement columns show the stored value moved by one: "7" becomes 8, "2,5"
				// becomes "3,5", and text that is no number becomes 1, or -1 for decrement.
				if (mode==1) {
					ed.setText(AppConfig.rowData.get(i));
				} else {
					if (col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement))) {
						// NUMERIC
						try {
							int number = Integer.valueOf(AppConfig.rowData.get(i));
							ed.setText("" + ((int) (number + 1)));
						} catch (Exception e1) {
							try {
								String temp = AppConfig.rowData.get(i);
								String decimalTemp = temp.replace(',', '.');
								BigDecimal number = new BigDecimal(temp.replace(',', '.'));
								BigDecimal res = number.add(new BigDecimal(1));
								String result = res.toString();
								if(decimalTemp.equals(temp))
									ed.setText(result);
								else// change '.' to ','
									ed.setText(result.replace('.' , ','));
							} catch (Exception e2) {
								try {
									ed.setText("1");
								} catch(Exception e) {
									ed.setText(AppConfig.rowData.get(i));
								}
							}
						}
					} else if (col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
						// NUMERIC
						try {
							int number = Integer.valueOf(AppConfig.rowData.get(i));
							ed.setText("" + ((int) (number - 1)));
						} catch (Exception e1) {
							try {
								String temp = AppConfig.rowData.get(i);
								String decimalTemp = temp.replace(',', '.');
								String result = new BigDecimal(temp.replace(',', '.')).subtract(new BigDecimal(1)).toString();
								if(decimalTemp.equals(temp))
									ed.setText(result);
								else
									ed.setText(result.replace('.' , ','));
							} catch (Exception e2) {
								try {
									ed.setText("-1");
								} catch(Exception e) {
									ed.setText(AppConfig.rowData.get(i));
								}
							}
						}
					} else {
						ed.setText(AppConfig.rowData.get(i));
					}
				}
			} catch (Exception e) {
				ed.setText(AppConfig.rowData.get(i));
			}

			// In mode 0, timestamp, user ID and device ID are regenerated instead of kept from the
			// stored row.
			if (mode==0) {
				if (col.getData_type().equals(getResources().getString(R.string.db_type_timestamp))) {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
					String currentDateandTime = sdf.format(new Date());
					ed.setText(currentDateandTime);
				}
				if (col.getData_type().equals(getResources().getString(R.string.db_type_userID))) {
					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
					String text = sp.getString("userID", "");
					ed.setText(text);
				}
				if (col.getData_type().equals(getResources().getString(R.string.db_type_deviceID))) {
					ed.setText(AdsLicences.getUniqueDeviceID(getActivity()));
				}
			}
			// Non-numeric columns add the bare field, and so do read-only numbers in mode 0.
			// Editable numbers get the +, - and calculator buttons.
			if (!col.getData_type().equals(getResources().getString(R.string.db_type_number)) &&
                    !col.getData_type().equals(getResources().getString(R.string.db_type_autoincrement)) &&
                    !col.getData_type().equals(getResources().getString(R.string.db_type_autodecrement))) {
				tr.addView(ed);
			} else if (mode==0 && (col.getEditable() == null || col.getEditable() == false)) {
				// NO SE PUEDE CAMBIAR
				tr.addView(ed);
			} else {
				LinearLayout lav = new LinearLayout(getActivity());
				lav.setOrientation(LinearLayout.HORIZONTAL);
				LinearLayout.LayoutParams parLa = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, (float) 1.0);
				lav.addView(ed, parLa);

				// Increment and decrement buttons, can be hidden in properties
				ImageButton ibTake = new ImageButton(getActivity());
				ibTake.setImageResource(R.drawable.ic_plus);
				ibTake.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_graygreen);
				ibTake.setId(i + 700);
				ibTake.setOnClickListener(incNumberButtonListener);
				parLa = new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0);

				lav.addView(ibTake, parLa);
				ImageView priv = new ImageView(getActivity());
				parLa = new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0);
				lav.addView(priv, parLa);

				ImageButton ibDel = new ImageButton(getActivity());
				ibDel.setImageResource(R.drawable.ic_minus);
				ibDel.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_grayred);
				ibDel.setId(i + 900);
				ibDel.setOnClickListener(decNumberButtonListener);
				parLa = new LinearLayout.LayoutParams(dp2pixels(38), dp2pixels(36), 0);
				lav.addView(ibDel, parLa);
				ImageView priv2 = new ImageView(getActivity());
				parLa = new LinearLayout.LayoutParams(dp2pixels(1), dp2pixels(2), 0);

				lav.addView(priv2, parLa);

				// Calculator button, can be hidden in properties
				ImageButton ibFx = new ImageButton(getActivity());
				ibFx.setImageResource(R.drawable.ic_calculator);
				ibFx.setBackgroundResource(R.drawable.dialogbox_shape_rect_material_bluegray);
				ibFx.setId(i + 1000);
				ibFx.setOnClickListener(calcButtonListener);
				if(!AppConfig.getShowButtonPlusMinus(getActivity().getApplicationContext()))
				{
					ibTake.setVisibility(View.GONE);
					ibDel.setVisibility(View.GONE);
					priv.setVisibility(View.GONE);
				}
				parLa = new LinearLayout.LayoutParams(dp2pixels(35), dp2pixels(36), 0);
				lav.addView(ibFx, parLa);
				if(!AppConfig.getShowButtonCalculator(getActivity().getApplicationContext()))
				{
					priv2.setVisibility(View.GONE);
					ibFx.setVisibility(View.GONE);
				}
				TableRow.LayoutParams lptv = new TableRow.LayoutParams();
				lptv.weight = 1;
				lav.setLayoutParams(lptv);
				lav.setGravity(Gravity.TOP | Gravity.LEFT);
				tr.setGravity(Gravity.CENTER_VERTICAL);
				tr.addView(lav);
			}
		}
		tl.addView(tr, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

    private void showDateDialog(int id) {
        // Opens on the date in the button when it parses with the configured format; otherwise the
        // calendar stays on today.
        Calendar calendar = Calendar.getInstance();

        try {
            final Button txt = (Button) root.findViewById(id);
            final String instr = txt.getText().toString();
            final java.text.DateFormat dateFormat = AppConfig.getDateFormat(getActivity());
            final Date dt = dateFormat.parse(instr);
            calendar.setTime(dt);
        } catch (Exception ex) {
        }
        int day   = calendar.get(Calendar.DAY_OF_MONTH);
        int month = calendar.get(Calendar.MONTH);
        int year  = calendar.get(Calendar.YEAR);

        // Years below 1000 get 2000 added, so a date parsed from a two-digit year lands in the
        // 2000s.
        if (year < 1000) year = year + 2000;
        // set current date into datepicker
        try {
            datepicker = new DatePickerDialog(getActivity(),  mDateSetListener, year, month, day);
            datepicker.show();
        } catch (Exception ex) {
            toastError(R.string.validation_default_type_date);
        }
    }

    private void showTimeDialog(int id) {
        // Tries the locale's time format, then a plain split on ":", and finally the current time.
        // For example, "14:30" gives hour 14 and minute 30 through the split when the locale
        // format rejects it.
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min  = calendar.get(Calendar.MINUTE);
        String instr = "";

        final Button txt = (Button) root.findViewById(id);
        instr = txt.getText().toString();
        try {
            final java.text.DateFormat dateFormat = DateFormat.getTimeFormat(getActivity());
            final Date dt = dateFormat.parse(instr);
            calendar.setTime(dt);

            hour = calendar.get(Calendar.HOUR_OF_DAY);
            min  = calendar.get(Calendar.MINUTE);
        } catch (Exception ex) {
            try {
                String[] segs = instr.split(":");
                if (segs.length != 2) throw new Exception();
                hour   = new Integer(segs[0]);
                min = new Integer(segs[1]);
            } catch (Exception e) {
                hour = calendar.get(Calendar.HOUR_OF_DAY);
                min  = calendar.get(Calendar.MINUTE);
            }
        }

        // set current time into timepicker
        try {
            // The picker follows the device's 24-hour setting, but mTimeSetListener always writes
            // the result as HH:mm.
            timepicker = new TimePickerDialog(getActivity(), mTimeSetListener, hour, min, DateFormat.is24HourFormat(getActivity()));
            timepicker.show();
        } catch (Exception ex) {
            toastError(R.string.validation_default_type_date);
        }
    }

    private static String pad(int value) {
        // Pads single digits with a zero: 7 becomes "07", and 12 stays "12".
        if (value >= 10) {
            return String.valueOf(value);
        }
        return "0" + String.valueOf(value);
    }

    private int dp2pixels(int dp) {
        // Rounds to the nearest pixel. At density 1.5, 45dp is 67.5 plus 0.5, which gives 68; at
        // density 2, 48dp gives 96.
        final float scale = this.getActivity().getResources().getDisplayMetrics().density;
        int pixels = (int) (dp * scale + 0.5f);

        return pixels;
    }

    private void rotatePhoto(String filePathName, ImageView _imageView, boolean toViewFullPhoto) {
        // Turns a photo a quarter turn without touching its pixels. Only the EXIF orientation tag
        // is advanced, and loadFile applies it when the image is displayed.
        String filePathNameThumb = "thumb_" + filePathName;
        String directorio = "scanpet/PHOTOS_" + this.fileName;
        File file;
        File fileThumb;

        // The template's photo folder is used only when template search is on and the workbook
        // folder has neither the full file nor its thumb_ copy.
        if (AppConfig.getSearchPhotoInTemplate(getActivity())) {
            file = ExternalStoragePublicData.getFile(directorio, filePathName);
            fileThumb = ExternalStoragePublicData.getFile(directorio, filePathNameThumb);
            if ((file == null || !file.exists()) && (fileThumb == null || !fileThumb.exists())) {
                directorio = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(getActivity());
            }
        }
        try {
            int orientation = 0;

            try {
                ExifInterface exifInterface = new ExifInterface(ExternalStoragePublicData.getFileName(directorio, filePathName));
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                // A missing tag (0) is treated as normal. The cycle is normal, 90, 180, 270, then
                // normal again; mirrored orientations match no branch and are written back
                // unchanged.
                if (orientation == 0)
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                }

                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                exifInterface.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // The thumbnail gets the same tag so both versions turn together. A missing thumbnail
            // is ignored.
            try {
                ExifInterface exifInterfaceThumb = new ExifInterface(ExternalStoragePublicData.getFileName(directorio, filePathNameThumb));
                exifInterfaceThumb.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                exifInterfaceThumb.saveAttributes();
            } catch (IOException e) {
            }

            loadImage(_imageView, filePathName, true, toViewFullPhoto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void rotateDrawing(String filePathNameOrg, ImageView _imageView, boolean toViewFullPhoto) {
        // Drawings are rotated in their pixels: the current EXIF rotation is applied first, then
        // another 90 degrees, and the result replaces the file. Only the full file is rewritten.
        // Nothing happens when storage is unavailable or when the file is in neither folder.
        String directorioOrg = "scanpet/PHOTOS_" + this.fileName;
        String directorio = directorioOrg;
        String filePathName = filePathNameOrg;
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            return;
        }
        try {
            if (AppConfig.getSearchPhotoInTemplate(getActivity()) && !ExternalStoragePublicData.fileExists(directorio, filePathName)) {
                directorio = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(getActivity());
            }
            if (ExternalStoragePublicData.fileExists(directorio, filePathName)) {
                File imgFile = ExternalStoragePublicData.getFile(directorio, filePathName);
                Matrix matrix;
                Bitmap img = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                int degrees = 0;

                ExifInterface exifReader = new ExifInterface(ExternalStoragePublicData.getFileName(directorio, filePathName));
                String tagOrientation = ExifInterface.TAG_ORIENTATION;
                int orientation = exifReader.getAttributeInt(tagOrientation, ExifInterface.ORIENTATION_NORMAL);

                if (orientation == 0)
                    orientation = ExifInterface.ORIENTATION_NORMAL;

                switch (orientation) {
                    case ExifInterface.ORIENTATION_NORMAL:
                        degrees = 0;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degrees = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degrees = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degrees = 270;
                        break;
                }
                if (degrees != 0) {
                    matrix = new Matrix();
                    matrix.postRotate(degrees);
                    img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                }
                matrix = new Matrix();
                matrix.postRotate(90);
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                try {
                    FileOutputStream fos = new FileOutputStream(ExternalStoragePublicData.getFileName(directorio, filePathName));
                    BufferedOutputStream imagen = new BufferedOutputStream(fos);
                    // The image is saved as PNG, a lossless format, so the quality value 50 has no
                    // effect.
                    img.compress(Bitmap.CompressFormat.PNG, 50, imagen);
                    imagen.flush();
                    imagen.close();
                } catch (Exception e) {
                }

                loadImage(_imageView, filePathName, true, toViewFullPhoto);
            }
        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    private void borrarFicherosFoto(final String fileName) {
        // The name is parked in a field rather than in the dialog, and onDialogDone acts on it
        // when the dialog tagged DIALOG_DELETE_PHOTO is confirmed. The field is also in saved
        // state.
        pendingFileName = fileName;
        FragmentTransaction ft = getFragmentManager().beginTransaction();

        String strMsg = String.format(getResources().getString(R.string.delete_file), fileName);

        CustomDialogMessage2Buttons.newInstance(R.id.content_frame, R.drawable.dialogbox_shape_rect_material_orange,
                        R.drawable.ic_action_warning,
                        String.format(getResources().getString(R.string.delete_file_title), fileName),
                        strMsg,
                        R.drawable.dialogbox_shape_circle_material_green,
                        R.drawable.ic_delete,
                        R.anim.dialogbox_zoom_blink,
                        null,
                        R.drawable.dialogbox_shape_circle_material_red,
                        R.drawable.ic_action_cancel,
                        0,
                        null
                ).show(ft, "DIALOG_DELETE_PHOTO");
    }

    private void borrarFicheroAction(String imageFileName) {
        // Runs after confirmation, using the selection parked by the delete listener. It hides the
        // preview, empties the field and its rowData slot (the field's id is the column index),
        // deletes the full file and its thumbnail, then clears the selection and sets fotoChanged.
        if (imageFileName==null) return;
        try {
            imageView.setVisibility(View.GONE);
            imageEditText.setText("");
            AppConfig.rowData.set(imageEditText.getId(), "");
            deleteImageFile(imageFileName);
        } catch (Exception ex) {
        }
        imageView = null;
        imageEditText = null;
        imageId = -1;
        this.fotoChanged=true;
    }

    public boolean deleteImageFile(String imageFileName) {
        // Deletes a stored image and its thumb_ copy from the workbook's photo folder.
        // createDirectory runs first, so an inaccessible folder ends with a toast and false.
        // Deletion errors are ignored, and true comes back even when the files did not exist.
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_delete_photo);
            return false;
        }
        String directorio = "scanpet/PHOTOS_" + this.fileName;
        try {
            ExternalStoragePublicData.createDirectory(directorio);
        } catch (Exception ex) {
            // Error accediendo al almacentamiento...
            toastErrorShort(R.string.error_nodirectory);
            return false;
        }

        if (imageFileName!=null && !imageFileName.trim().equals("")) {
            try {
                ExternalStoragePublicData.deleteFile(directorio, imageFileName);
            } catch (Exception ex) {
                // do nothing!
            }

            try {
                final String thumbFilePathName = "thumb_" + imageFileName;
                ExternalStoragePublicData.deleteFile(directorio, thumbFilePathName);
            } catch (Exception ex) {
                // do nothing!
            }
        }

        return true;
    }

    public boolean deletePhotoFile(String imageFileName) {
        // Same checks as deleteImageFile, but only the named file is deleted. onActivityResult
        // uses it to drop one of the two versions according to the quality setting.
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_delete_photo);
            return false;
        }
        String directorio = "scanpet/PHOTOS_" + this.fileName;
        try {
            ExternalStoragePublicData.createDirectory(directorio);
        } catch (Exception ex) {
            // Error accediendo al almacentamiento...
            toastErrorShort(R.string.error_nodirectory);
            return false;
        }

        if (imageFileName!=null && !imageFileName.trim().equals("")) {
            try {
                ExternalStoragePublicData.deleteFile(directorio, imageFileName);
            } catch (Exception ex) {
                // do nothing!
            }
        }

        return true;
    }

    private boolean loadImage(ImageView _imageView, String filePathName, boolean toDisplay, boolean toViewFullPhoto) {

        // An empty name is not an error: the preview is hidden and true is returned.
        if (filePathName==null || filePathName.trim().equals("")) {
            _imageView.setVisibility(View.GONE);
            return true;
        }
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            if (toDisplay) {
                toastError(R.string.error_loading_photo);
            }
            _imageView.setVisibility(View.GONE);
            return false;
        }
        try {
            String fileTryQuality = "";
            // The quality setting picks the first name to try. HIGH and LOW try the plain name,
            // and any other value, LOWHIGH or unset included, tries thumb_ first. With
            // toViewFullPhoto true the plain name is always tried first.
            if (!toViewFullPhoto) {
                String quality = AppConfig.getSavePhotoQuality(this.root.getContext());
                if ("LOW".equals(quality)) {
                    fileTryQuality = "";
                } else {
                    fileTryQuality = "thumb_";
                }
                if ("HIGH".equals(quality)) {
                    fileTryQuality = "";
                }
                if ("LOWHIGH".equals(quality)) {
                    fileTryQuality = "thumb_";
                }
            }

            // Lookup order: the preferred name in the workbook folder, the other variant there,
            // then, with template search on, the preferred and the other variant in the template
            // folder. With thumb_ preferred, A.jpg is looked for as thumb_A.jpg, A.jpg, then the
            // template's thumb_A.jpg and A.jpg.
            String directorio = "scanpet/PHOTOS_" + this.fileName;
            if (ExternalStoragePublicData.fileExists(directorio, fileTryQuality + filePathName)) {
                filePathName = fileTryQuality + filePathName;
            } else {
                String foundFilePathName = null;
                if (fileTryQuality.equals("")) {
                    // prueba "thumb_"
                    if (ExternalStoragePublicData.fileExists(directorio, "thumb_" + filePathName)) {
                        foundFilePathName = "thumb_" + filePathName;
                    } else {
                        directorio = null;
                    }
                } else {
                    // prueba sin "thumb_"
                    if (ExternalStoragePublicData.fileExists(directorio, filePathName)) {
                        foundFilePathName = filePathName;
                    } else {
                        directorio = null;
                    }
                }

                if (foundFilePathName==null && AppConfig.getSearchPhotoInTemplate(this.root.getContext())) {
                    String directorioPlantilla = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(this.root.getContext());

                    if (ExternalStoragePublicData.fileExists(directorioPlantilla, fileTryQuality + filePathName)) {
                        filePathName = fileTryQuality + filePathName;
                        directorio = directorioPlantilla;
                    } else if (fileTryQuality.equals("")) {
                        // prueba "thumb_"
                        if (ExternalStoragePublicData.fileExists(directorioPlantilla, "thumb_" + filePathName)) {
                            filePathName = "thumb_" + filePathName;
                            directorio = directorioPlantilla;
                        } else {
                            filePathName = null;
                        }
                    } else {
                        // prueba sin "thumb_"
                        if (ExternalStoragePublicData.fileExists(directorioPlantilla, filePathName)) {
                            directorio = directorioPlantilla;
                        } else {
                            filePathName = null;
                        }
                    }
                } else {
                    filePathName = foundFilePathName;
                }
            }

            // When nothing is found the preview is hidden. An error toast appears only when the
            // caller asked for one with toDisplay.
            if (filePathName==null) {
                if (toDisplay) {
                    toastErrorShort(R.string.error_loading_photo);
                }
                _imageView.setVisibility(View.GONE);
                return false;
            }

            // loadFile applies the EXIF rotation before the bitmap is shown.
            final Bitmap bitmap = loadFile(directorio, filePathName);
            _imageView.setImageBitmap(bitmap);
            _imageView.setVisibility(View.VISIBLE);
            return true;
        } catch (Exception e){
            e.printStackTrace();
            _imageView.setVisibility(View.GONE);
            return false;
        }
    }

    private Bitmap loadFile(String directorio, String filePathName) throws Exception {
        // Decodes the whole file and rotates it by its EXIF orientation. Tag 0 or normal leaves it
        // as is, 90, 180 and 270 produce a rotated copy, and mirrored orientations are shown
        // unrotated.
        File imgFile = ExternalStoragePublicData.getFile(directorio, filePathName);

        Matrix matrix;
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        int degrees = 0;
        ExifInterface exifReader = new ExifInterface(ExternalStoragePublicData.getFileName(directorio, filePathName));
        String tagOrientation = ExifInterface.TAG_ORIENTATION;
        int orientation = exifReader.getAttributeInt(tagOrientation, ExifInterface.ORIENTATION_NORMAL);

        if (orientation==0) orientation = ExifInterface.ORIENTATION_NORMAL;

        switch (orientation) {
            case ExifInterface.ORIENTATION_NORMAL:
                degrees = 0; break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90; break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180; break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270; break;
        }
        if (degrees!=0) {
            matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    protected boolean crearFicheroCapturaImagen() {
        // The name is the current time down to the second plus .jpg. A second capture within the
        // same second reuses the name, so the existing file is deleted and recreated empty.
        photo_file_name = DateTools.now("yyyyMMdd_HHmmss") + ".jpg";

        // Every failure path clears the name and both URIs, so processImageFromCamera finds
        // capturedImageUri null and returns null.
        if(!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly() ) {
            toastError(R.string.error_saving_photo);
            photo_file_name=null;
            capturedImageUri=null;
            capturedImageUri_SDK_24 = null;
            return false;
        }
        String directorio = "scanpet/PHOTOS_" + this.fileName;
        try {
            ExternalStoragePublicData.createDirectory(directorio);
        } catch (Exception ex) {
            // Error accediendo al almacentamiento...
            toastErrorShort(R.string.error_nodirectory);
            photo_file_name=null;
            capturedImageUri=null;
            capturedImageUri_SDK_24 = null;
            return false;
        }

        File photo=null;

        try {
            photo = new File(ExternalStoragePublicData.getFileName(directorio, photo_file_name));

            if( !photo.exists() ) {
                photo.createNewFile();
            } else {
                photo.delete();
                photo.createNewFile();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            photo = null;
        }

        if (photo == null) {
            toastErrorShort(R.string.error_saving_photo);
            photo_file_name=null;
            capturedImageUri=null;
            capturedImageUri_SDK_24 = null;
            return false;
        }

        // Both URIs point at the same empty file. The file URI is used to read or fill it inside
        // the app; the FileProvider URI goes to the camera on API 24 and later.
        capturedImageUri = Uri.fromFile(photo);
        capturedImageUri_SDK_24 = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                getActivity().getApplicationContext().getPackageName() +".fileProviders.GenericFileProvider",
                photo);
        return true;
    }

    public Bitmap readBitmap(Uri selectedImage) {
        // Fallback decoder used after an OutOfMemoryError. inSampleSize 3 asks the decoder for a
        // reduced image. Decoding runs in finally and only when the descriptor opened, so a
        // missing file returns null.
        Bitmap bm=null;
        AssetFileDescriptor fileDescriptor=null;
        BitmapFactory.Options options=null;
        try {
            options = new BitmapFactory.Options();
            options.inSampleSize = 3;
            fileDescriptor = getActivity().getContentResolver().openAssetFileDescriptor(selectedImage , "r");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally{
            try {
                if (fileDescriptor != null) {
                    bm = BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                    fileDescriptor.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bm;
    }

    protected String processImageFromCamera(Intent data) {
        Bitmap bitmap;

        // The camera wrote into the file behind capturedImageUri, so the intent data is not read.
        // The picture is decoded, with the subsampled fallback on OutOfMemoryError, only to build
        // the thumbnail. The stored name is returned, or null with no pending capture or a failed
        // decode.
        if (capturedImageUri==null) return null;

        try {
            bitmap = MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), capturedImageUri);
        } catch (OutOfMemoryError e) {
            bitmap = readBitmap(capturedImageUri);
        } catch (Exception e) {
            return null;
        }

        return this.grabarThumbBitmapAndDeleteOld(bitmap);
    }

    private String grabarThumbBitmapAndDeleteOld(Bitmap bitmap) {
        // Writes thumb_ plus photo_file_name at a fifth of each side, as JPEG quality 75; for
        // example, 4000x3000 becomes 800x600. Only after that succeeds are the previous file and
        // its thumbnail (prevFile) deleted, so a failed save keeps the old image. Returns
        // photo_file_name, or null after an error toast.
        String thumbName = "thumb_"+photo_file_name;

        if(ExternalStoragePublicData.isExternalStorageAvailable() && !ExternalStoragePublicData.isExternalStorageReadOnly() ) {
            String directorio = "scanpet/PHOTOS_" + this.fileName;
            try {
                ExternalStoragePublicData.createDirectory(directorio);
            } catch (Exception ex) {
                // Error accediendo al almacentamiento...
                toastErrorShort(R.string.error_nodirectory);
                return null;
            }

            // Thumb photo
            try {
                FileOutputStream fos = new FileOutputStream(ExternalStoragePublicData.getFileName(directorio, thumbName));
                Bitmap thumpPhotoBitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / 5, bitmap.getHeight() / 5, false);
                BufferedOutputStream imagen = new BufferedOutputStream(fos);
                thumpPhotoBitmap.compress(Bitmap.CompressFormat.JPEG, 75, imagen);
                imagen.flush();
                imagen.close();
            } catch (Exception e) {
                e.printStackTrace();
                toastErrorShort(R.string.error_saving_thumb_photo);
                return null;
            }

            //Borramos el previo
            if (prevFile!=null && !prevFile.trim().equals("")) {
                try {
                    ExternalStoragePublicData.deleteFile(directorio, prevFile);
                } catch (Exception ex) {
                    // do nothing!
                }

                try {
                    ExternalStoragePublicData.deleteFile(directorio, "thumb_" + prevFile);
                } catch (Exception ex) {
                    // do nothing!
                }
            }
        } else {
            toastErrorShort(R.string.error_saving_photo);
            return null;
        }
        return photo_file_name;
    }

    private void toastErrorShort(int id) {
        // getLayoutInflater is called only to check that the activity can inflate views. If it or
        // the custom toast throws, a plain short Toast is shown instead. The outer catch drops the
        // message entirely, for example when the fragment has no activity.
        try {
            String text = getResources().getString(id);
            try {
                getActivity().getLayoutInflater();
                ToastTools.showErrorToastShort(getActivity(), text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {}
    }
    
    private void toastError(int id) {
        // Long-duration version of the same fallback scheme, taking a string resource.
        try {
            String text = getResources().getString(id);
            try {
                getActivity().getLayoutInflater();
                ToastTools.showErrorToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) { }
    }

    private void toastError(String text) {
        // Same as the resource version but with ready text, used when the message is formatted at
        // run time.
        try {
            try {
                getActivity().getLayoutInflater();
                ToastTools.showErrorToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) { }
    }
    
    private void toastOK(int id) {
        // Success toast with the same custom-then-plain fallback, short duration.
        try {
            String text = getResources().getString(id);
            try {
                getActivity().getLayoutInflater();
                ToastTools.showOkToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { }
    }
     
    private void toastOK(String text) {
        // Success toast with ready text, used for the barcode-formatted save messages.
        try {
            try {
                getActivity().getLayoutInflater();
                ToastTools.showOkToast(getActivity(),text);
            } catch (Exception e) {
                Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) { }
    }
    
    private void setSpinnerValues(ColumnVO col, Spinner sp ) {
        // Without listValues the spinner gets no adapter. Callers that then use getAdapter fall
        // into their catch paths and select position 0.
        if (col.listValues == null) {
            return;
        }else {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
                    android.R.layout.simple_spinner_item, col.listValues);
            adapter.setDropDownViewResource(android.R.layout.simple_dropdown_item_1line);
            sp.setAdapter(adapter);
        }
    }
    
    private boolean validation(){
        // Clears old error marks, then checks columns in index order and stops at the first
        // failure. That column has already set its error on its view and scrolled or focused to
        // it.
        setErrorToNull();
        for (int i=0;i< AppConfig.excelCols.size();i++){
            if (validateColumn(AppConfig.excelCols.get(i), i) == false){
                return false;
            }
        }
        return true;
    }
    
    private void setErrorToNull () {
        // Clears the error mark on each column's widget, grouping types the same way saveRow reads
        // values. Rating bars are looked up but have no error to clear.
        for (int i=0;i< AppConfig.excelCols.size();i++){
            ColumnVO col = AppConfig.excelCols.get(i);
            String type = col.getData_type();
            
            if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_date_now))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour))||
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_latitude))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
                Button bt = (Button)root.findViewById(i);
                bt.setError(null);
            } else if (type.equals(getResources().getString(R.string.db_type_list))) {
                Spinner sp = (Spinner) root.findViewById(i);
                try {
                    TextView tv = ((TextView)sp.getSelectedView());
                    tv.setError(null);
                } catch (Exception e) {}
            } else if (type.equals(getResources().getString(R.string.db_type_checkbox))) {
                CheckBox cb = (CheckBox)root.findViewById(i);
                cb.setError(null);
            } else if (type.equals(getResources().getString(R.string.db_type_5stars))){
                RatingBar rb = (RatingBar)root.findViewById(i);
            } else {
                EditText et = (EditText) root.findViewById(i);
                et.setError(null); 
            }
        }
      
    }
    
    private boolean validateColumn(ColumnVO col, int idx){
        // Checks in this order: a missing type fails, formulas always pass, required fields must
        // be non-blank (checkboxes and ratings always hold a value), number fields must look like
        // a number, dates must parse with the configured format, and times must match H:mm.
        String type = col.getData_type();
        // getNeeded returning null counts as not required.
        boolean required = col.getNeeded() == null ? false : col.getNeeded();
        if (type == null) {
            return false;
        }
        if (col.getData_type().equals(getResources().getString(R.string.db_type_formula))) {
            return true;   // there is no control for formula fields.
        }
        if (required == true) {
            if (col.getData_type().equals(getResources().getString(R.string.db_type_date)) ||
                    col.getData_type().equals(getResources().getString(R.string.db_type_date_now))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour))||
                    col.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_longitude)) || 
                    col.getData_type().equals(getResources().getString(R.string.db_type_latitude))|| 
                    col.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
                Button bt = (Button)root.findViewById(idx);
                String s = bt.getText().toString();
                if ((s == null)||(s.trim().equals(""))){
                    bt.setError(getResources().getString(R.string.validation_required));
                    try{focusOnView(formContainer, bt);} catch (Exception ex) {};
                    return false;
                }
            } else if (type.equals(getResources().getString(R.string.db_type_list))) {
                Spinner sp = (Spinner) root.findViewById(idx);
                // For spinners, the visible selected view's text is checked. With no selection,
                // getSelectedView gives null, the exception is caught and the column passes.
                TextView tv = ((TextView)sp.getSelectedView());
                try {
                    String s = tv.getText().toString();
                    if ((s == null) || (s.trim().equals(""))){
                        tv.setError(getResources().getString(R.string.validation_required));
                        try{tv.requestFocus();} catch (Exception e) {}
                        try{focusOnView(formContainer, tv);} catch (Exception e) {}
                        return false;
                        
                    }
                } catch (Exception e) {
                }
            } else if (type.equals(getResources().getString(R.string.db_type_checkbox)) ||  // checkbox control is always right
                        type.equals(getResources().getString(R.string.db_type_5stars))) {
                
            } else {
                EditText et = (EditText) root.findViewById(idx);
                String s = et.getText().toString();
                if ((s == null)||(s.trim().equals(""))){
                    et.setError(getResources().getString(R.string.validation_required));
                    try{et.requestFocus();} catch (Exception e) {}
                    try{focusOnView(formContainer, et);} catch (Exception e) {}
                    return false;
                }
            }
        }
        if (type.equals(getResources().getString(R.string.db_type_number)) || 
                type.equals(getResources().getString(R.string.db_type_autoincrement)) ||
                type.equals(getResources().getString(R.string.db_type_autodecrement))) {
            EditText et = (EditText)root.findViewById(idx);
            // A number passes when it matches either the comma or the point pattern, and blank
            // passes both, so a blank optional number is valid. "-12,5" and "3.25" pass; "1.000,5"
            // and "12a" fail.
            if ((isNumberComma(et.getText().toString()) == false) && (isNumberPoint(et.getText().toString() ) == false))       {
                et.setError(getResources().getString(R.string.validation_notnumer_2));
                try{et.requestFocus();} catch (Exception e) {}
                return false;
            }
        }
        if (type.equals(getResources().getString(R.string.db_type_date)) || col.getData_type().equals(getResources().getString(R.string.db_type_date_now))) {
            Button bt = (Button) root.findViewById(idx);
            String s = bt.getText().toString();
            // Dates are checked only when non-blank; blank required dates were already caught
            // above.
            if ((s != null) && (!s.trim().equals("")) && isDate(bt.getText().toString())==false) {
                bt.setError(getResources().getString(R.string.validation_default_type_date));
                try{focusOnView(formContainer, bt);} catch (Exception ex) {};
                return false;
            }
        }
        if (type.equals(getResources().getString(R.string.db_type_hour)) || col.getData_type().equals(getResources().getString(R.string.db_type_hour_now))) {
            Button bt = (Button) root.findViewById(idx);
            String s = bt.getText().toString();
            if ((s != null) &&(!s.trim().equals("")) && isTime(bt.getText().toString())==false) {
                bt.setError(getResources().getString(R.string.validation_default_type_time));
                try{focusOnView(formContainer, bt);} catch (Exception ex) {};
                return false;
            }
        }
        return true;
   }
    
    private final void focusOnView(final ScrollView scroll,final View view){
        // Finds the view's offset inside the scroll view on a background thread by adding up
        // getTop of each ancestor until the scroll view is reached, then posts the scroll to the
        // scroll view. Example: ancestors adding 400, view top 20 and bottom 80 give y1 420 and y2
        // 480, so the target is 450 minus the 60 height, 390. If the view is not inside the scroll
        // view, the walk throws and the exception is printed.
        new Thread(new Runnable() {
            public void run() {
                 try {
                     int totalHeight = 0;
                     View parent = (View) view.getParent();
                     
                     do {                         
                         if (parent.equals(scroll)) {
                             break;
                         }else{
                             totalHeight += parent.getTop();
                             parent = (View) parent.getParent();
                         }
                     }while (true);
                     
                     final int y1 = totalHeight + view.getTop();
                     final int y2 = totalHeight + view.getBottom();
                     scroll.post(new Runnable() {
                         public void run() {
                             final int viewHeight = view.getHeight(); 
                             scroll.smoothScrollTo(0,(y1+y2)/2 - viewHeight);
                             view.requestFocus();
                         }
                     }) ;
                } catch (Exception e) {
                    e.printStackTrace();
                }                  
            }
        }).start();
    }
    
    private boolean isTime(String alltimes)    {
        // Blank counts as valid here, since whether a field is required is checked elsewhere.
        // Hours 0 to 23 may drop the leading zero, minutes need two digits: "9:05" and "23:59"
        // pass, "24:00" and "9:5" fail.
        if ( (alltimes == null) || (alltimes.trim().equals(""))) {
            return true;
        }
        try {
            String PATTERN = "([01]?[0-9]|2[0-3]):[0-5][0-9]";
            Pattern pattern;
            Matcher matcher;
            pattern = Pattern.compile(PATTERN);
            matcher = pattern.matcher(alltimes);
            return matcher.matches();
        } catch (Exception e) {
            return false;
        }
    }
    private boolean isDate(String d)  {
        if ((d == null) || (d.trim().equals("")) ) {
            return true;
        }
        
        // Valid when the configured DateFormat can parse the text. DateFormat.parse(String) may
        // stop before the end of the text, so trailing characters after a valid date still pass.
        try {
            Date dateTest;
            dateTest = AppConfig.getDateFormat(getActivity()).parse(d);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dateTest);
            return true;        
        } catch (Exception e) {
            return false;
        }
        
    }
    
    private boolean isNumberComma (String number)
    {
        // Empty or null passes. Otherwise the text must be one or more groups of an optional sign,
        // digits, and an optional comma with digits: "12" and "-3,75" pass, while "3.75" fails
        // here but passes isNumberPoint.
        if ((number == null) || (number.equals("")) )
        {
            return true;
        }
        try
        {
            if (number.matches("((-|\\+)?[0-9]+(\\,[0-9]+)?)+"))
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    private boolean isNumberPoint (String number)
    {
        // Point twin of isNumberComma: "3.75" and "+8" pass, "3,75" fails here.
        if ((number == null) || (number.equals("")) )
        {
            return true;
        }
        try
        {
            if (number.matches("((-|\\+)?[0-9]+(\\.[0-9]+)?)+"))
            {
                return true;
            }
        }
        catch (Exception e)
        {
        }
        return false;
    }
    
    private boolean is5starsNumber(String n) {
        // Accepts exactly the strings "0" to "5". Surrounding spaces or "3.0" fail, and null
        // throws.
        if (n.equals("0")) {
            return true;
        }
        if (n.equals("1")) {
            return true;
        }
        if (n.equals("2")) {
            return true;
        }
        if (n.equals("3")) {
            return true;
        }
        if (n.equals("4")) {
            return true;
        }
        if (n.equals("5")) {
            return true;
        }
        return false;
    }
    
    private boolean isYesNo(String input) {
        // True when the trimmed input matches the checkbox_true or checkbox_false text, ignoring
        // case.
        if (input.trim().toUpperCase()
                .equals(getResources().getString(R.string.checkbox_true).toUpperCase())) {
            return true;
        }
        if (input.trim().toUpperCase()
                .equals(getResources().getString(R.string.checkbox_false).toUpperCase())) {
            return true;
        }
        return false;
    }
   
    
    /**
     * Ask password before saving a new item with a template file
     */
    private void newItemSaveTemplateAskPassword(){
        // Each of the three passwords guards this action only when it is set (non-blank) and its
        // add-template switch is on. If none guards it, the save runs at once.
        pwd1Lock=false;
        pwd2Lock=false;
        pwd3Lock=false;
        
        if (AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("")  && AppConfig.getPwd1_addtemplatefile(getActivity())) {
            pwd1Lock = true;
        }
        if (AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")  && AppConfig.getPwd2_addtemplatefile(getActivity())) {
            pwd2Lock = true;
        }
        if (AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")  && AppConfig.getPwd3_addtemplatefile(getActivity())) {
            pwd3Lock = true;
        }
        if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
            newItemSaveTemplateAction();
            return;
        } else {
        
            final String pwd_dialog_text = getResources().getString(R.string.pwd_dialog_text);
            final String chapter_pwd=getResources().getString(R.string.chapter_pwd);
            final String cancel = getResources().getString(R.string.firsttime_button_ok);
    
            final EditText input = new EditText(getActivity());
            // The dialog has only a confirm button. The typed text must equal one of the guarding
            // passwords exactly, case included; otherwise an error toast is shown and nothing is
            // saved.
            new AlertDialog.Builder(getActivity())
            .setTitle(chapter_pwd)
            .setMessage(pwd_dialog_text)
            .setView(input)
            .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    if (value == null) {
                        toastError(R.string.pwd_dialog_error);
                    }else{
                        boolean ok=false;
                        if (pwd1Lock && value.equals(AppConfig.getPwd1(getActivity()))){
                            ok = true;
                        }else if (pwd2Lock && value.equals(AppConfig.getPwd2(getActivity()))){
                            ok = true;
                        }else if (pwd3Lock && value.equals(AppConfig.getPwd3(getActivity()))){
                            ok = true;
                        }
                        if (ok) {
                            newItemSaveTemplateAction();
                        }else{
                            toastError(R.string.pwd_dialog_error);
                        }
                    }
                }
            }).show();
        }//else
    }
    
    /**
     * Ask password before saving a new item to the file
     */
    private void newItemSaveFileAskPassword(){
        // Same scheme as the template check, but governed by the add-item switches of the three
        // passwords.
        pwd1Lock=false;
        pwd2Lock=false;
        pwd3Lock=false;
        
        if (AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("")  && AppConfig.getPwd1_additem(getActivity())) {
            pwd1Lock = true;
        }
        if (AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")  && AppConfig.getPwd2_additem(getActivity())) {
            pwd2Lock = true;
        }
        if (AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")  && AppConfig.getPwd3_additem(getActivity())) {
            pwd3Lock = true;
        }
        if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
            newItemSaveFileAction();
            return;
        }else{  
            final String pwd_dialog_text = getResources().getString(R.string.pwd_dialog_text);
            final String chapter_pwd=getResources().getString(R.string.chapter_pwd);
            final String cancel = getResources().getString(R.string.firsttime_button_ok);
    
            final EditText input = new EditText(getActivity());
            // Any one matching guarding password lets newItemSaveFileAction run; a wrong one only
            // shows an error toast.
            new AlertDialog.Builder(getActivity())
            .setTitle(chapter_pwd)
            .setMessage(pwd_dialog_text)
            .setView(input)
            .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    if (value == null) {
                        toastError(R.string.pwd_dialog_error);
                    }else{
                        boolean ok=false;
                        if (pwd1Lock && value.equals(AppConfig.getPwd1(getActivity()))){
                            ok = true;
                        }else if (pwd2Lock && value.equals(AppConfig.getPwd2(getActivity()))){
                            ok = true;
                        }else if (pwd3Lock && value.equals(AppConfig.getPwd3(getActivity()))){
                            ok = true;
                        }
                        if (ok) {
                            newItemSaveFileAction();
                        }else{
                            toastError(R.string.pwd_dialog_error);
                        }
                    }
                }
            }).show();
        }//else
    }
    
    /**
     * Ask password before saving an edited item
     */
    private void editItemSaveAskPassword(){
        // Same scheme again, governed by the edit-item switches of the three passwords.
        pwd1Lock=false;
        pwd2Lock=false;
        pwd3Lock=false;
        
        if (AppConfig.getPwd1(getActivity()) != null && !AppConfig.getPwd1(getActivity()).trim().equals("")  && AppConfig.getPwd1_edititem(getActivity())) {
            pwd1Lock = true;
        }
        if (AppConfig.getPwd2(getActivity()) != null && !AppConfig.getPwd2(getActivity()).trim().equals("")  && AppConfig.getPwd2_edititem(getActivity())) {
            pwd2Lock = true;
        }
        if (AppConfig.getPwd3(getActivity()) != null && !AppConfig.getPwd3(getActivity()).trim().equals("")  && AppConfig.getPwd3_edititem(getActivity())) {
            pwd3Lock = true;
        }
        if (pwd1Lock == false && pwd2Lock == false && pwd3Lock == false) {
            editItemSaveAction();
            return;
        }else{  
            final String pwd_dialog_text = getResources().getString(R.string.pwd_dialog_text);
            final String chapter_pwd=getResources().getString(R.string.chapter_pwd);
            final String cancel = getResources().getString(R.string.firsttime_button_ok);
    
            final EditText input = new EditText(getActivity());
            // A match runs editItemSaveAction, which still validates before saving.
            new AlertDialog.Builder(getActivity())
            .setTitle(chapter_pwd)
            .setMessage(pwd_dialog_text)
            .setView(input)
            .setPositiveButton(cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String value = input.getText().toString();
                    if (value == null) {
                        toastError(R.string.pwd_dialog_error);
                    }else{
                        boolean ok=false;
                        if (pwd1Lock && value.equals(AppConfig.getPwd1(getActivity()))){
                            ok = true;
                        }else if (pwd2Lock && value.equals(AppConfig.getPwd2(getActivity()))){
                            ok = true;
                        }else if (pwd3Lock && value.equals(AppConfig.getPwd3(getActivity()))){
                            ok = true;
                        }
                        if (ok) {
                            editItemSaveAction();
                        }else{
                            toastError(R.string.pwd_dialog_error);
                        }
                    }
                }
            }).show();
        }//else
    }

    @Override
    public boolean onBackPressed() {
        // si estamos en el proceso de salvar cualquiera de los 3 items, no debemos dar información de navegación.
        if (progressBar == null) return true;
        // While the progress view shows, a save is running and back is refused, as it is when
        // image changes are unsaved. In ExternalScanner mode the result is set to 10 and the form
        // closed here. Every case past these checks returns true.
        if (progressBar.getVisibility() == View.VISIBLE) return false;

        if (fotoChanged) {
            toastError(R.string.error_must_save_item);
            return false;
        }

        if (AppConfig.getModoCompatibilidad(getActivity()).equals(getResources().getString(R.string.ExternalScanner))) {
            getActivity().setResult(10);
            finishThis();
        }
        return true;
    }

    @Override
    public void showHelp() {
        // Help is not offered while a save is running.
        if (progressBar.getVisibility() == View.VISIBLE) return;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CustomDialogHelp.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.itemform_help).show(ft, "DIALOG_HELP");
    }

    /**
     * Only a confirmed delete dialog acts. Cancelling keeps the file and leaves the parked
     * selection in place.
     */
    @Override
    public void onDialogDone(String tag, boolean cancelled, CharSequence message) {
        // Delete Photo del ID?
        if (tag.equals("DIALOG_DELETE_PHOTO") && !cancelled) borrarFicheroAction(pendingFileName);
    }

    /**
     * Callback invocado cuando una 'Activity' lanzada con el método
     * <i>startActivityForResult()</i> se finaliza.
     *
     * @param requestCode código de solicitud integer suministrada a
     *                    startActivityForResult().
     * @param resultCode  código de resultado retornado por la segunda
     *                    activity a través de setActivityResult().
     * @param data        el Intent a través del cual se transmiten datos.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Image results come back with RESULT_OK (-1) and are told apart by request code. Any
        // other result code goes to the picker branch, which ignores the request code.
        try {
            // RESULT_OK
            if (resultCode == -1) {
                // ficheroCapturaImagenReintentar marks a drawing result, which is then displayed
                // from its full file.
                String filePath = null;
                boolean ficheroCapturaImagenReintentar = false;

                // imagen desde la galería
                if (requestCode == 101) filePath = processImageFromGallery(data.getData());

                // imagen desde la cámara
                if (requestCode == 301) filePath = processImageFromCamera(data);

                // imagen desde la cámara, con el fichero ya grabado
                if (requestCode == 401) {
                    filePath = data.getExtras().getString("photo_file");
                    ficheroCapturaImagenReintentar = true;
                }

                // todas las anteriores tienen la finalidad de editar la imagen, por lo que ya tenemos el
                // nombre.
                if (requestCode == 301 || requestCode == 101 || requestCode == 401) {

                    // nos han cancelado la imagen.
                    if (filePath == null) return;

                    // según la calidad configurada se conserva la foto original o solo la miniatura.
                    if (requestCode == 301 || requestCode == 101) {
                        // For camera and gallery images, HIGH keeps only the full photo, LOW keeps
                        // only the thumbnail and stores its thumb_ name, and other settings keep
                        // both. Example: a new N.jpg under LOW is stored in the row as
                        // thumb_N.jpg. Drawings are left as saved.
                        String imageQuality = AppConfig.getSavePhotoQuality(root.getContext());
                        if ("HIGH".equals(imageQuality)) {
                            deletePhotoFile("thumb_" + filePath);
                        }
                        if ("LOW".equals(imageQuality)) {
                            deletePhotoFile(filePath);
                            filePath = "thumb_" + filePath;
                        }

                    }

                    // The parked field's id is its column index, so the same index updates
                    // AppConfig.rowData. The selection is then cleared and fotoChanged set, which
                    // blocks leaving until the row is saved.
                    if (imageEditText != null) {
                        AppConfig.rowData.set(imageEditText.getId(), filePath);
                        imageEditText.setText("" + filePath);
                        imageEditText = null;
                    }

                    if (imageView != null) {

                        loadImage(imageView, filePath, true, ficheroCapturaImagenReintentar);

                        imageView = null;
                    }

                    imageId = -1;

                    fotoChanged = true;

                }

            }
            else {
                // llamada en la que se ha pasado el id del control.
                // En este caso, resultCode vale -99 y el id es válido
                if (resultCode == -99 && AppConfig.id >= 0) {
                    // Result code -99 writes AppConfig.barcode into the Button whose id is
                    // AppConfig.id, and -88 does the same for an EditText. A negative AppConfig.id
                    // skips both.
                    Button b = (Button) root.findViewById(AppConfig.id);
                    b.setText(AppConfig.barcode);
                }

                // resultCode -88: el código se escribe en el EditText con el id recibido.
                if (resultCode == -88 && AppConfig.id >= 0) {
                    EditText e = (EditText) root.findViewById(AppConfig.id);
                    e.setText(AppConfig.barcode);
                }

                // no hemos pasado el id de control.
                if (resultCode > 0 && barCodeButton != null) {
                    // tenemos un resultado.
                    try {
                        // A positive result code with a parked barcode field stores
                        // AppConfig.barcode in that field's rowData slot. If the store throws, the
                        // columns are reloaded and the store retried once before the field text is
                        // set and the parking cleared.
                        AppConfig.rowData.set(barCodeButton.getId(), "" + AppConfig.barcode);
                    } catch (Exception e) {

                        AppConfig.createExcelCols(getActivity().getApplicationContext());
                        try {
                            AppConfig.rowData.set(barCodeButton.getId(), "" + AppConfig.barcode);
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }

                    }
                    try {
                        barCodeButton.setText("" + AppConfig.barcode);
                        barCodeButton = null;
                        barCodeButtonId = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                        finishThis();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The superclass sees every result after the form has handled it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Obtenemos un objeto Bitmap desde la uri suministrada.
     *
     * @param selectedFileUri uri origen.
     * @return un objeto Bitmap
     * @throws IOException excepción de entrada salida.
     */
    private Bitmap getBitmapFromUri(Uri selectedFileUri) throws IOException {
        // Opens the URI through the content resolver and decodes the whole image at full size.
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(selectedFileUri, "r");
        Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
        parcelFileDescriptor.close();
        return image;
    }

    public String getPath(Uri uri) {
        // Asks the content resolver for the _data column, which holds a file path for media-store
        // URIs. A query with no row returns null; an exception falls back to the URI's own path,
        // and a null uri gives an empty string.
        String result = null;
        String[] proj = {"_data"};
        Cursor cursor = null;
        try {
            cursor = getActivity().getContentResolver().query(uri, proj, null, null, null);
            if (cursor.moveToFirst()) {
                int column_index = cursor.getColumnIndexOrThrow(proj[0]);
                result = cursor.getString(column_index);
            }
            cursor.close();
            return result;
        } catch (Exception e) {
            // click en el árbol de fotos...
            try {
                cursor.close();

            } catch (Exception ee) {
                // nada
            }
        }
        if (uri == null) result = "";

        else result = uri.getPath();

        return result;
    }

    /**
     * Devuelve el nombre del fichero destino.
     */
    private String processImageFromGallery(Uri imageUri) {

        // Turns the picked URI into a file path (the _data path when available, else the URI
        // path), decodes that file for the thumbnail and copies its bytes into a fresh capture
        // file. If anything on that route throws, the image is read again through the content
        // resolver's stream, copied into a fresh capture file and decoded from the copy.
        String imagePath = null;
        imagePath = getPath(imageUri);
        String imagePathUri = imageUri.getPath();
        if (imagePath == null) imagePath = imagePathUri;

        // The file: prefix lets Uri.parse produce a file-scheme URI whose getPath is the plain
        // path again.
        if (!imagePath.startsWith("file:")) imagePath = "file://" + imagePath;

        File f = new File(imagePath);

        Uri imageUriFinal = Uri.parse(f.toString());

        try {

            Bitmap tmp = getBitmapFromUri(imageUriFinal);
            if (crearFicheroCapturaImagen()) {
                // Creamos el fichero en el lugar y nombre que deseemos y abrimos su
                // 'OutputStream'.
                try {
                    File toFile = new File(capturedImageUri.getPath());
                    FileOutputStream out = new FileOutputStream(toFile);
                    File imageFile = new File(imageUriFinal.getPath());
                    FileInputStream in = new FileInputStream(imageFile);
                    copyStream(in, out);
                    out.flush();
                    out.close();
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    toastErrorShort(R.string.error_saving_photo);
                    return null;
                }
                // Returns the new stored name from grabarThumbBitmapAndDeleteOld, which also
                // removes the previous image and its thumbnail.
                return grabarThumbBitmapAndDeleteOld(tmp);
            } else toastErrorShort(R.string.error_saving_photo);
        } catch (Exception eee) {

            // si falla, intentamos hacerlo con inputstream
            try {
                InputStream is = getActivity().getContentResolver().openInputStream(imageUri);
                File img = null;
                if (crearFicheroCapturaImagen()) {
                    // Creamos el fichero en el lugar y nombre que deseemos y abrimos su
                    // 'OutputStream'.
                    img = new File(capturedImageUri.getPath());
                    FileOutputStream out = new FileOutputStream(img);
                    copyStream(is, out);
                    out.flush();
                    out.close();
                }
                is.close();
                InputStream in = new FileInputStream(img);
                Bitmap tmp = BitmapFactory.decodeStream(in);
                in.close();
                return grabarThumbBitmapAndDeleteOld(tmp);
            } catch (Exception e) {
                e.printStackTrace();
                toastErrorShort(R.string.error_saving_photo);
            }
        }
        return null;
    }

    public void copyStream(InputStream input, OutputStream output) throws IOException {

        // Copies in 1 KB chunks until read returns -1. Neither stream is closed here; the callers
        // close them.
        byte[] buffer = new byte[1024]; // Adjust if you want
        int bytesRead;
        while ((bytesRead = input.read(buffer)) != -1) {
            output.write(buffer, 0, bytesRead);
        }
    }

    /* ------- *
     * Actions *
     * ------- */

    /**
     * Se inicia el proceso de guardar en el excel el item editado con los datos recogidos.
     * <br/>
     * El proceso de salvar es delegado a <i>EditExcelItemAsyncSave</i>.
     */
    private void editItemSaveAction() {
        // Validates first, then checks storage, then reads the values with getForm(false) before
        // lockUI hides the form. The edit task gets false as its last argument, unlike the
        // automatic save in onResumeForEdit.
        if (!validation()) return;

        // verificamos el almacenamiento externo...
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_SDnotpresent);
            return;
        }
        ArrayList<String> form = getForm(false);
        lockUI();
        editItemSaveFragment.saveToFile(getActivity().getApplicationContext(), fileName, form, AppConfig.excelCols, posicion, mode, false);
    }

    /**
     * Se inicia el proceso de adición al excel con los datos recogidos.
     * <br/>
     * El proceso de salvar es delegado a <i>NewExcelItemAsyncSaveFile</i>.
     */
    private void newItemSaveFileAction() {
        // Same steps as the edit save, sent to the new-item file saver. onPostExecute closes the
        // form when the save succeeds.
        if (!validation()) return;

        // verificamos el almacenamiento externo...
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_SDnotpresent);
            return;
        }
        ArrayList<String> form = getForm(false);
        lockUI();
        newItemSaveFileFragment.saveToFile(getActivity().getApplicationContext(), fileName, form, AppConfig.excelCols, posicion, mode, false);
    }

    /**
     * Se inicia el proceso de salvar la plantilla con los datos recogidos.
     * <br/>
     * El proceso de salvar es delegado a <i>NewExcelItemAsyncSaveTemplate</i>.
     */
    private void newItemSaveTemplateAction() {
        if (!validation()) return;

        // verificamos el almacenamiento externo...
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            toastError(R.string.error_SDnotpresent);
            return;
        }
        // getForm(true) makes list columns always take the selected spinner entry. The configured
        // template file is the target, and on success onPostExecute goes on with
        // newItemSaveFileAction, so a template save also adds the item to the workbook.
        ArrayList<String> form = getForm(true);
        lockUI();
        newItemSaveTemplateFragment.saveToFile(getActivity().getApplicationContext(), AppConfig.getFichPlantilla(getActivity()), form, AppConfig.excelCols, posicion, mode, false);
    }

    /* -------- *
     * Callback *
     * -------- */

    @Override
    public void onPostExecute(String tag, boolean success, Integer saveFileError) {
        // gestión del callBack
        // resultado editItemSaveAction
        if (tag != null && tag.equals("FRAGMENT_editItemSaveAsyncTask")) {
            // A non-zero error code keeps the form open with an error toast. Otherwise result 10
            // is set, a toast names the barcode when one was passed and the save succeeded
            // (wording depends on additive mode), and the form closes.
            if (saveFileError != null && saveFileError != 0) {
                toastError(R.string.error_nosave_output);
            } else {
                // no hay ningún eror y además se ha podido guardar el fichero.
                getActivity().setResult(10);
                if (success && barcodeRead != null) {
                    if (!AppConfig.getAdditiveMode(getActivity())) toastOK(String.format(getResources().getString(R.string.item_saved_ok), barcodeRead));
                    else toastOK(String.format(getResources().getString(R.string.item_added_ok), barcodeRead));
                }
                finishThisWithIntersticial(getActivity().getBaseContext());
            }
        }

        // resultado newItemSaveFileAction
        if (tag != null && tag.equals("FRAGMENT_newItemSaveFileAsyncTask")) {
            if (saveFileError != null && saveFileError != 0) {
                toastError(R.string.error_nosave_output);
            } else {
                // si se ha guardado en la plantilla, se avanza la fila final.
                Integer olafin;
                // Saving a new item in mode 1 into the template file itself raises the stored
                // FilaFin value by one, for example from "41" to "42", written back as text.
                if (mode == 1 && fileName.equals(AppConfig.getFichPlantilla(getActivity()))) {
                    olafin = new Integer(AppConfig.getFilaFin(getActivity()));
                    olafin++;
                    AppConfig.setFilaFin(getActivity(), olafin.toString());
                }

                // no hay ningún eror y además se ha podido guardar el fichero.
                getActivity().setResult(10);

                if (success && barcodeRead != null) {
                    toastOK(String.format(getResources().getString(R.string.item_added_ok), barcodeRead));
                }
                finishThisWithIntersticial(getActivity().getBaseContext());
            }
        }

        // resultado newItemSaveTemplateAction.
        if (tag != null && tag.equals("FRAGMENT_newItemSaveTemplateAsyncTask")) {
            // A template failure stops the chain. On success the item is saved to the workbook,
            // which validates the form once more.
            if (saveFileError != null && saveFileError != 0) {
                toastError(R.string.error_nosave_template);
            } else { // OK, se ha podido guardar la plantilla.
                // Se continua con la solicitud de guardar nuevo item.
                newItemSaveFileAction();
            }
        }
    }

    /**
     * Retorna el formulario.
     * <br/>
     * ATENCION fuerza el acceso a root findviewById... Si va lento...
     *
     * @param caso Fuerza a que las listas tomen el valor seleccionado en el formulario.
     * @return los valores del formulario, uno por columna.
     */
    private ArrayList<String> getForm(boolean caso) {
        // Returns one string per column in index order, the same order as AppConfig.excelCols,
        // which is what the save fragments receive with the columns.
        ArrayList<String> form = new ArrayList<String>();
        for (int i = 0; i < AppConfig.excelCols.size(); i++) {
            String dato;
            ColumnVO colVO = AppConfig.excelCols.get(i);
            String excel_col = colVO.getExcel_col();
            Spinner sp;
            EditText et;
            RatingBar rb;
            dato = "";
            if (colVO.getData_type().equals(getResources().getString(R.string.db_type_list))) {
                sp = (Spinner) root.findViewById(i);
                try {
                    // For new items, lists take the selected entry when caso is set, when
                    // edit-after-scan or edit-only-if-new is on, or in mode 1; otherwise the
                    // column default. For edits, the selected entry is taken with edit-after-scan
                    // or in mode 1, otherwise the default in additive mode 0, and the stored value
                    // in all remaining cases.
                    if (editMode == 0) {
                        if (caso) dato = ((TextView) sp.getSelectedView()).getText().toString();

                        else if (AppConfig.getEditarTrasScan(getActivity()) || mode == 1 || AppConfig.getEditOnlyIfNew(getActivity())) dato = ((TextView) sp.getSelectedView()).getText().toString();

                        else dato = colVO.getDefault_value();
                    } else {
                        if (AppConfig.getEditarTrasScan(getActivity()) || mode == 1) dato = ((TextView) sp.getSelectedView()).getText().toString();

                        else if (AppConfig.getAdditiveMode(getActivity()) && mode == 0) dato = colVO.getDefault_value();
                        else dato = AppConfig.rowData.get(i);
                    }
                } catch (Exception ee) {
                    /*fail***/
                }
            } else if (!colVO.getData_type().equals(getResources().getString(R.string.db_type_date)) && !colVO.getData_type().equals(getResources().getString(R.string.db_type_date_now)) && !colVO.getData_type().equals(getResources().getString(R.string.db_type_hour)) && !colVO.getData_type().equals(getResources().getString(R.string.db_type_hour_now)) &&
                    // campos gps y excellist
                    !colVO.getData_type().equals(getResources().getString(R.string.db_type_longitude)) && !colVO.getData_type().equals(getResources().getString(R.string.db_type_latitude)) &&
                    !colVO.getData_type().equals(getResources().getString(R.string.db_type_excellist))) {
                // es de tipo checkBox.
                if (colVO.getData_type().equals(getResources().getString(R.string.db_type_checkbox))) {
                    CheckBox cb = (CheckBox) root.findViewById(i);
                    dato = cb.isChecked() ? getResources().getString(R.string.checkbox_true) : getResources().getString(R.string.checkbox_false);
                } else if (colVO.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                    rb = (RatingBar) root.findViewById(i);
                    // Whole stars as text, so 4.0 is sent as "4".
                    dato = "" + (new Float(rb.getRating())).intValue();
                } else {
                    et = (EditText) root.findViewById(i);
                    dato = et.getText().toString();
                }
            } else {
                // tipos que se muestran en un botón (fecha, hora, gps, excellist)
                Button btnDate = (Button) root.findViewById(i);
                // Date, hour, GPS and list-search columns are buttons, and their caption is the
                // value.
                dato = btnDate.getText().toString();
            }
            form.add(dato);
        }
        return form;
    }

    private void calculateFormulas() {
        // Reads every numeric field once, then evaluates each formula against that snapshot. A
        // formula that cannot even be built is printed and leaves its field unchanged, while the
        // remaining formulas still run.
        ArrayList<String> numericValues = getValuesOfNumericFields();
        int nFormulas = formulaColumns.size();
        // 1.- calculamos las N formulas con los valores de los campos numericos
        for (int i = 0; i < nFormulas; i++) {
            ColumnVO columnVO = formulaColumns.get(i);
            try {
                calculateFormulaField(columnVO, numericValues);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private ArrayList<String> getValuesOfNumericFields() {
        // Values line up with numericColumns by position. Each view is found through the column's
        // order_column, a rating counts whole stars, and a blank or unreadable field counts as
        // "0".
        ArrayList<String> orderedList = new ArrayList<String>();

        final int nNumericColumns = numericColumns.size();
        // 1.- recuperar los valores numericos del formulario en la posicion
        // de la variable numérica
        for (int i = 0; i < nNumericColumns; i++) {
            ColumnVO columnVONumeric = numericColumns.get(i);
            int order_columnNumeric = columnVONumeric.getOrder_column();

            String rsNumericValue = null;
            try {

                if (columnVONumeric.getData_type().equals(getResources().getString(R.string.db_type_5stars))) {
                    RatingBar rb = (RatingBar) root.findViewById(order_columnNumeric);
                    rsNumericValue = "" + (new Float(rb.getRating())).intValue();
                } else {
                    EditText eNumeric = (EditText) root.findViewById(order_columnNumeric);
                    rsNumericValue = eNumeric.getText().toString();
                }

            } catch (Exception e) {/*fail**/}

            // Blank fields are sent as "0", so an empty input adds nothing to a sum instead of
            // failing the formula.
            if (rsNumericValue == null || rsNumericValue.trim().equals("")) rsNumericValue = "0";
            orderedList.add(rsNumericValue.trim());
        }

        return orderedList;
    }

    /**
     * Calcular el resultado de la columna formula suministrada.
     *
     * @param formulaColumn la columna a procesar.
     * @param numericValues lista con valores numéricos.
     */
    private void calculateFormulaField(final ColumnVO formulaColumn, final ArrayList<String> numericValues) {
        // The result field is found through order_column. If it is missing, the formula is
        // skipped.
        int order_column = formulaColumn.getOrder_column();

        EditText eResult = (EditText) root.findViewById(order_column);
        if (eResult == null) return;

        String expressionString = formulaColumn.getDefault_value();

        // The formula text is the column's default_value. exp4j is given the numeric column names
        // as variables, so a formula naming anything else fails while building, and the exception
        // goes up to calculateFormulas.
        Expression e = new ExpressionBuilder(expressionString).variables(numericVarsSet).build();

        // 1.- recuperar el valor de cada uno de los N campos numericos.
        final int nNumericColumns = numericColumns.size();

        // 2.- Establecemos los valores de la expresion, asociando la variable => valor
        for (int i = 0; i < nNumericColumns; i++) {
            ColumnVO columnVO = numericColumns.get(i);
            String rsNumericValueString = numericValues.get(i);
            double rsNumericValue = 0;
            // Comma and point are both accepted: "2,5" reads as 2.5. Text that still fails to
            // parse counts as 0.
            try {
                // para soportar el uso de coma o puntos, indistintamente; quitamos la coma y establecemos un punto.
                rsNumericValue = Double.parseDouble(rsNumericValueString.replace(",", "."));
            } catch (NumberFormatException nfe) {
                // nada
            }
            e.setVariable(columnVO.getExcel_col(), rsNumericValue);
        }

        // 3.- evaluamos la expresion...
        String txtResultData;
        try {
            // Example: B = "2,5" and C = "4" with the formula B*C evaluate to 10.0. If the
            // formatted text ends in ".0", those two characters are cut, giving "10". Evaluation
            // errors such as division by zero show the unknown-error text between # signs.
            double resultado = e.evaluate();

            txtResultData = AppConfig.formatValue(resultado, getActivity());

            if (txtResultData.endsWith(".0") && txtResultData.length() > 2) txtResultData = txtResultData.substring(0, txtResultData.length() - 2);

        } catch (Exception ee) {
            ee.printStackTrace();
            txtResultData = "#" + getResources().getString(R.string.unkown_error) + "#";
        }

        eResult.setText(txtResultData);
    }

    /**
     * Necesitamos el permiso para leer datos GPS.
     */
    private void askPermissions() {
        // The result comes back through onRequestPermissionsResult, which starts GPS when the
        // request is granted.
        PermissionsHelper.askAccessFineLocationPermission(this);
    }

    /**
     * Ha terminado el callBack.
     *
     * @param requestCode  algo como el REQ_ASKLOCATION, 12.
     * @param permissions  permisos recibidos.
     * @param grantResults resultados recibidos.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // SOLO GESTIONAMOS LA OPCION A REQ_ASKLOCATION
        switch (requestCode) {
            // Only request code 12, the location request, is handled. On a grant the helper's
            // dialog flag is reset and GPS started; a refusal or empty result does nothing. Other
            // codes go to the superclass.
            case 12:
                // If request is cancelled, the result arrays are empty.
                if (PermissionsHelper.verifyPermissions(grantResults)) {
                    PermissionsHelper.resetIsAndroiddialogShowing();

                    // iniciar el GPS.
                    try {
                        GPSTools.gpsInit(getActivity().getApplication().getApplicationContext());
                    } catch (Exception e) {
                        // nada
                    }

                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
