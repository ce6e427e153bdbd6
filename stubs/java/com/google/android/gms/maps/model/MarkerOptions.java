// Stand-in for Google Play services' MarkerOptions (see README, "Stand-ins").
package com.google.android.gms.maps.model;

/**
 * Keeps only position, icon, flat, unlike the library.
 */
public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
