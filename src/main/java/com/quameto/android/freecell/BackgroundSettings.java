/*
 * Shows each image of BACKGROUNDS as a square thumbnail in an auto-fitting grid, and a tap stores
 * the tapped position and closes the screen. CardGameActivity.loadBitmaps parses that stored value
 * and indexes BACKGROUNDS with it, so a position in this array is what each saved choice means.
 */
package com.quameto.android.freecell;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

/**
 * Background picker: the bundled backgrounds in a grid. The chosen index is stored under
 * "backgrSet", and the game draws that background.
 */
public class BackgroundSettings extends Activity {
    /**
     * The order is the stored meaning: reordering or removing entries changes or breaks the
     * background that earlier saved indices select.
     */
    public static final int[] BACKGROUNDS = {R.drawable.background0, R.drawable.background1, R.drawable.background2, R.drawable.background3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 96 density-independent pixels in physical pixels; a density of 2.0 gives 192 px for both
        // the column width and each thumbnail side.
        final int size = (int) (96 * getResources().getDisplayMetrics().density);
        GridView grid = new GridView(this);
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(size);
        grid.setAdapter(new BaseAdapter() {
            public int getCount() {
                return BACKGROUNDS.length;
            }

            // Position doubles as item and id, since the grid only needs the index to find the
            // drawable and to report the click.
            public Object getItem(int position) {
                return position;
            }

            public long getItemId(int position) {
                return position;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                // Each call builds a fresh view and ignores convertView; with four items there is
                // little to recycle.
                ImageView image = new ImageView(BackgroundSettings.this);
                image.setLayoutParams(new AbsListView.LayoutParams(size, size));
                image.setScaleType(ImageView.ScaleType.FIT_XY);
                image.setPadding(8, 8, 8, 8);
                image.setImageResource(BACKGROUNDS[position]);
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Stored as a string because loadBitmaps reads it with getString and
                // Integer.parseInt.
                PreferenceManager.getDefaultSharedPreferences(BackgroundSettings.this).edit()
                        .putString("backgrSet", Integer.toString(position)).apply();
                finish();
            }
        });
        setContentView(grid);
    }
}
