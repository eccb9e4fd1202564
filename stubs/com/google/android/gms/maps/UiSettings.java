// Stand-in for Play services' UiSettings: keeps the map's UI switches; nothing is drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean mapToolbarEnabled = true;

    UiSettings() {
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
