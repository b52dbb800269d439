/*
 * Caches one HttpClient per distinct ClientConfig in a static map and builds it on the first
 * request for that config. getClient is synchronized on the pool, so concurrent callers asking for
 * one config get the same client.
 */
package com.brivelor.cloud.core.net;

import com.brivelor.cloud.http.InterceptingHttpClient;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.apache.OkApacheClient;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;

public class HttpClientPool {

    private static HashMap<ClientConfig, HttpClient> clients = new HashMap<ClientConfig, HttpClient>();

    public synchronized HttpClient getClient(ClientConfig config) {
        HttpClient client = clients.get(config);
        if (client != null) {
            return client;
        }

        OkHttpClient builder = new OkHttpClient();
        // Connection-failure retries follow the patch flag, so the false config used for plain
        // POST requests does not retry. Every client gets 30-second connect, read and write
        // timeouts and is wrapped in InterceptingHttpClient.
        builder.setRetryOnConnectionFailure(config.isPatch());
        OkApacheClient defaultClient = new OkApacheClient(builder);
        builder.setConnectTimeout(30L, TimeUnit.SECONDS);
        builder.setReadTimeout(30L, TimeUnit.SECONDS);
        builder.setWriteTimeout(30L, TimeUnit.SECONDS);
        client = new InterceptingHttpClient(defaultClient);
        clients.put(config, client);
        return client;
    }

}
