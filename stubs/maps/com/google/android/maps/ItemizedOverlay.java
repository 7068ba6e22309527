/*
 * Stand-in for the Google Maps add-on, which no registry serves: an overlay of marked items. A tap
 * on the map goes to onTap(index) of the item whose marker lies under it. Nothing is drawn.
 */
package com.google.android.maps;

import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws no markers, unlike the add-on's ItemizedOverlay, whose draw() paints each item's marker.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	private final Drawable defaultMarker;
	private final List<Item> items = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		this.defaultMarker = defaultMarker;
	}

	/** Bounds the marker so that the middle of its bottom edge lies on the item's point. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int width = marker.getIntrinsicWidth();
		marker.setBounds(-width / 2, -marker.getIntrinsicHeight(), width - width / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Takes the items again from size() and createItem(). */
	protected final void populate() {
		items.clear();
		for (int i = 0; i < size(); i++) {
			items.add(createItem(i));
		}
	}

	public final Item getItem(int position) {
		return items.get(position);
	}

	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Point tap = mapView.toPixels(p);
		for (int i = items.size() - 1; i >= 0; i--) {
			Point at = mapView.toPixels(items.get(i).getPoint());
			Drawable marker = items.get(i).getMarker(0);
			if (marker == null) {
				marker = defaultMarker;
			}
			if (marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
