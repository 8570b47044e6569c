/*
 * Builds the float button from the given image, with a small badge on its top-end corner. It adds
 * itself to the activity's content view at the start edge, vertically centred, so constructing it
 * is enough to show it.
 */
package com.torsavo.pass.common;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

// The float button over the game: the server's image with a badge; a click sends 10002
public class FloatView extends FrameLayout {

    /**
     * Second child, index 1, which setBadgeVisible toggles.
     */
    private final View badge;

    public FloatView(Activity activity, Bitmap bitmap, final Handler handler) {
        super(activity);
        ImageView image = new ImageView(activity);
        image.setImageBitmap(bitmap);
        addView(image);

        // Placeholder badge: a small solid red dot
        GradientDrawable dot = new GradientDrawable();
        dot.setShape(GradientDrawable.OVAL);
        dot.setColor(Color.RED);
        badge = new View(activity);
        badge.setBackground(dot);
        // The size is 24 by 24 pixels, not density-independent units.
        addView(badge, new LayoutParams(24, 24, Gravity.TOP | Gravity.END));

        // The listener sits on the whole frame, so clicks on the image and on the badge both
        // count.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.sendEmptyMessage(10002);
            }
        });
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(this,
                new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                        Gravity.START | Gravity.CENTER_VERTICAL));
    }

    public void setVisible(boolean visible) {
        // GONE also frees its layout space, unlike INVISIBLE.
        setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBadgeVisible(boolean visible) {
        badge.setVisibility(visible ? VISIBLE : GONE);
    }
}
