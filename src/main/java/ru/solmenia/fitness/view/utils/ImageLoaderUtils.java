/*
 * Shares one Universal Image Loader options object that decodes bitmaps as RGB_565 with integer
 * subsampling, clears the view before each load, and draws through the rounded-corner displayer.
 * The field is public static and not final, so any code can replace it.
 */
package ru.solmenia.fitness.view.utils;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import ru.solmenia.passport.utils.ResizeBitmapRoundedCornerDisplayer;

public class ImageLoaderUtils {
	public static DisplayImageOptions OPTIONS = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).resetViewBeforeLoading(true)
			.displayer(new ResizeBitmapRoundedCornerDisplayer()).build();
}
