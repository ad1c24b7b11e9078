/*
 * Lists product information as two-line name/value rows. onCreate only sets up the layout, the
 * empty list and the Close action; the rows are built in onEngineReady, because most values are
 * read from the engine. They also come from the application's device ID, the store's user ID and
 * the software version. Version strings are cut to the part before the first dot. A car connection
 * closes the screen through the Close button.
 */
package com.melvera.SmartGPS.Settings;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows all the product information.
 */
public class ProductInfoActivity extends BaseActivityWithEngine
{
    private int mCloseBtnId;
    private ListView mList;
    /**
     * The serial number row, holding the device ID; it is set in onEngineReady.
     */
    private ProductInfoItem mSerialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_product_info);

        // The list stays empty until onEngineReady sets its adapter.
        mList = (ListView) findViewById(R.id.productInfoList);
        ControlBar controlBar = (ControlBar) findViewById(R.id.topControlBar);
        controlBar.setTitle(getString(R.string.ID_PRODUCT_INFO_HEADER));
        mCloseBtnId = controlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
    }

    @Override
    protected void onEngineReady()
    {
        super.onEngineReady();

        Resources res = getResources();
        Engine engine = EngineManager.getEngineManager().getEngine();

        ArrayList<ProductInfoItem> values = new ArrayList<ProductInfoItem>();

        mSerialNumber = new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_SERIAL_NO),
                                                          ((MainApplication) getApplication()).getDeviceID());

        values.add(mSerialNumber);
                                               
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_GEOGRAPHIC_AREA),
                        engine.getGeographicAreas()));

        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_MVC),
                                                     engine.getMVC()));

        String baseMapVer = engine.getBaseMapVersion();
        // Keeps only the text before the first dot: "12.3.4" gives "12", and a string with no dot
        // is kept whole. For "..." split returns no elements, so the full string is kept.
        String[] BaseMap = baseMapVer.split("\\.");
        if (BaseMap.length > 0)
        {
            baseMapVer = BaseMap[0];
        }
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_BASEMAP_VERSION),
                                                     baseMapVer));

        String detailedMapVer = engine.getDetailMapVersion();
        // The same rule as for the base map version: "7.1" is shown as "7".
        String[] DetailedMap = detailedMapVer.split("\\.");
        if (DetailedMap.length > 0)
        {
            detailedMapVer = DetailedMap[0];
        }
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_DETAILED_MAP_VERSION),
                                                     detailedMapVer));

        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_PRODUCT_NAME),
                                                     res.getString(R.string.ID_APP_NAME)));

        String coreVer = engine.getEngineVersion();
        // The same rule again, so only the major part of the engine version is shown.
        String[] Core = coreVer.split("\\.");
        if (Core.length > 0)
        {
            coreVer = Core[0];
        }
        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_CORE_VERSION),
                                                     coreVer));

        String userId = ((MainApplication) getApplication()).getStoreInstance().getMagellanId();
        // Show a placeholder when no user ID is available
        if (userId == null || userId.isEmpty())
        {
            userId = res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_NOT_REGISTERED);
        }

        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_USERID),
                                       userId));

        String softwareVersion = ((MainApplication) getApplication()).getSoftwareVersion();

        values.add(new ProductInfoItem(res.getString(R.string.ID_SETTINGS_GENERAL_PRODUCTINFO_SW_VERSION),
                                       softwareVersion));

        // simple_list_item_1 is passed to the ArrayAdapter, but getView below always builds its
        // rows from simple_list_item_2.
        ProductInfoAdapter adapter = new ProductInfoAdapter(this,
                android.R.layout.simple_list_item_1, values);

        mList.setAdapter(adapter);
    }

    @Override
    public void onCarConnectivityChanged(boolean carConnected)
    {
        // A car connection closes the screen by clicking the Close button found through
        // mCloseBtnId.
        if (carConnected)
        {
            ControlBar controlBar = (ControlBar) findViewById(R.id.topControlBar);
            View btnclosebtn = controlBar.findViewById(mCloseBtnId);
            btnclosebtn.performClick();
        }
        else
        {
            super.onCarConnectivityChanged(carConnected);
        }

    }

    /**
     * A label and its display value; a null value shows as empty text.
     */
    private class ProductInfoItem {
        public ProductInfoItem(String name, String value)
        {
            this.name = name;
            this.value = value;
        }
        String name;
        String value;
    }

    private class ProductInfoAdapter  extends ArrayAdapter<ProductInfoItem>
    {
        public ProductInfoAdapter(Context context, int textViewResourceId, List<ProductInfoItem> objects) {
            super(context, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(android.R.layout.simple_list_item_2,
                    parent, false);
            TextView firstLine = (TextView) rowView.findViewById(android.R.id.text1);
            TextView secondLine = (TextView) rowView.findViewById(android.R.id.text2);

            ProductInfoItem item = getItem(position);
            if (item != null)
            {
                firstLine.setText(item.name);
                secondLine.setText(item.value);
            }

            return rowView;
        }

    }
}
