/*
 * Sends one Apache HttpClient request through a pooled client and turns the response into an
 * HttpResult holding the status, body text, first ETag and Content-Type. The body is read line by
 * line and joined without line breaks, and a 204 leaves it empty. Only the reader is closed in the
 * finally block. IOExceptions from sending or reading reach the caller.
 */
package com.brivelor.cloud.analytics.upload;

import com.brivelor.cloud.core.net.ClientConfig;
import com.brivelor.cloud.core.net.HttpClientPool;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;

public class ApiClient {

	private static HttpClientPool clientFactory = new HttpClientPool();

	public static HttpResult execute(HttpUriRequest req) throws IOException {
		HttpClient httpClient;
		HttpResult httpResult = new HttpResult();
		BufferedReader in = null;
		try {
			ClientConfig clientConfig = new ClientConfig(true);
			httpClient = clientFactory.getClient(clientConfig);

			Logger.logDebug(
					"KiiAnalyticsEngine",
					req.getMethod() + " " + req.getURI());
			Header[] headers = req.getAllHeaders();
			for (int i = 0; i < req.getAllHeaders().length; i++) {
				Logger.logDebug(
					"KiiAnalyticsEngine", "request:" + headers[i]);
			}
			HttpResponse response = httpClient.execute(req);
			int status = response.getStatusLine().getStatusCode();
			Logger.logInfo(
					"KiiAnalyticsEngine", "Http status code:" + status);

			StringBuilder sb = new StringBuilder();
			// A 204 No Content response has no body to read, so body stays the empty string, not
			// null.
			if (status != 204) {
				in = new BufferedReader(new InputStreamReader(response
						.getEntity().getContent()));

				// readLine drops line terminators, so a response body split over three lines as {,
				// "a":1, } comes back as {"a":1}.
				String line = in.readLine();
				while (line != null) {
					sb.append(line);
					line = in.readLine();
				}
				Logger.logDebug(
						"KiiAnalyticsEngine", "Client.apiRequest(): Response: " + sb.toString());
			}
			httpResult.status = response.getStatusLine().getStatusCode();
			httpResult.body = sb.toString();
			Header[] eTags = response.getHeaders("ETag");
			// Only the first ETag header is kept; when there is none, etag stays null.
			if (eTags != null && eTags.length > 0) {
				httpResult.etag = eTags[0].getValue();
			}
			Header ct = response.getFirstHeader("Content-Type");
			if (ct != null) {
				httpResult.contentType = ct.getValue();
			}
		} finally {
			if (in != null) {
				in.close();
			}
		}
		return httpResult;
	}
}
