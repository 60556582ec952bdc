/*
 * Lets the user pick a card-back design from a grid of images cut from one sheet resource.
 * onCreate works out the card size from the screen size in the intent extras plus a stored
 * correction. It builds a Resources object with density forced to 1 so the sheet decodes unscaled,
 * then fills a GridView through ImageAdapter, which renders each design through RoundedBitmap. A
 * click stores the chosen index under the prefix key, saves the shown bitmap as a PNG in private
 * storage, and closes the activity.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quameto.android.freecell.MyBitmap;
import com.quameto.android.freecell.RoundedBitmap;

import java.io.FileOutputStream;
import java.lang.reflect.Field;

public class Grid extends Activity {
	int CARD_WIDTH;
	int CARD_HEIGHT;

	Activity _activity;
	String _prefix;

	Bitmap backsSheetRefNoScale;
	private Resources _noScaleResouces;

	SharedPreferences preferences;

	Context ctx = this;
	
	private CardsParameters cp;
	private int screen_height;
	private int screen_width;
	
	boolean _isFreeCellCardset;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_activity = this;

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Density 1.0 and DENSITY_DEFAULT make resources decoded through _noScaleResouces keep
		// their pixel sizes; if the densityDpi field cannot be set, the exception is swallowed and
		// that value stays as read.
		metrics.density = 1.0f;
		metrics.scaledDensity = 1.0f;
		try {
			Field density = metrics.getClass().getField("densityDpi");
			density.setInt(metrics, DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception e) {
		}

		Intent i = getIntent();
		// Without extras the size defaults to 480x320, which counts as landscape.
		screen_width = i.getIntExtra("SCREEN_WIDTH", 480);
		screen_height = i.getIntExtra("SCREEN_HEIGHT", 320);
		_isFreeCellCardset = i.getBooleanExtra("IS_FREECELL", false);
		
		cp = new CardsParameters(screen_width, screen_height,  _isFreeCellCardset);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

		int cardsCorrection = 0;
		// Landscape reads "cardsCorrection", portrait "cardsVCorrection"; both are stored as
		// strings, so a non-numeric value throws NumberFormatException here.
		if (screen_width > screen_height) {
			cardsCorrection = Integer.parseInt(preferences.getString(
					"cardsCorrection", "0"));
		} else {
			cardsCorrection = Integer.parseInt(preferences.getString(
					"cardsVCorrection", "0"));
		}
		CARD_WIDTH = cp.getCardsWidth(cardsCorrection);
		CARD_HEIGHT = cp.getCardsHeight(cardsCorrection);

		_noScaleResouces = new Resources(getAssets(), metrics,
				getResources().getConfiguration());

		// A zero card size closes the activity without building the grid.
		if (CARD_WIDTH == 0 || CARD_HEIGHT == 0)
			finish();
		else {

			BitmapFactory.Options opt = new BitmapFactory.Options();
			// Only above API 15 is inScaled switched off; older versions keep decoder scaling and
			// rely on the density forced above.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
				opt.inScaled = false;
			backsSheetRefNoScale = MyBitmap.decodeResource(_noScaleResouces,
					R.drawable.back, opt);

			// With no prefix a click just closes the activity without saving anything.
			_prefix = i.getStringExtra("PREFIX");

			setContentView(R.layout.grid);
			GridView gridView = (GridView) findViewById(R.id.grid);

			gridView.setColumnWidth(CARD_WIDTH + 2);
			gridView.setAdapter(new ImageAdapter(this));

			gridView.setOnItemClickListener(new OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {

					if (_prefix != null) {
						Editor e = PreferenceManager.getDefaultSharedPreferences(_activity).edit();
						// The position is committed first; it is replaced by -1 only after the PNG
						// is written, so a failed write leaves the plain index stored.
						e.putInt(_prefix + "backIndex", position);
						e.commit();

						Drawable d = ((ImageView) v).getDrawable();
						Bitmap bitmapTemp = ((BitmapDrawable) d).getBitmap();
						try {
							FileOutputStream fo;
							// With prefix "fc" and cards of 100x140, the file is
							// "fc100x140customBack.png".
							fo = ctx.openFileOutput(_prefix
									+ String.format("%dx%d", CARD_WIDTH, CARD_HEIGHT)
									+ "customBack.png", MODE_PRIVATE);
							bitmapTemp.compress(CompressFormat.PNG, 100, fo);
							fo.close();

							e.putInt(_prefix + "backIndex", -1);
							e.commit();

						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					finish();
				}
			});

			TextView title = (TextView) findViewById(R.id.title);
			title.setText(getTitle());

			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(this);

			// After a successful pick the stored value is -1.
			gridView.setSelection(preferences.getInt(_prefix + "backIndex", 0));
		}// else
	}

	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context context) {
			mContext = context;
		}

		public int getCount() {
			// Each design takes 180 pixels of sheet width, so an 1800-pixel sheet gives 10 items;
			// integer division drops any leftover strip.
			return backsSheetRefNoScale.getWidth() / 180;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("NewApi")
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			// Size, scaling and padding are set only on new views; recycled views already carry
			// them.
			if (convertView == null) { // if it's not recycled, initialize
										// some attributes

				imageView = new ImageView(mContext);
				imageView.setLayoutParams(new AbsListView.LayoutParams(
						CARD_WIDTH + 1, CARD_HEIGHT + 1));
				imageView.setAdjustViewBounds(true);
				imageView.setScaleType(ImageView.ScaleType.CENTER);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}

			RoundedBitmap r = new RoundedBitmap();

			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;

			// The sheet is decoded again on every call and written back to the shared field that
			// getCount also reads.
			backsSheetRefNoScale = MyBitmap.decodeResource(_noScaleResouces,
					R.drawable.back, opt);

			// The position selects which design of the sheet is drawn at the card size computed in
			// onCreate.
			Bitmap rounded = r.getRoundedBitmap(_activity, backsSheetRefNoScale,
					position, _prefix, CARD_WIDTH, CARD_HEIGHT, false);
			
			imageView.setImageBitmap(rounded);

			return imageView;
		}
	}
}
