// Stand-in for Google Maps, a renderer and Google service that cannot be had here (see README.md):
// it keeps the map's state as a device would have it and draws nothing.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mMap;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private Object mTag;

    public Marker(GoogleMap map, MarkerOptions options) {
        mMap = map;
        mPosition = options.getPosition();
        mIcon = options.getIcon();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    /** Shows the adapter's window, or else its contents, as this marker's info window. */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = mMap.infoWindowAdapter;
        View window = adapter == null ? null : adapter.getInfoWindow(this);
        if (window == null && adapter != null)
            window = adapter.getInfoContents(this);
        mMap.infoWindowMarker = this;
        mMap.infoWindow = window;
    }
}
