/*
 * Stand-in for the Google Maps add-on, which no registry serves. It keeps the centre, zoom,
 * satellite mode and overlays it is given and hands a tap to its overlays, topmost first, at the
 * point under the finger (a plain linear projection around the centre). It draws no map.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no map tiles, unlike the add-on's MapView.
 */
public class MapView extends ViewGroup {
	private final MapController controller = new MapController(this);
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private boolean satellite;
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public GeoPoint getMapCenter() {
		return center;
	}

	public void setSatellite(boolean on) {
		satellite = on;
	}

	public boolean isSatellite() {
		return satellite;
	}

	public View getZoomControls() {
		ZoomControls zoomControls = new ZoomControls(getContext());
		zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.zoomIn();
			}
		});
		zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				controller.zoomOut();
			}
		});
		return zoomControls;
	}

	/** Pixels per microdegree: the whole world is 256 pixels wide at zoom 0. */
	private double scale() {
		return 256.0 * Math.pow(2, zoom) / 360E6;
	}

	Point toPixels(GeoPoint p) {
		return new Point((int) Math.round(getWidth() / 2 + (p.getLongitudeE6() - center.getLongitudeE6()) * scale()),
				(int) Math.round(getHeight() / 2 - (p.getLatitudeE6() - center.getLatitudeE6()) * scale()));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only a lifted finger counts, as a tap; the add-on's MapView also pans the map on drags.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			GeoPoint p = new GeoPoint(center.getLatitudeE6() - (int) ((event.getY() - getHeight() / 2) / scale()),
					center.getLongitudeE6() + (int) ((event.getX() - getWidth() / 2) / scale()));
			for (int i = overlays.size() - 1; i >= 0; i--) {
				if (overlays.get(i).onTap(p, this)) {
					break;
				}
			}
		}
		return true;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
	}
}
