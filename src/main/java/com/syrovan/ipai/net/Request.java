/*
 * Describes an HTTP call for HttpHelper: a method code (0 for GET, 1 for POST), a base URL, a
 * query parameter map and an optional multipart body. buildUrl appends the parameters to the URL,
 * and clearParams empties the map it holds by reference.
 */
package com.syrovan.ipai.net;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.entity.mime.MultipartEntity;

public final class Request {
    private boolean enabled = true;

    /**
     * Request method, Get or Post
     */
    public int method;

    /**
     * Url for request
     */
    public String url;

    private Map<String, String> params;

    /**
     * Http entity
     */
    private MultipartEntity entity;

    public Request() {
    }

    /**
     * Always builds a GET with no body; the map is stored as given, not copied.
     */
    public Request(String url, Map<String, String> params) {
        this.method = 0;
        this.url = url;
        this.params = params;
        this.entity = null;
    }

    /**
     * Build url with parameters
     */
    public final String buildUrl() {
        StringBuffer httpUrl = new StringBuffer();
        httpUrl.append(url);
        if (enabled) {
            if (params != null && params.size() > 0) {
                Iterator<Map.Entry<String, String>> iter = params.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, String> entry = iter.next();
                    // A separator is added only when the text doesn't already end in ? or &. For
                    // example, url "x?" with a=1 and b=2 gives "x?a=1&b=2", in the map's iteration
                    // order.
                    if (httpUrl.toString().endsWith("?")
                            || httpUrl.toString().endsWith("&")) {
                        httpUrl.append(entry.getKey() + "=" + entry.getValue());
                    } else {
                        httpUrl.append("&" + entry.getKey() + "="
                                + entry.getValue());
                    }
                }
            }
        }
        return httpUrl.toString();
    }

    public final MultipartEntity getEntity() {
        return entity;
    }

    public final void clearParams() {
        if (params != null) {
            params.clear();
        }
    }
}
