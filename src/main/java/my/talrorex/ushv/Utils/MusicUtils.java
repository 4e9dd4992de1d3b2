package my.talrorex.ushv.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class MusicUtils {
	/**
	 * Decodes an image file scaled down by a power of two until neither side is more than twice
	 * requiredSize. Returns null when the file cannot be decoded.
	 */
	public static Bitmap decodeFile(File file, int requiredSize) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);

		int scale = 1;
		while (bounds.outWidth / scale > requiredSize * 2 || bounds.outHeight / scale > requiredSize * 2) {
			scale *= 2;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = scale;
		return BitmapFactory.decodeFile(file.getPath(), options);
	}
}
