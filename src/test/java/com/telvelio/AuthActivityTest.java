/*
 * Drives AuthActivity under Robolectric against the server that the base class starts: a register
 * flow, a login flow, and login's two refusals. Results arrive from the activity's worker threads,
 * so the tests use await wherever they read one.
 */
package com.telvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class AuthActivityTest extends StubServerTest {

    private AuthActivity openAuth() {
        // setup() takes the activity through create, start and resume, so onCreate has wired every
        // listener before the test types or clicks.
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    private void awaitMainMenu(AuthActivity auth) throws InterruptedException {
        // peekNextStartedActivity leaves the recorded intent in place for getNextStartedActivity
        // below, which removes it as it reads it.
        await(() -> shadowOf(auth).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(),
                shadowOf(auth).getNextStartedActivity().getComponent().getClassName());
        assertTrue(auth.isFinishing());
        // Reads the session through the test's own ApiClient, so this expects the session stored
        // by the activity's client to be visible to another instance.
        assertNotNull(api.getSessionId());
    }

    @Test
    public void registerStoresTheSessionAndOpensTheMenu() throws Exception {
        AuthActivity auth = openAuth();
        assertFalse(shown(auth, R.id.etEmail));
        click(auth, R.id.tvSwitchMode);
        assertTrue(shown(auth, R.id.etEmail) && shown(auth, R.id.etDisplayName) && shown(auth, R.id.btnRegister));
        assertFalse(shown(auth, R.id.btnLogin));
        assertEquals("Have an account? Log in", text(auth, R.id.tvSwitchMode));

        type(auth, R.id.etUsername, "ann");
        type(auth, R.id.etEmail, "ann@mail.test");
        type(auth, R.id.etDisplayName, "Ann");
        type(auth, R.id.etPassword, "secret");
        click(auth, R.id.btnRegister);

        awaitMainMenu(auth);
        // The server numbers users from users.size() + 1, so the first registration on a fresh
        // server gets id 1.
        assertEquals(1, api.getUserId());
    }

    @Test
    public void loginOpensTheMenu() throws Exception {
        signUp("ann");
        // signUp leaves ann logged in; logging out here means any later session can only come from
        // the login click.
        api.logout();
        AuthActivity auth = openAuth();
        type(auth, R.id.etUsername, "ann");
        type(auth, R.id.etPassword, "secret");
        click(auth, R.id.btnLogin);

        awaitMainMenu(auth);
    }

    @Test
    public void loginWithAnEmptyFieldOrAWrongPasswordStaysWithAMessage() throws Exception {
        signUp("ann");
        api.logout();
        AuthActivity auth = openAuth();
        type(auth, R.id.etUsername, "ann");
        type(auth, R.id.etPassword, "  ");
        // The two-space password fails the trimmed blank check, so the toast is shown at once and
        // read with no await.
        click(auth, R.id.btnLogin);
        assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast());

        type(auth, R.id.etPassword, "wrong");
        click(auth, R.id.btnLogin);
        // A wrong password reaches the server, which answers 401; the message comes back on a
        // worker thread, hence the await.
        await(() -> "Login failed: Invalid username or password".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(api.getSessionId());
        assertNull(shadowOf(auth).getNextStartedActivity());
        assertEquals("ann", text(auth, R.id.etUsername));
    }
}
