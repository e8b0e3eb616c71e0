/*
 * Decodes a Bitmap from a stream that subclasses supply through getInputStream, optionally
 * downsampled toward a target width. In APPROXIMATE mode with a positive width, the source width
 * comes from knownWidth or from a bounds-only decode. inSampleSize is then set and the image is
 * decoded again. Before that second decode the stream is rewound by mark/reset, or closed and
 * reopened, so getInputStream must hand out a new stream on each call.
 */
package com.raltavik.commons.controls;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public abstract class BitmapProvider{
	
	public Bitmap getBitmap(BitmapFactory.Options options) throws IOException{
		// FULL mode ignores the width and decodes at full size.
		return getBitmap(options, ScaleMode.FULL, 0);
	}
	
	public Bitmap getBitmap(
			BitmapFactory.Options options, ScaleMode mode, int targetWidth) throws IOException{
		// A knownWidth of -1 forces the bounds pass whenever scaling applies.
		return getBitmapOptizmed(options, mode, targetWidth, -1);
	}
	
	protected final Bitmap getBitmapOptizmed(
			BitmapFactory.Options options, ScaleMode mode, int targetWidth, int knownWidth) throws IOException{
			
		// The caller's options object is changed in place: inJustDecodeBounds and inSampleSize are
		// both set on it.
		if(options == null){
			options = new BitmapFactory.Options();
			options.inPurgeable = false;
		}
		
		InputStream stream = getInputStream();

		if(mode != ScaleMode.FULL && targetWidth > 0){
			
			if(knownWidth <= 0){
				
				// read only the bounds to learn the source width
				options.inJustDecodeBounds = true;
				if(stream.markSupported())
					stream.mark(Integer.MAX_VALUE);
				
				BitmapFactory.decodeStream(stream, null, options);
				knownWidth = options.outWidth;
			}
			
			options.inSampleSize = calculateInSampleSize(knownWidth, targetWidth);
			
			// Still true only if the bounds pass ran, which consumed the stream, so it must be
			// rewound before the real decode.
			if(options.inJustDecodeBounds){
				
				options.inJustDecodeBounds = false;
				
				if(stream.markSupported())
					stream.reset();
				else {
					stream.close();
					stream = getInputStream();
				}
			}
		}

        Bitmap bitmap;
        
        try{
        	
        	bitmap = BitmapFactory.decodeStream(stream, null, options);
        	
        }finally{
        	
        	// Closed even when decoding throws.
        	stream.close();
        }
        
        return bitmap;
	}
	
	private Bitmap checkBitmapSize(Bitmap bitmap, int targetWidth){

		Bitmap resizedBitmap = bitmap;
		
		if(targetWidth > 0 && bitmap.getWidth() > targetWidth){
			
			float ratio = (float)(bitmap.getScaledWidth(bitmap.getDensity()))
					/(float)(bitmap.getScaledHeight(bitmap.getDensity()));
			
			int newWidth = targetWidth;
			int newHeight = (int)(targetWidth / ratio);
			
			resizedBitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true); //scaled to another bitmap.
			bitmap.recycle();
		}
		
		return resizedBitmap;
	}
	
	/**
	 * Floor keeps the decoded width at or above reqWidth; e.g. 1000 and 300 give 3, and
	 * BitmapFactory rounds that down to a power of two, 2, so the width becomes 500. A width at or
	 * below reqWidth gives 1.
	 */
	private static int calculateInSampleSize(int width, int reqWidth){
		int inSampleSize = 1;

        if (width > reqWidth) {
            // Calculate ratios of width and requested width
            inSampleSize = (int)Math.floor((double)width / (double)reqWidth);

            Log.d("BitmapCropProvider",
					String.format("inSampleSize: %d, width:%d reqWidth:%d ratio:%.2f", 
							inSampleSize, width, reqWidth, (float)width / (float)reqWidth));
        }

        return inSampleSize;
	}
	
	protected abstract InputStream getInputStream() throws IOException;
	
	public static enum ScaleMode{
		
		APPROXIMATE,
		FULL
	}
}
