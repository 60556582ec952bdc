/*
 * Renders a 52-card deck from a bundled source image into PNG sheets in app-private storage, sized
 * by the CARDS_SIZE extra, then returns RESULT_OK or RESULT_CANCELED to its caller. onCreate reads
 * the extras, looks up card width and height, locks the screen orientation and starts the Generate
 * task. Generate shows a horizontal progress dialog and decodes the source at unscaled density. It
 * draws each rounded card onto a sheet through drawCardToSheet, then writes either one 8x7 sheet
 * or four partial sheets. Card position and sheet state live in outer-class fields shared by the
 * loop and the drawing helper.
 */
package com.quameto.android.solitaires;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import com.quameto.android.freecell.MyBitmap;
import com.quameto.android.freecell.RoundedBitmap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Locale;

public class CardsetGenerator extends Activity {

	private static final String tempName = "cardset.bin";

	private RoundedBitmap rounder;

	public boolean error;

	/**
	 * Created in onCreateDialog; progress updates and dismissals first check it for null and
	 * visibility, so they do nothing when no dialog is showing.
	 */
	private ProgressDialog pDialog;
	public static final int progress_bar_type = 0;
	/**
	 * Pixel size of one card, taken from the D tables at the CARDS_SIZE index; sheet sizes and
	 * output file names are built from these values.
	 */
	private int cardW, cardH;
	private String _url, _name, _prefix;
	private boolean _isPaused;

	private Canvas sheetCanvas;
	private Bitmap sheet;
	/**
	 * The card being rendered: cardValue runs 0..12 and cardSuit 0..3. The background loop
	 * advances them and drawCardToSheet maps them to a cell.
	 */
	private int cardSuit, cardValue;

	private int valueCounter;
	private Context _ctx;
	SharedPreferences prefs;

	/**
	 * Indexes 0..13 produce one 8x7 sheet and larger indexes produce four partial sheets; both
	 * doInBackground and drawCardToSheet test this split.
	 */
	private int cardSizeIndex;

	/**
	 * Background cardset generation
	 */

	public class Generate extends AsyncTask<Void, String, Integer> {

		/**
		 * feature: showing progress
		 * */

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showDialog(progress_bar_type);

		}

		@Override
		protected Integer doInBackground(Void... vv) {
			DisplayMetrics _metrics;
			Resources _noScaleResouces;

			// Copies the real display metrics but forces density and scaledDensity to 1, so the
			// Resources built below decode the source drawable at its stored pixel size rather
			// than scaled for the screen.
			_metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(_metrics);
			_metrics.setTo(_metrics);
			_metrics.density = 1;
			_metrics.scaledDensity = 1;
			try {
				// densityDpi is set through reflection; if that throws, finishWithError is called.
				Field f = _metrics.getClass().getField("densityDpi");
				f.setInt(_metrics, DisplayMetrics.DENSITY_DEFAULT);
			} catch (Exception e) {
				finishWithError();
			}
			_noScaleResouces = new Resources(getAssets(), _metrics,
					getResources().getConfiguration());
			Bitmap cards = MyBitmap.decodeResource(_noScaleResouces,
					R.drawable.sourcecardset300x450);

			// One sheet of 8 columns by 7 rows: values 0..6 fill columns 0..3 and values 7..12
			// fill columns 4..7. With cardW 60 and cardH 90, the sheet is 480 by 630 pixels.
			if (cardSizeIndex < 14) {
				cardValue = cardSuit = 0;
				sheet = MyBitmap.createBitmap(cardW * 8, cardH * 7,
						Bitmap.Config.ARGB_8888);
				if (sheet == null)
					return -1;
				sheetCanvas = new Canvas(sheet);
				while (true) {
					// -3618616 is passed to getRoundedCard unchanged. A null card returns -1,
					// which onPostExecute turns into finishWithError.
					Bitmap card = rounder.getRoundedCard(cards, cardValue,
							cardSuit, cardW, cardH, -3618616);
					if (card == null)
						return -1;
					drawCardToSheet(card, cardValue, cardSuit);
					// Progress is the 1-based card count times 1.9, truncated. The first card
					// gives 1 and the last (value 12, suit 3) gives (4 + 48) * 1.9 = 98.8, shown
					// as 98. The final 100 is published after all sheets are written.
					publishProgress(Integer.toString((int) ((cardSuit + 1 + cardValue * 4) * 1.9)));
					// Suit advances first; after suit 3 it wraps to 0 and the value moves on.
					// Cards therefore go in value order with four suits each, and the loop stops
					// once the value reaches 13, after 52 cards.
					cardSuit++;
					if (cardSuit == 4) {
						cardValue++;
						cardSuit = 0;
					}
					if (cardValue >= 13)
						break;
					if (cardSuit >= 4)
						break;
				}
				writeCardSet();
			} else {
				// Four sheets, each four columns wide (one per suit), holding 4, 3, 4 and 2
				// values. These sum to 13, so part 0 gets values 0-3, part 1 values 4-6, part 2
				// values 7-10 and part 3 values 11-12.
				int valueTable[] = { 4, 3, 4, 2 };
				cardValue = cardSuit = 0;
				// cardValue is not reset between parts, so each part continues where the previous
				// one stopped. counter counts only the values completed in the current part.
				for (int j = 0; j < 4; j++) {
					int counter = 0;
					sheet = MyBitmap.createBitmap(cardW * 4, cardH
							* valueTable[j], Bitmap.Config.ARGB_8888);
					if (sheet == null)
						return -1;
					sheetCanvas = new Canvas(sheet);
					while (true) {
						Bitmap card = rounder.getRoundedCard(cards, cardValue,
								cardSuit, cardW, cardH, -3618616);
						if (card == null)
							return -1;

						drawCardToSheet(card, cardValue, cardSuit);
						publishProgress(Integer.toString((int) ((cardSuit + 1 + cardValue * 4) * 1.9)));
						cardSuit++;
						if (cardSuit == 4) {
							counter++;
							cardValue++;
							cardSuit = 0;
						}

						if (counter >= valueTable[j])
							break;
						if (cardSuit >= 4)
							break;
					}
					// Each part is written before the next iteration replaces sheet and
					// sheetCanvas with a new bitmap.
					writeCardsetPart(j);
				}
			}

			publishProgress(new String[] { Integer.toString(100)});
			return 1;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(Integer result) {

			// dismiss the dialog after the cardset was generated
			if (pDialog != null && pDialog.isShowing()) {
				dismissDialog(progress_bar_type);
			}
			// check for success result
			if (result == 1) {
				finishWithOK();
			} else {
				finishWithError();
			}

		}

		/**
		 * Updating progress bar
		 * */
		protected void onProgressUpdate(String... progress) {
			// setting progress percentage
			if (pDialog != null && pDialog.isShowing()) {
				pDialog.setProgress(Integer.parseInt(progress[0]));
			}
		}

		/**
		 * Turns a card's value and suit into a cell on the current sheet, with the row from the
		 * value and the column from the suit. In the four-part layout the row is rebased to the
		 * part's first value: value 9 lies in part 2 (values 7-10) and lands in row 2. On the
		 * single sheet, values above 6 move to the right half: value 9 goes to row 2, column suit
		 * + 4.
		 */
		private void drawCardToSheet(Bitmap small, int row, int col) {
			if (cardSizeIndex > 13) {
				if (row > 10)
					row = row - 11;
				else if (row > 6)
					row = row - 7;
				else if (row > 3)
					row = row - 4;
			} else {
				if (row > 6) {
					row = row - 7;
					col = col + 4;
				}
			}
			try {
				sheetCanvas.drawBitmap(small, col * cardW, row * cardH, null);
			} catch (Exception e) {
				e.printStackTrace();
				finishWithError();
			}
		}
		
		/**
		 * Writes the single sheet as cardset<W>x<H>n.png through openFileOutput. PNG is lossless,
		 * so the quality value 100 has no effect. An IOException leads to finishWithError, which
		 * deletes whatever files were written.
		 */
		private void writeCardSet() {
			try {
		    	FileOutputStream out = openFileOutput( String.format( Locale.US, "cardset%dx%d%s.%s", cardW, cardH, "n", "png" ), Context.MODE_PRIVATE);
				sheet.compress(CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				e.printStackTrace();
				finishWithError();
			}
		}

		/**
		 * Writes one part as cards<W>x<H>n-<part>.png; these names match the ones finishWithError
		 * deletes.
		 */
		private void writeCardsetPart(int partNumber) {
			try {
				String tmpImg = String.format( Locale.US, "cards%dx%dn-%d.%s", cardW, cardH, partNumber, "png" );
		    	FileOutputStream out = openFileOutput( tmpImg, Context.MODE_PRIVATE);
				sheet.compress(CompressFormat.PNG, 100, out);
				out.close();
			} catch (IOException e) {
				finishWithError();
			}
		}

		private void finishWithOK() {
			Intent _result = new Intent();
			setResult(RESULT_OK, _result);
			finish();
		}

		private void finishWithError() {
    		// This removes the single-sheet file and the four part files, whichever were written.
    		deleteFile( String.format( Locale.US, "cardset%dx%d%s.%s", cardW, cardH, "n", "png" ) );
    		for (int part = 0; part < 4; part++)
    			deleteFile( String.format( Locale.US, "cards%dx%dn-%d.%s", cardW, cardH, part, "png" ) );
			Intent _result = new Intent();
			setResult(RESULT_CANCELED, _result);
			finish();
		}

	}

	/**
	 * Reads the extras and resolves card dimensions from the D tables by the CARDS_SIZE index,
	 * which defaults to 0. All of this happens before Generate starts, so the task sees the final
	 * card size.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rounder = new RoundedBitmap();
		_ctx = this;

		prefs = PreferenceManager
				.getDefaultSharedPreferences(this);
		Intent curIntent = getIntent();

		_name = curIntent.getStringExtra("CARDSET_NAME");
		_prefix = getIntent().getStringExtra("PREFIX");
		cardSizeIndex = curIntent.getIntExtra("CARDS_SIZE", 0);

		cardH = D.cardHeightForResolution[cardSizeIndex];
		cardW = D.cardWidthForResolution[cardSizeIndex];
		mLockScreenRotation();

		cardSuit = cardValue = 0;
		new Generate().execute();
	}

	/*
	 * Make screen orientation portrait or landscape so as to prevent
	 * re-creating of activity after screen orientation changed.
	 */
	private void mLockScreenRotation() {
		// Stop the screen orientation changing during an event
		switch (this.getResources().getConfiguration().orientation) {
		// Each case requests the sensor variant of the current orientation. The device can still
		// flip between the two portrait or the two landscape directions without a switch between
		// portrait and landscape.
		case Configuration.ORIENTATION_PORTRAIT:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				new OrientationHelper().setPortraitOrientation(this);
			} else {
				new OrientationHelper().setPortraitOrientation(this);
			}
			break;
		case Configuration.ORIENTATION_LANDSCAPE:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				new OrientationHelper().setLandscapeOrientation(this);
			} else {
				new OrientationHelper().setLandscapeOrientation(this);
			}
			break;
		}

	}

	/**
	 * Holds the calls that use the API 9 sensor orientation constants; the annotation limits the
	 * API-level lint check to this class.
	 */
	@TargetApi(9)
	class OrientationHelper {
		public void setPortraitOrientation(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		public void setLandscapeOrientation(Activity activity) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
	}

	/**
	 * Dismisses the progress dialog once the activity is no longer visible; onPostExecute checks
	 * isShowing before dismissing it again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (pDialog != null && pDialog.isShowing()) {
			dismissDialog(progress_bar_type);
		}
	}

	/**
	 * Showing Dialog
	 * */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Only progress_bar_type builds a dialog: a determinate horizontal bar from 0 to 100 that
		// the user cannot cancel. If construction throws NullPointerException, control falls
		// through to default and null is returned.
		switch (id) {
		case progress_bar_type: // we set this to 0
			try {
				pDialog = new ProgressDialog(this);
				pDialog.setMessage(getString(R.string.preparing));
				pDialog.setIndeterminate(false);
				pDialog.setMax(100);
				pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				pDialog.setCancelable(false);
				pDialog.show();
				return pDialog;
			} catch (NullPointerException e) {
			}
		default:
			return null;
		}
	}
}
