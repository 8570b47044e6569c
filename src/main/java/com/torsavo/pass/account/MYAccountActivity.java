/*
 * Shows the account pages in a JavaScript-enabled WebView and turns each navigation into an
 * action. An address that starts with one of AccountManager's schemes goes, minus the scheme, to
 * the matching AccountManager method. An address with a server-given prefix opens in another app,
 * and anything else loads normally. Back during a login reports a cancelled login.
 */
package com.torsavo.pass.account;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.torsavo.pass.common.AppUtils;

import java.net.URLDecoder;

// The account pages: watches the addresses that AccountManager names
public class MYAccountActivity extends Activity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        setContentView(webView);
        // pendingUrl is read only here, so it must be set before this activity starts.
        webView.loadUrl(AccountManager.getInstance().pendingUrl);
    }

    private boolean handleUrl(String url) {
        AccountManager manager = AccountManager.getInstance();
        // Each scheme's position in this array is its case number in the switch below, so both
        // change together; schemes are tried in order, so an earlier one wins when it is a prefix
        // of a later one.
        String[] schemes = {AccountManager.LOGIN_SCHEME, AccountManager.LOGOUT_SCHEME,
                AccountManager.UPDATE_ACCOUNT_SCHEME, AccountManager.BADGE_SCHEME, AccountManager.APP_INFO_SCHEME,
                AccountManager.DOWNLOAD_SCHEME, AccountManager.OPEN_URL_SCHEME};
        for (int i = 0; i < schemes.length; i++) {
            String scheme = AppUtils.decodeString(schemes[i]);
            if (url.startsWith(scheme)) {
                String rest = url.substring(scheme.length());
                switch (i) {
                    case 0:
                        manager.handleLoginResult(rest);
                        // Sign-in and sign-out close the page; the other actions leave it open.
                        finish();
                        break;
                    case 1:
                        manager.logout();
                        finish();
                        break;
                    case 2:
                        manager.updateAccount(rest);
                        break;
                    case 3:
                        manager.updateBadge(rest);
                        break;
                    case 4:
                        manager.updateDownloadButton(rest);
                        break;
                    case 5:
                        manager.startDownload(rest);
                        break;
                    default:
                        try {
                            openOutside(URLDecoder.decode(rest, "UTF-8"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                // True keeps the WebView from loading the scheme address itself.
                return true;
            }
        }
        // Prefix matches open as they are, without decoding.
        for (String prefix : manager.getPrefixes()) {
            if (url.startsWith(prefix)) {
                openOutside(url);
                return true;
            }
        }
        return false;
    }

    private void openOutside(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public void runScript(String script) {
        webView.evaluateJavascript(script, null);
    }

    @Override
    public void onBackPressed() {
        AccountManager manager = AccountManager.getInstance();
        if (manager.loginFlow) {
            manager.loginFlow = false;
            // The game's login callback gets a failure with no account, so it is not left waiting
            // on a sign-in the player abandoned.
            manager.loginCallback.onCallBack(MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,
                    "Login Canceled", null);
        }
        super.onBackPressed();
    }
}
