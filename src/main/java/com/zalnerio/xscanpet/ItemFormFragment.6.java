package com.zalnerio.xscanpet;
import android.app.DatePickerDialog;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import com.zalnerio.tools.dates.DateTools;
import com.zalnerio.tools.dialogs.CustomDialogMessage2Buttons;
import com.zalnerio.tools.dialogs.OnDialogDoneListener;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.asyncFragments.AsyncSaveFileFragmentBase;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public class ItemFormFragment extends MenuOptionFragment implements OnDialogDoneListener, AsyncSaveFileFragmentBase.SaveExcelFileCallbacks {
    String pendingFileName;
    DatePickerDialog datepicker;
    TimePickerDialog timepicker;

    View root;

    ImageView imageView;
    EditText imageEditText;
    int imageId;
    String photo_file_name;

    Uri capturedImageUri;
    Uri capturedImageUri_SDK_24;
    boolean fotoChanged;
    String prevFile;

    DatePickerDialog.OnDateSetListener mDateSetListener;
    TimePickerDialog.OnTimeSetListener mTimeSetListener;

    private String fileName;

    private void showDateDialog(int id) {
        Calendar calendar = Calendar.getInstance();

        // If the button text does not parse, the picker opens on today's date.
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

        // A date parsed with a two-digit year can land in the first century; adding 2000 turns
        // year 24 into 2024.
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
                // Fallback for text in H:mm form, e.g. "9:05" gives 9 and 5. Anything else falls
                // back to the current time.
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
            timepicker = new TimePickerDialog(getActivity(), mTimeSetListener, hour, min, DateFormat.is24HourFormat(getActivity()));
            timepicker.show();
        } catch (Exception ex) {
            toastError(R.string.validation_default_type_date);
        }
    }

    /**
     * Only single digits get a leading zero; negatives, such as -5, give "0-5".
     */
    private static String pad(int value) {
        if (value >= 10) {
            return String.valueOf(value);
        }
        return "0" + String.valueOf(value);
    }

    private int dp2pixels(int dp) {
        final float scale = this.getActivity().getResources().getDisplayMetrics().density;
        // The 0.5 rounds to the nearest pixel; 10 dp at density 1.5 gives 15.
        int pixels = (int) (dp * scale + 0.5f);

        return pixels;
    }

    /**
     * Rotates by rewriting only the EXIF orientation tag, leaving the pixels untouched, then
     * reloads the view; loadFile applies the tag when decoding.
     */
    private void rotatePhoto(String filePathName, ImageView _imageView, boolean toViewFullPhoto) {
        String filePathNameThumb = "thumb_" + filePathName;
        String directorio = "scanpet/PHOTOS_" + this.fileName;
        File file;
        File fileThumb;

        if (AppConfig.getSearchPhotoInTemplate(getActivity())) {
            file = ExternalStoragePublicData.getFile(directorio, filePathName);
            fileThumb = ExternalStoragePublicData.getFile(directorio, filePathNameThumb);
            // The template directory is used only when neither the photo nor its thumbnail is in
            // this form's directory.
            if ((file == null || !file.exists()) && (fileThumb == null || !fileThumb.exists())) {
                directorio = "scanpet/PHOTOS_" + AppConfig.getFichPlantilla(getActivity());
            }
        }
        try {
            int orientation = 0;

            try {
                ExifInterface exifInterface = new ExifInterface(ExternalStoragePublicData.getFileName(directorio, filePathName));
                orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                if (orientation == 0)
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                // Each call turns the image 90 degrees clockwise through the cycle normal, 90,
                // 180, 270 and back to normal. Flip or transpose values are kept as they are.
                if (orientation == ExifInterface.ORIENTATION_NORMAL) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                    orientation = ExifInterface.ORIENTATION_NORMAL;
                }

                // The thumbnail gets the same new tag even when it has its own, so the two always
                // end up matching.
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                exifInterface.saveAttributes();
            } catch (IOException e) {
                e.printStackTrace();
            }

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

    /**
     * Unlike rotatePhoto, this rotates the pixels, and it quits at once when storage is missing or
     * read-only.
     */
    private void rotateDrawing(String filePathNameOrg, ImageView _imageView, boolean toViewFullPhoto) {
        String directorioOrg = "scanpet/PHOTOS_" + this.fileName;
        String directorio = directorioOrg;
        String filePathName = filePathNameOrg;
        if (!ExternalStoragePublicData.isExternalStorageAvailable() || ExternalStoragePublicData.isExternalStorageReadOnly()) {
            return;
        }
        try {
            // The template directory is used only when the file is missing from this form's
            // directory.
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
                // The extra 90 degrees is applied on top of the EXIF rotation and saved into the
                // pixels. The file's EXIF tag is not changed, so a non-normal tag is applied again
                // on the next load.
                matrix = new Matrix();
                matrix.postRotate(90);
                img = Bitmap.createBitmap(img, 0, 0, img.getWidth(), img.getHeight(), matrix, true);
                try {
                    // The image is rewritten as PNG under its original name; PNG ignores the
                    // quality value 50. A failed write is ignored and the image is still reloaded.
                    FileOutputStream fos = new FileOutputStream(ExternalStoragePublicData.getFileName(directorio, filePathName));
                    BufferedOutputStream imagen = new BufferedOutputStream(fos);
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
        // The name is kept because the dialog answer arrives later through the dialog callback,
        // which has no other way to know which file to delete.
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
        if (imageFileName==null) return;
        try {
            imageView.setVisibility(View.GONE);
            imageEditText.setText("");
            // The row field is keyed by the EditText's view id and is cleared before the files are
            // deleted.
            AppConfig.rowData.set(imageEditText.getId(), "");
            deleteImageFile(imageFileName);
        } catch (Exception ex) {
        }
        // These are cleared even if the steps above failed, so no photo stays selected afterwards.
        imageView = null;
        imageEditText = null;
        imageId = -1;
        this.fotoChanged=true;
    }

    /**
     * Deletes the photo and its thumb_ copy from this form's directory. Files found only in the
     * template directory are never touched.
     */
    public boolean deleteImageFile(String imageFileName) {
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

        // A blank name deletes nothing but still returns true; true means storage was usable, not
        // that a file was removed.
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

    /**
     * Unlike deleteImageFile, this leaves the thumb_ file in place.
     */
    public boolean deletePhotoFile(String imageFileName) {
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

    /**
     * Shows a photo in the view and returns whether it loaded. toDisplay only controls whether a
     * failure shows a toast; the view is hidden on every failure.
     */
    private boolean loadImage(ImageView _imageView, String filePathName, boolean toDisplay, boolean toViewFullPhoto) {

        // An empty name is not an error: the view is hidden and true is returned.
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
            // For the full photo the plain file is always preferred; otherwise only "LOW" and
            // "HIGH" prefer the plain file and every other value, including "LOWHIGH", prefers the
            // thumb_ file.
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

            String directorio = "scanpet/PHOTOS_" + this.fileName;
            // The preferred variant is tried first, then the other one, then the same two in the
            // template directory.
            if (ExternalStoragePublicData.fileExists(directorio, fileTryQuality + filePathName)) {
                filePathName = fileTryQuality + filePathName;
            } else {
                String foundFilePathName = null;
                if (fileTryQuality.equals("")) {
                    // prueba "thumb_"
                    if (ExternalStoragePublicData.fileExists(directorio, "thumb_" + filePathName)) {
                        foundFilePathName = "thumb_" + filePathName;
                    } else {
                        // directorio is cleared so that, without a template match, no stale
                        // directory is used with a null name.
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

                // The template directory is only searched when the setting is on and neither
                // variant exists in this form's directory.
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

            // A null name here means no variant was found in this form's directory or in the
            // template directory.
            if (filePathName==null) {
                if (toDisplay) {
                    toastErrorShort(R.string.error_loading_photo);
                }
                _imageView.setVisibility(View.GONE);
                return false;
            }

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

    /**
     * Decodes the image and applies its EXIF rotation so it shows upright; the file's pixels are
     * not changed.
     */
    private Bitmap loadFile(String directorio, String filePathName) throws Exception {
        File imgFile = ExternalStoragePublicData.getFile(directorio, filePathName);

        Matrix matrix;
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        int degrees = 0;
        ExifInterface exifReader = new ExifInterface(ExternalStoragePublicData.getFileName(directorio, filePathName));
        String tagOrientation = ExifInterface.TAG_ORIENTATION;
        int orientation = exifReader.getAttributeInt(tagOrientation, ExifInterface.ORIENTATION_NORMAL);

        // An orientation of 0 (undefined) is treated as normal, so the image is shown unrotated.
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
        // Rotation makes a new bitmap; for a 90 or 270 degree value the width and height swap.
        if (degrees!=0) {
            matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        return bitmap;
    }

    /**
     * Prepares an empty file in this form's photo directory as the camera's output target and
     * keeps both a file URI and a content URI for it.
     */
    protected boolean crearFicheroCapturaImagen() {
        // The name comes from the current time, e.g. 20240131_154502.jpg. On every failure below
        // the name and both URIs are cleared together, so callers can test any one of them.
        photo_file_name = DateTools.now("yyyyMMdd_HHmmss") + ".jpg";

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

            // An existing file with the same second-resolution timestamp name is replaced by an
            // empty one, so two captures in the same second share a file.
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

        capturedImageUri = Uri.fromFile(photo);
        // Both URIs point at the same file; the FileProvider authority is the package name plus
        // ".fileProviders.GenericFileProvider", and it must match the provider declared for the
        // app or getUriForFile throws.
        capturedImageUri_SDK_24 = FileProvider.getUriForFile(getActivity().getApplicationContext(),
                getActivity().getApplicationContext().getPackageName() +".fileProviders.GenericFileProvider",
                photo);
        return true;
    }

    /**
     * Returns null when the URI cannot be opened or the decode fails.
     */
    public Bitmap readBitmap(Uri selectedImage) {
        Bitmap bm=null;
        AssetFileDescriptor fileDescriptor=null;
        BitmapFactory.Options options=null;
        try {
            options = new BitmapFactory.Options();
            // A sample size of 3 decodes about one pixel in three per side, e.g. 3000x2000 becomes
            // about 1000x667, to lower memory use.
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

    /**
     * The intent is not read; the image is taken from capturedImageUri, which the camera wrote
     * into.
     */
    protected String processImageFromCamera(Intent data) {
        Bitmap bitmap;

        // Without a target prepared by crearFicheroCapturaImagen there is nothing to read, so the
        // result is null.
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

    /**
     * Returns the new photo name on success and null on any storage or write failure, in which
     * case prevFile and its thumbnail are left untouched.
     */
    private String grabarThumbBitmapAndDeleteOld(Bitmap bitmap) {
        // Only the thumbnail is written here; the full-size file at photo_file_name is the capture
        // target created beforehand, so this method needs crearFicheroCapturaImagen to have set
        // photo_file_name.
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
                // The thumbnail is one fifth of each side; a 4000x3000 capture gives 800x600. A
                // side under 5 pixels gives a width or height of 0, which throws and is reported
                // as a thumbnail error.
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
}
