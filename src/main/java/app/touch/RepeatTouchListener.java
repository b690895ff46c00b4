package app.touch;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Listener that handles a touch event on a view by running repeatedly with
 * given interval until either touch is lifted or it is waved away.
 */
public abstract class RepeatTouchListener implements View.OnTouchListener {
    public long pressStartTime;
    public final long interval;
    public Handler handler = new Handler();
    public final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            onRepeat();
            if(pressStartTime > 0) {
                handler.postDelayed(this, interval);
            }
        }
    };

    /**
     * @param interval Interval of repeating touches in milliseconds
     */
    public RepeatTouchListener(long interval){
        if (interval <= 0) {
            throw new IllegalArgumentException(
                    "Touch interval must be more than zero");
        }
        this.interval = interval;
    }

    /**
     * Called on touch down and then repeatedly with the given interval
     * while the touch is held.
     */
    public abstract void onRepeat();

    @Override
    public boolean onTouch (View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                onRepeat();
                pressStartTime = System.currentTimeMillis();
                handler.postDelayed(repeat, interval);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pressStartTime = 0;
                handler.removeCallbacks(repeat);
                return true;
            default:
                return false;
        }
    }
}
