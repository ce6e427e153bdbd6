// Stand-in for Google Play services' Marker (see README, "Stand-ins"): kept in its map's list
// until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    /**
     * There is no setPosition, so a marker stays where it was added, while the library's markers
     * can move.
     */
    private final LatLng position;
    private final List<Marker> map;
    private float anchorU = 0.5f, anchorV = 1f;

    public Marker(MarkerOptions options, List<Marker> map) {
        this.position = options.position;
        this.map = map;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setAnchor(float anchorU, float anchorV) {
        this.anchorU = anchorU;
        this.anchorV = anchorV;
    }

    public void remove() {
        map.remove(this);
    }
}
