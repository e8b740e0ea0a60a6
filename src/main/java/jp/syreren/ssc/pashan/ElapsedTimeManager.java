/*
 * Runs a restartable countdown on the main looper and calls the listener's onTimeLimit if it runs
 * out. start arms a delayed runnable, each resetElapsedTime while started cancels it and posts it
 * again, and stop cancels it. The three methods are synchronized, so a reset from the recording
 * thread cannot interleave with a start or stop on the UI thread around the isStarted check.
 */
package jp.syreren.ssc.pashan;

import android.os.Handler;
import android.os.Looper;

/**
 * 音やタップのない時間を計測し、制限時間に達したらリスナーへ通知する。
 */
public class ElapsedTimeManager {

    /**
     * 制限時間。音もタップもないままこの時間が経つとアプリを終了する。
     */
    private static final long TIME_LIMIT = 5 * 60 * 1000L; // msec
    /**
     * Bound to the main looper, so the runnable runs on the main thread even when the post comes
     * from the recording thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeLimitRunnable;
    /**
     * Lets resetElapsedTime tell whether it is running: after stop, a late reset from the
     * recording thread does not arm the countdown again.
     */
    private boolean isStarted;

    public interface ElapsedTimeManagerEventListener {
        /**
         * Called once on the main thread when the limit passes.
         */
        public void onTimeLimit();
    }

    public ElapsedTimeManager(final ElapsedTimeManagerEventListener listener) {
        timeLimitRunnable = new Runnable() {

            @Override
            public void run() {
                listener.onTimeLimit();
            }
        };
    }

    /**
     * 計測を開始する。
     */
    public synchronized void start() {
        isStarted = true;
        resetElapsedTime();
    }

    /**
     * 計測を停止する。
     */
    public synchronized void stop() {
        isStarted = false;
        handler.removeCallbacks(timeLimitRunnable);
    }

    /**
     * 経過時間を0に戻す。録音スレッドからも呼び出される。計測中でなければ何もしない。
     */
    public synchronized void resetElapsedTime() {
        if (isStarted) {
            // Removing first leaves at most one pending runnable, so the limit counts from the
            // latest reset. For example, a reset at minute 4 moves the firing to minute 9.
            handler.removeCallbacks(timeLimitRunnable);
            handler.postDelayed(timeLimitRunnable, TIME_LIMIT);
        }
    }
}
