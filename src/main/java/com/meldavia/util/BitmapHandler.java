/*
 * Decodes images from app resources or files into bitmaps of an exact requested size while
 * limiting memory use. Each decoder first reads only the image bounds and passes them to
 * calculateInSampleSize, which picks a power-of-two downsampling factor. It then decodes at that
 * factor and stretches the result to the requested width and height with createScaledBitmap,
 * whatever the aspect ratio. The region overload decodes just a rectangle of a file through
 * BitmapRegionDecoder, using the rectangle size as the bounds. getBitmapSize reads a file's
 * dimensions without decoding pixels.
 */
package com.meldavia.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;

public class BitmapHandler {

	public static int[] getBitmapSize(String _fileName) {

		// This fixed pair is returned unchanged when an exception is thrown before the bounds are
		// copied in.
		int[] retVal = { 4170, 6048 };

		try {
			
			// Leemos solo las dimensiones del fichero
			final BitmapFactory.Options options = new BitmapFactory.Options();
			// With inJustDecodeBounds set, the decoder allocates no pixels and only fills outWidth
			// and outHeight.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(_fileName, options);

			retVal[0] = options.outWidth;
			retVal[1] = options.outHeight;
			
			Log.d("TFT", "BitmapHandler. getBitmapSize " + retVal[0]+ ", " + retVal[1]);

		} catch (Exception ex) {
			Log.d("TFT", "BitmapHandler. getBitmapSize. Error: " + ex.getMessage());
		}

		return retVal;
	}
	
	/**
	 * Doubles the factor while half of each dimension divided by it still exceeds the request.
	 * Example: height 4000, width 3000, request 1000x750 gives halves 2000 and 1500. Factor 1
	 * passes (2000>1000, 1500>750) and becomes 2. Then 1000>1000 fails, so 2 is returned and the
	 * decode yields 2000x1500.
	 */
	public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        
		int inSampleSize = 1;
		int height = options.outHeight;
        int width = options.outWidth;
        
        Log.d("TFT", "BitmapHandler. calculateInSampleSize h, reqH, w, reqW: " + height + "," +reqHeight+ "," + width+","+reqWidth);
        
		try {
			// An image within the requested size in both dimensions keeps factor 1 and is decoded
			// at full resolution.
			if (height > reqHeight || width > reqWidth) {

				final int halfHeight = height / 2;
				final int halfWidth = width / 2;

				while ((halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
					inSampleSize *= 2;
				}
			}
			Log.d("TFT", "BitmapHandler. calculateInSampleSize inSampleSize: " + inSampleSize);
		} catch (Exception ex) {
			Log.d("TFT", "BitmapHandler. calculateInSampleSize error: " + ex.getMessage());
			// If anything throws, a factor of 8 is used instead.
			inSampleSize = 8;
		}

		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromResource(Resources _res,
			int _resId, int _reqWidth, int _reqHeight) {

		Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource FullImage. Starting...");

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This bounds-only pass fills the out fields that calculateInSampleSize reads.
		BitmapFactory.decodeResource(_res, _resId, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, _reqWidth,
				_reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		
		Bitmap resizedBitmap = null;
		
		try {
			
			Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource FullImage. Trying inSampleSize: "+ options.inSampleSize);
			
			// inJustDecodeBounds was cleared just above; otherwise this decode would return no
			// bitmap.
			resizedBitmap = BitmapFactory.decodeResource(_res, _resId, options);
			// Forces exactly _reqWidth x _reqHeight, so the aspect ratio changes when the
			// request's ratio differs from the image's. Filter false means unfiltered scaling.
			resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, _reqWidth, _reqHeight,false);
			
		} catch (Exception ex) {
			Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource FullImage. Error: "+ ex.getMessage());
			options.inSampleSize *= 2;
		}
			
		return resizedBitmap;
	}

	public static Bitmap decodeSampledBitmapFromResource(String _fileName,
			int _x1, int _y1, int _x2, int _y2, int _reqWidth, int _reqHeight) {

		Bitmap resizedBitmap = null;
		BitmapRegionDecoder mRegionDecoder = null;

		Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource Partial Image. Starting...");

		try {
			// If opening fails, mRegionDecoder stays null and decodeRegion below throws. The catch
			// logs that, and null is returned.
			mRegionDecoder = BitmapRegionDecoder.newInstance(_fileName, false);
		} catch (Exception ex) {
			Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource Partial Image. Error open decoder: "+ ex.getMessage());
		}

		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// No file is read here. The rectangle's width and height go into the out fields so
		// calculateInSampleSize treats the region as the whole image. Example:
		// (100,200)-(1100,900) gives 1000x700.
		options.outWidth = _x2 - _x1;
		options.outHeight = _y2 - _y1;
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, _reqWidth,_reqHeight);

		options.inJustDecodeBounds = false;

		try {
			Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource Partial Image. Trying inSampleSize: "+ options.inSampleSize);
			
			// Rect takes left, top, right and bottom in image pixels. The sample size shrinks the
			// decoded region before the final scale.
			resizedBitmap = mRegionDecoder.decodeRegion(new Rect(_x1, _y1, _x2,_y2), options);
			resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, _reqWidth, _reqHeight,false);
		} catch (Exception ex) {
			Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource Partial Image. Error: "+ ex.getMessage());
		}
		// Frees the decoder whether or not decoding succeeded.
		if (mRegionDecoder != null) mRegionDecoder.recycle();

		return resizedBitmap;
	}
	
	/**
	 * Same two-pass flow as the resource overload, but bounds and pixels are read from a file
	 * path.
	 */
	public static Bitmap decodeSampledBitmapFromResource(String _fileName,
			int _reqWidth, int _reqHeight) {

		Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource FullImage. Starting...");

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(_fileName, options);

		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, _reqWidth,
				_reqHeight);

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		
		Bitmap resizedBitmap = null;
		
		try {
			
			Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource FullImage. Trying inSampleSize, ReqWith, ReqHeight: "+ options.inSampleSize+", "+_reqWidth+", "+_reqHeight);
			
			resizedBitmap = BitmapFactory.decodeFile(_fileName, options);
			resizedBitmap = Bitmap.createScaledBitmap(resizedBitmap, _reqWidth, _reqHeight,false);
			
		} catch (Exception ex) {
			Log.d("TFT", "BitmapHandler. decodeSampledBitmapFromResource FullImage. Error: "+ ex.getMessage());
			options.inSampleSize *= 2;
		}
			
		return resizedBitmap;
	}
	
}
