/*
 * Shows five cardset previews in a grid. When one is tapped, it starts either CardsetGenerator or
 * a DownloadFile activity for a card size derived from the screen size and the user's size
 * correction. onCreate builds a CardsParameters from the screen width and height passed in the
 * intent, reads the correction preference for the current orientation and installs ImageAdapter,
 * which picks each preview from previewForResolution. download launches the child activity for a
 * result. onActivityResult saves the chosen cardset index only after a successful download, then
 * closes this activity in every case.
 */
package com.quameto.android.solitaires;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

@SuppressLint("NewApi") public class CardsetGrid extends Activity {

	/**
	 * Request codes that tell onActivityResult which child activity replied.
	 */
	private static final int REQUEST_DOWNLOAD = 15085;
	private static final int REQUEST_SVG_DECODE = 15086;

	private SharedPreferences prefs;

	/**
	 * Index of the tapped cardset. Because it is static, it outlives this instance within the
	 * process; onActivityResult reads it back.
	 */
	private static int _cardset;
	private static String _prefix;
	/**
	 * Size correction read from preferences and passed to every CardsParameters size, index and
	 * file-name call.
	 */
	private int cardsSizeCorrection;
	int DIALOG_DOWNLOAD = 0;
	private CardsParameters cp;
	/**
	 * Resources built with density forced to 1, so previews are drawn at their stored pixel size.
	 */
	private Resources _noScaleResouces;
	private GridView gView;
	private int screen_width;
	private int screen_height;
	private float _realDensity;
	boolean _isFreeCellCardset;
	Context ctx = this;
	int CARD_WIDTH;
	int CARD_HEIGHT;
	private Handler mHandler = new Handler();

	/**
	 * Five groups of 18 preview drawables, one group per cardset in grid order; within a group,
	 * the resolution index from CardsParameters chooses the entry. getView adds position * 18, so
	 * with resolution index 4, position 2 reads entry 40, the 90x135 preview of the third group.
	 */
	private static final int[] previewForResolution = {
				R.drawable.previewcl40x60, R.drawable.previewcl40x60, R.drawable.previewcl60x90, R.drawable.previewcl60x90, R.drawable.previewcl90x135, R.drawable.previewcl90x135,
				R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450,
				R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450, R.drawable.previewcl300x450,
				R.drawable.previewleg40x60, R.drawable.previewleg40x60, R.drawable.previewleg60x90, R.drawable.previewleg60x90, R.drawable.previewleg90x135, R.drawable.previewleg90x135,
				R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
				R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292, R.drawable.previewleg195x292,
				R.drawable.previewleg195x292, R.drawable.previewleg195x292, 
				R.drawable.previewshp40x60, R.drawable.previewshp40x60, R.drawable.previewshp60x90, R.drawable.previewshp60x90, R.drawable.previewshp90x135, R.drawable.previewshp90x135,
				R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
				R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292, R.drawable.previewshp195x292,
				R.drawable.previewshp195x292, R.drawable.previewshp195x292, 
				R.drawable.previewthn40x60, R.drawable.previewthn40x60, R.drawable.previewthn60x90, R.drawable.previewthn60x90, R.drawable.previewthn90x135, R.drawable.previewthn90x135,
				R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
				R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292, R.drawable.previewthn195x292,
				R.drawable.previewthn195x292, R.drawable.previewthn195x292, 
				R.drawable.previewxxl40x60, R.drawable.previewxxl40x60, R.drawable.previewxxl60x90, R.drawable.previewxxl60x90, R.drawable.previewxxl90x135, R.drawable.previewxxl90x135,
				R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
				R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292, R.drawable.previewxxl195x292,
				R.drawable.previewxxl195x292, R.drawable.previewxxl195x292};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_DOWNLOAD gets a dialog, an indeterminate spinner that cannot be cancelled;
		// any other id yields null.
		ProgressDialog dialog = null;
		if (id == DIALOG_DOWNLOAD) {
			dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.downloading));
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
		}
		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.cardsetgrid);

		// set custom title

		TextView title = (TextView) findViewById(R.id.title);
		title.setText(this.getTitle());

		gView = (GridView) findViewById(R.id.cardsetgrid);
		// Copies the display metrics and keeps the real density in _realDensity. It then forces
		// density to 1, setting densityDpi through reflection and ignoring any failure, before
		// _noScaleResouces is built.
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		_realDensity = metrics.density;
		metrics.density = 1;
		metrics.scaledDensity = 1;
		try {
			Field f = metrics.getClass().getField("densityDpi");
			f.setInt(metrics, DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception e) {
		}
		Intent i = getIntent();
		// Screen size comes from the caller's extras, defaulting to 480 by 320, not from the
		// metrics above.
		screen_width = i.getIntExtra("SCREEN_WIDTH", 480);
		screen_height = i.getIntExtra("SCREEN_HEIGHT", 320);
		_prefix = getIntent().getStringExtra("PREFIX");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The correction is stored as a string. Landscape (width greater than height) reads
		// cardsCorrection and any other shape reads cardsVCorrection, defaulting to 0.
		cardsSizeCorrection = Integer.parseInt(prefs.getString(screen_width > screen_height ? "cardsCorrection"
				: "cardsVCorrection", "0"));

		_isFreeCellCardset = i.getBooleanExtra("IS_FREECELL", false);
		cp = new CardsParameters(screen_width, screen_height, _isFreeCellCardset);
		_noScaleResouces = new Resources(getAssets(), metrics, getResources().getConfiguration());

		int resIndex = cp.getResolutionIndex(screen_width, screen_height);
		int resource = previewForResolution[resIndex];
		((BitmapDrawable) _noScaleResouces.getDrawable(resource)).getBitmap();
		// Each column is three card widths plus 16 pixels, so it is 16 pixels wider than the image
		// views ImageAdapter creates, which are three card widths wide and one card high.
		gView.setColumnWidth(cp.getCardsWidth(cardsSizeCorrection) * 3 + 16);
		gView.setAdapter(new ImageAdapter(this));
		gView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The grid position is used directly as the cardset index.
				download(position);
			}
		});

	}

	/**
	 * Position 0 on devices newer than Gingerbread is generated locally by CardsetGenerator. Every
	 * other case downloads from the URL CardsParameters builds for the corrected size and cardset.
	 * Both children receive the corrected size index under CARDS_SIZE.
	 */
	public void download(int cardset) {
		_cardset = cardset;
		String cardSetName = cp.getCardsetFileName(cardsSizeCorrection);
		int cardSizisIndex = cp.getCorrectedIndex(cardsSizeCorrection);
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD  && cardset == 0) {
			Intent _result = new Intent(this, CardsetGenerator.class);
			_result.putExtra("CARDS_SIZE", cardSizisIndex);
			_result.putExtra("PREFIX", _prefix);
			startActivityForResult(_result, REQUEST_SVG_DECODE);

		} else {
			String url = cp.getCardsetFileURL(cardsSizeCorrection, cardset);
			Intent _result = new Intent(this, DownloadFile.class);
			_result.putExtra("CARDSET_NAME", cardSetName);
			_result.putExtra("CARDS_SIZE", cardSizisIndex);
			_result.putExtra("URL", url);
			_result.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET
					| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivityForResult(_result, REQUEST_DOWNLOAD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode,
			Intent intent) {
		super.onActivityResult(requestCode, responseCode, intent);

		// Only a successful download stores the cardset index under the cardset preference. A
		// result from CardsetGenerator, or a failed download, leaves it unchanged. commit writes
		// synchronously, before finish runs.
		if (requestCode == REQUEST_DOWNLOAD && responseCode == RESULT_OK) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("cardset", _cardset);
			edit.commit();
		}
		// This activity finishes once the child activity answers, whichever path was taken.
		finish();
	}

	/**
	 * Supplies one preview per cardset. The count is fixed at 5, matching the five groups in
	 * previewForResolution.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return 5;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled view keeps the layout parameters and scale type set when it was first
			// created; only its drawable is replaced.
			boolean recycle = (convertView != null);
			ImageView _imageView;
			int resIndex = cp.getResolutionIndex(screen_width, screen_height) + (position * 18);
			int resource = previewForResolution[resIndex];
			BitmapDrawable d = (BitmapDrawable) _noScaleResouces.getDrawable(resource);
			if (recycle) {
				_imageView = (ImageView) convertView;
			} else {
				_imageView = new ImageView(mContext);
				_imageView
						.setLayoutParams(new GridView.LayoutParams(cp.getCardsWidth(cardsSizeCorrection) * 3, cp.getCardsHeight(cardsSizeCorrection)));
				// CENTER_INSIDE shrinks a preview that is larger than the view and never enlarges
				// a smaller one.
				_imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}

			_imageView.setImageDrawable(d);
			return _imageView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Applies a fade-in and fade-out to the transition that follows this pause.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
