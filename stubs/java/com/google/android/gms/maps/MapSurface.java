// Part of the Google Play services maps stand-in (Play services can't run here): the plain surface that
// SupportMapFragment and MapView show, drawing the map's recorded shapes and markers round its camera target.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

/** Web Mercator pixels at the map's zoom, centred on the camera target. */
final class MapSurface extends View {
    GoogleMap map;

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
            // Each circle gets the same pale translucent blue fill and no outline, whatever fill
            // and stroke its options ask for, unlike the real map.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(80, 135, 206, 250));
            canvas.drawCircle(c[0], c[1], (float) (circle.getRadius() / metresPerPixel), paint);
        }
        // Every line is drawn red and four pixels wide whatever its options set, and tile overlays
        // are not drawn at all, though the real map shows both as asked.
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
