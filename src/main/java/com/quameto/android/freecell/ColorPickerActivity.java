/*
 * Colour chooser that edits one integer colour stored in default shared preferences under the key
 * passed as the prefId extra. A hue ring view and a brightness seek bar both write into static
 * fields shared with the activity. curColor holds the full-brightness hue, seek holds the
 * brightness, and brColor holds brightSet of the two, which also paints the ring's centre.
 * saveColor writes brColor. It runs on the apply button, on reset, and when a touch that began in
 * the centre circle also ends there; apply and the centre touch then finish the activity, reset
 * does not.
 */
package com.quameto.android.freecell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

public class ColorPickerActivity extends Activity implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Screen-height scale relative to 320 pixels. It must be set before ColorPickerView is first
	 * used, because that class computes its static sizes from it only once.
	 */
	private static float kY;
	public OnColorChangedListener mListener;
    private int mInitialColor;
    private static int[] mColors;
    /**
     * Static so that the nested view, the seek bar callback and the reset button all recolour the
     * same paint. It is created in the ColorPickerView constructor, so it is null until colPick is
     * built.
     */
    private static Paint mCenterPaint;
    private ColorPickerView colPick;
    private static int curColor; //used for brightness
    private static int brColor; //bright used color
    /**
     * Current seek bar value, used as the multiplier over 255 in brightSet.
     */
    private static int seek;
    String prefId;
    private SeekBar mSeekBar;
    
    /**
     * Scales each colour channel by _br/255 with integer division and keeps alpha. For example,
     * red 255, green 128, blue 0 at _br 128 gives 128, 64, 0.
     */
    private static int brightSet(int _c, int _br){
        int a = (_c >> 24) & 0xFF;
        int r = (_c >> 16) & 0xFF;
        int g = (_c >> 8)  & 0xFF;
        int b = (_c >> 0)  & 0xFF;
        return Color.argb(a, (r * _br) / 255, (g * _br) / 255, (b * _br) / 255);
    }
    
    public  interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * Linear interpolation along the colour stops. unit is spread across length-1 segments; the
     * integer part picks the segment and the fraction blends its two ends channel by channel. With
     * the ten stops used here, unit 0.25 gives p 2.25, so stops 2 and 3 are mixed a quarter of the
     * way. Values at or beyond 0 and 1 return the end stops, which also keeps i+1 in range.
     */
    private static int interpColor(int[] colors, float unit) {
        if (unit <= 0) 
            return colors[0];
        if (unit >= 1)
            return colors[colors.length - 1];
        float p = unit * (colors.length - 1);
        int i = (int)p;
        p -= i;

        // now p is just the fractional part [0...1) and i is the index
        int c0 = colors[i];
        int c1 = colors[i + 1];
        int a = ave(Color.alpha(c0), Color.alpha(c1), p);
        int r = ave(Color.red(c0), Color.red(c1), p);
        int g = ave(Color.green(c0), Color.green(c1), p);
        int b = ave(Color.blue(c0), Color.blue(c1), p);
        
        return Color.argb(a, r, g, b);	   
    }

    /**
     * Rounds the blend, so p 0.25 between 0 and 255 yields 64.
     */
    private static int ave(int s, int d, float p) {
        return s + Math.round(p * (d - s));
    }
    
    /**
     * Splits mInitialColor into a full-brightness hue and a brightness. The channels are scaled so
     * the largest becomes 255, and that largest value becomes the seek position. Red 128, green
     * 64, blue 0 gives curColor 255, 127, 0 and progress 128. Because of truncation, applying
     * brightSet again can land one unit below the stored channel (63 instead of 64).
     */
    private void resolveColor(){
    	int alpha=(mInitialColor >>24) & 0xFF;
    	int red=(mInitialColor >>16) & 0xFF;
    	int green=(mInitialColor >> 8) & 0xFF;
    	int blue=(mInitialColor >> 0) & 0xFF;
    	int maxY=red;
    	if(maxY<green){
    		maxY=green;
    	}
    	if(maxY<blue){
    		maxY=blue;
    	}
    	float brMult=(float)255/(float)maxY;
    	curColor = Color.argb (alpha,(int)(red*brMult),(int)(green*brMult),(int)(blue*brMult));
    	mSeekBar.setProgress(maxY);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	ColorPickerActivity.OnColorChangedListener listener=new OnColorChangedListener() {
    		public void colorChanged (int color){
    			saveColor();
    			finish();
    		}
    	};
    	// The window feature is requested before setContentView, as Android requires.
    	requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); 
        setContentView(R.layout.color);
    	DisplayMetrics metrics = new DisplayMetrics();
   		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
   		int ScreenHeight=metrics.heightPixels;
        // kY is computed before colPick is constructed, so the view's static dimensions use this
        // screen's height.
        kY=(float)(ScreenHeight/320.0);
   		
   	    RelativeLayout _main=(RelativeLayout)findViewById(R.id.ring);
   	    setTitle(R.string.piccol);
   	    setProgressBarIndeterminateVisibility(true);
   	    mSeekBar=(SeekBar) findViewById(R.id.seek);
		mSeekBar.setOnSeekBarChangeListener(this);
   	    colPick = new ColorPickerView(getBaseContext(), listener, mInitialColor);
   	    _main.addView(colPick);
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
   	    Intent intent = getIntent();
   	    prefId = intent.getStringExtra("prefId");
   	    int defColor=intent.getIntExtra("defColor", 0xFF007F00);
   	    // The stored colour falls back to the intent's defColor, then to the fixed default given
   	    // here.
   	    mInitialColor=prefs.getInt(prefId, defColor);
   	    resolveColor();
   	    // setProgress does not call back when the progress is unchanged, so the centre is set here.
   	    seek = mSeekBar.getProgress();
   	    brColor = brightSet(curColor, seek);
   	    mCenterPaint.setColor(brColor);
   	    ImageView _icon=(ImageView)findViewById(R.id.brticon);
   	    _icon.setImageResource(R.drawable.bright);
   	    Button _applyButton=(Button)findViewById(R.id.ok);
   	    Button _resetButton=(Button)findViewById(R.id.reset);
   	    _applyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveColor();
				finish();
			}
   	    });
   	    // Reset restores the default, recomputes hue and brightness, repaints and saves at once
   	    // without closing, so the default is kept even if the user then backs out.
   	    _resetButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mInitialColor=defColor;
				resolveColor();
       	    	brColor = brightSet(curColor, seek);
       	    	mCenterPaint.setColor(brColor);
       	    	colPick.invalidate();
       	    	saveColor();
			}
   	    });
    }
	
    /**
     * Draws the hue ring and the centre swatch and turns touches into colour choices; all sizes
     * scale with kY, so the square view is 200*kY on a side.
     */
    private static class ColorPickerView extends View {
        private Paint mPaint;
        private OnColorChangedListener mListener;
        
        private static final float PI = 3.1415926f;
        /**
         * Static finals are computed once, when the class initialises, from whatever kY holds at
         * that moment.
         */
        private static final int CENTER_X = (int)(100*kY);
        private static final int CENTER_Y = (int)(100*kY);
        private  static final int CENTER_RADIUS = (int)(32*kY);
        private boolean mTrackingCenter;
        private boolean mHighlightCenter;

        ColorPickerView(Context c, OnColorChangedListener l, int color) {
            super(c);
    	    mListener=l;
            // Ten stops swept around the ring. interpColor reads the same array, so the hue picked
            // at an angle follows the colour drawn there.
            mColors = new int[] {
        		0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
                0xFFFFFF00, 0xFFFFFFFF, 0xFFFFFFFF, 0xFFFFFF00, 0xFFFF0000
            };
            Shader s = new SweepGradient(0, 0, mColors, null);
            mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mPaint.setShader(s);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(32*kY);
            mCenterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mCenterPaint.setColor(color);
            mCenterPaint.setStrokeWidth(5);
        }

        @Override 
        protected void onDraw(Canvas canvas) {
            // The ring radius is the half-size minus half the stroke, so the stroke stays inside
            // the measured square.
            float r = CENTER_X - mPaint.getStrokeWidth()*0.5f;
            canvas.translate(CENTER_X, CENTER_X);
            canvas.drawOval(new RectF(-r, -r, r, r), mPaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, mCenterPaint);
            // While a touch that began in the centre is active, a halo ring is drawn around the
            // swatch: opaque while the finger is still inside, half transparent once it has left.
            // setAlpha changes the paint colour, so style and colour are restored afterwards.
            if (mTrackingCenter) {
                int _c = mCenterPaint.getColor();
                mCenterPaint.setStyle(Paint.Style.STROKE);
                if (mHighlightCenter) {
                    mCenterPaint.setAlpha(0xFF);
                } else {
                    mCenterPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0,0,
                                  CENTER_RADIUS + mCenterPaint.getStrokeWidth(), 
                                  mCenterPaint);
                mCenterPaint.setStyle(Paint.Style.FILL);
                mCenterPaint.setColor(_c);
            }
        }
        @Override 
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(CENTER_X*2, CENTER_Y*2);
        }
        
        @Override 
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_Y;
            boolean inCenter = Math.sqrt(x*x + y*y) <= CENTER_RADIUS;
            
            switch (event.getAction()) {
                // A press outside the centre has no break and falls through to the move case, so
                // the hue under the finger is picked at once.
                case MotionEvent.ACTION_DOWN:
                    mTrackingCenter = inCenter;
                    if (inCenter) {
                        mHighlightCenter = true;
                        invalidate();
                        break;
                    }
                case MotionEvent.ACTION_MOVE:
                    if (mTrackingCenter) {
                        if (mHighlightCenter != inCenter) {
                            mHighlightCenter = inCenter;
                            invalidate();
                        }
                    } else {
                        // Example: straight up from the centre gives angle -PI/2, unit -0.25, then
                        // 0.75.
                        float angle = (float)Math.atan2(y, x);
                        // need to turn angle [-PI ... PI] into unit [0....1]
                        float unit = angle/(2*PI);
                        if (unit < 0) {
                            unit += 1;
                        }
                        // The new hue is applied at the current brightness, so the swatch shows
                        // what will be saved.
                        curColor = interpColor(mColors, unit);
    			    	brColor = brightSet(curColor, seek);
    			    	mCenterPaint.setColor(brColor);
                        invalidate();
                    }
                    break;
                // Only a press that both started and ended inside the centre circle reports a
                // colour; the listener then saves and closes the activity.
                case MotionEvent.ACTION_UP:
                    if (mTrackingCenter) {
                        if (inCenter) {
                            mListener.colorChanged(mCenterPaint.getColor());
                        }
                        mTrackingCenter = false;    // so we draw w/o halo
                        invalidate();
                    }
                    break;
            }
            return true;
        }
    }
    /**
     * Stores brColor rather than curColor, so the brightness is included. Keys ending in
     * borderColor also set a flag, and commit writes synchronously.
     */
    public void saveColor(){
    	SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
		SharedPreferences.Editor prefsEditor=prefs.edit();
		prefsEditor.putInt(prefId, brColor);
		if(prefId.endsWith("borderColor")){
			prefsEditor.putBoolean("borderColorChanged", true);
		}
		prefsEditor.commit();
    }

	/**
	 * Called by the seek bar for user drags and for setProgress calls that change the value; it
	 * reapplies the new brightness to the current hue and redraws.
	 */
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		seek=progress;
		brColor = brightSet(curColor, seek);
		mCenterPaint.setColor(brColor);
		colPick.invalidate();
	}
	public void onStartTrackingTouch(SeekBar seekBar) {}
	public void onStopTrackingTouch(SeekBar seekBar) {}
}
