/*
 * Plain holder for one HTTP response's status, joined body text, Content-Type and first ETag.
 */
package com.brivelor.cloud.analytics.upload;

public class HttpResult {

    public int status;

    public String body;

    public String contentType;
    
    public String etag;
}
