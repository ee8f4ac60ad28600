/*
 * Feeds the touches given to onTouchEvent into a GestureDetector that has this object as its
 * listener. The taps, double taps, long presses and flings that come back are reported to one
 * SimpleGestureListener. Two-finger long presses are timed apart from the detector, with a Handler
 * task posted when the second finger goes down and removed when any finger lifts.
 */
package galrolor.renlalor.renlalor.gesture;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Turns the touches it is fed into taps, double taps, long presses and swipes for its listener.
 */
public class SimpleGestureFilter extends GestureDetector.SimpleOnGestureListener {

    public static final int SWIPE_UP = 1;
    public static final int SWIPE_DOWN = 2;
    public static final int SWIPE_LEFT = 3;
    public static final int SWIPE_RIGHT = 4;

    private static final int SWIPE_MIN_DISTANCE = 100;

    public interface SimpleGestureListener {

        void onSwipe(int direction);

        void onDoubleTap();

        void onTap(float x);

        void onLongPress();

        void onTwoFingersLongPress();
    }

    private GestureDetector detector;
    private SimpleGestureListener listener;
    /**
     * Bound to the looper of the thread that creates the filter, which must have one; the
     * two-finger task runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable twoFingersLongPress = new Runnable() {
        @Override
        public void run() {
            listener.onTwoFingersLongPress();
        }
    };

    public SimpleGestureFilter(Context context, SimpleGestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, this);
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Two fingers held down for the long press delay make a two fingers long press.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                handler.removeCallbacks(twoFingersLongPress);
                // A third finger removes the pending task, and with a count of 3 no new one is
                // posted.
                if (event.getPointerCount() == 2) {
                    handler.postDelayed(twoFingersLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                handler.removeCallbacks(twoFingersLongPress);
                break;
        }
        return detector.onTouchEvent(event);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        listener.onTap(e.getX());
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        listener.onLongPress();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (e1 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // The larger axis decides the direction. Example: dx −150 and dy 40 give SWIPE_LEFT. dx 80
        // and dy 20 is under 100 pixels, so nothing is reported and the vertical axis is not
        // tried.
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) > SWIPE_MIN_DISTANCE) {
                listener.onSwipe(dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT);
                return true;
            }
        } else if (Math.abs(dy) > SWIPE_MIN_DISTANCE) {
            listener.onSwipe(dy < 0 ? SWIPE_UP : SWIPE_DOWN);
            return true;
        }
        return false;
    }
}
