// Stand-in for the Google Maps SDK's UiSettings: the gesture and toolbar switches of a map.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean rotate = true, zoom = true, tilt = true, scroll = true, toolbar = true;

    public boolean isRotateGesturesEnabled() { return rotate; }
    public void setRotateGesturesEnabled(boolean enabled) { rotate = enabled; }
    public boolean isZoomGesturesEnabled() { return zoom; }
    public void setZoomGesturesEnabled(boolean enabled) { zoom = enabled; }
    public boolean isTiltGesturesEnabled() { return tilt; }
    public void setTiltGesturesEnabled(boolean enabled) { tilt = enabled; }
    public boolean isScrollGesturesEnabled() { return scroll; }
    public void setScrollGesturesEnabled(boolean enabled) { scroll = enabled; }
    public boolean isMapToolbarEnabled() { return toolbar; }
    public void setMapToolbarEnabled(boolean enabled) { toolbar = enabled; }
}
