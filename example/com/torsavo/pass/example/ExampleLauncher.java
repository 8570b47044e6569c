/*
 * Plays one run of the example game under Robolectric against a local SignInServer. A first launch
 * has no saved account, so the account page opens and the player signs in there, then signs out. A
 * second launch then signs in from the saved account. The page's navigation is handed straight to
 * its WebViewClient, as a real page load would do.
 */
package com.torsavo.pass.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.torsavo.pass.account.MYAccountActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import signinstub.SignInServer;

// Runs the example game on Robolectric against the stand-in server, playing the player's part
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    /**
     * Sleeps so worker threads such as HTTP requests can finish, then runs main-looper tasks for a
     * second of looper time so that their posted callbacks are delivered.
     */
    private static void idle() throws InterruptedException {
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void run() throws Exception {
        SignInServer server = new SignInServer();
        server.addUser("player", "secret");
        // AppUtils.httpRequest puts this property in front of its request path, so requests reach
        // the local server; the trailing slash separates the two.
        System.setProperty("MYPass_Server", server.address() + "/");

        System.out.println("The game starts: nobody is saved, so the login page opens");
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        // Robolectric records the page intent instead of launching it, so it is taken here and
        // built by hand below.
        Intent pageIntent = shadowOf(game.get()).getNextStartedActivity();
        game.pause();
        ActivityController<MYAccountActivity> page = Robolectric.buildActivity(MYAccountActivity.class, pageIntent).setup();
        // The WebView is the content's first child because MYAccountActivity passes it to
        // setContentView.
        WebView web = (WebView) ((ViewGroup) page.get().findViewById(android.R.id.content)).getChildAt(0);
        System.out.println("The player signs in on " + shadowOf(web).getLastLoadedUrl());
        String address = server.signInOnPage(shadowOf(web).getLastLoadedUrl(), "player", "secret");
        // Feeds the post-sign-in address to the page's client, so MYAccountActivity.handleUrl
        // processes it as it would a real navigation.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, address);
        page.pause().stop().destroy();
        game.resume();
        // Idling after the resume lets the sign-in result, which comes back from worker threads,
        // reach the game.
        idle();
        game.get().logout();

        System.out.println("The game starts again: the saved account signs in");
        Robolectric.buildActivity(GameActivity.class).setup();
        idle();
        server.stop();
    }
}
