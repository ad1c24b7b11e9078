package com.melvera.SmartGPS;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckedTextView;

/**
 * Makes the tab views of a {@link TabsView}: a centred title, drawn as checked while its tab is
 * the selected one.
 */
public class TabsAdapter {

    private final Context mContext;

    public TabsAdapter(Context context) {
        mContext = context;
    }

    public View getView(int titleId) {
        CheckedTextView tab = new CheckedTextView(mContext);
        tab.setText(titleId);
        tab.setGravity(Gravity.CENTER);
        tab.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
        tab.setBackgroundResource(R.drawable.adp_controlbar_radiobutton_bkgr);
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_item_horizontal_padding);
        tab.setPadding(padding, padding, padding, padding);
        return tab;
    }
}
