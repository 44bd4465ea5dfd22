/*
 * Holds only a name, which toString returns.
 */
package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' Api (Play services can't run in this host): names an API a
 * GoogleApiClient is built with.
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
