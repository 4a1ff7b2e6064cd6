/*
 * Exercises the friends screen: loading friends and pending requests into tabs, sending a request,
 * and accepting or rejecting incoming ones. Users and requests are set up through the test's own
 * ApiClient before the screen opens, so the screen only has to load them. The helpers read each
 * list as built views: children are either a single TextView saying the list is empty, or row
 * layouts.
 */
package com.telvelio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class FriendsActivityTest extends StubServerTest {

    private FriendsActivity openFriends() {
        // Uses the intent that MainActivity starts from btnFriends, so the screen gets the extras
        // the app passes.
        return Robolectric.buildActivity(FriendsActivity.class, fromMenu(R.id.btnFriends)).setup().get();
    }

    /** The name shown on a row of a list, the text of the list's "none" line, or null while it reloads. */
    private static String rowName(FriendsActivity activity, int list, int row) {
        View item = ((LinearLayout) activity.findViewById(list)).getChildAt(row);
        // getChildAt gives null past the last child, so a list that has been emptied reads as null
        // until it is rebuilt.
        if (item == null) return null;
        if (item instanceof TextView) return ((TextView) item).getText().toString();
        // In a row, the first child is a LinearLayout whose first child is the name TextView; any
        // change to that nesting makes these casts fail.
        return ((TextView) ((LinearLayout) ((LinearLayout) item).getChildAt(0)).getChildAt(0)).getText().toString();
    }

    /** bob and cat each send ann a request; ann is then logged in. */
    private void requestsFromBobAndCatToAnn() {
        signUp("ann");
        signUp("bob");
        // signUp logs each new user in, so this request is sent as bob and the later one as cat;
        // the server numbers them friendship 1 and 2.
        api.sendFriendRequest("ann");
        signUp("cat");
        api.sendFriendRequest("ann");
        api.login("ann", "secret");
    }

    private static int rows(FriendsActivity activity, int list) {
        return ((LinearLayout) activity.findViewById(list)).getChildCount();
    }

    @Test
    public void friendsScreenLoadsFriendsAndRequestsInTabs() throws Exception {
        requestsFromBobAndCatToAnn();
        // Accepts friendship 1, bob's, so only cat's request stays incoming.
        api.acceptFriendRequest(1);

        FriendsActivity friends = openFriends();
        await(() -> rows(friends, R.id.llFriendsList) == 1 && rows(friends, R.id.llIncomingRequests) == 1);
        // The display name shown is the one signUp sets: "Name " plus the username.
        assertEquals("Name bob", rowName(friends, R.id.llFriendsList, 0));
        assertTrue(shown(friends, R.id.llFriends));

        click(friends, R.id.btnRequestsTab);
        assertTrue(shown(friends, R.id.llRequests));
        assertFalse(shown(friends, R.id.llFriends));
        assertEquals("Name cat", rowName(friends, R.id.llIncomingRequests, 0));
        assertEquals("No outgoing requests", rowName(friends, R.id.llOutgoingRequests, 0));

        click(friends, R.id.btnBack);
        assertTrue(friends.isFinishing());
    }

    @Test
    public void sendRequestListsItAsOutgoing() throws Exception {
        signUp("bob");
        signUp("ann");
        FriendsActivity friends = openFriends();
        click(friends, R.id.btnAddTab);
        assertTrue(shown(friends, R.id.llAddFriend));

        type(friends, R.id.etFriendUsername, "bob");
        click(friends, R.id.btnSendRequest);
        await(() -> "Friend request sent!".equals(ShadowToast.getTextOfLatestToast()));
        await(() -> "Name bob".equals(rowName(friends, R.id.llOutgoingRequests, 0)));
        assertEquals("", text(friends, R.id.etFriendUsername));
    }

    @Test
    public void sendRequestWithNoNameOrAnUnknownUserShowsAMessage() throws Exception {
        signUp("ann");
        FriendsActivity friends = openFriends();
        // A blank name is refused on the screen itself, so the toast is checked without waiting.
        type(friends, R.id.etFriendUsername, " ");
        click(friends, R.id.btnSendRequest);
        assertEquals("Please enter a username", ShadowToast.getTextOfLatestToast());

        type(friends, R.id.etFriendUsername, "nobody");
        click(friends, R.id.btnSendRequest);
        await(() -> "Failed: User not found".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("nobody", text(friends, R.id.etFriendUsername));
    }

    @Test
    public void acceptAndRejectIncomingRequestsReloadTheLists() throws Exception {
        requestsFromBobAndCatToAnn();

        FriendsActivity friends = openFriends();
        // The server lists requests in the order they were made, so bob's is row 0 and cat's is
        // row 1.
        await(() -> rows(friends, R.id.llIncomingRequests) == 2);
        LinearLayout bob = (LinearLayout) ((LinearLayout) friends.findViewById(R.id.llIncomingRequests)).getChildAt(0);
        ((LinearLayout) bob.getChildAt(1)).getChildAt(0).performClick();
        await(() -> "Name bob".equals(rowName(friends, R.id.llFriendsList, 0))
                && rows(friends, R.id.llIncomingRequests) == 1);

        // Looked up again because the reload rebuilt the rows, so the earlier references are no
        // longer in the list.
        LinearLayout cat = (LinearLayout) ((LinearLayout) friends.findViewById(R.id.llIncomingRequests)).getChildAt(0);
        assertEquals("Name cat", rowName(friends, R.id.llIncomingRequests, 0));
        ((LinearLayout) cat.getChildAt(1)).getChildAt(1).performClick();
        await(() -> "No incoming requests".equals(rowName(friends, R.id.llIncomingRequests, 0)));
        assertEquals(1, rows(friends, R.id.llFriendsList));
    }
}
