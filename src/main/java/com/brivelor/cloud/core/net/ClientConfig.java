/*
 * Holds the single patch flag that HttpClientPool uses as its map key; equals and hashCode compare
 * only that flag, so two configs with the same value find the same pooled client.
 */
package com.brivelor.cloud.core.net;

public class ClientConfig {

    private boolean patch = false;

    public boolean isPatch() {
        return patch;
    }

    public ClientConfig() {
        this.patch = false;
    }

    public ClientConfig(boolean isPatch) {
        this.patch = isPatch;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof ClientConfig)) {
            return false;
        }

        ClientConfig that = (ClientConfig) obj;
        return patch == that.patch;
    }

    @Override
    public int hashCode() {
        return patch ? 0 : 1;
    }
}
