/*
 * Displays one news article in a scrolling layout: a header image, embedded video or podcast
 * button, the editor block with a follow button, title and date, the HTML body in a WebView, the
 * editor message with optional banner, sponsored buttons and ad views, and a related-news block.
 * construct() inflates and binds the child views once. loadWithNews() fills them for one article
 * and can be called again on the same instance, so it resets visibility and clears the sponsored
 * and related cells left by the previous article. It stores the fields that loadTopLayout(),
 * loadWebView(), the listeners and the background tasks read later. LoadBigViews waits before
 * starting RelatedNewsTask, FavoriteTask sends follow changes, and taps on related cells come back
 * to onClick().
 */
package galrolor.renlalor.renlalor.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.ligatus.android.adframework.LigAdView;
import com.vallezo.ultimediawebview.UltimediaWidget;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.custom.FLVideoEnabledWebChromeClient;
import galrolor.renlalor.renlalor.custom.FLVideoEnabledWebView;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.imageloader.FileCache;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLEditor;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLSponsorise;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

/**
 * FLNewsScrollView
 *
 *         News scroll view
 */

public class FLNewsScrollView extends RelativeLayout implements View.OnClickListener {

	/**
	 * Callbacks for the previous and next top buttons. They are wired only in loadTopLayout(), and
	 * only when newsArray is non-null and the view is not in two-column mode.
	 */
	public interface FLClickListener {
		public void leftClick();
		public void rightClick();
	}

	private ImageLoader imageLoader;
	private FLMainActivity activity;
	/**
	 * State the follow button currently shows. favoriteAction() flips it before the webservice
	 * answers, so it can differ from editor.isFavorite() while FavoriteTask runs.
	 */
	private boolean favorite = false;
	/**
	 * When true, a tap on a related cell opens it in a popup. When false, the tap reloads this
	 * view in place.
	 */
	private boolean fromPager = true;
	private boolean twoColumns = false;
	private FLNews news;
	private FLUtils.FLArticleViewSource source;
	private ArrayList<FLSponsorise> sponsorisesArray;
	private ArrayList<FLNews> newsArray;
	/**
	 * Index of news inside newsArray. It decides whether the previous and next buttons show. It is
	 * -1 when the view is reloaded from a related cell.
	 */
	private int position;
	private FLClickListener clickListener;
	private FLTimelineFragment timelineFragment;
	private FLVideoEnabledWebChromeClient webChromeClient;

	RelativeLayout newsVideoLayout;
	ScrollView newsScrollView;
	RelativeLayout newsScrollViewTopLayout;
	ImageView newsScrollViewTopImageView;
	ImageView newsPodcastImageView;
	FLVideoEnabledWebView newsScrollViewTopWebView;
	ImageView newsScrollViewEditorImageView;
	TextView newsScrollViewEditorTextView;
	LinearLayout newsScrollViewSponsorise;
	TextView newsScrollViewSourceTextView;
	TextView newsScrollViewTitleTextView;
	TextView newsScrollViewDateTextView;
	WebView newsScrollViewWebView;
	RelativeLayout newsScrollViewMessageParent;
	TextView newsScrollViewMessageTextView;
	TextView newsScrollViewDroitsTextView;
	View newsScrollViewMessageCellShadow;
	View newsScrollViewMessageLightShadow;
	ImageView newsScrollViewBannerImageView;
	LinearLayout newsScrollViewOtherLayout;
	LinearLayout newsScrollViewOtherContentLayout;
	TextView newsScrollViewFavoriteTextView;
	TextView newsScrollViewKeywordsTextView;
	RelativeLayout newsScrollViewFavoriteLayout;
	ImageButton newsScrollViewShareImageButton;
	ImageButton newsScrollViewFullscreenImageButton;
	RelativeLayout newsTopLeftButton;
	RelativeLayout newsTopRightButton;
	LigAdView newsScrollViewLigatus;
	PublisherAdView newsScrollViewBanner;
	/**
	 * Configured and loaded in loadWebView() only when the digiteka_actif string resource equals
	 * "true".
	 */
	UltimediaWidget widget;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public FLNewsScrollView(Context context) {
		super(context);

		// The context must be a FLMainActivity. Any other context throws ClassCastException here.
		activity = (FLMainActivity) context;

		construct();
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attrs
	 */
	public FLNewsScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The same cast rule applies when the view is inflated from XML.
		activity = (FLMainActivity) context;

		construct();
	}

	/**
	 * Set the click listener
	 * 
	 * @param clickListener
	 */
	public void setClickListener(FLClickListener clickListener) {
		this.clickListener = clickListener;
	}
	
	/**
	 * Build the view
	 */
	private void construct() {
		// One loader serves the editor logo, header image, banner and sponsored buttons, so they
		// share its cache.
		imageLoader = new ImageLoader(activity);

		LayoutInflater mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is attached to this view, so the findViewById calls below search its
		// children.
		mInflater.inflate(R.layout.view_news_scrollview, this, true);

		// Get datas
		newsVideoLayout = (RelativeLayout)findViewById(R.id.newsVideoLayout);
		newsScrollView = (ScrollView)findViewById(R.id.newsScrollView);
		newsScrollViewTopLayout = (RelativeLayout)findViewById(R.id.newsScrollViewTopLayout);
		newsScrollViewTopImageView = (ImageView)findViewById(R.id.newsScrollViewTopImageView);
		newsPodcastImageView = (ImageView)findViewById(R.id.newsPodcastImageView);
		newsScrollViewTopWebView = (FLVideoEnabledWebView)findViewById(R.id.newsScrollViewTopWebView);
		newsScrollViewEditorImageView = (ImageView)findViewById(R.id.newsScrollViewEditorImageView);
		newsScrollViewEditorTextView = (TextView)findViewById(R.id.newsScrollViewEditorTextView);
		newsScrollViewSourceTextView = (TextView)findViewById(R.id.newsScrollViewSourceTextView);
		newsScrollViewTitleTextView = (TextView)findViewById(R.id.newsScrollViewTitleTextView);
		newsScrollViewDateTextView = (TextView)findViewById(R.id.newsScrollViewDateTextView);
		newsScrollViewWebView = (WebView)findViewById(R.id.newsScrollViewWebView);
		newsScrollViewMessageParent = (RelativeLayout)findViewById(R.id.newsScrollViewMessageParent);
		newsScrollViewMessageTextView = (TextView)findViewById(R.id.newsScrollViewMessageTextView);
		newsScrollViewMessageCellShadow = findViewById(R.id.newsScrollViewMessageCellShadow);
		newsScrollViewMessageLightShadow = findViewById(R.id.newsScrollViewMessageLightShadow);
		newsScrollViewDroitsTextView = (TextView)findViewById(R.id.newsScrollViewDroitsTextView);
		newsScrollViewBannerImageView = (ImageView)findViewById(R.id.newsScrollViewBannerImageView);
		newsScrollViewOtherLayout = (LinearLayout)findViewById(R.id.newsScrollViewOtherLayout);
		newsScrollViewOtherContentLayout = (LinearLayout)findViewById(R.id.newsScrollViewOtherContentLayout);
		newsScrollViewFavoriteTextView = (TextView)findViewById(R.id.newsScrollViewFavoriteTextView);
		newsScrollViewKeywordsTextView = (TextView)findViewById(R.id.newsScrollViewKeywordsTextView);
		newsScrollViewShareImageButton = (ImageButton)findViewById(R.id.newsScrollViewShareImageButton);
		newsScrollViewFullscreenImageButton = (ImageButton)findViewById(R.id.newsScrollViewFullscreenImageButton);
		newsTopLeftButton = (RelativeLayout)findViewById(R.id.newsTopLeftButton);
		newsTopRightButton = (RelativeLayout)findViewById(R.id.newsTopRightButton);
		newsScrollViewLigatus = (LigAdView)findViewById(R.id.newsScrollViewLigatus);
		newsScrollViewSponsorise = (LinearLayout)findViewById(R.id.newsScrollViewSponsorise);
		widget = (UltimediaWidget)findViewById(R.id.ultimediaWidget);
		
		// Show banner as soon as it's loaded
        PublisherAdView newsScrollViewBanner = (PublisherAdView)findViewById(R.id.newsScrollViewBanner);
        // The banner is made visible only after an ad has loaded, so a failed request never shows
        // an empty slot.
        newsScrollViewBanner.setAdListener(new AdListener() {
        	@Override
        	public void onAdLoaded() {
        		super.onAdLoaded();
        		newsScrollViewBanner.setVisibility(View.VISIBLE);
        	}
        });
        
		// Create an ad request
		PublisherAdRequest adRequest = new PublisherAdRequest.Builder().build();

		// Start loading the ad in the background.
		newsScrollViewBanner.loadAd(adRequest);
	}
	
	/**
	 * Load news inside view
	 * 
	 * @param activity
	 * @param news
	 * @param position
	 * @param fromPager
	 * @param twoColumns
	 * @param source
	 * @param newsArray
	 */
	public void loadWithNews(FLMainActivity activity, FLNews news, int position, boolean fromPager, boolean twoColumns, FLUtils.FLArticleViewSource source, ArrayList<FLNews> newsArray) {
		// Get class parameters
		this.activity = activity;
		// The fields are set first because loadTopLayout(), loadWebView(), every click listener
		// and the tasks read them, not the parameters.
		this.news = news;
		this.position = position;
		this.fromPager = fromPager;
		this.source = source;
		this.newsArray = newsArray;
		this.twoColumns = twoColumns;
		
		// Show top layout
		newsScrollViewTopLayout.setVisibility(View.VISIBLE);
		// A previous article's loadTopLayout() may have hidden these views. They are shown again
		// here, and loadTopLayout() then hides whatever this article lacks.
		newsScrollViewTopWebView.setVisibility(View.VISIBLE);
		newsScrollViewTopImageView.setVisibility(View.VISIBLE);
		newsPodcastImageView.setVisibility(View.VISIBLE);

		// Scroll to top
		newsScrollView.scrollTo(0, 0);
		
		// Set the article
		if (news != null) {
			// Set the article datas
			if (!fromPager || twoColumns) {
				// Hide top buttons
				newsTopLeftButton.setVisibility(View.GONE);
				// loadTopLayout(), called further down, sets both buttons' visibility again from
				// newsArray, twoColumns and position.
				newsTopRightButton.setVisibility(View.GONE);
			}
			
			// Share button
			newsScrollViewShareImageButton.setVisibility(twoColumns ? View.VISIBLE : View.GONE);

			// Full screen button
			newsScrollViewFullscreenImageButton.setVisibility(twoColumns ? View.VISIBLE : View.GONE);
			// The listener captures the position and newsArray values of this call but reads the
			// timelineFragment field only when tapped.
			newsScrollViewFullscreenImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Open the article in full screen
					FLArticleFragment articleFragment = new FLArticleFragment();
					articleFragment.setIndex(position);
					articleFragment.setFragment(timelineFragment);
					articleFragment.setNews(newsArray);
					
					activity.pushFragment(articleFragment, true);
				}
			});

			// Share button
			newsScrollViewShareImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tracking event carries the article id and the editor name, and is sent
					// before the share sheet opens.
					FLTracking.trackEvent(activity, "partage", String.valueOf(news.getIdNews()), news.getEditor().getName(), (long)0);
					FLUtils.shareNews(activity, news);
				}
			});
			
			// The right button is hidden here. loadTopLayout() may show it again when a next
			// article exists.
			newsTopRightButton.setVisibility(View.GONE);
			
			// Editor view
			newsScrollViewFavoriteLayout = (RelativeLayout)findViewById(R.id.newsScrollViewFavoriteLayout);
			// The layout must be looked up before favoriteAction() runs further down, because that
			// method sets its background.
			newsScrollViewFavoriteLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					favoriteAction(true);
				}
			});
			newsScrollViewMessageParent.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					messageAction(true);
				}
			});
			
			// Favorite
			int resColor;
			// These colors come from the flag's old value and always show the "suivre" text. When
			// an email is saved, favoriteAction(false) below repaints them from the article's
			// editor.
			if (favorite) {
				resColor = android.R.color.white;
			}
			else {
				resColor = R.color.app;
			}
			Drawable favoriteDrawable = activity.getResources().getDrawable(R.drawable.favorite_button);
			// Using the same color as both multiply and add tints the icon fully with it. mutate()
			// keeps the tint from spreading to other users of the same drawable.
			ColorFilter filter = new LightingColorFilter(activity.getResources().getColor(resColor), activity.getResources().getColor(resColor));
			favoriteDrawable.mutate().setColorFilter(filter);
			newsScrollViewFavoriteTextView.setCompoundDrawablesWithIntrinsicBounds(favoriteDrawable, null, null, null);
			newsScrollViewFavoriteTextView.setTextColor(activity.getResources().getColor(resColor));
			newsScrollViewFavoriteTextView.setText(activity.getResources().getString(R.string.suivre).toUpperCase(Locale.FRANCE));
			newsScrollViewFavoriteLayout.setBackgroundResource(R.drawable.corner_app_white);
			
			// Keywords
			newsScrollViewKeywordsTextView.setOnClickListener(null);
			if (news.getKeyword() != null && news.getKeyword().length() > 0) {
				// Show the keywords
				newsScrollViewKeywordsTextView.setVisibility(View.VISIBLE);
				newsScrollViewKeywordsTextView.setText(news.getKeyword());
				// The keyword badge background is built from the article's own red, green and blue
				// components.
				newsScrollViewKeywordsTextView.setBackgroundColor(Color.rgb(news.getRed(), news.getGreen(), news.getBlue()));
				
				// Action
				newsScrollViewKeywordsTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.keywordAction(news);
					}
				});
			}
			else {
				// Hide header
				newsScrollViewKeywordsTextView.setVisibility(View.GONE);
			}
			
			// WebChromeClient
			webChromeClient = new FLVideoEnabledWebChromeClient(activity, newsScrollView, activity.getMainVideoView(), null, newsScrollViewTopWebView) {
				@Override
				public void onProgressChanged(WebView view, int progress) { }
			};
			webChromeClient.setOnToggledFullscreen(new FLVideoEnabledWebChromeClient.ToggledFullscreenCallback() {
				@Override
				public void toggledFullscreen(boolean fullscreen) {
					// Going fullscreen sets the fullscreen and keep-screen-on window flags and
					// dims system bars on API 14+. Leaving clears the same flags and restores the
					// bars.
					if (fullscreen) {
						WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
						attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
						attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						activity.getWindow().setAttributes(attrs);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
						}
					} 
					else {
						WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
						attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
						attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						activity.getWindow().setAttributes(attrs);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
							activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
						}
					}
				}
			});
			newsScrollViewTopWebView.setWebChromeClient(webChromeClient);

			// Body JavaScript alerts go to MyWebChromeClient, which confirms them without a
			// dialog.
			newsScrollViewWebView.setWebChromeClient(new MyWebChromeClient());

			// Set all the textviews
			FLEditor editor = news.getEditor();
	        // The value is set inverted because favoriteAction() flips it. For example, editor
	        // favorite true gives false here, then favoriteAction(false) flips it to true and
	        // paints the "abonne" style without a webservice call. With no saved email, no flip
	        // happens.
	        favorite = !editor.isFavorite();

        	favoriteAction(false);
			
			// Load top layout
			loadTopLayout();

			// Load editor image
			imageLoader.DisplayImage(editor.getLogo(), newsScrollViewEditorImageView, R.drawable.editor_placeholder);
			
			// Load texts
	        newsScrollViewEditorTextView.setText(editor.getName());
	        
	        SpannableStringBuilder sourceText = new SpannableStringBuilder(news.getSource());
			// The whole source name is underlined. A tap opens the article link through
			// messageAction(false).
			sourceText.setSpan(new UnderlineSpan(), 0, news.getSource().length(), 0);
	        newsScrollViewSourceTextView.setText(sourceText);
	        newsScrollViewSourceTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					messageAction(false);
				}
	        });
	        newsScrollViewTitleTextView.setText(news.getTitle());
	        
	        // This builds "Le <day> <French month name> <year> À <HH:mm>" from the same article
	        // date.
	        SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMMM yyyy", Locale.FRANCE);
	        String dateString = "Le ";
			dateString += dateFormatter.format(news.getDate());
			dateString += " " + "\u00C0" + " ";
			
			SimpleDateFormat timeFormatter = new SimpleDateFormat("HH:mm", Locale.FRANCE);
			dateString += timeFormatter.format(news.getDate());
			
			newsScrollViewDateTextView.setText(dateString);

			// WebView has a tag corresponding to its index position
			newsScrollViewWebView.setTag("webview_tag_" + position);
			
			// Load HTML string inside WebView
			loadWebView();

			// Sponsored buttons of the article shown before go
			newsScrollViewSponsorise.removeAllViews();
			newsScrollViewSponsorise.setVisibility(View.GONE);

			// getMessage() must not return null. An empty message hides the whole message and
			// banner section.
			if (editor.getMessage().length() > 0) {
				// Show message
				newsScrollViewMessageParent.setVisibility(View.VISIBLE);

				// Show message
		        newsScrollViewMessageTextView.setText(editor.getMessage());

		        // Get the size of text view
			    ViewTreeObserver viewTreeObserver = newsScrollViewMessageTextView.getViewTreeObserver();
			    // The text width is known only after layout. The listener removes itself on its
			    // first call, so the shadows are sized once per load.
			    viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					@SuppressLint("NewApi")
					public void onGlobalLayout() {
						float textWidth = newsScrollViewMessageTextView.getWidth();
					    newsScrollViewMessageTextView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

					    // Each shadow is the text width plus a fixed padding. For example, a 200px
					    // text at 2x density gives 200 + 68 = 268px for the cell shadow and 272px
					    // for the light shadow.
					    int widthCell = (int) textWidth + FLUtils.getValueInDP(activity, 34);
					    int widthLight = (int) textWidth + FLUtils.getValueInDP(activity, 36);

					    // Scale the shadow in consequence of the text width
						((RelativeLayout.LayoutParams)newsScrollViewMessageCellShadow.getLayoutParams()).width = widthCell;
						((RelativeLayout.LayoutParams)newsScrollViewMessageLightShadow.getLayoutParams()).width = widthLight;
						
						newsScrollViewMessageCellShadow.requestLayout();
						newsScrollViewMessageLightShadow.requestLayout();
					}
			    });

				// Show copyright text
				String underline = editor.getName();
				String base = activity.getResources().getString(R.string.droits_reserves) + " " + underline;
				SpannableStringBuilder droitsText = new SpannableStringBuilder(base);
				// Underlining runs from the first occurrence of the editor name to the end of the
				// string. If the name also appears inside the prefix, the underline starts there.
				droitsText.setSpan(new UnderlineSpan(), base.indexOf(underline), base.length(), 0);
		        newsScrollViewDroitsTextView.setText(droitsText);
		        newsScrollViewDroitsTextView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						messageAction(false);
					}
		        });
		        
		        // Check if editor is in pub or not
		        if (editor.isPubActive()) {
			        // Load banner image
			        if (editor.getBanner().length() > 0) {
			        	newsScrollViewBannerImageView.setVisibility(View.VISIBLE);
						
			        	// Scale image to fit the screen
						DisplayMetrics metrics = activity.getMetrics();
						int width = metrics.widthPixels;
						// The banner keeps its aspect ratio at full screen width. For example, a
						// 640x100 banner on a 1080px screen gives 100 * 1080 / 640 = 168px after
						// integer division.
						int height = ((int)editor.getBannerHeight() * width) / (int)editor.getBannerWidth();
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
						newsScrollViewBannerImageView.setLayoutParams(params);
						newsScrollViewBannerImageView.requestLayout();
						
						imageLoader.DisplayImage(editor.getBanner(), newsScrollViewBannerImageView, 0);
			        }
			        else {
			        	newsScrollViewBannerImageView.setVisibility(View.GONE);
			        }
			        
			        // Sponsorises
					sponsorisesArray = FLArticleDAO.randomSponsorisesWithId(activity, news.getIdNews(), FLUtils.isTablet(activity) ? 3 : 2);
					if (sponsorisesArray != null && sponsorisesArray.size() > 0) {
						// Show sponsorises
						newsScrollViewSponsorise.setVisibility(View.VISIBLE);
						OnClickListener sponsoriseOnClickListener = new OnClickListener() {
							@Override
							public void onClick(final View view) {
								// The tag holds the button's index from the loop below, which
								// selects the matching entry in sponsorisesArray.
								int index = (Integer)view.getTag();
								if (index >= 0 && index < sponsorisesArray.size()) {
									FLSponsorise sponsorise = sponsorisesArray.get(index);
									if (sponsorise != null) {
										String link = sponsorise.getLink();
										if (link != null && link.length() > 0) {
											FLUtils.webAction(activity, link);
										}
									}
								}
								
							}
						};
						
						// Go through the array
						int i = 0;
						for (FLSponsorise sponsorise : sponsorisesArray) {
							// Sponsorise view
							FLSponsoriseButton sponsoriseButton = new FLSponsoriseButton(activity, imageLoader);
							sponsoriseButton.setTag(i);
							// Zero width with weight 1 makes the buttons share the row equally, at
							// a fixed 242dp height.
							LinearLayout.LayoutParams sponsoriseButtonLayoutParams = new LinearLayout.LayoutParams(0, FLUtils.getValueInDP(activity, 242), 1);
							// Outer edges get 18dp and gaps between buttons get 3dp. A single
							// button gets 18dp on both sides.
							sponsoriseButtonLayoutParams.setMargins(FLUtils.getValueInDP(activity, i == 0 ? 18 : 3), 0, FLUtils.getValueInDP(activity, i == sponsorisesArray.size() - 1 ? 18 : 3), 0);
							sponsoriseButton.setLayoutParams(sponsoriseButtonLayoutParams);
							sponsoriseButton.loadDatas(news, sponsorise);
							sponsoriseButton.setOnClickListener(sponsoriseOnClickListener);
							newsScrollViewSponsorise.addView(sponsoriseButton);
							i++;
						}
					}

			        // Ligatus
					String idLigatus = getResources().getString(R.string.ligatus);
			    	// On tablets the tablet id replaces the phone id. An empty id leaves the ad
			    	// view as it is, and a non-numeric id makes parseInt throw.
			    	if (FLUtils.isTablet(activity)) {
			        	idLigatus = getResources().getString(R.string.ligatus_tablette);
			    	}
					if (idLigatus.length() > 0) {
						newsScrollViewLigatus.setVisibility(View.VISIBLE);
						newsScrollViewLigatus.fillLigAdView(activity, Integer.parseInt(idLigatus));
					}
		        }
		        else {
		        	newsScrollViewBannerImageView.setVisibility(View.GONE);
		        }
			}
			else {
				newsScrollViewMessageParent.setVisibility(View.GONE);
			}
			
			// Load the related news block after a delay
			new LoadBigViews().startTask();
		}
	}

	// WebView
	public void loadWebView() {
		// Maximum width of the images
		DisplayMetrics metrics = activity.getMetrics();
		// Using the smaller screen side keeps the image limit the same in both orientations. For
		// example, 1080x1920 at 2x density gives 1080 - 72 = 1008px.
		int width = Math.min(metrics.widthPixels, metrics.heightPixels) - FLUtils.getValueInDP(activity, 18) * 2;

		newsScrollViewWebView.clearCache(true);

		// HTML string creation
		String htmlString;
		// The saved text size is a percentage of 16px. For example, 100 gives 16px, 150 gives 24px
		// and 85 gives 13.6, truncated to 13px.
		int textSize = PreferenceManager.getDefaultSharedPreferences(activity).getInt("text_size", 100);
		double scale = (double)textSize / 100f;
		int size = (int)(16.0f * scale);
		
		int intValue = activity.getResources().getColor(R.color.app);
		float red, green, blue;
		// Shifting and masking extract the red, green and blue bytes of the ARGB color. Alpha is
		// dropped, so the CSS rgb() value is always opaque.
		red  = (float) ((intValue >> 16) & 0xFF);
		green= (float) ((intValue >> 8) & 0xFF);
		blue = (float) ((intValue >> 0) & 0xFF);
		String colorString = "rgb(@r, @g, @b)";
		colorString = colorString.replace("@r", String.valueOf((int)red));
		colorString = colorString.replace("@g", String.valueOf((int)green));
		colorString = colorString.replace("@b", String.valueOf((int)blue));

		// Callouts and text selection are disabled for every element, and links take the app
		// color.
		htmlString = "<html><meta charset=\"utf-8\"><style>*{-webkit-touch-callout:none;-webkit-user-select:none;} a{color:";
		
		// Apply app color on the links and the quotes
		htmlString += colorString;
		htmlString += "}";
		
		htmlString += "img{max-width:";
		htmlString += String.valueOf(width);
		htmlString += "px}";
		htmlString += "blockquote{margin:24 0 24;padding:0 0 0 10;position:relative;border-left:2px solid ";
		htmlString += colorString;
		htmlString += ";font-weight:bold;font-size:18px;color:";
		htmlString += colorString;
		htmlString += ";}";
		htmlString += "blockquote:before{content:\"\\201C\";color:";
		htmlString += colorString;
		htmlString += ";position:absolute;left:-3;top:0;font-size:22px;line-height:16px;background:white;height:20px;}";

		// These rules undo the quote styling for embedded tweet and Instagram blockquotes, so
		// their scripts render them unstyled.
		htmlString += "blockquote.twitter-tweet,blockquote.instagram-media{margin:0;padding:0;position:inherit;width:auto;border-left:none;font-weight:normal;font-size:16px;color:#000}";
		htmlString += "blockquote.twitter-tweet:before,blockquote.instagram-media:before{content:\"\";color:inherit;font-size:inherit;position:inherit;left:0;top:0;line-height:inherit;background:rgba(255,255,255,0);height:auto;}";
		htmlString += "</style><script src=\"https://platform.twitter.com/widgets.js\" charset=\"utf-8\"></script><body style=\"color:";
		intValue = activity.getResources().getColor(R.color.dark_gray);
		red  = (float) ((intValue >> 16) & 0xFF);
		green= (float) ((intValue >> 8) & 0xFF);
		blue = (float) ((intValue >> 0) & 0xFF);
		colorString = "rgb(@r, @g, @b)";
		colorString = colorString.replace("@r", String.valueOf((int)red));
		colorString = colorString.replace("@g", String.valueOf((int)green));
		colorString = colorString.replace("@b", String.valueOf((int)blue));
		htmlString += colorString;

		htmlString += ";background-color:transparent;font-family:HelveticaNeue;font-size:";
		htmlString += String.valueOf(size);
		htmlString += "px;text-align:justify;margin:0px;-webkit-text-size-adjust:100%\">";

		// Make protocol-relative Instagram script URLs absolute
		String content = news.getContent();
		// Protocol-relative Instagram script URLs are made absolute. Otherwise they would resolve
		// against the https base URL used below only by chance.
		content = content.replace("\"//platform.instagram.com", "\"https://platform.instagram.com");
		htmlString += content;

		htmlString += "</body></html>";
		
		if (activity.getString(R.string.digiteka_actif).equals("true")) {
			String zone = "99";
			if (timelineFragment != null && timelineFragment.getCurrentCategory() != null) {
				String nameCategory = timelineFragment.getCurrentCategory().getName();
				if (nameCategory != null) {
					// The current timeline category name is mapped to a zone string. A missing
					// category, a null name or an unlisted name gives "99".
					switch (nameCategory) {
						case "Actu Live":
							zone = "2";
							break;
						case "Sport":
							zone = "3";
							break;
						case "Business":
							zone = "4";
							break;
						case "Sortir":
							zone = "5";
							break;
						default:
							zone = "99";
							break;
					}
				}
			}
			widget.setZone(zone);
			widget.setMdtk(activity.getString(R.string.digiteka_mdtk));
			
			if (news != null) {
				// The widget's keywords are the raw article HTML followed by the title.
				String keywords = news.getContent() + " " + news.getTitle();
				widget.setKeywords(keywords);
			}
			
			widget.load();
		}
		
		// WebView Instagram - Twitter
		newsScrollViewWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every navigation in the body is handed to FLUtils.webAction along with the
				// article. Returning true stops the WebView from navigating itself.
				FLUtils.webAction(activity, url, news);
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {}
			@Override
			public void onPageFinished(WebView view, String url) {}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
		});

		// Content is loaded with a Twitter base URL
		String baseUrl = "https://twitter.com";
		newsScrollViewWebView.getSettings().setDomStorageEnabled(true);
		// JavaScript is needed for the tweet and Instagram embed scripts. DOM storage is enabled
		// along with it.
		newsScrollViewWebView.getSettings().setJavaScriptEnabled(true);
		newsScrollViewWebView.loadDataWithBaseURL(baseUrl, htmlString, "text/html", "UTF-8", null);
	}

	// Top layout construction
	public void loadTopLayout() {
		// Hide the podcast image
		newsPodcastImageView.setVisibility(View.GONE);

		// Previous is hidden on the first article and next on the last. For example, position 0 in
		// a five-item list shows only the next button.
		if (newsArray != null && !twoColumns) {
			newsTopLeftButton.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
			newsTopRightButton.setVisibility(position == newsArray.size() - 1 ? View.GONE : View.VISIBLE);
			newsTopLeftButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (clickListener != null) {
						clickListener.leftClick();
					}
				}
			});
			newsTopRightButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					if (clickListener != null) {
						clickListener.rightClick();
					}
				}
			});
		}
		else {
			newsTopLeftButton.setVisibility(View.GONE);
			newsTopRightButton.setVisibility(View.GONE);
		}
    	
		activity.getMetrics();
		
		// The height in dp before screen scaling is 300 for a portrait image already in the file
		// cache, and 200 otherwise, including when the image is not cached yet.
		int neededHeight = 200;
		boolean haveAView = false;
		
		// Data
        FileCache fileCache = new FileCache(activity);
        File file = fileCache.getFile(news.getImage());
        if (file.exists() && file != null) {
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	// Only the image bounds are read, so no bitmap is allocated just to compare width and
        	// height.
        	options.inJustDecodeBounds = true;
           BitmapFactory.decodeFile(file.getAbsolutePath(), options);
           int w = options.outWidth;
           int h = options.outHeight;
           
           // The height is calculated from the image dimensions
           neededHeight = h > w ? 300 : 200;
        }
        
    	// Image
		if (news.getImage().length() > 0) {
			newsScrollViewTopImageView.setVisibility(View.VISIBLE);
			imageLoader.DisplayImage(news.getImage(), newsScrollViewTopImageView, R.drawable.placeholder);
			newsScrollViewTopImageView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pictureAction();
				}
			});
			haveAView = true;
		}
		else {
			newsScrollViewTopImageView.setVisibility(View.GONE);
		}
		
		// Player
		if (news.getMovieLink().length() > 0 && news.getType() != FLNews.FLNewsType.FLNewsTypeText && activity instanceof FLMainActivity) {
			newsPodcastImageView.setVisibility(View.VISIBLE);

			// With media present, the header tap no longer opens the zoom view.
			newsScrollViewTopImageView.setOnClickListener(null);
			haveAView = true;
			
			// Video types get an embedded player in the top WebView. Podcast types keep the image
			// and open the activity's podcast player from the icon.
			if (news.getType() == FLNews.FLNewsType.FLNewsTypeYouTube || news.getType() == FLNews.FLNewsType.FLNewsTypeDailymotion || news.getType() == FLNews.FLNewsType.FLNewsTypeVimeo) {
				newsScrollViewTopWebView.setBackgroundColor(activity.getResources().getColor(android.R.color.white));
				loadMovieWebView();
			}
			else if (news.getType() == FLNews.FLNewsType.FLNewsTypePodcast || news.getType() == FLNews.FLNewsType.FLNewsTypeRenlaLor) {
				// Click the button to open the podcast player
				newsPodcastImageView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.podcastAction(news);
					}
				});
			}
		}
		else {
			// Articles without media, or text-type articles, hide the top WebView.
			newsScrollViewTopWebView.setVisibility(View.GONE);
		}
		
		// Top layout size
		if (!haveAView) {
			newsScrollViewTopLayout.setVisibility(View.GONE);
		}
		else {
			LinearLayout.LayoutParams paramsTopImage = (LinearLayout.LayoutParams)newsScrollViewTopLayout.getLayoutParams();
			// The header height is the chosen dp value passed through FLUtils.screenRatio, which
			// also depends on two-column mode.
			paramsTopImage.height = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, neededHeight, twoColumns));
			newsScrollViewTopLayout.requestLayout();
		}
	}

	private void loadMovieWebView() {
		newsScrollViewTopWebView.getSettings().setAllowFileAccess(true);
		newsScrollViewTopWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		newsScrollViewTopWebView.getSettings().setBuiltInZoomControls(true);
		newsScrollViewTopWebView.getSettings().setJavaScriptEnabled(true);
		
		// HTML string creation
		int fontSize = 17;
		String htmlString = "<html><style>*{-webkit-touch-callout:none;-webkit-user-select:none;}</style>";
		htmlString += "<body style=\"background-color:black;font-family:HelveticaNeue;font-size:" + String.valueOf(fontSize) + "px;margin:0px;\">";
		
		if (news.getType() == FLNews.FLNewsType.FLNewsTypeYouTube) {
			htmlString += "<iframe width=\"100%\" height=\"100%\" src='";
			// YouTube links are rewritten from the /v/ form to the /embed/ form. For example,
			// ".../v/abc" becomes ".../embed/abc".
			htmlString += news.getMovieLink().replace("/v/", "/embed/");
			htmlString += "' frameborder='0' allowfullscreen></iframe>";
		}
		else if (news.getType() == FLNews.FLNewsType.FLNewsTypeDailymotion) {
			htmlString += "<iframe frameborder=\"0\" width=\"100%\" height=\"100%\" src=\"";
			htmlString += news.getMovieLink();
			htmlString += "?syndication=YOUR_SYNDICATION_ID\"></iframe>";
		}
		else if (news.getType() == FLNews.FLNewsType.FLNewsTypeVimeo) {
			// The Vimeo clip id is the text after the first '=', for example "?clip_id=123" gives
			// "123". Without '=', it is the last path segment, for example "vimeo.com/123" gives
			// "123".
			String[] links = news.getMovieLink().split("=");
			String idClip;
			if (links != null && links.length > 1) {
				idClip = links[1];
			}
			else {
				links = news.getMovieLink().split("/");
				idClip = links[links.length - 1];
			}
			htmlString += "<iframe frameborder=\"0\" width=\"100%\" height=\"100%\" src=\"https://player.vimeo.com/video/";
			htmlString += idClip;
			htmlString += "\" allowFullScreen></iframe>";
		}
		
		htmlString += "</body></html>";
		
		// The movie link is the base URL. The page therefore finishes with an http(s) URL, and the
		// handler below shows the player.
		newsScrollViewTopWebView.loadDataWithBaseURL(news.getMovieLink(), htmlString, "text/html", "UTF-8", null);
		newsScrollViewTopWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// All navigation inside the player frame is blocked.
				return true;
			}
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {}
			@Override
			public void onPageFinished(WebView view, String url) {
				// An http(s) URL swaps the header image for the player. Any other URL restores the
				// image and the podcast icon, and hides the player.
				if (url.startsWith("http://") || url.startsWith("https://")) {
					newsScrollViewTopImageView.setVisibility(View.GONE);
					newsPodcastImageView.setVisibility(View.GONE);
					newsScrollViewTopWebView.setVisibility(View.VISIBLE);
				}
				else {
					newsScrollViewTopImageView.setVisibility(View.VISIBLE);
					newsPodcastImageView.setVisibility(View.VISIBLE);
					newsScrollViewTopWebView.setVisibility(View.GONE);
				}
			}
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {}
		});
	}
	
	/*
	 * Utils
	 */

	/**
	 * Click the "Suivre/Abonne" button
	 */
	private void favoriteAction(boolean callWs) {
		// A saved email is the only condition for following. Without one, a user tap opens the
		// reporter screen, and an internal call with callWs false does nothing.
		String email = PreferenceManager.getDefaultSharedPreferences(activity).getString("email", "");
		if (email.length() > 0) {
			// The button flips before the server answers. FavoriteTask picks add or remove from
			// editor.isFavorite(), and on failure calls this method again with false to flip back.
			favorite = !favorite;
			int resColor;
			if (favorite) {
				resColor = android.R.color.white;
			}
			else {
				resColor = R.color.app;
			}
			Drawable favoriteDrawable = activity.getResources().getDrawable(R.drawable.favorite_button);
			ColorFilter filter = new LightingColorFilter(activity.getResources().getColor(resColor), activity.getResources().getColor(resColor));
			favoriteDrawable.mutate().setColorFilter(filter);
			newsScrollViewFavoriteTextView.setCompoundDrawablesWithIntrinsicBounds(favoriteDrawable, null, null, null);
			newsScrollViewFavoriteTextView.setTextColor(activity.getResources().getColor(resColor));
			String stringToDisplay = favorite ? activity.getResources().getString(R.string.abonne) : activity.getResources().getString(R.string.suivre);
			newsScrollViewFavoriteTextView.setText(stringToDisplay.toUpperCase(Locale.FRANCE));
			newsScrollViewFavoriteLayout.setBackgroundResource(favorite ? R.drawable.corner_app : R.drawable.corner_app_white);

			if (callWs) {
				// The loader shown here is hidden in FavoriteTask.onPostExecute, whether the call
				// succeeds or fails.
				activity.updateLoader(true);
				FavoriteTask favoriteTask = new FavoriteTask();
				favoriteTask.startTask();
			}
		}
		else if (callWs) {
			// Open Reporter
			FLReporterFragment reporterFragment = new FLReporterFragment();
			activity.pushFragment(reporterFragment, true);
		}
	}

	/**
	 * Construction of "A lire aussi" block
	 */
	private void constructOther() {
		// Cells from the previous load are cleared before the request, and again when the results
		// arrive.
		newsScrollViewOtherLayout.removeAllViews();

		RelatedNewsTask relatedNewsTask = new RelatedNewsTask();
		relatedNewsTask.startTask();
	}

	/**
	 * Click the "A lire aussi" block
	 */
	@Override
	public void onClick(View view) {
		
		// Only the related-news cells built in RelatedNewsTask register this view as their
		// listener.
		if (view instanceof FLNewsView) {
			// Get news
			FLNewsView targetNews = (FLNewsView)view;
			FLNews news = targetNews.getNews();
			
			// Set to read
			news.setRead(true);
			// The read flag is saved to the local database and redrawn on the cell before the
			// article opens.
			FLArticleDAO.readNewsWithId(activity, news.getIdNews());
			targetNews.reloadDatas(news);
			
			// Timeline must also know that this article is read
			if (timelineFragment != null && timelineFragment.getAdapter() != null) {
				timelineFragment.reloadList(news);
			}
			
			// From a pager, the related article opens in a vertical popup. Otherwise this view
			// reloads itself with position -1, fromPager false, the keyword source and the same
			// newsArray.
			if (fromPager) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				FLArticleView articleView = new FLArticleView(activity, news, timelineFragment);
				articleView.setLayoutParams(params);
				activity.showPopupVertically(true, articleView);
			}
			else {
				// Event read tracking
				FLTracking.trackEvent(activity, "alireegalement_read", String.valueOf(this.news.getIdNews()), this.news.getEditor().getName(), (long)0);

				// Reload this view with the news
				loadWithNews(activity, news, -1, false, false, FLUtils.FLArticleViewSource.FLArticleViewSourceKeyword, newsArray);
			}
		}
	}
	
	/*
	 * Actions
	 */
	
	// Click the picture to open the picture view
	private void pictureAction() {
		// Screen tracking
		FLTracking.trackView(activity, "news_details_photo");
		
		// Open the pop-up
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// The zoom popup gets the whole article and fills the screen.
		FLZoomView view = new FLZoomView(activity, news);
		view.setLayoutParams(params);
		activity.showPopupVertically(true, view);
	}

	// Open the editor's message link or the article link
	private void messageAction(boolean messageButton) {
		FLEditor editor = news.getEditor();

		// Get the best url for the action
		String url;
		
		if (messageButton && editor.getMessageUrl().length() > 0) {
			url = editor.getMessageUrl();
		}
		else {
			url = news.getLink();
		}
		if (messageButton) {
			FLUtils.webAction(activity, url, news);
		}
		else {
			FLUtils.webAction(activity, url);
		}

		// Event external link tracking
		String event = "";
		if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceTimeline) {
			event = "Article_Externe";
		}
		else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceKeyword) {
			event = "keywords_externe";
		}
		else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceTop3) {
			event = "top3_externe";
		}
		else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourcePush) {
			event = "push_externe";
		}
		else if (source == FLUtils.FLArticleViewSource.FLArticleViewSourceALireEgalement) {
			event = "alireegalement_externe";
		}
		FLTracking.trackEvent(activity, event, url, editor.getName(), (long)0);
	}
	
	/*
	 * Getters / Setters
	 */

	public FLTimelineFragment getTimelineFragment() {
		return timelineFragment;
	}

	public void setTimelineFragment(FLTimelineFragment timelineFragment) {
		this.timelineFragment = timelineFragment;
	}

	public FLVideoEnabledWebView getNewsScrollViewTopWebView() {
		return newsScrollViewTopWebView;
	}

	public void setNewsScrollViewTopWebView(
			FLVideoEnabledWebView newsScrollViewTopWebView) {
		this.newsScrollViewTopWebView = newsScrollViewTopWebView;
	}

	public FLVideoEnabledWebChromeClient getWebChromeClient() {
		return webChromeClient;
	}

	public void setWebChromeClient(FLVideoEnabledWebChromeClient webChromeClient) {
		this.webChromeClient = webChromeClient;
	}

	/**
	 * On API 11+ the body WebView is switched to software rendering. It does nothing if the view
	 * is not bound.
	 */
	public void refreshLayerTypeWebView() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (newsScrollViewWebView != null) {
				newsScrollViewWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}

	
	/*
	 * AsyncTasks
	 */

	/**
	 * Task loading the related news
	 */
	private class RelatedNewsTask extends FLAsyncTask {
		/**
		 * These fields are written in the background and read in onPostExecute on the UI thread.
		 */
		JSONArray relatedNews = null;
		ArrayList<FLNews> newsArray = null;
		ArrayList<FLNews> relatedNewsArray = null;

		@Override
		protected Void doInBackground(Void... params) {
			if (news.getKeyword() != null && news.getKeyword().length() > 0) {
				// Get related news
				relatedNews = FLWebservices.getNews(activity, 0, 0, news.getKeyword(), 4, 0);

				// Save the related news
				if (relatedNews != null) {
					FLArticleDAO.saveNews(activity, relatedNews);
				}

				relatedNewsArray = FLArticleDAO.newsWithIdCategory(activity, -1, 0, news.getKeyword(), 4, 0);
				
				if (relatedNewsArray != null && relatedNewsArray.size() > 0) {
					newsArray = new ArrayList<>();
					
					// Remove current news from Array
					for (FLNews article : relatedNewsArray) {
						// The current article is removed by id, so it never appears as its own
						// related item.
						if (article.getIdNews() != news.getIdNews()) {
							newsArray.add(article);
						}
					}
					
					// This caps the list at three. If the current article was among four results,
					// three remain and nothing is dropped. If it was not, the fourth is removed.
					if (newsArray.size() == 4) {
						newsArray.remove(newsArray.size() - 1);
					}
				}
			}
			// With no keyword, or no related article left, three random articles other than this
			// one are used.
			if (newsArray == null || newsArray.size() == 0) {
				newsArray = FLArticleDAO.randomNewsWithoutId(activity, news.getIdNews(), news.getKeyword(), 3);
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// Another load's cells may have come first
			newsScrollViewOtherLayout.removeAllViews();

			if (newsArray != null && newsArray.size() != 0) {
				// Show
				newsScrollViewOtherContentLayout.setVisibility(View.VISIBLE);
				
				// Create cells with news title
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 74.0f, twoColumns)));
				params.setMargins(0, 0, 0, FLUtils.getValueInDP(activity, 4));
				
		    	for (FLNews otherNews : newsArray) {
					FLNewsView view = new FLNewsView(activity, otherNews, twoColumns);
					view.setOnClickListener(FLNewsScrollView.this);
					view.setLayoutParams(params);
					newsScrollViewOtherLayout.addView(view);
		    	}
			}
			else {
				// Hide
				newsScrollViewOtherContentLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Task to load big views when the user is stopped on a news for a period
	 */
	private class LoadBigViews extends FLAsyncTask {
		@Override
		protected Void doInBackground(Void... params) {
			// The 1.5-second sleep runs off the UI thread, so the related block is requested only
			// after the article has stayed loaded that long.
			SystemClock.sleep(1500);
			return null;
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			// We launch "A lire aussi" block
			constructOther();
		}
	}

	/**
	 * Task to add or remove the editor from the favorites
	 */
	private class FavoriteTask extends FLAsyncTask {
		JSONObject favoriteObject = null;

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// editor.isFavorite() still holds the value from before the tap, because it
				// changes only on success in onPostExecute. Any exception is swallowed, leaving
				// favoriteObject null, which takes the failure path.
				if (news.getEditor().isFavorite()) {
					favoriteObject = FLWebservices.removeFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
				}
				else {
					favoriteObject = FLWebservices.addFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
				}
			}
			catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void voids) {
			// Update the UI
			activity.updateLoader(false);
			
			// And activity
			if (favoriteObject != null) {
				int status;
				try {
					// A missing or unreadable status becomes -1. Only 0 counts as success.
					if (favoriteObject.has("status")) {
						status = favoriteObject.getInt("status");
					}
					else {
						status = -1;
					}
				}
				catch (Exception e) {
					status = -1;
				}
				if (status == 0) {
					// On success the tracking event, the local database and the editor model are
					// updated to match the button, which already shows the new state.
					if (news.getEditor().isFavorite()) {
						FLTracking.trackEvent(activity, "favoris_unfollow", String.valueOf(news.getEditor().getIdEditor()), news.getEditor().getName(), (long)0);
						FLArticleDAO.removeFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
						news.getEditor().setFavorite(false);
					}
					else {
						FLTracking.trackEvent(activity, "favoris_follow", String.valueOf(news.getEditor().getIdEditor()), news.getEditor().getName(), (long)0);
						FLArticleDAO.addFavoriteWithIdEditor(activity, news.getEditor().getIdEditor());
						news.getEditor().setFavorite(true);
					}
					return;
				}
			}
			// Refused: the button turns back to what it showed before the tap.
			favoriteAction(false);
			// Alert shows
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getResources().getString(R.string.favoris)).setMessage(activity.getResources().getString(R.string.erreur)).setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			builder.show();
		}
	}

	/**
	 * JavaScript alerts from the body are confirmed at once. Returning true means no dialog is
	 * shown and the script continues.
	 */
	public class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			result.confirm();
			return true;
		}
	}
}
