/*
 * Fits a loaded bitmap to its target view for the image loader. display() scales the bitmap up
 * until it covers the view and crops a centred region with the view's aspect ratio. It then draws
 * that region into a new bitmap of the view's size with corners rounded to a 5-pixel radius, and
 * sets the result on the view. A view that reports no size yet falls back to the bitmap's own
 * size, so the image is rounded but not resized.
 */
package ru.solmenia.passport.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import com.nostra13.universalimageloader.utils.L;

public class ResizeBitmapRoundedCornerDisplayer implements BitmapDisplayer {

	/**
	 * Corner radius in pixels, used for both axes.
	 */
	private static final int ROUND_PIXELS = 5;
	private Handler displayHandler = new Handler();

	public static Bitmap prepareBitmap(Bitmap bitmap, ImageAware imageView){
		float bitmapW = bitmap.getWidth();
		float bitmapH = bitmap.getHeight();
		
		float viewW = imageView.getWidth();
		float viewH = imageView.getHeight();
		
		// An unmeasured view reports 0. Using the bitmap's size then leaves the bitmap unscaled
		// and the crop covering all of it.
		if(viewW<=0){
			viewW = bitmapW;
		}
		
		if(viewH<=0){
			viewH = bitmapH;
		}
		//Увеличиваем bitmap, чтобы он покрывал imageView
		if(bitmapW<viewW){
			// Each step scales both sides by one factor, keeping the aspect ratio. Only enlarging
			// happens here, so a bitmap larger than the view is shrunk later by drawBitmap.
			float oldViewW = viewW;
			float scale = oldViewW/bitmapW;
			
			bitmapW = oldViewW;
			bitmapH*=scale;
		}
		if(bitmapH<viewH){
			float oldViewH = viewH;
			float scale = oldViewH/bitmapH;
			bitmapH = oldViewH;
			bitmapW*=scale;
		}
		
		// Example: a 100x50 bitmap for a 200x200 view becomes 200x100, then 400x200, and is
		// rescaled here. Sizes are truncated to whole pixels.
		if(bitmapW!=bitmap.getWidth() || bitmapH!=bitmap.getHeight()){
			bitmap = Bitmap.createScaledBitmap(bitmap, (int)bitmapW, (int)bitmapH, true);
		}
		
		
		//Вычисляем отношение сторон битмапа и imageView
		float viewRation = viewW/viewH;
		// In the example the view ratio 1 is not above the bitmap ratio 2, so the else branch
		// keeps the full height 200, takes width 200 and starts at x = (400-200)/2 = 100, giving
		// source (100,0)-(300,200). A wider view crops top and bottom instead.
		float bitmapRation = bitmapW/bitmapH;
		float x = 0;
		float y = 0;
		float srcWidth;
		float srcHeight;
		if(viewRation>bitmapRation){
			srcWidth = bitmapW;
			float scale = bitmapW/viewW;
			srcHeight = viewH*scale;
			y = (bitmapH-srcHeight)/2;
		}
		else{
			srcHeight = bitmapH;
			float scale = bitmapH/viewH;
			srcWidth = viewW*scale;
			x = (bitmapW-srcWidth)/2;
		}
		
		// The scaling above makes the bitmap at least as large as the view on both sides, so these
		// resolve to the view size, 200x200 in the example.
		float width = Math.min(viewW, bitmapW);
		float height = Math.min(viewH, bitmapH);
		
		final Rect srcRect = new Rect((int)x, (int)y, (int)(x+srcWidth), (int)(y+srcHeight));
		final Rect destRect = new Rect(0, 0, (int)width, (int)height);
		final int intWidth = (int)width;
		final int intHeight = (int)height;
		final Bitmap bitmapTmp = bitmap;
		try {
    		bitmap = getRoundedCornerBitmap(bitmapTmp,
    				srcRect,
    				destRect, 
    				intWidth, 
    				intHeight);
    	} catch (OutOfMemoryError e) {
    			// On OutOfMemoryError the scaled but uncropped, unrounded bitmap is returned.
    			L.e(e, "Can't create bitmap with rounded corners. Not enough memory.");
    	}
		return bitmap;
	}
	private static Bitmap getRoundedCornerBitmap(Bitmap bitmap,
											Rect srcRect,
											Rect destRect, 
											int width, 
											int height) {
        // ARGB_8888 gives the output an alpha channel, which the transparent corners need.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff000000;
        final Paint paint = new Paint();

        final RectF rectF = new RectF(destRect);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // The opaque rounded rectangle is the mask. It must be drawn before the transfer mode is
        // set.
        canvas.drawRoundRect(rectF, ROUND_PIXELS, ROUND_PIXELS, paint);

        // SRC_IN keeps bitmap pixels only where the mask was drawn, so the corners stay
        // transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, srcRect, destRect, paint);

        return output;
    }
	
	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
    	Bitmap bitmapTmp = prepareBitmap(bitmap, imageAware);
    	imageAware.setImageBitmap(bitmapTmp);
    	animate(imageAware,100);
    }
   
    private void animate(ImageAware imageAware, int durationMillis) {
    }
}
