package com.quameto.android.solitaires;

/**
 * Stand-in for the Play Games saved-game (snapshot) helper: sign-in services are not rebuilt, and
 * nobody is signed in, so there is no snapshot; a load hands straight on to its continuation.
 */
public class SaveGame {
    private static final SaveGame instance = new SaveGame();

    public static SaveGame getInstance() {
        return instance;
    }

    public void init() {
    }

    public void loadFromSnapshotAsyncThen(Runnable then) {
        then.run();
    }

    public void writeSnapshot(boolean cleared) {
    }
}
