/*
 * Polls GPCPKit on the main thread every 100 ms until it reports itself initialised or the wait
 * limit is reached. It then starts the lobby exactly once and finishes itself. The wait is counted
 * by adding the poll interval, not read from a clock.
 */
package com.garsavex.solitaire98;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.gpcpkit.GPCPKit;
import com.garsavex.solitaire98.notifications.NotifManager;

/**
 * The launcher: opens the lobby once the cross-promotion kit is ready, or after three seconds, so
 * that the lobby can show the promoted apps. Opened from a reminder, it tells the lobby after how
 * many days.
 */
public class SplashscreenActivity extends AppCompatActivity {

    private static final long MAX_WAIT_MS = 3000;
    private static final long POLL_MS = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler created with no looper uses the current thread, here the main one, so both the
        // checks and openLobby run there.
        final Handler handler = new Handler();
        handler.post(new Runnable() {
            // Counted time: each miss adds POLL_MS, so the limit is reached after 30 misses (30 ×
            // 100 = 3000).
            private long waited;

            @Override
            public void run() {
                if (GPCPKit.shared.checkInit() || waited >= MAX_WAIT_MS) {
                    openLobby();
                } else {
                    waited += POLL_MS;
                    handler.postDelayed(this, POLL_MS);
                }
            }
        });
    }

    private void openLobby() {
        Intent lobby = new Intent(this, LobbyActivity.class);
        // CLEAR_TOP together with SINGLE_TOP reuses a lobby already in the task and drops the
        // activities above it, instead of stacking a second lobby.
        lobby.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A launch without NOTIF_ID reads 0. Ids that match none of the three cases add no
        // analytics extra.
        switch (getIntent().getIntExtra("NOTIF_ID", 0)) {
            case NotifManager.firstNotifID:
                lobby.putExtra("analytics", "15");
                break;
            case NotifManager.secondNotifID:
                lobby.putExtra("analytics", "30");
                break;
            case NotifManager.thirdNotifID:
                lobby.putExtra("analytics", "60");
                break;
        }
        startActivity(lobby);
        // finish removes the splash screen, so Back from the lobby does not return to it.
        finish();
    }
}
