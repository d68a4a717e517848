package com.zalvilor.coordinaterecorder.activities;

import com.zalvilor.coordinaterecorder.R;
import com.zalvilor.coordinaterecorder.objects.MapMakerMarker;
import com.zalvilor.coordinaterecorder.utils.Utils;

import java.util.List;

/** The panoramas near the phone, with the map overlays */
public class PanosActivity extends BaseActivity {

	public PanosActivity() {
		super(Utils.Task.DOWNLOAD_PANOS, Utils.Task.UPLOAD_PANOS, R.menu.panoramas);
	}

	@Override
	protected List<? extends MapMakerMarker> getStoredItems() {
		return mFileManager.getPanoramaMarkers();
	}
}
