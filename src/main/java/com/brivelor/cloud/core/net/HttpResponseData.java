/*
 * Holds a response's status, headers, body and selected header values; unfilled fields stay null
 * or zero.
 */
package com.brivelor.cloud.core.net;

import org.apache.http.Header;

public class HttpResponseData {
    public String etag;

    public String contentLength;

    public String contentType;

    public String body;

    public int status;

    public Header[] headers;
}
