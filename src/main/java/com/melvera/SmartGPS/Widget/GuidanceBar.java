package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.R;

/**
 * The guidance bar of the navigation screen: the next instruction's icon, text and distance in
 * slot 0, then up to two future turns (slots 1 and 2, each an icon and a distance), and the
 * cancel button. A new instruction's text is given ahead with {@link #setFutureInstructionText}
 * and shown when the instruction enters slot 0.
 */
public class GuidanceBar extends LinearLayout {

    private final ImageView[] mIcons = new ImageView[3];
    private final TextView[] mDistances = new TextView[3];
    private final View[] mSlots = new View[3];
    private final int[] mIconIds = new int[3];
    private final TextView mText;
    private String mFutureInstructionText;

    public GuidanceBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFF263238);
        inflate(context, R.layout.view_guidancebar, this);
        mText = (TextView) findViewById(R.id.view_guidancebar_text);
        mIcons[0] = (ImageView) findViewById(R.id.view_guidancebar_icon);
        mIcons[1] = (ImageView) findViewById(R.id.view_guidancebar_futureturn_icon);
        mIcons[2] = (ImageView) findViewById(R.id.view_guidancebar_nextfutureturn_icon);
        mDistances[0] = (TextView) findViewById(R.id.view_guidancebar_distance);
        mDistances[1] = (TextView) findViewById(R.id.view_guidancebar_futureturn_distance);
        mDistances[2] = (TextView) findViewById(R.id.view_guidancebar_nextfutureturn_distance);
        mSlots[0] = this;
        mSlots[1] = findViewById(R.id.view_guidancebar_futureturn);
        mSlots[2] = findViewById(R.id.view_guidancebar_nextfutureturn);
        reset();
    }

    public ImageView getCancelButton() {
        return (ImageView) findViewById(R.id.view_guidancebar_cancelButton);
    }

    /** The next instruction's icon. */
    public ImageView getImageView() {
        return mIcons[0];
    }

    /** Empties slot 0 and hides the future turns. */
    public void reset() {
        mFutureInstructionText = null;
        mText.setText(null);
        for (int slot = 0; slot < mSlots.length; slot++) {
            show(slot, 0, null, slot == 0);
        }
    }

    public void setIcon(int iconId) {
        show(0, iconId, mDistances[0].getText(), true);
    }

    public void setText(int textId) {
        mText.setText(textId);
    }

    public void setText(String text) {
        mText.setText(text);
    }

    public void setDistanceText(String distance) {
        mDistances[0].setText(distance);
    }

    public void setFutureInstructionText(String text) {
        mFutureInstructionText = text;
    }

    /** Whether slot 1 shows a future turn. */
    public boolean hasFutureInstruction() {
        return mSlots[1].getVisibility() == View.VISIBLE;
    }

    public void updateInstruction(int slot, int iconId, String distance) {
        show(slot, iconId, distance, true);
    }

    /** Shows the instruction in the slot; in slot 0 with the text given ahead. */
    public void addInstruction(int slot, int iconId, String distance) {
        show(slot, iconId, distance, true);
        if (slot == 0) {
            mText.setText(mFutureInstructionText);
        }
    }

    /** Moves the future turns up a slot: the first becomes the next instruction, with the text given ahead. */
    public void advance() {
        for (int slot = 0; slot < 2; slot++) {
            show(slot, mIconIds[slot + 1], mDistances[slot + 1].getText(), slot == 0 || mSlots[slot + 1].getVisibility() == View.VISIBLE);
        }
        show(2, 0, null, false);
        mText.setText(mFutureInstructionText);
    }

    private void show(int slot, int iconId, CharSequence distance, boolean visible) {
        mIconIds[slot] = iconId;
        mIcons[slot].setImageResource(iconId);
        mDistances[slot].setText(distance);
        mSlots[slot].setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
