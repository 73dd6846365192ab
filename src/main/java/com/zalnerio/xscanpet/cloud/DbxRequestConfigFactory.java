package com.zalnerio.xscanpet.cloud;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.OkHttp3Requestor;
import com.zalnerio.xscanpet.R;

public class DbxRequestConfigFactory {

    private static DbxRequestConfig sDbxRequestConfig;

    /**
     * Builds the config once and reuses it for every later call; the user agent from the first
     * caller's app name is kept.
     */
    public static DbxRequestConfig getRequestConfig(Context context) {
        String userAgent  = context.getResources().getString(R.string.app_name);

        // No locking, so two threads arriving together may each build a config; the last
        // assignment wins.
        if (sDbxRequestConfig == null) {
            sDbxRequestConfig = DbxRequestConfig.newBuilder(userAgent).withHttpRequestor(
                    new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
        }

        return sDbxRequestConfig;
    }

}
