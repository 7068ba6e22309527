/*
 * Stand-in for the Google Maps add-on, which no registry serves: a layer on a MapView that is told
 * of taps. Nothing is drawn.
 */
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
