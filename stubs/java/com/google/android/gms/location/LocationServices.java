/*
 * API is only a name used for logging.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices (Play services can't run in this host):
 * the API name a GoogleApiClient is built with.
 */
public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
}
