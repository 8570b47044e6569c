/*
 * Tests the login flows through SdkTestBase: a full page login, login without network, a back
 * press on the page, an empty app id, login again with the saved account against a valid token, an
 * expired token and a stopped server, and logout before and after sign-in. Each test checks the
 * ordered callback strings in results and, where a login succeeds, the returned account.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

// Sign in on the page, sign in again, log out
public class SignInTest extends SdkTestBase {

    @Test
    public void loginOnThePageSucceedsWithTheAccount() throws Exception {
        signIn();
        assertEquals(List.of("MY_LOGIN_RESULT_SUCCESS Login Success"), results);
        // "101" is the open id SignInServer.addUser gives its first user: "10" + (0 + 1).
        assertEquals("101", signedIn.userID);
        assertEquals("player", signedIn.username);
    }

    @Test
    public void loginWithoutNetworkOffersRetry() {
        ConnectivityManager connectivity = (ConnectivityManager) game.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A null active network makes the device look offline; the network saved above is restored
        // before retry is pressed.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        manager.login(loginCallback);
        // While offline no page is started; a dialog is shown instead, and pressing its positive
        // button after the network is back starts the page.
        assertNull(shadowOf(game.get()).getNextStartedActivity());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertNotNull(shadowOf(game.get()).getNextStartedActivity());
    }

    @Test
    public void loginFailsWithoutAppIdOrWhenThePageIsLeft() {
        manager.login(loginCallback);
        ActivityController<MYAccountActivity> page = openPage();
        // Leaving the page with back gives the first expected failure, "Login Canceled".
        page.get().onBackPressed();
        assertTrue(page.get().isFinishing());
        // An empty app id is reported with the "APPID is NULL" message, the same as a missing one.
        manager.init(game.get(), "");
        manager.login(loginCallback);
        assertEquals(Arrays.asList("MY_LOGIN_RESULT_FAIL Login Canceled",
                "MY_LOGIN_RESULT_FAIL APPID is NULL, Need Init First"), results);
    }

    @Test
    public void savedAccountSignsInAgain() throws Exception {
        signIn();
        // Acts as the game's next run: the new manager must still find the account saved by
        // signIn. Results are cleared so only the quick login's callback is counted, and await is
        // needed because its reply arrives from another thread.
        restartSdk();
        results.clear();
        manager.loginWithAccounts(loginCallback);
        await(() -> !results.isEmpty());
        assertEquals(List.of("MY_LOGIN_RESULT_SUCCESS Login Success"), results);
        assertEquals("101", signedIn.userID);
    }

    @Test
    public void signInAgainFailsWithoutAValidSavedAccount() throws Exception {
        manager.loginWithAccounts(loginCallback);
        // With no saved account the failure is reported at once, so results.get(0) is read without
        // waiting.
        assertEquals("MY_LOGIN_RESULT_FAIL Account Info is NULL, Need Login First", results.get(0));
        signIn();
        // A second sign-in on the server with data "{}" (the substring from the first '{') stores
        // a new random token for the player. The token the SDK saved no longer matches, so the
        // quick sign-in gets code=2; the returned address is not visited.
        server.signInOnPage("{}", "player", "secret");
        manager.loginWithAccounts(loginCallback);
        await(() -> results.size() == 3);
        // The server's body is appended after "Msg=". Its encoded message "Token+expired%2C..."
        // still starts with "Token".
        assertTrue(results.get(2).startsWith("MY_LOGIN_RESULT_FAIL Login Imp Failed Msg=code=2&msg=Token"));
        // With the server stopped the connection is refused, and the SDK reports the exception
        // class in its failure message.
        server.stop();
        manager.loginWithAccounts(loginCallback);
        await(() -> results.size() == 4);
        assertTrue(results.get(3).startsWith("MY_LOGIN_RESULT_FAIL Login Imp Error : java.net.ConnectException"));
    }

    @Test
    public void logoutNeedsASignIn() throws Exception {
        manager.logout();
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        signIn();
        manager.logout();
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("MY_LOGOUT_RESULT_FAIL Account Info is NULL, Need Login First",
                "MY_LOGIN_RESULT_SUCCESS Login Success", "MY_LOGOUT_RESULT_SUCCESS Logout Success"), results);
        // After logout, getUserId falls back to the app id, as it does before any sign-in.
        assertEquals("app1", manager.getUserId());
    }
}
