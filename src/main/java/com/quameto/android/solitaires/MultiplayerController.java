/*
 * Keeps one shared connection to a multiplayer card-game server over Socket.IO and mirrors the
 * server's events into a MultiplayData model. Incoming messages (game start, state update, avatar,
 * finish, connect and disconnect) update the model, persist it through saveState and announce the
 * change as a local broadcast whose "event" extra names what happened. Outgoing moves and undos
 * are numbered and stored in the model's history, and they are emitted at once only while
 * connected, so resumeMultiplayGame can later replay the ones the server has not acknowledged.
 * Avatars travel both ways: the local one goes out as a Base64 JPEG, and the remote one is
 * downloaded from a URL into avatar.jpg in the app data directory and then decoded.
 */
package com.quameto.android.solitaires;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.quameto.android.freecell.R;

import io.socket.client.Ack;
import io.socket.client.IO;
import io.socket.client.Socket;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MultiplayerController {
    /**
     * Created lazily by getInstance and never reset in this class, so it lives as long as the
     * process.
     */
    private static MultiplayerController instance;

    /**
     * Game and connection state; it is assigned only by initModel, which loads it from the saved
     * files.
     */
    private MultiplayData model;

    /**
     * The app's private data directory, where the remote avatar is written as avatar.jpg and read
     * back.
     */
    private String appDataPath;
    /**
     * Main-looper handler; saveState posts model writes through it so they run on the main thread
     * in the order they were posted.
     */
    private Handler handler;

    /**
     * Null until createSocket succeeds, and null again after disconnect(); resumeMultiplayGame
     * rebuilds it whenever it is null.
     */
    private Socket socket;

    /**
     * The socket is built before the model is loaded, but createSocket never connects it, so its
     * handlers cannot fire until resumeMultiplayGame calls connect.
     */
    private MultiplayerController() {
        init();
        initModel();
    }

    public static MultiplayerController getInstance() {
        if (instance==null) {
            instance = new MultiplayerController();
        }
        return instance;
    }

    /**
     * Builds TLS from the platform's default trust store, installs a matching OkHttpClient as the
     * library-wide Socket.IO transport, creates the unconnected socket and registers every
     * server-message handler. If socket creation fails, the connected flag is cleared, a status
     * broadcast goes out, and socket stays null so handler registration is skipped.
     */
    private void createSocket() {
        try {
            SSLContext sslContext = null;
            X509TrustManager x509TrustManager = null;
            try {
                try {
                    // Use the platform's default certificate validation
                    TrustManagerFactory trustManagerFactory =
                            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    trustManagerFactory.init((KeyStore) null);
                    TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
                    // OkHttp needs the X509TrustManager next to the socket factory; the first
                    // entry from the default factory is used for it.
                    x509TrustManager = (X509TrustManager) trustManagers[0];
                    sslContext = SSLContext.getInstance("SSL");
                    sslContext.init(null, trustManagers, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
                IO.Options options = new IO.Options();
                options.forceNew = true;
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .hostnameVerifier((hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session))
                        .sslSocketFactory(sslSocketFactory, x509TrustManager)
                        .build();
                // Setting the library defaults makes the socket created by IO.socket below use
                // this client as well as the options object.
                IO.setDefaultOkHttpWebSocketFactory(okHttpClient);
                IO.setDefaultOkHttpCallFactory(okHttpClient);
                options.callFactory = okHttpClient;
                options.webSocketFactory = okHttpClient;
                // Creating the socket does not connect it; connect is called only from
                // resumeMultiplayGame.
                socket = IO.socket("https://cardserver.example:8090/");
            } catch (URISyntaxException e) {
                e.printStackTrace();
                model.setConnected(false);
                broadcastMessage("Connection Status Changed");
            }
        } catch (ExceptionInInitializerError err) {
            err.printStackTrace();
            model.setConnected(false);
            broadcastMessage("Connection Status Changed");
        }

        // Creation failed above, so there is nothing to attach handlers to.
        if (socket == null) {
            return;
        }

        // Ratings, alias and time per move are optional, and a missing key leaves the previous
        // value. A missing or empty alias becomes the localized anonymous string. DealPreset is
        // required: without it no state change is made and the start is reported as abnormal.
        socket.on("JMultiplayServerMessageGameStart", args -> {
            String contestantAlias;
            JSONObject data = (JSONObject) args[0];
            try {
                int Rating=data.getInt("PlayerRating");
                model.setLocalPlayerRating(Rating);
            } catch (JSONException ignored) {}
            try {
                int Rating = data.getInt("OpponentRating");
                model.setRemotePlayerRating(Rating);
            } catch (JSONException ignored) {}
            try {
                contestantAlias = data.getString("OpponentAlias");
            } catch (JSONException ignored) {
                contestantAlias = null;
            }
            if (contestantAlias == null || contestantAlias.isEmpty()) {
                contestantAlias = CardGameApplication.getAppContext().getString(R.string.anonymous);
            }
            model.setRemotePlayerNick(contestantAlias);
            try {
                model.setTimePerMove(data.getInt("TimePerMove"));
            } catch (JSONException ignored) {}

            try {
                long dealPreset = data.getLong("DealPreset");
                model.setPresetNumber(dealPreset);
                // 102 is the value every sender here checks before acting (sendMove, sendUndoMove,
                // sendGameFinish, sendLocalAvatar), so the game counts as running from this point
                // on.
                model.setCurrentGameState(102);
                saveState();
                // Listeners read the deal preset from the broadcast's parameter_long extra.
                broadcastMessage("game Started", dealPreset);
                // This call must come after the state is set to 102, because the sender thread
                // checks that state and would otherwise send nothing.
                sendLocalAvatar();
            } catch (JSONException err) {
                broadcastMessage("game Finished Abnormal");
            }
        });
        // Each field is optional. The two timer values share one try, so if PlayerSecondsLeft is
        // present but OpponentSecondsLeft is missing, neither is applied. The model is saved and a
        // change broadcast even when every key is missing.
        socket.on("JMultiplayServerMessageUpdateState", args -> {
            JSONObject data = (JSONObject) args[0];
            printSocketID(socket);
            try {
                int points = data.getInt("OpponentPoints");
                model.setRemotePlayerScores(points);
            } catch (JSONException ignored) {
            }
            try {
                JSONArray cards = data.getJSONArray("OpponentHomeDecks");
                model.setContestantCards(cards);
            } catch (JSONException ignored) {}
            try {
                int secondsRemainder = data.getInt("PlayerSecondsLeft");
                int secondsRemote = data.getInt("OpponentSecondsLeft");
                model.synchronizeTimers(secondsRemainder, secondsRemote);
            } catch (JSONException ignored) {}
            saveState();
            broadcastMessage("game State Changed");
        });
        // The download runs on an AsyncTask; decoding and the avatar-changed broadcast happen in
        // its onPostExecute.
        socket.on("JMultiplayServerMessageSetAvatar", args -> {
            JSONObject data = (JSONObject) args[0];
            try {
                String url = data.getString("AvatarURL");
                new QuietDownload(appDataPath).execute(url);
            } catch (JSONException err) {
                err.printStackTrace();
            }
        });
        // storeFinishDetails takes varargs so it can serve both as this listener and as the
        // handler for a GameFinished reply to a resume request.
        socket.on("JMultiplayServerMessageGameFinish", this::storeFinishDetails);
        // The connect and disconnect handlers broadcast only on a real change of the connected
        // flag, so repeated events produce a single status broadcast.
        socket.on("disconnect", args -> {
            if (model.getConnected()) {
                model.setConnected(false);
                broadcastMessage("Connection Status Changed");
            }
        });
        socket.on("connect", args -> {
            if (!model.getConnected()) {
                model.setConnected(true);
                broadcastMessage("Connection Status Changed");
            }
        });
    }

    /**
     * Each result field is optional, and a missing key keeps the model's previous value. Whatever
     * arrives, the state is set to 103, saved, and a normal finish is broadcast.
     */
    private void storeFinishDetails(Object... args) {
        JSONObject data = (JSONObject) args[0];
        try {
            int Rating = data.getInt("PlayerRating");
            model.setLocalPlayerRating(Rating);
        } catch (JSONException ignored) { }

        try {
            int RatingDelta = data.getInt("PlayerRatingDelta");
            model.setLocalPlayerRatingDelta(RatingDelta);
        } catch (JSONException ignored) { }

        try {
            int Rating = data.getInt("OpponentRating");
            model.setRemotePlayerRating(Rating);
        } catch (JSONException ignored) { }

        try {
            int points = data.getInt("OpponentPoints");
            model.setRemotePlayerScores(points);
        } catch (JSONException ignored) { }

        try {
            int RatingDelta = data.getInt("OpponentRatingDelta");
            model.setRemotePlayerRatingDelta(RatingDelta);
        } catch (JSONException ignored) { }

        try {
            String result = data.getString("GameResult");
            model.setGameResult(result);
        } catch (JSONException ignored) {}

        try {
            String details = data.getString("ResultDetails");
            model.setResultDetails(details);
        } catch (JSONException ignored) {}

        model.setCurrentGameState(103);
        saveState();
        broadcastMessage("game Finished Normal");
    }

    private void printSocketID(Socket socket) {
        if (socket!=null) {
            socket.id();
        }
    }

    /**
     * The receiver is registered before the socket is created; disconnect() undoes both, and
     * resumeMultiplayGame redoes them together.
     */
    private void init() {
        appDataPath = CardGameApplication.getAppContext().getApplicationInfo().dataDir;
        handler = new Handler(Looper.getMainLooper());
        CardGameApplication.getLbm().registerReceiver(modelChangeReceiver,
                new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed"));
        createSocket();
    }

    /**
     * Listens on the same action that broadcastMessage sends on, but acts only on the
     * local-avatar-changed event by resending the avatar; every other event is ignored.
     */
    private final BroadcastReceiver modelChangeReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String event = intent.getStringExtra("event");
                    if ("game Local Avatar Changed".equals(event)) {
                        sendLocalAvatar();
                    }
                }
            };

    /**
     * Does nothing when there is no socket, which also keeps the receiver from being unregistered
     * twice.
     */
    public void disconnect() {
        if (socket == null) {
            return;
        }
        socket.disconnect();
        socket.close();
        // Clearing the field is what makes the next resumeMultiplayGame build a fresh socket.
        socket = null;
        try {
            CardGameApplication.getLbm().unregisterReceiver(modelChangeReceiver);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Acts only while the game is running. When disconnected it starts a resume first, but emits
     * right away without waiting for the resume acknowledgement.
     */
    public void sendGameFinish(boolean resign) {
        if (model.getCurrentGameState() != 102) {
            return;
        }
        if (!model.getConnected()) {
            resumeMultiplayGame();
        }
        JSONObject payload = new JSONObject();
        try {
            payload.put("PlayerRequest", resign ? "Resign" : "ClaimVictory");
            socket.emit("JMultiplayClientMessageGameFinish", payload);
            printSocketID(socket);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the next move number and records the undo in history under it. For example, after move
     * 4 the undo is stored as move 5 with UndoCount set to variableDepth. It is emitted only when
     * connected and no history resend is in progress; otherwise it waits in history for
     * sendDelayedMoves.
     */
    public void sendUndoMove(int variableDepth) {
        if (model.getCurrentGameState() != 102) {
            return;
        }
        model.setMoveNumber(model.getMoveNumber()+1);
        JSONObject obj = new JSONObject();
        try {
            obj.put("MoveNumber", model.getMoveNumber());
            obj.put("UndoCount", variableDepth);
            obj.put("Type", "JMultiplayClientMessageGameUndoMoves");
            model.addMoveToHistory(obj);
            printSocketID(socket);
            if (model.getConnected()&&!model.getHistorySendingProcess()) {
                emitMove(model.getMoveNumber());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        broadcastMessage("game State Changed");
    }

    /**
     * Numbered and recorded like an undo, so that moves and undos form one gap-free sequence for
     * sendDelayedMoves to replay. The user-move broadcast goes out even when the emit was
     * deferred.
     */
    public void sendMove(ByteBuffer state) {
        if (model.getCurrentGameState() != 102) {
            return;
        }
        model.setMoveNumber(model.getMoveNumber()+1);
        String packedState;
        JSONObject obj = new JSONObject();
        try {
            // array() returns the entire backing array and ignores position and limit. A buffer
            // with no accessible array throws here, the exception is caught below, and the move
            // number has already been advanced.
            packedState = Base64.encodeToString(state.array(), Base64.NO_CLOSE | Base64.NO_WRAP);
            obj.put("MoveNumber", model.getMoveNumber());
            obj.put("PlayerMoves", packedState);
            obj.put("Type", "JMultiplayClientMessageGameMoves");
            model.addMoveToHistory(obj);

            printSocketID(socket);
            if (model.getConnected()&&!model.getHistorySendingProcess()) {
                emitMove(model.getMoveNumber());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        broadcastMessage("game User Move");
    }

    /**
     * A move missing from history is skipped without advancing lastSentMoveNumber, and that is
     * what ends the loop in sendDelayedMoves. The stored Type field names the Socket.IO event, so
     * moves and undos share this path.
     */
    private void emitMove(int moveNumber) {
        JSONObject move = model.getMoveFromHistory(moveNumber);
        if (move == null) {
            return;
        }
        String messageType = "";
        try {
            messageType = move.getString("Type");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        printSocketID(socket);
        socket.emit(messageType, move);
        // Recorded and saved after each emit, so it marks how far the history has been sent.
        model.setlastSentMoveNumber(moveNumber);
        saveState();
    }

    /**
     * Resends every move after the last one the server acknowledged. lastSentMoveNumber is set to
     * ExpectedMoveNumber - 1 by the resume reply, so if the server expects 5 and moveNumber is 7,
     * moves 5, 6 and 7 are emitted in order. The do-while emits at least once, and each pass
     * relies on emitMove advancing lastSentMoveNumber; the loop stops when it does not advance.
     */
    private void sendDelayedMoves() {
        int moveNumber;
        do {
            moveNumber = model.getlastSentMoveNumber()+1;
            emitMove(moveNumber);
        } while(model.getlastSentMoveNumber() == moveNumber && moveNumber < model.getMoveNumber());
    }

    /**
     * Runs on its own thread so JPEG compression and Base64 encoding stay off the caller's thread.
     * Nothing is sent unless the game is running and a local avatar exists.
     */
    private void sendLocalAvatar() {
        Thread sender = new Thread(
                "Solitaire.LocalAvatar") {
            @Override
            public void run() {
                if (model.getCurrentGameState() == 102 && model.getLocalPlayerAvatar() != null) {
                    if (!model.getConnected()) {
                        resumeMultiplayGame();
                    }
                    String packedAvatar;
                    JSONObject obj;
                    byte[] jpegBuf;
                    obj = new JSONObject();
                    ByteArrayOutputStream jpegResult = new ByteArrayOutputStream();
                    // Quality 100 yields the largest JPEG, and all of it is sent in a single
                    // message.
                    model.getLocalPlayerAvatar().compress(Bitmap.CompressFormat.JPEG, 100, jpegResult);
                    jpegBuf = jpegResult.toByteArray();
                    try {
                        packedAvatar = Base64.encodeToString(jpegBuf, Base64.NO_CLOSE | Base64.NO_WRAP);
                        obj.put("AvatarJPEG", packedAvatar);
                        socket.emit("JMultiplayClientMessageSetAvatar", obj);
                        printSocketID(socket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        sender.start();
    }

    /**
     * Does nothing while connected. Without a peer id, or outside a running game, it resets the
     * state to 100 and reports an abnormal finish. Otherwise it connects, sends the peer id, and
     * handles the server's verdict in the acknowledgement callback, which always ends by saving
     * the model.
     */
    public void resumeMultiplayGame() {
        if (model.getConnected()) {
            return;
        }
        if ((model.getPeerId() == null || model.getPeerId().isEmpty()) ||
                (model.getCurrentGameState() != 102)) {
            model.setCurrentGameState(100);
            broadcastMessage("game Finished Abnormal");
            return;
        }
        // disconnect() clears the socket and unregisters the receiver, so a later resume builds a new
        // socket and registers the receiver again.
        if (socket == null) {
            CardGameApplication.getLbm().registerReceiver(modelChangeReceiver,
                    new IntentFilter("com.quameto.solitaires.MultiplayerModelData.changed"));
            createSocket();
        }
        socket.connect();
        JSONObject payload = new JSONObject();
        try {
            payload.put("PeerID", model.getPeerId());
            printSocketID(socket);
            // The callback runs when the server replies, after this method has returned, so
            // callers cannot rely on the state having changed by then.
            socket.emit("JMultiplayClientMessageResume", payload, (Ack) args -> {
                JSONObject data = (JSONObject) args[0];
                try {
                    // ExpectedMoveNumber is applied before the status is read, so the replay in
                    // the OK case starts where the server expects; for example, if the server
                    // expects 5, lastSentMoveNumber becomes 4.
                    if (data.has("ExpectedMoveNumber")) {
                        int expectedMoveNumber = data.getInt("ExpectedMoveNumber");
                        model.setlastSentMoveNumber(expectedMoveNumber-1);
                    }
                    // A reply with no Status throws, which skips the switch, leaves the state
                    // unchanged and still saves.
                    switch (data.getString("Status")) {
                        case "InvalidState":
                        case "InvalidParam":
                            // The game is left in its current state
                            break;
                        case "GameFinished":
                            // The reply is passed through whole, since it carries the same result
                            // fields as a finish message.
                            storeFinishDetails(args);
                            break;
                        case "NoPeer":
                            model.setCurrentGameState(100);
                            broadcastMessage("game Finished Abnormal");
                            break;
                        case "OK":
                            model.setCurrentGameState(102);
                            sendDelayedMoves();
                            broadcastMessage("game State Changed");
                            break;
                        default:
                            broadcastMessage("game Finished Abnormal");
                            break;
                    }
                } catch (JSONException err) {
                    err.printStackTrace();
                }
                saveState();
            });
        } catch (JSONException e) {
            e.printStackTrace();
            broadcastMessage("game Finished Abnormal");
        }
    }

    /**
     * Returns silently when the file is missing or cannot be decoded, so the previous remote
     * avatar stays in the model and nothing is broadcast.
     */
    private void decodeRemoteAvatar() {
        File avaFile = new File(appDataPath + "/avatar.jpg");
        if (!avaFile.exists()) {
            return;
        }

        Bitmap bmp = BitmapFactory.decodeFile(avaFile.getAbsolutePath());
        if (bmp==null) {
            return;
        }

        model.setRemoteAvatar(bmp);
        broadcastMessage("game Remote Avatar Changed");
    }

    /**
     * The constructor already loads the model, so the reload here applies only if the field is
     * null.
     */
    public MultiplayData getModel() {
        if (model==null) {
            initModel();
        }
        return model;
    }

    /**
     * Loads saved state, then the remote avatar from disk and then the local one. If avatar.jpg
     * exists, a remote-avatar broadcast is sent while the controller is still being constructed.
     */
    private void initModel() {
        model = loadModelState();
        decodeRemoteAvatar();
        model.loadLocalAvatar();
    }

    /**
     * -1 is sent as parameter_long when the event carries no value.
     */
    private void broadcastMessage(String event) {
        broadcastMessage(event, -1);
    }

    private void broadcastMessage(String event, long l) {
        Intent intent = new Intent("com.quameto.solitaires.MultiplayerModelData.changed");
        intent.putExtra("event", event);
        intent.putExtra("parameter_long", l);
        CardGameApplication.getLbm().sendBroadcast(intent);
    }

    /**
     * Falls back to an empty model when none was saved. The delayed moves are stored in a separate
     * file and are handed to the model even when that file yields null.
     */
    private MultiplayData loadModelState() {
        MultiplayData obj = (MultiplayData) MultiplayData.loadObject("model.ser");
        if (obj == null) {
            obj = new MultiplayData();
        }
        String delayedMoves = (String) MultiplayData.loadObject("moves.ser");
        obj.deserializeDelayedMoves(delayedMoves);
        return obj;
    }

    /**
     * Posting makes the write happen later on the main thread, not inside socket callbacks or the
     * caller, and writes queue in call order.
     */
    public void saveState() {
        Runnable saveProcess = () -> model.saveState();
        handler.post(saveProcess);
    }

    /**
     * Downloads a URL into avatar.jpg, replacing any previous file, and decodes it afterwards.
     * Failures are logged nowhere and leave no file behind.
     */
    class QuietDownload extends AsyncTask<String, String, String> {
        final String path;

        QuietDownload(String dataPath) {
            this.path = dataPath;
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            HttpsURLConnection connection = null;
            InputStream input = null;
            OutputStream fileOutput = null;
            try {
                URL url = new URL(f_url[0]);
                connection = (HttpsURLConnection) url.openConnection();
                // Connecting and each read may take up to 10 seconds before failing into the
                // cleanup below.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setHostnameVerifier((hostname, session) -> HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
                // Uses the platform's default TLS socket factory rather than the one built for the
                // socket connection.
                connection.setSSLSocketFactory((SSLSocketFactory) SSLSocketFactory.getDefault());
                connection.connect();
                // Reads through a 10 KB buffer and copies 1 KB at a time until end of stream.
                input = new BufferedInputStream(connection.getInputStream(), 10 * 1024);
                fileOutput = new FileOutputStream(path + "/avatar.jpg");
                byte[] data = new byte[1024];
                while ((count = input.read(data)) != -1) {
                    fileOutput.write(data, 0, count);
                }
                fileOutput.flush();
                fileOutput.close();
                input.close();

            } catch (Exception e) {
                try {
                    if (fileOutput != null) fileOutput.close();
                    if (input != null) input.close();
                } catch (Exception ignored) {}
                if (connection != null) connection.disconnect();
                // No stale or partial file is left for decodeRemoteAvatar.
                new File(path + "/avatar.jpg").delete();
            }
            // The result is not used; onPostExecute reads the file straight from disk.
            return null;
        }

        @Override
        protected void onPostExecute(String file_url) {
            // Runs after both success and failure; after a failure the file has been deleted, so
            // decoding returns early and keeps the old avatar.
            decodeRemoteAvatar();
        }
    }
}
