// Stand-in for the Google Maps SDK's TileOverlay: a layer of tiles the map holds until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final TileProvider provider;
    private final List<TileOverlay> owner;

    public TileOverlay(TileOverlayOptions options, List<TileOverlay> owner) {
        this.provider = options.provider;
        this.owner = owner;
    }

    public TileProvider getTileProvider() {
        return provider;
    }

    public void remove() {
        owner.remove(this);
    }
}
