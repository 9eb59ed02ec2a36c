package it.selbera.milanointaxi.client;

import android.os.Handler;

public class Timer {
    public interface TimerListener {
        void onElapsed();
    }

    private final TimerListener mListener;
    private final Handler mHandler;
    private final Runnable mRunnable;

    public Timer(TimerListener listener) {
        mListener = listener;
        // Bound to the constructing thread's looper, which must exist. onElapsed runs on that
        // thread.
        mHandler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                mListener.onElapsed();
            }
        };

    }

    public void Cancel() {
        mHandler.removeCallbacks(mRunnable);
    }

    public void Schedule(long delay) {
        // Rescheduling restarts the delay, in milliseconds. At most one run is ever pending.
        Cancel();
        mHandler.postDelayed(mRunnable, delay);
    }

    public boolean IsScheduled() {
        // Posted runnables are queued as messages with what == 0
        return mHandler.hasMessages(0);
    }
}
