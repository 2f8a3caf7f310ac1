// Stand-in for Google Play services maps' SupportMapFragment (Play services can't run here): its
// view is a plain surface showing the recorded markers and shapes round the camera target, and the
// map is handed to getMapAsync callers once the view exists.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;
    private MapSurface surface;
    private final List<OnMapReadyCallback> pending = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        surface = new MapSurface(inflater.getContext());
        map = new GoogleMap(() -> {
            if (surface != null) surface.postInvalidate();
        });
        surface.map = map;
        return surface;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (OnMapReadyCallback callback : pending) {
            callback.onMapReady(map);
        }
        pending.clear();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        surface = null;
    }

    /** The callback runs on the main thread once the map exists (at once when it already does). */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map != null && surface != null) {
            surface.post(() -> callback.onMapReady(map));
        } else {
            pending.add(callback);
        }
    }
}
