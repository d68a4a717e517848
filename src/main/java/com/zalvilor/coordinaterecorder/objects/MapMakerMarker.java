package com.zalvilor.coordinaterecorder.objects;

import com.google.android.gms.maps.model.LatLng;

/**
 * Base of every item kept on the map server: its id, position, picture on the phone and who
 * owns it. Gson writes it for the upload and for the lists kept on the phone.
 */
public abstract class MapMakerMarker {

	private String id;
	private LatLng position;
	private String path;
	private boolean editable;
	private String owner;
	private String ownerEmail;
	private String userToken;
	// true when the picture at path is new and has to be sent with the next upload
	private boolean changedPicture;

	public MapMakerMarker(String id, LatLng position, String path) {
		this.id = id;
		this.position = position;
		this.path = path;
	}

	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getPicPath() {
		return path;
	}

	public void setPicPath(String path) {
		this.path = path;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setOwnerEmail(String ownerEmail) {
		this.ownerEmail = ownerEmail;
	}

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public boolean isChangedPicture() {
		return changedPicture;
	}

	public void setChangedPicture(boolean changedPicture) {
		this.changedPicture = changedPicture;
	}
}
