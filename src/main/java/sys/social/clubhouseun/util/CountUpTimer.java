/*
 * Abstract timer that calls onTick with the milliseconds elapsed since start, repeating every
 * interval on the handler's thread until stop.
 */
package sys.social.clubhouseun.util;

import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

public abstract class CountUpTimer {
    private final long interval;
    private long startTime;
    /**
     * Created with the constructing thread's Looper, so the timer must be built on a thread that
     * has one, and ticks run there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (CountUpTimer.this) {
                long millisNow = SystemClock.elapsedRealtime();
                long millis = millisNow - startTime;
                onTick(millis);
                // Each tick reschedules itself, and stop ends the chain by removing every pending
                // message with what 1.
                sendMessageDelayed(obtainMessage(1), interval);
            }
        }
    };


    public CountUpTimer(long interval) {
        this.interval = interval;
    }

    public void start() {
        startTime = SystemClock.elapsedRealtime();
        handler.sendMessage(handler.obtainMessage(1));
    }

    public void stop() {
        Log.d("CountUpTimer", "stop: ");
        handler.removeMessages(1);
    }

    public abstract void onTick(long elapsedTime);

}
