/*
 * Runs an in-app web browser for one URL, with a navbar of back, forward, reload, share and close
 * controls, shown as a vertical popup of FLMainActivity. construct() inflates the layout and
 * initNavbar() finds the navbar views, storing the history buttons in fields. reloadDatas() then
 * wires those buttons and starts the page load, so the three must run in that order. After each
 * finished page load, the WebViewClient reads the WebView history to enable or dim the back and
 * forward buttons. Links that are followed load in the same WebView.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;

public class FLBrowserView extends RelativeLayout  {

    /**
     * Cast from the constructor context, so this view can only be created with an FLMainActivity;
     * any other context throws a ClassCastException.
     */
    private FLMainActivity activity;
    /**
     * Starts empty and is set only by the URL constructors.
     */
    private String url = "";
    private FLNews news;

    private WebView browserWebView;
    private RelativeLayout navReloadButton;
    private RelativeLayout navNextButton;
    private RelativeLayout navPreviousButton;
    private ImageView navPreviousImageView;
    private ImageView navNextImageView;

    /**
     * The layout constructors skip reloadDatas(), so no page loads and the back, forward and
     * reload buttons get no click listeners.
     */
    public FLBrowserView(Context context) {

        super(context);
        activity = (FLMainActivity) context;
        construct();
        initNavbar();
    }

    public FLBrowserView(Context context, AttributeSet attrs) {

        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
        initNavbar();
    }

    /**
     * Loads url at once; news is not given and stays null.
     */
    public FLBrowserView(Context context, String url) {

        super(context);
        activity = (FLMainActivity) context;
        this.url = url;

        construct();
        initNavbar();
        reloadDatas();
    }

    /**
     * Works like the URL-only constructor but also keeps the news item.
     */
    public  FLBrowserView(Context context, String url, FLNews news) {

        super(context);
        activity = (FLMainActivity) context;
        this.url = url;
        this.news = news;

        construct();
        initNavbar();
        reloadDatas();
    }

    private void construct() {

        // Inflating views
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_browser, this, true);

        // Componants
        browserWebView = (WebView) findViewById(R.id.browserWebView);
    }

    /**
     * Wires the history buttons, sets their starting state and begins loading url. It uses fields
     * that initNavbar() assigns, so calling it first would throw a NullPointerException.
     */
    private void reloadDatas() {

        navPreviousButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                previousAction();
            }
        });
        navNextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                nextAction();
            }
        });
        navReloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                refreshAction();
            }
        });

        // Both buttons start disabled; onPageFinished enables them from the history once a page
        // completes.
        navPreviousButton.setEnabled(false);
        navNextButton.setEnabled(false);
        // An available direction fades its icon from half to full opacity and an unavailable one
        // fades from full to half. setFillAfter keeps the final alpha after the animation ends. A
        // fresh WebView has no history yet, so both icons end dimmed here.
        if (browserWebView.canGoBack()) {
            AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
            alpha.setFillAfter(true);
            navPreviousImageView.startAnimation(alpha);
        } else {
            AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
            alpha.setFillAfter(true);
            navPreviousImageView.startAnimation(alpha);
        }
        if (browserWebView.canGoForward()) {
            AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
            alpha.setFillAfter(true);
            navNextImageView.startAnimation(alpha);
        } else {
            AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
            alpha.setFillAfter(true);
            navNextImageView.startAnimation(alpha);
        }

        WebSettings webSettings = browserWebView.getSettings();
        // JavaScript is enabled for every page loaded in this view.
        webSettings.setJavaScriptEnabled(true);
        browserWebView.loadUrl(url);
        browserWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loading the clicked URL in this same view and returning true keeps navigation
                // inside the popup rather than handing it to another app. Each such load adds to
                // the history that the back and forward buttons use.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }
            @Override
            public void onPageFinished(WebView view, String url) {

                // Runs after each page finishes, so the buttons follow the history. For example,
                // after one link is followed, canGoBack() becomes true: the back button is enabled
                // and its icon fades up to full opacity.
                navPreviousButton.setEnabled(browserWebView.canGoBack());
                navNextButton.setEnabled(browserWebView.canGoForward());
                if (browserWebView.canGoBack()) {
                    AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
                    alpha.setFillAfter(true);
                    navPreviousImageView.startAnimation(alpha);
                } else {
                    AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
                    alpha.setFillAfter(true);
                    navPreviousImageView.startAnimation(alpha);
                }
                if (browserWebView.canGoForward()) {
                    AlphaAnimation alpha = new AlphaAnimation(0.5F, 1F);
                    alpha.setFillAfter(true);
                    navNextImageView.startAnimation(alpha);
                } else {
                    AlphaAnimation alpha = new AlphaAnimation(1F, 0.5F);
                    alpha.setFillAfter(true);
                    navNextImageView.startAnimation(alpha);
                }

            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            }
        });
    }

    // Right navbar
    private void initNavbar() {

        // Get views
        RelativeLayout navBackButton = (RelativeLayout) findViewById(R.id.navBackButton);
        RelativeLayout navCloseButton = (RelativeLayout) findViewById(R.id.navCloseButton);
        ImageView navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        ImageView navBarReporter = (ImageView) findViewById(R.id.navBarReporter);
        LinearLayout navRightButtonsLayout = (LinearLayout) findViewById(R.id.navRightButtonsLayout);
        TextView navRightTitleTextView = (TextView) findViewById(R.id.navRightTitleTextView);
        RelativeLayout navShareButton = (RelativeLayout) findViewById(R.id.navShareButton);
        // These five views are kept in fields because reloadDatas() and the WebViewClient use them
        // after this method returns.
        navReloadButton = (RelativeLayout) findViewById(R.id.navReloadButton);
        navNextButton = (RelativeLayout) findViewById(R.id.navNextButton);
        navPreviousButton = (RelativeLayout) findViewById(R.id.navPreviousButton);
        navPreviousImageView = (ImageView)findViewById(R.id.navPreviousImageView);
        navNextImageView = (ImageView)findViewById(R.id.navNextImageView);

        // Default actions
        navBackButton.setVisibility(View.GONE);
        // Unlike the article view, the logo is hidden here, leaving the navbar to the browser
        // controls.
        navBarLogo.setVisibility(View.GONE);
        navBarReporter.setVisibility(View.GONE);
        navRightButtonsLayout.setVisibility(View.GONE);
        navRightTitleTextView.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navCloseButton.setVisibility(View.VISIBLE);

        // Show share and browser buttons
        navShareButton.setVisibility(View.VISIBLE);
        // Reload, next and previous are made visible here but get their click listeners only in
        // reloadDatas().
        navReloadButton.setVisibility(View.VISIBLE);
        navNextButton.setVisibility(View.VISIBLE);
        navPreviousButton.setVisibility(View.VISIBLE);

        // Setting listeners click
        navCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remove this view from main activity
                activity.showPopupVertically(false, FLBrowserView.this);
            }
        });

        // Setting margin of share button
        RelativeLayout.LayoutParams params = (LayoutParams) navShareButton.getLayoutParams();
        params.rightMargin = 0;
        navShareButton.requestLayout();
    }

    // next action
    private void nextAction() {

        // The guard turns a tap with no forward history into a no-op; after a page load the button
        // is also disabled in that case.
        if (browserWebView.canGoForward()) {
            browserWebView.goForward();
        }
    }

    // refresh action
    private void refreshAction() {

        // Reloading the current page fires onPageFinished again, which refreshes the button
        // states.
        browserWebView.reload();
    }

    // previous action
    private void previousAction() {

        // Uses the same guard as nextAction(), applied to the back history.
        if (browserWebView.canGoBack()) {
            browserWebView.goBack();
        }
    }

}
