/*
 * Serves a fixed list of FLTutorielView pages to a ViewPager. The pager gets the page total from
 * getCount. instantiateItem attaches the listed view for a position to the container, and
 * destroyItem detaches it again. isViewFromObject matches by identity, because each page's key
 * object is the view itself.
 */
package galrolor.renlalor.renlalor.adapters;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.views.FLTutorielView;

/**
 * Pager of the tutorial pages, one FLTutorielView per page, in list order.
 */
public class FLTutorielViewPagerAdapter extends PagerAdapter {

    public ViewPager viewPager;

    private final ArrayList<FLTutorielView> items;

    /**
     * Keeps the caller's list itself, not a copy, so a change to that list needs
     * notifyDataSetChanged before the pager sees it.
     */
    public FLTutorielViewPagerAdapter(FLMainActivity activity, ArrayList<FLTutorielView> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = items.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
