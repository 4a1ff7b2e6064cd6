package com.telvelio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.telvelio.stubs.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Base of the tests: each starts the game server stand-in on a free port and points ApiClient at
 * it with the telvelio.api.url setting. Setup goes through the app's own ApiClient.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StubServerTest {

    protected GameServer server;
    protected ApiClient api;

    @Before
    public void startServer() throws Exception {
        server = new GameServer(0);
        server.start();
        System.setProperty("telvelio.api.url", server.url());
        api = new ApiClient(RuntimeEnvironment.getApplication());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("telvelio.api.url");
    }

    /** Idles the main looper, where the activities' threads post their results, until it holds. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(10);
        }
    }

    /** Registers a user, whose session ApiClient then stores. */
    protected void signUp(String username) {
        api.register(username, username + "@mail.test", "Name " + username, "secret");
    }

    /** The intent that a menu button of MainActivity starts, as the app hands it on. */
    protected static Intent fromMenu(int button) {
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(menu, button);
        return shadowOf(menu).getNextStartedActivity();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected JSONObject myPlayer(int gameId) throws Exception {
        return api.getGameStatus(gameId).getData().getJSONArray("players").getJSONObject(0);
    }
}
