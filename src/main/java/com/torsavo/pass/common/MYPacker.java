package com.torsavo.pass.common;

import android.content.Context;

import java.util.zip.ZipFile;

public class MYPacker {

    // The channel is written into the app's own APK as its zip comment
    public static String readChannel(Context context, String defaultChannel) {
        try (ZipFile apk = new ZipFile(context.getApplicationInfo().sourceDir)) {
            String comment = apk.getComment();
            if (comment != null && !comment.isEmpty()) {
                return comment;
            }
        } catch (Exception e) {
            // No readable APK: the default channel
        }
        return defaultChannel;
    }
}
