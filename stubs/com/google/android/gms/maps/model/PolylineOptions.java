// Stand-in for Google Maps, a renderer and Google service that cannot be had here (see README.md):
// it keeps the map's state as a device would have it and draws nothing.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class PolylineOptions {
    private final List<LatLng> mPoints = new ArrayList<>();
    private int mColor;

    public PolylineOptions add(LatLng... points) {
        Collections.addAll(mPoints, points);
        return this;
    }

    public PolylineOptions color(int color) {
        mColor = color;
        return this;
    }

    /** Lines are not drawn here, so their width is not kept. */
    public PolylineOptions width(float width) {
        return this;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public int getColor() {
        return mColor;
    }
}
