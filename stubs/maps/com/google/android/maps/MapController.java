/*
 * Stand-in for the Google Maps add-on, which no registry serves: moves its MapView's centre and
 * zoom.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.center = point;
	}

	public int setZoom(int zoomLevel) {
		mapView.zoom = zoomLevel;
		return zoomLevel;
	}

	/**
	 * Unbounded here; the add-on returns false at maximum zoom.
	 */
	public boolean zoomIn() {
		mapView.zoom++;
		return true;
	}

	public boolean zoomOut() {
		mapView.zoom--;
		return true;
	}
}
