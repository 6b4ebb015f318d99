/*
 * Performs one blocking HTTP request described by a Request and returns the body as a string only
 * for status 200; every other outcome returns null. It first checks that some network is connected
 * or connecting, then builds a client with 30 s connect and read timeouts and rewrites the URL
 * through DnsResolver. It sends a GET for method 0, with parameters in the query, or a POST for
 * method 1, with the multipart entity as body. After each attempt the client is shut down and the
 * request's parameter map is cleared.
 */
package com.syrovan.ipai.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public final class HttpHelper {

    public static String execute(Request request, Context context) {
        HttpResponse response = null;
        HttpUriRequest httpRequest = null;
        String strResult = null;

        // If network state is not connected, do not connect network
        boolean netState = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] nets = connectivityManager.getAllNetworkInfo();

            if (nets != null) {
                for (int i = 0; i < nets.length; i++) {
                    if (nets[i].getState() == NetworkInfo.State.CONNECTED
                            || nets[i].getState() == NetworkInfo.State.CONNECTING) {
                        netState = true;
                        break;
                    }
                }
            }
        }

        // Http connect
        if (netState) {
            DefaultHttpClient httpClient = null;
            try {
                // create http client
                HttpParams httpParams = new BasicHttpParams();
                // Both the connection set-up and each socket read give up after 30 seconds.
                HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
                HttpConnectionParams.setSoTimeout(httpParams, 30000);
                HttpProtocolParams.setUserAgent(httpParams, "android");

                httpClient = new DefaultHttpClient(httpParams);
                // Retries up to 3 times on I/O errors, but not once the request has been fully
                // sent.
                httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, false));

                // Any method other than 0 or 1 sends nothing, leaves the response null and returns
                // null.
                switch (request.method) {
                    case 0: {
                        // A malformed URL makes resolveUrl return null; the resulting exception is
                        // caught below and the method returns null.
                        URI uri = DnsResolver.resolveUrl(request.buildUrl()).toURI();
                        httpRequest = new HttpGet(uri);
                        httpRequest.setHeader("Charset", "UTF-8");
                        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        response = httpClient.execute(httpRequest);
                        break;
                    }

                    case 1: {
                        URI uri = DnsResolver.resolveUrl(request.url).toURI();
                        httpRequest = new HttpPost(uri);
                        httpRequest.setHeader("Charset", "UTF-8");
                        httpRequest.setHeader("Content-Type", "application/x-www-form-urlencoded");
                        if (request != null) {
                            ((HttpPost) httpRequest).setEntity(request.getEntity());
                        }
                        response = httpClient.execute(httpRequest);
                        break;
                    }
                }

                // get http response
                if (response != null) {
                    StatusLine status = response.getStatusLine();

                    int statusCode = status.getStatusCode();
                    // Only 200 yields a body; other codes are logged and leave the result null.
                    if (statusCode == HttpStatus.SC_OK) {
                        strResult = EntityUtils.toString(response.getEntity());
                    } else {
                        Log.e("HttpRequest",
                                "Http Rsponse Code :" + String.valueOf(statusCode));
                    }
                }
            } catch (Exception e) {
                Log.e("HttpRequest", "exception", e);
            } finally {
                if (httpClient != null)
                    httpClient.getConnectionManager().shutdown();
                // Clears the caller's own map, since Request keeps it by reference, so the same
                // Request is sent again with no parameters.
                request.clearParams();
            }
        }
        return strResult;
    }
}
