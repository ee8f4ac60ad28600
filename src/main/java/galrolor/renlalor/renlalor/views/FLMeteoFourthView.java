/*
 * Shows a horizontally scrolling strip with one cell per hourly forecast, each titled with the
 * hour followed by :00, plus a blank spacer at the end. construct works out the visible scroll
 * width and installs a listener. reloadDatas adds the cells and adds up their widths into
 * maxWidth, which the listener compares with the scroll position to detect the right end. Hitting
 * either end passes control to the FLMeteoVideoView through scrollBefore or scrollAfter, and any
 * counted scroll marks user interaction there. resetScroll returns the strip to the start without
 * that move counting.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.custom.FLCustomHorizontalScrollView;
import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMeteoFourthView extends RelativeLayout {

    private FLCustomHorizontalScrollView meteoFourthScrollView = null;
    private LinearLayout meteoFourthLayout = null;
    private int maxWidth = 0;
    private boolean twoColumns = false;
    /**
     * Screen width less both margins. Together with maxWidth it locates the right end, where
     * widthScroll + x equals maxWidth.
     */
    private int widthScroll = 0;

    /**
     * Flips on each edge hit, so the video view is called on one hit and the next hit is absorbed.
     */
    private boolean isPushed = false;
    private boolean resetScrolling = false;

    private FLMeteoVideoView meteoView = null;

    private FLWeather weather = null;
    private FLMainActivity activity = null;

    public FLMeteoFourthView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
    }

    /**
     * The fields are assigned before construct because the margin computation reads twoColumns,
     * and the listener installed there uses meteoView. With the AttributeSet constructor,
     * meteoView stays null.
     */
    public FLMeteoFourthView(Context context, FLWeather weather, FLMeteoVideoView meteoView, boolean twoColumns) {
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
        mInflater.inflate(R.layout.view_meteo_fourth, this, true);
        meteoFourthScrollView = (FLCustomHorizontalScrollView) findViewById(R.id.meteoFourthScrollView);
        meteoFourthLayout = (LinearLayout) findViewById(R.id.meteoFourthLayout);
        int width = activity.getMetrics().widthPixels;
        int marginLeft = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 2, twoColumns)) + FLUtils.getValueInDP(activity, 10)
                + FLUtils.getValueInDP(activity, 4);
        int marginRight = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 2, twoColumns)) + FLUtils.getValueInDP(activity, 10)
                + FLUtils.getValueInDP(activity, 6);
        widthScroll = width - marginLeft - marginRight;
        meteoFourthScrollView.setOnScrollListener(new FLCustomHorizontalScrollView.OnScrollListener() {
            @Override
            public void onScrollChanged(FLCustomHorizontalScrollView scrollView, int x, int y, int oldX, int oldY) {
                // A pending reset consumes exactly one callback, whichever direction that callback
                // moved.
                if (resetScrolling) {
                    resetScrolling = false;
                } else {
                    if (!meteoView.isInteractionUser()) {
                        meteoView.setInteractionUser(true);
                    }
                    if (oldX > x && x == 0) {
                        if (isPushed) {
                            isPushed = false;
                        } else {
                            isPushed = true;
                            // Setting resetScrolling here makes the next scroll callback after
                            // scrollBefore be skipped entirely, including its interaction and edge
                            // checks.
                            resetScrolling = true;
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
        meteoFourthScrollView.scrollTo(0, 0);
    }

    private void reloadDatas() {
        if (weather != null) {
            meteoFourthLayout.removeAllViews();
            ArrayList<FLForecast> times = weather.getHours();
            if (times != null && times.size() > 0) {
                for (int i = 0; i < times.size(); i++) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FLUtils.getValueInDP(activity, 60), ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The forecast id is used directly as the hour with no zero padding, so an id
                    // of 14 gives 14:00 and an id of 9 gives 9:00.
                    String title = times.get(i).getIdForecast() + ":00";
                    FLTimeWeatherView view = new FLTimeWeatherView(activity, title, times.get(i));
                    view.setLayoutParams(params);
                    meteoFourthLayout.addView(view);
                    // Each cell adds one getValueInDP(60) to maxWidth. With the spacer, 12 hourly
                    // cells give 12×60 + 20 = 740 before each amount is converted.
                    maxWidth += FLUtils.getValueInDP(activity, 60);
                }
                // Rajouter ligne vide
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(FLUtils.getValueInDP(activity, 20), ViewGroup.LayoutParams.WRAP_CONTENT);
                // The spacer exists only when there is at least one forecast and is counted in
                // maxWidth, so the right end is reached only after it.
                View v = new View(activity);
                v.setLayoutParams(params);
                meteoFourthLayout.addView(v);
                maxWidth += FLUtils.getValueInDP(activity, 20);
            }
        }
    }

}
