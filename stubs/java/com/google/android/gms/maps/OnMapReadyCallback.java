/*
 * Receives the ready map.
 */
package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps' OnMapReadyCallback (the Maps library isn't served).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
