package com.zalvilor.coordinaterecorder.activities;

import com.zalvilor.coordinaterecorder.R;
import com.zalvilor.coordinaterecorder.objects.MapMakerMarker;
import com.zalvilor.coordinaterecorder.utils.Utils;

import java.util.List;

/** The ID markers near the phone, with the map overlays */
public class MarkersActivity extends BaseActivity {

	public MarkersActivity() {
		super(Utils.Task.DOWNLOAD_MARKERS, Utils.Task.UPLOAD_MARKERS, R.menu.idmarkers);
	}

	@Override
	protected List<? extends MapMakerMarker> getStoredItems() {
		return mFileManager.getMetaioMarkers();
	}
}
