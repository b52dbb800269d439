/*
 * Stand-in for the Facebook SDK's GraphResponse: only the HTTP status of the answer, through a
 * connection object that is never opened.
 */
package com.facebook;

import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class GraphResponse {

    private final HttpURLConnection connection;

    GraphResponse(final int status) {
        try {
            connection = new HttpURLConnection(new URL("https://graph.facebook.com/me")) {
                {
                    responseCode = status;
                }

                @Override
                public void connect() {
                }

                @Override
                public void disconnect() {
                }

                @Override
                public boolean usingProxy() {
                    return false;
                }
            };
        } catch (MalformedURLException e) {
            throw new FacebookException(e.toString());
        }
    }

    public HttpURLConnection getConnection() {
        return connection;
    }
}
