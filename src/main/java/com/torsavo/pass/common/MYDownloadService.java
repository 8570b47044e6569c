/*
 * Runs each start request on its own thread. It reads title, package, version and address from the
 * intent extras and streams the file into the app's files directory, updating a progress
 * notification and the bound handler. Callers bind first, take the service through DownloadBinder
 * and give it a handler with setHandler, because progress, completion and failure all go through
 * that handler.
 */
package com.torsavo.pass.common;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

// Downloads a file into the app's own files and reports its progress to the handler
public class MYDownloadService extends Service {

    private static final String CHANNEL_ID = "MYPass_Download";

    private final DownloadBinder binder = new DownloadBinder();
    /**
     * Set through the binder before a download starts; the download thread sends to it.
     */
    private Handler handler;

    public class DownloadBinder extends Binder {
        public MYDownloadService getService() {
            return MYDownloadService.this;
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(intent, startId);
            }
        }).start();
        // The service is not restarted with this intent if the process is killed mid-download.
        return START_NOT_STICKY;
    }

    private void download(Intent intent, int id) {
        String title = intent.getStringExtra("MYPass_TITLE");
        String packageName = intent.getStringExtra("MYPass_Package_Name");
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Downloads",
                NotificationManager.IMPORTANCE_LOW));
        Notification.Builder notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(intent.getStringExtra("MYPass_CONTENT"));
        // Named after package and version, e.g. com.game and 1 give com.game_1.apk; a second
        // download of the same pair overwrites that file.
        File file = new File(getFilesDir(), packageName + "_"
                + intent.getStringExtra("MYPass_Package_Version") + ".apk");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    intent.getStringExtra("MYPass_Url")).openConnection();
            int total = connection.getContentLength();
            int size = 0;
            // Starts below 0 so that the first chunk under 100% reports, even at 0%.
            int percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    size += read;
                    // size * 100L avoids int overflow on large files: 8192 of 200000 bytes gives
                    // 4%; with no length known (-1) it stays 0, so only one progress report is
                    // made.
                    int progress = total > 0 ? (int) (size * 100L / total) : 0;
                    // Reports only when the whole percentage rises, and never 100, so the final
                    // message carrying the file is the only one at 100.
                    if (progress > percent && progress < 100) {
                        percent = progress;
                        manager.notify(id, notification.setProgress(100, percent, false).build());
                        sendProgress(title, packageName, percent, size, total, null);
                    }
                }
            }
            manager.notify(id, notification.setProgress(0, 0, false).build());
            // Size doubles as total here, since the length header may have been missing.
            sendProgress(title, packageName, 100, size, size, file);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the notification is removed and the handler gets 10004 carrying only the
            // title.
            manager.cancel(id);
            Message message = handler.obtainMessage(10004);
            message.getData().putString("MYPass_TITLE", title);
            message.sendToTarget();
        }
    }

    private void sendProgress(String title, String packageName, int progress, int size, int total, File file) {
        // 10003 carries the file as its object only on completion and null during progress; all
        // numbers travel as strings.
        Message message = handler.obtainMessage(10003, file);
        Bundle data = message.getData();
        data.putString("MYPass_TITLE", title);
        data.putString("MYPass_Progress", progress + "");
        data.putString("MYPass_Download_Size", size + "");
        data.putString("MYPass_Totle_Size", total + "");
        data.putString("MYPass_Package_Name", packageName);
        message.sendToTarget();
    }
}
