/*
 * Supplies the article pages of a ViewPager, one FLNews per page, each shown in an inflated
 * FLNewsScrollView that loads its news with the shared activity, the timeline fragment and the
 * full item list. instantiateItem builds and attaches a page and records its scroll view by
 * position, and destroyItem detaches the page. Taps on a page's left or right side are forwarded
 * to the adapter's FLPagerClickListener when one is set.
 */
package galrolor.renlalor.renlalor.adapters;

import android.app.Activity;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;

public class FLArticlePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener  {

    private FLMainActivity activity;
    private FLTimelineFragment fragment;
    /**
     * Maps a page position to the scroll view last built for it; getMapScrollView hands out this
     * same map, so callers see and can change the live entries.
     */
    private HashMap<Integer, FLNewsScrollView> mapScrollView = new HashMap<Integer, FLNewsScrollView>();

    public interface FLPagerClickListener {
        void leftClick();

        void rightClick();
    }

    public ViewPager viewPager;

    /**
     * Kept by reference: getCount reads its size each time, so after the list changes
     * notifyDataSetChanged must be called, or ViewPager throws IllegalStateException on the count
     * mismatch.
     */
    private final ArrayList<FLNews> items;

    public FLArticlePagerAdapter(FLMainActivity activity, ArrayList<FLNews> items, FLTimelineFragment myfragment) {
        this.activity = activity;
        this.items = items;
        fragment = myfragment;
    }

    public FLPagerClickListener getClickListener() {
        return clickListener;
    }

    public void setClickListener(FLPagerClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Read at tap time by each page's forwarding listener, so replacing it redirects taps on
     * existing pages, but pages built while it was null never forward.
     */
    private FLPagerClickListener clickListener;

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes every notifyDataSetChanged destroy and rebuild all live pages, so
        // each page shows the current item at its position.
        return POSITION_NONE;
    }

    @Override
    public int getCount() {
        return items.size();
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
    public Object instantiateItem(View parent, int position) {

        final FLArticlePagerAdapter.ViewHolder holder = new FLArticlePagerAdapter.ViewHolder();

        LayoutInflater mInflater = (LayoutInflater)
                parent.getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout's root parameters are dropped and ViewPager
        // supplies its own when the view is added.
        View convertView = mInflater.inflate(R.layout.adapter_article, null);

        holder.adapterArticleScrollView = (FLNewsScrollView) convertView.findViewById(R.id.adapterArticleScrollView);
        holder.adapterArticleScrollView.setTimelineFragment(fragment);

        FLNews news = items.get(position);
        holder.adapterArticleScrollView.loadWithNews(activity, news, position, true, false, FLUtils.FLArticleViewSource.FLArticleViewSourceTimeline, items);

        if (clickListener != null) {
            holder.adapterArticleScrollView.setClickListener(new FLNewsScrollView.FLClickListener() {
                @Override
                public void leftClick() {
                    clickListener.leftClick();
                }

                @Override
                public void rightClick() {
                    clickListener.rightClick();
                }
            });
        }

        // The scroll view last built for a position is recorded, so a page rebuilt after a swipe
        // or notifyDataSetChanged replaces the detached one. destroyItem never removes entries.
        mapScrollView.put(position, holder.adapterArticleScrollView);

        ((ViewPager) parent).addView(convertView, 0);

        // The root view doubles as the page key that isViewFromObject compares by identity.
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
    public void startUpdate(View container) {}

    @Override
    public void finishUpdate(View container) {}

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) { }

    @Override
    public Parcelable saveState() {
        // No state is saved, so restoreState has nothing to apply and pages are rebuilt from
        // items.
        return null;
    }

    static class ViewHolder {
        FLNewsScrollView adapterArticleScrollView;
    }

    public HashMap<Integer, FLNewsScrollView> getMapScrollView() {
        return mapScrollView;
    }

}
