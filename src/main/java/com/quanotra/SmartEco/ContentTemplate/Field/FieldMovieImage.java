package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Displays an image.
 * 
 * Binds to fields:
 * - "BoxArtImages_Full" (Value local file system path or a http:// URL).
 */
public class FieldMovieImage implements IField<IDataWrapper> {
	public static final String FIELD_ID = "FieldMovieImage";
	
	/**
	 * The config argument is not used.
	 */
	public FieldMovieImage(CommonConfig bgColorConfig) {
	}

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View dataBinderLayout) {

		String imagePath = dataWrapper.getValueForKey("BoxArtImages_Full");

		// Hide the view if we don't have an image path.
		if (imagePath != null) {
				// A non-null path is only logged. The view is not loaded or made visible, so a
				// view hidden by an earlier null bind stays hidden.
				Logger.i("FieldMovieImage", 
						"online image url:" + imagePath);

		} else {
			dataBinderLayout.setVisibility(View.INVISIBLE);
		}

		return true;
	}
}
