package com.smartadserver.android.videolibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.smartadserver.android.videolibrary.error.SASAdBreakError;
import com.smartadserver.android.videolibrary.error.SASAdError;
import com.smartadserver.android.videolibrary.error.SASAdPlayerError;
import com.smartadserver.android.videolibrary.error.SASVASTAdError;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Custom Smart Video view with integrated ad playback capabilities.
 * The SASVideoView have a similar API than the Android native VideoView and can be used as a substitute in view hierarchy.
 *
 * It will handle playback of non-sponsored content, but also the playback of ads.
 *
 */
public class SASVideoView extends RelativeLayout implements MediaController.MediaPlayerControl {

    private static final String TAG = "SASADPLAYERBRIGE";

    // view state variables
    private static final int STATE_INIT = 0;
    private static final int STATE_HTML_PLAYER_READY = 1;
    private static final int STATE_CONTENT_VIDEO_PREPARED = 2;
    private static final int STATE_STARTED = 4;

    // Ad player state variables
    private static final int AD_PLAYER_NOT_READY = -1;
    private static final int AD_PLAYER_READY = 2;
    private static final int AD_PLAYER_UNREACHABLE = 0;

    // Native/HTML javascript bridge name
    private static final String JS_BRIDGE_NAME = "sasNativePlayer";

    // Ad test mode
    private static boolean sIsAdTestModeEnabled = false;

    // URLs
    private static final String DEV_BASE_URL = "https://diffdev44.smartadserver.com";
    private static final String PROD_BASE_URL = "https://ak-ns.sascdn.com";

    // Ad Player version can be select for testing purpose
    public static String CURRENT_VERSION = "1.2";
    public static String LATEST_VERSION = "1.3";

    // internal state variables
    private int mCurrentViewState = STATE_INIT;
    private int mTargetViewState = STATE_INIT;
    private boolean mCallToJSControllerDone;
    private boolean mDisplayProgressBar = true;
    private boolean mPostrollCallFailed = false;

    // Is ad enabled
    private boolean mAdsEnabled = true;
    private boolean mAdSequenceInProgress = false;

    // Internal objects
    private VideoView mInternalVideoView;
    private ProgressBar mProgressBar;
    private WebView mInternalWebView;
    private WebViewClient mWebViewClient;
    private MediaController mMediaController;
    private MediaPlayer.OnCompletionListener mDelegateOnCompletionListener;
    private MediaPlayer.OnPreparedListener mDelegateOnPreparedListener;
    private OnAdErrorListener mOnAdErrorListener;
    private OnAdEventListener mOnAdEventListener;
    private OnAdOpenedListener mOnAdOpenedListener;

    // Internal performance management
    private boolean mIsHTMLPlayerNeedsReload = true;
    private int mHTMLPlayerReloadPendingCount = 0;
    private MediaPlayer mInternalMediaPlayer = null;
    private FullscreenModeHandler mFullscreenModeHandler = null;

    // Player objects configuration
    private SASPlayerDisplayConfig mPlayerDisplayConfig;
    private SASPlayerAdConfig mCurrentPlayerAdConfig;

    // Handler state
    private int mAdPlayerState = AD_PLAYER_NOT_READY;

    // Player behavior
    private double mAdPlayerLoadingTimeout = -1; // in seconds
    private boolean mIsMuted = false;
    private boolean mIsPlaying = false;
    private Object mJsBridge;

    public SASVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(new SASPlayerDisplayConfig());
    }

    public SASVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(new SASPlayerDisplayConfig());
    }

    public SASVideoView(Context context, SASPlayerDisplayConfig playerDisplayConfig) {
        super(context);
        init(playerDisplayConfig);
    }

    /**
     * @param playerDisplayConfig the new display config
     */
    public void setPlayerDisplayConfig(SASPlayerDisplayConfig playerDisplayConfig) {
        this.mPlayerDisplayConfig = playerDisplayConfig;
        this.mIsHTMLPlayerNeedsReload = true;
        if (mProgressBar != null) {
            mProgressBar.getIndeterminateDrawable().mutate().setColorFilter(mPlayerDisplayConfig.getSpinnerColor(1), PorterDuff.Mode.SRC_IN);
        }
    }

    public boolean isAdsEnabled() {
        return mAdsEnabled;
    }

    /**
     * Enables or disables the ad test mode.
     * @param adTestModeEnabled
     */
    public static void setAdTestModeEnabled(boolean adTestModeEnabled) {
        SASVideoView.sIsAdTestModeEnabled = adTestModeEnabled;
    }

    public static boolean isAdTestModeEnabled() {
        return SASVideoView.sIsAdTestModeEnabled;
    }

    public void setAdsEnabled(boolean adsEnabled) {
        if (!this.mAdsEnabled && adsEnabled) {
            mIsHTMLPlayerNeedsReload = true;
        }
        this.mAdsEnabled = adsEnabled;
    }

    /**
     * The OnAdEventListener interface defines callback methods that will be notified whenever the video player started or completed the playback
     * of an ad sequence.
     */
    public interface OnAdEventListener {
        /**
         * Callback method called when the video player starts or completes an ad sequence.
         *
         * @param adEvent       the ad event object. Can be used to get some data about the current ad sequence.
         */
        public void onAdEvent(SASAdEvent adEvent);
    }

    /**
     * The OnAdErrorListener interface defines callback methods that will be notified whenever the video player encounters an
     * error in the ad sequence. This allow the caller to monitor and log possible errors.
     */
    public interface OnAdErrorListener {
        /**
         * Callback method called when the video player gets errors against the application.
         *
         * @param adError the ad error object. Can be used to get some data about the error.
         */
        public void onAdError(SASAdError adError);
    }

    public OnAdEventListener getOnAdEventListener() {
        return mOnAdEventListener;
    }

    /**
     * Register a callback to be invoked when the video player encounters an ad error.
     *
     * @param onAdErrorListener The callback that will run
     */
    public void setOnAdErrorListener(OnAdErrorListener onAdErrorListener) {
        mOnAdErrorListener = onAdErrorListener;
    }

    public OnAdErrorListener getOnAdErrorListener() {
        return mOnAdErrorListener;
    }

    /**
     * Register a callback to be invoked when the video player playing an ad.
     *
     * @param onAdEventListener The callback that will run when sequence start/stop
     */
    public void setOnAdEventListener(OnAdEventListener onAdEventListener) {
        mOnAdEventListener = onAdEventListener;
    }

    /**
     * The OnAdOpenedListener interface define a callback method that will be notified whenever the user clicks on a video ad,
     * meaning an activity will be opened on top of the application.
     * <p>
     * You may trigger additionnal reporting or logging actions at this moment.
     */
    public interface OnAdOpenedListener {
        /**
         * Callback method called when the video player wants to open a click-through activity against the application.
         *
         * @param url the clicked url.
         */
        public void onAdOpened(String url);
    }

    public OnAdOpenedListener getOnAdOpenedListener() {
        return mOnAdOpenedListener;
    }

    /**
     * Register a callback to be invoked when the SDK fire a click-through event for a video ad
     *
     * @param onAdOpenedListener The callback that will run when opening a click-through activity
     */
    public void setOnAdOpenedListener(OnAdOpenedListener onAdOpenedListener) {
        mOnAdOpenedListener = onAdOpenedListener;
    }

    /**
     * Initialisation of the SASVideoView.
     *
     * @param playerDisplayConfig
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void init(SASPlayerDisplayConfig playerDisplayConfig) {

        this.mPlayerDisplayConfig = playerDisplayConfig;

        // initialize video view
        mInternalVideoView = new VideoView(getContext());

        mInternalVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                logMethodCall("send PLUGIN_MEDIA_END to controller");
                executeJS("var event = {type: 'PLUGIN_MEDIA_END',params: {}};" + "sas_adplayer.getController('native').onSasPluginEvent(event);");
                mInternalMediaPlayer = mp;
                boolean isPostroll = mCurrentPlayerAdConfig != null && mCurrentPlayerAdConfig.postrollFormatId != -1;
                if (!mAdsEnabled || (mAdPlayerState != AD_PLAYER_READY || !isPostroll || mPostrollCallFailed)) {
                    // finish video play (without a postroll or if ads are disabled)
                    if (mDelegateOnCompletionListener != null) {
                        mDelegateOnCompletionListener.onCompletion(mp);
                    }
                    setIsPlaying(false);
                }
            }
        });

        mInternalVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mInternalMediaPlayer = mp;
                if (mInternalMediaPlayer != null) {
                    setMuted(isMuted());
                }

                if (!mAdsEnabled) {
                    // disable progress bar
                    mProgressBar.setVisibility(View.GONE);
                }

                setViewState(mCurrentViewState | STATE_CONTENT_VIDEO_PREPARED);
                SASVideoUtil.Log.d(TAG, "[onPrepared]: ");
                if (mDelegateOnPreparedListener != null) {
                    mDelegateOnPreparedListener.onPrepared(mp);
                }
                mp.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
                    @Override
                    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    }
                });
            }
        });

        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        layoutParams.addRule(CENTER_IN_PARENT);
        addView(mInternalVideoView, layoutParams);

        // initialize progress bar
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo);
        mProgressBar = new ProgressBar(themedContext);
        mProgressBar.setVisibility(GONE);
        LayoutParams progressBarLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        progressBarLayoutParams.addRule(CENTER_IN_PARENT, 1);
        mProgressBar.setLayoutParams(progressBarLayoutParams);
        addView(mProgressBar, progressBarLayoutParams);

        mInternalWebView = new WebView(getContext());

        if (SASVideoUtil.debugModeEnabled) {
            mInternalWebView.clearCache(true);
        }

        WebSettings wSettings = mInternalWebView.getSettings();
        wSettings.setJavaScriptEnabled(true);
        wSettings.setPluginState(WebSettings.PluginState.ON);

        // Optimize for API level >= 17 to remove the need for a user interaction to play video in webview
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            wSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        mInternalWebView.setWebChromeClient(new WebChromeClient());

        mWebViewClient = new WebViewClient() {
            @Override
            public void onPageFinished(WebView webView, String url) {
                SASVideoUtil.Log.d(TAG, "[onPageFinished]: " + (System.currentTimeMillis() - startTime) + "ms " + url);
                super.onPageFinished(webView, url);
                if (url.startsWith(getHTMLPlayerURL())) {
                    mHTMLPlayerReloadPendingCount--;
                    if (mHTMLPlayerReloadPendingCount == 0) {
                        if (mTimeoutTask != null) {
                            SASVideoUtil.Log.d(TAG, "cancel timeout task in latest onPageFinished");
                            mTimeoutTask.cancel();
                        }
                        setViewState(mCurrentViewState | STATE_HTML_PLAYER_READY);
                    }
                }
            }

            @Override
            public void onLoadResource(WebView webView, String url) {
                SASVideoUtil.Log.d(TAG, "[onLoadResource]: " + url);
                super.onLoadResource(webView, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Context context = getContext();

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (mPlayerDisplayConfig.useDefaultBrowser) {
                    // user wants to open the url in a third party application (browser, Market,...)

                    // determine if there is a preferred viewer for this kind of uri
                    try {
                        final List<ResolveInfo> viewersForIntent = context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

                        final ResolveInfo resolveInfo = viewersForIntent.get(0);
                        intent.setComponent(new ComponentName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name));
                    } catch (IndexOutOfBoundsException e) {
                        //no viewer for the protocol, do nothing
                    }
                }

                if (!(context instanceof Activity)) {
                    // the adView context is not an activity context, adds the NEW_TASK flag otherwise the
                    // intent will take in place of the content application
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }


                // fire the opened listener
                if (mOnAdOpenedListener != null) {
                    mOnAdOpenedListener.onAdOpened(url);
                }

                // intent to open the url
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no installed app opens this url, do nothing
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (failingUrl.startsWith(getHTMLPlayerURL())) {
                    mAdPlayerState = AD_PLAYER_UNREACHABLE;
                    fireVideoAdError(new SASAdPlayerError("Ad player url is unreachable"));
                }
            }
        };

        mInternalWebView.setWebViewClient(mWebViewClient);
        showHTMLPlayer(false);
        LayoutParams webViewLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        webViewLayoutParams.addRule(CENTER_IN_PARENT);
        addView(mInternalWebView, webViewLayoutParams);
        initJsBridge();

        mTimeoutTimer = new Timer();
    }

    private String getBase64StringFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        String encodedString = Base64.encodeToString(byteArray, Base64.DEFAULT);
        return encodedString.replaceAll("\\s", "");
    }

    private String getRGBStringFromInt(int argb, int factor) {
        return Math.max(0, Color.red(argb) - factor) + ", " + Math.max(0, Color.green(argb) - factor) + ", " + Math.max(0, Color.blue(argb) - factor);
    }

    private String getRGBAStringFromInt(int argb) {
        return "rgba(" + Color.red(argb) + ", " + Color.green(argb) + ", " + Color.blue(argb) + ", "
                + new BigDecimal(Float.toString((float) (Color.alpha(argb) + 1) / 256)).setScale(2, BigDecimal.ROUND_HALF_UP).floatValue() + ")";
    }

    private String getAlignmentStringFromInt(int alignment) {
        return alignment == 3 ? "right"
                : alignment == 2 ? "left" : "center";
    }

    private String getFontName(Typeface typeface) {
        String fontName = "Roboto";
        int style = typeface.getStyle();
        if (typeface.equals(Typeface.create(Typeface.MONOSPACE, style))) {
            fontName = "monospace";
        } else if (typeface.equals(Typeface.create(Typeface.SANS_SERIF, style))) {
            fontName = "sans-serif";
        } else if (typeface.equals(Typeface.create(Typeface.SERIF, style))) {
            fontName = "serif";
        }

        return fontName;
    }

    private void setViewState(int newViewState) {
        if (this.mCurrentViewState != newViewState) {
            this.mCurrentViewState = newViewState;
            if (mTargetViewState == STATE_STARTED && mCurrentViewState == (STATE_CONTENT_VIDEO_PREPARED | STATE_HTML_PLAYER_READY)) {
                if (bitmapWorkerRunning) {
                    sendStart = true;
                } else {
                    sendStart = false;
                    sendStartToController();
                }
            }
        }
    }

    private void setTargetViewState(int targetState) {
        this.mTargetViewState = targetState;
        if (mTargetViewState == STATE_STARTED && mCurrentViewState == (STATE_CONTENT_VIDEO_PREPARED | STATE_HTML_PLAYER_READY)) {
            if (bitmapWorkerRunning) {
                sendStart = true;
            } else {
                sendStart = false;
                sendStartToController();
            }
        }
    }

    private void sendStartToController() {
        mCallToJSControllerDone = true;
        logMethodCall("sendStartToController:" + (System.currentTimeMillis() - startTime) + "ms");

        SASPlayerAdConfig playerAdConfig = (sIsAdTestModeEnabled ? SASPlayerAdConfig.TEST_MODE_PLAYER_AD_CONFIG : mCurrentPlayerAdConfig);
        int networkId = playerAdConfig != null ? playerAdConfig.networkId : -1;

        if (playerAdConfig == null || mAdPlayerState != AD_PLAYER_READY) {
            mProgressBar.setVisibility(GONE);
            if (mAdPlayerState == AD_PLAYER_NOT_READY) {
                fireVideoAdError(new SASAdPlayerError("Ad player could not initialize properly"));
            }
            startNativePlayer();
            return;
        }

        final SASPlayerAdConfig finalPlayerAdConfig = playerAdConfig;

        post(new Runnable() {
            @Override
            public void run() {
                String extraConfig = "{\"labels\":{\"lbl_countdown_break_preroll\":{\"EN\":"+JSONObject.quote(mPlayerDisplayConfig.prerollMessageLabel)+"},\"lbl_countdown_break_midroll\":{\n" +
                        "\"EN\":"+JSONObject.quote(mPlayerDisplayConfig.midrollMessageLabel)+"},\"lbl_countdown_break_postroll\":{\"EN\":"+JSONObject.quote(mPlayerDisplayConfig.postrollMessageLabel)+"}}}";

                JSONObject extraConfigJSON = null;
                try {
                    extraConfigJSON = new JSONObject(extraConfig);
                } catch (JSONException jsonException) {

                }

                String configString = "sas_adplayer.loadConfig(" + finalPlayerAdConfig.getExtraConfigJSON(extraConfigJSON) + ");var adConfig = " + finalPlayerAdConfig
                        .getCallConfigJSON(null) + ";sas_adplayer.registerPlayer(sasNativePlayer,adConfig);"
                            + "var event = {type: 'PLUGIN_MEDIA_BEGIN',params: {}};" + "sas_adplayer.getController('native').onSasPluginEvent(event);";
                executeJS(configString);

                Bitmap pauseBtn = mPlayerDisplayConfig.getImage(3, 0);
                Bitmap playBtn = mPlayerDisplayConfig.getImage(4, 0);
                Bitmap largePlayBtn = mPlayerDisplayConfig.getImage(2, 0);
                Bitmap enterFullscreenBtn = mPlayerDisplayConfig.getImage(0, 0);
                Bitmap exitFullscreenBtn = mPlayerDisplayConfig.getImage(1, 0);

                int playerType = 0;

                Typeface countDownCtrlFont = mPlayerDisplayConfig.getTextFont(2);
                Typeface infoCtrlFont = mPlayerDisplayConfig.getTextFont(5);
                Typeface skipCtrlFont = mPlayerDisplayConfig.getTextFont(6);

                configString = "setPlayerButtonImageData('largePlay','" + getBase64StringFromBitmap(largePlayBtn) + "', " + largePlayBtn
                        .getWidth() + ", " + largePlayBtn.getHeight()
                        + ");" + "setPlayerButtonImageData('play','" + getBase64StringFromBitmap(playBtn) + "', " + playBtn.getWidth() + ", " + playBtn.getHeight()
                        + ");"
                        + "setPlayerButtonImageData('pause','" + getBase64StringFromBitmap(pauseBtn) + "', " + pauseBtn.getWidth() + ", " + pauseBtn.getHeight()
                        + ");"
                        + "setPlayerButtonImageData('enterFullscreen','" + getBase64StringFromBitmap(enterFullscreenBtn) + "', " + enterFullscreenBtn.getWidth()
                        + ", " + enterFullscreenBtn.getHeight()
                        + ");"
                        + "setPlayerButtonImageData('exitFullscreen','" + getBase64StringFromBitmap(exitFullscreenBtn) + "', " + exitFullscreenBtn.getWidth()
                        + ", " + exitFullscreenBtn.getHeight()
                        + ");"
                        + "setSBColors('" + getRGBAStringFromInt(mPlayerDisplayConfig.getSBBufferedColor(playerType))
                        + "', '" + getRGBAStringFromInt(mPlayerDisplayConfig.getSBPlayedColor(playerType)) + "');"
                        + "setSBHeight(" + mPlayerDisplayConfig.getSBHeight(playerType) + ");"
                        + "setSBPosition(" + (mPlayerDisplayConfig.getSBPosition(playerType) == 4 ? 1 : 0) + ");"
                        + "setSpinnerColor('" + getRGBStringFromInt(mPlayerDisplayConfig.getSpinnerColor(playerType), 0)
                        + "', '" + getRGBStringFromInt(mPlayerDisplayConfig.getSpinnerColor(playerType), 64)
                        + "','" + getRGBStringFromInt(mPlayerDisplayConfig.getSpinnerColor(playerType), 127) + "');"
                        + "setPadding(" + mPlayerDisplayConfig.getImageHeight(5, playerType) + ");"
                        + "setCtrl('panel', '" + getRGBAStringFromInt(mPlayerDisplayConfig.getBgColor(0)) + "', '" + getRGBAStringFromInt(
                        mPlayerDisplayConfig.getBorderColor(0)) + "', '"
                        + getAlignmentStringFromInt(mPlayerDisplayConfig.getTextAlignment(2)) + "', " + countDownCtrlFont
                        .isBold() + ", '"
                        + getFontName(countDownCtrlFont) + "', " + mPlayerDisplayConfig.getTextSize(2) + "," + countDownCtrlFont
                        .isItalic() + ", '"
                        + getRGBAStringFromInt(mPlayerDisplayConfig.getTextColor(2)) + "');"
                        + "setCtrl('info', '" + getRGBAStringFromInt(mPlayerDisplayConfig.getBgColor(5)) + "', '" + getRGBAStringFromInt(
                        mPlayerDisplayConfig.getBorderColor(5)) + "', '"
                        + getAlignmentStringFromInt(mPlayerDisplayConfig.getTextAlignment(5)) + "', " + infoCtrlFont.isBold() + ", '"
                        + getFontName(infoCtrlFont) + "', " + mPlayerDisplayConfig.getTextSize(5) + ","
                        + infoCtrlFont.isItalic() + ", '"
                        + getRGBAStringFromInt(mPlayerDisplayConfig.getTextColor(5)) + "');"
                        + "setCtrl('skip', '" + getRGBAStringFromInt(mPlayerDisplayConfig.getBgColor(6)) + "', '" + getRGBAStringFromInt(
                        mPlayerDisplayConfig.getBorderColor(6)) + "', '"
                        + getAlignmentStringFromInt(mPlayerDisplayConfig.getTextAlignment(6)) + "', " + skipCtrlFont.isBold() + ", '"
                        + getFontName(skipCtrlFont) + "', " + mPlayerDisplayConfig.getTextSize(6) + ","
                        + skipCtrlFont.isItalic() + ", '"
                        + getRGBAStringFromInt(mPlayerDisplayConfig.getTextColor(6)) + "');";
                executeJS(configString);
            }
        });
    }

    private void initHTML5Player(boolean disableCache) {
        // the HTML player is not ready until it loads again; a prepared content video stays prepared
        mCurrentViewState &= ~STATE_HTML_PLAYER_READY;

        // load the HTML5 player
        int networkId = (mCurrentPlayerAdConfig != null ? mCurrentPlayerAdConfig.networkId : -1);
        String htmlURL = getHTMLPlayerURL() + "?nwid=" + networkId;
        if (disableCache) {
            htmlURL.concat("?" + System.currentTimeMillis());
        }
        if (mHTMLPlayerReloadPendingCount < 0) {
            mHTMLPlayerReloadPendingCount = 0;
        }
        mHTMLPlayerReloadPendingCount++;
        mAdPlayerState = AD_PLAYER_NOT_READY;
        if (mTimeoutTask != null) {
            SASVideoUtil.Log.d(TAG, "cancel timeout task in initHTML5Player");
            mTimeoutTask.cancel();
        }
        mInternalWebView.loadUrl(htmlURL);
        startTime = System.currentTimeMillis();

        if (mAdPlayerLoadingTimeout > 0) {
            mTimeoutTask = new TimerTask() {
                @Override
                public void run() {
                    SASVideoUtil.Log.d(TAG, "Cancelled ad player (timeout) after: " + (System.currentTimeMillis() - startTime));
                    mInternalWebView.post(new Runnable() {
                        @Override
                        public void run() {
                            mInternalWebView.stopLoading();
                            mWebViewClient.onPageFinished(mInternalWebView, getHTMLPlayerURL());
                        }
                    });
                }
            };
            SASVideoUtil.Log.d(TAG, "Schedule timeout task: " + (long) (mAdPlayerLoadingTimeout * 1000.0));
            mTimeoutTimer.schedule(mTimeoutTask, (long) (mAdPlayerLoadingTimeout * 1000.0));
        }
        mIsHTMLPlayerNeedsReload = false;
    }

    private void logMethodCall(String message) {
        SASVideoUtil.Log.d(TAG, "[SAS AD PLAYER BRIDGE]: " + message);
    }

    private void initJsBridge() {
        mJsBridge = new JavascriptBridge();
        mInternalWebView.addJavascriptInterface(mJsBridge, JS_BRIDGE_NAME);
    }

    private String getHTMLPlayerURL() {
        String adServerUrlPrefix = SASVideoUtil.debugModeEnabled ? DEV_BASE_URL : PROD_BASE_URL;
        return adServerUrlPrefix + "/diff/templates/js/mobile/video/player/" + (SASVideoUtil.latestModeEnabled ? LATEST_VERSION : CURRENT_VERSION) + "/android.html";
    }

    @Override
    public synchronized void start() {
        if (!getIsPlaying()) {
            setIsPlaying(true);

            if (mAdSequenceInProgress) {
                // an ad sequence is in progress

                // resume player
                executeJS("player.play();");
            } else {
                if (mCallToJSControllerDone || !isAdsEnabled()) {
                    if (!mCallToJSControllerDone && !isAdsEnabled()) {
                        mCallToJSControllerDone = true;
                        if (mDisplayProgressBar) {
                            mProgressBar.setVisibility(VISIBLE);
                        }
                    }

                    startNativePlayer();
                } else {
                    if (mDisplayProgressBar) {
                        mProgressBar.setVisibility(VISIBLE);
                    }
                    
                    if (mIsHTMLPlayerNeedsReload) {
                        initHTML5Player(false);
                    }
                    setTargetViewState(STATE_STARTED);
                }

            }
        }
    }

    @Override
    public synchronized void pause() {

        if (getIsPlaying()) {
            setIsPlaying(false);

            if (mAdSequenceInProgress) {
                // an ad sequence is in progress

                // pause player
                executeJS("player.pause();");
            } else {
                // main video in use
                pauseNativePlayer();
            }
        }
    }

    public void stopPlayback() {
        // cancel playing of ad
        setIsPlaying(false);
        if (mAdSequenceInProgress) {
            executeJS("player.stop();");
        }
        mAdSequenceInProgress = false;
        // stop content video
        mInternalVideoView.stopPlayback();
    }

    /**
     * Gets the duration of the file.
     *
     * @return the duration in milliseconds, if no duration is available (for example, if streaming live content), -1 is returned.
     */
    @Override
    public int getDuration() {
        return mInternalVideoView.getDuration();
    }

    /**
     * Gets the current playback position.
     *
     * @return the current position in milliseconds
     */
    @Override
    public int getCurrentPosition() {
        return mInternalVideoView.getCurrentPosition();
    }

    /**
     * Seeks to specified time position.
     *
     * @param millisecond the offset in milliseconds from the start to seek to
     */
    @Override
    public void seekTo(int millisecond) {
        mInternalVideoView.seekTo(millisecond);
    }

    /**
     * Check if the video is currently playing.
     *
     * @return true if currently playing, false otherwise
     */
    @Override
    public boolean isPlaying() {
        return (getIsPlaying() && (mAdSequenceInProgress || mInternalVideoView.isPlaying()));
    }

    /**
     * Gets the percentage of the current buffering of the video.
     *
     * @return the percentage or 0 if no buffering work defined
     */
    @Override
    public int getBufferPercentage() {
        return mInternalVideoView.getBufferPercentage();
    }

    /**
     * Whether the Media Controller can pause
     *
     * @return true if is can be paused
     */
    @Override
    public boolean canPause() {
        return mInternalVideoView.canPause();
    }

    /**
     * Whether the Media Controller can seek backward
     *
     * @return true if is can seek backward
     */
    @Override
    public boolean canSeekBackward() {
        return mInternalVideoView.canSeekBackward();
    }

    /**
     * Whether the Media Controller can seek forward
     *
     * @return true if is can seek forward
     */
    @Override
    public boolean canSeekForward() {
        return mInternalVideoView.canSeekForward();
    }

    /**
     * getAudioSessionId method for API level >= 18
     *
     * @return the audio session id, or 0 below API level 18
     */
    @Override
    public int getAudioSessionId() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? mInternalVideoView.getAudioSessionId() : 0);
    }

    /**
     * Set the media controller
     *
     * @param mediaController the media controller
     */
    public void setMediaController(MediaController mediaController) {
        mMediaController = mediaController;
        mInternalVideoView.setMediaController(mMediaController);
        if (mMediaController != null) {

            if (this.mPlayerDisplayConfig == null) {
                this.mPlayerDisplayConfig = new SASPlayerDisplayConfig();
            }

            if (mediaController instanceof SASMediaController) {
                ((SASMediaController) mediaController).setPlayerDisplayConfig(this.mPlayerDisplayConfig);
            }

            if (mPlayerDisplayConfig.areBitmapsReady()) {
                mMediaController.setAnchorView(this);
            } else {
                bitmapWorkerRunning = true;
                task = new BitmapWorkerTask(this);
                task.execute();
            }
        }
    }

    /**
     * Set the listener called when the video finishes its playback.
     *
     * @param onCompletionListener the listener called back
     */
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener onCompletionListener) {
        mDelegateOnCompletionListener = onCompletionListener;
    }

    /**
     * Set the listener called when the media file is ready for playback.
     *
     * @param onPreparedListener the listener called back
     */
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        mDelegateOnPreparedListener = onPreparedListener;
    }

    /**
     * Set the listener called when an error occurs during playback.
     *
     * @param onErrorListener the listener called back
     */
    public void setOnErrorListener(MediaPlayer.OnErrorListener onErrorListener) {
        mInternalVideoView.setOnErrorListener(onErrorListener);
    }

    /**
     * Set the listener called when an info/warning is available.
     *
     * @param onInfoListener the listener called back
     */
    public void setOnInfoListener(MediaPlayer.OnInfoListener onInfoListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mInternalVideoView.setOnInfoListener(onInfoListener);
        }
    }

    /**
     * Used to set the URI of the content video to play.
     *
     * @param videoURI      the URI of the content video to play
     * @param playerAdConfig the ad config associated with the video, or null if there is no ad associated with this content
     */
    public void setVideoURI(Uri videoURI, SASPlayerAdConfig playerAdConfig) {
        stopPlayback();
        executeJS("player.hidePlayer();sdkPlayerControls.resetProgressBar();");
        showHTMLPlayer(false);
        mInternalVideoView.setVideoURI(videoURI);
        if (playerAdConfig != null && mCurrentPlayerAdConfig != null && mCurrentPlayerAdConfig.networkId!=playerAdConfig.networkId) {
            mIsHTMLPlayerNeedsReload = true;
        }
        mCurrentPlayerAdConfig = playerAdConfig;

        if (mMediaController != null) {
            mMediaController.setMediaPlayer(this);
        }
        mCallToJSControllerDone = false;
        mPostrollCallFailed = false;
    }

    /**
     * Show or hide the HTML player.
     * Use it to change the visibility of the HTML player, depending on the ad sequence in progress or not.
     *
     * @param shown true to show the HTML player, false to hide it
     */
    private void showHTMLPlayer(boolean shown) {
        if (shown) {
            mInternalWebView.setVisibility(VISIBLE);
            mInternalVideoView.getLayoutParams().width = 0;
            mInternalVideoView.requestLayout();
        } else {
            mInternalWebView.setVisibility(INVISIBLE);
            mInternalVideoView.getLayoutParams().width = LayoutParams.MATCH_PARENT;
            mInternalVideoView.requestLayout();
        }
    }

    /**
     * Used to set the path of the video to play.
     *
     * @param videoPath     the URI of the video to play
     * @param playerAdConfig the ad config associated with this content video, or null if the video is not a player plugin content
     */
    public void setVideoPath(String videoPath, SASPlayerAdConfig playerAdConfig) {
        setVideoURI(Uri.parse(videoPath), playerAdConfig);
    }

    /**
     * Load and playback an in stream ad.
     *
     * @param adUrl                 the URL of the ad to play
     * @param duration              the duration of the ad
     * @param offsetsToTrack        an array of offsets to track
     */
    private void loadInStreamAd(final String adUrl, final int duration, final int cumulatedDuration, final String clickurl, final boolean autoplay, final int[] offsetsToTrack, final String parametersJson) {
        setMuted(this.isMuted());

        post(new Runnable() {
            @Override
            public void run() {
                if (mMediaController != null) {
                    mMediaController.setVisibility(INVISIBLE);
                }
                showHTMLPlayer(true);
                boolean autoplay = getIsPlaying();
                executeJS("loadInStreamAd(" + JSONObject.quote(adUrl) + ",'" + duration + "','" + cumulatedDuration + "'," + JSONObject.quote(clickurl) + "," + autoplay + "," + isMuted() + "," + parametersJson + ");");
                if (!mAdSequenceInProgress) {
                    mAdSequenceInProgress = true;
                }
            }
        });
    }

    /**
     * Method to call the OnAdEventListener associated to this view.
     *
     * @param adEvent the ad event to fire
     */
    private void fireVideoAdEvent(SASAdEvent adEvent) {
        if (mOnAdEventListener != null) {
            mOnAdEventListener.onAdEvent(adEvent);
        }
    }

    /**
     * Method to call the OnAdErrorListener associated to this view.
     *
     * @param adError the ad error to fire
     */
    protected void fireVideoAdError(SASAdError adError) {
        if (mOnAdErrorListener != null) {
            mOnAdErrorListener.onAdError(adError);
        }
    }

    /**
     * internal use of this class
     *
     * @param jsScript
     */
    private void executeJS(final String jsScript) {
        if (mInternalWebView != null && jsScript != null && mAdsEnabled && mAdPlayerState == AD_PLAYER_READY) {
            SASVideoUtil.Log.d(TAG, "[executeJS]: " + jsScript);
            post(new Runnable() {
                @Override
                public void run() {
                    mInternalWebView.loadUrl("javascript:" + jsScript);
                }
            });
        }
    }

    /**
     * The controller activity must call this method from it's own onDestroy method
     */
    public void onDestroy() {
        mInternalWebView.clearView();
        mInternalWebView.loadUrl("about:blank");
        mInternalVideoView.stopPlayback();
        if (task != null) {
            task.cancel(true);
        }
        mTimeoutTimer.cancel();
    }

    /**
     * The controller activity must call this method from it's own onPause method
     */
    public void onPause() {
        if (getIsPlaying()) {
            setIsPlaying(false);
            pausedByApp = true;
            if (mAdSequenceInProgress) {
                executeJS("player.pause();");
            } else {
                pauseNativePlayer();
                mInternalWebView.onPause();
            }
        }
    }

    /**
     * The controller activity must call this method from it's own onResume method
     */
    public void onResume() {
        if (!getIsPlaying()) {
            if (pausedByApp) {
                setIsPlaying(true);
            }
            if (mAdSequenceInProgress) {
                if (pausedByApp) {
                    pausedByApp = false;
                    executeJS("player.play();");
                }
            } else {
                if (mCallToJSControllerDone || !isAdsEnabled()) {
                    if (!mCallToJSControllerDone && !isAdsEnabled()) {
                        mCallToJSControllerDone = true;
                        if (mDisplayProgressBar) {
                            mProgressBar.setVisibility(VISIBLE);
                        }
                    }
                    if (pausedByApp) {
                        startNativePlayer();
                        pausedByApp = false;
                    }
                } else if (pausedByApp) {
                    pausedByApp = false;
                    if (mDisplayProgressBar) {
                        mProgressBar.setVisibility(VISIBLE);
                    }
                    if (mIsHTMLPlayerNeedsReload) {
                        initHTML5Player(false);
                    }
                    setTargetViewState(STATE_STARTED);
                }
            }
            mInternalWebView.onResume();
        }
    }

    /**
     * Tells if the progress bar is displayed.
     *
     * @return true is the spinner is displayed, false otherwise
     */
    public boolean isDisplayProgressBar() {
        return mDisplayProgressBar;
    }

    /**
     * Modifies the way the progress ring (spinner) is displayed.
     * Set to false if you have already another spinner displayed nearby to avoid double display.
     * <p>
     * Default value id true.
     *
     * @param displayProgressBar true to activate the display of the spinner
     */
    public void setDisplayProgressBar(boolean displayProgressBar) {
        this.mDisplayProgressBar = displayProgressBar;
    }

    // control methods to control the native player

    private void startNativePlayer() {
        mInternalVideoView.start();
        executeJS("var event = {type: 'PLUGIN_MAIN_PLAYER_PLAY',params: {}};" + "sas_adplayer.getController('native').onSasPluginEvent(event);");
    }

    private void pauseNativePlayer() {

        mInternalVideoView.pause();
        executeJS("var event = {type: 'PLUGIN_MAIN_PLAYER_PAUSE',params: {}};" + "sas_adplayer.getController('native').onSasPluginEvent(event);");

    }

    public VideoView getInternalVideoView() {
        return mInternalVideoView;
    }

    /**
     * Return the fullscreen mode handler implemented by the activity (if there is one). Can be used by a Media Controller to
     * query fullscreen state and handle fullscreen switches.
     *
     * @return a fullscreen mode handler, or null if none is defined
     */
    public FullscreenModeHandler getFullscreenModeHandler() {
        return mFullscreenModeHandler;
    }

    /**
     * Method used by activities that can play full-screen to set their full-screen mode handler so they can be controlled by
     * a SASMediaController for example.
     *
     * @param fullScreenModeHandler the fullscreen mode handler to use
     * @see FullscreenModeHandler
     * @see SASMediaController
     */
    public void setFullscreenModeHandler(FullscreenModeHandler fullScreenModeHandler) {
        mFullscreenModeHandler = fullScreenModeHandler;

        if (mMediaController != null && mMediaController instanceof SASMediaController) {
            ((SASMediaController) mMediaController).updateFullscreenButton();
        }
    }

    /**
     * Set the full screen state
     *
     * @param isFullscreen
     */
    public void setFullscreenState(boolean isFullscreen) {
        if (mMediaController != null && mMediaController instanceof SASMediaController) {
            ((SASMediaController) mMediaController).setFullscreenState(isFullscreen);
        }
        executeJS("if (typeof sdkPlayerControls == 'undefined') fullScreenState = " + isFullscreen + "; else sdkPlayerControls.onFullscreenStateChangeEvent(" + isFullscreen + ");");
    }

    public interface FullscreenModeHandler {
        public void enterFullscreen();

        public void exitFullscreen();
    }

    public double getAdPlayerLoadingTimeout() {
        return mAdPlayerLoadingTimeout;
    }

    /**
     * Set the ad player timeout in seconds
     *
     * @param adPlayerTimeout the timeout value
     */
    public void setAdPlayerLoadingTimeout(double adPlayerTimeout) {
        this.mAdPlayerLoadingTimeout = adPlayerTimeout;
    }

    /**
     * Tell is the content video is muted
     *
     * @return true if the content video is muted, false is not
     */
    public boolean isMuted() {
        return mIsMuted;
    }

    /**
     * Set if the content video is muted
     *
     * @param isMuted true if the content video is muted, false is not
     */
    public void setMuted(boolean isMuted) {
        mIsMuted = isMuted;

        float volume = (isMuted ? 0f : 1f);

        if (mInternalMediaPlayer != null) {

            try {
                mInternalMediaPlayer.setVolume(volume, volume);
            } catch (Exception e) {

            }
        }
        executeJS("if (typeof player != 'undefined') player.setMuted(" + isMuted + ");");
    }

    /**
     * Sets if the video is playing or not
     */
    private void setIsPlaying(boolean isPlaying) {
        SASVideoUtil.Log.d(TAG, "setIsPlaying(" + isPlaying + ")");
        this.mIsPlaying = isPlaying;
    }

    /**
     * Gets if the video is playing or not
     */
    private boolean getIsPlaying() {
        return this.mIsPlaying;
    }

    long startTime;

    private TimerTask mTimeoutTask;
    private Timer mTimeoutTimer;

    BitmapWorkerTask task;
    private boolean bitmapWorkerRunning = false;
    private boolean sendStart = false;

    private boolean pausedByApp = false;

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Void> {
        private final SASVideoView mVideoView;

        public BitmapWorkerTask(SASVideoView videoView) {
            mVideoView = videoView;
        }

        private Bitmap scaleBitmap(Bitmap bitmap, int imageHeight) {
            if (bitmap == null || imageHeight <= 0) {
                return bitmap;
            }

            int imageWidth = bitmap.getWidth() * imageHeight / bitmap.getHeight();
            return Bitmap.createScaledBitmap(bitmap, imageWidth, imageHeight, false);
        }

        private int calculateInSampleSize(BitmapFactory.Options options, int reqHeight) {
            // Raw height of image
            final int height = options.outHeight;

            int inSampleSize = 1;

            if (height > reqHeight) {
                final int halfHeight = height / 2;

                // Calculate the largest inSampleSize value that is a power of 2 and keeps the
                // height larger than the requested height.
                while ((halfHeight / inSampleSize) > reqHeight) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        private Bitmap decodeBitmapFromResource(int resId, int reqHeight) {
            // First decode with inJustDecodeBounds=true to check dimensions
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(SASVideoView.this.getResources(), resId, options);

            // Calculate inSampleSize
            options.inSampleSize = calculateInSampleSize(options, reqHeight);

            // Decode bitmap with inSampleSize set
            options.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeResource(SASVideoView.this.getResources(), resId, options);
            bitmap = scaleBitmap(bitmap, reqHeight);
            return bitmap;
        }

        private Bitmap decodeBitmapFromResource(URL url, int reqHeight) {
            Bitmap bitmap;

            try {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                try (InputStream in = url.openStream()) {
                    BitmapFactory.decodeStream(in, null, options);
                }

                // Calculate inSampleSize
                options.inSampleSize = calculateInSampleSize(options, reqHeight);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                try (InputStream in = url.openStream()) {
                    bitmap = BitmapFactory.decodeStream(in, null, options);
                }
                bitmap = scaleBitmap(bitmap, reqHeight);
            } catch (Exception e) {
                bitmap = null;
            }

            return bitmap;
        }

        @Override
        protected Void doInBackground(Void... params) {
            synchronized (mPlayerDisplayConfig) {
                int[] cuIds = new int[]{0, 1, 2, 3, 4, 5};
                int[] playerTypes = new int[]{0, 1};

                int cuIdCount = cuIds.length;
                int playerTypeCount = playerTypes.length;

                for (int i = 0; i < cuIdCount; ++i) {
                    for (int j = 0; j < playerTypeCount; ++j) {
                        int imageHeight = mPlayerDisplayConfig.getImageHeight(cuIds[i], playerTypes[j]);
                        int imageResourceId = mPlayerDisplayConfig.getImageResourceId(cuIds[i], playerTypes[j]);
                        URL imageURL = mPlayerDisplayConfig.getImageUrl(cuIds[i], playerTypes[j]);
                        Bitmap imageBitmap = mPlayerDisplayConfig.getImageBitmap(cuIds[i], playerTypes[j]);

                        if (imageBitmap != null) {
                            imageBitmap = scaleBitmap(imageBitmap, imageHeight);
                            mPlayerDisplayConfig.setResizedImage(imageBitmap, cuIds[i], playerTypes[j]);
                        } else if (imageResourceId > 0) {
                            imageBitmap = decodeBitmapFromResource(imageResourceId, imageHeight);
                            mPlayerDisplayConfig.setResizedImage(imageBitmap, cuIds[i], playerTypes[j]);
                        } else if (imageURL != null) {
                            imageBitmap = decodeBitmapFromResource(imageURL, imageHeight);
                            mPlayerDisplayConfig.setResizedImage(imageBitmap, cuIds[i], playerTypes[j]);
                        } else {
                            imageBitmap = scaleBitmap(mPlayerDisplayConfig.getImage(cuIds[i], playerTypes[j]), imageHeight);
                            mPlayerDisplayConfig.setResizedImage(imageBitmap, cuIds[i], playerTypes[j]);
                        }
                    }
                }
            }
            mPlayerDisplayConfig.setBitmapsReady(true);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mMediaController.setAnchorView(mVideoView);
            bitmapWorkerRunning = false;
            if (sendStart) {
                sendStart = false;
                sendStartToController();
            }
        }
    }

    private class JavascriptBridge {
        // Java objects getters

        @JavascriptInterface
        public int getWidth() {
            logMethodCall("getWidth");
            return SASVideoView.this.getWidth();
        }

        @JavascriptInterface
        public int getHeight() {
            logMethodCall("getHeight");
            return SASVideoView.this.getHeight();
        }

        // API getters

        @JavascriptInterface
        public int getDuration() {
            int duration = SASVideoView.this.getDuration() / 1000;
            logMethodCall("getDuration:" + duration);
            return duration;
        }

        @JavascriptInterface
        public int getPosition() {
            return SASVideoView.this.getCurrentPosition() / 1000;
        }

        @JavascriptInterface
        public int getAdPosition() {
            logMethodCall("getAdPosition");
            return 0;
        }

        // Main player-related API

        @JavascriptInterface
        public void pauseMainPlayer() {
            synchronized (SASVideoView.this) {
                logMethodCall("pauseMainPlayer");
                pauseNativePlayer();
            }
        }

        @JavascriptInterface
        public void resumeMainPlayer() {
            synchronized (SASVideoView.this) {
                logMethodCall("resumeMainPlayer");

                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mMediaController != null) {
                            mMediaController.setVisibility(View.VISIBLE);
                        }
                        if (mDisplayProgressBar) {
                            mProgressBar.setVisibility(View.GONE);
                        }
                        showHTMLPlayer(false);
                    }
                });
                mAdSequenceInProgress = false;
                startNativePlayer();
            }
        }

        // Ad-related API

        @JavascriptInterface
        public void loadInStreamAd(String advertUrl, int duration, int cumulatedDuration, String clickurl, boolean autoplay, final int[] offsetsToTrack, String optionsJson) {
            logMethodCall("loadInStreamAd(" + advertUrl + "," + duration + ")");
            SASVideoView.this.loadInStreamAd(advertUrl, duration, cumulatedDuration, clickurl, autoplay, offsetsToTrack, optionsJson);
        }

        // Player display

        @JavascriptInterface
        public void forceHTMLPlay() {
            logMethodCall("forceHTMLPlay --- ");
            executeJS("player.forcePlay();");
        }

        @JavascriptInterface
        public void setIsPlaying(boolean isPlaying) {
            logMethodCall("setIsPlaying --- ");
            SASVideoView.this.setIsPlaying(isPlaying);
        }

        @JavascriptInterface
        public String getPlayerDisplayConfig() {
            return mPlayerDisplayConfig.toJSONString();
        }

        // Ad Callbacks

        @JavascriptInterface
        public void adBreakStart(String type) {
            logMethodCall("adBreakStart --- breakType:" + type);
            fireVideoAdEvent(new SASAdEvent(SASAdEvent.EVENT_TYPE_SEQUENCE_STARTED, type, -1));
        }

        @JavascriptInterface
        public void adBreakEnd(String type) {
            logMethodCall("adBreakEnd --- breakType:" + type);
            fireVideoAdEvent(new SASAdEvent(SASAdEvent.EVENT_TYPE_SEQUENCE_COMPLETED, type, -1));

            if (mDelegateOnCompletionListener != null && SASAdEvent.SEQUENCE_TYPE_POSTROLL.equals(type)) {
                // the completion listener runs on the UI thread, not on this bridge thread
                post(new Runnable() {
                    @Override
                    public void run() {
                        mDelegateOnCompletionListener.onCompletion(mInternalMediaPlayer);
                        setIsPlaying(false);
                        mAdSequenceInProgress = false;
                    }
                });
            }
        }

        @JavascriptInterface
        public void adError(String breakType, String insertionId, int errorCode) {
            logMethodCall("adError --- breakType:" + breakType + " insertionID:" + insertionId + " vastErrorCode:" + errorCode);
            fireVideoAdError(new SASVASTAdError(breakType, insertionId, errorCode, "VAST ad error"));
        }

        @JavascriptInterface
        public void adBreakError(String type) {
            logMethodCall("adBreakError --- breakType:" + type);
            if (SASAdEvent.SEQUENCE_TYPE_POSTROLL.equals(type)) {
                mPostrollCallFailed = true;
            }
            fireVideoAdError(new SASAdBreakError(type, "VAST ad break error"));
        }

        // Fullscreen

        @JavascriptInterface
        public void enterFullscreen() {
            logMethodCall("enterFullscreen");
            if (mFullscreenModeHandler != null) {
                mFullscreenModeHandler.enterFullscreen();
            }
        }

        @JavascriptInterface
        public void exitFullscreen() {
            logMethodCall("enterFullscreen");
            if (mFullscreenModeHandler != null) {
                mFullscreenModeHandler.exitFullscreen();
            }
        }

        @JavascriptInterface
        public boolean isFullscreenAvailable() {
            return ((getFullscreenModeHandler() != null) && mPlayerDisplayConfig.isFullscreenCtrlActive(0));
        }

        @JavascriptInterface
        public boolean isLargePlayButtonAvailable() {
            return mPlayerDisplayConfig.isResumeCtrlActive(0);
        }

        @JavascriptInterface
        public void setAdPlayerReady(boolean playerReady) {
            if (playerReady) {
                mAdPlayerState = AD_PLAYER_READY;
            } else {
                mAdPlayerState = AD_PLAYER_NOT_READY;
            }
        }

        @JavascriptInterface
        public void sleep(int time) {
            try {
                Thread.sleep(time);
            } catch (InterruptedException e) {
            }
        }
    }
}
