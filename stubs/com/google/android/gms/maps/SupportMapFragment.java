/*
 * Stand-in for play-services-maps' com.google.android.gms.maps.SupportMapFragment (maps 16.1.0,
 * the last support-library build, is not served; 17.0.0 is an AndroidX fragment). Written from
 * its callers in map/: an android.support.v4.app.Fragment whose view is a plain drawing of its
 * GoogleMap stand-in (the camera target and zoom as text, visible markers as red dots with their
 * title and snippet once the info window is shown) in a Web Mercator projection around the camera
 * target (bearing and tilt are not drawn). A tap on the view is a marker click when a visible
 * marker is within 24 dp, otherwise a map click at the point under the finger.
 * getMapAsync delivers the one GoogleMap of the fragment on the main thread, posted.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

public class SupportMapFragment extends Fragment {
    private GoogleMap mMap;

    private GoogleMap getMap() {
        if (mMap == null) {
            mMap = new GoogleMap();
        }
        return mMap;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        MapSurface surface = new MapSurface(inflater.getContext(), getMap());
        getMap().setView(surface);
        return surface;
    }

    @Override
    public void onDestroyView() {
        getMap().setView(null);
        super.onDestroyView();
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(getMap());
            }
        });
    }

    private static class MapSurface extends View {
        private final GoogleMap mMap;
        private final float mDensity;
        private final int mTouchSlop;
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private float mDownX;
        private float mDownY;

        MapSurface(Context context, GoogleMap map) {
            super(context);
            mMap = map;
            mDensity = context.getResources().getDisplayMetrics().density;
            mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
            mPaint.setTextSize(14 * mDensity);
            setContentDescription("Map");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(0xffe3ecd9);
            CameraPosition camera = mMap.getCameraPosition();
            float line = 18 * mDensity;
            mPaint.setColor(Color.DKGRAY);
            canvas.drawText("Map (stand-in): tap to pick a place", line / 2, line, mPaint);
            canvas.drawText(String.format(Locale.US, "%.6f, %.6f  zoom %.1f",
                    camera.target.latitude, camera.target.longitude, camera.zoom),
                    line / 2, 2 * line, mPaint);
            for (Marker marker : mMap.getMarkers()) {
                if (!marker.isVisible()) continue;
                PointF p = toScreen(marker.getPosition());
                mPaint.setColor(Color.RED);
                canvas.drawCircle(p.x, p.y, 8 * mDensity, mPaint);
                if (marker.isInfoWindowShown()) {
                    mPaint.setColor(Color.BLACK);
                    float x = p.x + 12 * mDensity;
                    if (marker.getTitle() != null) canvas.drawText(marker.getTitle(), x, p.y, mPaint);
                    if (marker.getSnippet() != null) canvas.drawText(marker.getSnippet(), x, p.y + line, mPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    return true;
                case MotionEvent.ACTION_UP:
                    if (Math.abs(event.getX() - mDownX) < mTouchSlop
                            && Math.abs(event.getY() - mDownY) < mTouchSlop) {
                        performClick();
                        tap(event.getX(), event.getY());
                    }
                    return true;
                default:
                    return true;
            }
        }

        @Override
        public boolean performClick() {
            return super.performClick();
        }

        private void tap(float x, float y) {
            float radius = 24 * mDensity;
            for (Marker marker : mMap.getMarkers()) {
                if (!marker.isVisible()) continue;
                PointF p = toScreen(marker.getPosition());
                if (Math.hypot(p.x - x, p.y - y) <= radius) {
                    mMap.performMarkerClick(marker);
                    return;
                }
            }
            mMap.performMapClick(fromScreen(x, y));
        }

        /** Width of the whole world in pixels at the camera zoom (256 dp at zoom 0). */
        private double worldSize() {
            return 256 * mDensity * Math.pow(2, mMap.getCameraPosition().zoom);
        }

        private static double mercatorX(double longitude) {
            return (longitude + 180) / 360;
        }

        private static double mercatorY(double latitude) {
            // Kept off the poles, where the projection is infinite.
            double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
            return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
        }

        private PointF toScreen(LatLng point) {
            LatLng target = mMap.getCameraPosition().target;
            double world = worldSize();
            return new PointF(
                    (float) ((mercatorX(point.longitude) - mercatorX(target.longitude)) * world + getWidth() / 2.0),
                    (float) ((mercatorY(point.latitude) - mercatorY(target.latitude)) * world + getHeight() / 2.0));
        }

        private LatLng fromScreen(float x, float y) {
            LatLng target = mMap.getCameraPosition().target;
            double world = worldSize();
            double mx = mercatorX(target.longitude) + (x - getWidth() / 2.0) / world;
            double my = mercatorY(target.latitude) + (y - getHeight() / 2.0) / world;
            double longitude = ((mx * 360 - 180) % 360 + 540) % 360 - 180;
            double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * my))));
            return new LatLng(latitude, longitude);
        }
    }
}
