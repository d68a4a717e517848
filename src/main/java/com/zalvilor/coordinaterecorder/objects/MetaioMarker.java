package com.zalvilor.coordinaterecorder.objects;

import com.google.android.gms.maps.model.LatLng;

/** An ID marker: a printed marker that a camera recognises by its metaio id */
public class MetaioMarker extends MapMakerMarker {

	private int angle;
	private int altitude;
	private int width;
	private int metaioid;

	public MetaioMarker(String id, LatLng position, int angle, String path, int altitude, int width, int metaioid) {
		super(id, position, path);
		this.angle = angle;
		this.altitude = altitude;
		this.width = width;
		this.metaioid = metaioid;
	}
}
