package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;

/**
 * A square's adapter whose empty view tells why there is nothing to show: the square's updates
 * are off in the settings (the setting holds its disabled value), there is no connection (the list
 * is in error), or nothing was found. A state without a text of its own shows the next one's.
 *
 * @param <T> the points
 * @param <F> the fields
 */
public abstract class SquareStatusAdapter<T extends LocalDataPoint, F> extends LocalDataPointAdapter<T, F> {

    /** The empty view's layout and its views. */
    public static class EmptyViewResources {
        final int mLayoutId;
        final int mTopImageId;
        final int mTopBackgroundId;
        final int mBottomImageId;
        final int mBottomTextId;

        public EmptyViewResources(int layoutId, int topImageId, int topBackgroundId, int bottomImageId,
                                  int bottomTextId) {
            mLayoutId = layoutId;
            mTopImageId = topImageId;
            mTopBackgroundId = topBackgroundId;
            mBottomImageId = bottomImageId;
            mBottomTextId = bottomTextId;
        }
    }

    protected final IResourceProvider mResourceProvider;
    private final int mSettingsKey;
    private final int mSettingsDisabledValue;
    private final EmptyViewResources mEmptyViewResources;
    private final View mEmptyView;
    private int mBottomImage;
    private int mDisabledImage;
    private int mDisabledText;
    private int mNoServiceText;
    private int mNoDataText;

    /**
     * @param settingsKey           the string resource of the key of the square's updates setting
     * @param settingsDisabledValue the string resource of its value when updates are off
     */
    public SquareStatusAdapter(Context context, IResourceProvider res, int defaultListItemLayout,
                               Map<F, Integer> fieldViewIdMap, int settingsKey, int settingsDisabledValue,
                               LocalDataPointManager.ListType type, EmptyViewResources emptyViewResources) {
        super(context, defaultListItemLayout, fieldViewIdMap, type);
        mResourceProvider = res;
        mSettingsKey = settingsKey;
        mSettingsDisabledValue = settingsDisabledValue;
        mEmptyViewResources = emptyViewResources;
        mEmptyView = LayoutInflater.from(context).inflate(emptyViewResources.mLayoutId, null);
    }

    /** The empty view's images and texts (0 for none). */
    public void setEmptyView(int topImageId, int topBackgroundId, int bottomImageId, int disabledImageId,
                             int disabledTextId, int noServiceTextId, int noDataTextId) {
        ((ImageView) mEmptyView.findViewById(mEmptyViewResources.mTopImageId)).setImageResource(topImageId);
        ((ImageView) mEmptyView.findViewById(mEmptyViewResources.mTopBackgroundId)).setImageResource(topBackgroundId);
        mBottomImage = bottomImageId;
        mDisabledImage = disabledImageId;
        mDisabledText = disabledTextId;
        mNoServiceText = noServiceTextId;
        mNoDataText = noDataTextId;
        updateEmptyView();
    }

    public View getEmptyView() {
        return mEmptyView;
    }

    @Override
    public void setList(LocalDataPointList list) {
        super.setList(list);
        updateEmptyView();
    }

    private void updateEmptyView() {
        String setting = PreferenceManager.getDefaultSharedPreferences(mContext)
                .getString(mContext.getString(mSettingsKey), null);
        boolean disabled = mDisabledText != 0 && mContext.getString(mSettingsDisabledValue).equals(setting);
        int text = disabled ? mDisabledText : (hasError() && mNoServiceText != 0) ? mNoServiceText : mNoDataText;
        ((ImageView) mEmptyView.findViewById(mEmptyViewResources.mBottomImageId))
                .setImageResource(disabled ? mDisabledImage : mBottomImage);
        TextView textView = (TextView) mEmptyView.findViewById(mEmptyViewResources.mBottomTextId);
        if (text == 0) {
            textView.setText("");
        } else {
            textView.setText(text);
        }
    }
}
