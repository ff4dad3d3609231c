// Stand-in for the Google Places SDK's Autocomplete: its intent opens AutocompleteActivity, which looks the typed
// address up with the platform's Geocoder and hands the place back in the result.
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.List;

public final class Autocomplete {
    static final String ADDRESS = "address", LAT = "lat", LNG = "lng";

    public static Place getPlaceFromIntent(Intent data) {
        LatLng latLng = data.hasExtra(LAT) ? new LatLng(data.getDoubleExtra(LAT, 0), data.getDoubleExtra(LNG, 0)) : null;
        return new Place(data.getStringExtra(ADDRESS), latLng);
    }

    public static class IntentBuilder {
        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public Intent build(Context context) {
            return new Intent(context, AutocompleteActivity.class);
        }
    }
}
