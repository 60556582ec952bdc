/*
 * Builds and runs a bottom-sheet menu: a control button that peeks above the bottom edge and, when
 * the sheet is expanded, a grid of icon-and-caption items. loadMenuItems fills the item list, and
 * init(parent) inflates the sheet and lays the items out in rows whose width depends on
 * orientation. The BottomSheetBehavior callback keeps currentState and mIsShowing in step with the
 * sheet. A shared Handler runs two delayed jobs, auto-hide and button fade-out; focus changes and
 * expansion re-arm them, and pause() cancels them. updateMenu repaints the title item as a battery
 * gauge and puts the clock in its caption.
 */
package com.quameto.android.solitaires;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Handler;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CustomMenuV2 extends CoordinatorLayout implements View.OnClickListener{
	private static final String TAG = "Custom memuV2";		
	public static final int NEWGAME_MENU_ID = 0;
	public static final int UNDO_MENU_ID = 1;
	public static final int TITLE_MENU_ID = 2;
	public static final int OPTIONS_MENU_ID = 3;
	public static final int HELP_MENU_ID = 4;
	public static final int EXIT_MENU_ID = 5;
	public static final int HOME_MENU_ID = 6;
	public static final int SEND_LOG_MENU_ID = 7;	
	/**
	 * SRC_IN keeps each pixel's alpha but replaces its colour, so a focused icon turns solid
	 * yellow in its own outline.
	 */
	static final PorterDuffColorFilter _menuSelectionFilter = new PorterDuffColorFilter(Color.YELLOW, PorterDuff.Mode.SRC_IN);
	   
	private boolean _menuButtonEnabled;
	private int mMenuButtonHeight;
	private int mMenuButtonWidth;
	private TextView iconImage;
	private TextView timeLabel;
	Handler handler;
	/**
	 * Mirrors the last state reported by the sheet callback; onClick reads it to decide between
	 * show() and hide().
	 */
	private int currentState;
	View mView;
	private View menuControlButton;
	private BottomSheetBehavior bottomSheetBehavior;
	private OnMenuItemSelectedListener mListener = null;
	private Context mContext = null;
	private LayoutInflater mLayoutInflater = null;
	/**
	 * Set only by the sheet callback (true on expanded, false on collapsed), so it reflects what
	 * the sheet reported rather than what show() or hide() asked for.
	 */
	private boolean mIsShowing = false;
	private boolean mHideOnSelect = true;		
	private ArrayList<CustomMenuItem> mMenuItems;

	/**
	 * Computed by init as the item count divided by items per line, rounded up.
	 */
	private int mRows = 0;
	private int mItemsPerLineInPortraitOrientation = 3;
	private int mItemsPerLineInLandscapeOrientation = 6;
	/**
	 * Kept by loadMenuItems so that init can find this item's grid cell and hand its views to
	 * updateMenu for the clock and battery display.
	 */
	public CustomMenuItem _menuIconItem = null;
		            
	
	public interface OnMenuItemSelectedListener {
		public void MenuItemSelectedEvent(CustomMenuItem selection);
	}
	
	
	public CustomMenuV2(Context context, OnMenuItemSelectedListener listener, LayoutInflater lo) {
		super(context);
		mListener = listener;
		mMenuItems = new ArrayList<CustomMenuItem>();
		mContext = context;
		mLayoutInflater = lo;
		mIsShowing = false;
	}
	
	public boolean isShowing() {
		return mIsShowing;
	}
	
	public void setHideOnSelect(boolean doHideOnSelect) {
		mHideOnSelect = doHideOnSelect;
	}
	
	public void setItemsPerLineInPortraitOrientation(int value) {
		mItemsPerLineInPortraitOrientation = value;
	}
	
	public void setItemsPerLineInLandscapeOrientation(int value) {
		mItemsPerLineInLandscapeOrientation = value;
	}
	
	/**
	 * Throws while the sheet is expanded because the grid built by init holds views and click
	 * listeners tied to the current list.
	 */
	public synchronized void setMenuItems(ArrayList<CustomMenuItem> items) throws Exception {
		if (mIsShowing) { 
			throw new Exception("Menu list may not be modified while menu is displayed.");
		}
		mMenuItems = items;
	}
	
	/**
	 * Must run before show(), hide(), pause() or the alarms, since it creates the Handler, the
	 * sheet behavior and the control button they use; it returns the inflated view or null on
	 * failure.
	 */
	public synchronized View init(ViewGroup v) {
		handler = new Handler();
		boolean isLandscape = false;
		
		// a parent view is needed to determine the orientation.
		if (v == null) {
			return null;
		}
		
		int itemCount = mMenuItems.size();
		// lastIndexOf on an item that is not in the list gives -1, which matches no grid index, so
		// no views are picked for updateMenu.
		int timeIndex = mMenuItems.lastIndexOf(_menuIconItem);
		
		// make sure there are items to display.
		if (itemCount < 1) { 
			return null;
		}
		
		int parentWidth = v.getMeasuredWidth();
		int parentHeight = v.getMeasuredHeight();
		// The parent must already be measured; a square or unmeasured parent (0 by 0) counts as
		// portrait.
		if (parentWidth > parentHeight) {
			isLandscape = true;
		}
		
		try
		{
			// A repeated init() replaces the sheet built before instead of adding a second one.
			removeAllViews();
			mView = mLayoutInflater.inflate(R.layout.bottom_menu, this, true);
			bottomSheetBehavior = BottomSheetBehavior.from(mView.findViewById(R.id.bottomSheetLayout));
			currentState = BottomSheetBehavior.STATE_COLLAPSED;

			menuControlButton = (LinearLayout)mView.findViewById(R.id.closeBut);

			RelativeLayout.LayoutParams buttonParams;
			buttonParams = (RelativeLayout.LayoutParams)menuControlButton.getLayoutParams();

			// The width follows from the layout's fixed height, e.g. a height of 100 px gives a
			// width of 120 px, and the same height becomes the sheet's peek height below.
			mMenuButtonHeight = buttonParams.height;
			mMenuButtonWidth =  (int)(mMenuButtonHeight*1.2);
			buttonParams.width =  mMenuButtonWidth;
			menuControlButton.setLayoutParams(buttonParams);

			menuControlButton.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					ImageView view = (ImageView)v.findViewById(R.id.closeButImage);
					if (view != null) handleSelectionChange(view, hasFocus);
				}
			});
			
			//set initial peek height of Bottom Sheet
			bottomSheetBehavior.setPeekHeight(mMenuButtonHeight);
			menuControlButton.requestLayout();
			// Draws the indicator at offset 0, the collapsed position, so the button shows it
			// before any slide happens.
			drawBird(0);
	    }
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}  
		// Runs after the try block, which has assigned both menuControlButton and
		// bottomSheetBehavior that this step uses.
		initListeners();
		
		// determine the number of items per line and number of rows we need.
		int menuItemsPerLine;
		
		if (isLandscape) menuItemsPerLine = mItemsPerLineInLandscapeOrientation;
		else menuItemsPerLine = mItemsPerLineInPortraitOrientation;
		
		
		// For example 7 items at 3 per line gives 7 / 3 = 2 rows plus one for the remainder, so 3
		// rows; 6 items in landscape at 6 per line gives exactly 1.
		if (itemCount < menuItemsPerLine) {
			mRows = 1;
		} else {
			mRows = itemCount / menuItemsPerLine;
			if (itemCount % menuItemsPerLine != 0) mRows++;
		}
		
		TableLayout tableLayout = (TableLayout)mView.findViewById(R.id.custom_menu_table);
		// Clears rows from any earlier init before adding new ones.
		tableLayout.removeAllViews();
		
		for (int gridRow = 0; gridRow < mRows; gridRow++) {
			TableRow tableRow = new TableRow(mContext);
			tableRow.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			for (int gridCol =0; gridCol < menuItemsPerLine; gridCol++) {
				// Cells are filled row by row, so the last row may be short; with 7 items and 3
				// per line, row 2 gets only index 6.
				if ((gridRow * menuItemsPerLine) + gridCol < itemCount) {
					final int menuItemIndex = (gridRow * menuItemsPerLine) + gridCol;

					final CustomMenuItem menuItem = mMenuItems.get(menuItemIndex);
					
					// inflate a new menu item layout.
					View linearLayout = mLayoutInflater.inflate(R.layout.custom_menu_item, null);

					// set menu item caption and image.
					TextView captionTextView = (TextView)linearLayout.findViewById(R.id.custom_menu_item_caption);
					captionTextView.setText(menuItem.getCaption());
					TextView imageTextView = (TextView)linearLayout.findViewById(R.id.custom_menu_item_icon);

					// Only the title item's caption and icon views are kept; updateMenu later
					// writes the clock and battery level into them.
					if (menuItemIndex == timeIndex) {
						 // watch timeIndex's drawable for battery status updates
						timeLabel = captionTextView;
						iconImage = imageTextView;							
					}

					try
					{
						// A bitmap set on the item takes priority over its resource id.
						BitmapDrawable bm = menuItem.getImageBitmap();
						if (bm != null) {
							imageTextView.setBackgroundDrawable(bm);
						}
						else {
							try
							{
								// fall back to a vector drawable if the resource can't be loaded directly
								imageTextView.setBackgroundResource(menuItem.getImageResourceId());
							}
							catch (Exception e)
							{
								VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(
										mContext.getResources(), menuItem.getImageResourceId(), mContext.getTheme());
								imageTextView.setBackgroundDrawable(vectorDrawable);
							}
						}
					}
					catch (OutOfMemoryError o)
					{
						// An out-of-memory failure leaves this cell without an icon, but the
						// caption and listeners are still added.
						o.printStackTrace();
					}
					
					// Clicking the cell reports the item first and collapses the sheet afterwards,
					// only when hide-on-select is on.
					linearLayout.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							mListener.MenuItemSelectedEvent(menuItem);
							if (mHideOnSelect) hide();
						}
					});

					// Any focus move inside the grid postpones auto-hide and fade-out and tints or
					// clears the icon's background.
					linearLayout.setOnFocusChangeListener(new OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							setHideAlarm();
							setFadeOutAlarm();
							View view = v.findViewById(R.id.custom_menu_item_icon);
							handleSelectionChange(view, hasFocus);
						}
					});
									
									

					// Besides reporting the item, this path restarts both alarms before the
					// optional hide.
					captionTextView.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							mListener.MenuItemSelectedEvent(menuItem);
							setHideAlarm();
							setFadeOutAlarm();
							if (mHideOnSelect) hide();
						}
					});

					captionTextView.setOnFocusChangeListener(new OnFocusChangeListener() {
						public void onFocusChange(View v, boolean hasFocus) {
							// Note that focus will always go to the top left item first as it is
							// set on creation.
							setHideAlarm();
							setFadeOutAlarm();
						}
					});                   
					
					// Gives the first cell's caption initial focus so key navigation starts at the
					// top left.
					if (gridRow == 0 && gridCol == 0) captionTextView.requestFocus();
						
					tableRow.addView(linearLayout);
				}
			}
			tableLayout.addView(tableRow);
		}
		// Starts the countdown that dims the control button to half opacity if nothing happens for
		// 6 seconds.
		setFadeOutAlarm();
		
		 return mView;
	}
	
	public void setMenuButtonEnabled(boolean value) {
		_menuButtonEnabled = value;
	    // INVISIBLE keeps the button's layout space; drawBird and the fades then skip their work
	    // because they check for VISIBLE.
	    if (menuControlButton != null) menuControlButton.setVisibility(_menuButtonEnabled ? VISIBLE : INVISIBLE);  
	}
	
	/**
	 * Needs menuControlButton and bottomSheetBehavior from init; the control button's clicks go to
	 * onClick below.
	 */
	private void initListeners() {
		menuControlButton.setOnClickListener(this);
		bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
		     @Override
		       public void onStateChanged(View bottomSheet, int newState) {

			    currentState = newState;
			    Log.e("Bottom Sheet Behaviour", "STATE: " + String.valueOf(currentState));
		           // Track whether the sheet is open; while it is moving, fade the button in
		           if (newState == BottomSheetBehavior.STATE_EXPANDED) {
		        	   // Expansion re-arms both alarms, so an untouched open menu collapses after
		        	   // 4 seconds.
		        	   mIsShowing = true;
		        	   setHideAlarm();
		        	   setFadeOutAlarm();
		           } else if (newState == BottomSheetBehavior.STATE_COLLAPSED) {
		        	   mIsShowing = false;
		           } else {
			        	// Dragging, settling and hidden states restore the button to full opacity
			        	// while the sheet is in motion.
			        	fadeButtonIn();		    			        	   
		           }
			// Only logs the named states; any other value passes through without output.
			switch (newState) {
				case BottomSheetBehavior.STATE_DRAGGING:
					Log.e("Bottom Sheet Behaviour", "STATE_DRAGGING");
					break;
				case BottomSheetBehavior.STATE_SETTLING:
					Log.e("Bottom Sheet Behaviour", "STATE_SETTLING");
					break;
				case BottomSheetBehavior.STATE_EXPANDED:
					Log.e("Bottom Sheet Behaviour", "STATE_EXPANDED");
					break;
				case BottomSheetBehavior.STATE_COLLAPSED:
					Log.e("Bottom Sheet Behaviour", "STATE_COLLAPSED");
					break;
				case BottomSheetBehavior.STATE_HIDDEN:
					Log.e("Bottom Sheet Behaviour", "STATE_HIDDEN");
					break;
			}
		       }

		       @Override
		       public void onSlide(View bottomSheet, float slideOffset) {
			    // Redraws the indicator on every slide step so its shape follows the sheet's
			    // offset.
			    drawBird(slideOffset);
		       }
		    });
	}
	
	/**
	 * Stacks a wide black stroke with a shadow under a narrow white stroke, both built from the
	 * same triangle, so the outline stays visible on light and dark backgrounds.
	 */
	private void drawBird(float slideOffset) {
		if ((menuControlButton == null) || menuControlButton.getVisibility() != View.VISIBLE) return;

		
		Drawable[] layers = new Drawable[2];
		Resources res = this.getResources();
		
		// Integer division happens before the float conversion; a 120 by 100 button gives a 60 by
		// 25 triangle.
		float triangleWidth = mMenuButtonWidth/2;
		float triangleheight = mMenuButtonHeight/4;
		// The bottom layer uses twice the dimension's stroke width, so the black edge shows on
		// both sides of the white line.
		layers[0] = paintDrawable(slideOffset,triangleWidth,triangleheight,Color.BLACK,2*res.getDimensionPixelSize(R.dimen.bird_stroke_width),true);
		layers[1] = paintDrawable(slideOffset,triangleWidth,triangleheight,Color.WHITE,res.getDimensionPixelSize(R.dimen.bird_stroke_width),false);
		LayerDrawable ld = new LayerDrawable(layers);
		ImageView image = (ImageView) menuControlButton.findViewById(R.id.closeButImage);
		image.setImageDrawable(ld);
		image.requestLayout();
		
	}

	/**
	 * The shadowRadius argument is used as the stroke width, and a quarter of it (integer
	 * division) as the blur radius, e.g. 8 px gives a 2 px shadow.
	 */
	private ShapeDrawable paintDrawable(float slideOffset, float width, float height, int color, int shadowRadius, boolean shadow) {
	         ShapeDrawable drawable = new ShapeDrawable(TriangleShape.create(width, height, slideOffset));
	         Paint paint = drawable.getPaint();
	         paint.setStyle(Paint.Style.STROKE);
	         paint.setColor(color);
	         paint.setStrokeWidth(shadowRadius);
	         paint.setAntiAlias(true);
	         if (shadow) paint.setShadowLayer(shadowRadius/4, 0.0f, 0.0f, Color.BLACK);
	         // The intrinsic size matches the triangle, and the empty padding keeps LayerDrawable
	         // from insetting the layers.
	         drawable.setIntrinsicWidth((int) width);
	         drawable.setIntrinsicHeight((int) height); 
	         drawable.setPadding(new Rect());
	         return drawable;
	    }
		
	/**
	 * Builds six items in a fixed order, with IDs 0 to 5 from the constants above; the list is
	 * installed only while the sheet is not expanded, and init must run afterwards to rebuild the
	 * grid.
	 */
	public void loadMenuItems() {
		ArrayList <CustomMenuItem> menuItems = new ArrayList<CustomMenuItem>();
		CustomMenuItem shuffleButton = new CustomMenuItem();
		
		try
		{
			shuffleButton.setCaption(mContext.getString(R.string.new_g));
			shuffleButton.setImageResourceId(R.drawable.ic_menu_deal);
		}
		catch (OutOfMemoryError o)
		{
			System.gc();
			o.printStackTrace();
		}
		// Each item gets its ID and is added even when its caption or icon failed with an
		// out-of-memory error.
		shuffleButton.setId(CustomMenuV2.NEWGAME_MENU_ID);
		menuItems.add(shuffleButton);

		CustomMenuItem undoButton = new CustomMenuItem();
		try
		{
			undoButton.setCaption(mContext.getString(R.string.undo));
			undoButton.setImageResourceId(R.drawable.ic_menu_undo);
		}
		catch (OutOfMemoryError o)
		{
			System.gc();
			o.printStackTrace();
		}
		undoButton.setId(CustomMenuV2.UNDO_MENU_ID);
		menuItems.add(undoButton);

		// The title item starts with the current time as its caption, and init later picks out its
		// cell for updateMenu.
		_menuIconItem = new CustomMenuItem();
		try
		{
			_menuIconItem.setCaption(getCurrentTime());
			_menuIconItem.setImageResourceId(R.drawable.icon);
		}
		catch (OutOfMemoryError o)
		{
			System.gc();
			o.printStackTrace();
		}
		_menuIconItem.setId(CustomMenuV2.TITLE_MENU_ID);
		menuItems.add(_menuIconItem);

		CustomMenuItem optionsButton = new CustomMenuItem();
		try
		{
			optionsButton.setCaption(mContext.getString(R.string.options));
			optionsButton.setImageResourceId(R.drawable.ic_menu_settings);
		}
		catch (OutOfMemoryError o)
		{
			System.gc();
			o.printStackTrace();
		}
		optionsButton.setId(CustomMenuV2.OPTIONS_MENU_ID);
		menuItems.add(optionsButton);

		CustomMenuItem aboutButton = new CustomMenuItem();
		try
		{
			aboutButton.setCaption(mContext.getString(R.string.solution));
			aboutButton.setImageResourceId(R.drawable.ic_menu_solution);
		}
		catch (OutOfMemoryError o)
		{
			System.gc();
			o.printStackTrace();
		}
		aboutButton.setId(CustomMenuV2.HELP_MENU_ID);
		menuItems.add(aboutButton);

		CustomMenuItem quitButton = new CustomMenuItem();
		try
		{
			quitButton.setCaption(mContext.getString(R.string.close));
			quitButton.setImageResourceId(R.drawable.ic_menu_close_app);
		}
		catch (OutOfMemoryError o)
		{
			System.gc();
			o.printStackTrace();
		}
		quitButton.setId(CustomMenuV2.EXIT_MENU_ID);
		menuItems.add(quitButton);

		if (!isShowing()) {
			try {
				setMenuItems(menuItems);
			} catch (Exception e) {
				// setMenuItems is reached only when isShowing() is false, so this dialog shows
				// only if the sheet expands between the check and the call.
				AlertDialog.Builder ad = new AlertDialog.Builder(mContext);
				ad.setTitle("Egads!");
				ad.setMessage(e.getMessage());
				ad.show();
			}
		}

	}
	
    /**
     * Uses the device's 12 or 24 hour setting for the time format.
     */
    public String getCurrentTime() {

		Calendar cal = Calendar.getInstance();
		Date time = cal.getTime();		
		return DateFormat.getTimeFormat(mContext).format(time);
    }
        
	/**
	 * Has no effect until init has found the title cell; the battery value is read as a percentage
	 * from 0 to 100.
	 */
	public void updateMenu(float _batteryValue, boolean _batteryCharging) {
		int percent;
		
		if (iconImage != null) {
			
			// The hue runs from 0 (red) at empty to 120 (green) at full, e.g. 50 percent gives hue
			// 60, which is yellow.
			float[] floatHSV = {_batteryValue * 1.2f,1.0f, 0.9f};
			
			int cb = (_batteryCharging) ? R.drawable.ic_menu_battery_charge : R.drawable.ic_menu_battery_base;

			VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(mContext.getResources(), cb, mContext.getTheme());
			
            if (vectorDrawable != null) vectorDrawable.setColorFilter(new PorterDuffColorFilter(Color.HSVToColor(0xff,floatHSV),PorterDuff.Mode.SRC_IN));
            iconImage.setBackgroundDrawable(vectorDrawable);
            
            
            // Rounds to the nearest whole percent, so 49.6 becomes 50.
            percent = (int) (_batteryValue+0.5f);
            
            // The text is a third of the menu icon height so it fits inside the battery outline.
            float textSize = getResources().getDimensionPixelSize(R.dimen.menu_item_image_height)/3.0f;
            iconImage.setTextSize(TypedValue.COMPLEX_UNIT_PX,textSize);
            iconImage.setTextColor(Color.BLACK);
            // Narrows the glyphs at 100 percent so the three digits fit where two usually do.
            iconImage.setTextScaleX((percent == 100) ? 0.85f : 1.0f);
            // While charging, the charge icon replaces the number.
            String mess = (_batteryCharging) ? "" : percent + "%";                        
            iconImage.setText(mess);
            // The caption clock refreshes only when this method runs.
            if (timeLabel != null) timeLabel.setText(getCurrentTime());	        	
        }
	}
	
	@Override
	public void onClick(View v) {
		// While the sheet is dragging or settling, neither branch matches and the click does
		// nothing.
		switch (v.getId()) {
			case R.id.closeBut:
				Log.d("Bottom Sheet Behaviour", "Click" );
				if(currentState==BottomSheetBehavior.STATE_COLLAPSED)
					show();
				if (currentState==BottomSheetBehavior.STATE_EXPANDED)
					hide();
				break;
		}
	}
		
	/**
	 * The hide alarm collapses the sheet after 4 seconds unless focus changes re-arm it.
	 */
	public void show() {
	   	fadeButtonIn();
		setHideAlarm();

		bottomSheetBehavior.setState( BottomSheetBehavior.STATE_EXPANDED );
		menuControlButton.clearFocus();
		TableLayout tableLayout = (TableLayout)mView.findViewById(R.id.custom_menu_table);
 	    // Points right-arrow navigation from the button at the first row's icon, which requires
 	    // that init built at least one row.
 	    menuControlButton.setNextFocusRightId(tableLayout.getChildAt(0).findViewById(R.id.custom_menu_item_icon).getId());
	}
	
	/**
	 * Returns focus to the button and starts the 6 second countdown to dim it.
	 */
	public void hide() {
       	bottomSheetBehavior.setState( BottomSheetBehavior.STATE_COLLAPSED );
       	menuControlButton.requestFocus();
       	setFadeOutAlarm();
	}
	

	/**
	 * The behavior check lets a queued run return without action if the sheet was never set up.
	 */
	final Runnable hideMenu = new Runnable() {
		public void run() {
			if(bottomSheetBehavior != null)
			{
				hide();
			}
		}
	};

	/**
	 * Removing the pending run first means repeated calls push the deadline back instead of
	 * queuing several hides.
	 */
	private void setHideAlarm() {
		handler.removeCallbacks(hideMenu);
		handler.postDelayed(hideMenu, 4000);		
	}
	
	/**
	 * Same restart pattern as the hide alarm, with a 6 second delay.
	 */
	private void setFadeOutAlarm() {
		handler.removeCallbacks(fadeButtonOut);
		handler.postDelayed(fadeButtonOut, 6000);		
	}
	
	/**
	 * A null view is ignored; ImageViews get the filter on their image, other views on their
	 * background, which must be non-null.
	 */
	private void handleSelectionChange(View view, boolean hasFocus) {
		if (view == null) return;
		
		if (hasFocus) {
			if (view instanceof ImageView) {
				ImageView iv = (ImageView)view;
				iv.setColorFilter(_menuSelectionFilter);
			}
			else view.getBackground().setColorFilter(_menuSelectionFilter);
		}
		else {
			if (view instanceof ImageView) {
				ImageView iv = (ImageView)view;
				iv.clearColorFilter();			
			}
			else view.getBackground().clearColorFilter();
		}
	}
	
    /**
     * Wraps the fade method so the Handler can post and cancel it by this reference.
     */
    private Runnable fadeButtonOut = new Runnable() {
		public void run() {
			fadeButtonOut();
		}
	};

	/**
	 * Only runs on Jelly Bean or later; on older versions the button keeps its current opacity.
	 */
	private void fadeButtonIn() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			if (menuControlButton == null || menuControlButton.getVisibility() != View.VISIBLE) return;
			ImageView iv = (ImageView)menuControlButton.findViewById(R.id.closeButImage);
			if (iv != null) {
				AlphaAnimation anim = new AlphaAnimation(iv.getAlpha(), 1.0f);			
				anim.setDuration(500);
				// The view's alpha is set to the target directly so the next fade starts from it,
				// and fill-after keeps the animation's end state.
				iv.setAlpha(1.0f);
				anim.setFillAfter(true);
				iv.startAnimation(anim);
			}
		}
	}
	
	private void fadeButtonOut() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			
			if (menuControlButton == null || menuControlButton.getVisibility() != View.VISIBLE) return;
			ImageView iv = (ImageView)menuControlButton.findViewById(R.id.closeButImage);
			if (iv != null) {
				// Dims to half opacity rather than zero so the button stays findable.
				AlphaAnimation anim = new AlphaAnimation(iv.getAlpha(), 0.5f);			
				anim.setDuration(500);
				iv.setAlpha(0.5f);
				anim.setFillAfter(true);
				iv.startAnimation(anim);
			}
		}
	}
	
	public void pause() {
		// cancel pending hide and fade-out alarms
		handler.removeCallbacksAndMessages(null);
	}
	
	/**
	 * Both return 0 before init and report the measured size, not the layout params.
	 */
	public int getMenuButtonHeight() { return menuControlButton == null ? 0 : menuControlButton.getMeasuredHeight(); };
	public int getMenuButtonWidth() { return menuControlButton == null ? 0 : menuControlButton.getMeasuredWidth(); };
}
