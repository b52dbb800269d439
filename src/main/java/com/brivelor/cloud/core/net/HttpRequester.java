/*
 * Declares the two request operations that DefaultHttpRequester implements: executing a request
 * into an HttpResponseData, and downloading a response body into a file with progress reports.
 * Both report HTTP and I/O failures through the listed exception types.
 */
package com.brivelor.cloud.core.net;

import com.brivelor.cloud.core.exception.app.ApiException;
import com.brivelor.cloud.core.exception.app.AuthenticationException;
import com.brivelor.cloud.core.exception.app.ConflictException;
import com.brivelor.cloud.core.exception.app.ForbiddenException;
import com.brivelor.cloud.core.exception.app.InvalidRequestException;
import com.brivelor.cloud.core.exception.app.ServerErrorException;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;

public interface HttpRequester {

    public HttpResponseData download(HttpUriRequest request, File target, ProgressListener listener)
            throws IOException, InvalidRequestException, ServerErrorException,
            ApiException, AuthenticationException, ConflictException, ForbiddenException;

    /**
     * In DefaultHttpRequester, a status below 300 returns data, and any other status throws
     * instead.
     */
    public HttpResponseData execute2(HttpUriRequest request)
            throws IOException, InvalidRequestException, ServerErrorException,
            ApiException, AuthenticationException, ConflictException, ForbiddenException;

}
