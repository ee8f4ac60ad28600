/*
 * Passes every scroll position change of a horizontal scroll view to one optional listener, after
 * the base class has handled it, with the view itself and its new and previous scroll offsets.
 */
package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * HorizontalScrollView that tells a listener each time it scrolls.
 */
public class FLCustomHorizontalScrollView extends HorizontalScrollView {

    public interface OnScrollListener {

        void onScrollChanged(FLCustomHorizontalScrollView scrollView, int x, int y, int oldX, int oldY);
    }

    private OnScrollListener onScrollListener;

    public FLCustomHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY) {
        super.onScrollChanged(x, y, oldX, oldY);
        // With no listener set, scrolling still works and only the notification is skipped.
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(this, x, y, oldX, oldY);
        }
    }
}
