/*
 * Lists the news passed in through setNews as the result of a search run by the owning
 * FLMainSearchFragment. setMainFragment must be called before onActivityCreated, because
 * initNavbar uses it. Clicking an item marks it read, opens an FLArticleFragment at its position
 * in a copy of the list and swaps the close and back buttons. After a 700 ms delay, RefreshTask
 * redraws this list and the timeline's row.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLTimelineAdapter;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;

public class FLSearchResultFragment extends ListFragment {
	private FLTimelineAdapter adapter;
	private FLMainActivity activity;
	private ArrayList<Object> datas;
	ArrayList<FLNews> news;
	private FLNews readedNews;
	private FLMainSearchFragment mainFragment;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search_result, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initNavbar();
		construct();
		reloadDatas();
	}

	public void initNavbar(){
		mainFragment.hideCloseButton(false);
		mainFragment.hideBackButton(true);
	}

	private void construct(){	
	}
	
	private void reloadDatas(){
		// A null or empty news list clears the adapter instead of showing stale rows.
		if(news!= null && news.size()>0){
			datas = new ArrayList<Object>();
			datas.addAll(news);
			adapter = new FLTimelineAdapter(activity, R.layout.adapter_news, datas,this,false);
			setListAdapter(adapter);
		}
		else
			setListAdapter(null);
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if(datas != null &&datas.size() != 0){
			Object item = datas.get(position);
			if(item instanceof FLNews ){
				FLNews tmpNews = ((FLNews)item);
				tmpNews.setRead(true);
				FLArticleDAO.readNewsWithId(activity,tmpNews.getIdNews());
				readedNews = tmpNews;
				// The article index is found by matching ids in news; if no id matches, it stays
				// 0.
				int index = 0;
				if(news!= null && news.size()!=0){
					for(int i = 0; i <news.size();i++){
						if(news.get(i).getIdNews() == tmpNews.getIdNews()){
							index = i;
							break;
						}
					}
					
					// Passes a copy so the article fragment does not share this fragment's list
					// object.
					ArrayList<FLNews> tmpArray = new ArrayList<FLNews>();
					tmpArray.addAll(news);
					
					FLArticleFragment newFragment = new FLArticleFragment();
					newFragment.setIndex(index);
					newFragment.setFragment(getTimelineFragment());
					newFragment.setNews(tmpArray);
					
					mainFragment.pushFragment(newFragment, true);
					mainFragment.hideCloseButton(true);
					mainFragment.hideBackButton(false);
					new RefreshTask().startTask();
					FLTracking.trackEvent(activity, "Article_read", String.valueOf(tmpNews.getIdNews()), tmpNews.getEditor().getName(), 0L);
				}
			}
		}
	}
	
	public ArrayList<FLNews> getNews() {
		return news;
	}

	public void setNews(ArrayList<FLNews> news) {
		this.news = news;
	}
	
	/**
	 * Returns the first FLTimelineFragment in the activity's history, or null when there is none.
	 */
	private FLTimelineFragment getTimelineFragment(){
		if(activity.getHistoryFragment()!= null && activity.getHistoryFragment().size()>0){
			 for(Fragment f : activity.getHistoryFragment()){
				if(f instanceof FLTimelineFragment){
					return (FLTimelineFragment)f;
				}
			}
		}
		return null;
	}
	
	public FLMainSearchFragment getMainFragment() {
		return mainFragment;
	}

	public void setMainFragment(FLMainSearchFragment mainFragment) {
		this.mainFragment = mainFragment;
	}

	/**
	 * Sleeps 700 ms off the UI thread, then redraws this list and asks the timeline, if present,
	 * to reload the news that was just read.
	 */
	private class RefreshTask extends FLAsyncTask{

		@Override
		protected Void doInBackground(Void... params) {
			SystemClock.sleep(700);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if(adapter!= null)
				adapter.notifyDataSetChanged();
			FLTimelineFragment fragment = getTimelineFragment();
			if(fragment != null && readedNews != null)
				fragment.reloadList(readedNews);
		}
	}
}
