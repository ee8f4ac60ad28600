/*
 * Wraps a WebView that hosts an Ultimedia video player. Setters fill string parameters, then
 * load() or load(urlSrc) builds an HTML page whose script variables carry those values, escaped by
 * escapeJavaScript, and loads it under the ultimedia.com base URL; showVideo instead loads a
 * player URL directly. A WebViewClient relays page start, finish and error to optional listeners
 * and hands link navigations to outside apps. After the first layout the widget finds its nearest
 * ScrollView ancestor, and on each scroll it computes how much of itself is visible and tells the
 * player, through javascript: URLs, to play at that percentage or to pause. setFullscreenView
 * installs the chrome client that toggles the activity's fullscreen window state, and a JavaScript
 * bridge lets the page ask that client to hide its custom view.
 */
package com.vallezo.ultimediawebview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.VideoView;

public class UltimediaWidget extends WebView {

	public static final String ULTIMEDIA_AD_NO = "no";
	public static final String ULTIMEDIA_AD_YES = "yes";

	public static final String ULTIMEDIA_SKIN_SINGLE = "single";
	public static final String ULTIMEDIA_SKIN_PIXLIST = "pix_list";
	public static final String ULTIMEDIA_SKIN_PIXSLIDE = "pix_slide";
	public static final String ULTIMEDIA_SKIN_PIXSLIDEXL = "pix_slide_xl";
	public static final String ULTIMEDIA_SKIN_PIXSLIDEL = "pix_slide_l";
	public static final String ULTIMEDIA_SKIN_PIXSLIDEM = "pix_slide_m";
	public static final String ULTIMEDIA_SKIN_TEXTLIST = "text_list";
	public static final String ULTIMEDIA_SKIN_PAGETOP = "page_top";
	public static final String ULTIMEDIA_SKIN_WALLPIX = "wall_pix";

	public static final String ULTIMEDIA_INDEX_LIFESTYLE = "lifestyle";
	public static final String ULTIMEDIA_INDEX_BEAUTY = "beauty";
	public static final String ULTIMEDIA_INDEX_BUSINESS = "business";
	public static final String ULTIMEDIA_INDEX_CELEBRITIES = "celebrities";
	public static final String ULTIMEDIA_INDEX_COOKING = "cooking";
	public static final String ULTIMEDIA_INDEX_ENVIRONNEMENT = "environnement";
	public static final String ULTIMEDIA_INDEX_FASHION = "fashion";
	public static final String ULTIMEDIA_INDEX_FREAKY = "freaky";
	public static final String ULTIMEDIA_INDEX_HEALTH = "health";
	public static final String ULTIMEDIA_INDEX_HOME = "home";
	public static final String ULTIMEDIA_INDEX_HOWTO = "howto";
	public static final String ULTIMEDIA_INDEX_PEOPLE = "People";
	public static final String ULTIMEDIA_INDEX_SPORT = "sport";
	public static final String ULTIMEDIA_INDEX_TECHNOLOGY = "technology";
	public static final String ULTIMEDIA_INDEX_TRAVEL = "travel";
	public static final String ULTIMEDIA_INDEX_WEATHER = "weather";
	public static final String ULTIMEDIA_INDEX_WOMEN = "women";
	public static final String ULTIMEDIA_INDEX_MASCULIN = "masculin";
	public static final String ULTIMEDIA_INDEX_SCIENCE = "science";
	public static final String ULTIMEDIA_INDEX_CULTURE = "culture";
	public static final String ULTIMEDIA_INDEX_EDUCATION = "education";
	public static final String ULTIMEDIA_INDEX_MULTIPLE = "multiple";
	public static final String ULTIMEDIA_INDEX_ASTRO = "astro";
	public static final String ULTIMEDIA_INDEX_ANIMALS = "animals";
	public static final String ULTIMEDIA_INDEX_FAMILY = "family";
	public static final String ULTIMEDIA_INDEX_ARCHIVESMUSIC = "archivesmusic";
	public static final String ULTIMEDIA_INDEX_EQUIPMENT = "equipment";
	public static final String ULTIMEDIA_INDEX_BRANDS = "brands";
	public static final String ULTIMEDIA_INDEX_ENTERTAINMENT = "entertainment";
	public static final String ULTIMEDIA_INDEX_CINEMA = "cinema";
	public static final String ULTIMEDIA_INDEX_MUSIC = "music";
	public static final String ULTIMEDIA_INDEX_TV = "tv";
	public static final String ULTIMEDIA_INDEX_NEWS = "news";
	public static final String ULTIMEDIA_INDEX_MEDIA = "media";
	public static final String ULTIMEDIA_INDEX_VIDEOGAMES = "videogames";
	public static final String ULTIMEDIA_INDEX_MOTORING = "motoring";
	public static final String ULTIMEDIA_INDEX_CHILDREN = "children";
	public static final String ULTIMEDIA_INDEX_HUMOR = "humor";


	public static final String ULTIMEDIA_MODE_SMARTTOP = "smarttop";
	public static final String ULTIMEDIA_MODE_SMARTLAST = "smartlast";
	public static final String ULTIMEDIA_MODE_SEARCHLAST = "last";
	public static final String ULTIMEDIA_MODE_SEARCHTOP = "top";

	private Context mContext;
	private WebViewClient webViewClient;
	private VideoEnabledWebChromeClient chromeClient;
	private Handler mHandler;

	/**
	 * These are static so VideoActivity can reach them across activities: it plays videoToRead,
	 * and when it is destroyed it calls callback.onCustomViewHidden only while canReset is true,
	 * then clears canReset.
	 */
	public static VideoView videoToRead;
	public static WebChromeClient.CustomViewCallback callback;
	public static boolean canReset;

	/**
	 * whether the player has been told to play
	 */
	private boolean mVideoIsPlaying;

	/**
	 * last visible percentage of the widget sent to the player
	 */
	private int mPercentForPlayer;

	/**
	 * identifier for scroll view, in order to trigger on scroll events
	 */
	private View mScrollView;

	/**
	 * scroll listener for above view
	 */
	private ViewTreeObserver.OnScrollChangedListener scrollChangedListener;

	/**
	 * Ultimedia Parameter **/
	private String zone;
	/**
	 * load() writes zone, mdtk, nbVideo, keywords and ad into the page, and also xtpage and xtn2
	 * when they are non-null; width and height are written by showVideo and calculateWidth.
	 */
	private String mode;
	private String skin;
	private String mdtk;
	private String categorie;
	private String keywords;
	private String nbVideo;
	private String ad;
	private String xtpage;
	private String xtn2;
	private String width;
	private String height;

	/** Ultimedia status listeners **/
	private OnWidgetStartLoading widgetStartLoadingListener;
	private OnWidgetFinishLoading widgetFinishLoadingListener;
	private OnWidgetFinishLoadingWithError widgetFinishLoadingWithErrorListener;

	/**
	 * Each listener is optional: the WebViewClients check for null before calling it, so leaving
	 * one unset just drops that event.
	 */
	public interface OnWidgetStartLoading {
		public void onStart(String url);
	}

	public interface OnWidgetFinishLoading {
		public void onFinish(String url);
	}

	public interface OnWidgetFinishLoadingWithError {
		public void onFinishWithError(WidgetUltimediaError error);
	}

	/**
	 * initialise the settings, the parameters and the WebViewClient
	 *
	 * @param context
	 *            the context for this WebView
	 */
	private void init(Context context) {

		// mContext is used later for system services, resources, and starting activities for
		// links.
		mContext = context;
		mHandler = new Handler();
		// Registers a one-shot layout listener, because the ScrollView search needs the widget
		// attached to a parent, which is not yet true during construction.
		initScrollView();

		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// JavaScript is needed by the player scripts and by the javascript: URLs sent from the
		// scroll listener and destroy().
		getSettings().setJavaScriptEnabled(true);
		getSettings().setPluginState(WebSettings.PluginState.ON);
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		getSettings().setDomStorageEnabled(true);
		// Exposes notifyVideoEnd to page script as the _VideoEnabledWebView object; its calls
		// arrive off the UI thread.
		addJavascriptInterface(new JavascriptInterface(), "_VideoEnabledWebView");
		// List of parameters
		zone = "";
		mode = "";
		skin = "";
		mdtk = "";
		categorie = "";
		keywords = "";
		nbVideo = "";
		// Ads default to on, while xtpage and xtn2 stay null so that load() leaves them out of the
		// page.
		ad = UltimediaWidget.ULTIMEDIA_AD_YES;

		// Initialise the WebViewClient

		webViewClient = new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Errors reach the listener wrapped as WidgetUltimediaError(failingUrl, errorCode,
				// description).
				if (widgetFinishLoadingWithErrorListener != null)
					widgetFinishLoadingWithErrorListener
							.onFinishWithError(new WidgetUltimediaError(
									failingUrl, errorCode, description));
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (widgetStartLoadingListener != null)
					widgetStartLoadingListener.onStart(url);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (widgetFinishLoadingListener != null)
					widgetFinishLoadingListener.onFinish(url);
			}

			// Every navigation the page starts is handed to another app as an ACTION_VIEW intent,
			// and returning true stops the WebView from loading it itself.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// links are opened outside of the webview
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					mContext.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// no installed app opens this url
				}
				return true;
			}
		};

	}

	/**
	 * Every constructor delegates to WebView and then runs init, so settings and clients are set
	 * up the same way whichever one inflation or code uses.
	 */
	public UltimediaWidget(Context context) {
		super(context);
		init(context);
	}

	public UltimediaWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public UltimediaWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public UltimediaWidget(Context context, AttributeSet attrs, int defStyle,
			boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		init(context);
	}

	/**
	 * Set the full Screen for videos
	 *
	 * @param activity
	 *            the activity which is playing the video
	 * @param parent
	 *            the parent view
	 * @param fullscreenView
	 *            the container where you want to display the video in full screen
	 */
	public void setFullscreenView(final Activity activity, final View parent,
			final ViewGroup fullscreenView) {

		fullscreenView.setBackgroundColor(activity.getResources().getColor(
				android.R.color.black));
		fullscreenView.setVisibility(View.INVISIBLE);

		// Until this runs the widget sets no WebChromeClient of its own and chromeClient stays
		// null, so notifyVideoEnd then does nothing.
		chromeClient = new VideoEnabledWebChromeClient(parent, fullscreenView,
				this);
		chromeClient
				.setOnToggledFullscreen(new VideoEnabledWebChromeClient.ToggledFullscreenCallback() {

					@Override
					public void toggledFullscreen(boolean fullscreen) {
						// Entering fullscreen hides the action bar, sets the fullscreen and
						// keep-screen-on window flags and, from API 14, dims the system bars with
						// low-profile mode; the else branch undoes each step.
						if (fullscreen) {
							// NoSuchMethodError is caught so that platforms lacking getActionBar
							// still go on to apply the window changes.
							try {
								if (activity.getActionBar() != null)
									activity.getActionBar().hide();
							} catch (NoSuchMethodError nsm) {
							}
							// The flags are edited on the attributes object and then written back,
							// since setAttributes is what pushes the change to the window.
							WindowManager.LayoutParams attrs = activity.getWindow()
									.getAttributes();
							attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							activity.getWindow().setAttributes(attrs);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								activity.getWindow()
										.getDecorView()
										.setSystemUiVisibility(
												View.SYSTEM_UI_FLAG_LOW_PROFILE);
							}
						} else {
							try {
								if (activity.getActionBar() != null)
									activity.getActionBar().show();
							} catch (NoSuchMethodError nsm) {
							}
							WindowManager.LayoutParams attrs = activity.getWindow()
									.getAttributes();
							// The &= ~ form clears only these two bits and keeps any other window
							// flags the activity set.
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
							attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
							activity.getWindow().setAttributes(attrs);
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
								activity.getWindow()
										.getDecorView()
										.setSystemUiVisibility(
												View.SYSTEM_UI_FLAG_VISIBLE);
							}
						}
					}
				});

		this.setWebChromeClient(chromeClient);

	}

	/**
	 * Load a single video player sized to the screen
	 *
	 * @param mdtk
	 *            the MDTK identifier
	 * @param codeVideo
	 *            the video code
	 */
	@SuppressWarnings("deprecation")
	public void showVideo(String mdtk, String codeVideo) {

		// Sizes the player in density-independent pixels: densityDpi divided by 160 gives the
		// scale, so a 1080x1920 display at 480 dpi yields width 360 and height 640.
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		float density = metrics.densityDpi;
		Float densityScale = Float.valueOf(density / DisplayMetrics.DENSITY_DEFAULT);
		width = Integer.toString((int) (display.getWidth() / densityScale
				.floatValue()));
		height = Integer.toString((int) (display.getHeight() / densityScale
				.floatValue()));
		// The URL fixes zone 1, autoplay on and ads off regardless of the zone and ad fields; the
		// mdtk parameter shadows the field, which stays unchanged.
		String urlSrc = "https://www.ultimedia.com/deliver/voyage/iframe/mdtk/" + mdtk
				+ "/zone/1/src/" + codeVideo
				+ "/autoplay/yes/ad/no/width/" + width
				+ "/height/" + height;
		loadUrl(urlSrc);
		// This client replaces the one from init and has no shouldOverrideUrlLoading, so links
		// load inside the WebView; a later load() puts the init client back.
		setWebViewClient(new WebViewClient() {
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (widgetFinishLoadingWithErrorListener != null)
					widgetFinishLoadingWithErrorListener
							.onFinishWithError(new WidgetUltimediaError(
									failingUrl, errorCode, description));
			}

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (widgetStartLoadingListener != null)
					widgetStartLoadingListener.onStart(url);
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (widgetFinishLoadingListener != null)
					widgetFinishLoadingListener.onFinish(url);
			}
		});

	}

	/**
	 * Load the Ultimedia Widget Instance
	 */
	public void load(String urlSrc) {

		calculateWidth();

		// The variables are declared in an inline script placed before the simple.js tag, so they
		// are already defined when that script executes.
		String pageHtml = "<!DOCTYPE HTML><html>\r\n<head><meta charset=\"UTF-8\">\r\n"
				+ "<title>ULTIMEDIA</title>\r\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\r\n"
				+ "</head>\r\n"
				+ "<body style='padding:0; margin:0'>\r\n<div id='ultimedia_target' style='margin:0px;padding:0px'></div>\r\n"
				+ "<script type='text/javascript'>\r\n";
		// urlSrc is escaped so that quotes, angle brackets or line breaks in it cannot end the
		// string literal or the script block.
		pageHtml += "var ULTIMEDIA_srciframe = '" + escapeJavaScript(urlSrc) + "';\r\n";
		pageHtml += "var ULTIMEDIA_host = 'https://www.ultimedia.com';\r\n";
		pageHtml += "var ULTIMEDIA_target = 'ultimedia_target';"
				+ "</script>\n"
				+ "<script type='text/javascript' src='https://www.ultimedia.com/js/common/simple.js'>\n"
				+ "</script>\r\n</body>\r\n</html>";
		// The ultimedia.com base URL makes that host the page's origin, so relative URLs and
		// same-origin rules resolve against it.
		loadDataWithBaseURL("https://www.ultimedia.com", pageHtml, "text/html",
				"utf-8", null);
		// Set after the load call; this restores the link-handling client if showVideo had swapped
		// it out.
		setWebViewClient(webViewClient);
	}

	public void load() {

		calculateWidth();

		// Prepare the search keyword
		keywords = keywords.replaceAll("'", "&#39;");

		String pageHtml = "<!DOCTYPE HTML><html>\r\n<head><meta charset=\"UTF-8\">\r\n"
				+ "<title>ULTIMEDIA</title>\r\n"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\r\n"
				+ "</head>\r\n"
				+ "<body style='padding:0; margin:0'>\r\n<div id='ultimedia_target' style='margin:0px;padding:0px'></div>\r\n"
				+ "<script type='text/javascript'>\r\n";
		pageHtml += "var ULTIMEDIA_zone = '" + escapeJavaScript(zone) + "';\r\n";
		pageHtml += "var ULTIMEDIA_mdtk = '" + escapeJavaScript(mdtk) + "';\r\n";
		// nbVideo is passed to the page as ULTIMEDIA_limit and keywords as ULTIMEDIA_search.
		pageHtml += "var ULTIMEDIA_limit = '" + escapeJavaScript(nbVideo) + "';\r\n";
		pageHtml += "var ULTIMEDIA_search = '" + escapeJavaScript(keywords) + "';\r\n";
		pageHtml += "var ULTIMEDIA_host = 'https://www.ultimedia.com';\r\n";
		pageHtml += "var ULTIMEDIA_ad = '" + escapeJavaScript(ad) + "';\r\n";
		// xtpage and xtn2 are written only when set, so otherwise the page sees them as undefined.
		if (xtpage != null)
			pageHtml += "var ULTIMEDIA_xtpage = '" + escapeJavaScript(xtpage) + "';\r\n";
		if (xtn2 != null)
			pageHtml += "var ULTIMEDIA_xtn2 = '" + escapeJavaScript(xtn2) + "';\r\n";
		pageHtml += "var ULTIMEDIA_resize = true;";
		// all videos resized
		// automatically
		pageHtml += " var ULTIMEDIA_target = 'ultimedia_target';"
				+ "</script>\n"
				+ "<script type='text/javascript' src='https://www.ultimedia.com/js/common/smart.js'>\n"
				+ "</script>\r\n</body>\r\n</html>";
		loadDataWithBaseURL("https://www.ultimedia.com", pageHtml, "text/html",
				"utf-8", null);
		setWebViewClient(webViewClient);
	}

	/**
	 * escape a value for use inside a JavaScript string literal embedded in
	 * an HTML script block
	 */
	private static String escapeJavaScript(String value) {
		// A null value yields the bare text null, so inside the surrounding quotes the page
		// receives the string 'null'.
		if (value == null)
			return "null";
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c < 0x20 || c == '\'' || c == '"' || c == '\\' || c == '<'
					|| c == '>' || c == '&' || c == 0x2028 || c == 0x2029) {
				sb.append("\\u").append(
						Integer.toHexString(c | 0x10000).substring(1));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	@SuppressWarnings("deprecation")
	private void calculateWidth() {
		WindowManager wm = (WindowManager) mContext
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		float density = metrics.densityDpi;
		Float densityScale = Float.valueOf(density / 100);
		width = Integer.toString((int) (display.getWidth() / densityScale
				.floatValue()));
		// width ends as the display's raw pixel width in text form, for example "1080"; height is
		// left unchanged.
		width = Integer.toString(display.getWidth());
	}

	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public String getSkin() {
		return skin;
	}

	public void setSkin(String skin) {
		this.skin = skin;
	}

	public String getMdtk() {
		return mdtk;
	}

	public void setMdtk(String mdtk) {
		this.mdtk = mdtk;
	}

	public String getCategorie() {
		return categorie;
	}

	public void setCategorie(String categorie) {
		this.categorie = categorie;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getNbVideo() {
		return nbVideo;
	}

	public void setNbVideo(String nbVideo) {
		this.nbVideo = nbVideo;
	}

	public String getAd() {
		return ad;
	}

	public void setAd(String ad) {
		this.ad = ad;
	}

	public String getXtpage() {
		return xtpage;
	}

	public void setXtpage(String xtpage) {
		this.xtpage = xtpage;
	}

	public String getXtn2() {
		return xtn2;
	}

	public void setXtn2(String xtn2) {
		this.xtn2 = xtn2;
	}

	public View getScrollView() {
		return mScrollView;
	}

	public void setScrollView(View scrollView) {
		// The listener is removed from the old view's ViewTreeObserver before the view is
		// replaced, so scrolling there stops driving the player; passing null just detaches it.
		if (mScrollView != null && scrollChangedListener != null) {
			mScrollView.getViewTreeObserver().removeOnScrollChangedListener(
					scrollChangedListener);
		}
		this.mScrollView = scrollView;
		if (mScrollView != null) {
			// A new listener is built for each view and kept in scrollChangedListener so it can be
			// removed later.
			setScrollListener(mScrollView);
		}
	}

	public OnWidgetStartLoading getWidgetStartLoadingListener() {
		return widgetStartLoadingListener;
	}

	public void setWidgetStartLoadingListener(
			OnWidgetStartLoading widgetStartLoadingListener) {
		this.widgetStartLoadingListener = widgetStartLoadingListener;
	}

	public OnWidgetFinishLoading getWidgetFinishLoadingListener() {
		return widgetFinishLoadingListener;
	}

	public void setWidgetFinishLoadingListener(
			OnWidgetFinishLoading widgetFinishLoadingListener) {
		this.widgetFinishLoadingListener = widgetFinishLoadingListener;
	}

	public OnWidgetFinishLoadingWithError getWidgetFinishLoadingWithErrorListener() {
		return widgetFinishLoadingWithErrorListener;
	}

	public void setWidgetFinishLoadingWithErrorListener(
			OnWidgetFinishLoadingWithError widgetFinishLoadingWithErrorListener) {
		this.widgetFinishLoadingWithErrorListener = widgetFinishLoadingWithErrorListener;
	}

	public void simulateDoubleTap() {
		// Four events at (0,0) in down-up-down-up order form the tap pair; each is dispatched at
		// once, so no real delay separates the taps.
		simulateDoubleTapEvent(MotionEvent.ACTION_DOWN);
		simulateDoubleTapEvent(MotionEvent.ACTION_UP);
		simulateDoubleTapEvent(MotionEvent.ACTION_DOWN);
		simulateDoubleTapEvent(MotionEvent.ACTION_UP);
	}

	private void simulateDoubleTapEvent(int action) {
		// Each event gets its own downTime of now and an eventTime 100 ms later.
		long downTime = SystemClock.uptimeMillis();
		long eventTime = SystemClock.uptimeMillis() + 100;
		float x = 0.0f;
		float y = 0.0f;
		int metaState = 0;
		MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime,
				action, x, y, metaState);
		dispatchTouchEvent(motionEvent);
	}

	private void setScrollListener(final View scroll) {
		scrollChangedListener = new ViewTreeObserver.OnScrollChangedListener() {
			@Override
			public void onScrollChanged() {
				// relativeTop is the widget's offset inside the scrolled content, as summed by
				// getRelativeTop.
				final int relativeTop = getRelativeTop(scroll,
						UltimediaWidget.this, 0);
				final int relativeBottom = relativeTop
						+ UltimediaWidget.this.getHeight();
				// fromTop is how far the viewport's bottom edge lies below the widget's top, and
				// fromBottom is how far the widget's bottom lies below the viewport's top, both in
				// pixels.
				final int fromTop = (scroll.getScrollY() - relativeTop + scroll
						.getHeight());
				final int fromBottom = (relativeBottom - scroll.getScrollY());

				final int percentageTop;
				if (UltimediaWidget.this.getHeight() > 0) {
					// Example: widget height 400, relativeTop 1000, viewport height 800 and
					// scrollY 400 give fromTop 200 (50%) and fromBottom 1000 (250%).
					percentageTop = fromTop * 100 / UltimediaWidget.this.getHeight();
				} else {
					// A widget with no height yet gets -1 on both sides, which counts as not
					// visible.
					percentageTop = -1;
				}

				final int percentageBottom;
				if (UltimediaWidget.this.getHeight() > 0) {
					percentageBottom = fromBottom * 100 / UltimediaWidget.this.getHeight();
				} else {
					percentageBottom = -1;
				}

				final int visiblePercentage;
				// A negative side means the widget is off screen on that edge, so that value wins;
				// otherwise the smaller percentage is the visible share, 50 in the example above.
				if (percentageBottom < 0) {
					visiblePercentage = percentageBottom;
				} else if (percentageTop < 0) {
					visiblePercentage = percentageTop;
				} else {
					visiblePercentage = percentageTop < percentageBottom ? percentageTop
							: percentageBottom;
				}

				// When visible, the player is told to play with the percentage capped at 100 plus
				// the SDK level, unless it is already playing at that same percentage; this skips
				// repeated calls with unchanged values.
				if (visiblePercentage >= 0) {
					if (mVideoIsPlaying
							&& visiblePercentage == mPercentForPlayer) {
						// nothing to do
					} else {
						mPercentForPlayer = (visiblePercentage > 100 ? 100
								: visiblePercentage);
						loadUrl(String
								.format("javascript:um_ultimedia_target_dtkPlayer.playSDK(true, %d, %d);",
										mPercentForPlayer,
										Build.VERSION.SDK_INT));
						mVideoIsPlaying = true;
					}
				} else if (mVideoIsPlaying) {
					// mVideoIsPlaying guards this, so the pause is sent once on leaving view and
					// not on every scroll while the widget is off screen.
					loadUrl("javascript:um_ultimedia_target_dtkPlayer.playSDK(false);");
					mVideoIsPlaying = false;
				}
			}
		};
		scroll.getViewTreeObserver().addOnScrollChangedListener(
				scrollChangedListener);
	}

	@Override
	public void destroy() {
		// important thing is to mute the player
		loadUrl("javascript:um_ultimedia_target_dtkPlayer.toggleMute(true, true);");

		// The listener is removed so that later scrolls do not send loadUrl calls to a destroyed
		// WebView.
		if (mScrollView != null && scrollChangedListener != null) {
			mScrollView.getViewTreeObserver().removeOnScrollChangedListener(
					scrollChangedListener);
		}
		// super.destroy comes last because the mute call and the listener removal must run while
		// the WebView is still usable.
		super.destroy();
	}

	/**
	 * calculate the relative top position of views, used to calculate the
	 * visible percentage of video
	 */
	private int getRelativeTop(View scroll, View myView, int relativeTop) {
		// Sums getTop from the widget up through each parent, including the scroll view's own top,
		// and stops at the scroll view; for example a widget at 300 inside a layout at 700 inside
		// a ScrollView at 0 gives 1000. A null parent ends the walk with the sum so far.
		if (scroll != null && myView != null) {

			relativeTop += myView.getTop();
			if (myView == scroll) {
				// we've found the parent ScrollView, we can leave the loop
			} else {
				// recurse
				relativeTop = getRelativeTop(scroll,
						(View) myView.getParent(), relativeTop);
			}
		}
		return relativeTop;
	}

	/**
	 * attach the parent scroll view on first layout
	 */
	private void initScrollView() {
		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {

						// This may be null when no ancestor is a ScrollView, and setScrollView
						// then attaches nothing.
						final View scrollView = getParentScrollView(UltimediaWidget.this);
						setScrollView(scrollView);

						// The listener removes itself so the search runs only on the first layout;
						// removeOnGlobalLayoutListener exists from API 16, and older versions use
						// the deprecated name.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
							getViewTreeObserver().removeOnGlobalLayoutListener(
									this);
						} else {
							getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
						}
					}
				});
	}

	private View getParentScrollView(View someView) {
		View currentParent = null;
		if (someView != null) {
			// Only ScrollView and its subclasses match: the walk climbs getParent until it finds
			// one, or returns null once the parent is not a View, such as the view root.
			if (!(someView instanceof ScrollView)) {
				if (someView.getParent() instanceof View) {
					currentParent = (View) someView.getParent();
					currentParent = getParentScrollView(currentParent);
				} else {
					currentParent = null;
				}
			} else {
				currentParent = someView;
				// found, we can leave here
			}
		}
		return currentParent;
	}

	public class JavascriptInterface {
		@android.webkit.JavascriptInterface
		public void notifyVideoEnd() {
			// This code won't execute UI commands from this listener thread.
			// Instead, it creates a Runnable with the UI code and schedules it
			// to be run on the UI thread.
			Log.d("___", "GOT IT");
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// chromeClient stays null until setFullscreenView runs, and until then the end
					// notice is ignored.
					if (chromeClient != null) {
						chromeClient.onHideCustomView();
					}
				}
			});
		}
	}

}
