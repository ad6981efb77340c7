// Plain stand-in for Google Maps, which needs Google Play services and Google's renderer (not here).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
