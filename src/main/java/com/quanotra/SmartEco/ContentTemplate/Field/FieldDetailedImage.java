package com.quanotra.SmartEco.ContentTemplate.Field;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.UI.RemoteImageView;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SquareWidgetUtil;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Displays an image.
 * 
 * Binds to fields:
 * - "image" (Value can either be a local file system path or a http:// URL).
 */
public class FieldDetailedImage implements IField<IDataWrapper> {
	public static final String FIELD_ID = "FieldDetailedImage";
	
	/**
	 * Fallback size for a view that has not been laid out yet, where getWidth or getHeight returns
	 * 0. Bitmaps are then scaled to 194 x 90.
	 */
	private final int DEFAULT_BITMAP_WIDTH = 194;
	private final int DEFAULT_BITMAP_HEIGHT = 90;
	


	/**
	 * Inspects if the given path is a valid url
	 * 
	 * @param path
	 * @return true if the path parses as a URL
	 */
	private static boolean isUrl(String path) {
		// Any string java.net.URL accepts counts, including schemes other than http.
		boolean retVal = false;

		try {
			new URL(path);
			retVal = true;
		} catch (MalformedURLException e) {
		}

		return retVal;
	}

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View dataBinderLayout) {
		String imagePath = dataWrapper.getValueForKey("image");

		// Hide the view if we don't have an image path.
		if (imagePath != null) {
			// A RemoteImageView is only shown for URLs and is hidden for local paths. No image is
			// assigned to it here.
			if (dataBinderLayout instanceof RemoteImageView) {

				if (!isUrl(imagePath)) {
					dataBinderLayout.setVisibility(View.INVISIBLE);
					return true;
				}

				Logger.i("FieldDetailedImage", "online image url: " + imagePath);
			} else {
				int bitmapWidth = dataBinderLayout.getWidth();
				int bitmapHeight = dataBinderLayout.getHeight();

				// If the width or height is zero, fall back to settings for
				// square widget.
				if (bitmapWidth == 0 || bitmapHeight == 0) {
					bitmapWidth = DEFAULT_BITMAP_WIDTH;
					bitmapHeight = DEFAULT_BITMAP_HEIGHT;
				}

				Bitmap originalImage = SquareWidgetUtil.loadScaledBitmap(
						imagePath, bitmapWidth, bitmapHeight);

				// Hide the view if we don't have an image.
				if (originalImage == null) {
					dataBinderLayout.setVisibility(View.INVISIBLE);
					return true;
				}

				// Recycle the previously shown bitmap before replacing it.
				BitmapDrawable drawable = (BitmapDrawable) ((ImageView) dataBinderLayout)
						.getDrawable();
				if (drawable != null) {
					drawable.getBitmap().recycle();
				}

				((ImageView) dataBinderLayout).setImageBitmap(originalImage);
			}

			dataBinderLayout.setVisibility(View.VISIBLE);
		} else {
			dataBinderLayout.setVisibility(View.INVISIBLE);
		}

		return true;
	}
}
