/*
 * Checks where MainActivity sends the user: to AuthActivity without a session, to the menu with
 * one, and back to AuthActivity after logout.
 */
package com.telvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends StubServerTest {

    @Test
    public void launchWithoutSessionOpensLoginAndWithOneShowsTheMenu() {
        // No user has signed up in this test, so the launch is expected to hand off to
        // AuthActivity and finish.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        // The server never issued this id; the menu is expected to show on a stored id alone.
        api.setSessionId("stored");
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(shown(menu, R.id.btnMyGames));
        assertTrue(shown(menu, R.id.btnLogout));
    }

    @Test
    public void logoutClearsTheSessionAndOpensLogin() {
        signUp("ann");
        MainActivity menu = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(menu, R.id.btnLogout);

        // ann's session came from a real registration, and after the logout click the test's
        // client is expected to hold no session.
        assertNull(api.getSessionId());
        Intent next = shadowOf(menu).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(menu.isFinishing());
    }
}
