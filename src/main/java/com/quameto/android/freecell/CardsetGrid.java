/*
 * Lets the user pick one of five card designs at the card size passed in the launching intent,
 * then downloads that design's card image in the background into app-private storage. onCreate
 * maps CARD_WIDTH to a size index with getResolutionIndex. Both the preview grid and the download
 * read their table at that index plus seven times the chosen design's position. A tap shows the
 * progress dialog and a worker thread streams the image to a temporary file; on success
 * finalizeDownload renames the file and closes the activity. The dialog is removed on the UI
 * thread whatever the outcome.
 */
package com.quameto.android.freecell;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLConnection;

public class CardsetGrid extends Activity {
	/**
	 * Temporary file name in the app's private files directory. The download is written here and
	 * renamed only after the stream has been read to its end, so a failed download never sits
	 * under the final name.
	 */
	private static final String tempName = "cardset.bin";
	int DIALOG_DOWNLOAD = 0;
	int CARD_WIDTH;
	int CARD_HEIGHT;
	int cardsetsTypes = 5;
	/**
	 * Stride between design groups in cardForResolution and previewForResolution: each design
	 * takes seven consecutive entries, one per size index from getResolutionIndex.
	 */
	int cardsetSizes = 7;
	Context ctx = this;
	
	/**
	 * Indexed by size index plus cardsetSizes times design position. For example, width 56 (index
	 * 2) with the fourth design (position 3) gives entry 2 + 7*3 = 23. The last two entries of
	 * each group are identical, so size indexes 5 and 6 fetch the same file.
	 */
	public static final String[] cardForResolution = new String[] {
		"http://cardsets.example/cardset/classic/cards37x50.png",
		"http://cardsets.example/cardset/classic/cards40x60.png",
		"http://cardsets.example/cardset/classic/cards56x86.png",
		"http://cardsets.example/cardset/classic/cards60x90.png",
		"http://cardsets.example/cardset/classic/cards90x135.png",
		"http://files.example/cardset/classic/cards120x180.png",
		"http://files.example/cardset/classic/cards120x180.png",
		
		"http://cardsets.example/cardset/legacy/cards37x50.png",
		"http://cardsets.example/cardset/legacy/cards40x60.png",
		"http://cardsets.example/cardset/legacy/cards56x86.png",
		"http://cardsets.example/cardset/legacy/cards60x90.png",
		"http://cardsets.example/cardset/legacy/cards90x135.png",
		"http://files.example/cardset/legacy/cards120x180.png",
		"http://files.example/cardset/legacy/cards120x180.png",
		
		"http://cardsets.example/cardset/sharp/cards37x50.png",
		"http://cardsets.example/cardset/sharp/cards40x60.png",
		"http://cardsets.example/cardset/sharp/cards56x86.png",
		"http://cardsets.example/cardset/sharp/cards60x90.png",
		"http://cardsets.example/cardset/sharp/cards90x135.png",
		"http://files.example/cardset/sharp/cards120x180.png",
		"http://files.example/cardset/sharp/cards120x180.png",
		
		"http://cardsets.example/cardset/thin/cards37x50.png",
		"http://cardsets.example/cardset/thin/cards40x60.png",
		"http://cardsets.example/cardset/thin/cards56x86.png",
		"http://cardsets.example/cardset/thin/cards60x90.png",
		"http://cardsets.example/cardset/thin/cards90x135.png",
		"http://files.example/cardset/thin/cards120x180.png",
		"http://files.example/cardset/thin/cards120x180.png",
		
		"http://cardsets.example/cardset/xxl/cards37x50.png",
		"http://cardsets.example/cardset/xxl/cards40x60.png",
		"http://cardsets.example/cardset/xxl/cards56x86.png",
		"http://cardsets.example/cardset/xxl/cards60x90.png",
		"http://cardsets.example/cardset/xxl/cards90x135.png",
		"http://files.example/cardset/xxl/cards120x180.png",
		"http://files.example/cardset/xxl/cards120x180.png"
	};
	/**
	 * Uses the same seven-per-design stride as cardForResolution. Neighbouring sizes share one
	 * preview image, so cards 37 and 40 wide show the same preview.
	 */
	private static final int[] previewForResolution = new int[] {
		R.drawable.previewcl40x60, 
		R.drawable.previewcl40x60, 
		R.drawable.previewcl60x90,
		R.drawable.previewcl60x90,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		R.drawable.previewcl90x135,
		
		R.drawable.previewleg40x60, 
		R.drawable.previewleg40x60, 
		R.drawable.previewleg60x90,
		R.drawable.previewleg60x90,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		R.drawable.previewleg90x135,
		
		R.drawable.previewshp40x60, 
		R.drawable.previewshp40x60, 
		R.drawable.previewshp60x90,
		R.drawable.previewshp60x90,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		R.drawable.previewshp90x135,
		
		R.drawable.previewthn40x60, 
		R.drawable.previewthn40x60, 
		R.drawable.previewthn60x90,
		R.drawable.previewthn60x90,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		R.drawable.previewthn90x135,
		
		R.drawable.previewxxl40x60, 
		R.drawable.previewxxl40x60, 
		R.drawable.previewxxl60x90,
		R.drawable.previewxxl60x90,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
		R.drawable.previewxxl90x135,
	};
	
	/**
	 * _realDensity keeps the display's actual density after onCreate forces the metrics to 1;
	 * _noScaleResouces loads drawables with those forced metrics.
	 */
	private float _realDensity;
	private Resources _noScaleResouces;

	/**
	 * Maps the card width to its position within a design group. Any unlisted width returns -1,
	 * which onCreate rejects by finishing before either table is indexed. Height is not consulted.
	 */
	public int getResolutionIndex(){
		if (CARD_WIDTH == 37) return 0;
		if (CARD_WIDTH == 40) return 1;
		if (CARD_WIDTH == 56) return 2;
		if (CARD_WIDTH == 60) return 3;
		if (CARD_WIDTH == 90) return 4;
		if (CARD_WIDTH == 112) return 5;
		if (CARD_WIDTH == 120) return 6;
		return -1;
	}
	
	/**
	 * Supplies one preview per design to the grid; the position is the design number and is
	 * combined with the current size index to choose the preview resource.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private Context mContext;

	    public ImageAdapter(Context c) {
	        mContext = c;
	    }

	    public int getCount() {
	        return cardsetsTypes;
	    }

	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }

	    /**
	     * Reuses a recycled ImageView when the grid supplies one, and sets layout, centring and
	     * padding only on first creation. The drawable is set every time because a recycled view
	     * may still show another design. The 8-pixel padding on each side matches the 16 pixels
	     * added to the column width in onCreate.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	        ImageView imageView;
	        int resIndex= previewForResolution[getResolutionIndex() + cardsetSizes * position];
	        BitmapDrawable drawable = (BitmapDrawable) _noScaleResouces.getDrawable(resIndex);
	        if (convertView == null) {
	            imageView = new ImageView(mContext);
	            imageView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            imageView.setScaleType(ImageView.ScaleType.CENTER);
	            imageView.setPadding(8, 8, 8, 8);
	        } else {
	            imageView = (ImageView) convertView;
	        }

	        imageView.setImageDrawable(drawable);
	        return imageView;
	    }
	}
    
	/**
	 * Builds the non-cancelable, indeterminate spinner shown during a download; any other id
	 * yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		ProgressDialog dialog = null;
		if(id == DIALOG_DOWNLOAD) {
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

		Intent intent = getIntent();
		// Both dimensions must arrive as intent extras; a missing extra reads as 0 and ends the
		// activity below.
		CARD_WIDTH = intent.getIntExtra("CARD_WIDTH", 0);
		CARD_HEIGHT = intent.getIntExtra("CARD_HEIGHT", 0);

        if (CARD_WIDTH == 0 || CARD_HEIGHT == 0 || getResolutionIndex() == -1){
			finish();
			return;
		}
        
        // The real density is saved, then the metrics are forced to density 1 and the default dpi.
        // Drawables from _noScaleResouces therefore come back at their stored pixel size instead
        // of being scaled for the screen, so the previews and the column width are in raw pixels.
        DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics); 
		_realDensity = metrics.density;
		metrics.density = 1;
		metrics.scaledDensity = 1;
		
		try {
			// densityDpi is set through reflection and any failure is swallowed, leaving only
			// density and scaledDensity overridden.
			Field field = metrics.getClass().getField("densityDpi");
			field.setInt(metrics, DisplayMetrics.DENSITY_DEFAULT);
		} catch (Exception exd) {}
		
		_noScaleResouces = new Resources(getAssets(), metrics, getResources().getConfiguration());
		// The first design's preview at this size sets the column width, and the grid uses that
		// one width for all five designs.
		int resIndex=previewForResolution[getResolutionIndex()];
		Bitmap b = ((BitmapDrawable) _noScaleResouces.getDrawable(resIndex)).getBitmap();
		
	    setContentView(R.layout.cardsetgrid);
	    
	    GridView g = (GridView) findViewById(R.id.cardsetgrid);
	    g.setColumnWidth(b.getWidth() + 16);
	    g.setAdapter(new ImageAdapter(this));
	    
	    g.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> parent, View v, final int index, long id) {
	    		// The dialog is shown before the thread starts, so it covers the whole transfer;
	    		// index is final so the anonymous thread can read the tapped design.
	    		showDialog(DIALOG_DOWNLOAD);
	        	new Thread() {
	        		public void run() {
	        			downloadThread(index);
	        		}
	        	}.start();
	    	}
	    });
	}
	
	/**
	 * Runs on a worker thread. It streams the chosen design's image into tempName in 4096-byte
	 * chunks until read reports the end, then closes both streams and hands over to
	 * finalizeDownload. On any exception it closes the streams, deletes the temporary file and
	 * posts an error dialog to the UI thread.
	 */
	public void downloadThread(int index) {
		FileOutputStream file = null;
		InputStream is = null;
		try {
            byte[] buf = new byte[4096];
            file = openFileOutput(tempName, MODE_PRIVATE);
            String cardUrl = cardForResolution[getResolutionIndex() + cardsetSizes * index];
            URL url = new URL(cardUrl);
            URLConnection cn = url.openConnection();
			is = cn.getInputStream();
            while (true) {
                int ret = is.read(buf);
                // read returns -1 at end of stream; it does not return 0 here because the buffer
                // is not empty.
                if (ret <= 0) break;
                file.write(buf,0,ret);
            }
            is.close();
            file.close();
            finalizeDownload();
        } catch (Exception e) {
        	// Close and deletion errors are ignored so the error dialog is still shown.
        	try{
        		if (file != null) file.close();
        		ctx.deleteFile(tempName);
        		if (is != null) is.close();
        	} catch (Exception ex) {}
        	runOnUiThread(new Runnable() {
        		public void run(){
        			new AlertDialog.Builder(ctx)
        				.setMessage(getString(R.string.downError))
        				.setNeutralButton(getString(R.string.close),null)
        				.setIcon(R.drawable.icon)
        				.create().show();
        		}
        	});
        }
		// The managed dialog belongs to the UI thread.
		runOnUiThread(new Runnable() {
			public void run() {
				removeDialog(DIALOG_DOWNLOAD);
			}
		});
	}
	
	/**
	 * Moves the finished temporary file to a name built from the card size, adding an n suffix for
	 * widths above 90: 60x90 becomes cardset60x90.png and 120x180 becomes cardset120x180n.png. The
	 * activity then finishes.
	 */
	private void finalizeDownload () {
		File file;
		file = ctx.getFileStreamPath(tempName);
		file.renameTo(ctx.getFileStreamPath(String.format("cardset%dx%d%s.png", CARD_WIDTH, CARD_HEIGHT, CARD_WIDTH > 90 ? "n" : "")));
		finish();
	}
}
