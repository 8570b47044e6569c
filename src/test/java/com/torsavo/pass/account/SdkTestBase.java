/*
 * Each test gets a new sign-in server with one user, "player". The SDK is pointed at it through
 * the MYPass_Server system property and started in a Robolectric game activity, and setup waits
 * until the server has recorded the device report. Tests drive the shared manager and collect
 * every login and logout callback, in order, as "type message" strings in results. The page
 * helpers take the activity the SDK started, call its WebView client by hand and close it again,
 * and signIn chains them into one full login. After each test the server stops and the property is
 * cleared.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import signinstub.SignInServer;

// Starts the stand-in server and the SDK in a game activity, and plays the player's part
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {

    protected SignInServer server;
    protected ActivityController<Activity> game;
    protected AccountManager manager;
    /**
     * Both the login callback and the logout callback set in restartSdk append here, so tests can
     * compare the whole ordered list.
     */
    protected final List<String> results = new ArrayList<>();
    protected MYAccountInfo signedIn;
    /**
     * A success appends, for example, "MY_LOGIN_RESULT_SUCCESS Login Success". Every call
     * overwrites signedIn with the info it gets, failures included.
     */
    protected final MYAccountInfo.MYLoginCallback loginCallback = (type, msg, info) -> {
        results.add(type + " " + msg);
        signedIn = info;
    };

    @Before
    public void startSdk() throws Exception {
        server = new SignInServer();
        server.addUser("player", "secret");
        // Set before the SDK is started below, so that start uses this server's address with its
        // random port.
        System.setProperty("MYPass_Server", server.address() + "/");
        game = Robolectric.buildActivity(Activity.class).setup();
        restartSdk();
        // init reports the device on another thread, so this waits until the server holds at least
        // one device entry; StartTest reads that entry as devices.get(0).
        await(() -> !server.devices.isEmpty());
    }

    // A new start of the SDK, as the game's next run
    protected void restartSdk() throws Exception {
        // The static field named instance is cleared by reflection, so the getInstance call below
        // does not hand back the manager from an earlier start.
        Field instance = AccountManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        manager = AccountManager.getInstance();
        manager.init(game.get(), "app1");
        // Logout callbacks go into the same results list as login callbacks, so their order
        // against logins can be checked.
        manager.setLogoutCallback((type, msg) -> results.add(type + " " + msg));
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("MYPass_Server");
    }

    /**
     * Polls the condition for up to 10 s of wall-clock time. Each pass sleeps 10 ms so background
     * HTTP threads can run, then advances the main looper 100 ms so that callbacks they posted are
     * delivered. Once the deadline has passed and the condition is still false, the assertion
     * fails with "timed out".
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Advances the main looper's clock by the given seconds without sleeping, running tasks that
     * fall due in that span.
     */
    protected static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // Builds the page that the SDK started over the game
    protected ActivityController<MYAccountActivity> openPage() {
        // Takes the intent of the next activity started from the game and removes it from the
        // shadow's queue, so each page can be opened only once. The game is paused before the page
        // is built, as when a new activity covers it.
        Intent intent = shadowOf(game.get()).getNextStartedActivity();
        game.pause();
        return Robolectric.buildActivity(MYAccountActivity.class, intent).setup();
    }

    /**
     * Reverses openPage: the page goes through pause, stop and destroy, then the game resumes.
     */
    protected void closePage(ActivityController<MYAccountActivity> page) {
        page.pause().stop().destroy();
        game.resume();
    }

    protected static WebView webView(Activity page) {
        // The WebView is expected to be the first child of the content view; any other first child
        // gives a ClassCastException here.
        return (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static String loadedUrl(ActivityController<MYAccountActivity> page) {
        return shadowOf(webView(page.get())).getLastLoadedUrl();
    }

    protected static void visit(ActivityController<MYAccountActivity> page, String url) {
        WebView web = webView(page.get());
        // Calls the client's shouldOverrideUrlLoading directly, as if the page were navigating to
        // url, so the SDK's handling of that address runs without loading it; the returned flag is
        // ignored.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
    }

    // Signs in on the login page as the player, and waits for the login's end
    protected void signIn() throws Exception {
        manager.login(loginCallback);
        ActivityController<MYAccountActivity> page = openPage();
        // The server receives the player's name and password together with the JSON part of the
        // loaded page URL, and returns the address from its 302 reply; visiting that address must
        // make the page finish.
        visit(page, server.signInOnPage(loadedUrl(page), "player", "secret"));
        assertTrue(page.get().isFinishing());
        closePage(page);
        // One second on the looper lets the SDK's posted work after the login run before the test
        // checks results.
        idleFor(1);
    }
}
