/*
 * Shared image-loader display options: RGB_565 decoding with no alpha at 2 bytes per pixel,
 * IN_SAMPLE_INT downsampling, clearing the view before each load, and the rounded-corner
 * displayer.
 */
package ru.solmenia.passport.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class ImageLoaderUtils {
	
	public static DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder()
	.bitmapConfig(Bitmap.Config.RGB_565)
	.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
	.resetViewBeforeLoading(true)
	.displayer(new ResizeBitmapRoundedCornerDisplayer()).build();
	
}
