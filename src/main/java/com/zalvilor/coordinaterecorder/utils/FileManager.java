/*
 * Persists marker and map overlay lists as JSON in the app's private internal storage and reads
 * them back. saveMarkers serializes a list with Gson into one of three files, MapMaker_markerpics,
 * MapMaker_panoramas or MapMaker_maps, chosen by the class of the list's first element. Each
 * getter reads one of those files back into a typed list. The file names are the only link between
 * writing and reading, so they must stay in step across methods; clearFiles removes all three.
 */
package com.zalvilor.coordinaterecorder.utils;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvilor.coordinaterecorder.objects.MapMakerMarker;
import com.zalvilor.coordinaterecorder.objects.MapOverlay;
import com.zalvilor.coordinaterecorder.objects.MetaioMarker;
import com.zalvilor.coordinaterecorder.objects.PanoramaMarker;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Save and load metaio/panorama marker and map overlay lists to the phone's internal memory
 */
public class FileManager<T extends MapMakerMarker> {

	private static final String TAG = "FileManager";
	/**
	 * One Gson instance is reused for all reads and writes.
	 */
	private Gson mGson = new Gson();

	private Context mContext;
	
	public FileManager(Context context){
		mContext = context;
	}
	
	/**
	 * Store metaio/panorama markers or map overlays to the phone's internal memory.
	 * @param markerList list of markers to be stored in the phone.
	 * @return true if successfully stored the data.
	 */
	public boolean saveMarkers(List<T> markerList) {

		boolean result = false;
		
		// A null or empty list writes nothing and returns false, so it cannot overwrite a stored
		// file; clearFiles is the way to remove one.
		if (markerList != null && !markerList.isEmpty()){

			// Only the first element decides the file and the type, so every element is serialized
			// as that element's type.
			Object object = markerList.get(0);
			Type type;
			String fileName;
			
			if (object instanceof MetaioMarker) {
				type = new TypeToken<List<MetaioMarker>>(){}.getType();
				fileName = "markerpics";
			} else if (object instanceof PanoramaMarker) {
				type = new TypeToken<List<PanoramaMarker>>(){}.getType();
				fileName = "panoramas";
			} else if (object instanceof MapOverlay) {
				type = new TypeToken<List<MapOverlay>>(){}.getType();
				fileName = "maps";
			} else {
				// Any other MapMakerMarker subtype is not stored.
				return false;
			}
				
		    OutputStream out = null;

		    try {
		    	// MODE_PRIVATE replaces any existing file, so each save stores the whole list; the
		    	// name built here, e.g. MapMaker_panoramas, must match the getters.
		    	out = new BufferedOutputStream(mContext.openFileOutput(new StringBuilder("MapMaker_").append(fileName).toString(), Context.MODE_PRIVATE));
				// getBytes uses the platform default charset, the same one the getters'
				// InputStreamReader decodes with.
				out.write(mGson.toJson(markerList, type).getBytes());
				
				// Set only after the write returns; a later failure while closing is logged and
				// does not change it.
				result = true;
				
			} catch (FileNotFoundException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						Log.e(TAG, "can't close stream - " + e.getMessage());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Retrieve all metaio markers stored in the phone
	 */
	public List<MetaioMarker> getMetaioMarkers() {
		// A missing file is logged and this empty list is returned; otherwise the list Gson builds
		// replaces it.
		List<MetaioMarker> markerList = new ArrayList<MetaioMarker>();
		
	    BufferedReader br = null;
	    
		try {
			br = new BufferedReader(new InputStreamReader(mContext.openFileInput("MapMaker_markerpics")));
			markerList = mGson.fromJson(br, new TypeToken<List<MetaioMarker>>(){}.getType());
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(TAG, "can't close stream - " + e.getMessage());
				}
			}
		}
		return markerList;
	}

	/**
	 * Retrieve all panorama marker stored in the phone
	 */
	public List<PanoramaMarker> getPanoramaMarkers() {
		List<PanoramaMarker> markerList = new ArrayList<PanoramaMarker>();
		
	    BufferedReader br = null;
	    
		try {
			
			// Same pattern as getMetaioMarkers, reading the panorama file.
			br = new BufferedReader(new InputStreamReader(mContext.openFileInput("MapMaker_panoramas")));
			markerList = mGson.fromJson(br, new TypeToken<List<PanoramaMarker>>(){}.getType());
			
		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(TAG, "can't close stream - " + e.getMessage());
				}
			}
		}
		return markerList;
	}

	
	/**
	 * Retrieve all map overlays stored in the phone
	 */
	public List<MapOverlay> getMapOverlays() {
		
		List<MapOverlay> markerList = new ArrayList<MapOverlay>();
		
	    BufferedReader br = null;
	    
		try {
			
			br = new BufferedReader(new InputStreamReader(mContext.openFileInput("MapMaker_maps")));
			markerList = mGson.fromJson(br, new TypeToken<List<MapOverlay>>(){}.getType());

		} catch (FileNotFoundException e) {
			Log.e(TAG, e.getMessage());
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					Log.e(TAG, "can't close stream - " + e.getMessage());
				}
			}
		}
		return markerList;
	}

	/*
	 * Clears the marker lists saved in the phone
	 */
	public boolean clearFiles(){
		// The non-short-circuit & runs all three deletes every time. The result is true only when
		// all three files existed and were removed, so if only MapMaker_maps exists it is deleted
		// but false is returned.
		return mContext.deleteFile("MapMaker_maps") & mContext.deleteFile("MapMaker_panoramas") & mContext.deleteFile("MapMaker_markerpics");
	}
}
