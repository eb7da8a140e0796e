/*
 * Trims the bottom of a bitmap. Scanning upward, it counts each row that holds a pixel whose four
 * bytes are not all equal, and stops at the first row where every pixel's four bytes match. That
 * count is cut from the height, and null is returned when every row is counted.
 */
package com.lanmeria.bible.widgets;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

public class LanmeriaImageUtil {

	public static Bitmap sizePageImage(Bitmap original) {
		int height = original.getHeight();
		int width = original.getWidth();
		int count = 0;
		// Sized for four bytes per pixel, matching the stride used in the scan.
		byte[] buffer = new byte[width * height * 4];
		original.copyPixelsToBuffer(ByteBuffer.wrap(buffer));
			for (int y=height-1; y>=0; y--) {
				int rowWord = width * 4 * y;
				boolean scrubLine = true;
				for (int x=0; x<width; x++) {
					int wordIndex = rowWord + x * 4;
					// A pixel with four equal bytes, such as 0xFFFFFFFF, keeps the row a candidate
					// to stop at.
					if (buffer[wordIndex]!=buffer[wordIndex+1] || buffer[wordIndex+1]!=buffer[wordIndex+2]
							|| buffer[wordIndex+2]!=buffer[wordIndex+3]) {
						scrubLine = false;
						count++;
						break;
					}
				}
				if (scrubLine)
					break;
			}
		Log.d("Lanmeria", "image height is " + height + " and count is " + count);
		if (count<height) {
			return Bitmap.createBitmap(original, 0, 0, width, height-count);
		}
		return null;
	}

}
