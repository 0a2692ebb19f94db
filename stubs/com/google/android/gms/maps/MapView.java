// Stand-in for com.google.android.gms.maps.MapView (play-services-maps, whose map never becomes
// ready without the Play services app): a plain view that shows its GoogleMap. The ground is one
// solid colour; each marker is an image view placed at its point (the view's tag is the Marker,
// a click on it is a marker tap); the my-location button is an image view tagged
// "GoogleMapMyLocationButton". Dragging pans the camera; a tap elsewhere is a map click.
// getMapAsync hands the map over on the main thread once onCreate has run.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private static final String MY_LOCATION_BUTTON_TAG = "GoogleMapMyLocationButton";

    private final GoogleMap map = new GoogleMap(this);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private final List<ImageView> markerViews = new ArrayList<>();
    private final ImageView myLocationButton;
    private boolean created;
    private boolean resumed;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xD8, 0xE8, 0xC8));
        float density = getResources().getDisplayMetrics().density;
        myLocationButton = new ImageView(context);
        myLocationButton.setTag(MY_LOCATION_BUTTON_TAG);
        myLocationButton.setImageDrawable(new ColorDrawable(Color.WHITE));
        myLocationButton.setVisibility(View.GONE);
        myLocationButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                map.myLocationButtonTapped();
            }
        });
        int size = Math.round(40 * density);
        LayoutParams params = new LayoutParams(size, size, Gravity.TOP | Gravity.END);
        params.setMargins(0, Math.round(12 * density), Math.round(12 * density), 0);
        addView(myLocationButton, params);
    }

    public void onCreate(Bundle savedInstanceState) {
        created = true;
        for (OnMapReadyCallback callback : waiting) {
            postMapReady(callback);
        }
        waiting.clear();
    }

    /** The map loads once it is resumed and laid out. */
    public void onResume() {
        resumed = true;
        map.setViewport(getWidth(), getHeight(), resumed);
    }

    public void onPause() {
        resumed = false;
    }

    /** A destroyed map hands itself to no later getMapAsync caller. */
    public void onDestroy() {
        created = false;
        waiting.clear();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (created) {
            postMapReady(callback);
        } else {
            waiting.add(callback);
        }
    }

    private void postMapReady(final OnMapReadyCallback callback) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** Called by the map whenever its markers, camera or buttons change. */
    void redraw() {
        for (ImageView markerView : markerViews) {
            removeView(markerView);
        }
        markerViews.clear();
        float density = getResources().getDisplayMetrics().density;
        for (final Marker marker : map.markers()) {
            ImageView markerView = new ImageView(getContext());
            markerView.setTag(marker);
            Bitmap bitmap = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
            LayoutParams params;
            if (bitmap != null) {
                markerView.setImageBitmap(bitmap);
                params = new LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            } else {
                // The default pin: a red block.
                markerView.setImageDrawable(new ColorDrawable(Color.RED));
                params = new LayoutParams(Math.round(20 * density), Math.round(32 * density));
            }
            markerView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    map.markerTapped(marker);
                }
            });
            markerViews.add(markerView);
            // Below the my-location button, which stays on top.
            addView(markerView, getChildCount() - 1, params);
        }
        myLocationButton.setVisibility(map.showsMyLocationButton() ? View.VISIBLE : View.GONE);
        requestLayout();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        map.setViewport(w, h, resumed);
    }

    /** Each marker's image stands above its point, centred on it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        Projection projection = map.getProjection();
        for (ImageView markerView : markerViews) {
            Point point = projection.toScreenLocation(((Marker) markerView.getTag()).getPosition());
            int w = markerView.getMeasuredWidth();
            int h = markerView.getMeasuredHeight();
            markerView.layout(point.x - w / 2, point.y - h, point.x - w / 2 + w, point.y);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (!dragging && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    dragging = true;
                    map.dragStarted();
                }
                if (dragging) {
                    map.dragBy(event.getX() - lastX, event.getY() - lastY);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    dragging = false;
                    map.dragEnded();
                } else {
                    map.mapTapped(Math.round(event.getX()), Math.round(event.getY()));
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    map.dragEnded();
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
