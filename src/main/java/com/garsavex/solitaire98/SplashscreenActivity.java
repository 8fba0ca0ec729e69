package com.garsavex.solitaire98;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.garsavex.solitaire98.notifications.NotifManager;

/**
 * The launcher: opens the lobby. Opened from a reminder, it tells the lobby after how many days.
 */
public class SplashscreenActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent lobby = new Intent(this, LobbyActivity.class);
        lobby.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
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
        finish();
    }
}
