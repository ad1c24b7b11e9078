package com.melvera.SmartGPS;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A spinner with a line of text laid over a screen, or over the layout it is given, hidden until
 * shown. While shown it takes the touches meant for the views beneath it.
 */
public class ModalProgressView {

    private final View mView;
    private final TextView mText;

    public ModalProgressView(Activity activity) {
        this((ViewGroup) activity.findViewById(android.R.id.content), activity.getLayoutInflater());
    }

    public ModalProgressView(RelativeLayout container, LayoutInflater inflater) {
        this((ViewGroup) container, inflater);
    }

    private ModalProgressView(ViewGroup container, LayoutInflater inflater) {
        mView = inflater.inflate(R.layout.view_progress, container, false);
        mText = (TextView) mView.findViewById(R.id.progressText);
        container.addView(mView);
        hide();
    }

    public void setText(int textId) {
        mText.setText(textId);
    }

    public void setVisibility(boolean visible) {
        mView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void show() {
        setVisibility(true);
    }

    public void hide() {
        setVisibility(false);
    }
}
