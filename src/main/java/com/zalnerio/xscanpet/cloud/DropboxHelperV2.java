/*
 * Moves the app's data files, their photo folders and config files between the device's "scanpet"
 * folder and the app's Dropbox folder, and links the Dropbox account. createClient needs a token
 * that storeKey saved, either one passed in or the one left by the authentication screen that
 * initAuthentication opens; with no token it returns null. Upload and download first bring the
 * photo folder in line, deleting on the target side the photos the source lacks, and then copy the
 * data file. Both turn exceptions into GDriveFragmentHelper RET_CODE_* values, which message maps
 * to a localized text. Cloud and local paths are built by path, subFolder and localFolder, so both
 * sides keep the same layout.
 */
package com.zalnerio.xscanpet.cloud;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.core.DbxException;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CreateFolderErrorException;
import com.dropbox.core.v2.files.DownloadErrorException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.zalnerio.tools.storage.ExternalStoragePublicData;
import com.zalnerio.xscanpet.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Dropbox twin of GDriveFragmentHelper (Dropbox API v2). Cloud paths are relative to the app
 * folder: data files and their "PHOTOS_<file>" folders at the root, config files in "conf",
 * projects in "dropboxProjects/<project>". The local copies keep the same layout under "scanpet".
 * Photo modes: 0 no photos, 1 all photos, 2 only the new ones.
 */
public class DropboxHelperV2 {

    //*****************************************************************************************
    //* LINK
    //*****************************************************************************************

    public static void initAuthentication(Activity activity) {
        // Only opens the Dropbox login screen. The token it yields is read later through
        // Auth.getOAuth2Token in storeKey, which createClient calls when no token is stored yet.
        Auth.startOAuth2Authentication(activity, CloudConfig.Dropbox_appKey);
    }

    /**
     * Stores the access token; with null, the token of the finished authentication screen.
     */
    public static void storeKey(Context context, String accessToken) {
        // Auth.getOAuth2Token can also be null, for example when no authentication has finished,
        // so the null check below keeps a missing token from being written.
        if (accessToken == null)
            accessToken = Auth.getOAuth2Token();
        if (accessToken != null) {
            SharedPreferences prefs = context.getSharedPreferences(CloudConfig.DROPBOX_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
            // commit stores the token before this method returns, so the second read in
            // createClient finds it.
            prefs.edit().putString(CloudConfig.DROPBOX_ACCESS_SECRET_NAME, accessToken).commit();
        }
    }

    /**
     * Client for the stored token (or the one just got from the authentication screen); null when
     * the account is not linked.
     */
    public static DbxClientV2 createClient(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(CloudConfig.DROPBOX_ACCOUNT_PREFS_NAME, Context.MODE_PRIVATE);
        // Takes a token from the authentication screen only when none is stored; once a token is
        // stored, a later login does not replace it here.
        if (prefs.getString(CloudConfig.DROPBOX_ACCESS_SECRET_NAME, null) == null)
            storeKey(context, null);

        // Read again because storeKey may just have written it; null here means the account is not
        // linked and callers get no client.
        String accessToken = prefs.getString(CloudConfig.DROPBOX_ACCESS_SECRET_NAME, null);
        if (accessToken == null)
            return null;
        return new DbxClientV2(DbxRequestConfigFactory.getRequestConfig(context), accessToken);
    }

    //*****************************************************************************************
    //* FOLDERS
    //*****************************************************************************************

    /**
     * Creates a folder (e.g. "dropboxProjects/p"); a folder that already exists is fine.
     */
    public static void createFolder(DbxClientV2 client, String folder) throws DbxException {
        try {
            // path(null, "dropboxProjects/p") gives "/dropboxProjects/p"; Dropbox v2 paths must
            // start with a slash.
            client.files().createFolderV2(path(null, folder));
        } catch (CreateFolderErrorException e) {
            // A path conflict means something already sits at that path, so it counts as success;
            // any other create error is thrown to the caller.
            if (!(e.errorValue.isPath() && e.errorValue.getPathValue().isConflict()))
                throw e;
        }
    }

    /**
     * Names of the files in a folder (null = the app folder itself); null on error.
     */
    public static ArrayList<String> getFilesInAppFolder(DbxClientV2 client, String folder) {
        try {
            ArrayList<String> files = new ArrayList<String>();
            ArrayList<Metadata> entries = listFolder(client, folder);
            // listFolder returns null for a missing folder, so a folder that does not exist yields
            // an empty list here, not null.
            if (entries != null) {
                for (Metadata entry : entries) {
                    // Subfolders such as the "PHOTOS_" folders are left out; only file entries are
                    // named.
                    if (entry instanceof FileMetadata)
                        files.add(entry.getName());
                }
            }
            return files;
        } catch (Exception e) {
            // Every failure, including a token error, ends as null, so callers cannot tell an
            // error apart from a folder they may not read.
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Names of the subfolders of a folder; null when the folder does not exist.
     */
    public static ArrayList<String> getFoldersInFolder(DbxClientV2 client, String folder) throws DbxException {
        // Unlike getFilesInAppFolder, errors other than a missing folder reach the caller as a
        // DbxException.
        ArrayList<Metadata> entries = listFolder(client, folder);
        if (entries == null)
            return null;

        ArrayList<String> folders = new ArrayList<String>();
        for (Metadata entry : entries) {
            if (entry instanceof FolderMetadata)
                folders.add(entry.getName());
        }
        return folders;
    }

    //*****************************************************************************************
    //* UPLOAD
    //*****************************************************************************************

    public static String uploadFileAndPhotos(Context context, DbxClientV2 client, String filename, int photomode, String folder) {
        // message picks the upload texts; file_not_on_sdcard is used because on upload
        // FILE_NOT_FOUND means a local file is missing.
        return message(context, uploadFileAndPhotosWithCode(context, client, filename, photomode, folder),
                R.string.upload_ok, R.string.upload_ko, R.string.file_not_on_sdcard, filename);
    }

    /**
     * Uploads scanpet[/folder]/filename to [folder/]filename, overwriting it, its photos first.
     * Returns one of the GDriveFragmentHelper.RET_CODE_* values (negative = failure).
     */
    public static int uploadFileAndPhotosWithCode(Context context, DbxClientV2 client, String filename, int photomode, String folder) {
        try {
            if (photomode != 0) {
                String photoFolder = subFolder(folder, "PHOTOS_" + filename);
                ArrayList<String> localPhotos = ExternalStoragePublicData.getFilesInPath(localFolder(photoFolder), true);
                // The folder must exist before it is listed below; createFolder ignores the case
                // where it is already there.
                createFolder(client, photoFolder);

                //Borro de Dropbox las fotos que no están en local
                ArrayList<String> cloudPhotos = new ArrayList<String>();
                // The folder was just created, so the listing here is expected to be non-null.
                // Example: local {a,b} and cloud {b,c} delete c and keep b in cloudPhotos.
                for (Metadata entry : listFolder(client, photoFolder)) {
                    if (entry instanceof FileMetadata) {
                        if (localPhotos.contains(entry.getName()))
                            cloudPhotos.add(entry.getName());
                        else
                            client.files().deleteV2(path(photoFolder, entry.getName()));
                    }
                }

                // Continuing the example: mode 1 uploads a and b again with overwrite, while mode
                // 2 uploads only a.
                for (String photo : localPhotos) {
                    //2..Solo nuevas
                    if (photomode != 2 || !cloudPhotos.contains(photo))
                        uploadFile(client, photo, photoFolder);
                }
            }

            // The data file goes up last, so any failure while syncing photos returns an error
            // before the data file is sent.
            uploadFile(client, filename, folder);
            return GDriveFragmentHelper.RET_CODE_ACTION_FINISHED_OK;

        } catch (InvalidAccessTokenException e) {
            // Caught before the generic Exception, since an invalid token is itself a DbxException
            // and would otherwise end as a plain error.
            return GDriveFragmentHelper.RET_CODE_AUTHORIZATION_REQUEST;
        } catch (FileNotFoundException e) {
            // Thrown by FileInputStream in uploadFile, so a missing local photo also reports the
            // file as not found.
            return GDriveFragmentHelper.RET_CODE_FILE_NOT_FOUND;
        } catch (Exception e) {
            e.printStackTrace();
            // Other upload failures give ACTION_FINISHED_ERR, while download failures give
            // FILE_ERR_DOWNLOAD.
            return GDriveFragmentHelper.RET_CODE_ACTION_FINISHED_ERR;
        }
    }

    private static void uploadFile(DbxClientV2 client, String filename, String folder) throws Exception {
        // Reads the local copy from the matching place: uploadFile(client, "a.xls", "conf") reads
        // scanpet/conf/a.xls and writes /conf/a.xls.
        InputStream in = new FileInputStream(ExternalStoragePublicData.getFile(localFolder(folder), filename));
        try {
            client.files().uploadBuilder(path(folder, filename)).withMode(WriteMode.OVERWRITE).uploadAndFinish(in);
        } finally {
            // Closed whether the upload succeeds or throws, so the local file is not left open.
            in.close();
        }
    }

    //*****************************************************************************************
    //* DOWNLOAD
    //*****************************************************************************************

    public static String downloadFileAndPhotos(Context context, DbxClientV2 client, String filename, int photomode, String folder) {
        // Same texts as downloadFileFromFolder, but with photo syncing when photomode is not 0.
        return message(context, download(client, filename, photomode, folder),
                R.string.download_ok, R.string.download_ko, R.string.file_not_on_cloud, filename);
    }

    /**
     * Downloads folder/filename (e.g. "conf") into scanpet/folder.
     */
    public static String downloadFileFromFolder(Context context, DbxClientV2 client, String filename, String folder) {
        // Photo mode 0, so no photo folder is touched; only the single file is fetched.
        return message(context, download(client, filename, 0, folder),
                R.string.download_ok, R.string.download_ko, R.string.file_not_on_cloud, filename);
    }

    /**
     * Downloads dropboxProjects/project/conf/filename into scanpet/dropboxProjects/project/conf.
     * Returns 0 when done, RET_CODE_FILE_NOT_FOUND (-2) or RET_CODE_FILE_ERR_DOWNLOAD (-3).
     */
    public static int downloadConfigFileFromProject(Context context, DbxClientV2 client, String project, String filename) {
        int code = download(client, filename, 0, "dropboxProjects/" + project + "/conf");
        // A token error is folded into FILE_ERR_DOWNLOAD, so callers see only the three codes
        // named above.
        return code == GDriveFragmentHelper.RET_CODE_AUTHORIZATION_REQUEST ? GDriveFragmentHelper.RET_CODE_FILE_ERR_DOWNLOAD : code;
    }

    /**
     * Downloads [folder/]filename into scanpet[/folder], its photos first: local photos no longer
     * in Dropbox are deleted.
     */
    private static int download(DbxClientV2 client, String filename, int photomode, String folder) {
        try {
            if (photomode != 0) {
                String photoFolder = subFolder(folder, "PHOTOS_" + filename);
                // A missing cloud photo folder returns null, and then the photos step is skipped
                // entirely: local photos are neither deleted nor fetched.
                ArrayList<Metadata> entries = listFolder(client, photoFolder);
                if (entries != null) {
                    // Created before the listing so the local photo folder exists both for the
                    // listing and for the downloads into it.
                    ExternalStoragePublicData.createDirectory(localFolder(photoFolder));
                    ArrayList<String> localPhotos = ExternalStoragePublicData.getFilesInPath(localFolder(photoFolder), true);
                    ArrayList<String> cloudPhotos = new ArrayList<String>();
                    for (Metadata entry : entries) {
                        if (entry instanceof FileMetadata)
                            cloudPhotos.add(entry.getName());
                    }

                    //Borro las fotos locales que ya no existen en Dropbox
                    for (String photo : localPhotos) {
                        // Example: local {a,b} and cloud {b,c} delete local a; mode 1 then fetches
                        // b and c, while mode 2 fetches only c.
                        if (!cloudPhotos.contains(photo))
                            ExternalStoragePublicData.deleteFile(localFolder(photoFolder), photo);
                    }

                    for (String photo : cloudPhotos) {
                        //2..Solo nuevas
                        if (photomode != 2 || !localPhotos.contains(photo))
                            downloadFile(client, photo, photoFolder);
                    }
                }
            }

            // The data file comes after its photos; a failed photo download returns before the
            // data file is fetched.
            downloadFile(client, filename, folder);
            return GDriveFragmentHelper.RET_CODE_ACTION_FINISHED_OK;

        } catch (DownloadErrorException e) {
            // Also raised by a photo download, so a photo that vanished during the sync reports
            // the file as not found.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())
                return GDriveFragmentHelper.RET_CODE_FILE_NOT_FOUND;
            return GDriveFragmentHelper.RET_CODE_FILE_ERR_DOWNLOAD;
        } catch (InvalidAccessTokenException e) {
            return GDriveFragmentHelper.RET_CODE_AUTHORIZATION_REQUEST;
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike upload, any other failure is reported as a download error.
            return GDriveFragmentHelper.RET_CODE_FILE_ERR_DOWNLOAD;
        }
    }

    private static void downloadFile(DbxClientV2 client, String filename, String folder) throws Exception {
        // Read whole before the local copy is replaced, so a failed download leaves it as it was
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // download writes into the buffer and returns only after the whole file has arrived, so
        // the write below runs only on a complete download.
        client.files().download(path(folder, filename)).download(content);
        ExternalStoragePublicData.writeFile(localFolder(folder), filename, content.toByteArray());
    }

    //*****************************************************************************************
    //* RENAME AND DELETE
    //*****************************************************************************************

    /**
     * Renames [folder/]oldName (a file or a folder) and its photos folder, if it has one.
     */
    public static void renameFile(DbxClientV2 client, String oldName, String newName, String folder) throws DbxException {
        // The main move is not guarded: if it fails, the exception reaches the caller and no
        // photos folder is moved.
        client.files().moveV2(path(folder, oldName), path(folder, newName));
        try {
            // Failures here are ignored because not every file has a photos folder; with no
            // "PHOTOS_" folder the move fails and the rename still counts as done.
            client.files().moveV2(path(folder, photosOf(oldName)), path(folder, photosOf(newName)));
        } catch (DbxException e) {
        }
    }

    /**
     * Deletes [folder/]name and its photos folder, if it has one.
     */
    public static void deleteFile(DbxClientV2 client, String name, String folder) throws DbxException {
        // As in renameFile, the main delete may throw to the caller, while a missing photos folder
        // is ignored.
        client.files().deleteV2(path(folder, name));
        try {
            client.files().deleteV2(path(folder, photosOf(name)));
        } catch (DbxException e) {
        }
    }

    public static void deleteProyectFolder(DbxClientV2 client, String project) throws DbxException {
        // Deletes "/dropboxProjects/<project>" with everything in it, including its conf folder.
        client.files().deleteV2(path("dropboxProjects", project));
    }

    //*****************************************************************************************
    //* TOOLS
    //*****************************************************************************************

    /**
     * Entries of a folder (null = the app folder), all pages; null when the folder does not exist.
     */
    private static ArrayList<Metadata> listFolder(DbxClientV2 client, String folder) throws DbxException {
        // Entries from all pages are gathered in one list, so callers never see a cursor.
        ArrayList<Metadata> entries = new ArrayList<Metadata>();
        try {
            // The app folder itself is "", not "/"
            ListFolderResult result = client.files().listFolder(folder == null ? "" : path(null, folder));
            // One call returns only part of a large folder; listFolderContinue with the cursor
            // fetches the rest until getHasMore is false.
            entries.addAll(result.getEntries());
            while (result.getHasMore()) {
                result = client.files().listFolderContinue(result.getCursor());
                entries.addAll(result.getEntries());
            }
        } catch (ListFolderErrorException e) {
            // Only a path that is not found becomes null; other listing errors, such as access
            // errors, are rethrown.
            if (e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound())
                return null;
            throw e;
        }
        return entries;
    }

    private static String path(String folder, String name) {
        // path("conf", "a.xls") gives "/conf/a.xls" and path(null, "a.xls") gives "/a.xls".
        return "/" + subFolder(folder, name);
    }

    private static String subFolder(String folder, String name) {
        // No leading slash, so the result also works as a relative local folder and as the folder
        // argument of another path call.
        return folder == null ? name : folder + "/" + name;
    }

    private static String localFolder(String folder) {
        // The local root matches the app's Dropbox root: cloud "/conf/x" corresponds to local
        // "scanpet/conf/x".
        return folder == null ? "scanpet" : "scanpet/" + folder;
    }

    /**
     * Photos folder beside a file: "conf/a.xls" gives "conf/PHOTOS_a.xls".
     */
    private static String photosOf(String name) {
        int slash = name.lastIndexOf('/');
        // With no slash, lastIndexOf gives -1, so the prefix is empty and "a.xls" becomes
        // "PHOTOS_a.xls".
        return name.substring(0, slash + 1) + "PHOTOS_" + name.substring(slash + 1);
    }

    private static String message(Context context, int code, int okId, int koId, int notFoundId, String filename) {
        if (code == GDriveFragmentHelper.RET_CODE_AUTHORIZATION_REQUEST) {
            try {
                // If the resource cannot be read, the English literal below is returned, so a
                // token error still yields a message.
                return context.getResources().getString(R.string.cloud_please_log_before);
            } catch (Exception e) {
                return "Please, log before doing any cloud action";
            }
        }
        // Example: code -2 (FILE_NOT_FOUND) picks notFoundId, other negative codes pick koId, and
        // 0 picks okId; the chosen text is formatted with the file name.
        int id = code >= 0 ? okId : (code == GDriveFragmentHelper.RET_CODE_FILE_NOT_FOUND ? notFoundId : koId);
        return String.format(context.getResources().getString(id), filename);
    }
}
