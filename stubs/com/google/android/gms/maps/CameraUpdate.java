// Stand-in for Google Maps, a renderer and Google service that cannot be had here (see README.md):
// it keeps the map's state as a device would have it and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    private final LatLng mTarget;
    private final float mZoom;
    private final float mZoomBy;

    /** A null target keeps the camera's; a NaN zoom changes it by zoomBy. */
    CameraUpdate(LatLng target, float zoom, float zoomBy) {
        mTarget = target;
        mZoom = zoom;
        mZoomBy = zoomBy;
    }

    void apply(GoogleMap map) {
        if (mTarget != null)
            map.cameraTarget = mTarget;
        float zoom = Float.isNaN(mZoom) ? map.cameraZoom + mZoomBy : mZoom;
        map.cameraZoom = Math.max(0, Math.min(map.maxZoom, zoom));
    }
}
