/*
 * Shows the signed-in user's friend list and pending friend requests in three panels switched by
 * tab buttons, and lets the user send, accept and reject requests. Each server call runs on a new
 * background thread and passes its ApiResponse back to the UI thread with runOnUiThread, where the
 * matching container is cleared and rebuilt from the JSON. Friend rows and request rows are both
 * built by createFriendItem, which adds Accept and Reject buttons only when it is given an action
 * and a friendship id. A successful send, accept or reject reloads the affected lists, so the
 * screen reflects the server's reply rather than local edits.
 */
package com.telvelio;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsActivity extends AppCompatActivity {

    private ApiClient apiClient;

    /**
     * The three panels that showTab switches between; after a call with a known tab name, exactly
     * one of them is visible.
     */
    private ScrollView llFriends;
    private ScrollView llRequests;
    private LinearLayout llAddFriend;

    /**
     * Containers that are emptied and refilled with row views each time the matching load
     * finishes.
     */
    private LinearLayout llFriendsList;
    private LinearLayout llIncomingRequests;
    private LinearLayout llOutgoingRequests;

    private EditText etFriendUsername;
    private Button btnSendRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends);

        apiClient = new ApiClient(this);

        llFriends = findViewById(R.id.llFriends);
        llRequests = findViewById(R.id.llRequests);
        llAddFriend = findViewById(R.id.llAddFriend);

        llFriendsList = findViewById(R.id.llFriendsList);
        llIncomingRequests = findViewById(R.id.llIncomingRequests);
        llOutgoingRequests = findViewById(R.id.llOutgoingRequests);

        etFriendUsername = findViewById(R.id.etFriendUsername);
        btnSendRequest = findViewById(R.id.btnSendRequest);

        Button btnFriendsTab = findViewById(R.id.btnFriendsTab);
        Button btnRequestsTab = findViewById(R.id.btnRequestsTab);
        Button btnAddTab = findViewById(R.id.btnAddTab);

        Button btnBack = findViewById(R.id.btnBack);

        // Tab listeners
        btnFriendsTab.setOnClickListener(v -> showTab("friends"));
        btnRequestsTab.setOnClickListener(v -> showTab("requests"));
        btnAddTab.setOnClickListener(v -> showTab("add"));

        btnBack.setOnClickListener(v -> finish());

        btnSendRequest.setOnClickListener(v -> sendFriendRequest());

        // Opens on the friends panel and starts both loads together. They run on separate threads,
        // so either may finish first; each one touches only its own containers.
        showTab("friends");
        loadFriends();
        loadPendingRequests();
    }

    private void showTab(String tab) {
        // GONE rather than INVISIBLE takes hidden panels out of the layout. A tab name other than
        // friends, requests or add hides all three.
        llFriends.setVisibility("friends".equals(tab) ? View.VISIBLE : View.GONE);
        llRequests.setVisibility("requests".equals(tab) ? View.VISIBLE : View.GONE);
        llAddFriend.setVisibility("add".equals(tab) ? View.VISIBLE : View.GONE);
    }

    private void loadFriends() {
        // The network call runs off the main thread. Only the runOnUiThread block touches views,
        // because Android views may be changed only on the UI thread.
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.getFriends();

            runOnUiThread(() -> {
                // The list is cleared only when the response arrives, so the old list stays on
                // screen during the request. Clearing also stops a reload, such as the one after
                // accepting, from adding duplicate rows.
                llFriendsList.removeAllViews();

                if (response.isSuccess()) {
                    try {
                        // Handle different response formats
                        JSONObject rawResp = response.getRawResponse();
                        JSONArray friends = null;

                        // Two response shapes are accepted: data holding the array directly, or
                        // data holding an object whose own data key holds the array. Any other
                        // shape, including a missing data key, leaves friends null and ends in the
                        // empty message. An inner data value that is not an array throws and is
                        // reported by the catch below.
                        if (rawResp != null && rawResp.has("data")) {
                            Object dataObj = rawResp.get("data");
                            if (dataObj instanceof JSONArray) {
                                // { data: [...] }
                                friends = rawResp.getJSONArray("data");
                            } else if (dataObj instanceof JSONObject) {
                                // { data: { data: [...] } }
                                JSONObject dataWrapper = rawResp.getJSONObject("data");
                                if (dataWrapper.has("data")) {
                                    friends = dataWrapper.getJSONArray("data");
                                }
                            }
                        }

                        if (friends == null) {
                            friends = new JSONArray();
                        }


                        // An empty array, whether returned by the server or substituted above,
                        // shows one centred placeholder instead of rows. The padding values are
                        // raw pixels.
                        if (friends.length() == 0) {
                            TextView empty = new TextView(this);
                            empty.setText("No friends yet. Add some friends!");
                            empty.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
                            empty.setPadding(32, 32, 32, 32);
                            empty.setGravity(android.view.Gravity.CENTER);
                            llFriendsList.addView(empty);
                        } else {
                            for (int i = 0; i < friends.length(); i++) {
                                JSONObject friendObj = friends.getJSONObject(i);
                                // optString returns the empty default when a key is missing, and
                                // the check below also covers a display_name that is present but
                                // empty. For example, an entry with only username ann is shown as
                                // ann over @ann.
                                String displayName = friendObj.optString("display_name", "");
                                String username = friendObj.optString("username", "");

                                // Fallback to username if display_name is empty
                                if (displayName.isEmpty()) {
                                    displayName = username;
                                }

                                // Friend rows get no action and no id, so createFriendItem adds no
                                // buttons.
                                View friendItem = createFriendItem(displayName, username, null, null);
                                llFriendsList.addView(friendItem);
                            }
                        }
                    } catch (Exception e) {
                        // A JSON error, such as an entry that is not an object, stops the loop.
                        // Rows already added stay on screen, and the exception message is shown in
                        // a toast.
                        e.printStackTrace();
                        Toast.makeText(this, "Error loading friends: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Failed to load friends: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Fetches pending requests and rebuilds both the incoming and outgoing lists from
     * response.getData(), which must hold an incoming array and an outgoing array. Both arrays are
     * read before any row is added, so a missing key throws into the catch and leaves both lists
     * empty. A response that is not a success leaves both lists cleared and shows no message.
     */
    private void loadPendingRequests() {
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.getPendingRequests();

            runOnUiThread(() -> {
                llIncomingRequests.removeAllViews();
                llOutgoingRequests.removeAllViews();

                if (response.isSuccess()) {
                    try {
                        JSONObject data = response.getData();
                        JSONArray incoming = data.getJSONArray("incoming");
                        JSONArray outgoing = data.getJSONArray("outgoing");

                        // Incoming requests
                        if (incoming.length() == 0) {
                            TextView empty = new TextView(this);
                            empty.setText("No incoming requests");
                            empty.setTextColor(getResources().getColor(R.color.text_secondary, getTheme()));
                            empty.setPadding(16, 16, 16, 16);
                            llIncomingRequests.addView(empty);
                        } else {
                            for (int i = 0; i < incoming.length(); i++) {
                                JSONObject reqObj = incoming.getJSONObject(i);
                                // Incoming entries get Accept and Reject buttons; the outgoing
                                // entries below get none.
                                View reqItem = createRequestItem(reqObj, true);
                                llIncomingRequests.addView(reqItem);
                            }
                        }

                        // Outgoing requests
                        if (outgoing.length() == 0) {
                            TextView empty = new TextView(this);
                            empty.setText("No outgoing requests");
                            empty.setTextColor(getResources().getColor(R.color.text_secondary, getTheme()));
                            empty.setPadding(16, 16, 16, 16);
                            llOutgoingRequests.addView(empty);
                        } else {
                            for (int i = 0; i < outgoing.length(); i++) {
                                JSONObject reqObj = outgoing.getJSONObject(i);
                                View reqItem = createRequestItem(reqObj, false);
                                llOutgoingRequests.addView(reqItem);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error loading requests", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }).start();
    }

    private View createFriendItem(String displayName, String username, String action, Integer friendshipId) {
        LinearLayout item = new LinearLayout(this);
        item.setOrientation(LinearLayout.HORIZONTAL);
        item.setPadding(20, 20, 20, 20);
        item.setBackgroundColor(getResources().getColor(R.color.bg_card, getTheme()));
        item.setElevation(6);

        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        itemParams.setMargins(0, 0, 0, 12);
        item.setLayoutParams(itemParams);

        // User info
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 makes the info column take all the width left after the
        // action buttons.
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f
        );
        info.setLayoutParams(infoParams);

        TextView name = new TextView(this);
        name.setText(displayName);
        name.setTextSize(16);
        name.setTextColor(getResources().getColor(R.color.neon_cyan, getTheme()));
        name.setTypeface(null, android.graphics.Typeface.BOLD);
        name.setPadding(0, 0, 0, 4);
        info.addView(name);

        TextView usernameView = new TextView(this);
        usernameView.setText("@" + username);
        usernameView.setTextSize(12);
        usernameView.setTextColor(getResources().getColor(R.color.text_secondary, getTheme()));
        info.addView(usernameView);

        item.addView(info);

        // Action buttons
        if (action != null && friendshipId != null) {
            LinearLayout actions = new LinearLayout(this);
            actions.setOrientation(LinearLayout.HORIZONTAL);

            if ("accept".equals(action)) {
                Button acceptBtn = new Button(this);
                acceptBtn.setText("Accept");
                acceptBtn.setTextColor(getResources().getColor(R.color.bg_dark, getTheme()));
                acceptBtn.setTypeface(null, android.graphics.Typeface.BOLD);
                acceptBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.neon_cyan, getTheme())));
                acceptBtn.setElevation(4);
                acceptBtn.setPadding(16, 12, 16, 12);
                // Both buttons use width 0 and weight 1, so they split the actions layout evenly;
                // the 8-pixel right margin separates Accept from Reject.
                LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                btnParams.setMargins(0, 0, 8, 0);
                acceptBtn.setLayoutParams(btnParams);
                // Each lambda captures this row's friendshipId, so the buttons act on their own
                // request. The id was checked for null above, so unboxing it to int cannot fail
                // here.
                acceptBtn.setOnClickListener(v -> acceptRequest(friendshipId));
                actions.addView(acceptBtn);

                Button rejectBtn = new Button(this);
                rejectBtn.setText("Reject");
                rejectBtn.setTextColor(getResources().getColor(R.color.text_primary, getTheme()));
                rejectBtn.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.neon_pink_glow, getTheme())));
                rejectBtn.setElevation(4);
                rejectBtn.setPadding(16, 12, 16, 12);
                btnParams = new LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        1.0f
                );
                rejectBtn.setLayoutParams(btnParams);
                rejectBtn.setOnClickListener(v -> rejectRequest(friendshipId));
                actions.addView(rejectBtn);
            }

            item.addView(actions);
        }

        return item;
    }

    /**
     * Turns one request object into a row through createFriendItem. username and friendship_id are
     * required; if one is missing or the id is not an integer, the exception is caught and an
     * empty TextView is returned, so the caller's loop goes on with the other rows.
     */
    private View createRequestItem(JSONObject reqObj, boolean isIncoming) {
        try {
            // The fallback getString runs before optString, so a missing username throws even when
            // display_name is present. The username fallback is used when the display_name key is
            // missing, so an empty display_name shows as an empty name, unlike in loadFriends.
            String displayName = reqObj.optString("display_name", reqObj.getString("username"));
            String username = reqObj.getString("username");
            int friendshipId = reqObj.getInt("friendship_id");

            // For outgoing requests both the action and the id are null, so the row has no
            // buttons.
            return createFriendItem(displayName, username, isIncoming ? "accept" : null, isIncoming ? friendshipId : null);
        } catch (Exception e) {
            e.printStackTrace();
            return new TextView(this);
        }
    }

    private void sendFriendRequest() {
        // Trimming makes a name of only spaces count as empty, so it is rejected before any thread
        // starts.
        String username = etFriendUsername.getText().toString().trim();

        if (username.isEmpty()) {
            Toast.makeText(this, "Please enter a username", Toast.LENGTH_SHORT).show();
            return;
        }

        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.sendFriendRequest(username);

            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    Toast.makeText(this, "Friend request sent!", Toast.LENGTH_SHORT).show();
                    // The field is cleared only on success, so a failed attempt keeps the typed
                    // name for a retry. Reloading the pending requests lets the new outgoing entry
                    // appear.
                    etFriendUsername.setText("");
                    loadPendingRequests();
                } else {
                    Toast.makeText(this, "Failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Accepting moves a request from pending to friends, so both lists are reloaded on success;
     * each reload starts its own thread.
     */
    private void acceptRequest(int friendshipId) {
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.acceptFriendRequest(friendshipId);

            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    Toast.makeText(this, "Friend request accepted!", Toast.LENGTH_SHORT).show();
                    loadPendingRequests();
                    loadFriends();
                } else {
                    Toast.makeText(this, "Failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }

    /**
     * Rejecting changes only the pending requests, so the friends list is not reloaded.
     */
    private void rejectRequest(int friendshipId) {
        new Thread(() -> {
            ApiClient.ApiResponse response = apiClient.rejectFriendRequest(friendshipId);

            runOnUiThread(() -> {
                if (response.isSuccess()) {
                    Toast.makeText(this, "Friend request rejected", Toast.LENGTH_SHORT).show();
                    loadPendingRequests();
                } else {
                    Toast.makeText(this, "Failed: " + response.getMessage(), Toast.LENGTH_SHORT).show();
                }
            });
        }).start();
    }
}
