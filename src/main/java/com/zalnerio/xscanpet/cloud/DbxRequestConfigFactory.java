/*
 * Builds a single Dropbox request configuration for the process, with an OkHttp requestor and the
 * app name as user agent. If the host property is set on the first build, every GET, POST and PUT
 * goes through a wrapper that sends it to that host over plain http. The wrapper reads the
 * property again on each request, so clearing it later restores the original URLs.
 */
package com.zalnerio.xscanpet.cloud;

import android.content.Context;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.OkHttp3Requestor;
import com.zalnerio.xscanpet.R;

import java.io.IOException;

public class DbxRequestConfigFactory {

    /**
     * System property "host:port" of a stand-in Dropbox server on this machine; when set, requests go
     * there over plain http instead of to the Dropbox servers.
     */
    public static final String HOST_PROPERTY = "xscanpet.dropbox.host";

    /**
     * Built on the first call and then reused, so a later context or property change has no effect
     * on it.
     */
    private static DbxRequestConfig sDbxRequestConfig;

    public static DbxRequestConfig getRequestConfig(Context context) {
        String userAgent  = context.getResources().getString(R.string.app_name);

        if (sDbxRequestConfig == null) {
            HttpRequestor requestor = new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient());
            if (System.getProperty(HOST_PROPERTY) != null)
                requestor = new LocalHostRequestor(requestor);
            sDbxRequestConfig = DbxRequestConfig.newBuilder(userAgent).withHttpRequestor(requestor).build();
        }

        return sDbxRequestConfig;
    }

    /**
     * Sends each request to http://<HOST_PROPERTY>, same path, as read at the time of the request.
     */
    private static class LocalHostRequestor extends HttpRequestor {
        private final HttpRequestor requestor;

        LocalHostRequestor(HttpRequestor requestor) {
            this.requestor = requestor;
        }

        private static String local(String url) {
            String host = System.getProperty(HOST_PROPERTY);
            if (host == null)
                return url;
            // Searching for the path starts just past the two slashes of "://" (its index plus 3).
            // The result keeps everything from the next slash on, so only the scheme and host
            // change, and the path and query pass through as they were. A URL with no slash after
            // the host gives -1, and substring then throws.
            return "http://" + host + url.substring(url.indexOf('/', url.indexOf("://") + 3));
        }

        @Override
        public Response doGet(String url, Iterable<Header> headers) throws IOException {
            return requestor.doGet(local(url), headers);
        }

        @Override
        public Uploader startPost(String url, Iterable<Header> headers) throws IOException {
            return requestor.startPost(local(url), headers);
        }

        @Override
        public Uploader startPut(String url, Iterable<Header> headers) throws IOException {
            return requestor.startPut(local(url), headers);
        }
    }

}
