package com.zalvilor.coordinaterecorder.objects;

import com.google.android.gms.maps.model.LatLng;

/** A picture laid over the map: anchored at a position, with its size in metres and its bearing */
public class MapOverlay extends MapMakerMarker {

	private float width;
	private float height;
	private float bearing;

	public MapOverlay(String id, LatLng anchor, float width, float height, String path, float bearing) {
		super(id, anchor, path);
		this.width = width;
		this.height = height;
		this.bearing = bearing;
	}
}
