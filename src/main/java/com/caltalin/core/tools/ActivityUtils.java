/*
 * Static helpers for the shelf's views: finding a live list row, decoding a subsampled bitmap,
 * converting dp and fitting a size into a frame.
 */
package com.caltalin.core.tools;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ListView;

import java.io.IOException;
import java.io.InputStream;

public class ActivityUtils {
	/**
	 * The row view of the given adapter position when it is laid out, or null. Header views come
	 * before the adapter's rows.
	 */
	public static View getLiveListChild(ListView list, int position) {
		// With one header, first visible position 1 and position 2, child 2 is taken; getChildAt
		// gives null outside the laid-out children.
		return list.getChildAt(position + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	/**
	 * Decodes the stream, subsampled so that the bitmap is not much larger than width x height.
	 * Null when the stream is missing or holds no image.
	 */
	public static Bitmap decodeBitmap(InputStream in, int width, int height) {
		if(in == null)
			return null;
		try(InputStream stream = in) {
			// The stream is read whole so the bytes can be decoded twice, once for the bounds and
			// once for the pixels.
			byte[] data = stream.readAllBytes();
			BitmapFactory.Options o = new BitmapFactory.Options();
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			o.inSampleSize = 1;
			// The sample doubles while the next step still covers both targets: 800x600 into
			// 200x150 goes 1, 2, 4 and stops, giving 200x150.
			while(o.outWidth / (o.inSampleSize * 2) >= width && o.outHeight / (o.inSampleSize * 2) >= height)
				o.inSampleSize *= 2;
			o.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, o);
		} catch(IOException e) {
			return null;
		}
	}

	public static int dpToPx(int dp) {
		return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
	}

	/**
	 * Fits a width x height image into a frameWidth x frameHeight frame, keeping its aspect.
	 */
	public static Embed embed(int frameWidth, int frameHeight, int width, int height) {
		Embed e = new Embed();
		// The smaller ratio wins: a 60x100 image in a 120x160 frame gets min(2, 1.6) = 1.6 and
		// fits as 96x160.
		e.factor = Math.min((float) frameWidth / width, (float) frameHeight / height);
		e.x = width * e.factor;
		e.y = height * e.factor;
		return e;
	}
}
