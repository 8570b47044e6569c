/*
 * Holds the SDK's English texts as TextKey constants; getText returns a key's text as stored.
 */
package com.torsavo.pass.common;

public class TextResources {

    public enum TextKey {
        MY_LOCATION_TIP("Tip"),
        MY_LOCATION_CHECK_NETWORK("No network connection, please check your network"),
        MY_LOCATION_RETRY("Retry"),
        MY_LOCATION_CANCEL("Cancel"),
        MY_LOCATION_NOT_LOGIN("Please sign in first"),
        MY_LOCATION_LOGOUT_SUCCESS("Signed out"),
        MY_LOCATION_UPDATE_VERSION("New version %s"),
        MY_LOCATION_UPDATE_NOW("Update now"),
        MY_LOCATION_UPDATE_LATER("Later"),
        MY_LOCATION_DOWNLOAD_NOW("Download"),
        /**
         * Starts with a space because it follows a name, as in "Game is downloading".
         */
        MY_LOCATION_DOWNLOAD_ING(" is downloading"),
        /**
         * A format pattern where %% yields a literal percent: 45, 90000 and 200000 give
         * "Downloading 45% (90000/200000)".
         */
        MY_LOCATION_DOWNLOAD_ING_TIP("Downloading %d%% (%d/%d)"),
        MY_LOCATION_DOWNLOAD_FAILED(" download failed"),
        MY_LOCATION_PLAY("Play"),
        MY_LOCATION_INSTALL("Install"),
        MY_LOCATION_TIP_INSTALL("The download is complete, install it now");

        private final String text;

        TextKey(String text) {
            this.text = text;
        }
    }

    public static String getText(TextKey key) {
        return key.text;
    }
}
