/*
 * Wires a game activity to AccountManager. On create it initialises the manager with this
 * activity, registers a logout printer and tries a sign-in from saved accounts. When that sign-in
 * gives no account, it falls back to the interactive login with the same printing callback.
 */
package com.torsavo.pass.example;

import android.app.Activity;
import android.os.Bundle;

import com.torsavo.pass.account.AccountManager;
import com.torsavo.pass.account.MYAccountInfo;

// Example: a game's activity, the caller of MYPass
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AccountManager accounts = AccountManager.getInstance();
        accounts.init(this, "example-app");
        accounts.setLogoutCallback((type, msg) -> System.out.println("Logout: " + type + ", " + msg));
        final MYAccountInfo.MYLoginCallback login = (type, msg, info) -> System.out.println("Login: " + type + ", "
                + msg + (info == null ? "" : ", user " + info.userID + " " + info.username));
        accounts.loginWithAccounts((type, msg, info) -> {
            login.onCallBack(type, msg, info);
            // No account info means the saved-account sign-in did not succeed.
            if (info == null) {
                accounts.login(login);
            }
        });
    }

    public void logout() {
        AccountManager.getInstance().logout();
    }
}
