package com.quanotra.SmartEco.UI;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * View that renders a remote image.
 */
public class RemoteImageView extends ImageView {

	private static final String TAG = "RemoteImageView";

	// Maximum number of images kept in the shared cache.
	private static final int CACHE_SIZE = 64;

    /**
     * Image cache, shared across all RemoteImageView instances.
     */
    private static final ImageCache smCache = new ImageCache(CACHE_SIZE);

    /**
     * Background downloading task.
     */
    private DownloadImageTask mDownloadImageTask;

    /**
     * URL of image last downloaded or set.
     */
    private String mUrl;

    /**
     * Flag that is true, if content of the ImageView comes from a map tile loaded
     * from the CloudMade servers.
     */
    private boolean mIsCloudMadeUrl;

    /**
     * @param context Host context.
     * @param attrs Attributes.
     */
    public RemoteImageView(Context context, AttributeSet attrs) {

        super(context, attrs);
    }

    /**
     * @param context Host context.
     * @param attrs Attributes.
     * @param defStyle Default style.
     */
    public RemoteImageView(Context context, AttributeSet attrs, int defStyle) {

        super(context, attrs, defStyle);
    }

    /**
     * @param context Host context.
     */

    public RemoteImageView(Context context) {

        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);

        // if the view dimension changes, and we have a cloudmade URL, we need to
        // update the image URL to get a map with the correct size.
        // if the size is 0, don't bother, though (this is used to
        // indicate that we don't need a cloudmade-generated map tile)
        if (mUrl != null && w != 0 && h != 0) {
            // updateImage runs for any non-null mUrl. For a plain URL it just finds the cached
            // image again. For a map-tile URL it rebuilds the size suffix for the new dimensions.
            updateImage();
        }
    }

    @Override
    protected void onAnimationEnd() {

        // After the fade-in the task reference is dropped, so the next startDownloadTask has
        // nothing to cancel.
        mDownloadImageTask = null;

        // updateImage hid the view while the download ran. It is shown again only once the fade-in
        // has finished.
        setVisibility(VISIBLE);
        super.onAnimationEnd();
    }

    /**
     * @return Url of current image.
     */
    public String getUrl() {

        return mUrl;
    }

    /**
     * @param url Url to fetch image for view.
     */
    public void setUrl(String url) {

    	setUrl(url, true);
    }

    /**
     * @param url Url to fetch image for view.
     * @param cloudmade Flag that is true, if the given url redirects to a map
     * tile from the CloudMade servers. In this case, we automatically append
     * extra data to the URL to ensure the correct map tile size.
     */
    public void setUrl(String url, boolean cloudmade) {

    	// A null url clears and hides the view. With mUrl null, onSizeChanged no longer triggers a
    	// reload.
    	if(url == null) {
    		if (mDownloadImageTask != null) {
    			mDownloadImageTask.cancel(true);
    			mDownloadImageTask = null;
    		}
    		setImageDrawable(null);
    		mUrl = null;
    		setVisibility(INVISIBLE);
    		return;
    	}

    	// Setting the same URL again does nothing, not even updating mIsCloudMadeUrl. Repeated
    	// setUrl calls therefore never restart a download.
    	if(!url.equals(mUrl)) {
        	mIsCloudMadeUrl = cloudmade;
            mUrl = url;
            updateImage();
        }
    }

    /**
     * Updates the ImageView with the current image URL. Extracted into its
     * own method, so we can both call it from setUrl(String) and onSizeChanged(int, int, int, int).
     */
    private void updateImage() {

        // first try to load it from the cache
        String effectiveUrl = mUrl;

        if (mIsCloudMadeUrl) {
            // append the map size in pixels
            effectiveUrl = createCloudMadeUrl(mUrl);
        }
        // The cache key is the effective URL, so each view size of a map tile is cached as its own
        // entry.
        Drawable bitmap = smCache.get(effectiveUrl);
        if (bitmap != null) {
            if (mDownloadImageTask != null) {
                mDownloadImageTask.cancel(true);
                mDownloadImageTask = null;
            }
            // get the drawable from the cache
            setImage(bitmap);
            setVisibility(VISIBLE);
        } else {
            // disable the ImageView for now
            setImageDrawable(null);
            setVisibility(INVISIBLE);

            // no image in cache, trigger downloading image
            // Note: If we have a cloudmade URL, we cannot download here with an empty size
            // yet, because we don't know the size of the ImageView yet.
            if (!mIsCloudMadeUrl || !effectiveUrl.equals(mUrl)) {
                // When mIsCloudMadeUrl is set and the view has no size yet, createCloudMadeUrl
                // returns mUrl unchanged and nothing is downloaded. onSizeChanged starts the
                // download once a size is known.
                startDownloadTask(effectiveUrl);
            }
        }
    }

    /**
     * Add size-dependent part to cloudmade url for dynamic map tile sizing.
     *
     * @param url URL
     */
    private String createCloudMadeUrl(String url) {

        // Content area without padding. It is 0 before the first measure pass.
        int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        int height = getMeasuredHeight() - getPaddingTop() - getPaddingBottom();

        // A zero dimension leaves the URL unchanged, which updateImage treats as "size not known
        // yet".
        if(width == 0 || height == 0) {
        	return url;
        }

        // Use "HYBRID" base map
        return url + "/HYBRID.magellan." + width + "x" + height + "/";
    }

    /**
     * Sets the image to the image view, possibly adjusting the matrix.
     *
     * @param bitmap Image to show.
     */
    private void setImage(Drawable bitmap) {

        // If the scale type is matrix, we need to apply the
        // proper transformation.
        if (getScaleType() == ScaleType.MATRIX) {
            int width = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
            int bitmapWidth = bitmap.getIntrinsicWidth();

            Matrix m = new Matrix();

            // calculate a proper scale matrix, rescaling image to fit width
            float scale = width / (float) bitmapWidth;
            // Uniform scale that fits the content width. For example, a content width of 300 and
            // an intrinsic width of 150 give 2.0 on both axes.
            m.setScale(scale, scale);

            setImageMatrix(m);
        }
        setImageDrawable(bitmap);
    }

    /**
     * Starts a download operation for an image in a background thread.
     *
     * @param url URL
     */
    private void startDownloadTask(String url) {

        // Cancel any running download before starting a new one.
        if (mDownloadImageTask != null) {
        	// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded
        	// image is neither cached nor shown.
        	mDownloadImageTask.cancel(true);
        }

        mDownloadImageTask = new DownloadImageTask(url);
        mDownloadImageTask.execute();
    }

    /**
     * Image cache implementation.
     */
    private static class ImageCache extends LinkedHashMap<String, Drawable> {

        private final int mCacheSize;

        /**
         * @param size Size of cache.
         */
        ImageCache(int size) {

            // Access order true makes get() move an entry to the end, so the eldest entry is the
            // least recently used. With at most size + 1 entries present, the table never has to
            // grow.
            super(size + 1, 1.1f, true);

            mCacheSize = size;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Drawable> eldest) {

            // Called after every put. When the 65th entry arrives, the least recently used one is
            // dropped, so the cache keeps at most 64.
            return size() > mCacheSize;
        }
    }

    /**
     * The URL comes in through the constructor, so execute() is called without arguments and arg0
     * is unused.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Drawable> {
        private String mDownloadingUrl;

        /**
         * @param url URl to download
         */
        public DownloadImageTask(String url) {

            super();
            mDownloadingUrl = url;
        }

        @Override
        protected Drawable doInBackground(String... arg0) {

            Drawable result = null;

            try {
                URL aURL = new URL(mDownloadingUrl);
                URLConnection conn = aURL.openConnection();
                InputStream bis = new BufferedInputStream(conn.getInputStream());

                try {
                    // decode the bitmap
                    result = Drawable.createFromStream(bis, null);
                } catch (Exception e) {
                    Logger.e(TAG, "failed to create drawable from stream, url:" + mDownloadingUrl);
                } finally {
                    // Runs even when decoding throws, so the stream is closed on both paths.
                    bis.close();
                }
            } catch (Exception e) {
                // Any URL, connection or read failure yields null. onPostExecute ignores null,
                // which leaves the view hidden.
                Logger.v(TAG, "Error downloading " + mDownloadingUrl);
                result = null;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Drawable result) {

            // Runs on the UI thread, like updateImage, so the shared cache is only read and
            // written from that thread. The key is the effective URL that updateImage looks up.
            if (result != null) {
                // got an image
                smCache.put(mDownloadingUrl, result);
                setImage(result);
                Animation animation=AnimationUtils.loadAnimation(RemoteImageView.this.getContext(),R.anim.fade_in_animation);
                // When the animation ends, onAnimationEnd makes the view visible.
                startAnimation(animation);
            }
        }
    }
}
