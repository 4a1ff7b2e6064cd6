/*
 * Drives GameActivity through each way in (the create form, the join form, the game list and a
 * game_id extra) and through one turn on each kind of space. Setup moves the game forward directly
 * through the test's ApiClient, for example calling takeTurn with a chosen roll to land on a known
 * space, and only then opens the screen, which must load that state. Dialog items are picked by
 * index, and outcomes are read from the money and track labels. With ann as the sole player, every
 * space action also ends the week.
 */
package com.telvelio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class GameActivityTest extends StubServerTest {

    private int newGame() throws Exception {
        signUp("ann");
        return api.createGame("My Game", 4, "skilled", "standard").getData().getInt("game_id");
    }

    private int activeGame() throws Exception {
        int gameId = newGame();
        // Starting the game gives the turn to the first player, ann, so the helpers below can roll
        // for her.
        api.startGame(gameId);
        return gameId;
    }

    private JSONObject game(int gameId) throws Exception {
        return api.getGameStatus(gameId).getData().getJSONObject("game");
    }

    /** GameActivity started with the extra game_id, once its board has loaded. */
    private GameActivity board(int gameId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class).putExtra("game_id", gameId);
        GameActivity game = Robolectric.buildActivity(GameActivity.class, intent).setup().get();
        // Every game in this class is named "My Game", so the title appearing shows that the first
        // load is done.
        await(() -> text(game, R.id.tvGameName).equals("My Game"));
        return game;
    }

    /** The board once the player has rolled this number, so that it stands on a chosen space. */
    private GameActivity boardAfterRoll(int gameId, int roll) throws Exception {
        // Positions start at 0 and each roll adds to them: on a new game a roll of 3 lands on week
        // 3, and later rolls add to where the player stands.
        api.takeTurn(gameId, roll);
        return board(gameId);
    }

    private static GameActivity open(Intent intent) {
        return Robolectric.buildActivity(GameActivity.class, intent).setup().get();
    }

    /** Clicks btnAction, then the item or the positive button of the dialog it opens. */
    private static void act(GameActivity game, int item) {
        click(game, R.id.btnAction);
        // An item below 0 means the dialog is clicked through its positive button instead of a
        // list item, as for the card and reflection dialogs here.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (item < 0) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        } else {
            shadowOf(dialog).clickOnItem(item);
        }
    }

    private static String space(GameActivity game, int week) {
        // The board has 13 spaces per row, so week w is in row (w-1)/13, column (w-1)%13: week 3
        // is row 0, column 2, and week 52 is row 3, column 12.
        LinearLayout row = (LinearLayout) ((LinearLayout) game.findViewById(R.id.boardContainer)).getChildAt((week - 1) / 13);
        return ((TextView) row.getChildAt((week - 1) % 13)).getText().toString();
    }

    @Test
    public void createShowsTheNewGameWaitingWithStartForTheHost() throws Exception {
        signUp("ann");
        GameActivity game = open(fromMenu(R.id.btnCreateGame));
        assertTrue(shown(game, R.id.llCreateForm));
        click(game, R.id.btnCreate);

        // A waiting game is expected to show Start to its host and no roll button.
        await(() -> shown(game, R.id.btnStartGame));
        assertEquals("My Game", text(game, R.id.tvGameName));
        assertEquals("Week 1 / 52", text(game, R.id.tvCurrentWeek));
        assertFalse(shown(game, R.id.llCreateForm));
        assertFalse(shown(game, R.id.btnRollDice));
    }

    @Test
    public void joinByCodeShowsThatGame() throws Exception {
        int gameId = newGame();
        String code = game(gameId).getString("game_code");
        signUp("bob");
        GameActivity game = open(fromMenu(R.id.btnJoinGame));
        // The server matches codes exactly and builds them from capitals only, so this lower-case
        // code with spaces joins only if the screen trims it and upper-cases it.
        type(game, R.id.etGameCode, " " + code.toLowerCase() + " ");
        click(game, R.id.btnJoin);

        await(() -> text(game, R.id.tvGameName).equals("My Game"));
        assertFalse(shown(game, R.id.llJoinForm));
        assertFalse(shown(game, R.id.btnStartGame));
        assertEquals(2, api.getGameStatus(gameId).getData().getJSONArray("players").length());
    }

    @Test
    public void joinWithAShortOrUnknownCodeShowsAMessage() throws Exception {
        signUp("bob");
        GameActivity game = open(fromMenu(R.id.btnJoinGame));
        type(game, R.id.etGameCode, "ABC");
        click(game, R.id.btnJoin);
        // Three characters are refused on the screen, so the toast is read without waiting.
        assertEquals("Game code must be 6 characters", ShadowToast.getTextOfLatestToast());

        // This passes the length check, but server codes are letters only, so ZZZ999 never matches
        // and the server answers "Game not found".
        type(game, R.id.etGameCode, "ZZZ999");
        click(game, R.id.btnJoin);
        await(() -> "Failed to join game: Game not found".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(shown(game, R.id.llJoinForm));
    }

    @Test
    public void myGamesListsACardPerGameAndATapOpensItsBoard() throws Exception {
        int gameId = activeGame();
        String code = game(gameId).getString("game_code");
        GameActivity game = open(fromMenu(R.id.btnMyGames));
        LinearLayout list = game.findViewById(R.id.llMyGamesList);
        await(() -> list.getChildCount() == 1);

        LinearLayout card = (LinearLayout) list.getChildAt(0);
        String[] lines = new String[card.getChildCount()];
        for (int i = 0; i < lines.length; i++) lines[i] = ((TextView) card.getChildAt(i)).getText().toString();
        // Players is the player count over max_players, 1 of 4 here.
        assertArrayEquals(new String[]{"My Game", "Code: " + code, "🟢 Active", "Week: 1/52", "Players: 1/4"}, lines);

        card.performClick();
        await(() -> text(game, R.id.tvGameName).equals("My Game"));
        assertFalse(shown(game, R.id.llMyGamesList));
        assertTrue(shown(game, R.id.boardScrollView) && shown(game, R.id.btnRollDice));
    }

    @Test
    public void myGamesWithNoneSaysSoAndBackCloses() throws Exception {
        signUp("ann");
        GameActivity game = open(fromMenu(R.id.btnMyGames));
        LinearLayout list = game.findViewById(R.id.llMyGamesList);
        // With no games, the list holds a message line and a second view whose click closes the
        // screen.
        await(() -> list.getChildCount() == 2);
        assertEquals("No games found. Create or join a game!", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(1).performClick();
        assertTrue(game.isFinishing());
    }

    @Test
    public void boardShowsPlayersOnTheSpacesAndRefreshesEveryFiveSeconds() throws Exception {
        int gameId = activeGame();
        GameActivity game = boardAfterRoll(gameId, 3);
        assertEquals(4, ((LinearLayout) game.findViewById(R.id.boardContainer)).getChildCount());
        // ann, as player order 1, is expected to appear as P1 under the number of her space; an
        // empty space shows only its number.
        assertEquals("3\nP1", space(game, 3));
        assertEquals("52", space(game, 52));
        assertEquals("Health: 3", text(game, R.id.tvHealth));

        // Changed through the test's client, so only the screen's own refresh can show it; since
        // ann is the only player, the action also moves the week to 2.
        api.performAction(gameId, "neutral_action", new JSONObject().put("neutral_action", "self_care"));
        // Advancing the main looper's clock by five seconds is expected to fire the periodic
        // reload.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        await(() -> text(game, R.id.tvHealth).equals("Health: 4"));
        assertEquals("Week 2 / 52", text(game, R.id.tvCurrentWeek));
    }

    @Test
    public void hostStartsTheGameOnTheFirstPlayersTurn() throws Exception {
        int gameId = newGame();
        GameActivity game = board(gameId);
        assertTrue(shown(game, R.id.btnStartGame));
        click(game, R.id.btnStartGame);

        await(() -> !shown(game, R.id.btnStartGame) && shown(game, R.id.btnRollDice));
        JSONObject status = game(gameId);
        assertEquals("active", status.getString("status"));
        assertEquals(myPlayer(gameId).getInt("game_player_id"), status.getInt("current_turn_player_id"));
    }

    @Test
    public void rollMovesThePlayerAndOffersTheSpaceAction() throws Exception {
        int gameId = activeGame();
        GameActivity game = board(gameId);
        assertFalse(shown(game, R.id.btnAction));
        // The screen rolls its own number, so starting from 0 only the range 1 to 6 can be
        // checked.
        click(game, R.id.btnRollDice);

        await(() -> shown(game, R.id.btnAction));
        assertTrue(shown(game, R.id.btnRetire));
        assertFalse(shown(game, R.id.btnRollDice));
        int position = myPlayer(gameId).getInt("position_week");
        assertTrue(position >= 1 && position <= 6);
    }

    @Test
    public void neutralSpaceActionRaisesItsTrack() throws Exception {
        int gameId = activeGame();
        GameActivity game = boardAfterRoll(gameId, 1);
        assertEquals("Neutral Actions", text(game, R.id.btnAction));
        // The third item is expected to raise Relationships from 3 to 4, leaving Health at 3.
        act(game, 2);
        await(() -> text(game, R.id.tvRelationships).equals("Relationships: 4"));
        assertEquals("Health: 3", text(game, R.id.tvHealth));
    }

    @Test
    public void expenseSpacePaysTwoMoneyOrTakesHits() throws Exception {
        int gameId = activeGame();
        GameActivity game = boardAfterRoll(gameId, 2);
        assertEquals("Pay Expense", text(game, R.id.btnAction));
        // The first item pays the expense of 2, so money goes from 10 to 8.
        act(game, 0);
        await(() -> text(game, R.id.tvMoney).equals("Money: 8"));

        // Paying ended the week, so ann may roll again: 2 + 4 puts her on week 6, expected to be
        // another expense space.
        GameActivity next = boardAfterRoll(gameId, 4);
        // Declining to pay lowers Finances and Health from 3 to 2 each, and money stays at 8.
        act(next, 1);
        await(() -> text(next, R.id.tvHealth).equals("Health: 2"));
        assertEquals("Finances: 2", text(next, R.id.tvFinances));
        assertEquals("Money: 8", text(next, R.id.tvMoney));
    }

    @Test
    public void cardSpacesDrawACardAndApplyIt() throws Exception {
        int gameId = activeGame();
        GameActivity game = boardAfterRoll(gameId, 3);
        assertEquals("Draw Life Event", text(game, R.id.btnAction));
        // The server deals each deck in order within a game, so the first life event is Medical
        // Bill: 10 − 2 = 8.
        act(game, -1);
        await(() -> text(game, R.id.tvMoney).equals("Money: 8"));
        assertEquals("Medical Bill", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // 3 + 1 puts ann on week 4; the first opportunity is Side Gig: 8 + 3 = 11.
        GameActivity next = boardAfterRoll(gameId, 1);
        assertEquals("Draw Opportunity", text(next, R.id.btnAction));
        act(next, -1);
        await(() -> text(next, R.id.tvMoney).equals("Money: 11"));
        assertEquals("Side Gig", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void reflectionSpaceRaisesTheLowestTrack() throws Exception {
        int gameId = activeGame();
        JSONObject save = new JSONObject().put("neutral_action", "save");
        // Each "save" changes nothing but ends the week, so two rolls of 6 bring ann to week 12
        // with every track still at 3.
        for (int roll : new int[]{6, 6}) {
            api.takeTurn(gameId, roll);
            api.performAction(gameId, "neutral_action", save);
        }
        GameActivity game = boardAfterRoll(gameId, 1);
        assertEquals("Reflection Week", text(game, R.id.btnAction));
        act(game, -1);
        await(() -> "Reflection week completed!".equals(ShadowToast.getTextOfLatestToast()));
        // With all four tracks tied at 3, the server keeps the first in its list, finances, and
        // raises it to 4.
        await(() -> text(game, R.id.tvFinances).equals("Finances: 4"));
    }

    @Test
    public void playerInCrisisPaysToRecover() throws Exception {
        // Every track starts at 0, so ann is in crisis from the first turn.
        server.startingTrack = 0;
        int gameId = activeGame();
        GameActivity game = boardAfterRoll(gameId, 1);
        click(game, R.id.btnAction);
        assertEquals("Pay 2 Money to Recover", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        // Paying takes 2 money, 10 to 8, and raises each track that is at 0 to 1.
        await(() -> text(game, R.id.tvHealth).equals("Health: 1"));
        assertEquals("Money: 8", text(game, R.id.tvMoney));
    }

    @Test
    public void retireNeedsTheMoneyThenEndsTheGame() throws Exception {
        int gameId = activeGame();
        GameActivity game = boardAfterRoll(gameId, 1);
        // Retiring needs only ann's turn, not an unused action, and compares money with
        // retireMoney: 10 is short of 20.
        click(game, R.id.btnRetire);
        await(() -> "Not ready. Need: 20 money".equals(ShadowToast.getTextOfLatestToast()));

        // With the threshold at 10, the same 10 money is enough, and the server marks the game
        // finished.
        server.retireMoney = 10;
        click(game, R.id.btnRetire);
        await(() -> "Congratulations! You retired!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("finished", game(gameId).getString("status"));
    }
}
