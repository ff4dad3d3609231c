// Stand-in for the Google Maps SDK's SupportMapFragment. Its view is a plain surface that draws no tiles; like the
// real one it holds a view with id 1 beside the my-location button with id 2, which moves the camera to this
// device's last known position while my-location is on.
package com.google.android.gms.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        FrameLayout root = new FrameLayout(context);
        root.setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        LinearLayout controls = new LinearLayout(context);
        View zoom = new View(context);
        zoom.setId(1);
        ImageView myLocation = new ImageView(context);
        myLocation.setId(2);
        myLocation.setBackgroundColor(Color.WHITE);
        myLocation.setOnClickListener(v -> moveToMyLocation(context));
        controls.addView(zoom, new LinearLayout.LayoutParams(0, 0));
        controls.addView(myLocation, new LinearLayout.LayoutParams(96, 96));
        root.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return root;
    }

    @SuppressLint("MissingPermission")
    private void moveToMyLocation(Context context) {
        if (!map.isMyLocationEnabled()) return;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best = null;
        for (String provider : manager.getProviders(true)) {
            Location known = manager.getLastKnownLocation(provider);
            if (known != null && (best == null || known.getTime() > best.getTime())) best = known;
        }
        if (best != null) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(best.getLatitude(), best.getLongitude()),
                    map.getCameraPosition().zoom));
        }
    }
}
