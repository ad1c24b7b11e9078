/*
 * Builds a horizontal or vertical control bar with three RadioGroup slots, pinned to the start,
 * centre and end of this RelativeLayout. Callers add text, icon, radio or inflated views to these
 * slots. Each add method creates a view, gives it an id from a per-bar counter, styles it from the
 * bar's button style and puts it in the slot named by its Alignment. The returned id is what
 * enableAction, updateAction and the other id-based setters look up later. onMeasure shrinks any
 * slot that alone would fill the bar. After the first layout, a caret image tinted with the bar's
 * background is posted into the parent RelativeLayout.
 */
package com.melvera.SmartGPS.Widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Parcelable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

public class ControlBar extends RelativeLayout {

	private static final String TAG = "ContolBar";
	
	public static final int ICON_GO = R.drawable.adp_global_searchresultgo_bton;
	public static final int ICON_BACK = R.drawable.adp_global_back_bton;
	public static final int ICON_MYPLACES = R.drawable.adp_controlbar_myplaces_bton;
	public static final int ICON_MYROUTE = R.drawable.adp_navigationactivity_myroute_bton;
	public static final int ICON_ONETOUCH = R.drawable.adp_controlbar_onetouch_bton;
	public static final int ICON_SEARCH = R.drawable.adp_controlbar_search_bton;
	public static final int ICON_SETTINGS = R.drawable.adp_controlbar_settings_bton;
	public static final int ICON_SQUARES = R.drawable.adp_settingsactivity_content_icon;
	public static final int ICON_EDIT = R.drawable.adp_settingsactivity_register_icon;
	public static final int ICON_SAVE = 0;
	public static final int ICON_TICK = 0;
	public static final int ICON_ADD = android.R.drawable.btn_plus;
	public static final int ICON_DELETE = android.R.drawable.btn_minus;
		
	/**
	 * Id reserved for the centre title Button; generated action ids start above it, so
	 * findViewById(ID_TITLE) never matches an action within the same bar.
	 */
	private static final int ID_TITLE = 1;
	
	public enum Alignment {
		LEFT,
		CENTRE,
		RIGHT,
	}	

	/**
	 * Set by the caret attribute and cleared on the first onLayout, so the caret is added at most
	 * once per bar.
	 */
	private   boolean          mCreateCaret;
	private   int              mActionStyle;
	private   boolean          mIsOrientationVertical;
	private   RadioGroup       mLeftLayout;
	private   RadioGroup       mCentreLayout;
	private   RadioGroup       mRightLayout;
	private   boolean          mBackButtonAdded;
	/**
	 * Zero disables radio resizing; otherwise each RadioButton gets bar width divided by this
	 * value on size change.
	 */
	private   int              mRadioButtonSizeDivisor;
	private   ImageView        mCaret = null;
	private final Context mContext;
	
	/**
	 * Scratch list reused by onMeasure; it is emptied at the end of every pass that fills it.
	 */
	private List<View> problematicViews = new ArrayList<View>();

	/**
	 * Counter for ids handed to created buttons; every ControlBar starts at 2, so ids are unique
	 * only within one bar.
	 */
	private int mLastUsedId = 2;
	
	public ControlBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		mContext = context;
		init(attrs, defStyle);
	}

	public ControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init(attrs, 0);
	}

	public ControlBar(Context context) {
		super(context);
		mContext = context;
		init(null, 0);
	}

	/**
	 * Order matters: orientation must be read before the slots are created, because
	 * createSublayout sizes and aligns each group by it, and the slots must exist before the title
	 * or back button is added.
	 */
	private void init(AttributeSet attrs, int defStyle) {
		mActionStyle = R.style.control_bar_button;
		if (attrs != null) {
			int attrs_default[] = {android.R.attr.buttonStyle};
			TypedArray a = mContext.obtainStyledAttributes(attrs, attrs_default);
			// A buttonStyle given in XML replaces the default control_bar_button style used by
			// applyStyle.
			mActionStyle = a.getResourceId(0, R.style.control_bar_button);
			a.recycle();			
		}		

		final TypedArray a = mContext.obtainStyledAttributes(
				attrs, R.styleable.ControlBar, defStyle, 0);
		// Index 0 of the ControlBar styleable turns the back button on, index 1 the caret; both
		// default to true.
		boolean backButton  = a.getBoolean(0, true );
		mCreateCaret        = a.getBoolean(1, true );
		a.recycle();

		int attrs_standard[] = {android.R.attr.orientation, android.R.attr.title};
		final TypedArray b = mContext.obtainStyledAttributes(attrs, attrs_standard, defStyle, 0);
		// An orientation value of 1 means vertical; any other value, or none, gives a horizontal
		// bar.
		mIsOrientationVertical   = (b.getInt(0, 0) == 1);
		String title             =  b.getString(1);
		b.recycle();		
		
		mLeftLayout   = createSublayout(Alignment.LEFT);
		mCentreLayout = createSublayout(Alignment.CENTRE);
		mRightLayout  = createSublayout(Alignment.RIGHT);
		mBackButtonAdded = false;
		if (title != null) {
			setTitle(title);
		}		
		if (backButton) {
			addBackButton();
		}		
		mRadioButtonSizeDivisor = 0;
	}

	@Override
	@SuppressLint("DrawAllocation")
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (mCreateCaret) {
			mCreateCaret = false;
			post(new Runnable() {
				@Override
				public void run() {
					addCaret();					
				}
			});
		}
	}
	
	/**
	 * The only direct children are the three slot groups. A slot whose size along the bar's axis
	 * reaches the padded available space is re-measured with an EXACTLY spec. Each such slot gets
	 * an equal share of what the other slots leave. Example: width 480, no padding, left 100,
	 * centre 500, right 80. The centre is problematic, totalSpace is 180, and the centre is
	 * re-measured to exactly 300.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int childSize;
		int availableSpace;		
		if (mIsOrientationVertical) {
  		    // Space is taken from the incoming spec before super.onMeasure, so it is the offered
  		    // size minus padding along the bar's main axis.
  		    availableSpace = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		} else {
  	 	    availableSpace = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		}
		
    	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    	
		int totalSpace = 0;
		
    	for (int i = 0; i < getChildCount(); i++) {

			View v = getChildAt(i);
    		if (mIsOrientationVertical) {
    			childSize = v.getMeasuredHeight();
    		} else {
    		    childSize = v.getMeasuredWidth();
    		}

    		if (childSize >= availableSpace) {
    			problematicViews.add(v);
    		} else { 
    			totalSpace += childSize;
    		}
    	}
    	
    	if (problematicViews.size() > 0) {
    		
			int space = (availableSpace - totalSpace) / problematicViews.size();
    		int h;
    		int w;
    		if (mIsOrientationVertical) {
    			h = MeasureSpec.makeMeasureSpec(space, MeasureSpec.EXACTLY);    			
    			// The cross axis keeps the parent's size and mode, minus padding; only the main
    			// axis is forced.
    			w = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight(), MeasureSpec.getMode(widthMeasureSpec));
    		} else {
    			h = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec) - getPaddingBottom() - getPaddingTop(), MeasureSpec.getMode(heightMeasureSpec));
    			w = MeasureSpec.makeMeasureSpec(space, MeasureSpec.EXACTLY);
    		} 

    		for (View v : problematicViews) {
    			v.measure(w, h);
    		}

    		problematicViews.clear();
    	}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Only horizontal bars resize radios. Example: width 720 with divisor 3 gives each
		// RadioButton 240 px; other children of the groups are left alone.
		if (!mIsOrientationVertical && mRadioButtonSizeDivisor != 0) {
			for (int i = 0; i < getChildCount(); i++) {
				RadioGroup parent = (RadioGroup)getChildAt(i);
				for (int j = 0; j < parent.getChildCount(); j++) {
					View child = parent.getChildAt(j);
					if (child instanceof RadioButton) {
						((RadioButton)child).setWidth(w / mRadioButtonSizeDivisor);
					}
				}
			}
		}
	}

	/**
	 * Each slot has a fixed thickness of controlbar_height across the bar and wraps its content
	 * along it. The slot is pinned to the parent edge or centre by its alignment, and its gravity
	 * packs children toward that same side.
	 */
	private RadioGroup createSublayout(Alignment alignment) {
        RadioGroup group = new RadioGroup(mContext) {
	    	// save and restore only the group itself, not its children
			@Override
			protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
				// Children get ids from the per-bar counter, which repeats between bars, so only
				// the group's own state goes into the shared container and the child buttons'
				// state is not saved or restored.
				super.dispatchFreezeSelfOnly(container);
			}
			@Override
			protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
				super.dispatchThawSelfOnly(container);
			}
		};
		RelativeLayout.LayoutParams groupLayoutParams;
		int height = mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_height);
		if (mIsOrientationVertical) {
			groupLayoutParams = new RelativeLayout.LayoutParams(height, ViewGroup.LayoutParams.WRAP_CONTENT);
			group.setOrientation(RadioGroup.VERTICAL);
		} else {
			groupLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
			group.setOrientation(RadioGroup.HORIZONTAL);			
		}
		if (alignment == Alignment.LEFT) {
			if (mIsOrientationVertical) {
				groupLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				group.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
			} else {
				groupLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				group.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			}
		} else if (alignment == Alignment.RIGHT) {
			if (mIsOrientationVertical) {
				groupLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				group.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
			} else {	
				groupLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				group.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			}
		} else {
			if (mIsOrientationVertical) {
				groupLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
				group.setGravity(Gravity.CENTER);
			} else {	
				groupLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
				group.setGravity(Gravity.CENTER);
			}
		}
		addView(group, groupLayoutParams);
		return group;
	}
	
	/**
	 * Inflates with the target slot as parent but without attaching, so the view gets that slot's
	 * layout params before addView(View, Alignment) places it.
	 */
	public View addView(int layout, Alignment alignment) {
		final LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate (layout, getLayoutForPosition(alignment), false);
		addView(view, alignment);
		return view;
	}
	
	/**
	 * Returns the group matching the alignment; a null alignment would fail in the switch itself.
	 */
	private RadioGroup getLayoutForPosition(Alignment alignment) {
		RadioGroup layout = null;
		switch (alignment) {
    	case LEFT:
    		layout = mLeftLayout;
    		break;
    	case CENTRE:
    		layout = mCentreLayout;
    		break;
    	case RIGHT:
    		layout = mRightLayout;
    		break;
		}
		return layout;
	}
		
	public void addView(View view, Alignment alignment) {
	
		ViewGroup layout = getLayoutForPosition(alignment);

		// A view added to the centre slot replaces any title; setTitle can add a title again
		// later, after the existing centre views.
		if (alignment == Alignment.CENTRE) {
			View title = layout.findViewById(ID_TITLE);
			if (title != null) {
				layout.removeView(title);
			}
		}
		layout.addView(view);		
		requestLayout();
		invalidate();
	}	

	/**
	 * Reads textAppearance, textSize, textColor and background from mActionStyle by their index in
	 * the attrs array. Zero or null values leave the button's own setting unchanged. The
	 * background falls back to the selectable drawable.
	 */
	private void applyStyle (View view) {
		int attrs[] = {android.R.attr.textAppearance, android.R.attr.textSize, 
				       android.R.attr.textColor     , android.R.attr.background};
		TypedArray a = mContext.obtainStyledAttributes (mActionStyle, attrs);

		int backgroundId     = a.getResourceId    (3, R.drawable.adp_global_selectable_bkgr);
		int textAppearanceId = a.getResourceId    (0, 0);
		float textSize       = a.getDimension     (1, 0);
		ColorStateList color = a.getColorStateList(2);
		a.recycle();

		view.setBackgroundResource(backgroundId);
		if (view instanceof Button) {
			Button button = (Button)view;
			button.setSingleLine(true);
			button.setEllipsize(TextUtils.TruncateAt.END);
			button.setGravity(Gravity.CENTER);
			if (textAppearanceId != 0) {
				button.setTextAppearance(mContext, textAppearanceId);
			}
			if (textSize != 0) {
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			if (color != null) {
				button.setTextColor(color);
			}
		}
		
		int horizontalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_item_horizontal_padding);			
		int verticalPadding = mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_item_vertical_padding);			
		// Vertical bars swap the two paddings, so the horizontal padding dimension always runs
		// along the bar's axis.
		if (mIsOrientationVertical) {
			view.setPadding(verticalPadding, horizontalPadding, verticalPadding, horizontalPadding);
		} else {
			view.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		}

		// Layout params already set, for example by inflation into a slot, are kept; only views
		// without params get fill-across, wrap-along defaults.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams)view.getLayoutParams();
		if (p == null) {
			if (mIsOrientationVertical) {
			    p = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			} else {
			    p = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			}
			view.setLayoutParams(p);
		}
	}

	private ImageButton createImageButton(int iconId, View.OnClickListener listener) {
		ImageButton button = new ImageButton(mContext) {
			@Override
			public void setEnabled(boolean enabled) {
				super.setEnabled(enabled);
				// mutate() keeps the alpha change off the shared icon drawable, so other users of
				// the same resource are not dimmed; disabled draws at about half opacity.
				getDrawable().mutate().setAlpha(enabled ? 255 :  127);
			}
		};
		button.setId(mLastUsedId++);
		button.setImageResource(iconId);
		applyStyle(button);
		// Without a listener the button is made non-clickable and acts as a plain label.
		if (listener != null) {
			button.setOnClickListener(listener);
		} else {
			button.setClickable(false);
		}
		return button;
	}

	private Button createTextButton(String name, int iconId, View.OnClickListener listener) {
		Button button = new Button(mContext);
		button.setId(mLastUsedId++);
		button.setText(name);
		if (iconId != 0) {
			// Vertical bars put the icon above the text; horizontal bars put it before the text
			// with controlbar_icon_padding between them.
			if (mIsOrientationVertical) {
				button.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
			} else {
				button.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_icon_padding));
				button.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
			}			
		}
		applyStyle(button);
		if (listener != null) {
			button.setOnClickListener(listener);
		} else {
			button.setClickable(false);
		}
		return button;
	}	

	private RadioButton createRadioButton(String name, int iconId, View.OnClickListener listener)
	{
		RadioButton radio = new RadioButton(mContext);
		radio.setId(mLastUsedId++);
		radio.setText(name);
		applyStyle(radio);
		// Padding from applyStyle is removed, and the radio gets its own background after
		// applyStyle has set the style background.
		radio.setPadding(0, 0, 0, 0);
		radio.setBackgroundResource(R.drawable.adp_controlbar_radiobutton_bkgr);
		
		if (iconId != 0) {
			radio.setButtonDrawable(iconId);
		} else {
			// An empty GradientDrawable replaces the radio's default button mark when no icon is
			// given.
			radio.setButtonDrawable(new GradientDrawable());			
		}
		if (listener != null) {
			radio.setOnClickListener(listener);
		} else {
			radio.setClickable(false);
		}
		return radio;
	}
	
	/**
	 * Returns the generated id of the new view; pass it to enableAction, setVisibleAction or
	 * updateAction later.
	 */
	public int addAction(String name, Alignment alignment, View.OnClickListener listener) {
		TextView button = createTextButton(name, 0, listener);
		addView(button, alignment);
		return button.getId();
	}

	public int addAction(int iconId, Alignment alignment, View.OnClickListener listener) {
		ImageButton button = createImageButton(iconId, listener);
		addView(button, alignment);
		return button.getId();
	}

	public int addAction(String name, int iconId, Alignment alignment, View.OnClickListener listener) {
		TextView button = createTextButton(name, iconId, listener);
		addView(button, alignment);
		return button.getId();
	}

	public int addAction(String name, int iconId, int colorId, Alignment alignment, View.OnClickListener listener) {
		TextView button = createTextButton(name, iconId, listener);
		// The colour resource is applied after applyStyle, so it overrides any textColor from the
		// bar style.
		int color = mContext.getResources().getColor(colorId);
		button.setTextColor(color);
		addView(button, alignment);
		return button.getId();
	}
	
	/**
	 * Every radio after the first in a slot gets the separator icon as its button drawable, so
	 * separators appear only between radios. The first radio gets none.
	 */
	public int addRadioAction(String name, Alignment alignment, View.OnClickListener listener) {
		int iconId = 0;
		if (getLayoutForPosition(alignment).getChildCount() > 0) {
			iconId = R.drawable.adp_controlbar_separator_icon;
		}
		RadioButton radio = createRadioButton(name, iconId, listener);
		addView(radio, alignment);		
		return radio.getId();
	}

	/**
	 * findViewById searches the whole bar, including all slots; an unknown id is silently ignored.
	 */
	public void enableAction(int id, boolean enabled) {
		View v = findViewById(id);
		if (v != null) {
		  v.setEnabled(enabled);
		}
	}
	
	public void setVisibleAction(int id, int visibility) {
		View v = findViewById(id);
		if (v != null) {
		  v.setVisibility(visibility);
		}
	}
	
	/**
	 * Button and RadioButton take the TextView branch and ImageButton takes the ImageView branch.
	 * On vertical bars the icon is placed on top and multi-line text is allowed.
	 */
	public void updateAction(int id, String name, int iconId) {
		View v = findViewById(id);
		if (v != null) {
			if (v instanceof TextView) {
			  TextView t = (TextView)v;
			  t.setText(name);
			  if (mIsOrientationVertical) {
					t.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
					t.setSingleLine(false);
			  } else {		  
					t.setCompoundDrawablePadding(mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_icon_padding));
					t.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
			  }
			} else if (v instanceof ImageView) {
			  ImageView imageView = (ImageView)v;
			  imageView.setImageResource(iconId);
			}
		}
	}
	
	/**
	 * The id must belong to a radio in that alignment's slot, since check runs on that group only.
	 */
	public void setCheckedRadioAction(int id, Alignment alignment) {
		RadioGroup layout = getLayoutForPosition(alignment);
		layout.check(id);
	}

	/**
	 * Takes effect at the next onSizeChanged, not immediately.
	 */
	public void setRadioActionSizeDivisor(int sizeDivisor) {
		mRadioButtonSizeDivisor = sizeDivisor;
	}
	
	public void setButtonSingleLine(int id, boolean singleLine) {
		View v = findViewById(id);
		if (v != null && v instanceof Button) {
			((Button)v).setSingleLine(singleLine);
		}		
	}
	
	/**
	 * Keeps the back button first in the left slot: the existing left children are removed, the
	 * back button is added, and then the old children are put back in their original order. The
	 * flag makes repeat calls do nothing.
	 */
	public void addBackButton() {
		if (!mBackButtonAdded) {
			ArrayList<View> currentViews = new ArrayList<View>();
			for (int i = 0; i < mLeftLayout.getChildCount(); i++) {
				currentViews.add(mLeftLayout.getChildAt(i));
			}
			mLeftLayout.removeAllViews();
			OnClickListener goBack = new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Back navigation happens only when the bar's context is an Activity;
					// otherwise the button does nothing.
					if (mContext instanceof Activity) {
						((Activity)mContext).onBackPressed();
					}
				}
			};
			addAction(ICON_BACK, ControlBar.Alignment.LEFT, goBack);
			for (View view : currentViews) {
				mLeftLayout.addView(view);
			}
			mBackButtonAdded = true;
		}
	}

	/**
	 * Vertical bars get a search icon button instead. Horizontal bars get the inflated search bar.
	 * Its EditText takes no input, shows no hint and has no cursor, so taps go to the container's
	 * listener rather than opening a keyboard.
	 */
	public void addFakeTextInput(Alignment alignment, OnClickListener listener) {
		if (mIsOrientationVertical) {
			addAction (ICON_SEARCH, alignment,listener);
		} else {
     		ViewGroup container = (ViewGroup)addView (R.layout.view_searchbar, alignment);
     		
     		EditText textView = (EditText) container.findViewById(R.id.keywordEditText);
     		textView.setInputType(InputType.TYPE_NULL);
     		textView.setHint(null);
     		textView.setCursorVisible(false);
     		
     		container.setOnClickListener(listener);
     		applyStyle(container);		
		}
	}
	
	/**
	 * Titles are supported only on horizontal bars. A null or empty title removes the existing
	 * title; otherwise the single title Button with ID_TITLE is created or its text is updated.
	 */
	public void setTitle(String title) {
		if (mIsOrientationVertical) {
			Logger.e(TAG, "Error: never set title for vertical bars");
		} else {
			Button titleText = (Button)mCentreLayout.findViewById(ID_TITLE);
			boolean hideTitle = true;
			if (title != null && !title.isEmpty()) hideTitle = false;
			if (!hideTitle) {
				if (titleText == null) {
					titleText = new Button(mContext);
					titleText.setId(ID_TITLE);
					titleText.setText(title);
					applyStyle(titleText);
					// The title uses the action style but is not clickable, so it reads as a
					// label.
					titleText.setClickable(false);
					mCentreLayout.addView(titleText);
				} else {
					titleText.setText(title);
				}
			} else {
				if (titleText != null) {
					mCentreLayout.removeView(titleText);
				}
			}
		}
	}

	/**
	 * Samples the current background by drawing it into a 4x4 bitmap and reading pixel (3,3), then
	 * restores the drawable's bounds. This requires getBackground() to be non-null.
	 */
	private int getBackgroundColour() {
		Drawable bg = getBackground();
    	Rect oldBounds = bg.copyBounds();
    	Rect bounds = new Rect(0, 0, 4, 4);
    	Bitmap bitmap = Bitmap.createBitmap(bounds.width(), bounds.height(), Bitmap.Config.ARGB_8888);
    	Canvas canvas = new Canvas(bitmap);
    	bg.setBounds(bounds);
    	bg.draw(canvas);
    	int colour = bitmap.getPixel(bounds.right-1, bounds.bottom-1);
    	bitmap.recycle();
    	bg.setBounds(oldBounds);
    	return colour;
	}
	
	/**
	 * Re-tints the caret on every press change, so it follows the pressed-state background colour.
	 */
	@Override
	public void setPressed(boolean pressed) {
		super.setPressed(pressed);
		if (mCaret != null) {
		  mCaret.setColorFilter(getBackgroundColour());
		}		
	}

	/**
	 * The caret is added only when the parent is a RelativeLayout. It sits below the bar's right
	 * edge on horizontal bars and to the right of its top on vertical bars, inset by one caret
	 * size. It is inserted at the bar's own index, so it is drawn under the bar. mCaret is set
	 * even if the caret was not attached.
	 */
	private void addCaret()	{

		int caretSize = mContext.getResources().getDimensionPixelSize(R.dimen.controlbar_caret_size);
	    ImageView image = new ImageView(mContext);
	    if (mIsOrientationVertical) {
	    	image.setImageResource(R.drawable.adp_controlbar_caret_vertical_icon);
	    } else {
	      image.setImageResource(R.drawable.adp_controlbar_caret_icon);
	    }
		image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

	    image.setColorFilter(getBackgroundColour());
	    
	    View currentParent = (View)getParent();		
	    if (currentParent instanceof RelativeLayout) {	

	    	RelativeLayout.LayoutParams params;
	    	if (mIsOrientationVertical) {
	    		params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, caretSize);
	    		// These rules position the caret against this bar's id in the parent, so the bar
	    		// needs its own id for the placement to take effect.
	    		params.addRule(RelativeLayout.RIGHT_OF, getId());
	    		params.addRule(RelativeLayout.ALIGN_TOP, getId());
	    		params.topMargin = caretSize;
	    	} else {
	    		params = new RelativeLayout.LayoutParams(caretSize, LayoutParams.WRAP_CONTENT);
	    		params.addRule(RelativeLayout.BELOW, getId());
	    		params.addRule(RelativeLayout.ALIGN_RIGHT, getId());
	    		params.rightMargin = caretSize;
	    	}
	    	int index = ((RelativeLayout)currentParent).indexOfChild(this);
	    	((RelativeLayout)currentParent).addView(image, index, params);	    	
	    }	    
	    mCaret = image;
	}
	
	public boolean getIsVerticalOrientation() {
		return mIsOrientationVertical;
	}
}
