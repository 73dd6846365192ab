/*
 * Shared cloud sync settings: integer codes 0, 1 and 2 for the upload and download photo modes,
 * key names for the preferences that hold the Dropbox account, and the Dropbox app key and secret.
 */
package com.zalnerio.xscanpet.cloud;

public class CloudConfig {
    public static final int UPLOAD_NO_EXIST_PHOTOS = 2;
    public static final int UPLOAD_ALL_PHOTOS = 1;
    public static final int NO_UPLOAD_PHOTOS = 0;

    public static final int DOWNLOAD_NO_EXIST_PHOTOS = 2;
    public static final int DOWNLOAD_ALL_PHOTOS = 1;
    public static final int NO_DOWNLOAD_PHOTOS = 0;


    public static final String DROPBOX_ACCOUNT_PREFS_NAME = "prefs";
    public static final String DROPBOX_ACCESS_KEY_NAME    = "ACCESS_KEY";
    public static final String DROPBOX_ACCESS_SECRET_NAME = "ACCESS_SECRET";
    public static final String DROPBOX_API_VERSION        = "DROPBOX_API_VERSION";

    /**
     * Unlike the constants above, these are not final, so other code can assign them at runtime.
     */
    public static String Dropbox_appKey = "YOUR_DROPBOX_APP_KEY";
    public static String Dropbox_appSecret = "YOUR_DROPBOX_APP_SECRET";

}
