/*
 * Shows a swipeable pager of news articles, opened at a chosen position, and sets up the host
 * activity's navigation bar with back and share buttons. The caller must pass the news list, the
 * start index and the timeline fragment through the setters before the view is built, because
 * construct hands them to FLArticlePagerAdapter and jumps to index. index holds the current
 * position: page selection writes it, and the share button and the adapter's left/right clicks
 * read it.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLArticlePagerAdapter;
import galrolor.renlalor.renlalor.custom.FLCustomViewPager;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;

public class FLArticleFragment extends Fragment {

	private FLMainActivity activity;
	
	private FLCustomViewPager articlePager;
	
	private ArrayList<FLNews> news;
	
	private int index;
	private FLArticlePagerAdapter adapter;
	
	private FLTimelineFragment fragment;
	
	/**
	 * The cast means the host must be an FLMainActivity, otherwise attaching throws
	 * ClassCastException.
	 */
	@Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (FLMainActivity) activity;
    }
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_article, null);
    }
	
	@Override
	public void onActivityCreated (Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initNavbar();
		construct();
	}
	
	public void initNavbar() {
		activity.setBackButtonHidden(false, true);
		activity.setRightTitle("");
		activity.setRightButtonHidden(true);
		activity.setShareHidden(false);
		
		activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.back(true);
			}
		});
		
		activity.getNavShareButton().setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the article at index, so news must be set and index must lie within its
				// bounds when the button is pressed.
				FLTracking.trackEvent(activity, "partage", String.valueOf(news.get(index).getIdNews()), news.get(index).getEditor().getName(), 0);
				
				FLUtils.shareNews(activity, news.get(index));
			}
		});
	}
	
	
	private void construct() {
		
		articlePager = (FLCustomViewPager) getView().findViewById(R.id.articlePager);
		
		adapter = new FLArticlePagerAdapter(activity, news, fragment);
		// The pager is handed to the adapter before setAdapter, so it is already in place when the
		// pager starts asking the adapter for pages.
		adapter.viewPager = articlePager;
		articlePager.setAdapter(adapter);
		
		articlePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					// Any playing video is stopped before the new position is recorded.
					activity.stopVideo();
					index = position;
					
					// The adapter's map may hold no scroll view for this position, in which case
					// nothing is reloaded.
					FLNewsScrollView scrollView = adapter.getMapScrollView().get(position);
					if (scrollView != null) {
						scrollView.loadTopLayout();
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				}
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
		
		articlePager.setCurrentItem(index);
		
		adapter.setClickListener(new FLArticlePagerAdapter.FLPagerClickListener() {
			
			@Override
			public void rightClick() {
				// Moves by one page from the stored index; ViewPager clamps the target to the
				// valid range, so index 4 of 5 pages stays on the last page.
				articlePager.setCurrentItem(index + 1, true);
			}
			
			@Override
			public void leftClick() {
				articlePager.setCurrentItem(index - 1, true);
			}
		});
	}

//Getter Setter

public int getIndex() {
	return index;
}

public void setIndex(int index) {
	this.index = index;
}

public ArrayList<FLNews> getNews() {
	return news;
}

public void setNews(ArrayList<FLNews> news) {
	this.news = news;
}

public FLTimelineFragment getFragment() {
	return fragment;
}

public void setFragment(FLTimelineFragment fragment) {
	this.fragment = fragment;
}

public FLArticlePagerAdapter getAdapter() {
	return adapter;
}

public void setAdapter(FLArticlePagerAdapter adapter) {
	this.adapter = adapter;
}
	
}
