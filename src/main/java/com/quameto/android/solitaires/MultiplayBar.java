/*
 * Shows a two-player status bar with avatars, nicks, ratings, scores, two countdown timers and a
 * message overlay, all read from the controller's single shared MultiplayData. The constructor
 * picks a collapsed or full layout, fills it from the model, places one timer per player and
 * registers for model-change broadcasts. The receiver dispatches on the event name, either
 * refreshing one part directly or posting a full animated update. Scores are drawn as a tug-of-war
 * progress bar centred at 50, and game-finished or connection-error states show text on the
 * overlay.
 */
package com.quameto.android.solitaires;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adwhirl.util.AdWhirlUtil;
import com.quameto.android.freecell.R;

public class MultiplayBar extends RelativeLayout {

    private final View rootView;
    /**
     * Fixed at construction; it selects the layout, and decides whether timers expand and whether
     * avatars are shown.
     */
    private final boolean _collapsed;
    /**
     * Score span used to scale the progress bar; a value of zero makes the division in showScores
     * yield infinity.
     */
    private final int _maxScores;

    // data model
    private final MultiplayData multiplayData = MultiplayerController.getInstance().getModel();

    /**
     * Left is timer index 0 (local player), right is index 1 (opponent); both are null before
     * creation and after removeMpTimers.
     */
    private CountDownTimer mpLeftTimer;
    private CountDownTimer mpRightTimer;

    /**
     * Registers with the local broadcast manager once the layout is built, so a constructor that
     * throws leaves no receiver behind; unregisterReciever must be called when the bar is
     * discarded, or the manager keeps a reference to it through the receiver.
     */
    public MultiplayBar(Context context, boolean collapsed, int maxScores) {
        super(context);

        _maxScores = maxScores;
        _collapsed = collapsed;
        LayoutInflater inflater = LayoutInflater.from(context);
        // update returns early when the right nick view is missing and skips missing rating views,
        // so either layout works there.
        int id = collapsed ? R.layout.multiplay_collapsed : R.layout.multiplay;
        this.rootView = inflater.inflate(id, this, true);

        showLocalAvatar();
        showRemoteAvatar();
        showOpponentCards(false);
        updateTimerLayouts();
        showScores(false);

        CardGameApplication.getLbm().registerReceiver(modelChangeReceiver,
                new IntentFilter(MultiplayData.MODEL_CHANGED_INTENT_FILTER));
    }

    private void creatempLeftTimer() {
        this.mpLeftTimer = new CountDownTimer(this.getContext(), multiplayData, 0);
        placeTimer(mpLeftTimer, R.id.leftCountdown);
    }

    private void creatempRightTimer() {
        this.mpRightTimer = new CountDownTimer(this.getContext(), multiplayData, 1);
        placeTimer(mpRightTimer, R.id.rightCountdown);
    }

    /**
     * Each container receives its timer centred with wrap-content size; in the full layout the
     * timer shows its progress bar instead of its icon.
     */
    private void placeTimer(CountDownTimer timer, int resId) {
        RelativeLayout rl = (RelativeLayout) this.rootView.findViewById(resId);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // RelativeLayout.TRUE turns the centring rule on.
        rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        rl.addView(timer, rp);
        if (!_collapsed) {
            timer.expand();
        }
        // Raises the timer above any children already in the container.
        timer.bringToFront();
    }

    /**
     * Does nothing unless both timers exist; otherwise it detaches each from its container and
     * clears the fields so the next creation starts fresh.
     */
    public void removeMpTimers() {
        if (mpLeftTimer == null || mpRightTimer == null)
            return;

        RelativeLayout lti = (RelativeLayout) rootView.findViewById(R.id.leftCountdown);
        lti.removeView(mpLeftTimer);
        RelativeLayout rti = (RelativeLayout) rootView.findViewById(R.id.rightCountdown);
        rti.removeView(mpRightTimer);
        mpLeftTimer = null;
        mpRightTimer = null;
    }

    public void setPlayerScores(int scores, boolean animated) {
        // Stored in the model first, because update reads scores from the model, not from the
        // argument.
        multiplayData.setLocalPlayerScores(scores);
        update(animated);
    }

    public void resetLocalTimer(int scores){
        // Resets only when the score rises above the score at the last reset, which is then
        // recorded: with a last reset at 40, a call with 40 does nothing, while 45 restarts the
        // local timer and stores 45.
        if (scores>multiplayData.getLastResetLocalScores()){
            multiplayData.resetLocalTimer();
            multiplayData.setlastTimerResetLocalScores(scores);
        }
    }

    private void updateTimerLayouts() {
        // Removing first keeps repeated calls from stacking extra timers inside the containers.
        removeMpTimers();
        creatempLeftTimer();
        creatempRightTimer();
    }

    /**
     * Marks an attribute image as empty with a fixed symbol drawable tinted red.
     */
    private void setEmptyAttribute(ImageView attr) {
        ColorFilter cf = new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
        attr.setImageResource(R.drawable.symbol2_1);
        attr.setColorFilter(cf);
    }

    private void showOpponentCards(boolean animated) {
        throw new IllegalStateException("Unsupported legacy code");
    }

    public void update(boolean animated) {

        // Views are looked up on each call rather than cached, so the same code serves both
        // layouts.
        TextView rr = (TextView) rootView.findViewById(R.id.rightRating);
        TextView lr = (TextView) rootView.findViewById(R.id.leftRating);
        TextView rn = (TextView) rootView.findViewById(R.id.rightNic);
        TextView ln = (TextView) rootView.findViewById(R.id.leftNic);

        if (rn == null)
            return;

        if (rr != null) {
            rr.setText("" + multiplayData.getRemotePlayerRating());
        }
        if (lr != null) {
            lr.setText("" + multiplayData.getLocalPlayerRating());
        }

        String nick = multiplayData.getRemotePlayerNick();
        String lNick = multiplayData.getLocalPlayerNick();

        // A null or empty nick leaves whatever text the view already shows.
        if (nick != null && !nick.isEmpty()) {
            rn.setText(nick);
        }
        if (lNick != null && !lNick.isEmpty()) {
            ln.setText(lNick);
        }
        // showScores also calls checkForMessages, so the message check runs twice per update.
        showOpponentCards(animated);
        showScores(animated);
        checkForMessages();
    }

    private void checkForMessages() {
        // 103 - game finished
        if (multiplayData.getCurrentGameState() == 103) {
            String resultString = "";
            // The model's setters ignore null and start from an empty string, so this string
            // switch gets a non-null value; an unrecognised result returns without touching the
            // overlay.
            switch (multiplayData.getGameResult()) {
                case "PlayerWon":
                    resultString = getContext().getString(R.string.playerWon, " 👍");
                    break;
                case "PlayerLost":
                    resultString = getContext().getString(R.string.playerLost);
                    break;
                case "Draw":
                    resultString = getContext().getString(R.string.draw);
                    break;
            }
            if (resultString.isEmpty())
                return;
            // Collapsed bars join result and reason on one line, full bars on two; for example, a
            // loss ended by an abort becomes the lost text, a newline, then the aborted text.
            resultString += _collapsed ? " " : "\n";
            String reason = "";
            // An unrecognised detail leaves the reason empty, so only the result text is shown.
            switch (multiplayData.getResultDetails()) {
                case "OpponentResigned":
                    reason += getContext().getString(R.string.opponent_resigned);
                    break;
                case "PlayerResigned":
                    reason += getContext().getString(R.string.player_resigned);
                    break;
                case "GameSolved":
                    reason += getContext().getString(R.string.gameSolved);
                    break;
                case "VictoryClaimed":
                    reason += getContext().getString(R.string.victory_claimed);
                    break;
                case "GameAborted":
                    reason += getContext().getString(R.string.game_aborted);
                    break;
            }
            String message = resultString + reason;
            if (!message.isEmpty()) {
                showMessage(message, Color.YELLOW);
            } else {
                showMessage("", Color.TRANSPARENT);
            }
        }

        // 102 - connection error
        if (multiplayData.getCurrentGameState() == 102) {
            // While disconnected the overlay shows red error text; once connected again it is
            // hidden.
            if (!multiplayData.getConnected()) {
                showMessage(getContext().getString(R.string.connection_error), Color.RED);
            } else {
                showMessage("", Color.TRANSPARENT);
            }
        }
    }

    private void showMessage(String txt, int color) {
        TextView overlay = (TextView) rootView.findViewById(R.id.MessageOverlay);
        // Empty text hides the overlay and ignores the colour; INVISIBLE keeps its layout space.
        if (txt.isEmpty()) {
            overlay.setVisibility(INVISIBLE);
        } else {
            overlay.setVisibility(VISIBLE);
            overlay.setText(txt);
            overlay.setTextColor(color);
            overlay.bringToFront();
        }
    }

    private void showScores(boolean animated) {

        TextView lScrs = (TextView) rootView.findViewById(R.id.leftScores);
        TextView rScrs = (TextView) rootView.findViewById(R.id.rightScores);
        ProgressBar progBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        // Scores are converted to text by concatenating with an empty string.
        int scrs = multiplayData.getLocalPlayerScores();
        lScrs.setText(scrs + "");
        int ropponentScores = multiplayData.getRemotePlayerScores();
        rScrs.setText(ropponentScores + "");

        // 50 is the midpoint; each side's scores push it by 50/_maxScores per point. E.g.
        // _maxScores 100, local 20, remote 10: shift 0.5, (10 + 50 - 5) = 55, times 100 gives 5500.
        float shift = (float) (50d / _maxScores);
        // The cast applies to the sum before multiplying by 100, so the result is always a
        // multiple of 100.
        int progress = (int) ((shift * scrs) + 50.0F - (shift * ropponentScores)) * 100;
        if (animated) {
            // Animates the progress property from its current value to the new one, linearly over
            // 500 ms.
            ObjectAnimator anim = ObjectAnimator.ofInt(progBar, "progress", progress);
            anim.setDuration(500);
            anim.setInterpolator(new LinearInterpolator());
            anim.start();
        } else {
            progBar.setProgress(progress);
        }
        checkForMessages();
    }

    private void showLocalAvatar() {
        // Skipped in the collapsed layout and while the model has no bitmap; the avatar-changed
        // broadcast calls it again after loading.
        if (_collapsed)
            return;
        ImageView lhPortrait = (ImageView) rootView.findViewById(R.id.leftAvatar);
        Bitmap portrait = multiplayData.getLocalPlayerAvatar();
        if (portrait == null)
            return;
        lhPortrait.setImageBitmap(portrait);
    }

    private void showRemoteAvatar() {
        if (_collapsed)
            return;
        // Same guards as the local avatar; the remote bitmap comes only from setRemoteAvatar on
        // the model.
        Bitmap portrait = multiplayData.getRemoteAvatar();
        if (portrait == null)
            return;
        ImageView rhPortrait = (ImageView) rootView.findViewById(R.id.rightAvatar);
        rhPortrait.setImageBitmap(portrait);
    }

    private final BroadcastReceiver modelChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // When the D.MULTIPLAY flag is off, every event is ignored.
            if (!D.MULTIPLAY)
                return;

            // An intent without an event extra yields null, which the string switch below rejects
            // with NullPointerException.
            String msg = intent.getStringExtra("event");

            switch (msg) {
                case MultiplayData.GAME_CONNECTION_STATUS_CHANGED:
                case MultiplayData.GAME_FINISHED_NORMAL:
                    MultiplayBar.this.checkForMessages();
                    break;
                case MultiplayData.GAME_LOCAL_AVATAR_CHANGED:
                    MultiplayBar.this.showLocalAvatar();
                    break;
                case MultiplayData.GAME_REMOTE_AVATAR_CHANGED:
                    MultiplayBar.this.showRemoteAvatar();
                    break;
                case MultiplayData.GAME_USER_MOVE:
                case MultiplayData.GAME_STATE_CHANGED:
                    // Posted to the view's message queue so the animated update runs on the UI
                    // thread; unknown events fall through and do nothing.
                    MultiplayBar.this.post(() -> MultiplayBar.this.update(true));
            }
        }
    };

    public void unregisterReciever() {
        // Failures are reported as non-fatal instead of thrown, so teardown continues.
        try {
            CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("LBM unregister failed", e);
        }
    }
}
