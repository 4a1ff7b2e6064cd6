package com.telvelio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in for the project's PHP game server, which can't be had here: a plain HTTP server on the
 * JDK's com.sun.net.httpserver that answers the paths ApiClient calls, holding users, sessions,
 * games and friendships in memory. Every answer is a JSON object {"success", "message", "data"};
 * an error is a 4xx with success false. Start it with: main PORT [startingMoney startingTrack
 * retireMoney].
 */
public class GameServer {

    private static final String[] TRACKS = {"finances", "health", "relationships", "fulfillment"};
    private static final int EXPENSE = 2;

    /** Settings, so that tests and tries can reach crisis and retirement. */
    public int startingMoney = 10;
    public int startingTrack = 3;
    public int retireMoney = 20;

    private final HttpServer server;
    private final Random random = new Random();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new LinkedHashMap<>();
    private final List<Game> games = new ArrayList<>();
    private final List<Friendship> friendships = new ArrayList<>();
    private int nextPlayerId = 1;
    private int nextFriendshipId = 1;

    // card name, description, what it changes ("money" or a track), by how much
    private static final Object[][] LIFE_EVENTS = {
            {"Medical Bill", "An unexpected doctor's visit costs 2 money.", "money", -2},
            {"Family Reunion", "Time with family: +1 Relationships.", "relationships", 1},
            {"Burnout", "Long hours wear you down: -1 Health.", "health", -1},
    };
    private static final Object[][] OPPORTUNITIES = {
            {"Side Gig", "A weekend job pays 3 money.", "money", 3},
            {"Online Course", "You learn something new: +1 Fulfillment.", "fulfillment", 1},
            {"Budget App", "You track your spending: +1 Finances.", "finances", 1},
    };

    private static class User {
        int id;
        String username, email, displayName, password;
    }

    private static class Player {
        int id, order, position, money, actionsTaken;
        boolean hasTakenTurn;
        User user;
        final Map<String, Integer> tracks = new LinkedHashMap<>();
    }

    private static class Game {
        int id, week = 1, maxPlayers, turnPlayerId;
        String name, code, status = "waiting";
        User host;
        final List<Player> players = new ArrayList<>();
        final Map<String, Integer> drawn = new LinkedHashMap<>();
    }

    private static class Friendship {
        int id;
        User requester, addressee;
        boolean accepted;
    }

    /** A refused request: its status and message go back to the client. */
    private static class Refusal extends RuntimeException {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public GameServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        GameServer stub = new GameServer(Integer.parseInt(args[0]));
        if (args.length == 4) {
            stub.startingMoney = Integer.parseInt(args[1]);
            stub.startingTrack = Integer.parseInt(args[2]);
            stub.retireMoney = Integer.parseInt(args[3]);
        }
        stub.start();
        System.out.println("Game server stand-in on " + stub.url());
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL for the telvelio.api.url setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String message = "OK";
        Object data = null;
        try {
            synchronized (this) {
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
                String query = exchange.getRequestURI().getQuery();
                if (query != null && query.startsWith("game_id=")) {
                    body.put("game_id", Integer.parseInt(query.substring("game_id=".length())));
                }
                data = route(exchange.getRequestURI().getPath(),
                        sessions.get(exchange.getRequestHeaders().getFirst("X-Session-ID")), body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            message = refusal.getMessage();
        } catch (Exception e) {
            status = 400;
            message = "Bad request: " + e.getMessage();
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", status == 200);
        reply.put("message", message);
        reply.put("data", data);
        byte[] bytes = new JSONObject(reply).toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String path, User me, JSONObject body) throws Exception {
        if (path.equals("/auth/register.php")) return register(body);
        if (path.equals("/auth/login.php")) return login(body);
        if (me == null) throw new Refusal(401, "Not logged in");
        switch (path) {
            case "/auth/logout.php":
                sessions.values().remove(me);
                return new JSONObject();
            case "/games/create.php":
                return createGame(me, body);
            case "/games/join.php":
                return joinGame(me, body);
            case "/games/status.php":
                return status(findGame(body.getInt("game_id")), me);
            case "/games/my-games.php":
                return myGames(me);
            case "/games/start.php":
                return startGame(me, findGame(body.getInt("game_id")));
            case "/games/turn.php":
                return takeTurn(me, findGame(body.getInt("game_id")), body.getInt("dice_roll"));
            case "/games/action.php":
                return action(me, findGame(body.getInt("game_id")), body);
            case "/games/cards/draw.php":
                return drawCard(me, findGame(body.getInt("game_id")), body.getString("card_type"));
            case "/games/reflection.php":
                return reflection(me, findGame(body.getInt("game_id")));
            case "/games/crisis.php":
                return crisis(me, findGame(body.getInt("game_id")), body.getString("choice"));
            case "/friends/list.php":
                return friends(me);
            case "/friends/pending.php":
                return pending(me);
            case "/friends/request.php":
                return requestFriend(me, body.getString("username"));
            case "/friends/accept.php":
            case "/friends/reject.php":
                return answerRequest(me, body.getInt("friendship_id"), path.equals("/friends/accept.php"));
            default:
                throw new Refusal(404, "Unknown endpoint " + path);
        }
    }

    // ---------------------------------------------------------------- auth

    private JSONObject register(JSONObject body) throws JSONException {
        User user = new User();
        user.username = required(body, "username");
        user.email = required(body, "email");
        user.displayName = required(body, "display_name");
        user.password = required(body, "password");
        if (findUser(user.username) != null) throw new Refusal(409, "Username already taken");
        user.id = users.size() + 1;
        users.add(user);
        return startSession(user);
    }

    private JSONObject login(JSONObject body) throws JSONException {
        User user = findUser(body.optString("username"));
        if (user == null || !user.password.equals(body.optString("password"))) {
            throw new Refusal(401, "Invalid username or password");
        }
        return startSession(user);
    }

    private JSONObject startSession(User user) throws JSONException {
        String sessionId = UUID.randomUUID().toString();
        sessions.put(sessionId, user);
        return userJson(user).put("session_id", sessionId);
    }

    private static String required(JSONObject body, String key) {
        String value = body.optString(key).trim();
        if (value.isEmpty()) throw new Refusal(400, key + " is required");
        return value;
    }

    private User findUser(String username) {
        for (User user : users) {
            if (user.username.equalsIgnoreCase(username)) return user;
        }
        return null;
    }

    private static JSONObject userJson(User user) throws JSONException {
        return new JSONObject().put("user_id", user.id).put("username", user.username)
                .put("display_name", user.displayName);
    }

    // ---------------------------------------------------------------- games

    private JSONObject createGame(User me, JSONObject body) throws JSONException {
        Game game = new Game();
        game.id = games.size() + 1;
        game.name = required(body, "game_name");
        game.maxPlayers = body.optInt("max_players", 4);
        game.host = me;
        do {
            StringBuilder code = new StringBuilder();
            for (int i = 0; i < 6; i++) code.append((char) ('A' + random.nextInt(26)));
            game.code = code.toString();
        } while (findGameByCode(game.code) != null);
        games.add(game);
        addPlayer(game, me);
        return new JSONObject().put("game_id", game.id).put("game_code", game.code);
    }

    private JSONObject joinGame(User me, JSONObject body) throws JSONException {
        Game game = findGameByCode(body.optString("game_code"));
        if (game == null) throw new Refusal(404, "Game not found");
        if (playerOf(game, me) != null) throw new Refusal(400, "You are already in this game");
        if (!game.status.equals("waiting")) throw new Refusal(400, "Game has already started");
        if (game.players.size() >= game.maxPlayers) throw new Refusal(400, "Game is full");
        addPlayer(game, me);
        return new JSONObject().put("game_id", game.id);
    }

    private void addPlayer(Game game, User user) {
        Player player = new Player();
        player.id = nextPlayerId++;
        player.order = game.players.size() + 1;
        player.user = user;
        player.money = startingMoney;
        for (String track : TRACKS) player.tracks.put(track, startingTrack);
        game.players.add(player);
    }

    private Game findGame(int gameId) {
        for (Game game : games) {
            if (game.id == gameId) return game;
        }
        throw new Refusal(404, "Game not found");
    }

    private Game findGameByCode(String code) {
        for (Game game : games) {
            if (game.code.equals(code)) return game;
        }
        return null;
    }

    private static Player playerOf(Game game, User user) {
        for (Player player : game.players) {
            if (player.user == user) return player;
        }
        return null;
    }

    private static Player requirePlayer(Game game, User user) {
        Player player = playerOf(game, user);
        if (player == null) throw new Refusal(403, "You are not a player in this game");
        return player;
    }

    private JSONObject status(Game game, User me) throws JSONException {
        requirePlayer(game, me);
        JSONArray players = new JSONArray();
        for (Player p : game.players) {
            JSONObject tracks = new JSONObject();
            for (String track : TRACKS) tracks.put(track, p.tracks.get(track));
            players.put(new JSONObject().put("game_player_id", p.id).put("player_order", p.order)
                    .put("position_week", p.position).put("money", p.money)
                    .put("is_in_crisis", inCrisis(p)).put("has_taken_turn", p.hasTakenTurn)
                    .put("actions_taken_this_turn", p.actionsTaken).put("tracks", tracks)
                    .put("user", userJson(p.user)));
        }
        return new JSONObject().put("game", gameJson(game).put("host_user_id", game.host.id)
                .put("current_turn_player_id", game.turnPlayerId)).put("players", players);
    }

    private static JSONObject gameJson(Game game) throws JSONException {
        return new JSONObject().put("game_id", game.id).put("game_name", game.name)
                .put("game_code", game.code).put("status", game.status).put("current_week", game.week)
                .put("max_players", game.maxPlayers);
    }

    private JSONObject myGames(User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Game game : games) {
            if (playerOf(game, me) != null) list.put(gameJson(game).put("player_count", game.players.size()));
        }
        return new JSONObject().put("games", list);
    }

    private JSONObject startGame(User me, Game game) throws JSONException {
        if (game.host != me) throw new Refusal(403, "Only the host can start the game");
        if (!game.status.equals("waiting")) throw new Refusal(400, "Game is not waiting");
        game.status = "active";
        game.turnPlayerId = game.players.get(0).id;
        return gameJson(game);
    }

    private Player activePlayer(Game game, User me) {
        Player player = requirePlayer(game, me);
        if (!game.status.equals("active")) throw new Refusal(400, "Game is not active");
        if (game.turnPlayerId != player.id) throw new Refusal(400, "It is not your turn");
        return player;
    }

    private JSONObject takeTurn(User me, Game game, int roll) throws JSONException {
        Player player = activePlayer(game, me);
        if (player.hasTakenTurn) throw new Refusal(400, "You have already rolled this week");
        if (roll < 1 || roll > 6) throw new Refusal(400, "A roll is 1 to 6");
        player.position = Math.min(52, player.position + roll);
        player.hasTakenTurn = true;
        return new JSONObject().put("dice_roll", roll).put("position_week", player.position);
    }

    /** The player whose space action this is: on their turn, rolled, no action taken yet. */
    private Player spaceActionPlayer(Game game, User me) {
        Player player = activePlayer(game, me);
        if (!player.hasTakenTurn) throw new Refusal(400, "Roll the dice first");
        if (player.actionsTaken > 0) throw new Refusal(400, "You have already acted this week");
        return player;
    }

    /** One space action ends the player's turn; after the last player the week goes on. */
    private void endTurn(Game game, Player player) {
        player.actionsTaken = 1;
        int next = game.players.indexOf(player) + 1;
        if (next == game.players.size()) {
            next = 0;
            game.week++;
            for (Player p : game.players) {
                p.hasTakenTurn = false;
                p.actionsTaken = 0;
            }
        }
        game.turnPlayerId = game.players.get(next).id;
    }

    private static void change(Player player, String what, int delta) {
        if (what.equals("money")) {
            player.money += delta;
        } else {
            player.tracks.put(what, Math.max(0, player.tracks.get(what) + delta));
        }
    }

    private static void pay(Player player, int amount) {
        if (player.money < amount) throw new Refusal(400, "Not enough money");
        player.money -= amount;
    }

    private static boolean inCrisis(Player player) {
        return player.tracks.containsValue(0);
    }

    private JSONObject action(User me, Game game, JSONObject body) throws JSONException {
        String type = body.getString("action_type");
        if (type.equals("retire")) return retire(me, game);
        Player player = spaceActionPlayer(game, me);
        if (type.equals("neutral_action")) {
            String choice = body.getString("neutral_action");
            String[][] neutral = {{"self_care", "health"}, {"connect", "relationships"},
                    {"explore", "fulfillment"}, {"budgeting", "finances"}};
            String track = null;
            for (String[] pair : neutral) {
                if (pair[0].equals(choice)) track = pair[1];
            }
            if (track == null && !choice.equals("save")) throw new Refusal(400, "Unknown neutral action");
            if (track != null) change(player, track, 1);
        } else if (type.equals("expense_choice")) {
            if (body.getString("choice").equals("pay")) {
                pay(player, EXPENSE);
            } else {
                change(player, "finances", -1);
                change(player, "health", -1);
            }
        } else {
            throw new Refusal(400, "Unknown action " + type);
        }
        endTurn(game, player);
        return new JSONObject();
    }

    private JSONObject drawCard(User me, Game game, String cardType) throws JSONException {
        Object[][] deck = cardType.equals("life_event") ? LIFE_EVENTS
                : cardType.equals("opportunity_tier1") ? OPPORTUNITIES : null;
        if (deck == null) throw new Refusal(400, "Unknown card type " + cardType);
        Player player = spaceActionPlayer(game, me);
        int index = game.drawn.merge(cardType, 1, Integer::sum) - 1;
        Object[] card = deck[index % deck.length];
        change(player, (String) card[2], (Integer) card[3]);
        endTurn(game, player);
        return new JSONObject().put("card", new JSONObject().put("card_type", cardType)
                .put("card_name", card[0]).put("card_description", card[1]));
    }

    private JSONObject reflection(User me, Game game) throws JSONException {
        Player player = spaceActionPlayer(game, me);
        String lowest = TRACKS[0];
        for (String track : TRACKS) {
            if (player.tracks.get(track) < player.tracks.get(lowest)) lowest = track;
        }
        change(player, lowest, 1);
        endTurn(game, player);
        return new JSONObject().put("track", lowest);
    }

    private JSONObject crisis(User me, Game game, String choice) throws JSONException {
        Player player = spaceActionPlayer(game, me);
        if (!inCrisis(player)) throw new Refusal(400, "You are not in crisis");
        if (choice.equals("pay")) {
            pay(player, EXPENSE);
            for (String track : TRACKS) player.tracks.put(track, Math.max(1, player.tracks.get(track)));
        } else {
            change(player, "health", 1);
        }
        endTurn(game, player);
        return new JSONObject();
    }

    private JSONObject retire(User me, Game game) throws JSONException {
        Player player = activePlayer(game, me);
        boolean retired = player.money >= retireMoney;
        if (retired) game.status = "finished";
        return new JSONObject().put("retired", retired)
                .put("requirements", new JSONObject().put("money", retireMoney));
    }

    // ---------------------------------------------------------------- friends

    private static User other(Friendship friendship, User me) {
        return friendship.requester == me ? friendship.addressee : friendship.requester;
    }

    private JSONArray friends(User me) throws JSONException {
        JSONArray list = new JSONArray();
        for (Friendship f : friendships) {
            if (f.accepted && (f.requester == me || f.addressee == me)) list.put(userJson(other(f, me)));
        }
        return list;
    }

    private JSONObject pending(User me) throws JSONException {
        JSONArray incoming = new JSONArray();
        JSONArray outgoing = new JSONArray();
        for (Friendship f : friendships) {
            if (f.accepted) continue;
            JSONObject row = userJson(other(f, me)).put("friendship_id", f.id);
            if (f.addressee == me) incoming.put(row);
            if (f.requester == me) outgoing.put(row);
        }
        return new JSONObject().put("incoming", incoming).put("outgoing", outgoing);
    }

    private JSONObject requestFriend(User me, String username) throws JSONException {
        User them = findUser(username);
        if (them == null) throw new Refusal(404, "User not found");
        if (them == me) throw new Refusal(400, "You cannot add yourself");
        for (Friendship f : friendships) {
            if ((f.requester == me && f.addressee == them) || (f.requester == them && f.addressee == me)) {
                throw new Refusal(409, f.accepted ? "Already friends" : "A friend request already exists");
            }
        }
        Friendship friendship = new Friendship();
        friendship.id = nextFriendshipId++;
        friendship.requester = me;
        friendship.addressee = them;
        friendships.add(friendship);
        return new JSONObject().put("friendship_id", friendship.id);
    }

    private JSONObject answerRequest(User me, int friendshipId, boolean accept) throws JSONException {
        for (Friendship f : friendships) {
            if (f.id == friendshipId && !f.accepted && f.addressee == me) {
                if (accept) {
                    f.accepted = true;
                } else {
                    friendships.remove(f);
                }
                return new JSONObject().put("friendship_id", friendshipId);
            }
        }
        throw new Refusal(404, "Friend request not found");
    }
}
