/*
 * Moves markers, map overlays and their images between the app and the server on a background
 * thread. Each instance runs one Utils.Task given to execute: doInBackground stores it in mTask,
 * performs one download or upload and keeps the result in a field, then onPostExecute on the UI
 * thread hands that result to the listener method matching mTask. The constructor used supplies
 * the input: the list constructor for uploads, the single-marker constructor for DOWNLOAD_IMAGE.
 * Each run is bracketed by threadStart and threadStop on the application, and a BaseActivity
 * listener's progress indicator is hidden only once isDownloading reports false. Download URLs
 * carry credentials, location and a limit, while upload URLs carry only credentials.
 */
package com.zalvilor.coordinaterecorder.server;

import android.annotation.SuppressLint;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.zalvilor.coordinaterecorder.Consts;
import com.zalvilor.coordinaterecorder.MapMakerApplication;
import com.zalvilor.coordinaterecorder.activities.BaseActivity;
import com.zalvilor.coordinaterecorder.objects.MapMakerMarker;
import com.zalvilor.coordinaterecorder.objects.MapOverlay;
import com.zalvilor.coordinaterecorder.objects.MetaioMarker;
import com.zalvilor.coordinaterecorder.objects.PanoramaMarker;
import com.zalvilor.coordinaterecorder.utils.Log;
import com.zalvilor.coordinaterecorder.utils.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 *         Helper class, used to perform communication with the server. Allows
 *         for easy upload and download of geo data and pictures.
 *         *Note*: This subclasses {@link AsyncTask} such that it performs all
 *         of its HTTP nastiness on the background thread.
 * 
 */
@SuppressLint("DefaultLocale")
public class DownloadManager<T extends MapMakerMarker> extends AsyncTask<Utils.Task, Void, Void> {
	private static final String TAG = "DownloadManager";

	public interface NetworkTransferListener {
		public void onPanoramaMarkersDownloaded(List<PanoramaMarker> markers);

		public void onMetaioMarkersDownloaded(List<MetaioMarker> markers);

		public void onOverlaysDownloaded(List<MapOverlay> overlays);

		public void onImageDowloaded(MapMakerMarker mmm, String imgPath);

		public void onMarkersUploaded();
	}

	/**
	 * Set in doInBackground and read later by uploadData and onPostExecute, so both rely on
	 * doInBackground having run first.
	 */
	private Utils.Task mTask;
	/**
	 * Receives every result; when it is also a BaseActivity its progress indicator is switched as
	 * well.
	 */
	private NetworkTransferListener mCtx;
	/**
	 * Set only by the list constructor, and uploadData iterates it, so upload tasks must be built
	 * with that constructor.
	 */
	private List<T> mUploading;
	/**
	 * Used by DOWNLOAD_IMAGE and passed back unchanged in onImageDowloaded so the listener knows
	 * which marker the image belongs to.
	 */
	private MapMakerMarker mMmm;

	/**
	 * Result fields are written on the worker thread and read in onPostExecute; AsyncTask runs
	 * those two steps in that order.
	 */
	private String imgPath;
	private List<MetaioMarker> mMarkers;
	private List<PanoramaMarker> mPanos;
	private List<MapOverlay> mOverlays;

	public DownloadManager(NetworkTransferListener ctx) {
		mCtx = ctx;
	}

	public DownloadManager(NetworkTransferListener ctx, List<T> objs) {
		this(ctx);
		mUploading = objs;
	}

	public DownloadManager(NetworkTransferListener ctx, MapMakerMarker mmm) {
		this(ctx);
		mMmm = mmm;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// A task already cancelled skips threadStart and the indicator; AsyncTask then calls
		// onCancelled instead of onPostExecute, so threadStop is not reached either and the two
		// calls stay paired.
		if (!isCancelled()) {
			MapMakerApplication.getInstance().threadStart();
			if (mCtx instanceof BaseActivity)
				((BaseActivity) mCtx).setProgressBarIndeterminateVisibility(true);
		} else
			this.cancel(true);
	}

	@Override
	protected Void doInBackground(Utils.Task... params) {
		// Only the first argument is used: further tasks are ignored, and calling execute with no
		// argument would throw ArrayIndexOutOfBoundsException here.
		mTask = params[0];

		// decide on the type of task
		switch (mTask) {
		case DOWNLOAD_MARKERS:
			mMarkers = downloadMetaioMarkers();
			break;
		case DOWNLOAD_PANOS:
			mPanos = downloadPanoramaMarkers();
			break;
		case DOWNLOAD_OVERLAYS:
			mOverlays = downloadOverlays();
			break;
		case DOWNLOAD_IMAGE:
			imgPath = downloadImg();
			break;
		case UPLOAD_MARKERS:
			// The argument is only the URL service path; what gets serialized is decided by mTask
			// inside uploadData.
			uploadData("markers");
			break;
		case UPLOAD_PANOS:
			uploadData("panoramas");
			break;
		case UPLOAD_OVERLAYS:
			uploadData("mapoverlays");
			break;
		default:
			Log.e(TAG, "unknown task");
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// threadStop comes first so that isDownloading below already counts this run as finished.
		MapMakerApplication.getInstance().threadStop();
		super.onPostExecute(result);
		// Download results reach the listener as null when the request or the parsing failed, so
		// listeners must handle null lists and a null image path.
		if (!isCancelled()) {

			// hide progress dialog when thread is completed
			if (mCtx instanceof BaseActivity && !MapMakerApplication.getInstance().isDownloading())
				((BaseActivity) mCtx).setProgressBarIndeterminateVisibility(false);

			// notify relevant activities that data has been downloaded
			switch (mTask) {
			case DOWNLOAD_MARKERS:
				mCtx.onMetaioMarkersDownloaded(mMarkers);
				break;
			case DOWNLOAD_PANOS:
				mCtx.onPanoramaMarkersDownloaded(mPanos);
				break;
			case DOWNLOAD_OVERLAYS:
				mCtx.onOverlaysDownloaded(mOverlays);
				break;
			case DOWNLOAD_IMAGE:
				mCtx.onImageDowloaded(mMmm, imgPath);
				break;
			case UPLOAD_MARKERS:
			case UPLOAD_PANOS:
			case UPLOAD_OVERLAYS:
				mCtx.onMarkersUploaded();
				break;
			default:
				Log.e(TAG, "unknown task");
			}
		}
	}

	// download any image to disk
	private String downloadImg() {
		// Picks the local folder and the remote URL from the marker's subclass; only the file name
		// after the last '/' of getPicPath goes into the URL, e.g. a pic path ending in
		// "markerpics/a.jpg" requests "a.jpg". For any other subclass, path and url stay null.
		String path = null;
		String url = null;

		// check which type of marker we are downloading non-existent images for
		// now
		if (mMmm instanceof PanoramaMarker) {
			path = "panoramas";
			url = "http://mapserver.example/panoimage/" + mMmm.getPicPath().substring(mMmm.getPicPath().lastIndexOf('/') + 1);
		} else if (mMmm instanceof MetaioMarker) {
			path = "markerpics";
			url = "http://mapserver.example/" + path + "/" + mMmm.getPicPath().substring(mMmm.getPicPath().lastIndexOf('/') + 1);
		} else if (mMmm instanceof MapOverlay) {
			path = "maps";
			url = "http://mapserver.example/" + path + "/" + mMmm.getPicPath().substring(mMmm.getPicPath().lastIndexOf('/') + 1);
		}

		Log.d(TAG, "downloading img in " + path);
		return Utils.downloadImage(mMmm.getPicPath(), path, url);
	}

	// build URL using login credentials and current location
	private String buildUrl(String service, boolean post) {
		// Builds the service path followed by userToken and sessionId, then for downloads only
		// lat, lon and limit. Credentials are URL-encoded and fall back to empty strings when
		// absent; the numbers are appended unencoded. On an encoding error the partly built URL is
		// returned.
		StringBuilder url = new StringBuilder();

		// append service to URL
		url.append("http://mapserver.example/" + service + "/");
		try {
			// provide login credentials to server
			url.append("?userToken=" + URLEncoder.encode(MapMakerApplication.getPreferences().getString("userToken", ""), "UTF-8"));
			url.append("&sessionId=" + URLEncoder.encode(MapMakerApplication.getPreferences().getString("sessionId", ""), "UTF-8"));

			if (!post) {
				// if downloading markers, provide user's current location
				Location l = MapMakerApplication.getLocationManager().getCurrentLocation();
				// Without a location fix, lat and lon are left out but limit is still sent.
				if (l != null) {
					url.append("&lat=" + l.getLatitude());
					url.append("&lon=" + l.getLongitude());
				}

				// specify a limit for the amount of markers
				String limit = MapMakerApplication.getPreferences().getString("limit", String.valueOf(Consts.LIMIT_DEFAULT));
				url.append("&limit=" + limit);
			}
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getMessage());
		}

		return url.toString();
	}

	// overloaded buildUrl to assume a GET request
	private String buildUrl(String service) {
		return buildUrl(service, false);
	}

	// download MetaioMarkers from server
	private List<MetaioMarker> downloadMetaioMarkers() {
		// Returns null for a null response or on a JSONException (a partly built list is
		// discarded); an empty "idmarkers" array gives an empty list.
		List<MetaioMarker> ms = null;

		// build URL
		String url = buildUrl("markers");

		// obtain HTML response
		String returned = GetRequest.getHTML(url);

		if (returned == null)
			Log.d(TAG, "null response");
		else
			try {

				// parse returned response
				JSONObject obj = new JSONObject(returned);
				JSONArray array = (JSONArray) obj.get("idmarkers");
				ms = new ArrayList<MetaioMarker>(array.length());

				for (int i = 0; i < array.length(); i++) {
					JSONObject item = (JSONObject) array.get(i);

					// parse JSON for ID markers
					String id = item.getString("id");
					JSONObject position = (JSONObject) item.get("position");
					// Coordinates arrive as strings and are parsed with Double.valueOf.
					double lat = Double.valueOf(position.getString("lat"));
					double lon = Double.valueOf(position.getString("lon"));
					LatLng pos = new LatLng(lat, lon);
					int angle = item.getInt("angle");

					String path = null;
					if (item.has("path"))
						path = item.getString("path");

					int altitude = item.getInt("altitude");
					int width = item.getInt("width");
					int metaioid = item.getInt("metaioid");

					// Keeps only the server file name and places it under MapMaker/markerpics on
					// external storage, e.g. "uploads/x/abc.png" becomes
					// ".../MapMaker/markerpics/abc.png".
					if (path != null)
						path = Environment.getExternalStorageDirectory() + "/MapMaker/markerpics/" + path.substring(path.lastIndexOf('/') + 1);

					MetaioMarker mm = new MetaioMarker(id, pos, angle, path, altitude, width, metaioid);
					// Optional fields are set only when the server sends them, otherwise the
					// marker keeps its constructor values.
					if (item.has("editable"))
						mm.setEditable(item.getBoolean("editable"));
					if (item.has("owner"))
						mm.setOwner(item.getString("owner"));
					if (item.has("ownerEmail"))
						mm.setOwnerEmail(item.getString("ownerEmail"));
					if (item.has("userToken"))
						mm.setUserToken(item.getString("userToken"));
					ms.add(mm);
				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				ms = null;
			}
		return ms;
	}

	private List<PanoramaMarker> downloadPanoramaMarkers() {
		List<PanoramaMarker> ms = null;
		String url = buildUrl("panoramas");
		String returned = GetRequest.getHTML(url);

		if (returned == null)
			Log.d(TAG, "null response");
		else
			try {
				JSONObject obj = new JSONObject(returned);
				JSONArray array = (JSONArray) obj.get("panoramas");
				ms = new ArrayList<PanoramaMarker>(array.length());

				for (int i = 0; i < array.length(); i++) {
					JSONObject item = (JSONObject) array.get(i);
					String id = item.getString("id");

					JSONObject position = (JSONObject) item.get("position");
					double lat = Double.valueOf(position.getString("lat"));
					double lon = Double.valueOf(position.getString("lon"));
					LatLng pos = new LatLng(lat, lon);
					int angle = item.getInt("angle");

					String path = null;
					// need to check for this since path could be '' or null
					if (item.has("path")) {
						path = item.getString("path");
						// An empty path stays "" instead of being rewritten into a storage path.
						if (path != null && !"".equals(path))
							path = Environment.getExternalStorageDirectory() + "/MapMaker/panoramas/" + path.substring(path.lastIndexOf('/') + 1);
					}

					// Each neighbour becomes a light PanoramaMarker holding only id and position,
					// read from "latitude" and "longitude" keys, unlike the "lat" and "lon" keys
					// used for the marker itself.
					JSONArray neighborsJSON = (JSONArray) item.get("neighbors");
					List<PanoramaMarker> neighbors = new ArrayList<PanoramaMarker>();
					if (neighborsJSON != null) {
						for (int j = 0; j < neighborsJSON.length(); j++) {
							JSONObject neighbor = (JSONObject) neighborsJSON.get(j);
							String neighborID = neighbor.getString("id");
							double nLat = Double.valueOf(((JSONObject)neighbor.get("position")).getString("latitude"));
							double nLon = Double.valueOf(((JSONObject)neighbor.get("position")).getString("longitude"));
							neighbors.add(new PanoramaMarker(neighborID, new LatLng(nLat, nLon)));
						}
					}

					// A status equal to INNER, ignoring case, gives INNER; any other value gives
					// ENTRANCE.
					PanoramaMarker.Type type = PanoramaMarker.Type.INNER.toString().equalsIgnoreCase(item.getString("status")) ? PanoramaMarker.Type.INNER : PanoramaMarker.Type.ENTRANCE;
					double panoCenter = item.getDouble("angleOffset");
					// Pitch is read as an int and widened to double, so fractional parts are lost.
					double pitch = item.getInt("pitch");
					int cameraAlt = item.getInt("cameraAlt");

					PanoramaMarker pm = new PanoramaMarker(
							id, pos, angle, path, type, panoCenter, neighbors, cameraAlt, pitch
							); 

					if (item.has("editable"))
						pm.setEditable(item.getBoolean("editable"));
					if (item.has("owner"))
						pm.setOwner(item.getString("owner"));
					if (item.has("ownerEmail"))
						pm.setOwnerEmail(item.getString("ownerEmail"));
					if (item.has("userToken"))
						pm.setUserToken(item.getString("userToken"));

					ms.add(pm);

				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				ms = null;
			}
		return ms;
	}

	// download MapOverlays from server and save to disk
	private List<MapOverlay> downloadOverlays() {
		List<MapOverlay> os = null;
		String url = buildUrl("mapoverlays");
		String returned = GetRequest.getHTML(url);

		if (returned == null)
			Log.d(TAG, "null response");
		else
			try {
				JSONObject obj = new JSONObject(returned);
				JSONArray array = (JSONArray) obj.get("mapoverlays");
				os = new ArrayList<MapOverlay>(array.length());

				for (int i = 0; i < array.length(); i++) {
					JSONObject item = (JSONObject) array.get(i);
					String id = item.getString("id");

					// The anchor is a two-element array, latitude first and longitude second, each
					// read as a string.
					JSONArray pos = (JSONArray) item.get("anchor");
					double lat = Double.valueOf(pos.getString(0));
					double lon = Double.valueOf(pos.getString(1));
					LatLng anchor = new LatLng(lat, lon);

					float width = Float.valueOf(item.getString("width"));
					float height = Float.valueOf(item.getString("height"));

					float bearing = Float.valueOf(item.getString("mapBearing"));

					String path = null;
					// Without a server path a name is built from the id, e.g. id 7 gives
					// "maps/maps-7.jpg", which becomes ".../MapMaker/maps/maps-7.jpg" below.
					if (item.has("path"))
						path = item.getString("path");
					else
						// set default path
						path = "maps/maps-" + id + ".jpg";

					if (path != null) {
						path = Environment.getExternalStorageDirectory() + "/MapMaker/maps/"
								+ path.substring(path.lastIndexOf('/') + 1);
						// The value returned by the two-argument downloadImage replaces the local
						// path and is what the overlay stores; this call runs on the worker thread
						// during parsing.
						path = Utils.downloadImage(path, "maps");
					}

					MapOverlay mo = new MapOverlay(id, anchor, width, height,
							path, bearing);
					if (item.has("editable"))
						mo.setEditable(item.getBoolean("editable"));
					if (item.has("owner"))
						mo.setOwner(item.getString("owner"));
					if (item.has("ownerEmail"))
						mo.setOwnerEmail(item.getString("ownerEmail"));
					if (item.has("userToken"))
						mo.setUserToken(item.getString("userToken"));

					os.add(mo);

				}
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage());
				os = null;
			}
		return os;
	}

	// upload data to server
	private void uploadData(String service) {
		// Markers are sent one at a time; each return code is only logged, and onMarkersUploaded
		// is called afterwards regardless of the codes.
		for (T m : mUploading) {
			// original neighbors, restored after the upload
			List<PanoramaMarker> neighbors;
			// Stays -1 when mTask is not an upload task, which is what then gets logged.
			int returnCode = -1;

			switch (mTask) {

			// generify by writing object to JSON string
			case UPLOAD_MARKERS:
			case UPLOAD_PANOS:
			case UPLOAD_OVERLAYS:
				// replace neighbors by copies holding only id and position
				// before serializing
				neighbors = null;
				if (m instanceof PanoramaMarker) {
					neighbors = ((PanoramaMarker) m).getNeighbors();
					// The copies come from the two-argument constructor, so Gson writes each
					// neighbour as just id and position rather than a full marker with its own
					// neighbours.
					List<PanoramaMarker> tmp = new ArrayList<PanoramaMarker>(neighbors.size());
					for (PanoramaMarker n : neighbors)
						tmp.add(new PanoramaMarker(n.getId(), n.getPosition()));

					((PanoramaMarker) m).setNeighbors(tmp);
				}

				// upload changes to server
				returnCode = FileUpload.doUpload(new Gson().toJson(m), m.getId(), m.getPicPath(), buildUrl(service, true), m.isChangedPicture());

				// restore original neighbors
				if (m instanceof PanoramaMarker && neighbors != null)
					((PanoramaMarker) m).setNeighbors(neighbors);
				break;
			default:
				Log.e(TAG, "unknown task");
			}
			Log.d(TAG, returnCode + "");
		}
	}
}
