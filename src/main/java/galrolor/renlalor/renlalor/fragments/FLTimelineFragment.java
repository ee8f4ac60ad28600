/*
 * Shows a category's news timeline, first from the local article store and then refreshed from the
 * web service, with widget rows mixed in and further pages fetched as the user nears the end.
 * reloadDatas fills the list from the store at once and starts LoadNewsTask, which replaces the
 * category's stored news and rebuilds the adapter; onScroll triggers LoadMoreTask, which appends
 * only news not already shown. List positions index datas (news plus widgets), while article
 * indexes go into newsArray (news only). On large landscape and extra-large screens the list
 * narrows and a right pane shows the chosen article.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;

import org.json.JSONArray;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.adapters.FLTimelineAdapter;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.sqlite.FLWidgetDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLCategoriesBarView;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLTimelineFragment extends ListFragment implements AbsListView.OnScrollListener {
	
	private FLTimelineAdapter adapter;
	/**
	 * Latest page read back from the store, written by both background tasks and read in their
	 * onPostExecute; package-private, unlike the other lists.
	 */
	ArrayList<FLNews> news;
	/**
	 * Every news item shown so far, without widget rows; article indexes passed to the detail view
	 * and the right pane point into this list.
	 */
	private ArrayList<FLNews> newsArray;
	private ArrayList<FLCategory> categories = null;
	/**
	 * Rows backing the adapter: news with widgets inserted at their positions, so list click
	 * positions index this list, not newsArray.
	 */
	private ArrayList<Object> datas;
	/**
	 * Only one refresh task is kept; startLoadNewsTask cancels the previous one before starting
	 * another.
	 */
	private LoadNewsTask loadNewsTask;
	private FLCategory currentCategory;
	private FLMainActivity activity;

	private View footerView;
	private LinearLayout timelineLeftContentLayout, timelineRightContentLayout;
	private FLCategoriesBarView timelineCategoriesBarView;
	private SwipeRefreshLayout timelineSwipeRefreshLayout;
	private ProgressDialog loadDialog;
	private TextView timelineConnexionTextView;
	
	/**
	 * Set while a LoadMoreTask is running so repeated scroll callbacks start only one page load.
	 */
	private boolean loadingToken = false;
	/**
	 * True once a page came back short of FLUtils.NEWS_LIMIT; it stops paging and hides the
	 * footer.
	 */
	private boolean lastPageLoaded = false;
	/**
	 * Makes the first load of category 1 run a second refresh once; pull-to-refresh on category 1
	 * clears it to repeat that.
	 */
	private boolean categoriesLoaded = false;
	/**
	 * True from reloadDatas until LoadNewsTask finishes; the splash listener shows the dialog only
	 * while it holds.
	 */
	private boolean isSearching = false;
	
	/**
	 * Paging start for LoadMoreTask, set from newsArray before the request and to the datas size
	 * once rows are appended.
	 */
	private int offset = 0;
	/**
	 * Row positions of the traffic and weather widgets, -1 when none; scrollWeather counts scroll
	 * callbacks during weather interaction.
	 */
	private int positionMap = -1, positionWeather = -1, scrollWeather = 0;
	/**
	 * Set by resizeTimeline on large landscape or extra-large screens; passed to every adapter and
	 * decides whether a click opens the right pane.
	 */
	private boolean twoColumns = false;
	/**
	 * Id of the news highlighted in the right pane, 0 until loadRightArticle runs.
	 */
	private int currentSelected = 0;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// The host must be FLMainActivity; any other activity makes this cast throw.
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_timeline, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		initNavbar();
		
		construct();
		
		reloadDatas(true);
	}
	
	public void initNavbar() {
		// Back Button
		activity.getNavBackButton().setOnClickListener(null);
		activity.setBackButtonHidden(true, true);
		
		// Right Button
		activity.setRightButtonHidden(true);
		
		// Share Button
		activity.setShareHidden(true);
	}
	
	public FLCategory getCurrentCategory() {
		return currentCategory;
	}
	
	private void construct() {
		// With no view yet nothing is looked up, and the later reloadDatas call would then hit
		// null fields.
		if (getView() != null) {
			timelineCategoriesBarView = (FLCategoriesBarView) getView().findViewById(R.id.timelineCategoriesBarView);
			FLUtils.scaleView(activity, timelineCategoriesBarView, FLUtils.LayoutType.LinearLayout, false);
			
			timelineLeftContentLayout = (LinearLayout) getView().findViewById(R.id.timelineLeftContentLayout);
			timelineRightContentLayout = (LinearLayout) getView().findViewById(R.id.timelineRightContentLayout);
			
			// Called with init true, so it only sizes the columns and builds no adapter before the
			// footer is added.
			resizeTimeline(true);
			
			// paging footer
			LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The footer is added before any adapter is set, which older Android list views
			// require; it is not selectable and stays hidden until onScroll shows it.
			footerView = layoutInflater.inflate(R.layout.listview_footer_loading, getListView(), false);
			footerView.setVisibility(View.GONE);
	        getListView().addFooterView(footerView, null, false);
	        
	        // init list event
	        getListView().setOnScrollListener(this);
	        
	        RelativeLayout timelineContentLayout = (RelativeLayout) getView().findViewById(R.id.timelineContentLayout);
			FLUtils.scaleView(activity, timelineContentLayout, FLUtils.LayoutType.LinearLayout, false);
			
			timelineConnexionTextView = (TextView) getView().findViewById(R.id.timelineConnexionTextView);
			
			loadDialog = new ProgressDialog(activity);
			loadDialog.setMessage(getResources().getString(R.string.chargement_nouveaux_articles));
			loadDialog.setIndeterminate( true );
			loadDialog.setCancelable(true);
			
			timelineSwipeRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.timelineSwipeRefreshLayout);
			timelineSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					// When online, the progress bar restarts at 0 and a full refresh runs;
					// currentCategory must already be set here.
					if (isOnline()) {
						updateProgress(0);
						
						if (currentCategory.getIdCategory() == 1) {
							categoriesLoaded = false;
						}
						
						timelineConnexionTextView.setVisibility(View.GONE);
						
						startLoadNewsTask();
					} else {
						// Offline: stop the spinner right away so it does not keep turning, and
						// only show the error.
						timelineSwipeRefreshLayout.setRefreshing(false);
						
						// show error message if offline
						AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
						alertDialog.setTitle(getResources().getString(R.string.une_erreur));
						alertDialog.setMessage(getResources().getString(R.string.verifier_connexion_internet));
						alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(android.R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
						    	public void onClick(DialogInterface dialog, int which) {
						    		dialog.cancel();
						    	}
						    });
					
						alertDialog.show();
					}
				}
            });

			timelineSwipeRefreshLayout.setColorSchemeResources(R.color.app);
			
			timelineConnexionTextView.setVisibility(View.GONE);
			
			timelineCategoriesBarView.setBarListener(new FLCategoriesBarView.FLBarListener() {
				@Override
				public void selectAction(FLCategory flCategory) {
					currentCategory = flCategory;
					
					selectCategoryAction();
				}
			});
			
			final PublisherAdView newsScrollViewBanner = (PublisherAdView) getView().findViewById(R.id.timelineBanner);
			
			newsScrollViewBanner.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					super.onAdLoaded();
					
					// The banner is only made visible once an ad has actually loaded.
					newsScrollViewBanner.setVisibility(View.VISIBLE);
				}
			});
			
			PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();
			
			newsScrollViewBanner.loadAd(adRequest);
		}
	}
	
	/**
	 * Cancelling before replacing keeps a slower earlier request from rebuilding the list after a
	 * newer one.
	 */
	private void startLoadNewsTask() {
		if (loadNewsTask != null) {
			loadNewsTask.cancel(true);
			loadNewsTask = null;
		}

		loadNewsTask = new LoadNewsTask();
		loadNewsTask.startTask();
	}
	
	private void loadMoreNews() {
		// Both guards keep this from firing again while a page is loading or after the last short
		// page.
		if (!loadingToken && !lastPageLoaded) {
			loadingToken = true;
			
			if (newsArray != null) {
				// Counts the news only: the server and the store page news, without the widget rows.
				offset = newsArray.size();
			} else {
				offset = 0;
			}
			
			// LoadMoreTask clears loadingToken when its result arrives.
			new LoadMoreTask().startTask();
		}
	}
	
	public void reloadDatas(boolean reload) {
		// Marks a load in progress so the deferred splash listener knows whether the dialog is
		// still needed.
		isSearching = true;
		
		updateProgress(0);
	
		timelineConnexionTextView.setVisibility(View.GONE);
		
		// hide load more
		footerView.setVisibility(View.GONE);
		
		// While the splash is showing, the loading dialog waits for the splash video to end and is
		// shown then only if the load has not finished; the listener is removed once used.
		if (activity.getMainSplashLayout().getVisibility() == View.VISIBLE || activity.getMainSplashImageLayout().getVisibility() == View.VISIBLE) {
			activity.setMainListener(new FLMainActivity.FLMainListener() {
				@Override
				public void videoEnd() {
					if (isSearching) {
						loadDialog.show();
						
						activity.setMainListener(null);
					}
				}
			});
		} else {
			// Otherwise the dialog appears at once, unless the activity is changing.
			if (!activity.isChanging()) {
				loadDialog.show();
			}
		}
		
		datas = new ArrayList<Object>();

		if (news != null) {
			news.clear();
		}
		
		if (datas != null) {
			datas.clear();
		}
		
		if (newsArray != null) {
			newsArray.clear();
		}
		
		// Detaching the adapter first keeps the list from drawing the cleared lists.
		setListAdapter(null);
		
		// reloadBar only runs when asked; a category pick keeps the current bar and its
		// currentCategory.
		if (reload) {
			reloadBar();
		}
		
		if (currentCategory != null) {
			// Cached news for the category is shown at once; LoadNewsTask started below replaces
			// it with fresh data.
			news = FLArticleDAO.newsWithIdCategory(activity, -1, currentCategory.getIdCategory(), null, FLUtils.NEWS_LIMIT, 0);
		} else {
			news = FLArticleDAO.newsWithIdCategory(activity, 1, 1, null, FLUtils.NEWS_LIMIT, 0);
		}
		
		if (news != null && news.size() > 0) {
			datas.addAll(news);
			
			adapter = new FLTimelineAdapter(activity, R.layout.adapter_news, datas, this, twoColumns);
			setListAdapter(adapter);
		} else {
			setListAdapter(null);
		}
		
		if (twoColumns) {
			loadRightArticle(0);
		}
		
		startLoadNewsTask();
	}
	
	private void reloadBar() {
		// Favorites mode uses one local category with id 0 instead of the stored list.
		if (activity.isFavorites()) {
			categories = new ArrayList<FLCategory>();
			
			FLCategory category = new FLCategory();
			category.setName("Favoris");
			category.setIdCategory(0);
			
			categories.add(category);
		} else {
			categories = FLArticleDAO.categories(activity);
		}
		
		int tmpPriority = 0;
		
		int priority = -1;
		
		// The first category flagged selected becomes current; with none flagged the first one is
		// used, and with no categories currentCategory is left unchanged.
		if (categories != null && categories.size() > 0) {
			for (tmpPriority = 0; tmpPriority < categories.size(); tmpPriority++) {
				if (categories.get(tmpPriority).isSelected()) {
					currentCategory = categories.get(tmpPriority);
					
					priority = tmpPriority;
					
					break;
				}
			}
			
			if (priority == -1) {
				currentCategory = categories.get(0);
			}
		}
		
		final int selectedPriority = priority;
		
		// Posted to the UI thread because LoadNewsTask calls reloadBar from its background thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// An index is only passed when the selected category is not the first one.
				if (selectedPriority > 0) {
					timelineCategoriesBarView.initWithIndex(selectedPriority);
				}
				
				timelineCategoriesBarView.loadCategories(activity, categories);
			}
		});
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Paging starts once the last visible row is within 10 rows of the end: first 30, visible
		// 5, total 44 gives 35 >= 34, so it loads.
		int more = 10;
		
		int last = firstVisibleItem+visibleItemCount;
		
		// Weather handling: while the user touches the weather view (not by horizontal scroll),
		// every seventh consecutive callback resets its auto scroll, counting 0 to 6 then back to
		// 1.
		if (positionWeather > 0 && activity.getCurrentMeteoView() != null) {
			if (activity.getCurrentMeteoView().isInteractionUser() && !activity.getCurrentMeteoView().isFromHorizontalScroll()) {
				if (scrollWeather > 5) {
					scrollWeather = 0;
					
					activity.getCurrentMeteoView().resetAutoScroll();
				}
				
				scrollWeather++;
			} else {
				scrollWeather = 0;
			}
			
			if (activity.getCurrentMeteoView().isFromHorizontalScroll()) {
				activity.getCurrentMeteoView().setFromHorizontalScroll(false);
			}
			
			// The weather player stops once the row leaves view: with positionWeather 4, first
			// visible 7 gives 6 < 7, so it stops and the view is dropped.
			if (positionWeather+2 < firstVisibleItem || positionWeather > last) {
				activity.getCurrentMeteoView().stopMediaPlayer();
				
				activity.setCurrentMeteoView(null);
			}
		}
		
		boolean loadMore = (firstVisibleItem+visibleItemCount) >= totalItemCount - more;

		// do not load more if list is empty
		if (newsArray == null || newsArray.size() == 0) {
			return;
		}

		int newsArraySize = newsArray.size();
		
		boolean isEnought = false;
		
		// The footer shows only while more pages can come and an adapter is set.
		if (lastPageLoaded || getListAdapter() == null) {
			footerView.setVisibility(View.GONE);
			
			isEnought = true;
		} else {
			footerView.setVisibility(View.VISIBLE);
			
			isEnought = false;
		}
		
		if (newsArraySize > 0 && loadMore && !isEnought) {
			loadMoreNews();
		}
	}

	@Override public void onScrollStateChanged(AbsListView view, int scrollState) { }
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		// position indexes datas, so widget rows come out as FLWidget objects.
		if (datas == null || datas.size() == 0) {
			return;
		}
		
		Object object = datas.get(position);
		
		if (object instanceof FLNews) {
			FLNews tmpNews = (FLNews) object;
			tmpNews.setRead(true);
			
			FLArticleDAO.readNewsWithId(activity, tmpNews.getIdNews());
			
			if (newsArray != null && newsArray.size() != 0) {
				int i = 0;
				
				int index = 0;
				
				// Finds the clicked news in newsArray, which has no widget rows; if it is not
				// found, index stays 0.
				for (i = 0; i < newsArray.size(); i++) {
					if (newsArray.get(i).getIdNews() == tmpNews.getIdNews()) {
						index = i;
						
						break;
					}
				}
				
				// The detail fragment gets its own copy so later page loads do not change the list
				// it pages through.
				ArrayList<FLNews> tmpArray = new ArrayList<FLNews>();
				tmpArray.addAll(newsArray);
				
				if (twoColumns) {
					loadRightArticle(index);
				} else {
					FLArticleFragment detailNewsFragment = new FLArticleFragment();
					detailNewsFragment.setIndex(index);
					detailNewsFragment.setFragment(this);
					detailNewsFragment.setNews(tmpArray);
					
					activity.pushFragment(detailNewsFragment, true);
					// Redraws the list after 700 ms so the row marked read shows its new state
					// behind the pushed article.
					new RefreshTask().startTask();
				}
				
				FLTracking.trackEvent(activity, "Article_read", String.valueOf(tmpNews.getIdNews()), tmpNews.getEditor().getName(), 0L);
			}
		} else {
			if (object instanceof FLWidget) {
				FLTracking.trackView(activity, "credits");
				
				FLWidget widget = (FLWidget) object;
				
				// Only the source widget reacts to a click: it opens the contact page in a web
				// view with a query string of app, theme, language, title and subject, plus the
				// stored pseudo when one is set.
				if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSource) {
					String url = getResources().getString(R.string.k_url_contact);
					
					String title = "Proposition d'une source";
					String subject = "Proposition d'une source depuis l'application Android";
					
					String postString = "?os=android&lang=";
					
					postString += "fr";
					
					postString += "&isTheme=";
					postString += getResources().getString(R.string.theme_app);
					
					postString += "&idApp=";
					postString += getResources().getString(R.string.id_app);
					
					String pseudo = PreferenceManager.getDefaultSharedPreferences(activity).getString("pseudo", "");
					
					if (pseudo != null && pseudo.length() > 0) {
						postString += "&pseudo=";
						postString += pseudo;
					}
			
					postString += "&app=";
					postString += getResources().getString(R.string.app_name);
					
					postString += "&title=";
					postString += title;
					
					postString += "&subject=";
					postString += subject;
					
					FLWebviewFragment fragment = new FLWebviewFragment();
					fragment.setPost(postString);
					fragment.setUrl(url);
					
					activity.pushFragment(fragment, true);
				}
			}
		}
	}
	
	/**
	 * Called with a news item shown elsewhere: marks the matching row read, saves that to the
	 * store and redraws; only the first id match is handled.
	 */
	public void reloadList(FLNews newsReaded) {
		for (Object object: datas) {
			if (object instanceof FLNews) {
				FLNews tmpNews = (FLNews) object;
				
				if (tmpNews.getIdNews() == newsReaded.getIdNews()) {
					tmpNews.setRead(true);
					
					FLArticleDAO.readNewsWithId(activity, tmpNews.getIdNews());
					
					adapter.notifyDataSetChanged();
					
					break;
				}
			}
		}
	}
	
	public FLTimelineAdapter getAdapter() {
		return adapter;
	}
	public void setAdapter(FLTimelineAdapter adapter) {
		this.adapter = adapter;
	}
	
	/* Privates */
	private void selectCategoryAction() {
		reloadDatas(false);
	}

	private void loadSmartBannerFromOffset(int offset) {
	}
	
	/**
	 * Inserts each widget of a listed type at its own position in datas; a widget whose position
	 * is not below the current datas size is skipped, so with 20 rows a widget at 25 is dropped
	 * while one at 5 pushes row 5 to 6.
	 */
	private void loadWidgetsForCategory(int idCategory, int offset) {
		ArrayList<FLWidget> widgetArray = FLWidgetDAO.widgetsForCategory(activity, idCategory, offset);
		
		int position = -1;
		
		if (widgetArray != null && widgetArray.size() > 0) {
			for (FLWidget widget: widgetArray) {
				if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeTop3 || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeTrafic || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSource || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeWeather || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus1 || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite1 || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite2 || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite3 || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus2 || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus3  || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus4 || widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus5) {
					if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeWeather) {
						// The weather position is kept even when the widget is not inserted; the
						// traffic position is kept only after insertion.
						positionWeather = widget.getPosition();
					}
					
					if (datas.size() > widget.getPosition()) {
						datas.add(widget.getPosition(), widget);
						
						if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeTrafic) {
							position = widget.getPosition();
						}
					}
				}
			}
			
			// A traffic widget at position 0 leaves positionMap unchanged.
			if (position > 0) {
				positionMap = position;
			}
		}
	}
	
	/**
	 * Posted to the UI thread so the background tasks and the delayed reset thread can call it.
	 */
	private void updateProgress(final int progress) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.getNavProgressBar().setProgress(progress);
			}
		});
	}
	
	public boolean isOnline() {
	    ConnectivityManager cm =
	        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // Counts a connection that is still being set up as online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Large screens get two columns only in landscape, with the left list 320 dp wide; in portrait
	 * the right pane is emptied and width -1 (match parent) makes the list fill the screen.
	 * Extra-large screens always get two columns.
	 */
	private void resizeTimeline(boolean init) {
		twoColumns = false;
		
		int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		boolean doNotify = false;
		int widthFragment = -1;
		
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				widthFragment = FLUtils.getValueInDP(activity, 320);
				
				twoColumns = true;
			} else {
				removeView();
			}
			
			doNotify = true;
		} else {
			if (screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
				widthFragment = FLUtils.getValueInDP(activity, 320);
				
				twoColumns = true;
				
				doNotify = true;
			}
		}
		
		// On first setup (init) no article or adapter is loaded, since no news has arrived yet.
		if (twoColumns && !init) {
			loadRightArticle(0);
		}
		
		if (doNotify && !init) {
			doNotify = true;
		} else {
			doNotify = false;
		}
		
		// Outside init on large or extra-large screens the adapter is rebuilt so rows use the new
		// column mode.
		if (doNotify) {
			adapter = new FLTimelineAdapter(activity, R.layout.adapter_news, datas, this, twoColumns);
			setListAdapter(adapter);
		}
		
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) timelineLeftContentLayout.getLayoutParams();
			params.width = widthFragment;
			timelineLeftContentLayout.requestLayout();
		}
	}
	
	/**
	 * index points into newsArray and must be in range; the pane gets the whole list so the
	 * article view can page through it.
	 */
	private void loadRightArticle(int index) {
		if (newsArray != null && newsArray.size() != 0) {
			timelineRightContentLayout.removeAllViews();
			
			FLNews news = null;
			if (newsArray != null) {
				news = newsArray.get(index);
			}
			
			int idNews = 0;
			
			if (news != null) {
				news.setRead(true);
				
				FLArticleDAO.readNewsWithId(activity, news.getIdNews());
				
				idNews = news.getIdNews();
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			
			FLNewsScrollView view = new FLNewsScrollView(activity);
			view.setTimelineFragment(FLTimelineFragment.this);
			view.setLayoutParams(params);
			view.loadWithNews(activity, news, index, false, true, FLUtils.FLArticleViewSource.FLArticleViewSourceTimeline, newsArray);
			
			timelineRightContentLayout.addView(view);
			
			selectLeft(idNews);
		}
	}
	
	/**
	 * Highlights the row of idNews in mid gray with white text and resets every other visible row
	 * to white with gray text. Rows cut off at the top or bottom are skipped, and the row's inner
	 * views are reached by fixed child indexes, so the casts depend on the adapter_news layout.
	 */
	private void selectLeft(int idNews) {
		currentSelected = idNews;
		
		int i = 0;
		
		int first = 0;
		if (getListView().getChildAt(0) != null) {
			first = (getListView().getChildAt(0).getTop() < 0) ? 1 : 0;
		}
		
		int last = getListView().getChildCount()-1;
		boolean bottom = false;
		if (getListView().getChildAt(last) != null) {
			bottom = getListView().getChildAt(last).getBottom() > getListView().getHeight();
		}
		last = bottom ? last-1 : last;
		for (i=first; i<=last; i++) {
			View row = getListView().getChildAt(i);
			
			String tag = String.valueOf(row.getTag());
			if (tag != null) {
				if (tag.contains("FLNews")) {
					if (row instanceof LinearLayout) {
						LinearLayout parentRow = (LinearLayout) row;
						
						if (parentRow.getChildCount() > 1) {
							RelativeLayout newsResizableLayout = (RelativeLayout) parentRow.getChildAt(1);
							
							int intValue = 0;
							if (newsResizableLayout.getTag() != null) {
								// The adapter is expected to tag this layout with the row's news
								// id as an Integer.
								intValue = (Integer) newsResizableLayout.getTag();
							}
							
							if (newsResizableLayout.getChildCount() > 1) {
								LinearLayout newsResizableLayoutChild = (LinearLayout) newsResizableLayout.getChildAt(1);
								
								if (newsResizableLayoutChild.getChildCount() > 1) {
									RelativeLayout newsBackgroundCellViewParent = (RelativeLayout) newsResizableLayoutChild.getChildAt(1);
									
									if (newsBackgroundCellViewParent.getChildCount() > 0) {
										RelativeLayout newsBackgroundCellView = (RelativeLayout) newsBackgroundCellViewParent.getChildAt(0);
									
										newsBackgroundCellView.setBackgroundColor(Color.WHITE);
										
										if (idNews == intValue) {
											newsBackgroundCellView.setBackgroundColor(getResources().getColor(R.color.mid_gray));
										}
										if (newsBackgroundCellView.getChildCount() > 1) {
											LinearLayout newsContentLayoutParent = (LinearLayout) newsBackgroundCellView.getChildAt(1);
											
											if (newsContentLayoutParent.getChildCount() > 1) {
												LinearLayout newsContentLayout = (LinearLayout) newsContentLayoutParent.getChildAt(1);
												
												if (newsContentLayout.getChildCount() > 1) {
													LinearLayout newsContentLayoutChild = (LinearLayout) newsContentLayout.getChildAt(0);
													
													if (newsContentLayoutChild.getChildCount() > 2) {
														TextView newsEditorTextView = (TextView) newsContentLayoutChild.getChildAt(1);
														TextView newsDateTextView = (TextView) newsContentLayoutChild.getChildAt(2);
														
														newsEditorTextView.setTextColor(getResources().getColor(R.color.dark_gray));
														newsDateTextView.setTextColor(getResources().getColor(R.color.mid_gray));
														
														if (idNews == intValue) {
															newsEditorTextView.setTextColor(Color.WHITE);
															newsDateTextView.setTextColor(Color.WHITE);
														}
													}
													
													TextView newsTitleTextView = (TextView) newsContentLayout.getChildAt(1);
													
													newsTitleTextView.setTextColor(getResources().getColor(R.color.dark_gray));
													
													if (idNews == intValue) {
														newsTitleTextView.setTextColor(Color.WHITE);
													}
												}
											}		
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
	
	private void removeView() {
		timelineRightContentLayout.removeAllViews();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
		// On large and extra-large screens the adapter is dropped before resizeTimeline builds a
		// new one in the new column mode.
		int screenLayout = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_LARGE || screenLayout == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setListAdapter(null);
		}
		
		resizeTimeline(false);
	}

	public int getCurrentSelected() {
		return currentSelected;
	}
	
	/* Asych Tasks */
	private class LoadNewsTask extends FLAsyncTask {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				FLArticleDAO.updateConfig(activity);
				
				// With no current category yet, reloadBar picks one before the request needs its
				// id.
				if (currentCategory == null) {
					reloadBar();
				}
				
				updateProgress(30);
				
				// Always fetches the first page (offset 0); any exception below is dropped and
				// news keeps the cached page from reloadDatas.
				JSONArray newsJSONArray = FLWebservices.getNews(activity, 0, currentCategory.getIdCategory(), null, FLUtils.NEWS_LIMIT, 0);
				
				if (newsJSONArray != null && newsJSONArray.length() > 0) {
					updateProgress(80);
					
					// The category's stored news is cleared only when the server returned
					// something, so an empty or failed answer keeps the cache.
					FLArticleDAO.cleanNewsForCategory(activity, currentCategory.getIdCategory());
					
					FLArticleDAO.saveNews(activity, newsJSONArray);
					
					updateProgress(90);
					
					news = FLArticleDAO.newsWithIdCategory(activity, -1, currentCategory.getIdCategory(), null, FLUtils.NEWS_LIMIT, 0);
				}
			} catch (Exception e) {
				
			}
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			isSearching = false;
			
			updateProgress(100);
			
			// The bar stays full for 300 ms before resetting to 0 on this separate thread.
			Thread thread = new Thread() {
				@Override
				public void run() {
					SystemClock.sleep(300);
					
					updateProgress(0);
				}
			};
			
			thread.start();
			
			loadDialog.dismiss();
			
			if (news != null) {
				if (news.size() > 0) {
					timelineConnexionTextView.setVisibility(View.GONE);
				} else {
					timelineConnexionTextView.setText(activity.getResources().getString(R.string.aucun_article));
					timelineConnexionTextView.setVisibility(View.VISIBLE);
				}
				
				// A full page means more may follow: exactly FLUtils.NEWS_LIMIT items keeps paging
				// on, any other count ends it.
				lastPageLoaded = news.size() != FLUtils.NEWS_LIMIT;
				
				newsArray = new ArrayList<FLNews>(news);
				
				timelineSwipeRefreshLayout.setRefreshing(false);
				
				datas = new ArrayList<Object>();
				datas.addAll(news);
				
				loadWidgetsForCategory(currentCategory.getIdCategory(), 0);
				
				loadSmartBannerFromOffset(0);
				
				adapter = new FLTimelineAdapter(activity, R.layout.adapter_news, datas, FLTimelineFragment.this, twoColumns);
				setListAdapter(adapter);
				
				if (twoColumns) {
					loadRightArticle(0);
				}
				
				// categoriesLoaded is set before the second start, so category 1 refreshes only
				// twice, not in a loop.
				if (currentCategory.getIdCategory() == 1 && !categoriesLoaded) {
					updateProgress(0);
					
					categoriesLoaded = true;
					
					startLoadNewsTask();
				}
				
				// A bar with at most one category is rebuilt, as the first refresh may have stored
				// more.
				if (categories == null || categories.size() <= 1) {
					reloadBar();
				}
			} else {
				// With news null, stored news is read with the same arguments as the no-category
				// case in reloadDatas.
				ArrayList<FLNews> tmpNews = FLArticleDAO.newsWithIdCategory(activity, 1, 1, null, FLUtils.NEWS_LIMIT, 0);
				
				datas = new ArrayList<Object>();
				// The store answers null, not an empty list, when nothing is stored.
				if (tmpNews != null) {
					datas.addAll(tmpNews);
				}
				
				if (datas.size() > 0) {
					adapter = new FLTimelineAdapter(activity, R.layout.adapter_news, datas, FLTimelineFragment.this, twoColumns);
					setListAdapter(adapter);
					
					if (twoColumns) {
						loadRightArticle(0);
					}
				} else {
					timelineConnexionTextView.setText(activity.getResources().getString(R.string.verifier_connexion));
					timelineConnexionTextView.setVisibility(View.VISIBLE);
				}
			}
			
			if (lastPageLoaded) {
				footerView.setVisibility(View.GONE);
			}
		}
	}
	
	private class LoadMoreTask extends FLAsyncTask {
		@Override
		protected Void doInBackground(Void... params) {
			try {
				// The category id is captured before the request so a category switch during it
				// can be detected below.
				int idCategory = currentCategory.getIdCategory();
				
				JSONArray newsJSONArray = FLWebservices.getNews(activity, 0, idCategory, null, FLUtils.NEWS_LIMIT, offset);
				
				// As in LoadNewsTask, paging stops once a page brings fewer than 20 news (or none).
				lastPageLoaded = newsJSONArray == null || newsJSONArray.length() != FLUtils.NEWS_LIMIT;
				
				if (newsJSONArray != null && newsJSONArray.length() > 0) {
					FLArticleDAO.saveNews(activity, newsJSONArray);
					
					int currentIdCategory = currentCategory.getIdCategory();
					
					// News is reread only if the user stayed on the same category; otherwise news
					// keeps its previous content.
					if (currentIdCategory == idCategory) {
						news = FLArticleDAO.newsWithIdCategory(activity, -1, idCategory, null, FLUtils.NEWS_LIMIT, offset);
					}
				}
				
			} catch (Exception e) { }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// check if it already exists
			ArrayList<Integer> newsToRemove = new ArrayList<Integer>();
			
			// Collects, in ascending order, the indexes of fetched news whose id is already in
			// newsArray.
			if (news != null) {
				for (int i=0; i<news.size(); i++) {
					FLNews newsToAdd = news.get(i);
					
					for (FLNews newsAlreadyAdded: newsArray) {
						if (newsAlreadyAdded.getIdNews() == newsToAdd.getIdNews()) {
							newsToRemove.add(i);
							
							break;
						}
					}
				}
				
				// remove from the end so earlier removals don't shift later indices
				for (int j = newsToRemove.size() - 1; j >= 0; j--) {
					int index = newsToRemove.get(j);
					if (index < news.size()) {
						news.remove(index);
					}
				}
				
				// Appended rows start at this index, and widgets are then loaded from this offset.
				offset = datas.size();
				
				newsArray.addAll(news);
				
				datas.addAll(news);
				
				loadSmartBannerFromOffset(offset);
				
				loadWidgetsForCategory(currentCategory.getIdCategory(), offset);
				
				// The adapter holds the same datas list, so this notification shows the appended
				// rows and widgets.
				adapter.notifyDataSetChanged();
				
				loadingToken = false;
			}
			
			if (lastPageLoaded) {
				footerView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Only waits 700 ms and then redraws the list, giving the pushed article time to show before
	 * read states refresh.
	 */
	private class RefreshTask extends FLAsyncTask {
		@Override
		protected Void doInBackground(Void... params) {
			SystemClock.sleep(700);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
