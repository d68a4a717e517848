package com.zalvilor.coordinaterecorder.utils;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.zalvilor.coordinaterecorder.R;

import java.lang.ref.WeakReference;

/** Decodes a picture from a path in the background, then shows it in an ImageView
 */
public class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {

	// the view may be gone by the time the picture is decoded
	private final WeakReference<ImageView> mImageViewReference;
	private final int mWidth;
	private final int mHeight;

	public BitmapWorkerTask(ImageView imageView) {
		mImageViewReference = new WeakReference<ImageView>(imageView);
		mWidth = imageView.getResources().getDimensionPixelSize(R.dimen.preview_width);
		mHeight = imageView.getResources().getDimensionPixelSize(R.dimen.preview_height);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		return Utils.getSampledBitmapFromPathResource(params[0], mWidth, mHeight);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = mImageViewReference.get();
		if (imageView != null && bitmap != null) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
