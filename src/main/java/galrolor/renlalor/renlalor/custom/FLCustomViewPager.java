/*
 * Lets a flag block all swiping of a ViewPager, while page changes made from code still work.
 */
package galrolor.renlalor.renlalor.custom;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be turned off.
 */
public class FLCustomViewPager extends ViewPager {

    private boolean pagingEnabled = true;

    public FLCustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When paging is off, touches are reported as unhandled and never reach the pager, so a
        // drag does not move pages; this method and onInterceptTouchEvent both need the check.
        return pagingEnabled && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return pagingEnabled && super.onInterceptTouchEvent(event);
    }
}
