// Stand-in for the Google Maps SDK's CameraUpdateFactory. A bounds update centres on the bounds and picks the
// largest whole zoom at which their span fits in a 256-pixel tile less the padding on each side.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        double span = Math.max(bounds.northeast.longitude - bounds.southwest.longitude,
                bounds.northeast.latitude - bounds.southwest.latitude);
        double pixels = Math.max(1, 256 - 2 * padding / 4.0);
        float zoom = span <= 0 ? 21f : (float) Math.max(0, Math.min(21, Math.floor(Math.log(360.0 / span * pixels / 256) / Math.log(2))));
        return new CameraUpdate(new CameraPosition(bounds.getCenter(), zoom));
    }
}
