package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * A bundle that {@link BundleDownloader} fetches and {@link BundleDownloadService} installs: the
 * files the server offers, where they are saved, the post-processor that moves them into place, and
 * the texts that report each step. It travels to {@link BundleDownloadActivity} in an intent, so it is
 * Parcelable; the context is not parcelled and is set again with {@link #setContext(Context)}.
 */
public abstract class BundleProvider implements Parcelable {

    public enum DownloadType {
        RESOURCES,
        MAPS
    }

    public enum MessageType {
        STARTED,
        STOPPED,
        FAILED,
        FINISHED,
        DOWNLOADING,
        VERIFYING
    }

    /**
     * Why a download ended early; {@link BundleDownloader} returns the ordinal as its result.
     */
    public enum FailedType {
        UNKNOWN,
        INSUFFICIENT_STORAGE,
        FAILED_NETWORK_CANNOT_CONNECT,
        FAILED_NETWORK_LOST,
        FAILED_VERIFICATION,
        CANCELLED
    }

    /**
     * Told, on the post-processor's thread, how the post-processing ended.
     */
    public interface PostProcessProgressListener {
        void onCompletion();

        void onFailure();
    }

    /**
     * One file of a bundle: its name in the save path, its length in bytes, where it is fetched
     * from, and the lowercase hex MD5 of its content.
     */
    public static final class BundleFile implements Parcelable {
        public static final Parcelable.Creator<BundleFile> CREATOR = new Parcelable.Creator<BundleFile>() {
            @Override
            public BundleFile createFromParcel(Parcel source) {
                return new BundleFile(source.readString(), source.readLong(), (URL) source.readSerializable(),
                        source.readString());
            }

            @Override
            public BundleFile[] newArray(int size) {
                return new BundleFile[size];
            }
        };

        private final String mName;
        private final long mLength;
        private final URL mURL;
        private final CharSequence mMD5;

        public BundleFile(String name, long length, URL url, CharSequence md5) {
            mName = name;
            mLength = length;
            mURL = url;
            mMD5 = md5;
        }

        public String getName() {
            return mName;
        }

        public long getLength() {
            return mLength;
        }

        public URL getURL() {
            return mURL;
        }

        public CharSequence getMD5() {
            return mMD5;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mName);
            dest.writeLong(mLength);
            dest.writeSerializable(mURL);
            dest.writeString(mMD5 == null ? null : mMD5.toString());
        }
    }

    private Context mContext;
    /**
     * Set by the service on its thread and read by the post-processor on its own.
     */
    protected volatile PostProcessProgressListener mPostProcessProgressListener;

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public void setPostProcessProgressListener(PostProcessProgressListener listener) {
        mPostProcessProgressListener = listener;
    }

    /**
     * @return the directory the files are downloaded into
     */
    public abstract File getSavePath();

    public abstract DownloadType getType();

    public abstract int getTotalFilesCount();

    /**
     * @return the bytes of all the files to download
     */
    public abstract long getTotalLength();

    public abstract boolean requirePostProcess();

    /**
     * @return the work that installs the verified files; it reports to the post-process listener
     */
    public abstract Runnable getPostProcessor();

    /**
     * @return the string resource that describes the post-processing
     */
    public abstract int getPostProcessorDescription();

    public abstract int getMessageIDForType(MessageType messageType);

    public abstract int getMessageIDForType(FailedType failedType);

    /**
     * @return the files of the newest bundle the server offers above the installed one, or an
     * empty list when there is none
     */
    public abstract List<BundleFile> getFileList() throws IOException;

    public abstract void cleanupFailedDownloads(List<BundleFile> failedFiles);

    /**
     * @return the preference key under which the installed version code is kept
     */
    public abstract String getVersionCheckerSavedKey();

    public abstract ResourceBundleVersionChecker getBundleVersionChecker();

    /**
     * @return whether the server offers a newer bundle than the installed one
     */
    public abstract boolean checkForUpdates() throws IOException;
}
