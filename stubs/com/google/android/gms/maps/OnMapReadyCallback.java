// Stand-in for Google Maps, a renderer and Google service that cannot be had here (see README.md):
// it keeps the map's state as a device would have it and draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
