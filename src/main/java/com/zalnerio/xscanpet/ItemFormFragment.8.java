package com.zalnerio.xscanpet;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.zalnerio.tools.dialogs.CustomDialogHelp;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.permissions.PermissionsHelper;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;
import com.zalnerio.xscanpet.asyncFragments.EditExcelItemAsyncSave;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveFile;
import com.zalnerio.xscanpet.asyncFragments.NewExcelItemAsyncSaveTemplate;
import com.zalnerio.xscanpet.database.ColumnVO;
import com.zalnerio.xscanpet.gps.GPSTools;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;

/**
 * Fragmento que contiene el formulario con los datos de edición de un item del Excel.
 */
public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener,
        AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {

    /**
     * Modo de uso.
     */
    private int mode;

    /**
     * Modo de edición del formulario.
     */
    private int editMode;

    /**
     * Archivo excell en curso.
     */
    private String fileName;

    /**
     * Código de barras leido.
     */
    private String barcodeRead;

    /**
     * Progress Bar.
     */
    private LinearLayout progressBar;

    /**
     * Id del <i>botón</i> de tipo código de barras activo.
     */
    int barCodeButtonId;

    /**
     * Último nombre de archivo a borrar.
     */
    String pendingFileName;

    /**
     * Objeto con el control para el <i>botón</i> de tipo código de barras seleccionado.
     */
    EditText barCodeButton;

    /**
     * Fragmento asíncrono para guardar un nuevo item.
     */
    private NewExcelItemAsyncSaveFile newItemSaveFileFragment;

    /**
     * Fragmento asíncrono para guardar los cambios de plantilla.
     */
    private NewExcelItemAsyncSaveTemplate newItemSaveTemplateFragment;

    /**
     * Fragmento asíncrono para guardar un item que queremos editar.
     */
    private EditExcelItemAsyncSave editItemSaveFragment;

    /**
     * Vista raiz.
     */
    View root;

    /**
     * Lista de columnas cuyo valor es numérico.
     */
    private ArrayList<ColumnVO> numericColumns;

    /**
     * Lista de columnas cuyo valor depende de una expresion.
     */
    private ArrayList<ColumnVO> formulaColumns;

    /**
     * Conjunto de las variables para expresiones numericas.
     */
    private Set<String> numericVarsSet;

    /**
     * Identificador del <i>EditText</i> activo.
     * <br/>
     * Este campo es modificado según el <i>EditText</i> de una imagen que seleccionamos.
     */
    int imageId;

    /**
     * Objeto con el control para visualizar una miniatura de la imagen del <i>botón</i> seleccionado.
     */
    ImageView imageView;

    /**
     * Objeto con el control para el <i>botón</i> de tipo imagen seleccionado.
     */
    EditText imageEditText;

    /**
     * Flag para indicar que no se ha guardado la imagen seleccionada (foto antes).
     */
    boolean fotoChanged;

    /**
     * Identificador del excel que estamos editando.
     */
    int posicion;

    /**
     * Uri del fichero de captura de imagen.
     */
    Uri capturedImageUri;

    @Override
    public boolean onBackPressed() {
        // si estamos en el proceso de salvar cualquiera de los 3 items, no debemos dar información de navegación.
        if (progressBar == null) return true;
        if (progressBar.getVisibility() == View.VISIBLE) return false;

        // A photo chosen but not yet saved would be lost, so the user must save the item first.
        if (fotoChanged) {
            toastError(R.string.error_must_save_item);
            return false;
        }

        // In external scanner mode the result code 10 tells the caller to refresh before this
        // fragment closes.
        if (AppConfig.getModoCompatibilidad(getActivity()).equals(getResources().getString(R.string.ExternalScanner))) {
            getActivity().setResult(10);
            finishThis();
        }
        return true;
    }

    @Override
    public void showHelp() {
        if (progressBar.getVisibility() == View.VISIBLE) return;

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        CustomDialogHelp.newInstance(R.id.content_frame, getResources().getString(R.string.help_pet), R.layout.itemform_help).show(ft, "DIALOG_HELP");
    }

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
        // Any exception here is only logged, so a bad result never crashes the form. super is
        // still called afterwards.
        try {
            // RESULT_OK
            if (resultCode == -1) {
                String filePath = null;
                boolean ficheroCapturaImagenReintentar = false;

                // imagen desde la galería
                if (requestCode == 101) filePath = processImageFromGallery(data.getData());

                // imagen desde la cámara
                if (requestCode == 301) filePath = processImageFromCamera(data);

                // imagen desde la cámara, con el fichero ya grabado
                if (requestCode == 401) {
                    filePath = data.getExtras().getString("photo_file");
                    // For 401 the photo file already exists, so it is not thinned by quality
                    // below. The flag is passed on to loadImage.
                    ficheroCapturaImagenReintentar = true;
                }

                // todas las anteriores tienen la finalidad de editar la imagen, por lo que ya tenemos el
                // nombre.
                if (requestCode == 301 || requestCode == 101 || requestCode == 401) {

                    // nos han cancelado la imagen.
                    if (filePath == null) return;

                    // según la calidad configurada se conserva la foto original o solo la miniatura.
                    if (requestCode == 301 || requestCode == 101) {
                        String imageQuality = AppConfig.getSavePhotoQuality(root.getContext());
                        // "HIGH" keeps the full photo and drops the thumbnail. "LOW" keeps only
                        // the thumbnail and stores its "thumb_" name as the value.
                        if ("HIGH".equals(imageQuality)) {
                            deletePhotoFile("thumb_" + filePath);
                        }
                        if ("LOW".equals(imageQuality)) {
                            deletePhotoFile(filePath);
                            filePath = "thumb_" + filePath;
                        }

                    }

                    if (imageEditText != null) {
                        // The EditText id doubles as the column index in rowData. The selection
                        // state is then cleared so that a later result does not write to the same
                        // field.
                        AppConfig.rowData.set(imageEditText.getId(), filePath);
                        imageEditText.setText("" + filePath);
                        imageEditText = null;
                    }

                    if (imageView != null) {

                        loadImage(imageView, filePath, true, ficheroCapturaImagenReintentar);

                        imageView = null;
                    }

                    imageId = -1;

                    // Marks an unsaved photo, so that back navigation is blocked until the item is
                    // saved.
                    fotoChanged = true;

                }

            }
            else {
                // llamada en la que se ha pasado el id del control.
                // En este caso, resultCode vale -99 y el id es válido
                if (resultCode == -99 && AppConfig.id >= 0) {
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
                        AppConfig.rowData.set(barCodeButton.getId(), "" + AppConfig.barcode);
                    } catch (Exception e) {

                        // If rowData is not usable, the columns are rebuilt once and the write is
                        // retried.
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
                        // If the field can no longer be updated, the form closes.
                        finishThis();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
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
        // The descriptor is opened read-only and closed after decoding. Decoding returns null if
        // the data is not an image.
        ParcelFileDescriptor parcelFileDescriptor =
                getActivity().getContentResolver().openFileDescriptor(selectedFileUri, "r");
        Bitmap image = BitmapFactory.decodeFileDescriptor(parcelFileDescriptor.getFileDescriptor());
        parcelFileDescriptor.close();
        return image;
    }

    /**
     * Asks the content provider for the "_data" column. If the query fails, for example when the
     * pick comes from the photo tree, the uri's own path is used instead. A null uri gives "".
     */
    public String getPath(Uri uri) {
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

        String imagePath = null;
        imagePath = getPath(imageUri);
        String imagePathUri = imageUri.getPath();
        if (imagePath == null) imagePath = imagePathUri;

        if (!imagePath.startsWith("file:")) imagePath = "file://" + imagePath;

        File f = new File(imagePath);

        Uri imageUriFinal = Uri.parse(f.toString());

        try {

            Bitmap tmp = getBitmapFromUri(imageUriFinal);
            // crearFicheroCapturaImagen prepares capturedImageUri as the destination. The original
            // is copied there and then a thumbnail is written from the decoded bitmap.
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

        // Copies until end of stream. Neither stream is closed here; the caller owns both.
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
        // All three save actions validate first and need writable external storage. The UI is
        // locked until onPostExecute reports back.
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
        // Template saves take the selected list values (caso true) and write to the configured
        // template file, not to fileName.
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
            // Any non-zero error code counts as a failure. Success sets result 10 so the caller
            // reloads before this screen closes.
            if (saveFileError != null && saveFileError != 0) {
                toastError(R.string.error_nosave_output);
            } else {
                // no hay ningún eror y además se ha podido guardar el fichero.
                getActivity().setResult(10);
                if (success && barcodeRead != null) {
                    // In additive mode the message says the value was added rather than saved.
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
                // Only a new row saved in mode 1 into the configured template file advances the
                // stored last row by one, so the next new item goes below it. For example, a
                // stored last row of 25 becomes 26. Saves into any other file leave the counter
                // unchanged.
                if (mode == 1 && AppConfig.getFichPlantilla(getActivity()).equals(fileName)) {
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
                    // With editMode 0, lists give the selected text when caso is set, after a scan
                    // edit, in mode 1 or in edit-only-if-new. Otherwise they give the column
                    // default. In other edit modes, additive mode 0 uses the default and other
                    // cases keep the existing row value.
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
                    // The star rating is truncated to a whole number.
                    dato = "" + (new Float(rb.getRating())).intValue();
                } else {
                    et = (EditText) root.findViewById(i);
                    dato = et.getText().toString();
                }
            } else {
                // tipos que se muestran en un botón (fecha, hora, gps, excellist)
                Button btnDate = (Button) root.findViewById(i);
                dato = btnDate.getText().toString();
            }
            form.add(dato);
        }
        return form;
    }

    /**
     * Recomputes every formula column from the current numeric fields. A failing formula is logged
     * and skipped, so it does not stop the others.
     */
    private void calculateFormulas() {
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

    /**
     * Reads each numeric column's control by its order_column id. Star ratings are truncated to an
     * int, so 3.5 stars becomes "3". The result is one string per numeric column, in list order.
     */
    private ArrayList<String> getValuesOfNumericFields() {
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

            // Empty or missing numeric fields count as "0", so that every formula variable always
            // gets a value.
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
        int order_column = formulaColumn.getOrder_column();

        EditText eResult = (EditText) root.findViewById(order_column);
        if (eResult == null) return;

        String expressionString = formulaColumn.getDefault_value();

        // The formula text is stored as the column's default value. Every numeric column name must
        // be declared as a variable before build(), or the builder rejects expressions that use
        // them.
        Expression e = new ExpressionBuilder(expressionString).variables(numericVarsSet).build();

        // 1.- recuperar el valor de cada uno de los N campos numericos.
        final int nNumericColumns = numericColumns.size();

        // 2.- Establecemos los valores de la expresion, asociando la variable => valor
        for (int i = 0; i < nNumericColumns; i++) {
            ColumnVO columnVO = numericColumns.get(i);
            // numericValues is built by getValuesOfNumericFields in the same order as
            // numericColumns, so index i pairs each value with its own column. Both lists must
            // keep that order.
            String rsNumericValueString = numericValues.get(i);
            double rsNumericValue = 0;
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
            double resultado = e.evaluate();

            txtResultData = AppConfig.formatValue(resultado, getActivity());

            // A trailing ".0" is cut for whole results, so "12.0" is shown as "12". The length
            // check keeps a bare ".0" from being cut to an empty string.
            if (txtResultData.endsWith(".0") && txtResultData.length() > 2) txtResultData = txtResultData.substring(0, txtResultData.length() - 2);

        } catch (Exception ee) {
            ee.printStackTrace();
            // Any evaluation error, such as an unknown variable or a division the library rejects,
            // shows a marked error text in the field instead of a number.
            txtResultData = "#" + getResources().getString(R.string.unkown_error) + "#";
        }

        eResult.setText(txtResultData);
    }

    /**
     * Necesitamos el permiso para leer datos GPS.
     */
    private void askPermissions() {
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
            // 12 is the location request. The GPS is started only if every permission was granted;
            // a start failure is ignored.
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
