/*
 * Shows a horizontal bar of category names in which the selected name is centred on screen, with
 * an underline bar sized to its width. loadCategories() builds one TextView per category and
 * records each measured width in sizeArray. Taps and swipes on categoriesTouchView go through
 * SimpleGestureFilter, change currentIndex and call adjustScroll(). adjustScroll() scrolls that
 * label to the centre, then updateTextViews() highlights it, logs a tracking event and, for user
 * gestures, notifies the FLBarListener. The scroll arithmetic needs sizeArray, offset and the
 * screen width in metrics to agree, so all three are rebuilt together on reload and on
 * configuration changes.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.gesture.SimpleGestureFilter;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLCategoriesBarView extends RelativeLayout implements SimpleGestureFilter.SimpleGestureListener {

    private FLMainActivity activity;
    private LinearLayout categoriesBarContentLayout;
    private DisplayMetrics metrics;
    /**
     * Holds the pixel width of each label in list order, the same widths given to the TextViews,
     * so tap hit-testing and scroll targets match the laid-out labels.
     */
    private ArrayList<Integer> sizeArray;
    /**
     * The selected position. It is kept across reloads and reset to 0 only when it falls past the
     * end of a new list.
     */
    private int currentIndex = 0;
    private ArrayList<FLCategory> categories;
    private HorizontalScrollView categoriesBarScrollView;
    private FLBarListener barListener;
    /**
     * Left margin of the first label, chosen so that its centre sits at the screen centre when the
     * scroll position is 0.
     */
    private int offset = 0;
    private View categoriesBarView;
    private View categoriesTouchView;
    private ArrayList<TextView> textViewArray;
    /**
     * The label currently highlighted, kept so the next highlight can restore it to the normal
     * style.
     */
    private TextView lastTextView = null;
    private SimpleGestureFilter detector;

    public FLBarListener getBarListener() {

        return barListener;
    }

    public void setBarListener(FLBarListener barListener) {

        this.barListener = barListener;
    }

    /**
     * Receives the selected category when the user changes the selection by tap or swipe;
     * selections made during loading never reach it.
     */
    public interface FLBarListener {

        void selectAction(FLCategory category);
    }

    /**
     * Only the XML constructor exists, and it casts the context to FLMainActivity, so any other
     * context throws a ClassCastException.
     */
    public FLCategoriesBarView(Context context, AttributeSet attrs) {

        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
    }

    public void construct() {

        // Inflating views
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_categories_bar, this, true);

        // Getting screen metrics
        metrics = activity.getMetrics();

        // Scroll view
        categoriesBarScrollView = (HorizontalScrollView)findViewById(R.id.categoriesBarScrollView);
        categoriesBarContentLayout = (LinearLayout)findViewById(R.id.categoriesBarContentLayout);
        categoriesBarView = findViewById(R.id.categoriesBarView);
        categoriesTouchView = findViewById(R.id.categoriesTouchView);
    }

    /**
     * Rebuilds every item from scratch. A null or empty list keeps the existing views and
     * categories. An index past the end of a shorter list is reset to 0.
     */
    public void loadCategories(FLMainActivity context, final ArrayList<FLCategory> categories) {

        // Update current index if needed
        if (categories != null && currentIndex >= categories.size()) {
            // Also runs for an empty list, since 0 >= 0, even though nothing is rebuilt in that
            // case.
            currentIndex = 0;
        }

        this.activity = context;
        if (categories != null && categories.size() > 0) {
            this.categories = categories;

            // Each reload creates a new gesture filter, replacing the previous one.
            detector = new SimpleGestureFilter(context, this);
            categoriesTouchView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // With a single category there is nothing to move to, so gestures are ignored.
                    // Returning true consumes every event on categoriesTouchView either way.
                    if (detector != null && categories != null && categories.size() > 1) {
                        detector.onTouchEvent(event);
                    }
                    return true;
                }
            });

            // Clear all views
            categoriesBarContentLayout.removeAllViews();

            // Creating textview for each category
            sizeArray = new ArrayList<Integer>();
            LinearLayout.LayoutParams params;
            textViewArray = new ArrayList<TextView>();
            int index = 0;
            for (FLCategory cat : categories) {

                // Getting text width
                int width = getWidth(cat.getName());
                // The stored width equals the TextView width set below, which tapAction() and
                // adjustScroll() rely on.
                sizeArray.add(width);

                // Textview LayoutParams
                params = new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT);
                // Example: on a 1080-pixel-wide screen with a 200-pixel first label, offset is
                // (1080-200)/2 = 440, so the label spans 440 to 640 and its centre lands at 540,
                // the middle of the screen. The last label gets a right margin of a full screen
                // width, leaving room to scroll it to the centre. In a one-item list the first
                // branch wins, so its label gets no right margin.
                if (index == 0) {
                    // Calculating the middle if possible
                    offset = (metrics.widthPixels-width)/2;
                    params.setMargins(offset, 0, 0, 0);
                } else if (index == categories.size()-1) {
                    // Calculating the right if possible
                    params.setMargins(0, 0, metrics.widthPixels, 0);
                }

                // Setting text
                TextView tv = new TextView(this.activity);
                tv.setText(cat.getName());
                tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, 14, false));
                tv.setTextColor(getResources().getColor(R.color.dark_gray));
                tv.setTypeface(Typeface.DEFAULT_BOLD);
                tv.setGravity(Gravity.CENTER);
                tv.setLayoutParams(params);

                // Add view to active layout
                categoriesBarContentLayout.addView(tv);
                textViewArray.add(tv);

                index += 1;
            }

            // Updating bar view
            RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams)categoriesBarView.getLayoutParams();
            // The underline is 20 dp narrower than the label. It is sized for index 0 here, and
            // adjustScroll() resizes it when another index is selected.
            barParams.width = sizeArray.get(0)-FLUtils.getValueInDP(activity, 20);
            categoriesBarView.requestLayout();

            // Highlight current category
            updateTextViews(false);

            // Index 0 is centred by the offset at scroll 0, where the bar goes back when a shorter
            // list reset the index. The scroll runs without notifying the listener.
            if (currentIndex > 0 || categoriesBarScrollView.getScrollX() != 0) {
                // Both this call and the highlight above pass false, so a reload tracks the
                // selection but never calls the listener.
                adjustScroll(false);
            }
        }
    }

    /**
     * Measures the text in pixels with a bold Paint whose text size follows the screen size class,
     * then adds padding of 20, 30 or 40 passed through FLUtils.getValueInDP. Small and undefined
     * size classes use the normal values. The result serves as both the label width and the
     * hit-test width.
     */
    private int getWidth(String text) {

        int addSize = 0;
        Paint mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(5);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            mPaint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected));
            addSize = 20;
        } else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            mPaint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected_large));
            addSize = 30;
        } else if ((activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            mPaint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected_x_large));
            addSize = 40;
        } else {
            mPaint.setTextSize(activity.getApplicationContext().getResources().getDimensionPixelSize(R.dimen.menu_unselected));
            addSize = 20;
        }
        mPaint.setTypeface(Typeface.DEFAULT_BOLD);
        // measureText gives the advance width of the text, which is truncated to int.
        int size = (int)mPaint.measureText(text, 0, text.length());
        size += FLUtils.getValueInDP(activity, addSize);
        return size;
    }



    @Override
    public void onDoubleTap() {

    }

    @Override
    public void onTap(float x) {

        tapAction(x);
    }

    /**
     * Maps the x of a tap within this view to a label index by walking the cumulative widths.
     */
    private void tapAction(float x) {

        if (sizeArray == null || sizeArray.size() == 0) {
            return;
        }

        // Real position
        float positionInScroll = x+(categoriesBarScrollView.getScrollX()-offset);
        // Example: with offset 440, scroll 0 and widths 200 and 150, a tap at x = 700 gives 260.
        // That falls in the range 200 to 350, so index 1 is selected. Taps before the first label
        // or past the last match no range and change nothing.
        int start = 0;
        for (int i = 0 ; i < sizeArray.size() ; i++) {
            int end = start+sizeArray.get(i);
            if (positionInScroll >= start && positionInScroll < end) {
                // Updating current index and smooth to new position
                if (currentIndex != i) {
                    // Only a different label changes state; tapping the selected one does nothing
                    // and calls no listener.
                    currentIndex = i;
                    adjustScroll(true);
                }
                return;
            }
            start = end;
        }
    }

    @Override
    public void onLongPress() {

    }

    @Override
    public void onTwoFingersLongPress() {

    }

    @Override
    public void onSwipe(int direction) {

        if (sizeArray == null || sizeArray.size() == 0) {
            return;
        }

        // Only left and right swipes are handled; any other direction falls through the switch.
        switch (direction) {
            // Swipe left
            case SimpleGestureFilter.SWIPE_LEFT:
                swipeLeft();
                break;
            // Swipe right
            case SimpleGestureFilter.SWIPE_RIGHT:
                swipeRight();
                break;
        }
    }

    /**
     * A left swipe moves to the next category and stops at the last one.
     */
    private void swipeLeft() {

        // Toward left
        if (currentIndex < categories.size() - 1) {
            currentIndex += 1;
            adjustScroll(true);
        }
    }

    /**
     * A right swipe moves to the previous category and stops at the first one.
     */
    private void swipeRight() {

        // Toward right
        if (currentIndex > 0) {
            currentIndex -= 1;
            adjustScroll(true);
        }
    }

    @Override
    protected void onDetachedFromWindow() {

        super.onDetachedFromWindow();
    }

    /**
     * Resizes the underline, scrolls so the selected label is centred and highlights it. The
     * update argument decides whether the listener hears of the change.
     */
    private void adjustScroll(boolean update) {

        // Updating bar view
        RelativeLayout.LayoutParams barParams = (RelativeLayout.LayoutParams)categoriesBarView.getLayoutParams();
        barParams.width = sizeArray.get(currentIndex)- FLUtils.getValueInDP(activity, 20);
        categoriesBarView.requestLayout();

        // Smooth scroll to new category
        int scrollTo = offset;
        // The sum reaches the right edge of the selected label; subtracting half its width and
        // half the screen width gives the scroll that centres it. Example with offset 440, widths
        // 200 and 150, screen 1080 and index 1: 440 + 350 - (150 + 1080) / 2 = 790 - 615 = 175.
        // Index 0 gives 440 + 200 - 640 = 0.
        for (int i = 0 ; i <= currentIndex ; i++) {
            scrollTo += sizeArray.get(i);
        }
        scrollTo -= (sizeArray.get(currentIndex)+metrics.widthPixels)/2;

        final int scroll = scrollTo;
        // Posting defers the scroll until after pending layout, so labels just added or resized
        // count toward the scroll range.
        categoriesBarScrollView.post(new Runnable() {
            @Override
            public void run() {
                categoriesBarScrollView.smoothScrollTo(scroll, 0);
            }
        });

        // Highlight current category
        updateTextViews(update);
    }

    /**
     * Restores the previous label to 14 sp dark gray and sets the selected one to 16 sp in the app
     * colour, both scaled through FLUtils.screenRatio. An index beyond the list falls back to
     * entry 0.
     */
    private void updateTextViews(boolean callListener) {

        if (textViewArray == null || textViewArray.size() == 0) {
            return;
        }

        // Reinit last text view
        if (lastTextView != null) {
            lastTextView.setTextColor(getResources().getColor(R.color.dark_gray));
            lastTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, 14, false));
        }

        // Highlight currnet text view and tracking
        TextView currentTextView;
        if (currentIndex < textViewArray.size()) {
            currentTextView = textViewArray.get(currentIndex);
        } else {
            currentTextView = textViewArray.get(0);
        }
        currentTextView.setTextColor(getResources().getColor(R.color.app));
        currentTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, 16, false));
        lastTextView = currentTextView;
        // The category uses the same fallback to entry 0. A tracking event is sent on every call,
        // including calls made while loading.
        FLCategory cat;
        if (currentIndex < categories.size()) {
            cat = categories.get(currentIndex);
        } else {
            cat = categories.get(0);
        }
        FLTracking.trackEvent(activity, "news_categorie", String.valueOf(cat.getIdCategory()), cat.getName(), 0L);

        if (callListener && barListener != null) {
            barListener.selectAction(cat);
        }
    }

    /**
     * Only stores the index. It takes effect at the next loadCategories(), which resets it to 0
     * when it lies past the end of the list.
     */
    public void initWithIndex(int index) {

        currentIndex = index;
    }

    /**
     * Rereads metrics and rebuilds every label, so offset, margins and widths match the new screen
     * width. If no categories have been loaded yet, loadCategories() leaves the bar unchanged.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        metrics = activity.getMetrics();
        loadCategories(activity, categories);
    }
}
