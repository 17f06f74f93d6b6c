// Stand-in for simple-crop-image's CropImage activity (package simplecropimage, the variant with
// "dest-path"): writes the centre crop of "image-path" at the asked aspect and output size to
// "dest-path" (or back to "image-path") as JPEG and returns "image-path" with RESULT_OK.
package simplecropimage;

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
	public static final String SCALE = "scale";
	public static final String SCALE_UP_IF_NEEDED = "scaleUpIfNeeded";
	public static final String ASPECT_X = "aspectX";
	public static final String ASPECT_Y = "aspectY";
	public static final String OUTPUT_X = "outputX";
	public static final String OUTPUT_Y = "outputY";
	public static final String DEST_PATH = "dest-path";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		String imagePath = extras == null ? null : extras.getString(IMAGE_PATH);
		if (imagePath == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		String destPath = extras.getString(DEST_PATH, imagePath);
		boolean scale = extras.getBoolean(SCALE, true);
		boolean scaleUp = extras.getBoolean(SCALE_UP_IF_NEEDED, true);
		int aspectX = intExtra(extras, ASPECT_X), aspectY = intExtra(extras, ASPECT_Y);
		int outputX = intExtra(extras, OUTPUT_X), outputY = intExtra(extras, OUTPUT_Y);

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}

		// The largest centred rectangle of the asked aspect (or the whole image without one).
		int imageW = opts.outWidth;
		double cropW = opts.outWidth, cropH = opts.outHeight;
		if (aspectX > 0 && aspectY > 0) {
			if (cropW * aspectY > cropH * aspectX)
				cropW = cropH * aspectX / aspectY;
			else
				cropH = cropW * aspectY / aspectX;
		}
		// The output size: the asked one, shrunk to the crop when scaling up is not wanted.
		double outW = cropW, outH = cropH;
		if (scale && outputX > 0 && outputY > 0) {
			double f = scaleUp ? 1 : Math.min(1, Math.min(cropW / outputX, cropH / outputY));
			outW = outputX * f;
			outH = outputY * f;
		}

		// Decode at the coarsest power-of-two sample that still covers the output size.
		int sample = 1;
		while (cropW / (sample * 2) >= outW && cropH / (sample * 2) >= outH)
			sample *= 2;
		opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		Bitmap source = BitmapFactory.decodeFile(imagePath, opts);
		if (source == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		double ratio = (double) source.getWidth() / imageW;
		int w = Math.max(1, Math.min(source.getWidth(), (int) Math.round(cropW * ratio)));
		int h = Math.max(1, Math.min(source.getHeight(), (int) Math.round(cropH * ratio)));
		Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2,
				(source.getHeight() - h) / 2, w, h);
		Bitmap output = Bitmap.createScaledBitmap(cropped, Math.max(1, (int) Math.round(outW)),
				Math.max(1, (int) Math.round(outH)), true);

		File dest = new File(destPath);
		if (dest.getParentFile() != null)
			dest.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(dest)) {
			output.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (IOException e) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		setResult(RESULT_OK, new Intent().putExtra(IMAGE_PATH, imagePath));
		finish();
	}

	/** An int extra that may have been put as an int, a float or another number; 0 if absent. */
	private static int intExtra(Bundle extras, String key) {
		Object value = extras.get(key);
		return value instanceof Number ? Math.round(((Number) value).floatValue()) : 0;
	}
}
