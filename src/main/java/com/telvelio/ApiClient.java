/*
 * Wraps the game's JSON-over-HTTP backend calls and keeps the login session in private
 * SharedPreferences. Every endpoint method builds a JSONObject body and passes it to request(),
 * which attaches the stored session id as a header and returns an ApiResponse. login and register
 * write the returned session and user fields to preferences; logout and clearSession wipe them.
 * Methods that send a session depend on login or register having stored one earlier, or on
 * setSessionId being called. Most failures come back as an ApiResponse with status 500 and no
 * JSON, not as thrown exceptions.
 */
package com.telvelio;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * API Client for TelveLio
 * Handles all communication with PHP backend
 */
public class ApiClient {

    /**
     * Default base URL. request() uses it only when the system property telvelio.api.url is unset,
     * and puts each endpoint path straight after it.
     */
    private static final String API_BASE_URL = "https://dev.gameserver.example/telvelio/api";
    private static final String PREFS_NAME = "TelveLioPrefs";

    // SharedPreferences keys
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_DISPLAY_NAME = "display_name";

    /**
     * Both fields are set once in the constructor. prefs holds the session id and the cached user
     * fields that every request reads.
     */
    private Context context;
    private SharedPreferences prefs;

    public ApiClient(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Get saved session ID
     */
    public String getSessionId() {
        // Returns null when no session has been stored. request() then sends no X-Session-ID
        // header.
        return prefs.getString(KEY_SESSION_ID, null);
    }

    /**
     * Save session ID
     */
    public void setSessionId(String sessionId) {
        prefs.edit().putString(KEY_SESSION_ID, sessionId).apply();
    }

    /**
     * Clear session (logout)
     */
    public void clearSession() {
        // Removes every key in this preferences file, not just the session id, so the cached user
        // id, username and display name are gone too.
        prefs.edit().clear().apply();
    }

    /**
     * Make HTTP request to API
     */
    public ApiResponse request(String endpoint, String method, JSONObject body) {
        // All failures inside this try block, such as a bad URL, an I/O error, a missing error
        // stream or a body that is not JSON, end in the catch below and come back as status 500
        // with null JSON.
        try {
            URL url = new URL(System.getProperty("telvelio.api.url", API_BASE_URL) + endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();

            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Accept", "application/json");

            // Add session ID if logged in
            String sessionId = getSessionId();
            if (sessionId != null) {
                conn.setRequestProperty("X-Session-ID", sessionId);
            }

            // Send body for POST/PUT
            if (body != null && (method.equals("POST") || method.equals("PUT"))) {
                // A body is written only for POST or PUT. A body passed with GET is silently
                // dropped, and setDoOutput is turned on only when something is sent.
                conn.setDoOutput(true);
                OutputStream os = conn.getOutputStream();
                os.write(body.toString().getBytes("UTF-8"));
                os.close();
            }

            // Read response
            int responseCode = conn.getResponseCode();
            BufferedReader reader;

            // A 2xx status reads the normal stream and anything else reads the error stream, so
            // the server's JSON error payload still reaches the caller with its real status code.
            if (responseCode >= 200 && responseCode < 300) {
                reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            } else {
                reader = new BufferedReader(new InputStreamReader(conn.getErrorStream()));
            }

            StringBuilder response = new StringBuilder();
            String line;
            try {
                // readLine strips line breaks and the lines are joined with nothing between them.
                // This is harmless for JSON but drops newlines inside multi-line text.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
            } finally {
                // Closing the reader and disconnecting happen here even when reading fails. The
                // exception still propagates to the outer catch.
                reader.close();
                conn.disconnect();
            }

            // The whole body must parse as a JSON object. An empty or plain-text body throws here
            // and becomes a 500 response, even if the server sent 2xx.
            JSONObject jsonResponse = new JSONObject(response.toString());

            return new ApiResponse(responseCode, jsonResponse);

        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    // ============================================
    // AUTH ENDPOINTS
    // ============================================

    public ApiResponse login(String username, String password) {
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("password", password);

            ApiResponse response = request("/auth/login.php", "POST", body);

            // Save session if successful
            if (response.isSuccess() && response.getData() != null) {
                // Data is cached only when isSuccess holds and the data object has session_id. A
                // successful reply without one leaves the previous session in place.
                JSONObject data = response.getData();
                if (data.has("session_id")) {
                    setSessionId(data.getString("session_id"));
                    // optString turns a missing field into an empty string, and user_id is stored
                    // as a string. That is why getUserId has to fall back from getInt to parsing.
                    prefs.edit()
                            .putString(KEY_USER_ID, data.optString("user_id"))
                            .putString(KEY_USERNAME, data.optString("username"))
                            .putString(KEY_DISPLAY_NAME, data.optString("display_name"))
                            .apply();
                }
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    /**
     * Follows the same save-on-success path as login, so a successful registration also leaves the
     * user logged in.
     */
    public ApiResponse register(String username, String email, String displayName, String password) {
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            body.put("email", email);
            body.put("display_name", displayName);
            body.put("password", password);

            ApiResponse response = request("/auth/register.php", "POST", body);

            // Save session if successful
            if (response.isSuccess() && response.getData() != null) {
                JSONObject data = response.getData();
                if (data.has("session_id")) {
                    setSessionId(data.getString("session_id"));
                    prefs.edit()
                            .putString(KEY_USER_ID, data.optString("user_id"))
                            .putString(KEY_USERNAME, data.optString("username"))
                            .putString(KEY_DISPLAY_NAME, data.optString("display_name"))
                            .apply();
                }
            }

            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse logout() {
        try {
            // The session is cleared whatever the server answers, including a 500 from request, so
            // the local logout always happens.
            ApiResponse response = request("/auth/logout.php", "POST", null);
            clearSession();
            return response;
        } catch (Exception e) {
            clearSession();
            return new ApiResponse(200, null);
        }
    }

    // ============================================
    // GAME ENDPOINTS
    // ============================================

    public ApiResponse createGame(String gameName, int maxPlayers, String careerPath, String difficulty) {
        try {
            JSONObject body = new JSONObject();
            body.put("game_name", gameName);
            body.put("max_players", maxPlayers);
            body.put("career_path", careerPath);
            // Only the economic difficulty comes from the caller. Volatility and strategy are
            // always sent as the fixed values dynamic and strategic.
            body.put("difficulty_economic", difficulty);
            body.put("difficulty_volatility", "dynamic");
            body.put("difficulty_strategy", "strategic");

            return request("/games/create.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse joinGame(String gameCode, String careerPath) {
        try {
            JSONObject body = new JSONObject();
            // Locale.ROOT keeps the case change independent of the device locale, for example
            // "ab12cd" becomes "AB12CD" on every device. A null code throws inside this try block
            // and returns 500.
            body.put("game_code", gameCode.toUpperCase(Locale.ROOT));
            body.put("career_path", careerPath);

            return request("/games/join.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse getGameStatus(int gameId) {
        // GET requests carry their parameters in the query string because request() sends no body
        // for GET. For example, game id 7 calls /games/status.php?game_id=7.
        return request("/games/status.php?game_id=" + gameId, "GET", null);
    }

    public ApiResponse getMyGames() {
        return request("/games/my-games.php", "GET", null);
    }

    // ============================================
    // FRIEND ENDPOINTS
    // ============================================

    public ApiResponse getFriends() {
        return request("/friends/list.php", "GET", null);
    }

    public ApiResponse getPendingRequests() {
        return request("/friends/pending.php", "GET", null);
    }

    public ApiResponse sendFriendRequest(String username) {
        try {
            JSONObject body = new JSONObject();
            body.put("username", username);
            return request("/friends/request.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse acceptFriendRequest(int friendshipId) {
        try {
            JSONObject body = new JSONObject();
            body.put("friendship_id", friendshipId);
            return request("/friends/accept.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse rejectFriendRequest(int friendshipId) {
        try {
            JSONObject body = new JSONObject();
            body.put("friendship_id", friendshipId);
            return request("/friends/reject.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse startGame(int gameId) {
        try {
            JSONObject body = new JSONObject();
            body.put("game_id", gameId);
            return request("/games/start.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse takeTurn(int gameId, int roll) {
        try {
            JSONObject body = new JSONObject();
            body.put("game_id", gameId);
            body.put("dice_roll", roll);
            return request("/games/turn.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse performAction(int gameId, String actionType, JSONObject details) {
        try {
            JSONObject body = new JSONObject();
            body.put("game_id", gameId);
            body.put("action_type", actionType);
            if (details != null) {
                // Each key in details is copied flat into the top level of the body. A key named
                // game_id or action_type in details replaces the value set just above.
                Iterator<String> keys = details.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    body.put(key, details.get(key));
                }
            }
            return request("/games/action.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public int getUserId() {
        try {
            // getInt throws ClassCastException when the stored value is a string, which is how
            // login and register store it. If the key is absent, this returns 0 without throwing.
            return prefs.getInt(KEY_USER_ID, 0);
        } catch (ClassCastException e) {
            // login/register store the user id as a string
            try {
                // Parses the stored string, so "42" returns 42. The empty string saved for a
                // missing user_id, or any non-numeric text, fails to parse and returns 0.
                return Integer.parseInt(prefs.getString(KEY_USER_ID, "0"));
            } catch (NumberFormatException ex) {
                return 0;
            }
        }
    }

    public ApiResponse drawCard(int gameId, String cardType) {
        try {
            JSONObject body = new JSONObject();
            body.put("game_id", gameId);
            body.put("card_type", cardType);
            return request("/games/cards/draw.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse performReflection(int gameId) {
        try {
            JSONObject body = new JSONObject();
            body.put("game_id", gameId);
            return request("/games/reflection.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    public ApiResponse handleCrisis(int gameId, String choice) {
        try {
            JSONObject body = new JSONObject();
            body.put("game_id", gameId);
            body.put("choice", choice);
            return request("/games/crisis.php", "POST", body);
        } catch (Exception e) {
            e.printStackTrace();
            return new ApiResponse(500, null);
        }
    }

    // ============================================
    // API RESPONSE WRAPPER
    // ============================================

    public static class ApiResponse {
        /**
         * A statusCode of 500 paired with a null jsonResponse is what every caught exception in
         * ApiClient produces. Getters below treat the null as empty.
         */
        private int statusCode;
        private JSONObject jsonResponse;

        public ApiResponse(int statusCode, JSONObject jsonResponse) {
            this.statusCode = statusCode;
            this.jsonResponse = jsonResponse;
        }

        /**
         * Needs a 2xx status and also a body field success that is true. A 200 reply without that
         * flag, or with it set to false, counts as failure.
         */
        public boolean isSuccess() {
            return statusCode >= 200 && statusCode < 300 &&
                    jsonResponse != null && jsonResponse.optBoolean("success", false);
        }

        public String getMessage() {
            return jsonResponse != null ? jsonResponse.optString("message", "") : "";
        }

        public JSONObject getData() {
            // Returns null both when there is no body and when data is missing or is not a JSON
            // object, so callers must check for null before using it.
            return jsonResponse != null ? jsonResponse.optJSONObject("data") : null;
        }

        public JSONObject getRawResponse() {
            return jsonResponse;
        }

        public int getStatusCode() {
            return statusCode;
        }
    }
}
