/*
 * Shared bitmap helpers: a process-wide LRU memory cache keyed by string, and pixel operations
 * that each build a new ARGB_8888 bitmap and leave the input unchanged. Until initCache runs,
 * getCacheImage returns null and setCacheImage drops the bitmap. The brightness and blur methods
 * read the whole bitmap into one int array, row after row, so they need about four bytes a pixel
 * on top of the output.
 */
package com.zenvator.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.v4.util.LruCache;

public class ImageUtil {
	public static LruCache<String, Bitmap> mMemoryCache;

	// A memory cache of an eighth of the heap, sized in bytes.
	public static void initCache(Context context) {
		// A second call keeps the existing cache and its entries.
		if (mMemoryCache != null)
			return;
		// Example: a 256 MB heap limit gives a 32 MB cache; sizeOf below reports bytes so the
		// limit and the entries use the same unit.
		int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 8);
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};
	}

	public static Bitmap getCacheImage(String key) {
		if (mMemoryCache == null || key == null)
			return null;
		return mMemoryCache.get(key);
	}

	public static void setCacheImage(String key, Bitmap bitmap) {
		if (mMemoryCache != null && key != null && bitmap != null)
			mMemoryCache.put(key, bitmap);
	}

	// The largest centred circle of the bitmap, transparent outside.
	public static Bitmap getCircleCutBitmap(Bitmap bitmap) {
		int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// The circle is drawn first; SRC_IN then keeps the bitmap only where the circle is opaque.
		// The offsets centre the image, e.g. 200x100 gives size 100 and an x offset of -50.
		canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, (size - bitmap.getWidth()) / 2f, (size - bitmap.getHeight()) / 2f, paint);
		return output;
	}

	// Mean luminance of the pixels, 0..255.
	public static float getImageBrightness(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		if (pixels.length == 0)
			return 0;
		double sum = 0;
		for (int pixel : pixels) {
			// Rec. 601 luma weights; alpha is ignored, so transparent pixels count by their
			// colour.
			sum += 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
		}
		return (float) (sum / pixels.length);
	}

	// Adds value to each colour channel, clamped to 0..255.
	public static Bitmap adjustBrightness(Bitmap bitmap, int value) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Alpha is kept; e.g. red 250 plus 10 is clamped to 255, and a negative value darkens.
			pixels[i] = Color.argb(Color.alpha(p), clamp(Color.red(p) + value),
					clamp(Color.green(p) + value), clamp(Color.blue(p) + value));
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}

	private static int clamp(int value) {
		return Math.max(0, Math.min(255, value));
	}

	// A box blur of the given radius, one horizontal and one vertical pass.
	public static Bitmap fastblur(Bitmap bitmap, int radius) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		if (radius >= 1) {
			// The first pass runs along rows (step 1, next row at width), the second along columns
			// (step width, next column at 1), with length and lines swapped.
			int[] pass = blurPass(pixels, width, height, radius, 1, width);
			pixels = blurPass(pass, height, width, radius, width, 1);
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		output.setPixels(pixels, 0, width, 0, 0, width, height);
		return output;
	}

	// Averages each pixel with its neighbours within radius along lines of the given length;
	// step walks along a line, lineStep moves to the next line.
	private static int[] blurPass(int[] in, int length, int lines, int radius, int step, int lineStep) {
		int[] out = new int[in.length];
		for (int line = 0; line < lines; line++) {
			int start = line * lineStep;
			for (int i = 0; i < length; i++) {
				int a = 0, r = 0, g = 0, b = 0, count = 0;
				// The window is cut at the edges, so edge pixels average fewer neighbours: radius
				// 2 at i = 0 averages pixels 0..2, count 3.
				for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
					int p = in[start + k * step];
					a += Color.alpha(p);
					r += Color.red(p);
					g += Color.green(p);
					b += Color.blue(p);
					count++;
				}
				out[start + i * step] = Color.argb(a / count, r / count, g / count, b / count);
			}
		}
		return out;
	}
}
