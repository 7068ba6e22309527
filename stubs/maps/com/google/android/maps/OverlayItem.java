/*
 * Stand-in for the Google Maps add-on, which no registry serves: one marked point of an
 * ItemizedOverlay.
 */
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private Drawable marker;

	/**
	 * The snippet is dropped here; the add-on keeps it for getSnippet().
	 */
	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}

	public void setMarker(Drawable marker) {
		this.marker = marker;
	}

	/** The item's own marker, or null when it uses the overlay's default one. */
	public Drawable getMarker(int stateBitset) {
		return marker;
	}
}
