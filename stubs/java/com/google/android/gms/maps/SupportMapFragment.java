// Stand-in for Google Play services maps' SupportMapFragment (Play services can't run here): its
// view is a plain surface showing the recorded markers and shapes round the camera target, and the
// map is handed to getMapAsync callers once the view exists.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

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

    /** Web Mercator pixels at the map's zoom, centred on the camera target. */
    private final class MapSurface extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapSurface(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(232, 232, 226));
        }

        private float[] toScreen(LatLng p, LatLng target, double scale) {
            double x = (p.longitude - target.longitude) / 360.0 * scale;
            double y = (mercatorY(target.latitude) - mercatorY(p.latitude)) * scale;
            return new float[] {(float) (getWidth() / 2.0 + x), (float) (getHeight() / 2.0 + y)};
        }

        private double mercatorY(double latitude) {
            double sin = Math.sin(Math.toRadians(latitude));
            return 0.5 * Math.log((1 + sin) / (1 - sin)) / (2 * Math.PI);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (map == null) return;
            LatLng target = map.getCameraPosition().target;
            double scale = 256 * Math.pow(2, map.getCameraPosition().zoom)
                    * getResources().getDisplayMetrics().density;
            for (Circle circle : map.getCircles()) {
                float[] c = toScreen(circle.getCenter(), target, scale);
                double metresPerPixel = 40075016.686 * Math.cos(Math.toRadians(circle.getCenter().latitude)) / scale;
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(Color.argb(80, 135, 206, 250));
                canvas.drawCircle(c[0], c[1], (float) (circle.getRadius() / metresPerPixel), paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4f);
            paint.setColor(Color.RED);
            for (Polyline line : map.getPolylines()) {
                float[] last = null;
                for (LatLng p : line.getPoints()) {
                    float[] s = toScreen(p, target, scale);
                    if (last != null) canvas.drawLine(last[0], last[1], s[0], s[1], paint);
                    last = s;
                }
            }
            paint.setStyle(Paint.Style.FILL);
            for (Marker marker : map.getMarkers()) {
                float[] s = toScreen(marker.getPosition(), target, scale);
                if (marker.getOptions().getIcon() != null && marker.getOptions().getIcon().getBitmap() != null) {
                    android.graphics.Bitmap icon = marker.getOptions().getIcon().getBitmap();
                    canvas.drawBitmap(icon, s[0] - icon.getWidth() * marker.getOptions().getAnchorU(),
                            s[1] - icon.getHeight() * marker.getOptions().getAnchorV(), null);
                } else {
                    paint.setColor(Color.RED);
                    canvas.drawCircle(s[0], s[1], 10f, paint);
                }
            }
        }
    }
}
