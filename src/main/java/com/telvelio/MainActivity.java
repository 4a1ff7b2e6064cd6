/*
 * Serves as the home screen. It sends the user to AuthActivity when ApiClient reports no session
 * id; otherwise it wires menu buttons that open GameActivity with an action extra, open
 * FriendsActivity, or log out.
 */
package com.telvelio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity {

    private ApiClient apiClient;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        apiClient = new ApiClient(this);
        prefs = getSharedPreferences("TelveLioPrefs", Context.MODE_PRIVATE);

        // Check if logged in
        if (apiClient.getSessionId() == null) {
            startActivity(new Intent(this, AuthActivity.class));
            finish();
            return;
        }

        setupButtons();
    }

    private void setupButtons() {
        Button btnMyGames = findViewById(R.id.btnMyGames);
        Button btnCreateGame = findViewById(R.id.btnCreateGame);
        Button btnJoinGame = findViewById(R.id.btnJoinGame);
        Button btnFriends = findViewById(R.id.btnFriends);
        Button btnLogout = findViewById(R.id.btnLogout);

        // All three game buttons open the same GameActivity and differ only in the action extra:
        // my_games, create or join.
        btnMyGames.setOnClickListener(v -> {
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("action", "my_games");
            startActivity(intent);
        });

        btnCreateGame.setOnClickListener(v -> {
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("action", "create");
            startActivity(intent);
        });

        btnJoinGame.setOnClickListener(v -> {
            Intent intent = new Intent(this, GameActivity.class);
            intent.putExtra("action", "join");
            startActivity(intent);
        });

        btnFriends.setOnClickListener(v -> {
            startActivity(new Intent(this, FriendsActivity.class));
        });

        btnLogout.setOnClickListener(v -> {
            // finish() takes this menu off the back stack after logout, so Back from the login
            // screen does not lead back here.
            apiClient.logout();
            startActivity(new Intent(this, AuthActivity.class));
            finish();
        });
    }
}
