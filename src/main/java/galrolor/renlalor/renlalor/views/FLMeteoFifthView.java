/*
 * Shows a horizontally scrolling strip with one cell per daily forecast, each titled with the
 * French weekday name, followed by a blank spacer. construct works out the visible scroll width,
 * and reloadDatas adds up the cell widths into maxWidth. The scroll listener compares the two to
 * detect the right end. Reaching either end hands control to the shared FLMeteoVideoView through
 * scrollBefore or scrollAfter, and any counted scroll marks user interaction on it. resetScroll
 * lets the owner jump back to the start without that jump counting as a user scroll.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.custom.FLCustomHorizontalScrollView;
import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMeteoFifthView extends RelativeLayout {

    private FLCustomHorizontalScrollView meteoFifthScrollView = null;
    private LinearLayout meteoFifthLayout = null;
    /**
     * Total content width: one getValueInDP(60) per forecast cell plus one getValueInDP(20) for
     * the spacer. For 5 days that is 5×60 + 20 = 320 before conversion.
     */
    private int maxWidth = 0;
    private boolean twoColumns = false;
    /**
     * Width left for the strip after both side margins. When widthScroll + x equals maxWidth, the
     * right edge of the visible area has reached the end of the content.
     */
    private int widthScroll = 0;

    /**
     * Flips on each edge hit. The first hit calls the video view and sets the flag, and the next
     * edge hit only clears it, so the call happens on every second hit.
     */
    private boolean isPushed = false;
    /**
     * Set by resetScroll so that the scroll callback following the programmatic scrollTo is
     * swallowed instead of being handled as a user swipe.
     */
    private boolean resetScrolling = false;

    private FLMeteoVideoView meteoView = null;

    private FLWeather weather = null;
    private FLMainActivity activity = null;

    public FLMeteoFifthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
    }

    /**
     * twoColumns is assigned before construct because the margin computation there reads it. The
     * AttributeSet constructor leaves twoColumns false and meteoView null, and the scroll listener
     * uses meteoView on every callback that is not swallowed.
     */
    public FLMeteoFifthView(Context context, FLWeather weather, FLMeteoVideoView meteoView, boolean twoColumns) {
        super(context);
        activity = (FLMainActivity) context;
        this.weather = weather;
        this.meteoView = meteoView;
        this.twoColumns = twoColumns;
        construct();
        reloadDatas();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_meteo_fifth, this, true);
        meteoFifthScrollView = (FLCustomHorizontalScrollView) findViewById(R.id.meteoFifthScrollView);
        meteoFifthLayout = (LinearLayout) findViewById(R.id.meteoFifthLayout);
        int width = activity.getMetrics().widthPixels;
        // Both margins share the screenRatio term and the 10 term, and differ only in the last
        // term: 4 on the left and 6 on the right.
        int marginLeft = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 2, twoColumns)) + FLUtils.getValueInDP(activity, 10)
                + FLUtils.getValueInDP(activity, 4);
        int marginRight = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 2, twoColumns)) + FLUtils.getValueInDP(activity, 10)
                + FLUtils.getValueInDP(activity, 6);
        widthScroll = width - marginLeft - marginRight;
        meteoFifthScrollView.setOnScrollListener(new FLCustomHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(FLCustomHorizontalScrollView scrollView, int x, int y, int oldX, int oldY) {
                if (resetScrolling) {
                    resetScrolling = false;
                } else {
                    // Any scroll not swallowed by a reset marks user interaction on the video
                    // view, and the setter is called only while the flag is still false.
                    if (!meteoView.isInteractionUser()) {
                        meteoView.setInteractionUser(true);
                    }
                    // A leftward move that lands exactly on 0 counts as hitting the start. The
                    // right-end test needs exact equality, so it fires only when x lands precisely
                    // on maxWidth minus widthScroll.
                    if (oldX > x && x == 0) {
                        if (isPushed) {
                            isPushed = false;
                        } else {
                            isPushed = true;
                            // resetScrolling is left as it is here, so the next scroll callback
                            // goes through the normal checks.
                            meteoView.scrollBefore();
                        }
                    } else if (oldX < x && widthScroll + x == maxWidth) {
                        if (isPushed) {
                            isPushed = false;
                        } else {
                            isPushed = true;
                            meteoView.scrollAfter();
                        }
                    }
                }
            }
        });
    }

    public void resetScroll() {
        resetScrolling = true;
        meteoFifthScrollView.scrollTo(0, 0);
    }

    private void reloadDatas() {
        if (weather != null) {
            // The pattern EEEE with Locale.FRANCE gives the full French weekday name.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("EEEE", Locale.FRANCE);
            meteoFifthLayout.removeAllViews();
            ArrayList<FLForecast> times = weather.getDays();
            if (times != null && times.size() > 0) {
                for (int i = 0; i < times.size(); i++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FLUtils.getValueInDP(activity, 60), ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The title date is now plus idForecast whole days in milliseconds. An id of 2
                    // adds 2 × 86,400,000 ms, so the title names the weekday two days ahead.
                    String title = dateFormatter.format(new Date(System.currentTimeMillis() + times.get(i).getIdForecast() * 24 * 60 * 60 * 1000));
                    FLTimeWeatherView view = new FLTimeWeatherView(activity, title, times.get(i));
                    view.setLayoutParams(params);
                    meteoFifthLayout.addView(view);
                    maxWidth += FLUtils.getValueInDP(activity, 60);
                }
                // Rajouter ligne vide
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FLUtils.getValueInDP(activity, 20), ViewGroup.LayoutParams.WRAP_CONTENT);
                // The trailing 20-wide spacer is added only when there is at least one forecast.
                // Its width is counted in maxWidth, so the right-end test includes it.
                View v = new View(activity);
                v.setLayoutParams(params);
                meteoFifthLayout.addView(v);
                maxWidth += FLUtils.getValueInDP(activity, 20);
            }
        }
    }

}
