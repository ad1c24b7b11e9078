package com.melvera.SmartGPS.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.quanotra.SmartEco.Util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the image at the URL given to execute in the background and shows it in the image
 * view. An image that cannot be fetched or decoded leaves the view as it was.
 */
public class LoadImageFromUrlTask extends AsyncTask<String, Void, Bitmap> {

    private static final String TAG = "LoadImageFromUrlTask";

    private final ImageView mImageView;

    public LoadImageFromUrlTask(ImageView imageView) {
        mImageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        try {
            final InputStream in = new URL(urls[0]).openStream();
            try {
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            Logger.e(TAG, "Cannot load image " + urls[0] + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            mImageView.setImageBitmap(bitmap);
        }
    }
}
