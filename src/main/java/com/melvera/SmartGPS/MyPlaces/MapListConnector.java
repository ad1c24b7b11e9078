package com.melvera.SmartGPS.MyPlaces;

import android.widget.AbsListView;
import android.widget.ListView;

import com.quanotra.Common.GeographicRect;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Puts the places of a list's visible rows on a map: while the list is shown, the map holds the icon that the
 * icon provider gives each visible row, and as the list scrolls or is laid out again the icons follow the rows
 * now visible. With fitMapToIcons, the map's camera then shows all of them. Hidden, the list has no icons on
 * the map. Used on the main thread.
 */
public class MapListConnector implements AbsListView.OnScrollListener {

    private final MapController mMapController;
    private final MapIconProvider mIconProvider;
    private final ListView mListView;
    private final boolean mFitMapToIcons;
    /** The icons on the map, by their ids there. */
    private final Map<Integer, MapIcon> mShownIcons = new LinkedHashMap<Integer, MapIcon>();
    private boolean mShown;

    public MapListConnector(MapController mapController, MapIconProvider iconProvider, ListView listView,
                            boolean fitMapToIcons) {
        mMapController = mapController;
        mIconProvider = iconProvider;
        mListView = listView;
        mFitMapToIcons = fitMapToIcons;
        listView.setOnScrollListener(this);
    }

    /**
     * Shows the icons of the rows visible now, or takes the list's icons off the map.
     */
    public void showVisibleItems(boolean show) {
        mShown = show;
        onVisibleItemsChanged(mListView.getFirstVisiblePosition(), mListView.getChildCount());
    }

    /**
     * The rows from first on, count of them, are visible: their icons take the place of those on the map.
     */
    public void onVisibleItemsChanged(int first, int count) {
        List<MapIcon> icons = new ArrayList<MapIcon>();
        for (int i = first; mShown && i < first + count; i++) {
            MapIcon icon = mIconProvider.getIcon(i);
            if (icon != null) {
                icons.add(icon);
            }
        }
        List<Integer> gone = new ArrayList<Integer>();
        for (Iterator<Map.Entry<Integer, MapIcon>> it = mShownIcons.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<Integer, MapIcon> shown = it.next();
            // an icon already on the map stays there
            if (!icons.remove(shown.getValue())) {
                gone.add(shown.getKey());
                it.remove();
            }
        }
        if (gone.isEmpty() && icons.isEmpty()) {
            return;
        }
        mMapController.beginIconTransaction();
        try {
            for (Integer id : gone) {
                mMapController.removeIcon(id);
            }
            for (MapIcon icon : icons) {
                mShownIcons.put(mMapController.addIcon(icon), icon);
            }
        } finally {
            mMapController.endIconTransaction();
        }
        if (mFitMapToIcons && !mShownIcons.isEmpty()) {
            GeographicRect rectangle = new GeographicRect();
            for (MapIcon icon : mShownIcons.values()) {
                rectangle.expandToIncludeCoord(icon.getPosition());
            }
            mMapController.getCamera().showRectangle(rectangle);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        onVisibleItemsChanged(firstVisibleItem, visibleItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
