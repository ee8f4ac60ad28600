/*
 * Plays a looping background video picked from the weather's animation name, and drives a four-dot
 * page indicator over a view pager that advances by itself. loadWeather starts the video at once
 * or defers it to the activity's videoEnd callback, then sets up the adapter and page listener,
 * builds the dots, and starts MeteoTask. MeteoTask moves the pager one page forward every 2.5
 * seconds and reschedules itself. Any page change not marked by fromAutoScroll counts as user
 * interaction: it cancels the timer and sets interactionUser, which stops further auto-advance
 * until resetAutoScroll is called.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLMeteoViewPagerAdapter;
import galrolor.renlalor.renlalor.custom.FLCustomViewPager;
import galrolor.renlalor.renlalor.custom.FLTextureVideoView;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMeteoVideoView extends FrameLayout {

    /*********************************** PROPERTIES ***********************************/

    private static final String TAG = FLMeteoVideoView.class.getName();

    private FLMainActivity activity;

    private FLWeather weather;

    /**
     * Page keys 0 to 3 passed to the adapter; the list's size also sets the number of dots.
     */
    private ArrayList<Integer> views;

    private FLCustomViewPager meteoViewPager;
    private LinearLayout meteoViewPagerPageControl;

    private FLTextureVideoView meteoTextureVideo;

    private FLMeteoFourthView fourthView;
    private FLMeteoFifthView fifthView;

    private boolean twoColumns = false;
    /**
     * Set just before MeteoTask moves the pager, so onPageSelected can tell that move apart from a
     * user swipe and clear the flag.
     */
    private boolean fromAutoScroll = false;
    /**
     * Once true, MeteoTask's onPostExecute neither advances the pager nor schedules another step.
     */
    private boolean interactionUser = false;
    private boolean fromHorizontalScroll = false;
    /**
     * Last selected pager position. It can grow past 3 because scrollAfter and MeteoTask add one
     * without a bound; loadAtState maps it to a dot with modulo 4.
     */
    private int currentIndex = 0;

    /**
     * The pending auto-advance timer; it is cancelled before it is replaced on each restart.
     */
    private MeteoTask meteoTask;

    /*********************************** INIT ***********************************/

    public FLMeteoVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // The context must be an FLMainActivity, whose meteo start state, listener and
        // current-view slot this view uses.
        activity = (FLMainActivity)context;

        construct();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_meteo_video, this, true);

        meteoViewPager = (FLCustomViewPager)findViewById(R.id.meteoViewPager);
        meteoViewPagerPageControl = (LinearLayout)findViewById(R.id.meteoViewPagerPageControl);

        meteoTextureVideo = (FLTextureVideoView)findViewById(R.id.meteoTextureVideo);
    }

    /*********************************** PUBLIC ***********************************/

    public void loadWeather(FLWeather weather, boolean twoColumns) {
        this.twoColumns = twoColumns;
        this.weather = weather;

        if (weather != null) {
            // If the activity is not ready, the video waits for the videoEnd callback followed by
            // a 300 ms VideoTask pause; the pager is set up in either case.
            if (activity.isCanStartMeteo()) {
                startVideo();
            }
            else {
                activity.setMainListener(new FLMainActivity.FLMainListener() {
                    @Override
                    public void videoEnd() {
                        VideoTask videoTask = new VideoTask();
                        videoTask.startTask();
                    }
                });
            }

            views = new ArrayList<Integer>();
            views.add(0);
            views.add(1);
            views.add(2);
            views.add(3);

            // The adapter also receives this view, and the pager reference is assigned to it
            // before it is attached.
            FLMeteoViewPagerAdapter adapter = new FLMeteoViewPagerAdapter(activity, views, weather, this, twoColumns);
            adapter.viewPager = meteoViewPager;
            meteoViewPager.setAdapter(adapter);

            meteoViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

                @Override
                public void onPageSelected(int index) {
                    // Set on every selection, automatic or not; only its setter clears it.
                    fromHorizontalScroll = true;

                    // A selection caused by MeteoTask only consumes the flag. Any other source,
                    // whether a swipe, scrollBefore or scrollAfter, cancels the timer and marks
                    // user interaction.
                    if (fromAutoScroll) {
                        fromAutoScroll = false;
                    }
                    else {
                        if (meteoTask != null) {
                            meteoTask.cancel(true);
                            meteoTask = null;
                        }
                        interactionUser = true;
                    }

                    loadAtState(index);
                }

                @Override
                public void onPageScrollStateChanged(int state) {}
            });

            FLTracking.trackView(activity, "meteo");

            // The dots must exist before loadAtState(0), which lights the first one.
            constructPageControl();
            loadAtState(0);

            // Cancels a timer left from an earlier loadWeather, so a second call does not leave
            // two timers advancing the pager.
            if (meteoTask != null) {
                meteoTask.cancel(true);
            }

            meteoTask = new MeteoTask();
            meteoTask.startTask();
        }
    }

    private void startVideo() {
        activity.setCurrentMeteoView(this);

        int rawRessource = 0;

        // Maps the eight known animation names to bundled raw videos; the android.resource URI
        // built below from the package name and resource id lets the player open that file.
        if (weather.getAnimation().contentEquals("cloudy")) {
            rawRessource = R.raw.cloudy;
        }
        else if (weather.getAnimation().contentEquals("night")) {
            rawRessource = R.raw.night;
        }
        else if (weather.getAnimation().contentEquals("nt_cloudy")) {
            rawRessource = R.raw.nt_cloudy;
        }
        else if (weather.getAnimation().contentEquals("partlysunny")) {
            rawRessource = R.raw.partlysunny;
        }
        else if (weather.getAnimation().contentEquals("rain")) {
            rawRessource = R.raw.rain;
        }
        else if (weather.getAnimation().contentEquals("snow")) {
            rawRessource = R.raw.snow;
        }
        else if (weather.getAnimation().contentEquals("sunny")) {
            rawRessource = R.raw.sunny;
        }
        else if (weather.getAnimation().contentEquals("tstorms")) {
            rawRessource = R.raw.tstorms;
        }

        Uri video =  Uri.parse("android.resource://" + activity.getPackageName() + "/"
                                   + rawRessource);

        // The player is stopped before the new source is set, so a reload replaces the running
        // clip; looping keeps it playing behind the pages.
        meteoTextureVideo.stop();
        meteoTextureVideo.setScaleType(FLTextureVideoView.ScaleType.CENTER_CROP);
        meteoTextureVideo.setDataSource(activity, video);
        meteoTextureVideo.setLooping(true);
        meteoTextureVideo.play();
    }

    private void constructPageControl() {
        meteoViewPagerPageControl.removeAllViews();

        for (int i = 0; i < views.size(); i++) {
            LinearLayout.LayoutParams paramsForPageControl= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            ImageView pageControl = new ImageView(activity);

            // Every dot starts in the off state, and each dot except the first gets a 10dp left
            // margin.
            paramsForPageControl.setMargins(i != 0 ? FLUtils.getValueInDP(activity, 10) : 0, 0, 0, 0);
            pageControl.setBackgroundResource(R.drawable.page_control_off);
            pageControl.setLayoutParams(paramsForPageControl);
            meteoViewPagerPageControl.addView(pageControl);
        }
    }

    public void scrollBefore() {
        // Clearing the flag makes the resulting onPageSelected treat the move as user interaction,
        // which cancels auto-advance.
        fromAutoScroll = false;

        // At index 0 nothing happens, while scrollAfter has no upper check.
        if (currentIndex > 0) {
            meteoViewPager.setCurrentItem(currentIndex - 1, true);
        }
    }

    public void scrollAfter() {
        fromAutoScroll = false;

        meteoViewPager.setCurrentItem(currentIndex + 1, true);
    }

    public void resetAutoScroll() {
        // Resumes auto-advance after user interaction: both flags are cleared and a fresh 2.5
        // second timer replaces the old one.
        fromAutoScroll = false;
        interactionUser = false;

        if (meteoTask != null) {
            meteoTask.cancel(true);
        }

        meteoTask = new MeteoTask();
        meteoTask.startTask();
    }

    public void loadAtState(int state) {
        currentIndex = state;
        // Example: index 6 gives page 2, so the third dot is lit; page 3 is the last page and also
        // resets the fifth view's scroll.
        int page = state % 4;

        if (page == 3) {
            if (fifthView != null) {
                fifthView.resetScroll();
            }
        }

        // Every dot is switched off first, then only the dot at page is switched on.
        if (meteoViewPagerPageControl.getChildCount() > 0) {

            for (int j = 0; j <= meteoViewPagerPageControl.getChildCount() - 1; j++) {
                if (meteoViewPagerPageControl.getChildAt(j) instanceof ImageView) {
                    ImageView pageControl = (ImageView)meteoViewPagerPageControl.getChildAt(j);
                    pageControl.setBackgroundResource(R.drawable.page_control_off);

                    if (j == page) {
                        pageControl.setBackgroundResource(R.drawable.page_control_on);
                    }
                }
            }
        }
    }

    /*********************************** GETTER AND SETTER ***********************************/

    public boolean isInteractionUser() {
        return interactionUser;
    }

    public void setInteractionUser(boolean interactionUser) {
        this.interactionUser = interactionUser;
    }

    public void stopMediaPlayer() {
        meteoTextureVideo.stopPlayer();
    }

    public FLMeteoFourthView getFourthView() {
        return fourthView;
    }

    public void setFourthView(FLMeteoFourthView fourthView) {
        this.fourthView = fourthView;
    }

    public FLMeteoFifthView getFifthView() {
        return fifthView;
    }

    public void setFifthView(FLMeteoFifthView fifthView) {
        this.fifthView = fifthView;
    }

    public boolean isFromHorizontalScroll() {
        return fromHorizontalScroll;
    }

    public void setFromHorizontalScroll(boolean fromHorizontalScroll) {
        this.fromHorizontalScroll = fromHorizontalScroll;
    }

    /*********************************** ASYNCTASK ***********************************/

    private class VideoTask extends FLAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // The 300 ms wait runs in doInBackground, and startVideo runs after it in
                // onPostExecute.
                SystemClock.sleep(300);
            }
            catch (Exception e) {

            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            startVideo();
        }
    }

    private class MeteoTask extends FLAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Sets the auto-advance interval to 2.5 seconds.
                SystemClock.sleep(2500);
            }
            catch (Exception e) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Checked when the wait ends, so interaction during the wait stops both the advance
            // and the chain.
            if (!interactionUser) {
                // Set before setCurrentItem so that the onPageSelected it triggers sees the move
                // as automatic.
                fromAutoScroll = true;
                meteoViewPager.setCurrentItem(currentIndex + 1, true);

                if (meteoTask != null) {
                    meteoTask.cancel(true);
                }

                // Schedules the next step, giving one page every 2.5 seconds while no interaction
                // occurs.
                meteoTask = new MeteoTask();
                meteoTask.startTask();
            }
        }
    }
}
