/*
 * Builds the pages of a weather ViewPager that repeats four page kinds without end. Each position
 * picks a view by position % 4, wraps it in an inflated RelativeLayout and attaches it to the
 * pager. All four kinds read the same FLWeather, and FLMeteoFourthView and FLMeteoFifthView pages
 * also share the FLMeteoVideoView, which is handed each such page as it is built. The items list
 * is read only once, for its size, to place MIDDLE.
 */
package galrolor.renlalor.renlalor.adapters;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.views.FLMeteoFifthView;
import galrolor.renlalor.renlalor.views.FLMeteoFirstView;
import galrolor.renlalor.renlalor.views.FLMeteoFourthView;
import galrolor.renlalor.renlalor.views.FLMeteoSecondView;
import galrolor.renlalor.renlalor.views.FLMeteoVideoView;

public class FLMeteoViewPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener  {

    private FLMainActivity context;

    public final static int HALF_MAX_VALUE = Integer.MAX_VALUE / 2;
    /**
     * Set once in the constructor: with 4 items, HALF_MAX_VALUE is 1073741823 and 1073741823 % 4
     * is 3, so MIDDLE is 1073741820, and since 1073741820 % 4 is 0 that position shows a
     * FLMeteoFirstView page.
     */
    public int MIDDLE = 0;

    public ViewPager viewPager;
    private FLWeather weather;
    private boolean twoColumns = false;
    private final ArrayList<Integer> items;
    /**
     * Must be non-null, because pages at positions 1 and 3 mod 4 pass it on and call its setters.
     */
    private FLMeteoVideoView meteoView;

    /**
     * An empty items list makes the modulo in the MIDDLE calculation throw ArithmeticException, so
     * at least one item is required.
     */
    public FLMeteoViewPagerAdapter(FLMainActivity activity, ArrayList<Integer> items, FLWeather weather, FLMeteoVideoView videoView, boolean twoColumns) {
        context = activity;
        this.items = items;
        this.weather = weather;
        this.meteoView = videoView;
        this.twoColumns = twoColumns;

        // Start position near the middle of the virtually endless pager, aligned on the item count
        MIDDLE = HALF_MAX_VALUE - HALF_MAX_VALUE % items.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE rebuilds every live page on notifyDataSetChanged, which constructs fresh
        // page views and registers them with the video view again.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        // Integer.MAX_VALUE pages let the user swipe either way from MIDDLE without reaching an
        // end. Positions stay non-negative, so position % 4 is 0 to 3 and pageView is always set.
        return Integer.MAX_VALUE;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void startUpdate(View container) {}

    @Override
    public Object instantiateItem(View parent, int position) {

        LayoutInflater mInflater = (LayoutInflater)
                parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View convertView = mInflater.inflate(R.layout.adapter_meteo, null);

        ViewHolder holder = new ViewHolder();
        holder.adapterMeteoLayout = (RelativeLayout) convertView.findViewById(R.id.adapterMeteoLayout);

        // Clears whatever children the inflated layout holds, so the chosen page view is its only
        // child.
        holder.adapterMeteoLayout.removeAllViews();
        View pageView = null;

        // One params object per page, making the chosen view fill the layout.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        // The page kind depends on position % 4 alone, not on items.size(); for example, positions
        // 1073741821 and 5 both give a FLMeteoFourthView.
        switch (position % 4) {
            case 0:
                FLMeteoFirstView firstView = new FLMeteoFirstView(context, weather);
                firstView.setLayoutParams(params);
                pageView = firstView;

                break;
            case 1:
                FLMeteoFourthView fourthView = new FLMeteoFourthView(context, weather, meteoView, twoColumns);
                fourthView.setLayoutParams(params);
                pageView = fourthView;
                // Any newly built FLMeteoFourthView is handed to the video view, even an
                // off-screen neighbour that the pager preloads.
                meteoView.setFourthView(fourthView);
                break;

            case 2:
                FLMeteoSecondView secondView = new FLMeteoSecondView(context, weather);
                secondView.setLayoutParams(params);
                pageView = secondView;
                break;
            case 3:
                FLMeteoFifthView fifthView = new FLMeteoFifthView(context, weather, meteoView, twoColumns);
                fifthView.setLayoutParams(params);
                pageView = fifthView;
                // loadAtState rewinds this page's days strip when the pager lands on it.
                meteoView.setFifthView(fifthView);
                break;
        }

        holder.adapterMeteoLayout.addView(pageView);

        ((ViewPager) parent).addView(convertView, 0);

        // The returned view is the page key matched by identity in isViewFromObject.
        return convertView;
    }

    @Override
    public void destroyItem(View container, int position, Object view) {

        ((ViewPager) container).removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void finishUpdate(View container) {}

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) { }

    @Override
    public Parcelable saveState() {
        // Nothing is saved, so after recreation the pages are rebuilt from the constructor's
        // fields.
        return null;
    }

    static class ViewHolder {

        RelativeLayout adapterMeteoLayout;
    }
}
