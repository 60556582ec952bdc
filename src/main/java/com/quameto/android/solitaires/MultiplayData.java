/*
 * Holds the mutable state of one multiplayer game: both players' nicks, ratings, scores and
 * avatars, move timers, game state and result, and a JSON list of delayed moves. Timer finish
 * times are stored as absolute epoch seconds and compared with getSystemTime. saveState writes the
 * object with Java serialization to one private file and the moves as JSON text to another;
 * avatars, moves, ghosts and the connected flag are transient and are not in the model file. The
 * local avatar is loaded asynchronously through Play services ImageManager, and changes are
 * announced by local broadcasts tagged with the event names at the end.
 */
package com.quameto.android.solitaires;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;

import com.adwhirl.util.AdWhirlUtil;
import com.google.android.gms.common.images.ImageManager;
import com.quameto.android.freecell.R;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONObject;

public class MultiplayData implements ImageManager.OnImageLoadedListener, Serializable {

    /**
     * Transient, so it is null after loading a saved model until loadLocalAvatar finishes again.
     */
    private transient Bitmap LocalPlayerAvatar;
    private String LocalPlayerNick;
    private String peerId;
    private String playerUri;
    private int LocalPlayerScores;
    private int LocalPlayerRatingDelta;
    private int LocalPlayerRating;

    private transient Bitmap remoteAvatar;
    private String RemotePlayerNick;
    private int RemotePlayerRating;
    private int RemotePlayerRatingDelta;
    private int RemotePlayerScores;

    /**
     * Score at which the local timer was last reset; MultiplayBar compares new scores against it.
     */
    private int lastTimerResetLocalScores;

    public final String PLAYER_TIMER_CELL = "MPPLAYERTIMER";
    public final String OPPONENT_TIMER_CELL = "MPOPONENTTIMER";

    private long presetNumber;
    private int dealBy;

    //keeps all delayed moves
    private transient JSONArray delayedMoves = new JSONArray();

    private boolean isPairingFinished = false;
    private int multiplayStartTimer = -1;

    /**
     * Seconds, because it is added to epoch seconds in resetLocalTimer.
     */
    private int timePerMove = 120;

    private int moveNumber = -1;
    private final int[] contestantCards = { -1, -1, -1, -1 };

    private transient SolitaireCardRef[] contestantGhosts;

    private String gameResult = "";
    private String resultDetails = "";

    // 0 - local player (me), 1 - opponent
    private final long[] finishTime = new long[2];

    /**
     * Transient, so a loaded model reports disconnected until setConnected is called.
     */
    private transient boolean connected = false;

    /**
     * MultiplayBar treats 102 as connection error and 103 as game finished.
     */
    private int currentState = 100;

    private int lastSentMoveNumber = -1;

    // flag for not wiping out the Ad
    private boolean doNotDestroyAD = false;

    private boolean multiplayAgainRequest = false;

    public MultiplayData() {
    }

    public void setDoNotDestroyAD(boolean doNotDestroyAD){
        this.doNotDestroyAD = doNotDestroyAD;
    }

    public void setLocalPlayerScores(int value){
        LocalPlayerScores = value;
    }
    public void setLocalPlayerRating(int rating){
        LocalPlayerRating = rating;
    }
    private void setLocalPlayerAvatar(Bitmap value) {
        LocalPlayerAvatar = value;
    }

    private void setTimerFinishTime(int timerIndex, long finishTime) {
        // Only indexes 0 and 1 exist; any other throws ArrayIndexOutOfBoundsException.
        this.finishTime[timerIndex] = finishTime;
    }

    public void setRemotePlayerScores(int value){
        RemotePlayerScores = value;
    }
    public void setRemotePlayerRating(int rating){
        RemotePlayerRating = rating;
    }

    public void setTimePerMove(int time) {
        this.timePerMove = time;
    }

    public void setRemotePlayerNick(String nick){
        RemotePlayerNick = nick;
    }

    public void setContestantGhosts(SolitaireCardRef[] ghosts) {
        contestantGhosts = ghosts;
    }

    public void setContestantCards(JSONArray cards) {
        throw new IllegalStateException("Unsupported legacy code");
    }

    /**
     * Adds move described in JSON format to the list of delayed moves
     */
    public void addMoveToHistory(JSONObject obj) {
        // Every added move rewrites both saved files, so history survives a restart at the cost of
        // writing the whole list each time.
        this.delayedMoves.put(obj);
        saveState();
    }

    public void deserializeDelayedMoves(String serializedJson) {
        // Null or empty input leaves the current list as it is.
        if (serializedJson == null || serializedJson.isEmpty()) {
            // NB: nothing to do
            return;
        }
        try {
            this.delayedMoves = new JSONArray(serializedJson);
        } catch (Throwable e) {
            // On a parse error the report includes the raw text and the current list stays
            // unchanged.
            AdWhirlUtil.NonFatalError.collectReport("JSON parsing failed: " + serializedJson, e);
        }
    }

    /**
     * Returns move from history (previously added by addMoveToHistory) based on index
     */
    public JSONObject getMoveFromHistory(int index) {
        JSONObject move = null;
        try {
            // Returns null when the index is out of range, the entry is not an object or the list
            // is null; the exception is reported instead of thrown.
            move = delayedMoves.getJSONObject(index);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport("failure for index: " + index, e);
        }
        return move;
    }

    public void synchronizeTimers(long playerFinish, long opponentFinish) {
        // Arguments are remaining seconds turned into absolute times: at now 1000, a player value
        // of 30 gives finish 1030.
        setTimerFinishTime(0, getSystemTime() + playerFinish);
        setTimerFinishTime(1, getSystemTime() + opponentFinish);
    }

    public void resetLocalTimer(){
        // Only the local timer, index 0, is restarted; the opponent's finish time is untouched.
        finishTime[0]= getSystemTime() + timePerMove;
    }

    public void setMoveNumber(int value){
        moveNumber = value;
    }

    public void setRemotePlayerRatingDelta(int value){
        RemotePlayerRatingDelta = value;
    }
    public void setLocalPlayerRatingDelta(int value){
        LocalPlayerRatingDelta = value;
    }
    public void setGameResult(String value){
        // Null is ignored so the result stays a non-null string for the bar's string switches.
        if(value != null)
            gameResult = value;
    }
    public void setResultDetails(String value){
        if(value != null)
            resultDetails = value;
    }
    public void setPresetNumber(long value){ presetNumber = value; }
    public void setRemoteAvatar(Bitmap value) {remoteAvatar = value; }
    public Bitmap getRemoteAvatar(){ return remoteAvatar; }
    public int getDealBy(){ return dealBy; }
    public long getPresetNumber(){ return presetNumber; }
    public int getTimePerMove(){
        return timePerMove;
    }

    public int getRemotePlayerRating() { return RemotePlayerRating; }
    public int getLocalPlayerRating() { return LocalPlayerRating; }

    public String getRemotePlayerNick() { return RemotePlayerNick; }
    public String getLocalPlayerNick() { return LocalPlayerNick; }
    public Bitmap getLocalPlayerAvatar() { return LocalPlayerAvatar; }
    public long getTimerFinishTime(int timerIndex) {
        return finishTime[timerIndex];
    }
    public int getMoveNumber() { return moveNumber; }
    public int getRemotePlayerScores(){
        return RemotePlayerScores;
    }
    public int getLocalPlayerScores(){
        return LocalPlayerScores;
    }
    public String getPeerId(){
        return peerId;
    }
    public int getRemotePlayerRatingDelta(){
        return RemotePlayerRatingDelta;
    }
    public int getLocalPlayerRatingDelta(){
        return LocalPlayerRatingDelta;
    }
    public boolean getIsPairingFinished(){
        return isPairingFinished;
    }
    public void setMultiplayStartTimer(int value){
        multiplayStartTimer = value;
    }
    public void setlastTimerResetLocalScores(int value){
        lastTimerResetLocalScores = value;
    }
    public int getMultiplayStartTimer(){
        return multiplayStartTimer;
    }
    public void setIsPairingFinished(boolean value){
        isPairingFinished = value;
    }
    public String getGameResult(){
        return gameResult;
    }
    public String getResultDetails(){
        return resultDetails;
    }
    public boolean getDoNotDestroyAD(){
        return doNotDestroyAD;
    }

    public void saveState() {
        // The model file holds every non-transient field; moves are saved separately as a String
        // so the JSON array itself is never serialized.
        saveObject("model.ser", this);
        if (delayedMoves != null) {
            saveObject("moves.ser", delayedMoves.toString());
        }
    }

    private void saveObject(String fileName, Object object) {
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier file of the same name.
            fos = CardGameApplication.getAppContext().openFileOutput(fileName, Context.MODE_PRIVATE);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.close();
            fos.close();
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            try {
                if (fos != null) fos.close();
            } catch (Throwable ignored) {}
        }
    }

    public static Object loadObject(String fileName) {

        // Returns null when the file is absent or reading fails; callers cast the result,
        // MultiplayData for the model file or String for the moves file.
        if (!CardGameApplication.getAppContext().getFileStreamPath(fileName).exists())
            return null;

        Object state = null;
        FileInputStream fis = null;
        try {
            fis = CardGameApplication.getAppContext().openFileInput(fileName);
            ObjectInputStream ois = new ObjectInputStream(fis);
            state = ois.readObject();
            ois.close();
            fis.close();
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
            try {
                if (fis != null) fis.close();
            } catch (Throwable ignored) {}
        }
        return state;
    }

    public void loadLocalAvatar() {
        // Without a stored player URI nothing is loaded and the avatar stays as it is.
        if (playerUri == null) {
            return;
        }

        ImageManager mImageManager = ImageManager.create(CardGameApplication.getAppContext());

        try {
            // The camera drawable is the placeholder; the result arrives later through
            // onImageLoaded on this object.
            mImageManager.loadImage(this, Uri.parse(playerUri), R.drawable.camera_crop_width);
        } catch (Throwable e) {
            AdWhirlUtil.NonFatalError.collectReport(e);
        }
    }
    @Override
    public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
        // A null drawable leaves the current avatar and sends no broadcast.
        if (drawable == null) return;
        setLocalPlayerAvatar(Utils.drawableToBitmap(drawable));
        broadcastMessage(GAME_LOCAL_AVATAR_CHANGED);
    }

    private void broadcastMessage(String msg) {

        Log.d("MultiplayData", "Broadcasting model change");

        // MultiplayBar registers for this action and dispatches on the event extra.
        Intent intent = new Intent(MODEL_CHANGED_INTENT_FILTER);
        intent.putExtra("event", msg);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    public void setConnected(boolean value){
        connected = value;
    }
    public boolean getConnected(){
        return connected;
    }

    public void setCurrentGameState(int value){
        currentState = value;
    }
    public int getCurrentGameState(){
        return currentState;
    }

    public boolean getHistorySendingProcess(){
        // True whenever moveNumber is not exactly one past the last sent move: move 5 with last
        // sent 4 gives false, while the initial -1 and -1 give true.
        return !(moveNumber == lastSentMoveNumber + 1);
    }

    public int getlastSentMoveNumber(){
        return lastSentMoveNumber;
    }

    public void setlastSentMoveNumber(int value){
        lastSentMoveNumber = value;
    }

    public int getLastResetLocalScores(){
        return lastTimerResetLocalScores;
    }

    /**
     * @return Epoch time in seconds
     */
    public long getSystemTime() {
        // Integer division drops the milliseconds, so the value changes once per second.
        return System.currentTimeMillis() / 1000;
    }

    public static final String MODEL_CHANGED_INTENT_FILTER = "com.quameto.solitaires.MultiplayerModelData.changed";

    public static final String GAME_LOCAL_AVATAR_CHANGED = "game Local Avatar Changed";

    public static final String GAME_REMOTE_AVATAR_CHANGED = "game Remote Avatar Changed";
    public static final String GAME_CONNECTION_STATUS_CHANGED = "Connection Status Changed";
    public static final String GAME_FINISHED_NORMAL = "game Finished Normal";
    /**
     * Broadcast as game state updated
     */
    public static final String GAME_STATE_CHANGED = "game State Changed";
    public static final String GAME_USER_MOVE = "game User Move";
}
