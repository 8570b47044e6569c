/*
 * Keeps one player's login session and drives the login web page, a floating account button,
 * notice pages, this app's own update and other game downloads. init must run first: it loads or
 * creates a persistent device id, the saved account tokens and the auto-login flag, reads the
 * version and channel, then registers the device. login, openAccountCenter and showNotice each
 * build a JSON payload, put the target address in pendingUrl and start MYAccountActivity; results
 * come back through handleLoginResult, updateAccount, updateBadge, updateDownloadButton and
 * startDownload. AccountHandler sequences the later steps: post-login update check, float view
 * creation after its image loads, and progress or failure reports from MYDownloadService.
 */
package com.torsavo.pass.account;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;

import com.torsavo.pass.common.AppUtils;
import com.torsavo.pass.common.FloatView;
import com.torsavo.pass.common.MYDownloadService;
import com.torsavo.pass.common.MYPacker;
import com.torsavo.pass.common.TextResources;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountManager {

    /**
     * The scheme and URL constants are kept encoded; the URLs pass through AppUtils.decodeString
     * before use, and the schemes are protected so other classes in this package can read them.
     */
    protected static final String LOGIN_SCHEME = "eGlhb3hpOi8vbG9naW4/ZGF0YT0=";

    protected static final String LOGOUT_SCHEME = "eGlhb3hpOi8vbG9nb3V0";

    protected static final String UPDATE_ACCOUNT_SCHEME = "eGlhb3hpOi8vdXBkYXRlP2RhdGE9";

    protected static final String BADGE_SCHEME = "eGlhb3hpOi8vYmFkZ2U/ZGF0YT0=";

    protected static final String APP_INFO_SCHEME = "eGlhb3hpOi8vYXBwSW5mbz9kYXRhPQ==";

    protected static final String DOWNLOAD_SCHEME = "eGlhb3hpOi8vZG93bmxvYWQ/ZGF0YT0=";

    protected static final String OPEN_URL_SCHEME = "eGlhb3hpOi8vb3BlbnVybD9kYXRhPQ==";

    /**
     * Preference key for the generated device id, so the same id is sent on every launch after the
     * first.
     */
    private static final String DEVICE_ID_KEY = "MY_Account_DeviceID";

    /**
     * Preference key for the JSON text mapping each user id to its latest token; rewritten
     * whenever handleLoginResult or updateAccount adds an entry.
     */
    private static final String ACCOUNT_INFOS_KEY = "MY_Account_Infos";

    /**
     * Preference key for the auto-login flag, stored as "true" or "false" text and read with
     * Boolean.parseBoolean, so a missing value reads as false.
     */
    private static final String AUTO_LOGIN_KEY = "MY_Account_Auto_Login";

    private static final String REGISTER_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9VQ2VudGVyL0RldmljZS9pbmRleA==";

    /**
     * The login payload JSON is appended directly to the end of this decoded address in login.
     */
    private static final String LOGIN_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luP2RhdGE9";

    private static final String LOGIN_IMP_URL = "aHR0cHM6Ly9vcGVuLm1veWVnYW1lLmNvbS9pbmRleC5waHAvVUNlbnRlci9Vc2VyL2xvZ2luSW1w";

    // Fallback prefixes when the server sends none
    private static final String[] SCHEME_LIST =
            new String[]{"d2VpeGluOi8v", "YWxpcGF5Oi8v", "d2VjaGF0Oi8v", "YWxpcGF5czovLw==",
                    "YWxpcGF5cXI6Ly8=", "dXBwYXlzZGs6Ly8=", "dXBwYXl3YWxsZXQ6Ly8=", "dXBwYXl4MTovLw==",
                    "dXBwYXl4MjovLw==", "dXBwYXl4MzovLw==", "bXFxOi8v", "bXFxYXBpOi8v", "aXRtcy1hcHBzOi8v", "bXFxd3BhOi8v"};

    /**
     * Float button settings from the last login response: showFloat and floatImg decide whether
     * setFloatVisible may show it, and floatUrl is the account-center address.
     */
    private boolean showFloat;
    private String floatImg;
    private String floatUrl;
    /**
     * Last requested visibility of the float button; setFloatVisible resets it to false whenever
     * the button cannot be shown.
     */
    private boolean floatVisible;

    /**
     * Whether and where to open a notice page after a successful login; both come from the login
     * response.
     */
    private boolean showNotice;
    private String noticeUrl;

    private String updateUrl;
    private String updateVersion;
    private String updateDesc;
    private boolean updateForced;
    /**
     * Set by a login response that carries an "update" entry and cleared by finishLoginSuccess;
     * while true, setFloatVisible does nothing and download progress goes to the progress dialog
     * instead of the page.
     */
    private boolean updateAvailable;
    /**
     * Display names of downloads started by startDownload that have not yet finished or failed;
     * used to refuse a second start of the same name.
     */
    private ArrayList<String> downloadingNames = new ArrayList<>();
    /**
     * Unread count from the login response or updateBadge; the float badge shows when it is above
     * zero.
     */
    private int badgeCount;
    /**
     * Split from the server's "prefixs" field; null when the field is absent, which makes
     * getPrefixes use SCHEME_LIST.
     */
    private String[] prefixes;

    /**
     * Map of user id to token, persisted under ACCOUNT_INFOS_KEY and sent whole with login
     * requests; never null once init has run.
     */
    private JSONObject accounts;
    private String channel;

    /**
     * Created lazily by getInstance; AccountHandler reaches all manager state through it.
     */
    private static AccountManager instance = null;
    private String appId;
    private String deviceId;
    private String packageName;
    private String versionCode;

    /**
     * Current session; null before login and after logout, and most account actions check it
     * first.
     */
    private MYAccountInfo accountInfo;
    /**
     * Records which kind of page was last opened: true for the login page, false for the account
     * center and notice pages.
     */
    protected boolean loginFlow;

    private boolean autoLogin;
    private AccountHandler handler;
    /**
     * Replaced on every login or loginWithAccounts call; handleLoginResult and finishLoginSuccess
     * report to whichever was set last.
     */
    protected MYAccountInfo.MYLoginCallback loginCallback;
    private MYAccountInfo.MYLogoutCallback logoutCallback;

    private FloatView floatView;
    /**
     * Full address the next MYAccountActivity should load; written just before each startActivity.
     */
    protected String pendingUrl;

    /**
     * Package whose download progress is mirrored onto the page button; progress for any other
     * package does not change the button.
     */
    private String downloadPackage;
    /**
     * The current binding to MYDownloadService; destroy releases it before a new one is made.
     */
    private ServiceConnection serviceConnection;

    /**
     * Returns the one shared instance, creating it on the first call.
     */
    public static AccountManager getInstance() {
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }

    /**
     * AppUtils.init runs first because every later step uses AppUtils; the handler is created
     * here, so setFloatVisible and handleLoginResult depend on init having run.
     */
    public void init(Context context, String appId) {
        this.appId = appId;
        AppUtils.init(context);
        handler = new AccountHandler();
        // Reuses the stored id; only when none is stored is a random UUID made and saved.
        deviceId = AppUtils.getPreference(context, DEVICE_ID_KEY);
        if (deviceId == null || deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
            AppUtils.setPreference(context, DEVICE_ID_KEY, deviceId);
        }
        // Unparsable saved JSON is logged and dropped, and the check below then starts from an
        // empty object.
        String accountInfos = AppUtils.getPreference(context, ACCOUNT_INFOS_KEY);
        if (accountInfos != null && !accountInfos.isEmpty()) {
            try {
                accounts = new JSONObject(accountInfos);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (accounts == null) {
            accounts = new JSONObject();
        }
        autoLogin = Boolean.parseBoolean(AppUtils.getPreference(context, AUTO_LOGIN_KEY));

        packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // Stored as text for the payloads; left empty if the package lookup fails.
            versionCode = packageInfo.versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            versionCode = "";
        }

        channel = MYPacker.readChannel(context, "000000");

        // Registration is sent on every init, not only when the id is new.
        reportDevice();
    }

    /**
     * Sends AppID, DeviceID and Channel as form fields; both callbacks ignore the outcome, so a
     * failure is neither reported nor retried.
     */
    private void reportDevice() {
        HashMap<String, String> dataMap = new HashMap<>();
        dataMap.put("AppID", appId);
        dataMap.put("DeviceID", deviceId);
        dataMap.put("Channel", channel);

        AppUtils.httpRequest(AppUtils.decodeString(REGISTER_URL), dataMap, "UTF-8",
                new AppUtils.HttpCallback() {
                    @Override
                    public void onSuccess(String result) {
                    }

                    @Override
                    public void onFailure(String error) {
                    }
                });
    }

    public void setLogoutCallback(MYAccountInfo.MYLogoutCallback logoutCallback) {
        this.logoutCallback = logoutCallback;
    }

    /**
     * Logs in silently with the saved tokens without opening a page. With no saved account it
     * fails at once; otherwise the response is parsed as parameters and code 1 hands "msg" to
     * handleLoginResult, the same path the web login uses, while any other code or a request error
     * reports failure.
     */
    public void loginWithAccounts(MYAccountInfo.MYLoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        if (accounts != null && accounts.length() > 0) {
            JSONObject data = new JSONObject();
            try {
                data.put("appid", appId);
                data.put("device", deviceId);
                data.put("auto", autoLogin);
                data.put("accounts", accounts);
                data.put("version", versionCode);
                data.put("Channel", channel);
                // The same two hard-coded SDK version fields are sent by login and
                // openAccountCenter; change them together.
                data.put("pass_version_code", "11");
                data.put("pass_version_name", "1.1.1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            HashMap<String, String> dataMap = new HashMap<>();
            dataMap.put("data", data.toString());

            AppUtils.httpRequest(AppUtils.decodeString(LOGIN_IMP_URL), dataMap, "UTF-8",
                    new AppUtils.HttpCallback() {
                        @Override
                        public void onSuccess(String result) {
                            HashMap<String, String> dataMap = AppUtils.parseParams(result);
                            // "code" must be present and numeric, since Integer.parseInt throws
                            // otherwise.
                            int code = Integer.parseInt(dataMap.get("code"));
                            if (code == 1) {
                                AccountManager.getInstance().handleLoginResult(dataMap.get("msg"));
                            } else {
                                AccountManager.getInstance().loginCallback.onCallBack(
                                        MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,
                                        "Login Imp Failed Msg=" + result,
                                        null);
                            }
                        }

                        @Override
                        public void onFailure(String error) {
                            AccountManager.getInstance().loginCallback.onCallBack(
                                    MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,
                                    "Login Imp Error : " + error,
                                    null);
                        }
                    });
        } else {
            // No request is sent when there are no saved accounts.
            this.loginCallback.onCallBack(
                    MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,
                    "Account Info is NULL, Need Login First",
                    null);
        }
    }

    /**
     * Three outcomes: offline shows a retry dialog, a missing appId (init not run) fails at once,
     * and otherwise the login page opens and the result arrives later through handleLoginResult.
     */
    public void login(final String extData, MYAccountInfo.MYLoginCallback loginCallback) {
        this.loginCallback = loginCallback;
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showTwoButtonDialog(TextResources.getText(TextResources.TextKey.MY_LOCATION_TIP),
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_CHECK_NETWORK),
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_RETRY),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            // Retry reuses the same extData and the callback stored at the start
                            // of this call.
                            login(extData, AccountManager.this.loginCallback);
                        }
                    },
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_CANCEL),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                        }
                    });
        } else if (appId == null || appId.isEmpty()) {
            this.loginCallback.onCallBack(
                    MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,
                    "APPID is NULL, Need Init First",
                    null);
        } else {
            // Marks this page as the login flow before the activity starts.
            loginFlow = true;
            JSONObject data = new JSONObject();
            try {
                data.put("appid", appId);
                data.put("device", deviceId);
                data.put("auto", autoLogin);
                data.put("accounts", accounts);
                data.put("version", versionCode);
                data.put("Channel", channel);
                data.put("pass_version_code", "11");
                data.put("pass_version_name", "1.1.1");
                data.put("ext", extData);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The JSON text is appended as is, with no URL encoding here.
            pendingUrl = AppUtils.decodeString(LOGIN_URL) + data.toString();
            // Needs a current activity from AppUtils to start the page from.
            Intent intent = new Intent(AppUtils.getCurrentActivity(), MYAccountActivity.class);
            AppUtils.getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * Login with empty extra data.
     */
    public void login(MYAccountInfo.MYLoginCallback loginCallback) {
        login("", loginCallback);
    }

    /**
     * Without a session it reports failure. With one it persists auto-login as false, so the next
     * loginWithAccounts sends auto=false, clears the session and hides the float; saved tokens in
     * accounts stay. logoutCallback must have been set through setLogoutCallback, since both
     * branches call it.
     */
    public void logout() {
        if (accountInfo == null) {
            AppUtils.showToast(AppUtils.getCurrentActivity(), TextResources.getText(TextResources.TextKey.MY_LOCATION_NOT_LOGIN));
            logoutCallback.onCallBack(
                    MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_FAIL,
                    "Account Info is NULL, Need Login First");
        } else {
            autoLogin = false;
            AppUtils.setPreference(AppUtils.getCurrentActivity(), AUTO_LOGIN_KEY, autoLogin + "");
            accountInfo = null;
            // Called after clearing the session so setFloatVisible takes its hiding branch.
            setFloatVisible(false);
            AppUtils.showToast(AppUtils.getCurrentActivity(),
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_LOGOUT_SUCCESS));
            logoutCallback.onCallBack(
                    MYAccountInfo.MYLogoutResultType.MY_LOGOUT_RESULT_SUCCESS,
                    "Logout Success");
        }
    }

    /**
     * Opens the account-center page, reached from AccountHandler case 10002. It needs a session
     * with a non-empty user id and a float URL from login; without them it shows the not-logged-in
     * toast and hides the float.
     */
    public void openAccountCenter() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showTwoButtonDialog(TextResources.getText(TextResources.TextKey.MY_LOCATION_TIP),
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_CHECK_NETWORK),
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_RETRY),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            openAccountCenter();
                        }
                    },
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_CANCEL),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                        }
                    });
        } else if (accountInfo == null || accountInfo.userID.isEmpty()
                || floatUrl == null || floatUrl.isEmpty()) {
            AppUtils.showToast(AppUtils.getCurrentActivity(), TextResources.getText(TextResources.TextKey.MY_LOCATION_NOT_LOGIN));
            setFloatVisible(false);
        } else {
            loginFlow = false;
            JSONObject data = new JSONObject();
            try {
                data.put("appid", appId);
                data.put("device", deviceId);
                data.put("openid", accountInfo.userID);
                data.put("token", accountInfo.token);
                data.put("username", accountInfo.username);
                data.put("version", versionCode);
                data.put("Channel", channel);
                data.put("pass_version_code", "11");
                data.put("pass_version_name", "1.1.1");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The payload is joined with "?data=", so floatUrl is expected to carry no query of
            // its own.
            pendingUrl = floatUrl + "?data=" + data.toString();
            Intent intent = new Intent(AppUtils.getCurrentActivity(), MYAccountActivity.class);
            AppUtils.getCurrentActivity().startActivity(intent);
        }
    }

    /**
     * Runs when the value changes or when hiding, so a repeated show request is ignored but a hide
     * always runs, and nothing runs while an update is pending. Example: false then true proceeds;
     * true again skips because (false || false) is false; then false proceeds. The first show
     * loads the image and AccountHandler case 10001 builds the view from the floatVisible field;
     * later calls toggle the existing view.
     */
    public void setFloatVisible(boolean floatVisible) {
        if ((this.floatVisible != floatVisible || !floatVisible)
                && !updateAvailable) {
            this.floatVisible = floatVisible;
            if (showFloat && floatImg != null && !floatImg.isEmpty()
                    && accountInfo != null) {
                if (floatView == null) {
                    // The handler creates the float view once the image is loaded
                    AppUtils.loadImage(floatImg, handler);
                } else {
                    floatView.setVisible(floatVisible);
                    // Badge visibility is refreshed each time the view is toggled.
                    floatView.setBadgeVisible(badgeCount > 0);
                }
            } else {
                if (floatView != null) {
                    floatView.setVisible(false);
                }
                // Reset so the next show request counts as a change.
                this.floatVisible = false;
            }
        }
    }

    /**
     * Runs after a successful login: with notices enabled, a session and a notice URL it opens the
     * notice page; otherwise it shows the float button. Offline it offers the retry dialog first.
     */
    private void showNotice() {
        if (!AppUtils.isNetworkAvailable()) {
            AppUtils.showTwoButtonDialog(TextResources.getText(TextResources.TextKey.MY_LOCATION_TIP),
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_CHECK_NETWORK),
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_RETRY),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            showNotice();
                        }
                    },
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_CANCEL),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                        }
                    });
        } else if (showNotice && accountInfo != null && !accountInfo.userID.isEmpty()
                && noticeUrl != null && !noticeUrl.isEmpty()) {
            loginFlow = false;
            JSONObject data = new JSONObject();
            try {
                data.put("appid", appId);
                data.put("device", deviceId);
                data.put("openid", accountInfo.userID);
                data.put("token", accountInfo.token);
                data.put("username", accountInfo.username);
                data.put("version", versionCode);
                data.put("Channel", channel);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            pendingUrl = noticeUrl + "?data=" + data.toString();
            Intent intent = new Intent(AppUtils.getCurrentActivity(), MYAccountActivity.class);
            AppUtils.getCurrentActivity().startActivity(intent);
        } else {
            setFloatVisible(true);
        }
    }

    /**
     * URL-decodes the server text, parses it into parameters and replaces the whole session and
     * every float, notice, prefix, update and badge setting. It then posts message 10000 after one
     * second, and AccountHandler uses it to show the update dialog or finish the login. If
     * decoding throws, the undecoded text is used; empty text reports failure.
     */
    public void handleLoginResult(String infos) {
        try {
            infos = URLDecoder.decode(infos, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (infos != null && !infos.isEmpty()) {
            HashMap<String, String> infoMap = AppUtils.parseParams(infos);
            accountInfo = new MYAccountInfo();
            accountInfo.userID = infoMap.get("openid");
            accountInfo.username = infoMap.get("username");
            accountInfo.token = infoMap.get("token");
            // The server decides auto-login, and the choice is persisted for the next launch.
            autoLogin = Boolean.parseBoolean(infoMap.get("auto_login"));
            AppUtils.setPreference(AppUtils.getCurrentActivity(), AUTO_LOGIN_KEY, autoLogin + "");
            showFloat = Boolean.parseBoolean(infoMap.get("show_float"));
            floatImg = infoMap.get("float_img");
            floatUrl = infoMap.get("float_url");
            showNotice = Boolean.parseBoolean(infoMap.get("show_notice"));
            noticeUrl = infoMap.get("notice_url");
            try {
                // A second login of the same user id replaces that user's saved token.
                accounts.put(accountInfo.userID, accountInfo.token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppUtils.setPreference(AppUtils.getCurrentActivity(), ACCOUNT_INFOS_KEY, accounts.toString());
            // Example: "a|b" splits on the literal pipe into {"a", "b"}; without the key prefixes
            // becomes null.
            prefixes = infoMap.containsKey("prefixs") ? infoMap.get("prefixs").split("\\|") : null;
            // Reset first so an update from an earlier login does not carry over.
            updateAvailable = false;
            String updateInfo = infoMap.get("update");
            if (updateInfo != null && !updateInfo.isEmpty()) {
                // The "update" value is itself a parameter string, parsed a second time.
                HashMap<String, String> updateMap = AppUtils.parseParams(updateInfo);
                updateVersion = updateMap.get("version");
                updateUrl = updateMap.get("url");
                updateDesc = updateMap.get("desc");
                updateForced = Boolean.parseBoolean(updateMap.get("forced"));
                updateAvailable = true;
            }
            // "badge" must be present and numeric, since Integer.parseInt throws otherwise.
            badgeCount = Integer.parseInt(infoMap.get("badge"));
            handler.sendEmptyMessageDelayed(10000, 1000);
        } else {
            loginCallback.onCallBack(
                    MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_FAIL,
                    "Login Failed, Info is NULL",
                    null);
        }
    }

    /**
     * A forced update shows only "update now", so the login success callback is not reached from
     * this dialog. An optional update adds "later", which finishes the login normally.
     */
    private void showUpdateDialog() {
        if (updateForced) {
            AppUtils.showOneButtonDialog(String.format(TextResources.getText(TextResources.TextKey.MY_LOCATION_UPDATE_VERSION), updateVersion),
                    updateDesc,
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_UPDATE_NOW),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            startUpdateDownload();
                        }
                    });
        } else {
            AppUtils.showTwoButtonDialog(String.format(TextResources.getText(TextResources.TextKey.MY_LOCATION_UPDATE_VERSION), updateVersion),
                    updateDesc,
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_UPDATE_NOW),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            startUpdateDownload();
                        }
                    },
                    TextResources.getText(TextResources.TextKey.MY_LOCATION_UPDATE_LATER),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            AppUtils.dismissDialog();
                            finishLoginSuccess();
                        }
                    });
        }
    }

    /**
     * Downloads this app's own new package through MYDownloadService. The extra keys are the ones
     * the service reads; binding passes the handler so progress messages come back, and
     * startService keeps the download going after unbinding.
     */
    private void startUpdateDownload() {
        Intent serviceIntent = new Intent(
                AppUtils.getCurrentActivity().getApplicationContext(),
                MYDownloadService.class);
        serviceIntent.putExtra("MYPass_Url", updateUrl);
        serviceIntent.putExtra("MYPass_TITLE",
                String.format(TextResources.getText(
                        TextResources.TextKey.MY_LOCATION_UPDATE_VERSION),
                        updateVersion));
        serviceIntent.putExtra("MYPass_CONTENT", updateDesc);
        serviceIntent.putExtra("MYPass_Package_Name", packageName);
        serviceIntent.putExtra("MYPass_Package_Version", updateVersion);
        // Own package name, so progress for this download matches downloadPackage.
        downloadPackage = packageName;

        // The progress dialog is what AccountHandler updates while updateAvailable is true.
        AppUtils.showProgressDialog(AppUtils.getCurrentActivity());
        // Releases any earlier binding before its reference is overwritten.
        destroy();
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                ((MYDownloadService.DownloadBinder) service).getService().setHandler(handler);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onBindingDied(ComponentName name) {
                // Releases the dead binding so the next download can bind again.
                destroy();
            }
        };
        AppUtils.getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        AppUtils.getContext().startService(serviceIntent);
    }

    /**
     * Clears updateAvailable first so the setFloatVisible call reached through showNotice is not
     * blocked; then reports success and shows the notice or float.
     */
    private void finishLoginSuccess() {
        updateAvailable = false;
        loginCallback.onCallBack(
                MYAccountInfo.MYLoginResultType.MY_LOGIN_RESULT_SUCCESS,
                "Login Success",
                accountInfo);
        showNotice();
    }

    /**
     * Chooses the page's button text for one game: not installed gives "download now", installed
     * gives "play", and installed but older than "version" gives "update now". It also sets
     * downloadPackage, so later progress for that package updates the same button.
     */
    public void updateDownloadButton(String info) {
        try {
            info = URLDecoder.decode(info, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info != null && !info.isEmpty()) {
            HashMap<String, String> infoMap = AppUtils.parseParams(info);
            downloadPackage = infoMap.get("package");
            // "version" must be numeric, since Integer.parseInt throws otherwise.
            int version = Integer.parseInt(infoMap.get("version"));
            String btnTxt = TextResources.getText(TextResources.TextKey.MY_LOCATION_DOWNLOAD_NOW);
            if (AppUtils.isAppInstalled(downloadPackage)) {
                btnTxt = TextResources.getText(TextResources.TextKey.MY_LOCATION_PLAY);
                if (AppUtils.isAppOutdated(downloadPackage, version)) {
                    btnTxt = TextResources.getText(TextResources.TextKey.MY_LOCATION_UPDATE_NOW);
                }
            }
            // The text is placed inside single quotes of a page script call, which runs only while
            // MYAccountActivity is in front.
            callPageScript("change_btn_text('" + btnTxt + "')");
        }
    }

    /**
     * An installed game is launched. Otherwise a toast is shown, and a download starts unless one
     * with the same name is already running; empty info shows the failure toast.
     */
    public void startDownload(String info) {
        String name;
        String desc;
        String url;
        String pack;
        String version;

        try {
            info = URLDecoder.decode(info, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (info != null && !info.isEmpty()) {
            HashMap<String, String> infoMap = AppUtils.parseParams(info);
            name = infoMap.get("name");
            desc = infoMap.get("desc");
            url = infoMap.get("url");
            pack = infoMap.get("package");
            version = infoMap.get("version");
            if (AppUtils.isAppInstalled(pack)) {
                AppUtils.launchApp(pack);
            } else {
                AppUtils.showToast(AppUtils.getCurrentActivity(), name + TextResources.getText(TextResources.TextKey.MY_LOCATION_DOWNLOAD_ING));
                // Duplicates are found by display name, not by package, and the toast above has
                // already been shown.
                if (downloadingNames.contains(name)) {
                    return;
                }
                Intent serviceIntent = new Intent(
                        AppUtils.getCurrentActivity().getApplicationContext(),
                        MYDownloadService.class);
                serviceIntent.putExtra("MYPass_Url", url);
                serviceIntent.putExtra("MYPass_TITLE", name);
                serviceIntent.putExtra("MYPass_CONTENT", desc);
                serviceIntent.putExtra("MYPass_Package_Name", pack);
                serviceIntent.putExtra("MYPass_Package_Version", version);
                downloadPackage = pack;
                // Releases the previous binding before replacing it.
                destroy();
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName name, IBinder service) {
                        ((MYDownloadService.DownloadBinder) service).getService().setHandler(handler);
                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                    }

                    @Override
                    public void onBindingDied(ComponentName name) {
                        destroy();
                    }
                };
                AppUtils.getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                AppUtils.getContext().startService(serviceIntent);

                // The name is removed by AccountHandler when the download completes or fails.
                downloadingNames.add(name);
            }
        } else
            AppUtils.showToast(AppUtils.getCurrentActivity(),
                    TextResources.getText(
                            TextResources.TextKey.MY_LOCATION_DOWNLOAD_FAILED));
    }

    /**
     * Replaces the session's id, name and token in place from page data and saves the token;
     * ignored when not logged in. Unlike the other handlers, no URL decoding is done here.
     */
    public void updateAccount(String info) {
        if (info != null && !info.isEmpty() && accountInfo != null) {
            HashMap<String, String> infoMap = AppUtils.parseParams(info);
            accountInfo.userID = infoMap.get("openid");
            accountInfo.username = infoMap.get("username");
            accountInfo.token = infoMap.get("token");
            try {
                accounts.put(accountInfo.userID, accountInfo.token);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppUtils.setPreference(AppUtils.getCurrentActivity(), ACCOUNT_INFOS_KEY, accounts.toString());
        }
    }

    /**
     * Applies only when the float is enabled and its view exists; otherwise the stored badge count
     * is left unchanged.
     */
    public void updateBadge(String info) {
        if (info != null && !info.isEmpty() && showFloat && floatView != null) {
            HashMap<String, String> infoMap = AppUtils.parseParams(info);
            badgeCount = Integer.parseInt(infoMap.get("badge"));
            floatView.setBadgeVisible(badgeCount > 0);
        }
    }

    public String getUserId() {
        // Falls back to the app id when no one is logged in.
        return accountInfo == null ? appId : accountInfo.userID;
    }

    /**
     * Example: an empty "prefixs" value splits into {""}, whose empty first element triggers the
     * SCHEME_LIST fallback just like a null array.
     */
    public String[] getPrefixes() {
        if (prefixes == null || prefixes.length <= 0 || prefixes[0].isEmpty()) {
            return SCHEME_LIST;
        } else {
            return prefixes;
        }
    }

    public String getVersion() {
        return versionCode;
    }

    public String getChannel() {
        return channel;
    }

    /**
     * Unbinds the current download connection and forgets it, so a second call does nothing;
     * unbinding does not stop a service that was also started with startService.
     */
    public void destroy() {
        if (serviceConnection != null) {
            AppUtils.getContext().unbindService(serviceConnection);
            serviceConnection = null;
        }
    }

    /**
     * Removes the first entry equal to the name; a name not in the list is ignored.
     */
    private void removeDownloading(String name) {
        if (downloadingNames.contains(name)) {
            downloadingNames.remove(name);
        }
    }

    /**
     * Runs the script only while MYAccountActivity is the current activity; otherwise it is
     * dropped.
     */
    private void callPageScript(String script) {
        if (AppUtils.getCurrentActivity() instanceof MYAccountActivity) {
            ((MYAccountActivity) AppUtils.getCurrentActivity()).runScript(script);
        }
    }

    /**
     * Static, so it keeps no reference to the manager and reaches it through getInstance. Created
     * in init with the no-argument constructor, it runs on the looper of the thread that called
     * init.
     */
    private static class AccountHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            // Codes used: 10000 login finished, 10001 float image loaded, 10002 open account
            // center, 10003 download progress, 10004 download failed.
            switch (msg.what) {
                // Open the account center
                case 10002:
                    AccountManager.getInstance().openAccountCenter();
                    break;

                // Download failed
                case 10004:
                    // Removing the failed name lets startDownload try the same game again.
                    String name = msg.getData().getString("MYPass_TITLE");
                    AppUtils.showToast(AppUtils.getCurrentActivity(), name + TextResources.getText(
                            TextResources.TextKey.MY_LOCATION_DOWNLOAD_FAILED));
                    AccountManager.getInstance().removeDownloading(name);
                    break;

                // Download progress
                case 10003:
                    String title = msg.getData().getString(
                            "MYPass_TITLE");
                    // The service sends these values as strings, so each is parsed to an int here.
                    int progress = Integer.parseInt(
                            msg.getData().getString(
                                    "MYPass_Progress"));
                    int downloadSize = Integer.parseInt(
                            msg.getData().getString(
                                    "MYPass_Download_Size"));
                    int totalSize = Integer.parseInt(
                            msg.getData().getString(
                                    "MYPass_Totle_Size"));
                    String packageName = msg.getData().getString(
                            "MYPass_Package_Name");

                    // The template receives progress, downloaded size and total size in that
                    // order, so it must hold three integer placeholders.
                    String btnTxt = String.format(Locale.getDefault(),
                            TextResources.getText(
                                    TextResources.TextKey.MY_LOCATION_DOWNLOAD_ING_TIP),
                            progress, downloadSize, totalSize);
                    // During a self-update progress goes to the dialog, which closes at 100;
                    // otherwise it goes to the page button, only when the package matches
                    // downloadPackage.
                    if (AccountManager.getInstance().updateAvailable) {
                        AppUtils.updateProgressDialog(btnTxt);
                        if (progress >= 100) {
                            AppUtils.dismissProgressDialog();
                        }
                    } else {
                        if (progress >= 100) {
                            btnTxt = TextResources.getText(
                                    TextResources.TextKey.MY_LOCATION_PLAY);
                        }
                        if (packageName != null
                                && packageName.equals(AccountManager.getInstance().downloadPackage)) {
                            AccountManager.getInstance().callPageScript(
                                    "change_btn_text('" + btnTxt + "')");
                        }

                    }

                    // At completion msg.obj holds the downloaded file. For a self-update an
                    // install dialog appears whose retry installs again and whose cancel returns
                    // to the update dialog; for other games the name is cleared from the running
                    // list.
                    if (progress >= 100) {
                        final File finalFile = (File) msg.obj;
                        if (AccountManager.getInstance().updateAvailable) {
                            AppUtils.showTwoButtonDialog(
                                    TextResources.getText(
                                            TextResources.TextKey.MY_LOCATION_INSTALL),
                                    TextResources.getText(
                                            TextResources.TextKey.MY_LOCATION_TIP_INSTALL),
                                    TextResources.getText(
                                            TextResources.TextKey.MY_LOCATION_RETRY),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AppUtils.installApk(AppUtils.getCurrentActivity(), finalFile);
                                        }
                                    },
                                    TextResources.getText(
                                            TextResources.TextKey.MY_LOCATION_CANCEL),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            AppUtils.dismissDialog();
                                            AccountManager.getInstance().showUpdateDialog();
                                        }
                                    });

                        } else {
                            AccountManager.getInstance().removeDownloading(title);
                        }
                        // Installation starts at once for every finished download; the dialog
                        // above stays for a retry.
                        AppUtils.installApk(AppUtils.getCurrentActivity(), finalFile);
                    }

                    break;

                // Login finished: check for an update first
                case 10000:
                    // Posted by handleLoginResult one second after a login response.
                    if (AccountManager.getInstance().updateAvailable) {
                        AccountManager.getInstance().showUpdateDialog();
                    } else {
                        AccountManager.getInstance().finishLoginSuccess();
                    }
                    break;

                // Float image loaded
                case 10001:
                    // The bitmap comes from AppUtils.loadImage; the view gets the handler, and
                    // case 10002 is what opens the account center.
                    Bitmap bitmap = (Bitmap) msg.obj;
                    AccountManager.getInstance().floatView = new FloatView(AppUtils.getCurrentActivity(), bitmap,
                            AccountManager.getInstance().handler);
                    // Applies the latest requested visibility, since calls made while the image
                    // loaded only changed the field.
                    AccountManager.getInstance().floatView.setVisible(AccountManager.getInstance().floatVisible);
                    AccountManager.getInstance().floatView.setBadgeVisible(AccountManager.getInstance().badgeCount > 0);
                    break;

                default:
                    break;
            }
        }
    }
}
