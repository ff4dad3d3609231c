// Stand-in for the Google Places SDK's autocomplete screen: the typed address is looked up with the platform's
// Geocoder, and the first match comes back as the result.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.util.List;

public class AutocompleteActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText query = new EditText(this);
        query.setHint("Search address");
        query.setSingleLine(true);
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setOnEditorActionListener((v, actionId, event) -> {
            search(query.getText().toString());
            return true;
        });
        setContentView(query);
    }

    void search(String text) {
        try {
            List<Address> found = new Geocoder(this).getFromLocationName(text, 1);
            if (found != null && !found.isEmpty()) {
                Address address = found.get(0);
                setResult(RESULT_OK, new Intent()
                        .putExtra(Autocomplete.ADDRESS, address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : text)
                        .putExtra(Autocomplete.LAT, address.getLatitude())
                        .putExtra(Autocomplete.LNG, address.getLongitude()));
                finish();
                return;
            }
        } catch (IOException ignored) {
        }
        Toast.makeText(this, "No place found", Toast.LENGTH_SHORT).show();
    }
}
