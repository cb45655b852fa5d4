// Stands in for Google Maps' MapFragment for the JVM run (no map renderer). The fragment's view is
// a plain light-coloured FrameLayout; getMapAsync posts onMapReady with one GoogleMap stand-in per
// fragment, which records what the app gives it (see GoogleMap).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {

    private GoogleMap map;

    public MapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout view = new FrameLayout(inflater.getContext());
        view.setBackgroundColor(0xFFE4ECE4);
        return view;
    }

    /** Posts callback.onMapReady(map) on the main looper. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap();
        }
        final GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(readyMap);
            }
        });
    }

    /** Stand-in only: the map handed to onMapReady, for a run to read; null before getMapAsync. */
    public GoogleMap getGoogleMap() {
        return map;
    }
}
