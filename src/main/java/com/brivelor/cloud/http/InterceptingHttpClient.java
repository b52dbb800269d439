/*
 * Implements the Apache HttpClient interface on top of an OkApacheClient, passing every call
 * through to it. The four execute overloads that return an HttpResponse also pass the response
 * through each interceptor in list order before returning it. The overloads taking a
 * ResponseHandler go straight to the wrapped client, so interceptors never see those responses.
 */
package com.brivelor.cloud.http;

import com.squareup.okhttp.apache.OkApacheClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

public final class InterceptingHttpClient implements HttpClient {

	/**
	 * Applied in list order; an empty list leaves responses untouched.
	 */
	private List<HttpResponseInterceptor> interceptors = new ArrayList<>();
	private final OkApacheClient client;

	public InterceptingHttpClient(OkApacheClient httpClient) {
		this.client = httpClient;
	}

	
	public HttpParams getParams() {
		return client.getParams();
	}

	
	public ClientConnectionManager getConnectionManager() {
		return client.getConnectionManager();
	}

	
	public HttpResponse execute(HttpUriRequest request) throws IOException {
		final HttpResponse response = client.execute(request);
		applyInterceptors(response);
		return response;
	}

	
	public HttpResponse execute(HttpUriRequest request, HttpContext context)
			throws IOException {
		final HttpResponse response = client.execute(request, context);
		applyInterceptors(response);
		return response;
	}

	
	public HttpResponse execute(HttpHost target, HttpRequest request)
			throws IOException {
		final HttpResponse response = client.execute(target, request);
		applyInterceptors(response);
		return response;
	}

	
	public HttpResponse execute(HttpHost target, HttpRequest request,
			HttpContext context) throws IOException {
		final HttpResponse response = client.execute(target, request, context);
		applyInterceptors(response);
		return response;
	}

	
	/**
	 * Delegated directly, so applyInterceptors does not run for this or the other handler-based
	 * overloads.
	 */
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {
		return client.execute(request, responseHandler);
	}

	
	public <T> T execute(HttpUriRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException {
		return client.execute(request, responseHandler, context);
	}

	
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler) throws IOException {
		return client.execute(target, request, responseHandler);
	}

	
	public <T> T execute(HttpHost target, HttpRequest request,
			ResponseHandler<? extends T> responseHandler, HttpContext context)
			throws IOException {
		return client.execute(target, request, responseHandler, context);
	}

	/**
	 * Each interceptor gets a null HttpContext, so it must not depend on one. An HttpException is
	 * wrapped in IOException because the execute methods declare only IOException. A failure stops
	 * the remaining interceptors, and the response is not returned.
	 */
	private void applyInterceptors(HttpResponse response) throws IOException {
		for (HttpResponseInterceptor i : interceptors) {
			try {
				i.process(response, null);
			} catch (HttpException e) {
				throw new IOException(e);
			}
		}
	}

	
}
