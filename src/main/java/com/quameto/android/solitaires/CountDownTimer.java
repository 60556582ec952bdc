/*
 * Builds one player's move-timer widget by inflating a layout into itself and tinting its text,
 * icon and progress bar with a colour picked by the timer index. The bar's maximum comes from the
 * shared model's time per move. Remaining time is the model's finish time for this index minus the
 * current epoch seconds. expand swaps the icon for the progress bar.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quameto.android.freecell.R;

public class CountDownTimer extends RelativeLayout {

    /**
     * timer index: 0 - player, 1 - opponent
     */
    private final int timerIndex;

    /**
     * Current data model. Use carefully, the class designed to be responsive and mutable.
     */
    private final MultiplayData multiplayData;

    /**
     * Timer color depending on a timer index: 0 - player, 1 - opponent
     */
    private final int[] timerColors = {0xff33ff33, 0xffff3333};

    /**
     * ARGB colour fixed at construction; for example, index 1 gives 0xffff3333.
     */
    private final int color;

    // Link to our view
    private final View rootView;

    private TextView text;
    private ImageView icon;
    private ProgressBar progress;

    public CountDownTimer(Context context, MultiplayData md, int timerIndex) {
        super(context);
        this.timerIndex = timerIndex;
        this.multiplayData = md;
        this.color = timerColors[timerIndex];

        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot true adds the inflated children to this layout, so rootView is this view
        // and findViewById searches those children.
        this.rootView = inflater.inflate(R.layout.timeprogress, this, true);
        // Must run after inflation, since initView looks up children of rootView.
        initView();
    }

    private void initView() {
        text = (TextView) this.rootView.findViewById(R.id.sec);
        icon = (ImageView) this.rootView.findViewById(R.id.timerIcon);
        progress = (ProgressBar) this.rootView.findViewById(R.id.lineProgress);

        // The maximum is set once, so a later change to the model's timePerMove does not rescale
        // an existing timer.
        progress.setMax(multiplayData.getTimePerMove());

        // MULTIPLY keeps the drawable's shading while tinting it; the same filter object is shared
        // by the bar and the icon.
        ColorFilter cf = new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY);
        text.setTextColor(color);
        progress.getProgressDrawable().setColorFilter(cf);
        icon.setColorFilter(cf);
    }

    public void expand() {
        progress.setVisibility(VISIBLE);
        icon.setVisibility(GONE);
    }

    private int getValue() {
        // Both operands are epoch seconds, so the result is seconds left: finish 1000 and now 970
        // give 30, and it turns negative once the finish time has passed.
        return (int) (multiplayData.getTimerFinishTime(this.timerIndex) - multiplayData.getSystemTime());
    }
}
