package com.zalnerio.xscanpet;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import com.zalnerio.tools.customviews.calculatorinputview.activities.CalculatorActivity;
import com.zalnerio.tools.customviews.freedrawview.FreeDrawActivity;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.GPSTools;
import com.shamanland.fab.FloatingActionButton;
import java.math.BigDecimal;

public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener,AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    public static String FRAGMENT_TAG = "ItemFormFragment";
    private String barcodeRead;

    private int callType;

    /**
     * Modo edicion o no
     * 0 - nuevo item
     */
    private int editMode;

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
     * Tags under which the save task fragments are registered, one per save path.
     */
    private static final String FRAGMENT_newItemSaveTemplateAsyncTask = "FRAGMENT_newItemSaveTemplateAsyncTask";
    private static final String FRAGMENT_newItemSaveFileAsyncTask = "FRAGMENT_newItemSaveFileAsyncTask";
    private static final String FRAGMENT_editItemSaveAsyncTask = "FRAGMENT_editItemSaveAsyncTask";
    // endregion

    // region views y datos que se utilizan en la gestion de las fotos
	/* Callback for when the button is clicked */
    private static final View.OnClickListener dateButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The listeners are static and hold no fragment reference. They look up the fragment
            // shown in content_frame on each click, so a destroyed fragment is never touched, and
            // a click while no fragment is attached does nothing.
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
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
                fragment.pendingDialog = v.getId();
                fragment.showTimeDialog(fragment.pendingDialog);
            }
        }
    };

    /**
     * Shared state for the photo or drawing field currently being worked on. It is set by the
     * button listeners before an activity is started and read when its result comes back.
     */
    String prevFile;
    int imageId;
    ImageView imageView;
    int pendingDialog;
    int barCodeButtonId;
    EditText barCodeButton;
    EditText imageEditText;


    /**
     * Capturar codigo de barras
     */
    private static final View.OnClickListener barcodeScannerButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment == null) {   return ;  }

            // Every field-bound button sits at a fixed offset from the id of the EditText it
            // serves, so subtracting that offset gives back the field. The barcode button uses
            // +300; the others use +200 (second GPS buttons), +400 (ImageView or preview), +500
            // (delete), +700 (take photo, new drawing, increment), +800 (gallery), +900 (rotate,
            // decrement) and +1000 (calculator). A new button type needs an unused offset, or two
            // controls will resolve to the same field.
            fragment.barCodeButtonId = v.getId()-300; // barcode button id always > 300
            // The target field is kept on the fragment because the scan result arrives later
            // through onActivityResult with request code 0.
            fragment.barCodeButton = (EditText) fragment.getActivity().findViewById(fragment.barCodeButtonId);
            Intent intent = AppConfig.getCaptureActivityIntent(fragment.getActivity());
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
            int excelColId= v.getId();
            // The button id is the key of its column in AppConfig.excelCols. The list id goes in
            // "action" and the column id in "action1", so the result can be routed back to this
            // field.
            ColumnVO columnVO=AppConfig.excelCols.get(excelColId);
            intent.putExtra("action",columnVO.getId_list().intValue());
            intent.putExtra("action1",excelColId);
            // NO_HISTORY keeps the list screen out of the back stack once it returns.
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
                // A position of exactly 0,0 is treated as no GPS fix, so the user is warned and
                // the button text is left untouched.
                if ((GPSTools.longitude == 0 && GPSTools.latitude == 0)) { fragment.toastErrorShort (R.string.nogps); } else{
                    Button button = (Button) v;
                    // FORMAT_DEGREES writes the value as decimal degrees, for example "-3.70379".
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
                    // These buttons fill the separate field 200 ids below them rather than their
                    // own text.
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
                fragment.imageId = v.getId()-500;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                String fileName = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId+400);
                // A blank file name means there is nothing to delete. The pending photo state is
                // then reset so that no later result is applied to this field.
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
                fragment.imageId = v.getId()-700;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                // The previous file name is kept while the capture result is pending.
                fragment.prevFile = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId+400);
                // The camera is launched only when the capture file could be created. Otherwise
                // nothing starts and imageId and imageView stay as set above.
                if ( fragment.crearFicheroCapturaImagen()){
                    Intent in1 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Below API 24 the plain capture Uri is passed to the camera, and from API 24
                    // the separate capturedImageUri_SDK_24 is passed. Both must be prepared by
                    // crearFicheroCapturaImagen before this runs.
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
                fragment.imageId = v.getId()-900;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                String fileName = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId+400);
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
                fragment.imageId = v.getId() - 800;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId + 400);
                fragment.prevFile = fragment.imageEditText.getText().toString();
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                fragment.startActivityForResult(Intent.createChooser(intent, fragment.getString(R.string.photo_add)), SELECT_SINGLE_PICTURE);
            }
        }
    };

    /** Callback for when the button is clicked */
    private static final View.OnClickListener photoPreviewButtonListener = new View.OnClickListener() {
        public void onClick(View v) {
            ItemFormFragment fragment = (ItemFormFragment) ((Activity)v.getContext()).getFragmentManager().findFragmentById(R.id.content_frame);
            if (fragment != null) {
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(v.getId()-400); // photo button id always > 400
                String fileName = fragment.imageEditText.getText().toString();
                photoPreview(fragment, fileName);
                // Preview only reads the file name, so the shared photo state is cleared at once.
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
                fragment.imageId = v.getId() - 700;
                fragment.imageEditText = (EditText) fragment.getActivity().findViewById(fragment.imageId);
                fragment.prevFile = fragment.imageEditText.getText().toString();
                fragment.imageView = (ImageView) fragment.getActivity().findViewById(fragment.imageId + 400);
                Intent intent = new Intent(fragment.getActivity(), FreeDrawActivity.class);
                // The drawing activity receives the current item file name and the field's
                // existing drawing name under "photo_file" and "photo_id".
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
                int editTextId = v.getId() - 700;
                EditText editText = (EditText) fragment.getActivity().findViewById(editTextId);
                String strNum = editText.getText().toString();
                if (strNum == null || strNum.trim().equals("")) strNum = "0";
                try {
                    Integer integerNum;
                    // Integer parsing is tried first, so whole numbers stay whole: "7" becomes
                    // "8", and an empty field is treated as "0" and becomes "1". Text that is not
                    // an integer, such as "2,5" or a value beyond int range, falls through to
                    // BigDecimal.
                    integerNum = new Integer(strNum);
                    String integerStr = (integerNum+1) + "";
                    editText.setText(integerStr);
                } catch (Exception e){
                    try {
                        // A comma is accepted as the decimal separator. If the input had one, the
                        // result is written back with a comma: "2,5" becomes "3,5", while "2.5"
                        // becomes "3.5".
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
                int editTextId = v.getId() - 900;
                EditText editText = (EditText) fragment.getActivity().findViewById(editTextId);
                String strNum = editText.getText().toString();
                if (strNum == null || strNum.trim().equals("")) strNum = "0";
                try {
                    Integer integerNum;
                    // Mirrors the increment button: "7" becomes "6", empty becomes "-1", and "2,5"
                    // becomes "1,5" with the comma kept.
                    integerNum = new Integer(strNum);
                    String integerStr = (integerNum-1) + "";
                    editText.setText(integerStr);
                } catch (Exception e){
                    try {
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
                int editTextId = v.getId() - 1000;
                EditText editText = (EditText) fragment.getActivity().findViewById(editTextId);
                String strNum = editText.getText().toString();
                if (strNum == null || strNum.trim().equals("")) strNum = "0";
                Intent intent = new Intent(fragment.getActivity(), CalculatorActivity.class);
                ColumnVO columnVO = AppConfig.excelCols.get(editTextId);
                // The current text, or "0" when empty, goes to the calculator as its starting
                // value. The field id is sent in "action1" to route the answer back.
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
            // In new-item mode (editMode 0) the save button takes the same path as save-new, so
            // nothing is written over an existing row.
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

            // Cancelling is refused after a photo change, so the photo files on disk and the saved
            // item stay in step.
            if ( fragment.fotoChanged){
                fragment.toastError(R.string.error_must_save_item);
                return;
            }
            String modoCompatibilidad = AppConfig.getModoCompatibilidad(fragment.getActivity());
            if (modoCompatibilidad.equals(fragment.getResources().getString(R.string.ExternalScanner))) {
                // In external scanner mode the caller is given result code 10 before the screen
                // closes. Otherwise it closes with no result set.
                fragment.getActivity().setResult(10);
                fragment.finishThisWithIntersticial(fragment.getActivity().getBaseContext());
            }else{
                fragment.finishThisWithIntersticial(fragment.getActivity().getBaseContext());
            }
        }
    };
    FloatingActionButton editItemSaveButton;
    FloatingActionButton editItemCancelButton;

    //region Miembreos aislados
    boolean fotoChanged;
    Uri capturedImageUri_SDK_24;
    Uri capturedImageUri;
    //endregion

}
