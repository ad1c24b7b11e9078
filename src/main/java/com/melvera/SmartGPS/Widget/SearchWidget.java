package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinServerSDK;
import com.melvera.SmartGPS.R;

/**
 * Widget that wraps a text view with a cancel icon.
 *
 */
public class SearchWidget extends RelativeLayout
{
    /**
     * The search view
     */
    private EditText mSearchTextView;

    /**
     * The view cancelText
     */
    private ImageView  mCancelTextIcon;

    /**
     * The id for the search view
     */
    private int mSearchTextViewId;

    /**
     * The id for the cancel icon view
     */
    private int mCancelTextIconId;

    /**
     * Whether touch events are intercepted: false (default); true once an OnClickListener was registered
     */
    private boolean mInterceptTouchevents = false;

    /**
     * The listener used to provide "cancelText" function and interaction.
     */
    private View.OnClickListener mCancelTextListener = new View.OnClickListener()
    {

        @Override
        public void onClick(final View theView)
        {
            // Clearing the text fires mTextChangedListener, which then hides the cancel icon.
            if (mSearchTextView != null) {
                mSearchTextView.setText("");
            }
        }
    };

    /**
     * Shows the cancel icon only while the field holds text. INVISIBLE hides it but keeps its
     * layout space, so the search text does not shift.
     */
    private TextWatcher mTextChangedListener = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable whichText) {
            if (whichText.length() == 0) {
                if (mCancelTextIcon != null) {
                    mCancelTextIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                if (mCancelTextIcon != null) {
                    mCancelTextIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence whichText, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }
    };
    public SearchWidget(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // The array must be recycled once both ids are read.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SearchWidget);

        initViewsIds(attributes);

        attributes.recycle();

        // The connection is checked only at construction. A connection made later does not make an
        // existing widget focusable.
        if (MySpinServerSDK.sharedInstance().isConnected()) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
    }


    /**
     * Constructor
     * 
     * @param context The context to associate with this view.
     * @param attrs The attributes to use for this view.
     * @param defStyle The style to use for this view.
     */
    public SearchWidget(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.SearchWidget, defStyle, 0);

        initViewsIds(attributes);

        attributes.recycle();

        if (MySpinServerSDK.sharedInstance().isConnected()) {
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
    }

    /**
     * Utility method for getting the ids for the search text view and the cancel text icon.
     * 
     * @param listOfAttributes The list of attributes
     */
    private void initViewsIds(TypedArray listOfAttributes)
    {
        // Attribute indices within R.styleable.SearchWidget
        mSearchTextViewId = listOfAttributes.getResourceId(1, 0);

        // The cancel icon is optional. A missing attribute leaves 0, and only the search view id
        // is checked below.
        mCancelTextIconId = listOfAttributes.getResourceId(0, 0);

        if (mSearchTextViewId == 0)
        {
            throw new IllegalArgumentException("The searchTextView attribute is required and must refer "
                    + "to a valid child.");
        }
    }

    /**
     * Utility for getting the search text
     * 
     * @return The search text
     */
    public String getSearchText()
    {
        String searchText = mSearchTextView.getText().toString();

        return searchText;
    }

    /**
     * Setter for the search text
     * 
     * @param searchText The text to be displayed in search bar
     */
    public void setSearchText(String searchText)
    {
        mSearchTextView.setText(searchText);
    }

    /** {@inheritDoc} */
    @Override
    protected void onFinishInflate()
    {
        // Children exist only after inflation, so the ids from the constructor are resolved here.
        // getSearchText, setSearchText and setOnActionListener dereference mSearchTextView and
        // must not run earlier. The referenced view must be an EditText, or the cast throws.
        mSearchTextView = (EditText)findViewById(mSearchTextViewId);
        mCancelTextIcon = (ImageView)findViewById(mCancelTextIconId);

        // Without an icon the text can still be cleared with setSearchText, but there is no cancel
        // button.
        if (mCancelTextIcon != null)
        {
            mCancelTextIcon.setOnClickListener(mCancelTextListener);
        }
        mSearchTextView.addTextChangedListener(mTextChangedListener);
    }

    /** {@inheritDoc} */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Once a click listener is set, every touch goes to this layout. The EditText and cancel
        // icon then never receive touches.
        return mInterceptTouchevents ? true : super.onInterceptTouchEvent(ev);
    }

    /**
     * Register to be notified when the widget is clicked.
     * 
     * @param listener The listener to notify.
     */
    @Override
    public void setOnClickListener(OnClickListener listener)
    {
        /**
         * When this method is used OnClickListener was registered; intercept touch events When OnClickListener
         * was registered, all the children views will cease to handle the touch events
         */
        mInterceptTouchevents = true;

        // The flag is set even for a null listener and is never reset.
        super.setOnClickListener(listener);
    }

    /**
     * Sets the callback that will be called when an editor action is performed on the search text view
     * 
     * @param searchListener The callback for editor actions.
     */
    public void setOnActionListener(TextView.OnEditorActionListener searchListener)
    {
        mSearchTextView.setOnEditorActionListener(searchListener);
    }
}
