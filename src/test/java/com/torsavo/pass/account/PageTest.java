/*
 * Checks the account page paths that begin at the float button and the notice page shown after
 * sign-in. It also checks the addresses the page sends back: badge and account updates, sign-out,
 * the download-button label, and opening addresses outside the app.
 */
package com.torsavo.pass.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.torsavo.pass.common.AppUtils;
import com.torsavo.pass.common.FloatView;

import java.net.URLDecoder;
import java.net.URLEncoder;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

// Float button and account center, notice page, the page's requests
public class PageTest extends SdkTestBase {

    /**
     * Finds the FloatView among the game content's children; null while none has been added.
     */
    private FloatView floatView() {
        ViewGroup content = game.get().findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof FloatView) {
                return (FloatView) content.getChildAt(i);
            }
        }
        return null;
    }

    private ActivityController<MYAccountActivity> signInWithFloat() throws Exception {
        server.showFloat = true;
        server.badge = 2;
        signIn();
        // The float button is added asynchronously, so the test waits for it before clicking.
        await(() -> floatView() != null);
        floatView().performClick();
        // Lets the click message reach its handler before the page is opened.
        idleFor(0);
        return openPage();
    }

    @Test
    public void floatButtonOpensTheAccountCenter() throws Exception {
        manager.openAccountCenter();
        // Before sign-in the account center only shows a toast.
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());
        ActivityController<MYAccountActivity> page = signInWithFloat();
        assertEquals(View.VISIBLE, floatView().getVisibility());
        // Child 1 is the badge, shown because the server reported 2.
        assertEquals(View.VISIBLE, floatView().getChildAt(1).getVisibility());
        String url = loadedUrl(page);
        assertTrue(url.startsWith(server.address() + "/center?data={"));
        // The page address carries JSON in its data parameter, including the account's openid.
        assertTrue(url.contains("\"openid\":\"101\""));
        manager.setFloatVisible(false);
        assertEquals(View.GONE, floatView().getVisibility());
    }

    @Test
    public void noticePageOpensAfterSignIn() throws Exception {
        server.showNotice = true;
        server.showFloat = true;
        signIn();
        ActivityController<MYAccountActivity> page = openPage();
        assertTrue(loadedUrl(page).startsWith(server.address() + "/notice?data={"));
        assertTrue(loadedUrl(page).contains("\"token\""));
        // No float button exists while the notice page is open.
        assertEquals(null, floatView());
    }

    @Test
    public void pageUpdatesTheAccountAndTheBadge() throws Exception {
        ActivityController<MYAccountActivity> page = signInWithFloat();
        visit(page, AccountManager.BADGE_SCHEME + "badge=0");
        // A zero badge count hides the badge.
        assertEquals(View.GONE, floatView().getChildAt(1).getVisibility());
        String address = server.signInOnPage("{}", "player", "secret");
        String token = AppUtils.parseParams(URLDecoder.decode(address, "UTF-8")).get("token");
        // Replaces the stored account with a freshly issued token, and the later saved-account
        // sign-in succeeds with it.
        visit(page, AccountManager.UPDATE_ACCOUNT_SCHEME + "openid=101&username=player&token=" + token);
        manager.loginWithAccounts(loginCallback);
        await(() -> results.size() == 2);
        assertEquals("MY_LOGIN_RESULT_SUCCESS Login Success", results.get(1));
        visit(page, AccountManager.LOGOUT_SCHEME);
        assertEquals("MY_LOGOUT_RESULT_SUCCESS Logout Success", results.get(2));
        // The sign-out address reports success and closes the page.
        assertTrue(page.get().isFinishing());
    }

    @Test
    public void pageGetsTheDownloadButtonText() throws Exception {
        ActivityController<MYAccountActivity> page = signInWithFloat();
        String info = AccountManager.APP_INFO_SCHEME + URLEncoder.encode("package=com.game&version=3", "UTF-8");
        visit(page, info);
        // Not installed gives Download, installed at version 3 gives Play, and an older version 2
        // gives Update now.
        assertEquals("change_btn_text('Download')", shadowOf(webView(page.get())).getLastEvaluatedJavascript());
        PackageInfo game = new PackageInfo();
        game.packageName = "com.game";
        game.versionCode = 3;
        shadowOf(page.get().getPackageManager()).installPackage(game);
        visit(page, info);
        assertEquals("change_btn_text('Play')", shadowOf(webView(page.get())).getLastEvaluatedJavascript());
        game.versionCode = 2;
        shadowOf(page.get().getPackageManager()).installPackage(game);
        visit(page, info);
        assertEquals("change_btn_text('Update now')", shadowOf(webView(page.get())).getLastEvaluatedJavascript());
    }

    @Test
    public void pageOpensOutsideAndPaymentAddresses() throws Exception {
        server.prefixes = "testpay://";
        ActivityController<MYAccountActivity> page = signInWithFloat();
        // The open-url payload is sent encoded and decoded before the outside view intent is made.
        visit(page, AccountManager.OPEN_URL_SCHEME + URLEncoder.encode("https://help.test/faq?a=1", "UTF-8"));
        Intent outside = shadowOf(page.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://help.test/faq?a=1", outside.getDataString());
        visit(page, "testpay://pay?order=7");
        assertEquals("testpay://pay?order=7", shadowOf(page.get()).getNextStartedActivity().getDataString());
        // An address matching neither a scheme nor a prefix is left for the WebView to load.
        assertEquals(false, webView(page.get()).getWebViewClient().shouldOverrideUrlLoading(webView(page.get()), "https://other.test/"));
    }
}
