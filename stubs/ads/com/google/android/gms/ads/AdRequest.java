/*
 * Stand-in for the ad service's AdRequest: a request that carries nothing, since no ad server
 * is reached.
 */
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
