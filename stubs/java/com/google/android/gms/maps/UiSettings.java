// Stand-in for Google Play services' map UiSettings (see README, "Stand-ins").
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Starts false here, while the library enables the my-location button by default.
     */
    private boolean myLocationButtonEnabled;

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
