package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult (Play services can't run in this host):
 * the outcome a GoogleApiClient.OnConnectionFailedListener receives.
 */
public class ConnectionResult {
}
