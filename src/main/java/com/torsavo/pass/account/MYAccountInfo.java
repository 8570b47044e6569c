/*
 * Carries a signed-in account's id, name and token, along with the success and failure types and
 * the callback interfaces through which login and logout results reach the game.
 */
package com.torsavo.pass.account;

public class MYAccountInfo {

    public String userID;
    public String username;
    public String token;

    public enum MYLoginResultType {
        MY_LOGIN_RESULT_SUCCESS,
        MY_LOGIN_RESULT_FAIL
    }

    public enum MYLogoutResultType {
        MY_LOGOUT_RESULT_SUCCESS,
        MY_LOGOUT_RESULT_FAIL
    }

    public interface MYLoginCallback {
        void onCallBack(MYLoginResultType type, String msg, MYAccountInfo accountInfo);
    }

    public interface MYLogoutCallback {
        void onCallBack(MYLogoutResultType type, String msg);
    }
}
