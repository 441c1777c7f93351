package ralrarex.android.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import ralrarex.android.data.ResourceLoader;

/**
 * A plain image: a bitmap, from PNG bytes (any format BitmapFactory reads) or made blank.
 */
public class Image extends Sprite {
	static Image wrap(Bitmap b) {
		Image i = new Image();
		i.bmp = b;
		return i;
	}

	/** A blank image; without alpha it has no transparency. */
	public static Image create(int w, int h, boolean alpha) {
		return wrap(Bitmap.createBitmap(w, h, alpha ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565));
	}

	public static Image decode(byte[] png) {
		return wrap(BitmapFactory.decodeByteArray(png, 0, png.length));
	}

	/** The image in the asset of that name (through ResourceLoader). */
	public static Image load(String name) {
		return decode(ResourceLoader.load(name));
	}
}
