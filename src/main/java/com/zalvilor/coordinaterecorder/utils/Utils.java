/*
 * Static helpers shared by the app's screens: bitmap decoding at reduced size, view offset sums,
 * map and Play Services checks with install prompts, image download to external storage, camera,
 * gallery and crop intents, and random name and id generators. Most helpers take the app-wide
 * context from MapMakerApplication.getAppContext() instead of a parameter, so the application
 * object must exist before they run. The two-argument downloadImage builds a URL and hands it to
 * the three-argument form, which checks the target path against the MapMaker folder before
 * writing. The Greek-letter table is the only static data, and it is only read.
 */
package com.zalvilor.coordinaterecorder.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.model.LatLng;
import com.zalvilor.coordinaterecorder.Consts;
import com.zalvilor.coordinaterecorder.MapMakerApplication;
import com.zalvilor.coordinaterecorder.MapMakerApplication.AppState;
import com.zalvilor.coordinaterecorder.R;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.util.Random;

public class Utils {

    private static final String TAG = "Utils";
    
    public enum Task{
    	DOWNLOAD_MARKERS, DOWNLOAD_PANOS, DOWNLOAD_OVERLAYS, DOWNLOAD_IMAGE,
    	UPLOAD_MARKERS, UPLOAD_PANOS, UPLOAD_OVERLAYS,
    	LOGIN, LOGOUT, SIGNUP
    }
    
    /**
     * Name pool for randomNameAnonymous; 24 entries, so valid indexes are 0 to 23.
     */
    private static String[] greekLetters = {"Alpha", "Beta", "Gamma",
    	"Delta", "Epsilon", "Zeta", "Eta", "Theta", "Iota", "Kappa",
    	"Lambda", "Mu", "Nu", "Xi", "Omicron", "Pi", "Rho", "Sigma",
    	"Tau", "Upsilon", "Phi", "Chi", "Psi", "Omega"};
    
    private Utils(){}
    
    /* Checks if external storage is available for read and write */
    public static boolean isStorageWritable(){
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }
    
    public static String nextSessionId() {
        // new BigInteger(24, random) is uniform in 0 to 2^24-1; in base 32 that takes one to five
        // digits (32^5 = 2^25), so the id length varies.
        SecureRandom random = new SecureRandom();
        return new BigInteger(24, random).toString(32);
      }
    
    /* Returns a bitmap message in the specified dimension */
    public static Bitmap decodeSampledBitmapFromResource(Uri imgUri,
            int reqWidth, int reqHeight, int width, int height) {

        // Opens the uri twice. The first pass only fills outWidth and outHeight for
        // calculateInSampleSize. The second pass decodes the rectangle (0, 0, width, height), in
        // full-image pixels, at that sample size. An IOException in either pass is logged, and a
        // failed second pass returns null.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag set, decodeStream returns no bitmap and only reads the image size into
        // options.
        options.inJustDecodeBounds = true;
		try {
			InputStream bounds = MapMakerApplication.getAppContext().getContentResolver().openInputStream(imgUri);
			BitmapFactory.decodeStream(bounds, null, options);
			bounds.close();
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Cleared so the second decode produces pixels instead of only bounds.
        options.inJustDecodeBounds = false;
        Bitmap sampledSrcBitmap = null;
		try {
			Log.d(TAG, "decoding uri: " + imgUri);
			boolean isShareable = false;
			InputStream is = MapMakerApplication.getAppContext().getContentResolver().openInputStream(imgUri);
			BitmapRegionDecoder regionDecoder = BitmapRegionDecoder.newInstance(is, isShareable);
			Bitmap resizedBitmap = regionDecoder.decodeRegion(new Rect(0, 0, width, height), options);
			is.close();
			sampledSrcBitmap = resizedBitmap;
		} catch (IOException e) {
			Log.e(TAG, e.getMessage());
		}
        
        return sampledSrcBitmap;
    }

    /* Calculation of sample size */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // An image that already fits both requested sides keeps sample size 1, meaning no
        // subsampling.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                // Example: a 4000x3000 image with a 1000x750 request gives halves 2000 and 1500.
                // The first test passes (2000 > 1000 and 1500 > 750), so the size becomes 2. Then
                // 1500/2 = 750 is not above 750, so the loop stops at 2, which decodes 2000x1500.
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }
    
    /* Returns the left position of the view relative to the root view */
    public static int getRelativeLeft(View myView) {
		// Walks up the parents, adding each getLeft offset until the parent is the root view; the
		// root's own offset is not added, and every parent on the way must be a View for the cast.
		if (myView.getParent() == myView.getRootView())
			return myView.getLeft();
		else
			return myView.getLeft()
					+ getRelativeLeft((View) myView.getParent());
	}
    
    /* Returns the top position of the view relative to the root view */
	public static int getRelativeTop(View myView) {
		// Same walk as getRelativeLeft, summing getTop instead.
		if (myView.getParent() == myView.getRootView())
			return myView.getTop();
		else
			return myView.getTop()
					+ getRelativeTop((View) myView.getParent());
	}
	
	public static float distanceBetween(LatLng one, LatLng two){
		// Location.distanceBetween writes the distance in meters into results[0]. One slot is
		// enough because bearings are written only into longer arrays.
		float[] results = new float[1];
		Location.distanceBetween(one.latitude, one.longitude, two.latitude, two.longitude, results);
		return results[0];
	}
	
	public static boolean isGoogleMapsInstalled()
	{
	    try
	    {
	        // A missing package makes getApplicationInfo throw NameNotFoundException, which is
	        // logged and turned into false.
	        MapMakerApplication.getAppContext().getPackageManager().
	                                        getApplicationInfo("com.google.android.apps.maps", 0 );
	        return true;
	    } 
	    catch(PackageManager.NameNotFoundException e)
	    {
	    	Log.e(TAG, e.getMessage());
	    }
	    return false;
	}
	
	/* Checks if Google Play Services app is installed or updated */
	public static boolean checkGooglePlayServices(Activity act){
		boolean isGooglePlayAvailable = false;
		
		int errStatus = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		// Any status other than SUCCESS counts as unavailable. Play Services' own error dialog for
		// that status is shown if it offers one, with 1237 passed as the request code.
		if(errStatus != ConnectionResult.SUCCESS){
			Dialog errDialog =  GooglePlayServicesUtil.getErrorDialog(errStatus, act, 1237);
			if(errDialog != null){
				errDialog.show();
			}
		} else {
			isGooglePlayAvailable = true;
		}
		
		return isGooglePlayAvailable;
	}
	
	public static boolean checkGoogleMaps(Activity act){
		
        boolean isGoogleMapsInstalled = false;
        if(!Utils.isGoogleMapsInstalled()){
        	AlertDialog.Builder builder = new AlertDialog.Builder(act);
			// The dialog cannot be cancelled, so Install is its only exit. The method returns
			// false at once without waiting for the user's choice.
			builder.setMessage(act.getString(R.string.installGoogleMaps))
					.setCancelable(false)
					.setPositiveButton(act.getString(R.string.install), Utils.getGoogleMapsListener(act))
					.create()
					.show();
        }else{
        	isGoogleMapsInstalled = true;
        }
        
        return isGoogleMapsInstalled;
	}
	
	public static DialogInterface.OnClickListener getGoogleMapsListener(final Activity act){
		return new Dialog.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.apps.maps"));
				// The calling activity is finished right after the store intent starts.
				act.startActivity(marketIntent);
				act.finish();
			}
		};
	}
	
	public static String downloadImage(String path, String imgFolder){
		// Both arguments must be non-empty; otherwise null is returned with no network access.
		if(path != null && !"".equals(path) && imgFolder != null && !"".equals(imgFolder)){
			// lastIndexOf returns -1 when there is no slash, so substring(0) keeps the whole path
			// as the file name. For example, path "/sd/MapMaker/pins/a.jpg" with folder "pins"
			// requests "pins/a.jpg" under the fixed host base.
			int index = path.lastIndexOf('/');
			String imgName = path.substring(index+1);
			StringBuilder sb = new StringBuilder();
			sb.append("http://maps-host.example/").append(imgFolder).append("/").append(imgName);
			return downloadImage(path, imgFolder, sb.toString());
		}
		
		return null;
	}
	
	/**
	 * Returns path once the file there holds the downloaded bytes. It returns null for empty
	 * arguments, unmounted storage, a path outside the folder, a directory that cannot be made, or
	 * any exception, which is caught and logged.
	 */
	public static String downloadImage(String path, String imgFolder, String imgUrlString){
		
		if(path == null || "".equals(path)){
			return null;
		}
		if(imgFolder == null || "".equals(imgFolder)){
			return null;
		}

		
		try{
			//Download the image
			URL url = new URL(imgUrlString);
	        URLConnection conexion = url.openConnection();
	        // An unreachable host throws here, before any directory or file is created.
	        conexion.connect();
	        //Save the image
	        if(isStorageWritable()){
	        	File baseDirectory = new File(Environment.getExternalStorageDirectory(), "/MapMaker");
	        	File directory = new File(Environment.getExternalStorageDirectory(), "/MapMaker/" + imgFolder);
	        	File imgFile = new File(path);
	        	// Canonical paths collapse ".." and symlinks, so a folder such as "../x" or a path
	        	// outside MapMaker/imgFolder is rejected before writing. A path equal to the
	        	// folder itself is refused because it cannot be the image file.
	        	if(!isInside(baseDirectory, directory) || !isInside(directory, imgFile)
	        			|| imgFile.getCanonicalPath().equals(directory.getCanonicalPath())){
	        		Log.e(TAG + " - downloadImage", "image path outside of image folder: " + path);
	        		return null;
	        	}
	        	boolean exists = false;
	        	// An existing directory is reused; otherwise mkdirs runs, and if it fails, exists
	        	// stays false and the method falls through to return null.
	        	if (directory.exists() && directory.isDirectory()) {
	        		exists = true;
	        	}else{
	        		exists = directory.mkdirs();
	        	}
	        	if(exists){
	        		try (InputStream input = new BufferedInputStream(url.openStream());
			        		OutputStream output = new FileOutputStream(path)) {
			        // Copies in 1 KB chunks until read returns -1 at end of stream; only count
			        // bytes are written, since the last chunk is usually short.
			        byte data[] = new byte[1024];
			        int count;
			        while ((count = input.read(data)) != -1) {
			            output.write(data, 0, count);
			        }
				
			        //Finish downloading
			        output.flush();
			        //Both streams are closed on leaving the try, also when the copy fails
			        }
			        return path;
	        	}
	        }

		} catch (Exception e) {
    		Log.e(TAG + " - downloadImage", e.getMessage());
    	    return null;
    	}
		
		// Reached when storage is not writable or the directory could not be created.
		return null;
	}
	
    /* Checks that file resolves to base or a location below it */
    private static boolean isInside(File base, File file) throws IOException {
    	String basePath = base.getCanonicalPath();
    	String filePath = file.getCanonicalPath();
    	// The trailing separator stops sibling names from matching: base "/a/MapMaker" does not
    	// contain "/a/MapMakerOld/x", because the prefix tested is "/a/MapMaker/". A file equal to
    	// base counts as inside. getCanonicalPath can throw IOException, which goes to the caller.
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return filePath.equals(basePath) || filePath.startsWith(prefix);
    }
	
    /* Creates uri for ACTION_CAPTURE_IMAGE in public picture's directory*/
    public static Uri createUri(final Context ctx){
    	
    	ContentValues values = new ContentValues();
         // Only the title is set. It combines the app files directory with "IMG", the current time
         // in milliseconds and ".jpg", and the insert returns the new row's content uri.
         values.put(MediaStore.Images.Media.TITLE, ctx.getFilesDir().getAbsolutePath() + "/IMG" + System.currentTimeMillis() + ".jpg");
         ContentResolver cr = MapMakerApplication.getAppContext().getContentResolver();
    	return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    	
    }
    
    /* Performs the cropping of image with URI imgUri */
    public static void performCrop(Activity act, Uri imgUri){
        
    	Intent cropIntent = new Intent(act, CropImage.class);
	     // The crop screen expects a file path, so the content uri is first resolved through
	     // getRealPathFromURI. Its result comes back under CROP_PIC_REQUEST.
	     cropIntent.putExtra("image-path", getRealPathFromURI(imgUri));
	     cropIntent.putExtra("scale", true);
	     cropIntent.putExtra("aspectX", 0);
	     cropIntent.putExtra("aspectY", 0);
	     act.startActivityForResult(cropIntent, Consts.CROP_PIC_REQUEST);
    }

   public static String getRealPathFromURI(Uri contentUri) {
	   String result = null;
	   String[] proj = { MediaStore.Images.Media.DATA };
	   ContentResolver cr = MapMakerApplication.getAppContext().getContentResolver();
	   Cursor cursor = cr.query(contentUri, proj, null, null, null);
	    // Only the DATA column is queried. Null is returned when there is no cursor or no row, and
	    // the cursor is closed in both cases.
	    if (cursor != null && cursor.moveToFirst()) {
	       int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	       result = cursor.getString(column_index);
	    }
	    if (cursor != null)
	    	cursor.close();
	    return result;
   }
    
    /* Starts camera for taking a picture */
    public static void startCamera(Activity act, Uri imgUri){
		Intent intentCamera = new Intent("android.media.action.IMAGE_CAPTURE");
    	createUri(act);
	    // The camera writes the photo to imgUri, so the caller must keep that uri to read the
	    // image once CAMERA_PIC_REQUEST returns.
	    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
	    act.startActivityForResult(intentCamera, Consts.CAMERA_PIC_REQUEST);
	}
    
    /* Starts gallery for picking a picture */
    public static void startGallery(Activity act){
		// The picked image's uri arrives in the result intent under GALLERY_PIC_REQUEST.
		Intent intentPickImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		act.startActivityForResult(intentPickImage, Consts.GALLERY_PIC_REQUEST);
	}
    
    /* Returns a progress dialog for making requests */
    public static ProgressDialog initDialog(Context ctx){
		ProgressDialog pd = new ProgressDialog(ctx);
		pd.setMessage(ctx.getString(R.string.download_file));
		// A determinate horizontal bar on a 0 to 100 scale, so callers report progress as a
		// percentage; the dialog is returned without being shown.
		pd.setIndeterminate(false);
		pd.setMax(100);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		
		return pd;
	}
    
    /* Clears User Data when the user logs out. Then changes the state to logged out*/
    public static void wipeUserData(){
		final SharedPreferences preferences = MapMakerApplication.getPreferences();
        final Editor edit = preferences.edit();
        // clear() removes every key in the app preferences, and commit writes synchronously before
        // the state becomes LOGGED_OUT.
        edit.clear().commit();
        
        MapMakerApplication.setAppState(AppState.LOGGED_OUT);
	}
    
    public static String randomNameAnonymous(){
    	int min = 0, max = greekLetters.length - 1;
    	Random rand = new Random();
    	// nextInt(max - min + 1) + min is uniform over [min, max]. It picks an index from 0 to 23
    	// here, then a number from 0 to 999 that is appended without padding, so "Sigma" and 7
    	// give "Sigma7".
    	int randomIndex = rand.nextInt((max - min) + 1) + min;
    	String name = greekLetters[randomIndex];
    	min = 0; max = 999;
    	int randomNumber = rand.nextInt((max - min) + 1) + min;
    	
    	return (name + randomNumber);
    }
    
    public static Bitmap getSampledBitmapFromPathResource(String path,
			int reqWidth, int reqHeight) {

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Same two-pass decode as decodeSampledBitmapFromResource, but it reads a file path and
		// decodes the whole image rather than a region.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		// decodeFile returns null when the file is missing or cannot be decoded.
		return BitmapFactory.decodeFile(path, options);
	}
    
    public static void loadBitmap(String panoPath, ImageView imageView) {
		BitmapWorkerTask task = new BitmapWorkerTask(imageView);
		task.execute(panoPath);
	}
    
    public static boolean equalsLatLng(LatLng l1, LatLng l2){
    	// Compares doubles exactly, so points that differ by any rounding are unequal; a null
    	// argument throws NullPointerException.
    	return (l1.latitude == l2.latitude && l1.longitude == l2.longitude);
    }
}
