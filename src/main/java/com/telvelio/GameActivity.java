/*
 * Runs one screen of a networked 52-week board game. Depending on the launch intent, it shows a
 * create form, a join-by-code form or a list of the user's games, or it opens a known game id
 * directly. Every server call goes through ApiClient on a new background thread, and the result
 * comes back through runOnUiThread, so views are only touched on the main thread. Once the shared
 * gameId field is set, loadGame fetches the game status and updateGameUI redraws the board, the
 * player's tracks and the buttons. startAutoRefresh repeats that fetch every five seconds, and
 * each player move is sent to the server and then followed by loadGame.
 */
package com.telvelio;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Keeps no game state of its own besides gameId; everything drawn for a game is rebuilt from the
 * latest status response.
 */
public class GameActivity extends AppCompatActivity {

    /**
     * Created once in onCreate and shared by every background thread this activity starts.
     */
    private ApiClient apiClient;
    /**
     * Id of the game on display, where 0 means none yet; loadGame and startGame return early while
     * it is 0. It is written on the main thread by create, join, list taps and the intent, and
     * read by background threads when they build requests.
     */
    private int gameId = 0;
    /**
     * Chooses the starting mode from the intent: "create", "join", "my_games", or anything else,
     * which falls through to the game_id check.
     */
    private String action;
    /**
     * Bound to the main looper, so the refresh runnable runs on the UI thread and only starts
     * loadGame's worker thread from there.
     */
    private Handler handler;
    /**
     * The single live polling loop. The reference is kept so startAutoRefresh can cancel it before
     * starting another, and onDestroy can stop it. It stays null until polling first starts.
     */
    private Runnable refreshRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        apiClient = new ApiClient(this);
        action = getIntent().getStringExtra("action");
        handler = new Handler(Looper.getMainLooper());

        // The branches are checked in order. An unknown or missing action with no game_id extra
        // leaves the inflated layout as it is, with no form opened and no polling started.
        if ("create".equals(action)) {
            setupCreateGame();
        } else if ("join".equals(action)) {
            setupJoinGame();
        } else if ("my_games".equals(action)) {
            setupMyGames();
        } else if (getIntent().hasExtra("game_id")) {
            // The default of 0 applies when the extra holds no int. With 0, loadGame does nothing,
            // but the refresh loop below still starts.
            gameId = getIntent().getIntExtra("game_id", 0);
            loadGame();
            // startAutoRefresh posts an immediate run and then repeats every five seconds.
            startAutoRefresh();
        }
    }

    /**
     * Shows the create form. On each tap of the create button, it asks the server for a new game
     * with fixed settings, takes game_id from the response, hides the form and begins polling. The
     * button is not disabled, so each tap sends its own request.
     */
    private void setupCreateGame() {
        LinearLayout createForm = findViewById(R.id.llCreateForm);
        createForm.setVisibility(View.VISIBLE);

        Button createButton = findViewById(R.id.btnCreate);
        createButton.setOnClickListener(v -> {
            // The network call runs off the main thread. The response and every view change go
            // back through runOnUiThread.
            new Thread(() -> {
                // All four arguments are fixed literals; no values are read from the form here.
                ApiClient.ApiResponse response = apiClient.createGame("My Game", 4, "skilled", "standard");
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        try {
                            JSONObject data = response.getData();
                            // A response without an int game_id throws JSONException, which ends
                            // up in the toast below. gameId must be set before loadGame, which
                            // returns early while it is 0.
                            gameId = data.getInt("game_id");
                            createForm.setVisibility(View.GONE);
                            loadGame();
                            // Polling starts only after gameId holds the new id.
                            startAutoRefresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Failed to create game: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }).start();
        });
    }

    /**
     * Validates the typed code on the main thread, then sends the join request on a background
     * thread. The button is disabled and relabelled while the request runs, and restored whatever
     * the outcome.
     */
    private void setupJoinGame() {
        LinearLayout joinForm = findViewById(R.id.llJoinForm);
        joinForm.setVisibility(View.VISIBLE);

        EditText codeInput = findViewById(R.id.etGameCode);
        Button joinButton = findViewById(R.id.btnJoin);
        joinButton.setOnClickListener(v -> {
            // For example, " ab12cd " becomes "AB12CD". Locale.ROOT keeps the uppercase mapping
            // independent of the device language.
            String code = codeInput.getText().toString().trim().toUpperCase(Locale.ROOT);
            // Only the length is checked. A 5- or 7-character code stops here with a toast and
            // makes no network call.
            if (code.length() != 6) {
                Toast.makeText(this, "Game code must be 6 characters", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Disabling before the thread starts keeps a second tap from sending a second join
            // while one is in flight.
            joinButton.setEnabled(false);
            joinButton.setText("Joining...");
            
            new Thread(() -> {
                ApiClient.ApiResponse response = apiClient.joinGame(code, "skilled");
                runOnUiThread(() -> {
                    // Restored before the success check, so a failed or malformed response still
                    // leaves the button usable.
                    joinButton.setEnabled(true);
                    joinButton.setText("Join Game");
                    
                    if (response.isSuccess()) {
                        try {
                            JSONObject data = response.getData();
                            // Joining yields the same game_id key as creating, and it drives the
                            // same load-then-poll sequence.
                            gameId = data.getInt("game_id");
                            joinForm.setVisibility(View.GONE);
                            loadGame();
                            startAutoRefresh();
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(this, "Failed to join game: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            }).start();
        });
    }

    /**
     * Switches the layout into list mode. It hides both forms, the board and its three play
     * buttons, and retitles the header before filling the list. The board returns only when a list
     * item is tapped.
     */
    private void setupMyGames() {
        TextView gameNameTv = findViewById(R.id.tvGameName);
        gameNameTv.setText("My Games");
        
        LinearLayout createForm = findViewById(R.id.llCreateForm);
        LinearLayout joinForm = findViewById(R.id.llJoinForm);
        LinearLayout myGamesList = findViewById(R.id.llMyGamesList);
        
        // Hide forms, show list
        createForm.setVisibility(View.GONE);
        joinForm.setVisibility(View.GONE);
        myGamesList.setVisibility(View.VISIBLE);
        
        // Hide game board elements
        findViewById(R.id.boardScrollView).setVisibility(View.GONE);
        findViewById(R.id.btnRollDice).setVisibility(View.GONE);
        findViewById(R.id.btnAction).setVisibility(View.GONE);
        findViewById(R.id.btnRetire).setVisibility(View.GONE);
        
        // Load my games
        loadMyGames();
    }

    /**
     * Clears the list at once on the main thread, then fetches the user's games and builds one
     * card view per entry. An empty array shows a message and a Back button instead. A missing
     * required key (game_id, game_name, game_code or status) throws and ends the loop, so cards
     * built before it stay visible and a toast reports the error.
     */
    private void loadMyGames() {
        LinearLayout myGamesList = findViewById(R.id.llMyGamesList);
        myGamesList.removeAllViews();
        
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.getMyGames();
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    try {
                        JSONObject data = response.getData();
                        JSONArray games = data.getJSONArray("games");
                        
                        // An empty array is the only case that shows the message and Back button.
                        // A failed response shows just a toast and leaves the list empty.
                        if (games.length() == 0) {
                            TextView emptyMsg = new TextView(this);
                            emptyMsg.setText("No games found. Create or join a game!");
                            emptyMsg.setPadding(32, 32, 32, 32);
                            emptyMsg.setTextSize(16);
                            emptyMsg.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
                            emptyMsg.setGravity(Gravity.CENTER);
                            myGamesList.addView(emptyMsg);
                            
                            Button backButton = new Button(this);
                            backButton.setText("Back");
                            backButton.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
                            // finish closes this activity, since there is nothing to pick.
                            backButton.setOnClickListener(v -> finish());
                            backButton.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.neon_pink_glow, getTheme())));
                            myGamesList.addView(backButton);
                        } else {
                            for (int i = 0; i < games.length(); i++) {
                                JSONObject game = games.getJSONObject(i);
                                // Copied into a per-iteration local, so each card's click listener
                                // captures its own game id.
                                int gameIdValue = game.getInt("game_id");
                                String gameName = game.getString("game_name");
                                String gameCode = game.getString("game_code");
                                String status = game.getString("status");
                                
                                // Create game item view
                                LinearLayout gameItem = new LinearLayout(this);
                                gameItem.setOrientation(LinearLayout.VERTICAL);
                                gameItem.setPadding(24, 24, 24, 24);
                                gameItem.setBackgroundColor(getResources().getColor(R.color.bg_card, getTheme()));
                                gameItem.setElevation(8);
                                LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT, 
                                    LinearLayout.LayoutParams.WRAP_CONTENT);
                                itemParams.setMargins(0, 0, 0, 16);
                                gameItem.setLayoutParams(itemParams);
                                
                                TextView nameTv = new TextView(this);
                                nameTv.setText(gameName);
                                nameTv.setTextSize(18);
                                nameTv.setTypeface(null, android.graphics.Typeface.BOLD);
                                nameTv.setTextColor(getResources().getColor(R.color.neon_cyan, getTheme()));
                                nameTv.setPadding(0, 0, 0, 8);
                                gameItem.addView(nameTv);
                                
                                TextView codeTv = new TextView(this);
                                codeTv.setText("Code: " + gameCode);
                                codeTv.setTextSize(14);
                                codeTv.setTextColor(getResources().getColor(R.color.text_secondary, getTheme()));
                                codeTv.setPadding(0, 0, 0, 4);
                                gameItem.addView(codeTv);
                                
                                // Only "active" and "waiting" are recognised. Any other status
                                // string shows as Finished with secondary text colour.
                                String statusText = status.equals("active") ? "🟢 Active" : 
                                                   status.equals("waiting") ? "🟡 Waiting" : "🔴 Finished";
                                TextView statusTv = new TextView(this);
                                statusTv.setText(statusText);
                                statusTv.setTextSize(14);
                                int statusColor = status.equals("active") ? R.color.neon_cyan : 
                                                 status.equals("waiting") ? R.color.neon_pink : R.color.text_secondary;
                                statusTv.setTextColor(getResources().getColor(statusColor, getTheme()));
                                statusTv.setPadding(0, 0, 0, 4);
                                gameItem.addView(statusTv);
                                
                                if (status.equals("active")) {
                                    // The week line appears only for active games; a missing
                                    // current_week shows as 1.
                                    int currentWeek = game.optInt("current_week", 1);
                                    TextView weekTv = new TextView(this);
                                    weekTv.setText("Week: " + currentWeek + "/52");
                                    weekTv.setTextSize(14);
                                    weekTv.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
                                    weekTv.setPadding(0, 0, 0, 4);
                                    gameItem.addView(weekTv);
                                }
                                
                                // Both counts are optional. With neither key present, the line
                                // reads "Players: 0/4".
                                int playerCount = game.optInt("player_count", 0);
                                int maxPlayers = game.optInt("max_players", 4);
                                TextView playersTv = new TextView(this);
                                playersTv.setText("Players: " + playerCount + "/" + maxPlayers);
                                playersTv.setTextSize(14);
                                playersTv.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
                                gameItem.addView(playersTv);
                                
                                gameItem.setClickable(true);
                                gameItem.setFocusable(true);
                                // Tapping a card restores the board views that setupMyGames hid,
                                // loads the chosen game and restarts polling. The list is only
                                // hidden, not cleared.
                                gameItem.setOnClickListener(v -> {
                                    // Must be set before loadGame and startAutoRefresh, which both
                                    // read gameId.
                                    gameId = gameIdValue;
                                    // Show game board
                                    myGamesList.setVisibility(View.GONE);
                                    findViewById(R.id.boardScrollView).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRollDice).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnAction).setVisibility(View.VISIBLE);
                                    findViewById(R.id.btnRetire).setVisibility(View.VISIBLE);
                                    loadGame();
                                    startAutoRefresh();
                                });
                                
                                myGamesList.addView(gameItem);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error loading games: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Failed to load games: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void loadGame() {
        // No game yet, so nothing to fetch.
        if (gameId == 0) return;

        // gameId is read inside the worker thread when it runs, so switching games between polls
        // takes effect on the next fetch. Failures and parse errors only print a stack trace,
        // which leaves the previous screen in place until the next poll.
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.getGameStatus(gameId);
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    try {
                        JSONObject data = response.getData();
                        updateGameUI(data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }).start();
    }

    /**
     * Expects a "game" object and a "players" array. A missing key throws, and the update stops at
     * that point, leaving views changed so far as they are. It draws the board, then finds this
     * device's player by comparing each player's user.user_id with the stored user_id. Only if a
     * match is found does it fill the money, track and button views.
     */
    private void updateGameUI(JSONObject data) {
        try {
            JSONObject game = data.getJSONObject("game");
            JSONArray players = data.getJSONArray("players");

            TextView gameNameTv = findViewById(R.id.tvGameName);
            TextView weekTv = findViewById(R.id.tvCurrentWeek);
            gameNameTv.setText(game.getString("game_name"));
            // The week number is also what renderBoard highlights.
            weekTv.setText("Week " + game.getInt("current_week") + " / 52");

            // Render 52-space board (simplified view)
            renderBoard(game.getInt("current_week"), players);

            // Find my player
            SharedPreferences prefs = getSharedPreferences("TelveLioPrefs", MODE_PRIVATE);
            // user_id is stored as a string. With nothing stored, it parses to 0. A non-numeric
            // value throws NumberFormatException, which is caught at the bottom of this method.
            int myUserId = Integer.parseInt(prefs.getString("user_id", "0"));

            JSONObject myPlayer = null;
            // The first matching player wins, and the loop stops there.
            for (int i = 0; i < players.length(); i++) {
                JSONObject player = players.getJSONObject(i);
                JSONObject user = player.getJSONObject("user");
                if (user.getInt("user_id") == myUserId) {
                    myPlayer = player;
                    break;
                }
            }

            // With no match, the player section and buttons keep whatever they showed before.
            if (myPlayer != null) {
                // Update player info
                TextView moneyTv = findViewById(R.id.tvMoney);
                // Read before the money text is set, so a missing tracks object throws before
                // money is updated.
                JSONObject tracks = myPlayer.getJSONObject("tracks");
                // Money is optional and defaults to 0. The four track values below are required
                // ints.
                moneyTv.setText("Money: " + myPlayer.optInt("money", 0));

                TextView financesTv = findViewById(R.id.tvFinances);
                TextView healthTv = findViewById(R.id.tvHealth);
                TextView relTv = findViewById(R.id.tvRelationships);
                TextView fulTv = findViewById(R.id.tvFulfillment);

                financesTv.setText("Finances: " + tracks.getInt("finances"));
                healthTv.setText("Health: " + tracks.getInt("health"));
                relTv.setText("Relationships: " + tracks.getInt("relationships"));
                fulTv.setText("Fulfillment: " + tracks.getInt("fulfillment"));

                // Enable/disable action buttons
                setupActionButtons(game, myPlayer);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Render 52-space board as a simplified grid
     */
    private void renderBoard(int currentWeek, JSONArray players) {
        // Rebuilds the whole grid on every call. removeAllViews drops the previous rows, so the
        // five-second refresh does not stack copies. An exception from player data is caught here
        // and leaves the rows added so far.
        try {
            // Find board container
            LinearLayout boardContainer = findViewById(R.id.boardContainer);
            // Returns quietly if the layout has no boardContainer.
            if (boardContainer == null) return;
            
            boardContainer.removeAllViews();

            // Board layout: 4 rows of 13 spaces each, numbered left to right
            
            final String[] spaceTypes = {
                "neutral", "expense", "life_event", "opportunity", "neutral",
                "expense", "neutral", "life_event", "opportunity", "neutral",
                "expense", "neutral", "reflection"
            };

            // Create 4 rows
            for (int row = 0; row < 4; row++) {
                // Each row is a horizontal strip of 13 weighted cells.
                LinearLayout rowLayout = new LinearLayout(this);
                rowLayout.setOrientation(LinearLayout.HORIZONTAL);
                LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 
                    LinearLayout.LayoutParams.WRAP_CONTENT);
                rowParams.setMargins(0, 2, 0, 2);
                rowLayout.setLayoutParams(rowParams);

                // Add 13 spaces in this row
                for (int col = 0; col < 13; col++) {
                    // A 1-based position. For example, row 2, col 4 gives 2*13+4+1 = 31, so the
                    // rows hold 1-13, 14-26, 27-39 and 40-52.
                    int pos = row * 13 + col + 1;

                    if (pos > 52) break; // Safety check

                    TextView spaceView = new TextView(this);
                    spaceView.setText(String.valueOf(pos));
                    spaceView.setTextSize(8);
                    spaceView.setGravity(Gravity.CENTER);
                    spaceView.setPadding(2, 2, 2, 2);
                    spaceView.setMinWidth(30);
                    spaceView.setMinHeight(30);

                    // Color by type
                    String spaceType = spaceTypes[col];
                    // The four quarter ends are always drawn as reflection spaces.
                    if (pos == 13 || pos == 26 || pos == 39 || pos == 52) {
                        spaceType = "reflection";
                    }

                    int bgColor, textColor;
                    // life_event and opportunity share the purple colour. Any other type falls to
                    // the card background with cyan text.
                    switch (spaceType) {
                        case "reflection":
                            bgColor = getResources().getColor(R.color.neon_cyan, getTheme());
                            textColor = getResources().getColor(R.color.bg_dark, getTheme());
                            break;
                        case "life_event":
                            bgColor = getResources().getColor(R.color.neon_purple, getTheme());
                            textColor = getResources().getColor(R.color.bg_dark, getTheme());
                            break;
                        case "opportunity":
                            bgColor = getResources().getColor(R.color.neon_purple, getTheme());
                            textColor = getResources().getColor(R.color.bg_dark, getTheme());
                            break;
                        case "expense":
                            bgColor = getResources().getColor(R.color.neon_pink, getTheme());
                            textColor = getResources().getColor(R.color.bg_dark, getTheme());
                            break;
                        default:
                            bgColor = getResources().getColor(R.color.bg_card, getTheme());
                            textColor = getResources().getColor(R.color.neon_cyan, getTheme());
                            break;
                    }

                    // Style the space
                    android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
                    drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
                    drawable.setColor(bgColor);
                    drawable.setStroke(1, textColor);
                    drawable.setCornerRadius(4);
                    spaceView.setBackground(drawable);
                    spaceView.setTextColor(textColor);

                    // Highlight current position
                    if (pos == currentWeek) {
                        spaceView.setTextSize(10);
                        spaceView.setTypeface(null, android.graphics.Typeface.BOLD);
                        spaceView.setBackgroundColor(getResources().getColor(R.color.neon_cyan, getTheme()));
                        spaceView.setTextColor(getResources().getColor(R.color.bg_dark, getTheme()));
                    }

                    // Show player positions
                    StringBuilder posText = new StringBuilder();
                    posText.append(pos);
                    for (int i = 0; i < players.length(); i++) {
                        JSONObject p = players.getJSONObject(i);
                        int playerPos = p.optInt("position_week", 0);
                        if (playerPos == pos) {
                            int playerOrder = p.optInt("player_order", 1);
                            posText.append("\nP").append(playerOrder);
                        }
                    }
                    spaceView.setText(posText.toString());

                    // A width of 0 with weight 1 shares the row width equally among the 13 cells.
                    LinearLayout.LayoutParams spaceParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                    spaceParams.setMargins(1, 1, 1, 1);
                    spaceView.setLayoutParams(spaceParams);
                    rowLayout.addView(spaceView);
                }

                boardContainer.addView(rowLayout);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides which buttons show, based on game status, whose turn it is and how far this player
     * has got this week. While waiting, only the host sees Start. When active and it is my turn,
     * the roll button shows first, then the space action with retire, then nothing. Any other case
     * hides all three play buttons. Listeners are replaced on each call that sets them, so they
     * act on the values from the latest refresh.
     */
    private void setupActionButtons(JSONObject game, JSONObject myPlayer) {
        Button rollButton = findViewById(R.id.btnRollDice);
        Button actionButton = findViewById(R.id.btnAction);
        Button retireButton = findViewById(R.id.btnRetire);
        
        String gameStatus = game.optString("status", "");
        boolean isActive = "active".equals(gameStatus);
        boolean isWaiting = "waiting".equals(gameStatus);
        
        int currentPosition = myPlayer.optInt("position_week", 0);
        // Both values are captured by the action button's listener below.
        boolean isInCrisis = myPlayer.optBoolean("is_in_crisis", false);
        
        if (isWaiting) {
            // Game waiting, hide all actions
            rollButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            retireButton.setVisibility(View.GONE);
            
            // Show "Start Game" button for the host only
            SharedPreferences prefs = getSharedPreferences("TelveLioPrefs", MODE_PRIVATE);
            // Parsed the same way as in updateGameUI; a non-numeric value throws into that
            // method's catch.
            int myUserId = Integer.parseInt(prefs.getString("user_id", "0"));
            // The host id defaults to 0 when absent.
            int hostUserId = game.optInt("host_user_id", 0);
            
            Button startButton = findViewById(R.id.btnStartGame);
            // The null check lets layouts without this button skip the start logic.
            if (startButton != null) {
                if (myUserId == hostUserId) {
                    startButton.setVisibility(View.VISIBLE);
                    startButton.setOnClickListener(v -> startGame());
                } else {
                    startButton.setVisibility(View.GONE);
                }
            }
            // Waiting games stop here, so none of the turn logic below runs.
            return;
        }
        
        // Hide start button once the game is no longer waiting
        Button startButton = findViewById(R.id.btnStartGame);
        if (startButton != null) {
            startButton.setVisibility(View.GONE);
        }
        
        if (isActive) {
            // Check if it's my turn
            int currentTurnPlayerId = game.optInt("current_turn_player_id", 0);
            int myPlayerId = myPlayer.optInt("game_player_id", 0);
            // Compares the game's current_turn_player_id with this player's game_player_id, not
            // the user id. Both default to 0.
            boolean isMyTurn = (currentTurnPlayerId == myPlayerId);
            
            boolean hasTakenTurnThisWeek = myPlayer.optBoolean("has_taken_turn", false);
            // The space action counts as done once actions_taken_this_turn is above 0. For
            // example, has_taken_turn true with 0 actions leads to the action button.
            boolean hasActionedThisWeek = myPlayer.optInt("actions_taken_this_turn", 0) > 0;
            
            if (isMyTurn) {
                if (!hasTakenTurnThisWeek) {
                    // Enable roll button
                    rollButton.setVisibility(View.VISIBLE);
                    rollButton.setEnabled(true);
                    actionButton.setVisibility(View.GONE);
                    retireButton.setVisibility(View.GONE);
                    
                    rollButton.setOnClickListener(v -> {
                        // The die value is made here: Math.random() is in [0,1), times 6,
                        // truncated, plus 1. For example, 0.74*6 = 4.44 becomes 4 and then 5. It
                        // is then sent to the server by takeTurn.
                        int roll = (int)(Math.random() * 6) + 1;
                        takeTurn(roll);
                    });
                } else if (!hasActionedThisWeek) {
                    // Enable space action
                    rollButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setEnabled(true);
                    retireButton.setVisibility(View.VISIBLE);
                    retireButton.setEnabled(true);
                    
                    // Determine space type
                    String spaceType = getSpaceTypeForPosition(currentPosition);
                    
                    // Update button text based on space type
                    String actionText = "Take Action";
                    // An unrecognised type keeps the label "Take Action".
                    switch (spaceType) {
                        case "expense":
                            actionText = "Pay Expense";
                            break;
                        case "life_event":
                            actionText = "Draw Life Event";
                            break;
                        case "opportunity":
                            actionText = "Draw Opportunity";
                            break;
                        case "neutral":
                            actionText = "Neutral Actions";
                            break;
                        case "reflection":
                            actionText = "Reflection Week";
                            break;
                    }
                    actionButton.setText(actionText);
                    
                    // The lambda captures this refresh's space type, position and crisis flag. The
                    // next refresh rebinds it with new values.
                    actionButton.setOnClickListener(v -> showActionOptions(spaceType, currentPosition, isInCrisis));
                    
                    // Retirement is offered in the same phase as the space action.
                    retireButton.setOnClickListener(v -> checkRetirement());
                } else {
                    // All done for this week
                    rollButton.setVisibility(View.GONE);
                    actionButton.setVisibility(View.GONE);
                    retireButton.setVisibility(View.GONE);
                }
            } else {
                // Not my turn
                rollButton.setVisibility(View.GONE);
                actionButton.setVisibility(View.GONE);
                retireButton.setVisibility(View.GONE);
            }
        } else {
            // Game finished or in another state
            rollButton.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            retireButton.setVisibility(View.GONE);
        }
    }
    
    /**
     * Maps a 1-based week to its space type. Weeks 13, 26, 39 and 52 are reflection; any other
     * week indexes the pattern by (week-1) % 13. For example, week 30 gives 29 % 13 = 3, which is
     * "opportunity". Weeks must be 1 or more: Java's remainder keeps the sign, so week 0 gives
     * index -1 and throws ArrayIndexOutOfBoundsException.
     */
    private String getSpaceTypeForPosition(int week) {
        if (week == 13 || week == 26 || week == 39 || week == 52) {
            return "reflection";
        }
        
        final String[] weekPattern = {
            "neutral", "expense", "life_event", "opportunity", "neutral",
            "expense", "neutral", "life_event", "opportunity", "neutral",
            "expense", "neutral", "reflection"
        };
        
        int cyclePos = (week - 1) % 13;
        return weekPattern[cyclePos];
    }
    
    /**
     * Crisis overrides the space type, so a player in crisis only gets pay or rest wherever they
     * stand. Otherwise, list dialogs act as soon as an item is tapped, while card and reflection
     * spaces ask for confirmation and their Cancel does nothing. An unmatched type leaves a dialog
     * with only a title.
     */
    private void showActionOptions(String spaceType, int week, boolean isInCrisis) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("Choose Action");
        
        if (isInCrisis) {
            builder.setItems(new String[]{"Pay 2 Money to Recover", "Rest (Skip Action)"}, 
                (dialog, which) -> {
                    if (which == 0) {
                        handleCrisis("pay");
                    } else {
                        handleCrisis("rest");
                    }
                });
        } else {
            switch (spaceType) {
                case "neutral":
                    String[] neutralActions = {
                        "Save (No Action)", "Self-Care (+1 Health)", 
                        "Connect (+1 Relationships)", "Explore (+1 Fulfillment)", 
                        "Budgeting (+1 Finances)"
                    };
                    // Must stay index-aligned with neutralActions, because the tapped position
                    // picks the server value.
                    String[] actionValues = {"save", "self_care", "connect", "explore", "budgeting"};
                    builder.setItems(neutralActions, (dialog, which) -> {
                        performNeutralAction(actionValues[which]);
                    });
                    break;
                    
                case "expense":
                    builder.setItems(new String[]{"Pay 2 Money", "Skip (Take Hits)"}, 
                        (dialog, which) -> {
                            if (which == 0) {
                                handleExpenseChoice("pay");
                            } else {
                                handleExpenseChoice("skip");
                            }
                        });
                    break;
                    
                case "life_event":
                    builder.setMessage("Draw a Life Event card?");
                    builder.setPositiveButton("Draw Card", (dialog, which) -> drawCard("life_event"));
                    builder.setNegativeButton("Cancel", null);
                    break;
                    
                case "opportunity":
                    builder.setMessage("Draw an Opportunity card?");
                    // Opportunity spaces always draw with the card type "opportunity_tier1".
                    builder.setPositiveButton("Draw Card", (dialog, which) -> drawCard("opportunity_tier1"));
                    builder.setNegativeButton("Cancel", null);
                    break;
                    
                case "reflection":
                    builder.setMessage("Take Reflection Week bonus?");
                    builder.setPositiveButton("Reflect", (dialog, which) -> handleReflection());
                    builder.setNegativeButton("Cancel", null);
                    break;
            }
        }
        
        builder.show();
    }
    
    private void performNeutralAction(String actionType) {
        // JSONObject.put declares a checked JSONException, so the whole body sits in a try. Here,
        // errors also reach the user as a toast.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("neutral_action", actionType);
                
                ApiClient.ApiResponse response = apiClient.performAction(gameId, "neutral_action", data);
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        Toast.makeText(this, "Action completed!", Toast.LENGTH_SHORT).show();
                        // On success, a reload picks up the server's updated tracks and hides the
                        // finished action.
                        loadGame();
                    } else {
                        Toast.makeText(this, "Action failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(() -> Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show());
            }
        }).start();
    }
    
    private void handleExpenseChoice(String choice) {
        // Same flow with action type "expense_choice" and choice "pay" or "skip". Unlike
        // performNeutralAction, exceptions here only print a stack trace.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                data.put("choice", choice);
                
                ApiClient.ApiResponse response = apiClient.performAction(gameId, "expense_choice", data);
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        Toast.makeText(this, "Expense handled!", Toast.LENGTH_SHORT).show();
                        loadGame();
                    } else {
                        Toast.makeText(this, "Failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
    
    private void drawCard(String cardType) {
        // Shows the drawn card in a dialog and tolerates partial responses: null data, a missing
        // card object, or a missing name or description each fall back. Every successful response
        // reloads the game; only a failed response skips loadGame.
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.drawCard(gameId, cardType);
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    try {
                        JSONObject data = response.getData();
                        
                        // Check if data exists
                        if (data == null) {
                            Toast.makeText(this, "Card drawn, but no data received", Toast.LENGTH_SHORT).show();
                            loadGame();
                            return;
                        }
                        
                        // Try to get card object
                        JSONObject card = data.optJSONObject("card");
                        if (card != null) {
                            // Card data nested in "card" object
                            String cardName = card.optString("card_name", "");
                            String cardText = card.optString("card_description", "");
                            
                            // Fallback to card_type if no name
                            if (cardName.isEmpty()) {
                                cardName = card.optString("card_type", "Card");
                                if (cardName.isEmpty()) {
                                    cardName = "Card Drawn";
                                }
                            }
                            
                            // Fallback to generic message if no description
                            if (cardText.isEmpty()) {
                                // For example, a card titled "opportunity" with no description
                                // reads "You drew a opportunity card.".
                                cardText = "You drew a " + cardName + " card.";
                            }
                            
                            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
                            builder.setTitle(cardName);
                            builder.setMessage(cardText);
                            builder.setPositiveButton("OK", null);
                            builder.show();
                        } else {
                            // Card data missing; log the raw response
                            try {
                                // Logs the raw response so the unexpected shape can be inspected;
                                // a failure here is only printed and does not stop the toast.
                                JSONObject fullResponse = response.getRawResponse();
                                if (fullResponse != null) {
                                    Log.d("GameActivity", "Card draw response: " + fullResponse.toString());
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Toast.makeText(this, "Card drawn, but card data is missing", Toast.LENGTH_SHORT).show();
                        }
                        // Both the dialog path and the missing-card path reload here.
                        loadGame();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e("GameActivity", "Error parsing card response: " + e.getMessage(), e);
                        Toast.makeText(this, "Card drawn! Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
                        loadGame();
                    }
                } else {
                    Toast.makeText(this, "Failed to draw card: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
    
    private void handleReflection() {
        new Thread(() -> {
            // The reflection bonus uses its own endpoint rather than performAction.
            ApiClient.ApiResponse response = apiClient.performReflection(gameId);
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    Toast.makeText(this, "Reflection week completed!", Toast.LENGTH_SHORT).show();
                    loadGame();
                } else {
                    Toast.makeText(this, "Failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
    
    /**
     * Handle crisis mode
     */
    private void handleCrisis(String choice) {
        // choice is "pay" or "rest" from showActionOptions; the success toast depends only on
        // whether it equals "pay".
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.handleCrisis(gameId, choice);
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    Toast.makeText(this, choice.equals("pay") ? "Recovered!" : "Resting...", Toast.LENGTH_SHORT).show();
                    loadGame();
                } else {
                    Toast.makeText(this, "Failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
    
    /**
     * Start the game (transition from waiting to active)
     */
    private void startGame() {
        // Without a game there is nothing to start.
        if (gameId == 0) return;
        
        // Disable button to prevent double-taps
        Button startButton = findViewById(R.id.btnStartGame);
        if (startButton != null) {
            startButton.setEnabled(false);
            startButton.setText("Starting...");
        }
        
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.startGame(gameId);
            runOnUiThread(() -> {
                // Restored in both outcomes. After a success, setupActionButtons hides it once the
                // returned status is no longer waiting.
                if (startButton != null) {
                    startButton.setEnabled(true);
                    startButton.setText("Start Game");
                }
                
                if (response.isSuccess()) {
                    Toast.makeText(this, "Game started!", Toast.LENGTH_SHORT).show();
                    loadGame();
                    // Replaces the current loop with a new one that runs immediately.
                    startAutoRefresh();
                } else {
                    Toast.makeText(this, "Failed to start game: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void takeTurn(int roll) {
        // The toast echoes the locally rolled value, while the board position shown comes from the
        // following loadGame.
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.takeTurn(gameId, roll);
            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    Toast.makeText(this, "Rolled: " + roll + " - Turn completed!", Toast.LENGTH_SHORT).show();
                    loadGame();
                } else {
                    Toast.makeText(this, "Turn failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    private void checkRetirement() {
        // Posts a "retire" action with an empty body. A success must carry a boolean "retired";
        // when it is false, requirements.money is read for the message. A missing key throws
        // inside the inner try and skips both the toast and loadGame.
        new Thread(() -> {
            try {
                JSONObject data = new JSONObject();
                // Retirement uses performAction endpoint
                ApiClient.ApiResponse response = apiClient.performAction(gameId, "retire", data);
                runOnUiThread(() -> {
                    if (response.isSuccess()) {
                        try {
                            JSONObject resData = response.getData();
                            if (resData.getBoolean("retired")) {
                                Toast.makeText(this, "Congratulations! You retired!", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(this, "Not ready. Need: " + resData.getJSONObject("requirements").getInt("money") + " money", Toast.LENGTH_LONG).show();
                            }
                            loadGame();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this, "Retirement check failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }

    /**
     * Keeps exactly one polling loop: it cancels the previous runnable, then posts a new one that
     * calls loadGame and reposts itself 5000 ms later. It runs on the main looper while loadGame
     * does the network work on its own thread, so the loop does not block the UI.
     */
    private void startAutoRefresh() {
        // Stop any earlier refresh loop so only one keeps running
        if (refreshRunnable != null) {
            // removeCallbacks drops only pending posts of this exact instance, which is why the
            // reference is kept in a field.
            handler.removeCallbacks(refreshRunnable);
        }
        refreshRunnable = new Runnable() {
            @Override
            public void run() {
                loadGame();
                // Reposting from inside run makes the loop periodic. Here, this is the anonymous
                // runnable, the same object held in refreshRunnable.
                handler.postDelayed(this, 5000); // Refresh every 5 seconds
            }
        };
        handler.post(refreshRunnable);
    }

    @Override
    protected void onDestroy() {
        // Removing the pending refresh stops the loop. Worker threads already started are not
        // cancelled and still post their results through runOnUiThread.
        super.onDestroy();
        if (refreshRunnable != null) {
            handler.removeCallbacks(refreshRunnable);
        }
    }
}
