// Stand-in for Google Maps, a renderer and Google service that cannot be had here (see README.md):
// it keeps the map's state as a device would have it and draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The image's path in the app's assets. */
    public final String asset;

    BitmapDescriptor(String asset) {
        this.asset = asset;
    }
}
