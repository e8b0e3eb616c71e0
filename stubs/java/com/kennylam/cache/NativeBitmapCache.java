/*
 * Stand-in for the outside library com.kennylam.cache (not served by any registry): a small working
 * replacement that keeps a bitmap's pixels in a direct buffer, off the Java heap, and restores or
 * crops copies of it. Only the members this program calls.
 */
package com.kennylam.cache;

import android.graphics.Bitmap;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

public class NativeBitmapCache {

	public static class Size {
		private final int width;
		private final int height;

		Size(int width, int height) {
			this.width = width;
			this.height = height;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}
	}

	private IntBuffer pixels;
	private final Size size;
	private final Bitmap.Config config;

	private NativeBitmapCache(Bitmap src) {
		size = new Size(src.getWidth(), src.getHeight());
		config = src.getConfig() == null ? Bitmap.Config.ARGB_8888 : src.getConfig();
		int[] colors = new int[src.getWidth() * src.getHeight()];
		src.getPixels(colors, 0, src.getWidth(), 0, 0, src.getWidth(), src.getHeight());
		pixels = ByteBuffer.allocateDirect(colors.length * 4).asIntBuffer();
		pixels.put(colors);
	}

	public static NativeBitmapCache createCopy(Bitmap src) throws IOException {
		if (src == null || src.isRecycled())
			throw new IOException("No bitmap to copy");
		return new NativeBitmapCache(src);
	}

	public Size getSize() {
		return size;
	}

	public int getByteCount() {
		return pixels == null ? 0 : pixels.capacity() * 4;
	}

	/** A new bitmap with the kept pixels; null once released. */
	public synchronized Bitmap restoreCopy() {
		if (pixels == null)
			return null;
		int[] colors = new int[pixels.capacity()];
		pixels.rewind();
		pixels.get(colors);
		Bitmap bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), config);
		bitmap.setPixels(colors, 0, size.getWidth(), 0, 0, size.getWidth(), size.getHeight());
		return bitmap;
	}

	/** Copies the given area, keeping every samples-th pixel in each direction. */
	public Bitmap cropCopy(int x, int y, int width, int height, int samples) throws IOException {
		Bitmap full = restoreCopy();
		if (full == null)
			throw new IOException("Released");
		x = Math.max(0, Math.min(x, size.getWidth() - 1));
		y = Math.max(0, Math.min(y, size.getHeight() - 1));
		width = Math.max(1, Math.min(width, size.getWidth() - x));
		height = Math.max(1, Math.min(height, size.getHeight() - y));
		Bitmap result = Bitmap.createBitmap(full, x, y, width, height);
		if (samples > 1)
			result = Bitmap.createScaledBitmap(result, Math.max(1, width / samples), Math.max(1, height / samples), true);
		if (result != full)
			full.recycle();
		return result;
	}

	public synchronized void release() {
		pixels = null;
	}
}
