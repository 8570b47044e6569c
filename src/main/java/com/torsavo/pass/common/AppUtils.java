/*
 * Process-wide helpers that share static state. init stores the application context and tracks the
 * last resumed activity, which the dialog helpers use as their window. Around them sit preferences
 * in the "MYPass" file, form-encoded POSTs and image loads on worker threads, query parsing,
 * network and installed-app checks, and app or installer launches. init must run before any helper
 * that reads the stored context.
 */
package com.torsavo.pass.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class AppUtils {

    private static final String PREFERENCES_NAME = "MYPass";

    /**
     * Application context from the latest init; null until init runs.
     */
    private static Context context;
    /**
     * The activity passed to init or, after that, the most recently resumed one; dialogs attach to
     * it.
     */
    private static Activity currentActivity;
    /**
     * Only the latest dialog of each kind is held, so dismissDialog and dismissProgressDialog
     * close only the most recent one.
     */
    private static AlertDialog dialog;
    private static ProgressDialog progressDialog;

    public interface HttpCallback {
        void onSuccess(String result);

        void onFailure(String error);
    }

    public static void init(Context context) {
        if (context instanceof Activity) {
            currentActivity = (Activity) context;
        }
        // A repeated init with the same application returns here, so the lifecycle callbacks are
        // registered once per application context.
        if (AppUtils.context == context.getApplicationContext()) {
            return;
        }
        AppUtils.context = context.getApplicationContext();
        ((Application) AppUtils.context).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityResumed(Activity activity) {
                        // Keeps currentActivity on the last resumed activity, e.g. the account
                        // page while it is open, so dialogs appear over it.
                        currentActivity = activity;
                    }

                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                    }
                });
    }

    public static Context getContext() {
        return context;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static String getPreference(Context context, String key) {
        // Returns null when the key was never stored.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setPreference(Context context, String key, String value) {
        // apply writes to disk in the background, but later reads in the same process see the new
        // value at once.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    // Strings stay as written
    public static String decodeString(String string) {
        return string;
    }

    public static HashMap<String, String> parseParams(String params) {
        HashMap<String, String> map = new HashMap<>();
        // Splits on '&' and then on the first '='. For "a=1&b=x%20y&c&=z" the result is {a=1, b=x
        // y}: "c" has no '=', "=z" has an empty key, and both are skipped. A repeated key keeps
        // its last value, and an empty input gives an empty map.
        for (String pair : params.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                try {
                    map.put(pair.substring(0, index), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return map;
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // Posts the parameters form-encoded on a worker thread and answers on the main thread
    public static void httpRequest(final String url, final Map<String, String> params, final String charset,
                                   final HttpCallback callback) {
        // Bound to the main looper, so both callbacks run on the main thread whatever thread calls
        // this.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder body = new StringBuilder();
                    // Builds e.g. a=x+y&b=1 from {a: "x y", b: "1"}; the pair order follows the
                    // map's iteration order.
                    for (Map.Entry<String, String> entry : params.entrySet()) {
                        if (body.length() > 0) {
                            body.append('&');
                        }
                        body.append(URLEncoder.encode(entry.getKey(), charset)).append('=')
                                .append(URLEncoder.encode(entry.getValue(), charset));
                    }
                    String server = System.getProperty("MYPass_Server");
                    HttpURLConnection connection = (HttpURLConnection) new URL(
                            server == null ? url : server + url).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=" + charset);
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.toString().getBytes(charset));
                    }
                    ByteArrayOutputStream result = new ByteArrayOutputStream();
                    // getInputStream throws for an error status, so an error reply ends in
                    // onFailure rather than onSuccess.
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int read; (read = in.read(buffer)) != -1; ) {
                            result.write(buffer, 0, read);
                        }
                    }
                    final String text = result.toString(charset);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(text);
                        }
                    });
                } catch (final Exception e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(e.toString());
                        }
                    });
                }
            }
        }).start();
    }

    // Sends 10001 with the Bitmap once it is loaded
    public static void loadImage(final String url, final Handler handler) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Nothing is sent when the load fails or the data does not decode to an image; the
                // message arrives on the handler's own thread.
                try (InputStream in = new URL(url).openStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        handler.obtainMessage(10001, bitmap).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showOneButtonDialog(String title, String message, String button, View.OnClickListener listener) {
        // A null negative label leaves the second button hidden, since AlertDialog hides buttons
        // without text.
        showTwoButtonDialog(title, message, button, listener, null, null);
    }

    // Each button runs its listener, which dismisses the dialog itself
    public static void showTwoButtonDialog(String title, String message,
                                           String positive, View.OnClickListener positiveListener,
                                           String negative, View.OnClickListener negativeListener) {
        // The buttons exist only once show() has run, so their listeners can be set only after it,
        // and setting them replaces the dialog's own dismiss-on-click; setCancelable(false) stops
        // back presses and outside touches from closing it.
        dialog = new AlertDialog.Builder(currentActivity).setTitle(title).setMessage(message)
                .setCancelable(false).setPositiveButton(positive, null).setNegativeButton(negative, null).show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(positiveListener);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(negativeListener);
    }

    public static void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public static void showProgressDialog(Activity activity) {
        progressDialog = new ProgressDialog(activity);
        // Back presses cannot close it, so it stays until dismissProgressDialog.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public static void updateProgressDialog(String text) {
        if (progressDialog != null) {
            progressDialog.setMessage(text);
        }
    }

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAppOutdated(String packageName, int version) {
        try {
            // True only for an installed package whose versionCode is below version: installed 2
            // against 3 is outdated, 3 against 3 is not, and a missing package counts as not
            // outdated.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode < version;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // Packages without a launch intent are silently skipped.
        if (intent != null) {
            // Starting an activity from the application context needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void installApk(Context context, File file) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
