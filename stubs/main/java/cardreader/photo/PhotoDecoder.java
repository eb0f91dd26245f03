/*
 * Stand-in for the ID card reader maker's card-photo decoder library (the native library that turns
 * the 1024 compressed photo bytes read from an ID card into a 102 x 126 picture). No registry
 * serves that library, so this plain stand-in is compiled with the app instead: it does no real
 * decoding, it only turns the bytes into a picture of the right size, one grey pixel per byte in
 * turn (the bytes repeat over the 12852 pixels).
 */
package cardreader.photo;

import android.graphics.Bitmap;
import android.graphics.Color;

public class PhotoDecoder {
	public static final int WIDTH = 102;
	public static final int HEIGHT = 126;

	/**
	 * Returns a 102 x 126 ARGB_8888 bitmap, or null when there are no bytes.
	 */
	public static Bitmap decode(byte[] photo) {
		if (photo == null || photo.length == 0) {
			return null;
		}
		int[] pixels = new int[WIDTH * HEIGHT];
		for (int i = 0; i < pixels.length; i++) {
			int grey = photo[i % photo.length] & 0xFF;
			pixels[i] = Color.rgb(grey, grey, grey);
		}
		return Bitmap.createBitmap(pixels, WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
	}
}
