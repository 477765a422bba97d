/*
 * A centered column, built in code, of the launcher icon and the app name. One shared end runnable
 * tells a single listener when either the fade-in or the countdown ends; both run on the main
 * thread. endAnim cancels both without calling the listener.
 */
package com.free.base.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellerel.tktech.proxy.R;

/**
 * The app's icon and name; tells its listener when its animation or countdown ends.
 */
public class AppInfoView extends LinearLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AnimListener animListener;
    /**
     * 0 until set, so startAnim without setDuration makes the fade instant; set it before
     * startAnim.
     */
    private long duration;

    private final Runnable animEnd = new Runnable() {
        @Override
        public void run() {
            if (animListener != null) {
                animListener.onAnimEnd();
            }
        }
    };

    public interface AnimListener {
        void onAnimEnd();
    }

    public AppInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        ImageView icon = new ImageView(context);
        icon.setImageResource(R.drawable.ic_launcher);
        addView(icon);
        TextView name = new TextView(context);
        name.setText(R.string.app_name);
        name.setTextSize(24);
        addView(name);
    }

    public void setAnimListener(AnimListener animListener) {
        this.animListener = animListener;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Fades the view in over the duration, then tells the listener.
     */
    public void startAnim() {
        // Reset to transparent first, so every start fades in from nothing.
        setAlpha(0f);
        // withEndAction runs only when the fade completes, not when endAnim cancels it; that is
        // what keeps endAnim silent.
        animate().alpha(1f).setDuration(duration).withEndAction(animEnd);
    }

    /**
     * Stops the animation and the countdown without telling the listener.
     */
    public void endAnim() {
        animate().cancel();
        handler.removeCallbacks(animEnd);
        // Forced to 1 so a cancelled fade does not leave the view half visible.
        setAlpha(1f);
    }

    public void startCountdown(long ms) {
        // Removing first restarts the countdown. For example, startCountdown(3000) then
        // startCountdown(1000) fires once, 1000 ms after the second call.
        handler.removeCallbacks(animEnd);
        handler.postDelayed(animEnd, ms);
    }
}
