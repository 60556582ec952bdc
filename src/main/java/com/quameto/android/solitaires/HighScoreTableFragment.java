/*
 * Shows the player's saved best scores and win statistics in a table built at runtime, and offers
 * buttons to open the online leaderboards and to reset the stats. onViewCreated takes column
 * layout params from the inflated header views, then initTable fills _scoresVector from
 * preferences through getScoresForGame and addScoresToVector and turns each entry into a TableRow
 * with createTableRow and createColumnText. The reset path runs from the reset button through
 * showClearDialog to clearStats, which removes stat keys, may open the bank dialog and rewrites
 * the cloud snapshot. Each confirmed dialog rebuilds the table by emptying _content and calling
 * initTable again, and whether each dialog is showing survives a view rebuild through two
 * saved-instance flags.
 */
package com.quameto.android.solitaires;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.Games;
import com.quameto.android.freecell.R;

import java.util.ArrayList;
import java.util.Vector;

public class HighScoreTableFragment extends SolitaireStubFragment {

    private CardGameApplication.SolitairePreferences _prefs;
    private TableLayout _content;
    /**
     * Each entry is a pair of the formatted score and the label of its mode; initTable creates it
     * anew, getScoresForGame fills it and it is cleared once the rows are built.
     */
    private Vector<String[]> _scoresVector;
    /**
     * The three column params are taken from the header views tableName, tableScore and
     * tableOptions in onViewCreated, so data rows line up with the header columns.
     */
    private ViewGroup.LayoutParams _col1Layout;
    private ViewGroup.LayoutParams _col2Layout;
    private ViewGroup.LayoutParams _col3Layout;

    /**
     * Kept so onSaveInstanceState can tell whether the dialog is showing and onViewCreated can
     * show the same object again.
     */
    private Dialog clearDialog;

    private Dialog bankClearDialog;

    private SaveGame saveGame;

    private final int RC_UNUSED = 5001;   // request code for the leaderboards screen

    /**
     * Adds the timed variant before the untimed one, so the timed row comes first; its label gets
     * the translated "timed" word in brackets appended.
     */
    private void addScoresToVector(String postfix_g, String gamemode, String text) {

        addScoresToVector(postfix_g, gamemode, text, "Timed", "(" + getString(R.string.timed) + ")");
        addScoresToVector(postfix_g, gamemode, text, "", "");
    }

    private void addScoresToVector(String postfix_g, String gamemode, String text1, String postfix, String text2) {

        // The key joins the three parts, e.g. "freecell" + "HiScoreVegasBy3" + "Timed" gives
        // freecellHiScoreVegasBy3Timed; Integer.MIN_VALUE as default marks a mode that has never
        // been scored, which then adds no row.
        int score = _prefs.getInt(postfix_g + gamemode + postfix, Integer.MIN_VALUE);

        if (score != Integer.MIN_VALUE) {

            // Modes whose key contains "Vegas" show the score as money, e.g. -52 becomes "$-52";
            // all others show the bare number.
            if (gamemode.contains("Vegas"))
                _scoresVector.add(new String[]{
                        "$" + score,
                        text1 + text2});
            else
                _scoresVector.add(new String[]{
                        Integer.toString(score),
                        text1 + text2});

        }
    }

    /**
     * The D flags are tested in order and the first one set decides which modes are listed; every
     * key uses the "freecell" prefix.
     */
    private void getScoresForGame() {

        String postfix_g = "freecell";
        // Only the last branch uses this, so it reads just the keys ending in By1.
        int maxSuits = 1;

        if (D.klondikeGame) {

            for (int i = 1; i <= 4; i++) {
                // Deal counts 1 to 4 each give a standard and a Vegas pair, so at most 16 rows
                // come from this branch.
                addScoresToVector(postfix_g, "HiScoreStandardBy" + i, getString(R.string.dealby) + " " + i);
                addScoresToVector(postfix_g, "HiScoreVegasBy" + i, getString(R.string.vegas) + " " + getString(R.string.dealby) + " " + i);
            }
        } else if (D.spideretteGame) {

            for (int i = 1; i <= 4; i++) {
                addScoresToVector(postfix_g, "HiScoreStandardBy" + i, "Suits: " + (i));
            }
        } else if (D.spiderGame) {

            for (int i = 1; i <= 4; i++) {
                addScoresToVector(postfix_g, "HiScoreStandardBy" + i, "Suits: " + (i));
            }
        } else if (D.gladiatorGame) {

            for (int i = 1; i <= 4; i++) {
                addScoresToVector(postfix_g, "HiScoreStandardBy" + i, getString(R.string.dealby) + " " + (i));
            }
        } else {

            // The standard entry gets an empty label and the simple entry the translated "simple"
            // text.
            addScoresToVector(postfix_g, "HiScoreStandardBy" + maxSuits, "");
            addScoresToVector(postfix_g, "HiScoreSimpleBy" + maxSuits, getString(R.string.simple));
        }

    }

    /**
     * The header code picks the style: 0 gives primary dark text at 16dip, 1 accent colour at
     * 12dip, 2 primary colour at 18dip, and any other value accent colour at 18dip.
     */
    private TextView createColumnText(String text, int header) {

        AppCompatTextView etext = new AppCompatTextView(getActivity());

        etext.setText(text);
        int textColor;
        if (header == 0) {
            textColor = android.R.color.primary_text_dark;
        } else if (header == 2) {
            textColor = R.color.colorPrimary;
        } else {
            textColor = R.color.colorAccent;
        }

        etext.setTextColor(ContextCompat.getColor(getActivity(), textColor));
        float textSize;
        if (header == 0) {
            textSize = 16;
        } else if (header == 1) {
            textSize = 12;
        } else {
            textSize = 18;
        }

        etext.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        return etext;

    }

    /**
     * Type 0 is a data row, 1 the action row and 2 the heading row; null columns are left out, and
     * postfix is used only as the tag of the two buttons.
     */
    private void createTableRow(int type, TextView col1, TextView col2, TextView col3, String postfix) {

        TableRow row = new TableRow(getActivity());

        // In the action row the leaderboard and reset buttons are added before any column, so they
        // take the first cells.
        if (type == 1) {
            CardAppConfig.FeaturesConfig fc = CardGameApplication.getAppConfig().getFeaturesConfig();
            AppCompatButton button = new AppCompatButton(getActivity());
            button.setText(R.string.globalScores);
            button.setTag(postfix);
            // Enabled state is read once when the row is built, so a later sign-in shows only
            // after the table is rebuilt; the button is hidden entirely when gPlusEnabled is off.
            button.setEnabled(CardGameApplication.isSignedIn);
            button.setVisibility(fc.gPlusEnabled ? View.VISIBLE : View.GONE);
            button.setOnClickListener(onClickListener);
            row.addView(button);

            button = new AppCompatButton(getActivity());
            button.setText(R.string.pref_ResetSt);
            button.setTag(postfix);
            button.setOnClickListener(clearListener);
            row.addView(button);
        }

        if (col1 != null)
            row.addView(col1, _col1Layout);

        if (col2 != null) {
            // The score column gets 60 pixels of right padding and end alignment, and is bold only
            // in data rows.
            col2.setPadding(0, 0, 60, 0);
            col2.setGravity(Gravity.END);
            if (type == 0) col2.setTypeface(Typeface.DEFAULT_BOLD);
            row.addView(col2, _col2Layout);

        }

        if (col3 != null)
            row.addView(col3, _col3Layout);

        row.setMinimumHeight(30);

        // 16dip converted to pixels for the current screen, e.g. 32 pixels at a density of 2.0;
        // the heading row gets it below only, the action row above and below.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        if (type == 2)
            row.setPadding(0, 0, 0, padding);
        else if (type == 1)
            row.setPadding(0, padding, 0, padding);

        _content.addView(row);
    }

    /**
     * Both listeners ignore the clicked view and its tag, so every row shares the same actions.
     */
    private final View.OnClickListener onClickListener = v -> onButton();

    private final View.OnClickListener clearListener = v -> onButtonClear();

    /**
     * Returns without doing anything when the app is not signed in or no last signed-in account
     * exists; otherwise opens the screen listing all leaderboards once the intent is ready.
     */
    private void onButton() {

        if (!CardGameApplication.isSignedIn) {
            return;
        }

        Context context = CardGameApplication.getAppContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);

        if (account == null) {
            return;
        }

        Games.getLeaderboardsClient(context,account).getAllLeaderboardsIntent()
                .addOnSuccessListener(intent -> startActivityForResult(intent, RC_UNUSED));
    }

    /**
     * Stored so the dialog can be tracked for saving and reshowing.
     */
    private void onButtonClear() {

        clearDialog = showClearDialog();
    }

    @Override
    public void onPause() {

        super.onPause();

        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.hiscoretable, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Must be set before initTable, which reads every score from it.
        _prefs = CardGameApplication.getAppPrefs();

        Toolbar toolbar = view.findViewById(R.id.solitaireToolbar);
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // The gradient radius is three quarters of the shorter screen side, e.g. 810 pixels on a
        // 1080 by 1920 display.
        float radius = Math.min(metrics.widthPixels, metrics.heightPixels);
        GradientDrawable background = (GradientDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.scores_back_light);
        if (background != null) {
            background.setGradientRadius(radius * 0.75f);
            View layout = view.findViewById(R.id.highscoresLayout);
            layout.setBackgroundDrawable(background);
        }

        View tv = view.findViewById(R.id.tableName);
        _col1Layout = tv.getLayoutParams();

        tv = view.findViewById(R.id.tableScore);
        _col2Layout = tv.getLayoutParams();

        tv = view.findViewById(R.id.tableOptions);
        _col3Layout = tv.getLayoutParams();

        _content = view.findViewById(R.id.tableContent);

        // The table is built before any dialog is reopened, since confirming a dialog empties and
        // rebuilds _content.
        initTable();

        // A dialog object still held by this instance is shown again; otherwise a new one is built
        // from scratch.
        if (savedInstanceState != null) {

            boolean clearShowing = savedInstanceState.getBoolean("clear_dialog_showing", false);
            if(clearShowing) {
                if(clearDialog != null)
                    clearDialog.show();
                else
                    clearDialog = showClearDialog();
            }

            boolean clearBankShowing = savedInstanceState.getBoolean("bank_dialog_showing", false);
            if(clearBankShowing) {
                if(bankClearDialog != null)
                    bankClearDialog.show();
                else
                    bankClearDialog = showClearBankDialog();
            }
        }
    }

    /**
     * Rows come in order: heading, the app name, one row per score with the stats text beside the
     * first, an empty spacer and the action row; with no scores the stats get a row of their own.
     */
    private void initTable()
    {
        int i;

        _scoresVector = new Vector<>();

        // If the label lookup throws, the error is reported and the name stays null for the title
        // row.
        String applicationName = null;
        try {
            ComponentName comp = getActivity().getComponentName();
            ActivityInfo actinfo = getActivity().getPackageManager().getActivityInfo(comp, 0);
            applicationName = (String) actinfo.applicationInfo.loadLabel(this.getActivity().getPackageManager());
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }

        getScoresForGame();

        int playedAndWonValue = _prefs.getInt("freecellWon", 0);
        // The stored played count is reduced by one, so its default of 1 means none played; it is
        // raised to the won count when lower so the percentage never exceeds 100.
        int gamesPlayedValue = _prefs.getInt("freecellPlayed", 1) - 1;
        if (gamesPlayedValue < playedAndWonValue) {
            gamesPlayedValue = playedAndWonValue;
        }
        int percentWinningValue = 0;
        // Guards the division; integer division truncates, e.g. 4 won of 10 played gives 40 and 1
        // of 3 gives 33.
        if (gamesPlayedValue > 0) {
            percentWinningValue = playedAndWonValue * 100 / gamesPlayedValue;
        }
        String playedAndWonInfo = String.format(getString(R.string.playedwon),
                gamesPlayedValue, playedAndWonValue, percentWinningValue);

        {
            int multiplayedwonValue = _prefs.getInt("freecellmultiWin", 0);
            // The multiplayer wins text is appended only when at least one has been recorded.
            if (multiplayedwonValue > 0) {
                playedAndWonInfo += String.format(
                        getString(R.string.multiPlayedWons),
                        multiplayedwonValue);
            }
        }

        int scoresVectorSize = _scoresVector.size();

        createTableRow(2, createColumnText(getString(R.string.game), 2),
                createColumnText(getString(R.string.score), 2),
                createColumnText(getString(R.string.options), 2), null);

        // With no scores and no games played, a toast is shown and nothing after the heading is
        // built, not even the action row.
        if (scoresVectorSize == 0)
            if (gamesPlayedValue > 0) {
                createTableRow(0, createColumnText(applicationName, 0), null, null, null);
                createTableRow(0, createColumnText(playedAndWonInfo, 1), null, null, null);
            } else {
                Toast.makeText(getActivity(), R.string.norecords, Toast.LENGTH_LONG).show();
                return;
            }
        else
            createTableRow(0, createColumnText(applicationName, 0), null, null, null);

        for (i = 0; i < scoresVectorSize; i++) {

            String[] data = _scoresVector.get(i);
            createTableRow(0,

                    i == 0 ? createColumnText(playedAndWonInfo, 1) : createColumnText("", 1),
                    createColumnText(data[0], 0),
                    createColumnText(data[1], 0),
                    null);
        }

        if (scoresVectorSize > 0) {
            createTableRow(0, createColumnText("", 1), null, null, null);
            _scoresVector.clear();
        }

        // The first column is null, so the two buttons come first, followed by two blank columns.
        createTableRow(1, null, createColumnText("", 1), createColumnText("", 1), "freecell");
        createTableRow(0, createColumnText("", 1), null, null, null);
    }

    /**
     * Removes a key together with its Timed variant, the same pair addScoresToVector reads.
     */
    private void removeTimedAndNotTimed(SharedPreferences.Editor e, String stat) {
        e.remove(stat).remove(stat + "Timed");
    }

    /**
     * Removes the standard and simple high scores for deal counts 1 to 4 and the played and won
     * counters; Vegas scores are removed separately in clearBankValue.
     */
    private SharedPreferences.Editor clearAllStats(SharedPreferences.Editor e) {
        for (int i = 1; i <= 4; i++) {
            removeTimedAndNotTimed(e, "freecell" + "HiScoreStandardBy" + i);
            removeTimedAndNotTimed(e, "freecell" + "HiScoreSimpleBy" + i);
            e.remove("freecell" + "Played").remove("freecell" + "Won");
        }
        return e;
    }

    /**
     * When D.klondikeGame is set, the bank dialog is opened and left showing while the local stats
     * are removed and applied, and the callback then rewrites the snapshot and leaves the screen.
     */
    private void clearStats() {
        saveGame = SaveGame.getInstance();
        saveGame.init();

        if (D.klondikeGame) {

            bankClearDialog = showClearBankDialog();
        }

        SharedPreferences.Editor e = CardGameApplication.getAppPrefsEditor();
        clearAllStats(e);
        e.apply();

        saveGame.loadFromSnapshotAsyncThen(()-> {
            saveGame.writeSnapshot(true);

            try {
                // getActivity() is null once the fragment has been detached; the resulting
                // exception is reported instead of ending the app.
                getActivity().getFragmentManager().popBackStack();  // leave the stats screen
            } catch (Throwable e1) {
                AdWhirlUtil.NonFatalError.collectReport(e1);
            }

        });
    }

    /**
     * Removes the Vegas high scores, then, only when the loaded params use Vegas scoring, resets
     * the bank from the moves saved under mode 0; the entry mode is restored on both paths.
     */
    private void clearBankValue() {
        InitialGameState params = new InitialGameState();
        params.loadParams();
        GameStates mGameStates = new GameStates(params);
        SharedPreferences.Editor e = CardGameApplication.getAppPrefsEditor();
        for (int i = 1; i <= 4; i++) {
            removeTimedAndNotTimed(e, "freecell" + "HiScoreVegasBy" + i);
        }
        e.apply();

        int entry = mGameStates.getCurrentMode();
        // switch to mode 0 without saving state
        mGameStates.switchMode(0, false);

        if(!params.isVegas) {
            // switch back to the previous mode
            mGameStates.switchMode(entry, false);
            return;
        }

        mGameStates.loadMoves();
        ArrayList<GameStates.MoveParameters> list = mGameStates.getCurrentMovesList();
        if (list == null || list.isEmpty()) {
            GameStates._bankValueNew = -52;
        }
        else {
            // Each pass sets the move's bank to its own score and overwrites the static bank
            // value, so the last move decides it, e.g. scores 10 and 25 leave 25; a value of 208
            // is stored as 0.
            for (GameStates.MoveParameters move : list) {
                // replace bank value with the move's score
                move._bankValueNew = move._score;
                GameStates._bankValueNew = move._bankValueNew;
                if (GameStates._bankValueNew == 208) {
                    GameStates._bankValueNew = 0;
                }
            }

            mGameStates.writeMoves();
        }

        // Bank and state are stored while mode 0 is current, before the mode is switched back.
        mGameStates.storeCurrentBank(GameStates._bankValueNew);
        mGameStates.saveState();

        // revert mode back after clearing bank
        mGameStates.switchMode(entry, false);
    }

    /**
     * Called from both buttons of the bank dialog, so the snapshot is rewritten whatever the
     * answer; it does nothing unless signed in.
     */
    private void clearSnapshot() {
        if (!CardGameApplication.isSignedIn) {
            return;
        }

        // A fragment rebuilt with this dialog reshown has not run clearStats.
        saveGame = SaveGame.getInstance();
        saveGame.writeSnapshot(true);
    }

    private Dialog showClearBankDialog() {
        MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity(), null);
        builder.setMessage(R.string.clearBank);
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {
            clearSnapshot();
            clearBankValue();
            // The reset may have left the screen already; then there is no table to rebuild.
            if (!isAdded())
                return;
            // initTable creates a new vector, so clearing the old one to null here is enough.
            _scoresVector = null;
            _content.removeAllViews();
            initTable();
        });
        builder.setNegativeButton(R.string.no, (dialog, which) -> {
            clearSnapshot();
        }).create();
        return builder.show();
    }

    private Dialog showClearDialog() {

        MyAlertDialogBuilder builder = new MyAlertDialogBuilder(getActivity(),null);

        builder.setMessage(getString(R.string.pref_ResetStConfirm));
        // The table is rebuilt straight after clearStats returns, from the preferences it has just
        // changed.
        builder.setPositiveButton(R.string.yes, (dialog, which) -> {

            clearStats();
            _scoresVector = null;
            _content.removeAllViews();
            initTable();

        });
        // No just closes the dialog without changing anything.
        builder.setNegativeButton(R.string.no, null);
        builder.create();
        return builder.show();

    }

    /**
     * Flags are saved before the dialogs are dismissed, so onViewCreated can reopen them. Only a
     * rebuilt view reopens them, so they stay open when the screen merely goes to the background.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(clearDialog != null && clearDialog.isShowing()) {
            outState.putBoolean("clear_dialog_showing", true);
            // The dialog is dismissed only when the activity is being recreated for a
            // configuration change, which avoids leaking its window.
            if (getActivity().isChangingConfigurations())
                clearDialog.dismiss();
        }

        if(bankClearDialog != null && bankClearDialog.isShowing()) {
            outState.putBoolean("bank_dialog_showing", true);
            if (getActivity().isChangingConfigurations())
                bankClearDialog.dismiss();
        }
    }


}
