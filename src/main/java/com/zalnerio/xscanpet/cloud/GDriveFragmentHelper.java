package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.javanet.GoogleNetHttpTransport;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

public class GDriveFragmentHelper {

    /**
     * Status codes returned by the int-returning project methods: zero means the Drive call chain
     * finished, negative values name the failure. RET_CODE_AUTHORIZATION_REQUEST means a consent
     * screen was started and nothing was transferred.
     */
    public static final int RET_CODE_ACTION_FINISHED_OK = 0;
    public static final int RET_CODE_ACTION_FINISHED_ERR = -1;
    public static final int RET_CODE_FILE_NOT_FOUND = -2;
    public static final int RET_CODE_FILE_ERR_DOWNLOAD = -3;
    public static final int RET_CODE_AUTHORIZATION_REQUEST = -4;

    /**
     * Request codes handed to startActivityForResult when Drive asks for user consent, so the
     * host's onActivityResult can tell whether an upload, a download or a listing was interrupted
     * and retry the right one.
     */
    public static final int REQUEST_ACCOUNT_PICKER = 1041;
    public static final int REQUEST_AUTHORIZATION_UPLOAD = 1042;
    public static final int REQUEST_AUTHORIZATION_DOWNLOAD = 1043;
    public static final int REQUEST_AUTHORIZATION_FILELIST = 1044;

    /**
     * MIME_FOLDER is used both to create folders and to split folders from files in listings.
     * MIME_EXCEL is the upload type when neither the extension nor an override gives one.
     */
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String MIME_JPG = "image/jpeg";
    public static final String MIME_EXCEL = "application/vnd.ms-excel";
    /**
     * MIME_GOOGLE_SPREADSHEET selects the export-to-xlsx branch when a direct media download
     * fails.
     */
    public static final String MIME_FOLDER = "application/vnd.google-apps.folder";
    public static final String MIME_GOOGLE_SPREADSHEET = "application/vnd.google-apps.spreadsheet";

    /**
     * Method to help you to get a list of our GoogleDrive App folder
     * @param fragment
     * @param mService
     * @return
     */
    public static ArrayList<String> getFilesInAppFolder(Fragment fragment, Drive mService){

        //Creo la carpeta principal si no está
        try {
            // The scanpet folder is made before listing so a first run returns an empty list
            // rather than nothing. On an auth exception the consent intent is started and null is
            // returned. Any other failure is only printed, and listing still goes ahead.
            createFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult( e.getIntent(), REQUEST_AUTHORIZATION_FILELIST);
            return null;
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Filled only with non-folder children; stays empty, not null, when the scanpet folder is
        // missing.
        ArrayList<String> mListFiles = new ArrayList<String>();
        try {

            //Obtengo las carpetas de mi proyecto
            File mainFolder = GDriveFragmentHelper.isFolderExists(mService);
            // The query that follows lists the direct, non-trashed children of the folder whose id
            // is found here; the id comes from Drive, so no escaping is applied to it.
            if(mainFolder != null){

                //Obtengo todas las subcarpetas
                FileList result = mService.files().list().setQ("'"+mainFolder.getId()+"' in parents and trashed=false").execute();
                if(result != null){
                    for (File t : result.getFiles()) {
                        // Folders are skipped. A child's name is taken from getName, or from
                        // getOriginalFilename when the name is null, and a child with neither is
                        // left out.
                        if(!t.getMimeType().equals(GDriveFragmentHelper.MIME_FOLDER)){
                            if(t.getName() != null)
                                mListFiles.add(t.getName());
                            else
                            if(t.getOriginalFilename() != null)
                                mListFiles.add(t.getOriginalFilename());
                        }
                    }
                }

            }

            // Callers must treat null (error or pending consent) differently from an empty list
            // (folder present but holding no files).
            return mListFiles;

        } catch (Exception e) {

            // Any failure while querying, auth included, lands here and yields null without
            // starting a consent intent.
            e.printStackTrace();
            return null;
        }



    }

    /**
     * Method to help you to get a list of our GoogleDrive App Configurations folder
     * @param fragment
     * @param mService
     * @return
     */
    public static ArrayList<String> getFilesInAppConfigFolder(Fragment fragment, Drive mService){

        //Creo la carpeta principal y conf si no está
        try {
            // createConfigFolder builds scanpet first and then conf beneath it, so both levels
            // exist before the lookup below.
            createConfigFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult( e.getIntent(), REQUEST_AUTHORIZATION_FILELIST);
            return null;
        } catch (Exception e) {

            e.printStackTrace();
        }

        ArrayList<String> mListFiles = new ArrayList<String>();
        try {

            //Obtengo las carpetas de mi proyecto
            File conffolder = isFolderExists(mService);
            // conf is looked up only beneath the scanpet folder found by name. A failure in either
            // lookup ends in the catch below and returns null.
            File config = isConfigFolderExists(mService, conffolder.getId());
            if(config != null){

                //Obtengo todas las subcarpetas
                FileList result = mService.files().list().setQ("'"+config.getId()+"' in parents and trashed=false").execute();
                if(result != null){
                    for (File t : result.getFiles()) {
                        // Same filter as getFilesInAppFolder: folders are dropped and the display
                        // name falls back to the original filename.
                        if(!t.getMimeType().equals(GDriveFragmentHelper.MIME_FOLDER)){
                            if(t.getName() != null)
                                mListFiles.add(t.getName());
                            else
                            if(t.getOriginalFilename() != null)
                                mListFiles.add(t.getOriginalFilename());
                        }
                    }
                }

            }

            // An empty list here means conf exists but holds no files, or conf could not be found
            // after creation.
            return mListFiles;

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }



    }

    /**
     * Method to help you to get a list of our GoogleDrive App folder
     * @param mService
     * @param root
     * @return
     */
    public static ArrayList<String> getFilesInSubFolder(Drive mService, String root){

        // root is a Drive folder id, not a name. Nothing is created and no consent intent is
        // launched here, so an auth exception is caught below and returns null like any other
        // error.
        ArrayList<String> mListFiles = new ArrayList<String>();

        // A null id returns an empty list at once, with no request sent.
        if(root == null)
            return mListFiles;


        // The id is placed between single quotes unescaped, as it comes from an earlier Drive
        // response.
        try {

            //Obtengo todas las subcarpetas
            FileList result = mService.files().list().setQ("'"+root+"' in parents and trashed=false").execute();
            if(result != null){
                for (File t : result.getFiles()) {
                    if(!t.getMimeType().equals(GDriveFragmentHelper.MIME_FOLDER)){
                        if(t.getName() != null)
                            mListFiles.add(t.getName());
                        else
                        if(t.getOriginalFilename() != null)
                            mListFiles.add(t.getOriginalFilename());
                    }
                }
            }

            // Returns the non-folder children of root, named as in the other listing methods.
            return mListFiles;

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }

    }

    /**
     * Method to help you to get a list of our GoogleDrive App folder
     * @param activity
     * @param mService
     * @return
     */
    public static ArrayList<String> getFoldersInProjectsFolder(Activity activity, Drive mService){

        //Creo la carpeta principal y proyectos si no están
        try {
            // Builds scanpet and driveProjects first. This variant reports consent through an
            // Activity, because it is called where no Fragment is at hand.
            createProjectsFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            activity.startActivityForResult( e.getIntent(), REQUEST_AUTHORIZATION_FILELIST);
            return null;
        } catch (Exception e) {

            e.printStackTrace();
        }

        ArrayList<String> mListFolders = new ArrayList<String>();
        try {

            //Obtengo las carpetas de mi proyecto
            File conffolder = isFolderExists(mService);
            // driveProjects is searched only under the scanpet folder found by name; if either is
            // missing the catch below returns null.
            File projects = isProjectsFolderExists(mService, conffolder.getId());
            if(projects != null){

                //Obtengo todas las subcarpetas
                FileList result = mService.files().list().setQ("'"+projects.getId()+"' in parents and trashed=false").execute();
                if(result != null){
                    for (File t : result.getFiles()) {
                        // The filter is reversed here: only folders are kept, since each project
                        // is stored as a folder under driveProjects.
                        if(t.getMimeType().equals(GDriveFragmentHelper.MIME_FOLDER)){
                            if(t.getName() != null)
                                mListFolders.add(t.getName());
                            else
                            if(t.getOriginalFilename() != null)
                                mListFolders.add(t.getOriginalFilename());
                        }
                    }
                }

            }

            // Lists project folder names, which the project upload and download methods take as
            // their projectname argument.
            return mListFolders;

        } catch (Exception e) {

            e.printStackTrace();
            return null;
        }



    }

    /**
     * Method to create our main folder in Google Drive
     * @param mService
     * @return
     * @throws UserRecoverableAuthIOException
     * @throws IOException
     */
    public static File createFolder(Drive mService) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que no exite la carpeta
        File folder = isFolderExists(mService);
        // The name query in isFolderExists searches the whole Drive, not one parent, so repeated
        // calls reuse the first scanpet folder found instead of creating another.
        if(folder != null)
            return folder;

        File fileMetadata = null;
        try {

            fileMetadata = new File();
            // No parent is set, so the folder is created at the top level of the user's Drive.
            fileMetadata.setName("scanpet");
            fileMetadata.setMimeType(MIME_FOLDER);

            //Creo la carpeta
            Drive.Files.Create drivefile = mService.files().create(fileMetadata);
            // setFields("id") limits the response to the id, which is the only field callers read
            // from the returned folder.
            folder = drivefile.setFields("id").execute();


        } catch (Exception ex) {
            // Exceptions during creation, auth ones included, are swallowed and null is returned.
            // Only the lookup above can pass UserRecoverableAuthIOException to the caller.
            return null;
        }

        return folder;
    }

    /**
     * Returns the conf folder under scanpet, creating it if the name lookup finds none.
     * createFolder is called first, so a missing scanpet folder is made too, and repeated calls
     * reuse existing folders.
     */
    public static File createConfigFolder(Drive mService) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que no existe la carpeta
        File mainfolder = GDriveFragmentHelper.createFolder(mService);
        // The lookup is keyed by the parent id plus the fixed name "conf", so a conf folder
        // elsewhere in Drive is not matched.
        File folder = isConfigFolderExists(mService, mainfolder.getId());
        if(folder != null)
            return folder;

        File fileMetadata = null;
        try {

            fileMetadata = new File();
            fileMetadata.setName("conf");
            fileMetadata.setMimeType(MIME_FOLDER);
            // The parent id ties the new folder to scanpet; without it the folder would be created
            // at the top level.
            fileMetadata.setParents(Collections.singletonList(mainfolder.getId()));

            //Creo la carpeta
            Drive.Files.Create drivefile = mService.files().create(fileMetadata);
            folder = drivefile.setFields("id").execute();


        } catch (Exception ex) {
            // A failed create gives null rather than an exception, as in createFolder.
            return null;
        }

        return folder;
    }

    /**
     * name is the full folder name, "PHOTOS_" plus the data file name: for "lot1.xls" the folder
     * is scanpet/PHOTOS_lot1.xls.
     */
    public static File createPhotoFolder(Drive mService, String name) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que no existe la carpeta
        File mainfolder = GDriveFragmentHelper.createFolder(mService);
        // The name is escaped inside isPhotoFolderExists, so names with quotes still match.
        File folder = isPhotoFolderExists(mService, mainfolder.getId(), name);
        if(folder != null)
            return folder;

        File fileMetadata = null;
        try {

            fileMetadata = new File();
            fileMetadata.setName(name);
            fileMetadata.setMimeType(MIME_FOLDER);
            fileMetadata.setParents(Collections.singletonList(mainfolder.getId()));

            //Creo la carpeta
            Drive.Files.Create drivefile = mService.files().create(fileMetadata);
            folder = drivefile.setFields("id").execute();


        } catch (Exception ex) {
            return null;
        }

        return folder;
    }

    /**
     * root is a project name. The chain runs scanpet → driveProjects → root → name; for root
     * "farmA" and name "PHOTOS_lot1.xls" the result is
     * scanpet/driveProjects/farmA/PHOTOS_lot1.xls, with each missing level created on the way.
     */
    public static File createProjectPhotoFolder(Drive mService, String root, String name) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que no existe la carpeta
        File mainfolder = GDriveFragmentHelper.createProjectFolder(mService, root);
        // The photo folder is looked up under the project folder, not under scanpet, so same-named
        // files in different projects keep separate photo folders.
        File folder = isPhotoFolderExists(mService, mainfolder.getId(), name);
        if(folder != null)
            return folder;

        File fileMetadata = null;
        try {

            fileMetadata = new File();
            fileMetadata.setName(name);
            fileMetadata.setMimeType(MIME_FOLDER);
            fileMetadata.setParents(Collections.singletonList(mainfolder.getId()));

            //Creo la carpeta
            Drive.Files.Create drivefile = mService.files().create(fileMetadata);
            folder = drivefile.setFields("id").execute();


        } catch (Exception ex) {
            return null;
        }

        return folder;
    }

    /**
     * Finds or creates driveProjects under scanpet, which groups every project folder.
     */
    public static File createProjectsFolder(Drive mService) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que no existe la carpeta
        File mainfolder = GDriveFragmentHelper.createFolder(mService);
        File folder = isProjectsFolderExists(mService, mainfolder.getId());
        if(folder != null)
            return folder;

        File fileMetadata = null;
        try {

            fileMetadata = new File();
            // The fixed name "driveProjects" must match the one queried in isProjectsFolderExists
            // and the local path used by the project upload and download methods.
            fileMetadata.setName("driveProjects");
            fileMetadata.setMimeType(MIME_FOLDER);
            fileMetadata.setParents(Collections.singletonList(mainfolder.getId()));

            //Creo la carpeta
            Drive.Files.Create drivefile = mService.files().create(fileMetadata);
            folder = drivefile.setFields("id").execute();


        } catch (Exception ex) {
            return null;
        }

        return folder;
    }

    /**
     * Each call runs three find-or-create steps (scanpet, driveProjects, project), so every
     * project operation that starts here costs at least three list requests.
     */
    public static File createProjectFolder(Drive mService, String name) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que no existe la carpeta
        File mainfolder = GDriveFragmentHelper.createProjectsFolder(mService);
        // The project name is escaped inside isProjectFolderExists, while the parent id is used as
        // returned by Drive.
        File folder = isProjectFolderExists(mService, mainfolder.getId(), name);
        if(folder != null)
            return folder;

        File fileMetadata = null;
        try {

            fileMetadata = new File();
            fileMetadata.setName(name);
            fileMetadata.setMimeType(MIME_FOLDER);
            fileMetadata.setParents(Collections.singletonList(mainfolder.getId()));

            //Creo la carpeta
            Drive.Files.Create drivefile = mService.files().create(fileMetadata);
            folder = drivefile.setFields("id").execute();


        } catch (Exception ex) {
            return null;
        }

        return folder;
    }

    /**
     * Escapes a value to be placed between single quotes in a Drive query
     * @param value
     * @return
     */
    private static String escapeQueryValue(String value) {
        // Backslashes are doubled before quotes are prefixed, so the added escape characters are
        // not escaped again: a\b'c becomes a\\b\'c. A null input returns null, which string
        // concatenation writes into a query as the text null.
        if (value == null)
            return null;
        // Used for every user-given name placed inside name = '...' clauses; fixed names and Drive
        // ids are concatenated without it.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Checks that a name is a single local path component
     * @param name
     * @return
     */
    private static boolean isPlainFileName(String name) {
        // Guards names that become local path parts in the download methods. null, empty, "." and
        // ".." are refused outright.
        if (name == null || name.isEmpty() || name.equals(".") || name.equals(".."))
            return false;
        // Any '/', the platform separator or a NUL char also refuses the name: "a.jpg" and "..x"
        // pass, "x/a.jpg" does not.
        return name.indexOf('/') < 0 && name.indexOf(java.io.File.separatorChar) < 0 && name.indexOf('\0') < 0;
    }

    /**
     * Matches any non-trashed folder named scanpet anywhere in Drive and returns the first one the
     * listing gives; if several exist, every caller uses that same first one.
     */
    private static File isFolderExists(Drive mService) throws UserRecoverableAuthIOException, IOException {

        //Check if folder exists
        Drive.Files.List folder = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'scanpet' ");
        FileList result = folder.execute();
        if(result != null) {
            // The loop body returns on the first element, so an empty result falls through to
            // null.
            for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.
                return t;
            }
        }

        return null;
    }

    /**
     * Only a folder named exactly "conf" directly under parent_folder counts; a file named conf is
     * ignored by the mimeType clause.
     */
    private static File isConfigFolderExists(Drive mService, String parent_folder) throws UserRecoverableAuthIOException, IOException {

        //Check if folder exists
        Drive.Files.List folder = mService.files().list().setQ("'"+parent_folder+"' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'conf' ");
        FileList result = folder.execute();
        if(result != null) {
            for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.
                return t;
            }
        }

        return null;
    }

    private static File isProjectsFolderExists(Drive mService, String parent_folder) throws UserRecoverableAuthIOException, IOException {

        //Check if folder exists
        Drive.Files.List folder = mService.files().list().setQ("'"+parent_folder+"' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'driveProjects' ");
        FileList result = folder.execute();
        if(result != null) {
            for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.
                return t;
            }
        }

        return null;
    }

    /**
     * Used for project folders under driveProjects; the name is escaped because it comes from user
     * input.
     */
    private static File isProjectFolderExists(Drive mService, String parent_folder, String name) throws UserRecoverableAuthIOException, IOException {

        //Check if folder exists
        Drive.Files.List folder = mService.files().list().setQ("'"+parent_folder+"' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = '"+escapeQueryValue(name)+"' ");
        FileList result = folder.execute();
        if(result != null) {
            for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.
                return t;
            }
        }

        return null;
    }

    /**
     * Same query shape as isProjectFolderExists; the photo folder name is built by callers as
     * "PHOTOS_" plus the data file name.
     */
    private static File isPhotoFolderExists(Drive mService, String parent_folder, String name) throws UserRecoverableAuthIOException, IOException {

        //Check if folder exists
        Drive.Files.List folder = mService.files().list().setQ("'"+parent_folder+"' in parents and mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = '"+escapeQueryValue(name)+"' ");
        FileList result = folder.execute();
        if(result != null) {
            for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.
                return t;
            }
        }

        return null;
    }

    /**
     * Method to insert a file and its photos into the folder
     * @param context
     * @param fragment
     * @param mService
     * @param filename
     * @param photomode - 0..Ninguna - 1..Normal, todas - 2..Solo nuevas
     * @return
     */
    public static String uploadFileAndPhotos(Context context, Fragment fragment, Drive mService, String filename, int photomode) {

        //Creo la carpeta principal si no está
        try {
            // Ensures scanpet exists before any photo work. An auth exception starts consent with
            // REQUEST_AUTHORIZATION_UPLOAD and returns the localized prompt; the English literal
            // is used only if the resource lookup itself throws.
            createFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);

            try {
                // Other failures above are only printed, and the upload continues, relying on the
                // later steps to report errors.
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception e1) {
                return "Please, log before doing any cloud action";



            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        //Inserto el fichrero
        if(photomode == 0) {

            // Mode 0 uploads the data file alone and leaves any photo folder in Drive untouched.
            return GDriveFragmentHelper.uploadFile(context, fragment, mService, filename);

        }else{
            try {

                // The same folder name is used on both sides: "lot1.xls" gives Drive folder
                // PHOTOS_lot1.xls and local folder scanpet/PHOTOS_lot1.xls.
                String photo_folder_name = "PHOTOS_" + filename;
                File photo_folder = createPhotoFolder(mService, photo_folder_name);
                // Local photo names are read before any cloud change, and they are the list the
                // cloud folder is made to match.
                ArrayList<String> localPhotos = ExternalStoragePublicData.getFilesInPath("scanpet/" + photo_folder_name, true) ;

                //Recorro las photos que están en Google Drive para borrar las que no están en local
                if(photo_folder != null){
                    // Collects the cloud photos that survive the pruning pass, so mode 2 can skip
                    // uploading them.
                    ArrayList<String> cloudPhotos = new ArrayList<String>();
                    FileList result = mService.files().list().setQ("'"+photo_folder.getId()+"' in parents and trashed=false").execute();
                    if(result != null) {
                        for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.

                            // Pass one prunes the cloud: a photo with no local namesake is deleted
                            // through deleteThisFile, which also deletes any PHOTOS_<name> entry
                            // in the same folder.
                            if (!t.getMimeType().equals(GDriveFragmentHelper.MIME_FOLDER)) {

                                // A child with neither a name nor an original filename keeps the
                                // empty name, which is then compared against the local list like
                                // any other.
                                String name = "";

                                if (t.getName() != null)
                                    name = t.getName();
                                else if (t.getOriginalFilename() != null)
                                    name = t.getOriginalFilename();

                                //Si no existe en la tarjeta borro
                                if (!listHas(localPhotos, name))
                                    GDriveFragmentHelper.deleteThisFile(mService, name, photo_folder);
                                else
                                    cloudPhotos.add(name);

                            }
                        }
                    }

                    //Recorro las photos que están en local para añadirlas
                    ListIterator<String> iterphotos = localPhotos.listIterator();
                    // Pass two pushes local photos. Mode 2 sends only names not in cloudPhotos,
                    // and any other non-zero mode resends every photo, each replacing its cloud
                    // copy.
                    while (iterphotos.hasNext()) {
                        String name = iterphotos.next();

                        //2..Solo nuevas
                        if(photomode == 2) {
                            if(!listHas(cloudPhotos, name)) {
                                // The override folder makes uploadFileToFolder read scanpet/<photo
                                // folder>/<name> and look for an old copy inside photo_folder.
                                // Each photo's result message is discarded.
                                GDriveFragmentHelper.uploadFileToFolder(context, fragment, mService, name, photo_folder, photo_folder_name, MIME_JPG);
                            }
                        }else{
                            GDriveFragmentHelper.uploadFileToFolder(context, fragment, mService, name, photo_folder, photo_folder_name, MIME_JPG);
                        }

                    }

                    // The data file goes up last, and its message is the one returned, so a photo
                    // failure does not show in the result.
                    return GDriveFragmentHelper.uploadFile(context, fragment, mService, filename);
                }

                // Reached only when the photo folder could neither be found nor created. The data
                // file is then not uploaded and upload_ko is returned.
                return String.format(context.getResources().getString(R.string.upload_ko), filename);


            } catch (Exception e) {

                e.printStackTrace();
                // Any exception in the photo sync, auth included, reports upload_ko without
                // starting consent.
                return String.format(context.getResources().getString(R.string.upload_ko), filename);
            }

        }



    }

    /**
     * Method to insert a file and its photos into a project folder
     * @param context
     * @param fragment
     * @param activity
     * @param mService
     * @param projectname
     * @param filename
     * @param photomode - 0..Ninguna - 1..Normal, todas - 2..Solo nuevas
     * @return
     */
    public static int uploadProjectFileAndPhotos(Context context, Fragment fragment, Activity activity, Drive mService, String projectname, String filename, int photomode) {

        //Creo la carpeta del proyecto si no está
        try {
            // The project chain scanpet/driveProjects/<project> is built first so later lookups by
            // name find the project folder.
            createProjectFolder(mService, projectname);
        } catch (UserRecoverableAuthIOException e) {

            try {
                // Consent is started from each non-null host, Activity and Fragment alike. Launch
                // failures are only printed, and the auth code is still returned.
                if(activity != null)
                    activity.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
                if(fragment != null)
                    fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return RET_CODE_AUTHORIZATION_REQUEST;
        } catch (Exception e) {

            e.printStackTrace();
        }

        //Inserto el fichrero
        if(photomode == 0) {

            // Mode 0 uploads only the data file into the project folder and returns its status
            // code.
            return GDriveFragmentHelper.uploadProjectFile(context, fragment, activity, mService, projectname, filename);

        }else{
            try {

                String photo_folder_name = "PHOTOS_" + filename;
                File photo_folder = createProjectPhotoFolder(mService, projectname, photo_folder_name);
                ArrayList<String> localPhotos = ExternalStoragePublicData.getFilesInPath("scanpet/driveProjects/" + projectname + "/" + photo_folder_name, true) ;

                //Recorro las photos que están en Google Drive para borrar las que no están en local
                if(photo_folder != null){
                    // Same two-pass sync as uploadFileAndPhotos: prune cloud photos missing
                    // locally, then upload by mode.
                    ArrayList<String> cloudPhotos = new ArrayList<String>();
                    FileList result = mService.files().list().setQ("'"+photo_folder.getId()+"' in parents and trashed=false").execute();
                    if(result != null) {
                        for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.

                            if (!t.getMimeType().equals(GDriveFragmentHelper.MIME_FOLDER)) {

                                String name = "";

                                if (t.getName() != null)
                                    name = t.getName();
                                else if (t.getOriginalFilename() != null)
                                    name = t.getOriginalFilename();

                                //Si no existe en la tarjeta borro
                                if (!listHas(localPhotos, name))
                                    GDriveFragmentHelper.deleteThisFile(mService, name, photo_folder);
                                else
                                    cloudPhotos.add(name);

                            }
                        }
                    }

                    //Recorro las photos que están en local para añadirlas
                    ListIterator<String> iterphotos = localPhotos.listIterator();
                    // Photo upload codes are not checked. Only the data file's code below decides
                    // the result, so a failed photo still leads to RET_CODE_ACTION_FINISHED_OK if
                    // the data file goes up.
                    while (iterphotos.hasNext()) {
                        String name = iterphotos.next();

                        //2..Solo nuevas
                        if(photomode == 2) {
                            if(!listHas(cloudPhotos, name)) {
                                // The photo is read from the project's local photo folder, because
                                // the override folder is appended to
                                // scanpet/driveProjects/<project>.
                                GDriveFragmentHelper.uploadProjectFileToFolder(context, fragment, activity, mService, projectname, name, photo_folder, photo_folder_name, MIME_JPG);
                            }
                        }else{
                            GDriveFragmentHelper.uploadProjectFileToFolder(context, fragment, activity, mService, projectname, name, photo_folder, photo_folder_name, MIME_JPG);
                        }

                    }

                    // The data file is uploaded after its photos, and its status code is what the
                    // caller sees.
                    return GDriveFragmentHelper.uploadProjectFile(context, fragment, activity, mService, projectname, filename);
                }

                // When the photo folder could not be created, an error is returned without
                // uploading the main file.
                return RET_CODE_ACTION_FINISHED_ERR;


            } catch (Exception e) {

                e.printStackTrace();
                // Any exception during the photo sync, auth included, gives
                // RET_CODE_ACTION_FINISHED_ERR without starting consent.
                return RET_CODE_ACTION_FINISHED_ERR;
            }

        }



    }

    /**
     * Linear search by String.equals, so matching is exact and case-sensitive: "IMG1.jpg" does not
     * match "img1.jpg". A null filename is never found.
     */
    private static boolean listHas(ArrayList<String> array, String filename){

        ListIterator<String> iter = array.listIterator();
        while (iter.hasNext()) {
            // Each element is the receiver of equals, so each list entry must be non-null.
            if(iter.next().equals(filename))
                return true;

        }

        return false;
    }

    /**
     * Method to insert a file into the folder
     * @param context
     * @param fragment
     * @param mService
     * @param filename
     * @return
     */
    public static String uploadFile(Context context, Fragment fragment, Drive mService, String filename) {

        //Inserto el fichero
        File folder = null;

        try {
            // folder stays null when createFolder returned null or threw a non-auth error. The
            // upload below then fails in uploadFileToFolder and reports upload_ko.
            folder = createFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception e1) {
                return "Please, log before doing any cloud action";
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        // With no override folder or type, the local file is scanpet/<filename>, its type comes
        // from the extension, and MIME_EXCEL is used when the extension maps to nothing.
        return GDriveFragmentHelper.uploadFileToFolder(context,fragment, mService, filename, folder, null, null);



    }

    /**
     * Method to insert a file into a projects folder
     * @param context
     * @param fragment
     * @param activity
     * @param mService
     * @param projectname
     * @param filename
     * @return
     */
    public static int uploadProjectFile(Context context, Fragment fragment, Activity activity, Drive mService, String projectname,  String filename) {

        //Inserto el fichero
        File folder = null;

        try {
            // The project folder found or created here is the parent of the upload; its existing
            // copy is found separately by name in uploadProjectFileToFolder.
            folder = createProjectFolder(mService, projectname);
        } catch (UserRecoverableAuthIOException e) {

            try {
                if(activity != null)
                    activity.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
                if(fragment != null)
                    fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return RET_CODE_AUTHORIZATION_REQUEST;
        } catch (Exception e) {

            e.printStackTrace();
        }

        // Returns the code from uploadProjectFileToFolder unchanged: 0 on success, negative on
        // failure.
        return GDriveFragmentHelper.uploadProjectFileToFolder(context,fragment, activity, mService, projectname, filename, folder, null, null);



    }

    /**
     * Method to insert a file into config folder
     * @param context
     * @param fragment
     * @param mService
     * @param filename
     * @return
     */
    public static String uploadConfigFile(Context context, Fragment fragment, Drive mService, String filename) {

        //Inserto el fichero
        File folder = null;

        try {
            // Builds scanpet and conf as needed and uploads into conf.
            folder = createConfigFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);

            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception e1) {
                return "Please, log before doing any cloud action";
            }
        } catch (Exception e) {

            e.printStackTrace();
        }


        // "conf" makes the local source scanpet/conf/<filename>, and text/plain is the type when
        // the extension maps to nothing.
        return GDriveFragmentHelper.uploadFileToFolder(context,fragment, mService, filename, folder, "conf", MIME_TEXT_PLAIN);

    }

    /**
     * Method to insert a file into the folder
     * @param context
     * @param fragment
     * @param mService
     * @param filename
     * @param folder
     * @return
     */
    private static String uploadFileToFolder(Context context, Fragment fragment, Drive mService, String filename, File folder, String override_folder, String override_mimetype) {

        // mimetype starts as MIME_EXCEL so a value is always set before FileContent is built.
        java.io.File file = null;
        String mimetype = MIME_EXCEL;
        FileContent mediaContent = null;

        try {

            try {
                // The local path depends on override_folder: null reads scanpet/<filename>, and a
                // value such as "conf" reads scanpet/conf/<filename>.
                if (override_folder == null) {
                    //Miro a ver si el fichero existe en la tarjeta
                    file = ExternalStoragePublicData.getFile("scanpet", filename);

                } else {
                    //Miro a ver si el fichero existe en la tarjeta
                    file = ExternalStoragePublicData.getFile("scanpet/" + override_folder, filename);
                }
                // A missing local file is raised here and turned by the inner catch into the
                // file_not_on_sdcard message before any Drive request is made.
                if (!file.exists())
                    throw new java.io.FileNotFoundException(file.getPath());

                // A type from the file extension always wins; the override only fills in when the
                // extension maps to nothing. For example, a.jpg sent as a config file still goes
                // up as image/jpeg.
                if(override_mimetype == null) {
                    mimetype = GDriveFragmentHelper.getMimeType(file);
                    if(mimetype == null) {
                        mimetype = MIME_EXCEL;
                    }
                }else{
                    //Compruebo si el tipo es correcto
                    String check_mimetype = GDriveFragmentHelper.getMimeType(file);
                    if(check_mimetype != null) {
                        mimetype = check_mimetype;
                    }else{
                        mimetype = override_mimetype;
                    }
                }
                mediaContent = new FileContent(mimetype, file);
            }catch (Exception e){
                // Any failure while locating the file or building its content reports
                // file_not_on_sdcard, even if the cause was not a missing file.
                return String.format(context.getResources().getString(R.string.file_not_on_sdcard), filename);
            }

            //Borro el fichero si existe
            File mainfile = null;
            // An existing copy is looked for in the scanpet root when there is no override, and
            // inside the given folder otherwise, by exact name.
            if (override_folder == null) {
                mainfile = getFileMainFolder(mService, filename);
            } else {
                mainfile = getFileSubFolder(mService, folder, filename);
            }

            if (mainfile != null) {
                // Replacement is delete-then-create, so the Drive id changes on every upload. If
                // the create below fails, the earlier copy is already gone.
                mService.files().delete(mainfile.getId()).execute();
                // This only sets a field on the local metadata object; no request is sent.
                mainfile.setExplicitlyTrashed(true);
            }

            File fileMetadata = new File();
            // The Drive name comes from the local File object, not from the filename argument.
            fileMetadata.setName(file.getName());
            fileMetadata.setMimeType(mimetype);
            // The new file is placed only in folder, so folder must be non-null here; a null
            // folder raises an exception handled below as upload_ko.
            fileMetadata.setParents(Collections.singletonList(folder.getId()));

            //Upload the file
            Drive.Files.Create drivefile = mService.files().create(fileMetadata, mediaContent);
            // "id, parents" limits the response fields; a non-null result is taken as success.
            File resultfile = drivefile.setFields("id, parents").execute();

            if(resultfile != null) {
                return String.format(context.getResources().getString(R.string.upload_ok), filename);
            }else{
                return String.format(context.getResources().getString(R.string.upload_ko), filename);
            }

        }catch (UserRecoverableAuthIOException e) {

            // Auth errors raised by the lookup, delete or create calls also start consent, with
            // the same upload request code.
            fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception e1) {
                return "Please, log before doing any cloud action";
            }

        }catch (IOException e) {

            // IO failures from Drive report upload_ko without a stack trace, unlike the general
            // catch below.
            return String.format(context.getResources().getString(R.string.upload_ko), filename);

        }catch (Exception e) {

            e.printStackTrace();
            return String.format(context.getResources().getString(R.string.upload_ko), filename);

        }
    }

    /**
     * Method to insert a file into a project folder
     * @param context
     * @param fragment
     * @param activity
     * @param mService
     * @param filename
     * @param folder
     * @return
     */
    private static int uploadProjectFileToFolder(Context context, Fragment fragment, Activity activity, Drive mService, String project_name, String filename, File folder, String override_folder, String override_mimetype) {

        java.io.File file = null;
        String mimetype = MIME_EXCEL;
        FileContent mediaContent = null;

        try {

            try {
                // Project files are read from scanpet/driveProjects/<project>, or from a subfolder
                // of it when an override folder such as a photo folder is given.
                if (override_folder == null) {
                    //Miro a ver si el fichero existe en la tarjeta
                    file = ExternalStoragePublicData.getFile("scanpet/driveProjects/" + project_name, filename);

                } else {
                    //Miro a ver si el fichero existe en la tarjeta
                    file = ExternalStoragePublicData.getFile("scanpet/driveProjects/" + project_name + "/" + override_folder, filename);
                }

                if(override_mimetype == null) {
                    mimetype = GDriveFragmentHelper.getMimeType(file);
                    if(mimetype == null) {
                        mimetype = MIME_EXCEL;
                    }
                }else{
                    //Compruebo si el tipo es correcto
                    String check_mimetype = GDriveFragmentHelper.getMimeType(file);
                    if(check_mimetype != null) {
                        mimetype = check_mimetype;
                    }else{
                        mimetype = override_mimetype;
                    }
                }
                mediaContent = new FileContent(mimetype, file);
            }catch (Exception e){
                // Any failure while locating the file or building its content gives
                // RET_CODE_FILE_NOT_FOUND.
                return RET_CODE_FILE_NOT_FOUND;
            }

            //Borro el fichero si existe
            File mainfile = null;
            if (override_folder == null) {
                // Without an override the old copy is searched among the project folder's
                // children; getProjectFileMainFolder creates driveProjects if needed but not the
                // project folder.
                mainfile = getProjectFileMainFolder(mService, project_name, filename);
            } else {
                mainfile = getFileSubFolder(mService, folder, filename);
            }

            if (mainfile != null) {
                // The old cloud copy is deleted before the new one is created, so the new file
                // gets a new id.
                mService.files().delete(mainfile.getId()).execute();
                mainfile.setExplicitlyTrashed(true);
            }

            File fileMetadata = new File();
            fileMetadata.setName(file.getName());
            fileMetadata.setMimeType(mimetype);
            fileMetadata.setParents(Collections.singletonList(folder.getId()));

            //Upload the file
            Drive.Files.Create drivefile = mService.files().create(fileMetadata, mediaContent);
            File resultfile = drivefile.setFields("id, parents").execute();

            if(resultfile != null) {
                // Success means Drive returned metadata for the new file; the content is not
                // verified beyond that.
                return RET_CODE_ACTION_FINISHED_OK;
            }else{
                return RET_CODE_ACTION_FINISHED_ERR;
            }

        }catch (UserRecoverableAuthIOException e) {

            try {
                // As in the other project methods, consent is started from each non-null host and
                // the auth code is returned.
                if(activity != null)
                    activity.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
                if(fragment != null)
                    fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_UPLOAD);
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            return RET_CODE_AUTHORIZATION_REQUEST;
        } catch (IOException e) {

            return RET_CODE_ACTION_FINISHED_ERR;
        } catch (Exception e) {

            e.printStackTrace();
            return RET_CODE_ACTION_FINISHED_ERR;
        }
    }

    /**
     * Extension-based lookup only; the file contents are never read.
     */
    public static String getMimeType(java.io.File file) {

        // The extension is taken from the file URI. /x/scanpet/lot1.XLS gives "XLS", which is
        // lowercased before the lookup.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
        String _mimeType = null;
        // A known extension such as jpg maps to image/jpeg, and an extension the platform table
        // lacks leaves the result null, so callers fall back to their defaults.
        if (extension != null)
            _mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());

        return _mimeType;
    }

    public static File getFileMainFolder(Drive mService, String filename) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que exite la carpeta
        File folder = isFolderExists(mService);
        // A missing scanpet folder returns null and nothing is created.
        if(folder != null) {

            // All children are fetched and matched by exact name on the client; the first match
            // wins if several share the name.
            Drive.Files.List mainfolder = mService.files().list().setQ("'"+folder.getId()+"' in parents and trashed=false");
            FileList result = mainfolder.execute();
            if(result != null) {
                for (File file : result.getFiles()) {
                    if(file.getName().equals(filename)){
                        return file;
                    }
                }
            }

        }

        return null;
    }

    public static File getProjectFileMainFolder(Drive mService, String project_name, String filename) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que exite la carpeta
        File folder = GDriveFragmentHelper.createProjectsFolder(mService);
        // Unlike createProjectFolder, the project folder is only looked up here, so an unknown
        // project returns null without creating it.
        File projectfolder = isProjectFolderExists(mService, folder.getId(), project_name);

        if(projectfolder != null) {

            Drive.Files.List mainfolder = mService.files().list().setQ("'"+projectfolder.getId()+"' in parents and trashed=false");
            FileList result = mainfolder.execute();
            if(result != null) {
                for (File file : result.getFiles()) {
                    if(file.getName().equals(filename)){
                        return file;
                    }
                }
            }

        }

        return null;
    }

    /**
     * A null parent returns null at once. Otherwise the first child whose name equals filename
     * exactly is returned, folders included.
     */
    public static File getFileSubFolder(Drive mService, File parent_folder, String filename) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que exite la carpeta
        if(parent_folder != null) {

            Drive.Files.List subfolder = mService.files().list().setQ("'"+parent_folder.getId()+"' in parents and trashed=false");
            FileList result = subfolder.execute();

            if(result != null) {
                for (File file : result.getFiles()) {
                    if(file.getName().equals(filename)){
                        return file;
                    }
                }
            }

        }

        return null;
    }

    public static File getFileConfigFolder(Drive mService, String filename) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que exite la carpeta
        File mainfolder = GDriveFragmentHelper.createFolder(mService);
        // conf is only looked up, not created, so a missing conf folder makes the method return
        // null.
        File folder = GDriveFragmentHelper.isConfigFolderExists(mService, mainfolder.getId());


        if(folder != null) {

            Drive.Files.List subfolder = mService.files().list().setQ("'"+folder.getId()+"' in parents and trashed=false");
            FileList result = subfolder.execute();

            if(result != null) {
                for (File file : result.getFiles()) {
                    if(file.getName().equals(filename)){
                        return file;
                    }
                }
            }

        }

        return null;
    }

    /**
     * Returns the child of driveProjects whose name equals project_name, folder or not. scanpet is
     * created if absent, but driveProjects is not.
     */
    public static File getFileProjectFolder(Drive mService, String project_name) throws UserRecoverableAuthIOException, IOException {


        //Primero compruebo que exite la carpeta
        File mainfolder = GDriveFragmentHelper.createFolder(mService);
        File folder = GDriveFragmentHelper.isProjectsFolderExists(mService, mainfolder.getId());

        if(folder != null) {

            Drive.Files.List subfolder = mService.files().list().setQ("'"+folder.getId()+"' in parents and trashed=false");
            FileList result = subfolder.execute();

            if(result != null) {
                for (File file : result.getFiles()) {
                    // Plain equals on the Drive name, so project names are matched
                    // case-sensitively.
                    if(file.getName().equals(project_name)){
                        return file;
                    }
                }
            }

        }

        return null;
    }

    /**
     * Builds the whole project chain, then looks only for an existing conf folder inside the
     * project; a missing conf returns null.
     */
    public static File getFileConfigProjectFolder(Drive mService, String project_name, String filename) throws UserRecoverableAuthIOException, IOException {


        //Primero compruebo que exite la carpeta
        File folder = GDriveFragmentHelper.createProjectFolder(mService, project_name);
        File configfolder = GDriveFragmentHelper.isConfigFolderExists(mService, folder.getId());

        if(configfolder != null) {

            Drive.Files.List subfolder = mService.files().list().setQ("'"+configfolder.getId()+"' in parents and trashed=false");
            FileList result = subfolder.execute();

            if(result != null) {
                for (File file : result.getFiles()) {
                    if(file.getName().equals(filename)){
                        return file;
                    }
                }
            }

        }

        return null;
    }

    /**
     * Method to delete a whole file
     * @param mService
     * @param filename
     */
    public static void deleteFile(Drive mService, String filename) throws UserRecoverableAuthIOException, IOException {

        //Borro el fichero si existe
        try {

            //Check if folder exists
            Drive.Files.List folder = mService.files().list().setQ("mimeType = 'application/vnd.google-apps.folder' and trashed=false and name = 'scanpet' ");
            // Every scanpet folder found, not just the first, gets the file and its PHOTOS_ folder
            // removed. Any exception, auth ones included, is swallowed, so callers never see the
            // declared exceptions from this method.
            FileList result = folder.execute();
            if(result != null) {
                for (File t : result.getFiles()) {  // 'Iterate' through the files to see if your file exists or not.
                    deleteThisFile(mService, filename, t);
                }
            }


        } catch (Exception ex) {

        }
    }

    public static void deleteConfigFile(Drive mService, String filename) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que exite la carpeta
        File folder = GDriveFragmentHelper.isFolderExists(mService);
        // The conf folder under scanpet is passed on; if it is missing, deleteThisFile receives
        // null and does nothing.
        File foldertodelete =  GDriveFragmentHelper.isConfigFolderExists(mService, folder.getId());
        GDriveFragmentHelper.deleteThisFile(mService, filename, foldertodelete);
    }

    public static void deleteProyectFolder(Drive mService, String filename) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que exite la carpeta
        File folder = GDriveFragmentHelper.isFolderExists(mService);
        // filename here is a project folder name. The matching entry under driveProjects and any
        // PHOTOS_<name> entry beside it are deleted.
        File foldertodelete =  GDriveFragmentHelper.isProjectsFolderExists(mService, folder.getId());
        GDriveFragmentHelper.deleteThisFile(mService, filename, foldertodelete);
    }

    /**
     * Deletes every non-trashed child of parent_folder named filename, then every child named
     * "PHOTOS_" plus filename. Errors in the first step propagate, while errors in the photo step
     * are swallowed.
     */
    public static void deleteThisFile(Drive mService, String filename, File parent_folder) throws UserRecoverableAuthIOException, IOException {

        //Primero compruebo que exite la carpeta
        if(parent_folder != null) {

            //Borro el fichero
            Drive.Files.List filetodelete = mService.files().list().setQ("'"+parent_folder.getId()+"' in parents and trashed=false and name = '"+escapeQueryValue(filename)+"' ");
            // The name is escaped, so names with quotes match exactly; duplicates are all deleted,
            // not just the first.
            FileList result = filetodelete.execute();

            if(result != null) {
                for (File file : result.getFiles()) {
                    mService.files().delete(file.getId()).execute();
                    file.setExplicitlyTrashed(true);
                }
            }

            //Borro las fotos
            try {
                // The photo folder is matched by name alone, so a PHOTOS_ file would be removed
                // the same way as a folder.
                String photo_folder_name = "PHOTOS_" + filename;

                Drive.Files.List filetodeletephotos = mService.files().list().setQ("'"+parent_folder.getId()+"' in parents and trashed=false and name = '"+escapeQueryValue(photo_folder_name)+"' ");
                FileList resultphotos = filetodeletephotos.execute();

                if(resultphotos != null) {
                    for (File file : resultphotos.getFiles()) {
                        mService.files().delete(file.getId()).execute();
                        file.setExplicitlyTrashed(true);
                    }
                }

            } catch (Exception ex) {

            }


        }
    }

    /**
     * Method to rename a file and its photos folder
     * @param mService
     * @param oldfilename
     * @param newfilename
     */
    public static void renameFile(Drive mService, String oldfilename, String newfilename) throws UserRecoverableAuthIOException, IOException {

        try {

            //Renombro el fichero
            File file = new File();
            // The update body carries only the new name, so no other metadata of the file changes.
            file.setName(newfilename);

            // The file is looked up in the scanpet root. If it is missing, getId throws, and the
            // photo folder rename below is skipped too.
            File filetorename = getFileMainFolder(mService, oldfilename);
            mService.files().update(filetorename.getId(), file).execute();

            //Renombro las fotos
            File file_photos = new File();
            file_photos.setName("PHOTOS_" + newfilename);

            // The photo folder is renamed to match, "PHOTOS_old" to "PHOTOS_new". Any failure in
            // either step is swallowed, so the caller cannot tell whether both renames happened.
            File filetorename_photos = GDriveFragmentHelper.isPhotoFolderExists(mService, isFolderExists(mService).getId(), "PHOTOS_" + oldfilename);
            mService.files().update(filetorename_photos.getId(), file_photos).execute();

        } catch (Exception ex) {

        }
    }

    public static void renameConfigFile(Drive mService, String oldfilename, String newfilename) throws UserRecoverableAuthIOException, IOException {

        try {

            //Renombro el fichero
            File file = new File();
            file.setName(newfilename);

            // Renames a file inside conf; a missing file or conf folder ends silently in the
            // catch.
            File filetorename = getFileConfigFolder(mService, oldfilename);
            mService.files().update(filetorename.getId(), file).execute();

        } catch (Exception ex) {

        }
    }

    public static void renameProyectFolder(Drive mService, String oldfilename, String newfilename) throws UserRecoverableAuthIOException, IOException {

        try {

            //Renombro el fichero
            File file = new File();
            file.setName(newfilename);

            // Renames the driveProjects child named oldfilename. Local project folders are not
            // touched, and errors are swallowed.
            File filetorename = getFileProjectFolder(mService, oldfilename);
            mService.files().update(filetorename.getId(), file).execute();

        } catch (Exception ex) {

        }
    }


    /**
     * Method to download a file form Google Drive
     * @param context
     * @param fragment
     * @param mService
     * @param filename
     * @param photomode - 0..Ninguna - 1..Normal, todas - 2..Solo nuevas
     */
    public static String downloadFileAndPhotos(Context context, Fragment fragment, Drive mService, String filename, int photomode) {


        //Creo la carpeta principal si no está
        try {
            // Ensures scanpet exists; on auth failure consent starts with
            // REQUEST_AUTHORIZATION_DOWNLOAD and the prompt message is returned.
            createFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_DOWNLOAD);

            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception e1) {
                return "Please, log before doing any cloud action";
            }
        } catch (Exception e) {

            e.printStackTrace();
        }

        //Si no se quiere bajar las photos, pasamos directamente las bajada al fichero
        if(photomode == 0){

            return GDriveFragmentHelper.downloadFile(context, fragment, mService, filename);

        }else{

            try {

                // The name becomes a local path part below, so only a single plain component is
                // accepted.
                if (!isPlainFileName(filename))
                    return String.format(context.getResources().getString(R.string.download_ko), filename);

                String photo_folder_name = "PHOTOS_" + filename;
                // The photo folder is searched under scanpet. createFolder above normally makes
                // that folder exist, and any failure here reports download_ko.
                File photo_folder = isPhotoFolderExists(mService, GDriveFragmentHelper.isFolderExists(mService).getId(), photo_folder_name);
                if(photo_folder != null) {

                    //Me aseguro que existe el directorio para las fotos
                    try {
                        // Failure to create the local photo directory is ignored; later writes
                        // into it would then fail on their own.
                        ExternalStoragePublicData.createDirectory("scanpet/" + photo_folder_name);
                    }catch (Exception ex){

                    }

                    ArrayList<String> localPhotos = ExternalStoragePublicData.getFilesInPath("scanpet/" + photo_folder_name, true) ;
                    // Drive is the source here, and the local photo folder is made to match it,
                    // the reverse of the upload sync.
                    ArrayList<String> cloudPhotos = getFilesInSubFolder(mService, photo_folder.getId());

                    //Borro las fotos locales que ya no existen en Google Drive
                    ListIterator<String> iterclouds = localPhotos.listIterator();
                    // Pass one deletes local photos that no longer exist in the Drive photo
                    // folder.
                    while (iterclouds.hasNext()) {
                        String name = iterclouds.next();
                        if(!listHas(cloudPhotos, name)) {
                            ExternalStoragePublicData.deleteFile("scanpet/" + photo_folder_name, name);
                        }
                    }

                    //Recorro las photos que están en Google Drive
                    ListIterator<String> iterphotos = cloudPhotos.listIterator();
                    while (iterphotos.hasNext()) {
                        // localPhotos still lists the names deleted in pass one, but those are
                        // absent from cloudPhotos by construction, so the mode 2 check below is
                        // unaffected.
                        String name = iterphotos.next();

                        //2..Solo nuevas
                        if (photomode == 2) {

                            //Bajo el fichero
                            if (!listHas(localPhotos, name)) {
                                // Each photo is written to scanpet/<photo folder>/<name>, and its
                                // result message is discarded.
                                GDriveFragmentHelper.downloadFileFromFolder(context, fragment, mService, name, photo_folder_name, photo_folder);
                            }

                        } else {

                            //Bajo el fichero
                            GDriveFragmentHelper.downloadFileFromFolder(context, fragment, mService, name, photo_folder_name, photo_folder);

                        }
                    }

                    // The data file is fetched after its photos, and its message is the result
                    // returned.
                    return GDriveFragmentHelper.downloadFile(context, fragment, mService, filename);
                }

                // A missing photo folder is not an error; the data file is still downloaded.
                return GDriveFragmentHelper.downloadFile(context, fragment, mService, filename);

            } catch (Exception e) {

                e.printStackTrace();
                return String.format(context.getResources().getString(R.string.download_ko), filename);
            }

        }

    }

    /**
     * Method to download a file of a Google Drive folder into a local folder
     * @param context
     * @param mService
     * @param filename - Name of the file to download
     */
    public static String downloadFileFromFolder(Context context, Fragment fragment, Drive mService, String filename, String out_folder, File parent_folder) {


        // 1024 * 8 = 8192-byte copy buffer.
        byte[] buffer = new byte[1024 * 8];

        // A null name reports file_not_on_cloud before any request.
        if (filename == null){
            return String.format(context.getResources().getString(R.string.file_not_on_cloud), filename);
        }

        // Both parts of scanpet/<out_folder>/<filename> must be single plain names: out_folder
        // "PHOTOS_a.xls" passes, "x/y" does not.
        if (!isPlainFileName(filename) || !isPlainFileName(out_folder)){
            return String.format(context.getResources().getString(R.string.download_ko), filename);
        }

        InputStream source = null;

        try {

            //- Get file
            File filetodownload = GDriveFragmentHelper.getFileSubFolder(mService, parent_folder, filename);

            //Download the file
            try {
                // The first attempt buffers the whole media body in memory and wraps it as a
                // stream. If no file matched the name, this and the fallback both fail, and
                // download_ko is reported.
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Drive.Files.Get get = mService.files().get(filetodownload.getId());
                get.executeMediaAndDownloadTo(out);
                source = new ByteArrayInputStream(out.toByteArray());

            } catch (Exception e) {
                // If there's an exception, it might be a Google-internal file,
                // otherwise the download was unsuccessful.
                //
                if (filetodownload.getMimeType().equals(MIME_JPG) ||
                        filetodownload.getMimeType().equals("image/png") ||
                        filetodownload.getMimeType().equals("image/gif")) {

                    // The fallback branches on MIME type: images and unlisted types are fetched as
                    // media again, spreadsheets are exported as xlsx, documents and presentations
                    // as PDF, and photos and drawings as JPEG.
                    if(filetodownload.getMimeType().equals(MIME_JPG)){
                        //JPEG
                        Drive.Files.Get get = mService.files().get(filetodownload.getId());
                        source = get.executeMedia().getContent();

                    }else{

                        Drive.Files.Get get = mService.files().get(filetodownload.getId());
                        source = get.executeMedia().getContent();
                    }

                } else if (filetodownload.getMimeType().equals(MIME_GOOGLE_SPREADSHEET)) {
                    //Excel
                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    // Exported bytes are saved under the Drive name unchanged; no extension is
                    // added for the exported format.
                    source = get.executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.document") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.presentation")) {
                    //PDF
                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "application/pdf");
                    source = get.executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.photo") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.drawing")) {
                    //JPEG

                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "image/jpeg");
                    source = get.executeMedia().getContent();

                } else {

                    Drive.Files.Get get = mService.files().get(filetodownload.getId());
                    source = get.executeMedia().getContent();

                }
            }

            // A stream was obtained from the media download or an export, so the local copy can be
            // written.
            if (filetodownload != null && source != null) {

                try {

                    //Borro el fichero por si ya existe
                    java.io.File file;
                    // Any old local copy is deleted first; the FileOutputStream below then creates
                    // the file or empties it if it still exists.
                    ExternalStoragePublicData.deleteFile("scanpet/" + out_folder, filename);
                    //Creo el fichero
                    file = ExternalStoragePublicData.getFile("scanpet/" + out_folder, filename);


                    //Bajo el fichero
                    OutputStream target = new FileOutputStream(file);
                    try {
                        int read;
                        // Copies in buffer-sized chunks until read returns -1; a 20000-byte file
                        // takes three reads of 8192, 8192 and 3616 bytes.
                        while ((read = source.read(buffer)) != -1) {
                            target.write(buffer, 0, read);
                        }
                    } finally {
                        // Close the output stream
                        target.close();
                    }

                } finally {
                    // The source is closed in the outer finally, so it is released even if opening
                    // the target file fails.
                    source.close();
                }

            }else{
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), filename);
            }

            return String.format(context.getResources().getString(R.string.download_ok), filename);

        } catch (Exception e) {

            // Issue getting the result
            return String.format(context.getResources().getString(R.string.download_ko), filename);

        }
    }

    /**
     * Method to download a file into the load folder
     * @param context
     * @param mService
     * @param filename - Name of the file to download
     */
    public static String downloadFile(Context context, Fragment fragment, Drive mService, String filename) {

        try {
            // Auth failures while ensuring scanpet start consent with
            // REQUEST_AUTHORIZATION_DOWNLOAD; other failures are printed and the download
            // proceeds.
            createFolder(mService);
        } catch (UserRecoverableAuthIOException e) {
            fragment.startActivityForResult( e.getIntent(), GDriveFragmentHelper.REQUEST_AUTHORIZATION_DOWNLOAD);

            try {
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception e1) {
                return "Please, log before doing any cloud action";

            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        // Same 8192-byte buffer as downloadFileFromFolder.
        byte[] buffer = new byte[1024 * 8];

        if (filename == null){
            return String.format(context.getResources().getString(R.string.file_not_on_cloud), filename);
        }

        if (!isPlainFileName(filename)){
            return String.format(context.getResources().getString(R.string.download_ko), filename);
        }

        InputStream source = null;

        try {

            //- Get file
            File filetodownload = GDriveFragmentHelper.getFileMainFolder(mService, filename);
            // Unlike the folder variant, a name with no cloud match is checked here and reported
            // as file_not_on_cloud before any media request.
            if (filetodownload == null)
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), filename);

            //Download the file
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Drive.Files.Get get = mService.files().get(filetodownload.getId());
                get.executeMediaAndDownloadTo(out);
                source = new ByteArrayInputStream(out.toByteArray());

            } catch (Exception e) {
                // If there's an exception, it might be a Google-internal file,
                // otherwise the download was unsuccessful.
                //
                if (filetodownload.getMimeType().equals(MIME_JPG) ||
                        filetodownload.getMimeType().equals("image/png") ||
                        filetodownload.getMimeType().equals("image/gif")) {

                    if(filetodownload.getMimeType().equals(MIME_JPG)){
                        //JPEG
                        Drive.Files.Get get = mService.files().get(filetodownload.getId());
                        source = get.executeMedia().getContent();

                    }else{

                        Drive.Files.Get get = mService.files().get(filetodownload.getId());
                        source = get.executeMedia().getContent();
                    }

                } else if (filetodownload.getMimeType().equals(MIME_GOOGLE_SPREADSHEET)) {
                    //Excel
                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    source = get.executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.document") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.presentation")) {
                    //PDF
                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "application/pdf");
                    source = get.executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.photo") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.drawing")) {
                    //JPEG

                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "image/jpeg");
                    source = get.executeMedia().getContent();

                } else {

                    Drive.Files.Get get = mService.files().get(filetodownload.getId());
                    source = get.executeMedia().getContent();

                }
            }

            if (filetodownload != null && source != null) {

                try {

                    //Borro el fichero por si ya existe
                    java.io.File file;
                    // The target is the local scanpet root, the counterpart of uploadFile's
                    // source.
                    ExternalStoragePublicData.deleteFile("scanpet", filename);
                    //Creo el fichero
                    file = ExternalStoragePublicData.getFile("scanpet", filename);


                    //Bajo el fichero
                    OutputStream target = new FileOutputStream(file);
                    try {
                        int read;
                        while ((read = source.read(buffer)) != -1) {
                            target.write(buffer, 0, read);
                        }
                    } finally {
                        // Close the output stream
                        target.close();
                    }

                } finally {
                    source.close();
                }

            }else{
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), filename);
            }

            return String.format(context.getResources().getString(R.string.download_ok), filename);

        } catch (Exception e) {

            e.printStackTrace();
            // Issue getting the result
            return String.format(context.getResources().getString(R.string.download_ko), filename);
        }

    }

    /**
     * Method to download a file into the local config folder
     * @param context
     * @param mService
     * @param filename - Name of the file to download
     */
    public static String downloadConfigFile(Context context, Fragment fragment, Drive mService, String filename) {

        // Config files are copied with a 1024-byte buffer. scanpet is created through
        // getFileConfigFolder if needed, but conf is only looked up.
        byte[] buffer = new byte[1024];

        if (filename == null){
            return String.format(context.getResources().getString(R.string.file_not_on_cloud), filename);
        }

        if (!isPlainFileName(filename)){
            return String.format(context.getResources().getString(R.string.download_ko), filename);
        }

        InputStream source = null;

        // Any failure, auth ones included, ends in download_ko without starting consent, even
        // though a Fragment is passed.
        try {

            //- Get file
            File filetodownload = getFileConfigFolder(mService, filename);

            //Download the file
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Drive.Files.Get get = mService.files().get(filetodownload.getId());
                get.executeMediaAndDownloadTo(out);
                source = new ByteArrayInputStream(out.toByteArray());

            } catch (Exception e) {
                // If there's an exception, it might be a Google-internal file,
                // otherwise the download was unsuccessful.
                //
                if (filetodownload.getMimeType().equals(MIME_JPG) ||
                        filetodownload.getMimeType().equals("image/png") ||
                        filetodownload.getMimeType().equals("image/gif")) {

                    if(filetodownload.getMimeType().equals(MIME_JPG)){
                        //JPEG
                        Drive.Files.Get get = mService.files().get(filetodownload.getId());
                        source = get.executeMedia().getContent();

                    }else{

                        Drive.Files.Get get = mService.files().get(filetodownload.getId());
                        source = get.executeMedia().getContent();
                    }

                } else if (filetodownload.getMimeType().equals(MIME_GOOGLE_SPREADSHEET)) {
                    //Excel
                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
                    source = get.executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.document") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.presentation")) {
                    //PDF
                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "application/pdf");
                    source = get.executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.photo") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.drawing")) {
                    //JPEG

                    Drive.Files.Export get = mService.files().export(filetodownload.getId(), "image/jpeg");
                    source = get.executeMedia().getContent();

                } else {

                    Drive.Files.Get get = mService.files().get(filetodownload.getId());
                    source = get.executeMedia().getContent();

                }
            }

            if (filetodownload != null && source != null) {

                try {

                    //Borro el fichero por si ya existe
                    java.io.File file;
                    // Written to scanpet/conf, the same local folder that uploadConfigFile reads
                    // from.
                    ExternalStoragePublicData.deleteFile("scanpet/conf", filename);
                    //Creo el fichero
                    file = ExternalStoragePublicData.getFile("scanpet/conf", filename);


                    //Bajo el fichero
                    OutputStream target = new FileOutputStream(file);
                    try {
                        int read;
                        while ((read = source.read(buffer)) != -1) {
                            target.write(buffer, 0, read);
                        }
                    } finally {
                        // Close the output stream
                        target.close();
                    }

                } finally {
                    source.close();
                }

            }else{
                return String.format(context.getResources().getString(R.string.file_not_on_cloud), filename);
            }

            return String.format(context.getResources().getString(R.string.download_ok), filename);

        } catch (Exception e) {

            // Issue getting the result
            return String.format(context.getResources().getString(R.string.download_ko), filename);

        }

    }

    /**
     * Method to download a config file of a project into its local config folder
     * @param mService
     * @param project_name
     * @param filename - Name of the file to download
     */
    public static int downloadConfigFileFromProject(Drive mService, String project_name, String filename) {

        byte[] buffer = new byte[1024];

        if (filename == null)
            return RET_CODE_FILE_NOT_FOUND;

        // The project name also becomes a local path part, so it must pass the same single-name
        // check as the file name.
        if (!isPlainFileName(filename) || !isPlainFileName(project_name))
            return RET_CODE_FILE_ERR_DOWNLOAD;

        InputStream source = null;

        try {

            //- Get file
            File filetodownload = getFileConfigProjectFolder(mService, project_name, filename);
            // As in downloadFile, a missing cloud file is reported here as
            // RET_CODE_FILE_NOT_FOUND before any media request is made.
            if(filetodownload == null)
                return RET_CODE_FILE_NOT_FOUND;

            //Download the file
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // Same two-step fetch as the other download methods, written as chained calls.
                mService.files().get(filetodownload.getId()).executeMediaAndDownloadTo(out);
                source = new ByteArrayInputStream(out.toByteArray());

            } catch (Exception e) {
                // If there's an exception, it might be a Google-internal file,
                // otherwise the download was unsuccessful.
                //
                if (filetodownload.getMimeType().equals(MIME_JPG) ||
                        filetodownload.getMimeType().equals("image/png") ||
                        filetodownload.getMimeType().equals("image/gif")) {

                    if(filetodownload.getMimeType().equals(MIME_JPG)){
                        //JPEG
                        source = mService.files().get(filetodownload.getId()).executeMedia().getContent();

                    }else{

                        source = mService.files().get(filetodownload.getId()).executeMedia().getContent();
                    }

                } else if (filetodownload.getMimeType().equals(MIME_GOOGLE_SPREADSHEET)) {
                    //Excel
                    source = mService.files().export(filetodownload.getId(), "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet").executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.document") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.presentation")) {
                    //PDF
                    source = mService.files().export(filetodownload.getId(), "application/pdf").executeMedia().getContent();

                } else if (filetodownload.getMimeType().equals("application/vnd.google-apps.photo") ||
                        filetodownload.getMimeType().equals("application/vnd.google-apps.drawing")) {
                    //JPEG

                    source = mService.files().export(filetodownload.getId(), "image/jpeg").executeMedia().getContent();

                } else {

                    source = mService.files().get(filetodownload.getId()).executeMedia().getContent();

                }
            }

            if (filetodownload != null && source != null) {

                try {

                    //Borro el fichero por si ya existe
                    java.io.File file;
                    // The target is scanpet/driveProjects/<project>/conf: project "farmA" and file
                    // "s.txt" give scanpet/driveProjects/farmA/conf/s.txt.
                    String conf_folder = "scanpet/driveProjects/" + project_name + "/conf";
                    ExternalStoragePublicData.deleteFile(conf_folder, filename);
                    // The directory is created after the old file is deleted and before the target
                    // file is opened, so a first download into a new project does not fail on a
                    // missing folder.
                    ExternalStoragePublicData.createDirectory(conf_folder);
                    //Creo el fichero
                    file = ExternalStoragePublicData.getFile(conf_folder, filename);


                    //Bajo el fichero
                    OutputStream target = new FileOutputStream(file);
                    try {
                        int read;
                        while ((read = source.read(buffer)) != -1) {
                            target.write(buffer, 0, read);
                        }
                    } finally {
                        // Close the output stream
                        target.close();
                    }

                } finally {
                    source.close();
                }

            }else{
                return RET_CODE_FILE_NOT_FOUND;
            }

            // Any exception on the way, auth ones included, returns RET_CODE_FILE_ERR_DOWNLOAD. No
            // host is passed in, so consent cannot be started from here.
            return RET_CODE_ACTION_FINISHED_OK;

        } catch (Exception e) {

            // Issue getting the result
            return RET_CODE_FILE_ERR_DOWNLOAD;

        }

    }

    /**
     * Build a Google Drive service object.
     * @param credential
     * @return
     */
    public static Drive getDriveService(GoogleAccountCredential credential) {
        // The JSON factory is a shared singleton; only the transport and credential vary between
        // calls.
        JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
        HttpTransport oHttpTransport = null;

        //Intento obtener el transporte HTTP
        try {
            // The first choice is AndroidHttp.newCompatibleTransport; each later choice is tried
            // only when the one before it throws.
            oHttpTransport = AndroidHttp.newCompatibleTransport();
        } catch (Exception er) {

            er.printStackTrace();
            try {
                // The plain NetHttpTransport is the second choice.
                oHttpTransport = new NetHttpTransport();
            } catch (Exception er2) {

                er2.printStackTrace();
                try {
                    // The last choice builds a transport through
                    // GoogleNetHttpTransport.newTrustedTransport. If all three fail, the transport
                    // stays null and is still handed to the builder.
                    oHttpTransport = GoogleNetHttpTransport.newTrustedTransport();
                } catch (Exception er3) {

                    er3.printStackTrace();
                }
            }

        }

        // The credential set here authorizes every request made through the returned service.
        Drive.Builder builder = new Drive.Builder(oHttpTransport, jsonFactory, credential)
                .setApplicationName("XSCANPET");
        // The setting xscanpet.drive.rootUrl points the client at another Drive server (the
        // loopback stand-in); without it the client goes to Google.
        String rootUrl = System.getProperty("xscanpet.drive.rootUrl");
        if (rootUrl != null)
            builder.setRootUrl(rootUrl);
        return builder.build();
    }
}
