/*
 * Reads a photo's EXIF orientation and writes a shrunk, upright JPEG copy of it. makeSmallImage
 * first decodes only the bounds and picks a power-of-two sample size. It then decodes the image
 * and scales and rotates it exactly through one matrix.
 */
package ru.obnolio.utilcommons.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageUtils {

	public static Integer getExifOrientation(String path) throws IOException {
		// Gives ORIENTATION_NORMAL when the tag is absent.
		return new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
	}

	/**
	 * Writes src scaled down to fit maxWidth x maxHeight and turned upright as a JPEG to dst;
	 * returns dst, or null when src can't be decoded.
	 */
	public static File makeSmallImage(File src, Integer orientation, int maxWidth, int maxHeight, File dst) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src.getPath(), options);
		options.inSampleSize = 1;
		// Doubles while the halved image still covers both limits: 4000x3000 into 800x600 stops at
		// 4, which decodes 1000x750.
		while (options.outWidth / (options.inSampleSize * 2) >= maxWidth && options.outHeight / (options.inSampleSize * 2) >= maxHeight) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(src.getPath(), options);
		if (bitmap == null) {
			return null;
		}
		// Never above 1, so small images are not enlarged: 1000x750 gives min(0.8, 0.8) = 0.8,
		// which is 800x600.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Rotation is applied after scaling; other values, such as flips, leave the image
		// unrotated.
		if (orientation != null) {
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			}
		}
		Bitmap small = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		FileOutputStream out = new FileOutputStream(dst);
		try {
			small.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
		return dst;
	}
}
