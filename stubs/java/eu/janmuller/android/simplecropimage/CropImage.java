/*
 * Stand-in for the crop screen of the simple-crop-image library, which no registry serves. It shows
 * no screen of its own: it crops the picture at the extra "image-path" to the largest centred
 * rectangle of aspectX:aspectY (the whole picture when either is 0), saves the result among the
 * app's files and answers RESULT_OK with the result's path in "image-path".
 */
package eu.janmuller.android.simplecropimage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class CropImage extends Activity {

	public static final String IMAGE_PATH = "image-path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent request = getIntent();
		Bitmap source = BitmapFactory.decodeFile(request.getStringExtra(IMAGE_PATH));
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int width = source.getWidth();
		int height = source.getHeight();
		// Only aspectX and aspectY are read here. The library's screen also reads extras such as
		// outputX, outputY and scale, which this stub ignores.
		int aspectX = request.getIntExtra("aspectX", 0);
		int aspectY = request.getIntExtra("aspectY", 0);
		if (aspectX > 0 && aspectY > 0) {
			if (width * aspectY > height * aspectX)
				width = height * aspectX / aspectY;
			else
				height = width * aspectY / aspectX;
		}
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - width) / 2,
				(source.getHeight() - height) / 2, width, height);

		File result = new File(getFilesDir(), "crop-" + System.currentTimeMillis() + ".jpg");
		try (OutputStream out = new FileOutputStream(result)) {
			cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
			setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, result.getPath()));
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
