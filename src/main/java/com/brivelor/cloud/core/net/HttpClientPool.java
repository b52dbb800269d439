package com.brivelor.cloud.core.net;

import com.brivelor.cloud.http.InterceptingHttpClient;
import com.squareup.a.t;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.HttpClient;

public class HttpClientPool {

    /**
     * One client is created per distinct config and then reused. ClientConfig equality decides the
     * key.
     */
    private static HashMap<ClientConfig, HttpClient> clients = new HashMap<ClientConfig, HttpClient>();

    /**
     * At most two entries ever exist, because ClientConfig differs only by its patch flag.
     */
    public synchronized HttpClient getClient(ClientConfig config) {
        HttpClient client = clients.get(config);
        if (client != null) {
            return client;
        }

        t builder = new t();
        builder.bO(config.isPatch());
        com.squareup.a.a.b_2 defaultClient = new com.squareup.a.a.b_2(builder);
        builder.b(30L, TimeUnit.SECONDS);
        builder.c(30L, TimeUnit.SECONDS);
        builder.d(30L, TimeUnit.SECONDS);
        client = new InterceptingHttpClient(defaultClient);
        clients.put(config, client);
        return client;
    }

}
