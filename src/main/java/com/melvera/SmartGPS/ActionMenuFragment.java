/*
 * Shows a list-based action menu as a fragment placed in a container: tapping an item runs its
 * click listener and then removes the menu, and tapping the background removes it too. show()
 * creates the fragment with a layout flag in its arguments. onCreateView inflates the chosen
 * layout, builds the adapter, then calls back a hosting activity that implements
 * ActionMenuListener so it can fill the menu through addItem. Items live in the adapter, so
 * addItem, updateItem and notifyDataSetChanged only work once onCreateView has run.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.Widget.ControlBar;

public class ActionMenuFragment extends Fragment {
    private static final String USE_LANDSCAPE_LAYOUT = "landscape";

    private ActionMenuAdapter mAdapter;
    private View mView;

    public interface ActionMenuListener {
        void onCreateActionMenu(ActionMenuFragment menu);
    }

    /**
     * Holds one row's icon resource, label and optional click action; updateItem changes mText in
     * place, so the fields are left non-final.
     */
    private static class ActionMenuItem {
        public int mIcon;
        public String mText;
        public View.OnClickListener mListener;
        public ActionMenuItem(int icon, String text, View.OnClickListener listener) {
            mIcon = icon;
            mText = text;
            mListener = listener;
        }
    }

    private static class ActionMenuAdapter extends ArrayAdapter<ActionMenuItem> {
        public ActionMenuAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row only when the list offers no recycled view to reuse; recycled rows
            // are just rebound below.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.view_menulist_item, parent, false);
            }

            ActionMenuItem item = this.getItem(position);

            ((ImageView) convertView.findViewById(R.id.icon)).setImageResource(item.mIcon);
            ((TextView) convertView.findViewById(R.id.text)).setText(item.mText);

            return convertView;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The landscape layout needs the flag from show() and either a landscape screen or an
        // active mySPIN connection; getArguments() is read without a null check, so the fragment
        // expects to be created through show().
        if(getArguments().getBoolean(USE_LANDSCAPE_LAYOUT) == true && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE || MySpinServerSDK.sharedInstance().isConnected())) {
            mView = inflater.inflate(R.layout.view_action_menu_land, container, false);
        } else {
            mView = inflater.inflate(R.layout.view_action_menu, container, false);
        }
        // A click on the root view, outside the list rows, closes the menu.
        mView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionMenuFragment.this.dismiss();
            }
        });

        ListView list = (ListView) mView.findViewById(R.id.menuList);

        mAdapter = new ActionMenuAdapter(getActivity());
        list.setAdapter(mAdapter);

        list.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items added with a null listener just close the menu.
                OnClickListener listener = mAdapter.getItem(position).mListener;
                if (listener != null) {
                    listener.onClick(view);
                }
                ActionMenuFragment.this.dismiss();
            }
        });

        // Called last so the adapter already exists when the activity adds items.
        if (getActivity() instanceof ActionMenuListener) {
            ((ActionMenuListener) getActivity()).onCreateActionMenu(this);
        }

        return mView;
    }

    public ControlBar getControlBar() {
        return (ControlBar) mView.findViewById(R.id.menuBar);
    }

    /**
     * Text-only items use 0 as the icon resource.
     */
    public void addItem(int text, OnClickListener listener) {
        this.addItem(0, text, listener);
    }

    public void addItem(String text, OnClickListener listener) {
        this.addItem(0, text, listener);
    }

    public void addItem(int icon, int text, OnClickListener listener) {
        this.addItem(icon, getString(text), listener);
    }

    public void addItem(int icon, String text, OnClickListener listener) {
        mAdapter.add(new ActionMenuItem(icon, text, listener));
    }

    /**
     * Indexes outside 0..count-1 are ignored; the new text appears only after
     * notifyDataSetChanged.
     */
    public void updateItem(int index, String text) {
        if (index >= 0 && index <= mAdapter.getCount() - 1) {
            ActionMenuItem item = mAdapter.getItem(index);
            item.mText = text;
        }
    }

    public void notifyDataSetChanged() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Adds a new menu into the container view id under tag; the boolean is stored in the arguments
     * for onCreateView to read.
     */
    public static void show(FragmentManager fm, int id, String tag, boolean useLandscapeLayout) {
        ActionMenuFragment fragment = new ActionMenuFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(USE_LANDSCAPE_LAYOUT, useLandscapeLayout);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.add(id, fragment, tag);
        fragmentTransaction.commit();
    }

    /**
     * Commits its own removal through the host activity's support fragment manager, so it must be
     * attached to an activity when called.
     */
    public void dismiss() {
        // remove this fragment to close menu
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.remove(this);
        transaction.commit();
    }
}
