package com.zalvilor.coordinaterecorder.objects;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

/** A panorama taken at a position, linked to the panoramas next to it */
public class PanoramaMarker extends MapMakerMarker {

	public enum Type {INNER, ENTRANCE}

	private int angle;
	private Type type;
	// angle offset: the angle of the picture's centre, in degrees from -180 to 180
	private double panoCenter;
	private List<PanoramaMarker> neighbors;
	private int cameraAlt;
	private double pitch;

	public PanoramaMarker(String id, LatLng position, int angle, String path, Type type, double panoCenter,
			List<PanoramaMarker> neighbors, int cameraAlt, double pitch) {
		super(id, position, path);
		this.angle = angle;
		this.type = type;
		this.panoCenter = panoCenter;
		this.neighbors = neighbors;
		this.cameraAlt = cameraAlt;
		this.pitch = pitch;
	}

	/** A neighbour: only its id and position */
	public PanoramaMarker(String id, LatLng position) {
		super(id, position, null);
	}

	public double getPanoCenter() {
		return panoCenter;
	}

	public void setPanoCenter(double panoCenter) {
		this.panoCenter = panoCenter;
	}

	public List<PanoramaMarker> getNeighbors() {
		return neighbors;
	}

	public void setNeighbors(List<PanoramaMarker> neighbors) {
		this.neighbors = neighbors;
	}
}
