/*
 * Keeps the current mode and that mode's saved moves in the app preferences, with the move and
 * bank keys suffixed by the mode number so each mode has its own entries. The constructor takes
 * the mode last stored under "GameState_mode". switchMode can save the mode first, then changes it
 * and drops the loaded list. So loadMoves has to run before getCurrentMovesList returns a list
 * instead of null, and before writeMoves, which walks that list.
 */
package com.quameto.android.solitaires;

import android.content.SharedPreferences;

import java.util.ArrayList;

/**
 * Saved game states, one per mode: the moves of the game in progress and the Vegas bank, kept in
 * the app preferences under "GameState_" keys.
 */
public class GameStates {
    public static int _bankValueNew;
    private int currentMode;
    private ArrayList<MoveParameters> movesList;

    public static class MoveParameters {
        public int _score;
        public int _bankValueNew;
    }

    public GameStates(InitialGameState params) {
        // A stored mode wins over params.isVegas; the flag only picks the default (1 for Vegas, 0
        // otherwise) when nothing is stored yet.
        currentMode = CardGameApplication.getAppPrefs().getInt("GameState_mode", params.isVegas ? 1 : 0);
    }

    public int getCurrentMode() {
        return currentMode;
    }

    public void switchMode(int mode, boolean saveState) {
        if (saveState)
            saveState();
        currentMode = mode;
        // Dropping the list keeps one mode's moves from being written under another mode's key
        // until loadMoves reads the new mode.
        movesList = null;
    }

    /**
     * Each move is stored as "score:bank", separated by commas.
     */
    public void loadMoves() {
        // A fresh list on each call, so loading twice does not double the moves.
        movesList = new ArrayList<>();
        String moves = CardGameApplication.getAppPrefs().getString("GameState_moves" + currentMode, "");
        for (String move : moves.split(",")) {
            // A stored "" splits into one empty element, which is skipped here and leaves an empty
            // list; for "120:-52,130:-47," split drops the trailing empty part and yields two
            // moves.
            if (move.isEmpty())
                continue;
            MoveParameters parameters = new MoveParameters();
            String[] values = move.split(":");
            // An entry without a colon throws ArrayIndexOutOfBoundsException, and one with
            // non-numeric text throws NumberFormatException.
            parameters._score = Integer.parseInt(values[0]);
            parameters._bankValueNew = Integer.parseInt(values[1]);
            movesList.add(parameters);
        }
    }

    public ArrayList<MoveParameters> getCurrentMovesList() {
        return movesList;
    }

    public void writeMoves() {
        StringBuilder moves = new StringBuilder();
        for (MoveParameters parameters : movesList)
            moves.append(parameters._score).append(':').append(parameters._bankValueNew).append(',');
        CardGameApplication.getAppPrefsEditor().putString("GameState_moves" + currentMode, moves.toString()).apply();
    }

    public void storeCurrentBank(int bank) {
        CardGameApplication.getAppPrefsEditor().putInt("GameState_bank" + currentMode, bank).apply();
    }

    public void saveState() {
        SharedPreferences.Editor editor = CardGameApplication.getAppPrefsEditor();
        // Only the mode is saved here; the moves and the bank are written by writeMoves and
        // storeCurrentBank.
        editor.putInt("GameState_mode", currentMode).apply();
    }
}
