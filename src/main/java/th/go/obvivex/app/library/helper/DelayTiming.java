package th.go.obvivex.app.library.helper;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back on the main thread after a number of seconds.
 */
public class DelayTiming {

    public interface DelayCallback {
        void afterDelay();
    }

    public static void delay(int seconds, final DelayCallback delayCallback) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                delayCallback.afterDelay();
            }
        }, seconds * 1000L);
    }
}
