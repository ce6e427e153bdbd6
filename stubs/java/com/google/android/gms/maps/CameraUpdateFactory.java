// Stand-in for Google Play services' CameraUpdateFactory (see README, "Stand-ins").
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(current -> new CameraPosition(latLng, current.zoom));
    }

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    /** The stand-in has no view size, so the camera centres on the bounds and keeps its zoom. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Padding is ignored as well, while the library keeps that many pixels between the bounds
        // and the view's edges.
        return newLatLng(bounds.getCenter());
    }
}
