package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Play Games: sign-in services are not rebuilt. The leaderboards client answers with
 * an intent that no app here handles.
 */
public class Games {
    public static LeaderboardsClient getLeaderboardsClient(Context context, GoogleSignInAccount account) {
        return new LeaderboardsClient();
    }

    public static class LeaderboardsClient {
        public Task<Intent> getAllLeaderboardsIntent() {
            return new Task<>(new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS"));
        }
    }
}
