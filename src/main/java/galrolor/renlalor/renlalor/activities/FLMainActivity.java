/*
 * Hosts the main screen. On creation it shows the timeline fragment, a one-time four-page tutorial
 * and a splash, either an image or a launch video from assets, while a background task reads the
 * advertising id; endLaunch then fades the splash, may ask for a rating and checks for an update.
 * The navigation bar is animated by translate-then-margin pairs: each animation slides a view, and
 * on its end writes the final margin so the layout keeps the position once the animation is gone.
 * Popups slide vertically into mainPopupLayout for pushed articles and the podcast player. Camera
 * or gallery photos come back through onActivityResult, are rotated from EXIF and handed to
 * FLLiveReporterFragment.
 */
package galrolor.renlalor.renlalor.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.facebook.AppEventsLogger;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.adapters.FLTutorielViewPagerAdapter;
import galrolor.renlalor.renlalor.custom.FLCustomViewPager;
import galrolor.renlalor.renlalor.custom.FLTextureVideoView;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLLiveReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLMainSearchFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLCheckVersion;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLArticleView;
import galrolor.renlalor.renlalor.views.FLMessageView;
import galrolor.renlalor.renlalor.views.FLMeteoVideoView;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;
import galrolor.renlalor.renlalor.views.FLTutorielView;

/**
 * Main activity; the fragment history (historyFragment) and the setFragment, pushFragment and
 * pushModalFragment calls used here are inherited from FLActivity.
 */
public class FLMainActivity extends FLActivity {

    /**
     * Advertising id, read on a background thread by SplashTask or VideoTask; it stays null if
     * that lookup throws.
     */
    private String adId;
    private boolean adincubeClosed;

    public FLMainListener getMainListener() {
        return mainListener;
    }

    public void setMainListener(FLMainListener mainListener) {
        this.mainListener = mainListener;
    }

    /**
     * Told through videoEnd when the tutorial is closed, and when the launch splash ends if the
     * tutorial had already been seen.
     */
    private FLMainListener mainListener;

    private RelativeLayout navBackButton;
    private ImageView navBarLogo, navBarReporter;
    private RelativeLayout navSettingsButton, navFavoriteButton, navShareButton, navReporterButton;
    private ImageView navFavoriteImageView;
    private ProgressBar navProgressBar;
    private LinearLayout navRightButtonsLayout;
    private TextView navRightTitleTextView;
    private RelativeLayout mainLoadLayout, mainPopupLayout, mainSplashLayout, mainSplashImageLayout;
    private FLMessageView mainMessageView;
    private RelativeLayout mainVideoView;
    private FLCustomViewPager mainViewPager;
    private RelativeLayout mainViewPagerParent;
    private LinearLayout mainViewPagerPageControl;
    /**
     * Launch video asset, opened in onCreate, played by VideoTask and closed in onDestroy.
     */
    private AssetFileDescriptor mAssetFileDescriptor;
    private FLTextureVideoView mFLTextureVideoView;
    private DisplayMetrics metrics;
    /**
     * Duration in milliseconds shared by the navigation bar, popup, fade and message animations.
     */
    private int TIME_ANIMATION = 300;
    /**
     * Read when the player returns with request code 1992: true calls onActivityFinished, false
     * closes the popup at once.
     */
    private boolean haveAdd = false;
    private static final String VIDEO_PATH = "video_lancement.mp4";
    private boolean isVideoLoaded = false;
    private boolean isClosingDFP = false;
    /**
     * isAnimating is shared: showMessage sets it for messages with a picto and text, the
     * back-button slide sets it while running, and both return early while it is set, so each can
     * block the other. tutoLoaded is true only when the tutorial had been seen before this
     * creation.
     */
    private boolean isAnimating = false, tutoLoaded = false, isHidden = false, isFavorites = false;
    /**
     * These hidden flags hold the state reached at the end of the last animation, not the state
     * last requested; the setters compare against them to skip calls that change nothing.
     */
    private boolean isReporterHidden = true;
    private boolean isRightTitleHidden = true, isShareHidden = true;
    /**
     * Set to true by favoritesAction and toggled by isChanging(), which returns the value from
     * before the toggle.
     */
    private boolean isChanging = false;
    /**
     * Becomes true when an animated hideView finishes on either splash layout.
     */
    private boolean canStartMeteo = false;
    private FLMeteoVideoView currentMeteoView;

    /**
     * Request codes passed to startActivityForResult by pictureAction and matched in
     * onActivityResult.
     */
    private final int PICK_FROM_CAMERA = 2;
    private final int PICK_FROM_FILE = 3;
    /**
     * Target of the camera capture, or the picked gallery item. It is saved in
     * onSaveInstanceState, so a camera result still finds its file after the activity is
     * recreated.
     */
    private Uri mImageCaptureUri;
    /**
     * Set by onActivityFinished and exposed through isHide and setHide.
     */
    private boolean hide = false;

    private PublisherInterstitialAd mPublisherInterstitialAd;

    private FLNews currentNews = null;
    /**
     * Request code for the fine-location request made when a vertical popup animation ends.
     */
    public int requestCodePermissionLocation = 12;
    public int requestCodePermissionLocationWidget = 13;
    private RelativeLayout container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The camera's file, when the system ended the activity while the camera was open.
        if (savedInstanceState != null) {
            mImageCaptureUri = savedInstanceState.getParcelable("imageCaptureUri");
        }

        // Screen size used for the logo slide distance and the popup slide distance.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.app));
            getWindow().setNavigationBarColor(getResources().getColor(R.color.app));
        }

        // If the asset cannot be opened, the exception is dropped and both the descriptor and the
        // video view stay null.
        try {
            mAssetFileDescriptor = getAssets().openFd(VIDEO_PATH);
            mFLTextureVideoView = (FLTextureVideoView) findViewById(R.id.cropTextureView);
        } catch (IOException ex) {
        }

        // The timeline is set before readPush can run, because readPush casts history entry 0 to
        // FLTimelineFragment.
        FLTimelineFragment fragment = new FLTimelineFragment();
        setFragment(fragment, false);
        // construct must run before initTuto and showMessage, because both use the views it looks
        // up.
        construct();
        initTuto();

        // With picto 0 and an empty text, this call skips the isAnimating guard. Its zoom has zero
        // duration, so only the TIME_ANIMATION fade is seen before the hide phase follows.
        showMessage(true, 0, "", 0);

        // The video_demarrage resource picks the splash: the exact text true plays the launch
        // video, and any other value shows the image splash for about three seconds.
        String videoDemarrage = getResources().getString(R.string.video_demarrage);
        if ("true".contentEquals(videoDemarrage)) {
            mainSplashLayout.setVisibility(View.VISIBLE);
            mainSplashImageLayout.setVisibility(View.GONE);
            VideoTask task = new VideoTask();
            task.startTask();
        } else {
            mainSplashImageLayout.setVisibility(View.VISIBLE);
            mainSplashLayout.setVisibility(View.GONE);
            SplashTask task = new SplashTask();
            task.startTask();
        }

        // Analytics
        FLTracking.trackView(this, "demarrage");

        // A launch from a push carries an article id; getInt yields 0 when the key is missing, and
        // readPush ignores 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            int idArticle = extras.getInt("article");
            readPush(idArticle);
        }

        FLUtils.screenRatio(this, 0, false);
        conversionTracking();
    }

    private void conversionTracking() {
        Fabric.with(this, new Answers());
    }

    /**
     * Fait disparaître une vue en fondu (ou immédiatement sans animation) puis la vide
     *
     * @param view : vue à masquer
     */
    public void hideView(final ViewGroup view, boolean animation) {
        // With animation, the view is set GONE and emptied only in onAnimationEnd, after the
        // TIME_ANIMATION fade; without it, both happen at once.
        if (animation) {
            AlphaAnimation popupLayoutAnimation = new AlphaAnimation(1.0f, 0.0f);
            popupLayoutAnimation.setDuration(TIME_ANIMATION);
            view.startAnimation(popupLayoutAnimation);
            popupLayoutAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    view.setVisibility(View.GONE);
                    view.removeAllViews();

                    // Only the animated path sets canStartMeteo; hiding a splash with animation
                    // false leaves it unchanged.
                    if (view == mainSplashLayout || view == mainSplashImageLayout) {
                        canStartMeteo = true;
                    }

                }

            });
        } else {
            view.setVisibility(View.GONE);
            view.removeAllViews();

        }

    }


    /**
     * Looks up the navigation bar through initNavbar, then the overlay layouts; every other method
     * assumes these fields are set.
     */
    private void construct() {

        initNavbar();

        mainLoadLayout = (RelativeLayout) findViewById(R.id.mainLoadLayout);
        mainPopupLayout = (RelativeLayout) findViewById(R.id.mainPopupLayout);
        mainMessageView = (FLMessageView) findViewById(R.id.mainMessageView);
        mainVideoView = (RelativeLayout) findViewById(R.id.mainVideoView);
        mainViewPager = (FLCustomViewPager) findViewById(R.id.mainViewPager);
        mainViewPagerParent = (RelativeLayout) findViewById(R.id.mainViewPagerParent);
        mainViewPagerPageControl = (LinearLayout) findViewById(R.id.mainViewPagerPageControl);
        mainSplashLayout = (RelativeLayout) findViewById(R.id.mainSplashLayout);
        mainSplashImageLayout = (RelativeLayout) findViewById(R.id.mainSplashImageLayout);
    }

    public void updateLoader(boolean show) {
        mainLoadLayout.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is told before the pager starts fading, not when the fade ends.
     */
    public void hideTuto() {
        if (mainListener != null) {
            mainListener.videoEnd();
        }
        hideView(mainViewPagerParent, true);
    }

    /**
     * Callback for the end of the launch splash or the tutorial; called from endLaunch and
     * hideTuto.
     */
    public interface FLMainListener {
        void videoEnd();
    }

    private void initTuto() {

        // The tutoriel flag decides whether the tutorial pager is shown on this creation.
        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean tutoriel = mPrefs.getBoolean("tutoriel", false);
        if (tutoriel) {
            tutoLoaded = true;
            mainViewPagerParent.setVisibility(View.GONE);
        } else {
            tutoLoaded = false;
            mainViewPagerParent.setVisibility(View.VISIBLE);

            // The flag is committed before the pages are built, so the tutorial appears on one
            // launch only, even if the app is closed before the last page.
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putBoolean("tutoriel", true);
            editor.commit();

            ArrayList<FLTutorielView> tutos = new ArrayList<>();

            final FLTutorielView tuto1 = new FLTutorielView(this, 0);
            final FLTutorielView tuto2 = new FLTutorielView(this, 1);
            final FLTutorielView tuto3 = new FLTutorielView(this, 2);
            final FLTutorielView tuto4 = new FLTutorielView(this, 3);

            tutos.add(tuto1);
            tutos.add(tuto2);
            tutos.add(tuto3);
            tutos.add(tuto4);

            FLTutorielViewPagerAdapter adapter = new FLTutorielViewPagerAdapter(this, tutos);
            adapter.viewPager = mainViewPager;
            mainViewPager.setAdapter(adapter);

            // Index 3 is the last of the four pages: there the dots are hidden and swiping is
            // turned off, so the user cannot swipe back; on other pages both come back.
            mainViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int index) {
                    if (index == 3) {
                        mainViewPagerPageControl.setVisibility(View.GONE);
                        mainViewPager.setPagingEnabled(false);
                    } else {
                        mainViewPagerPageControl.setVisibility(View.VISIBLE);
                        mainViewPager.setPagingEnabled(true);
                    }
                    loadAtState(index);
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            // The dots must exist before loadAtState(0) highlights the first one.
            constructPageControl();
            loadAtState(0);

        }

    }

    /**
     * Builds one dot per tutorial page; the count of 4 must match the four pages added in initTuto
     * and the index 3 check in its page listener.
     */
    private void constructPageControl() {
        mainViewPagerPageControl.removeAllViews();
        LinearLayout.LayoutParams paramsForPageControl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        ImageView pageControl;
        for (int i = 0; i < 4; i++) {
            pageControl = new ImageView(this);
            paramsForPageControl.setMargins(i != 0 ? FLUtils.getValueInDP(this, 10) : 0, 0, 0, 0);
            pageControl.setBackgroundResource(R.drawable.page_control_off);
            pageControl.setLayoutParams(paramsForPageControl);

            mainViewPagerPageControl.addView(pageControl);

        }
    }

    /**
     * Resets every ImageView dot to off, then turns on the dot at index state; an index outside
     * the child range leaves all dots off.
     */
    public void loadAtState(int state) {

        if (mainViewPagerPageControl.getChildCount() > 0) {
            ImageView pageControl;
            for (int i = 0; i <= mainViewPagerPageControl.getChildCount() - 1; i++) {
                if (mainViewPagerPageControl.getChildAt(i) instanceof ImageView) {
                    pageControl = (ImageView) mainViewPagerPageControl.getChildAt(i);
                    pageControl.setBackgroundResource(R.drawable.page_control_off);

                    if (i == state) {
                        pageControl.setBackgroundResource(R.drawable.page_control_on);
                    }

                }

            }

        }

    }

    /**
     * Finds the navigation bar views and wires the settings, reporter and favorites clicks; the
     * share and back buttons get no listener here.
     */
    private void initNavbar() {

        navBackButton = (RelativeLayout) findViewById(R.id.navBackButton);
        navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        navBarReporter = (ImageView) findViewById(R.id.navBarReporter);

        navSettingsButton = (RelativeLayout) findViewById(R.id.navSettingsButton);
        navFavoriteButton = (RelativeLayout) findViewById(R.id.navFavoriteButton);
        navFavoriteImageView = (ImageView) findViewById(R.id.navFavoriteImageView);
        navReporterButton = (RelativeLayout) findViewById(R.id.navReporterButton);
        navShareButton = (RelativeLayout) findViewById(R.id.navShareButton);
        navProgressBar = (ProgressBar) findViewById(R.id.navProgressBar);
        navRightButtonsLayout = (LinearLayout) findViewById(R.id.navRightButtonsLayout);
        navRightTitleTextView = (TextView) findViewById(R.id.navRightTitleTextView);

        navSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settingsAction();
            }
        });

        navReporterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reporterAction();
            }
        });

        navFavoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoritesAction();
            }
        });

    }

    private void settingsAction() {
        FLSettingsFragment fragment = new FLSettingsFragment();
        pushFragment(fragment, true);
    }

    /**
     * With no stored email, FLReporterFragment is pushed; otherwise the photo source dialog opens.
     * A null or empty value counts as missing.
     */
    private void reporterAction() {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String email = mPrefs.getString("email", "");

        if (email == null || email.length() == 0) {
            FLReporterFragment fragment = new FLReporterFragment();
            pushFragment(fragment, true);
        }

        else {
            pictureAction();
        }

    }

    /**
     * isChanging is set to true on both paths, before the email check.
     */
    private void favoritesAction() {

        SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        String email = mPrefs.getString("email", "");

        isChanging = true;
        if (email == null || email.length() == 0) {
            FLReporterFragment fragment = new FLReporterFragment();
            pushFragment(fragment, true);
        }
        else {
            selectFavoritesAction();
        }

    }

    /**
     * Toggles favorites mode, flashes the matching picto and label, swaps the button image, and
     * asks history entry 0 to reload when it is the timeline.
     */
    private void selectFavoritesAction() {
        isFavorites = !isFavorites;
        showMessage(true, (isFavorites ? R.drawable.fav_on : R.drawable.fav_off), getResources().getString(isFavorites ? R.string.favoris : R.string.actualites), TIME_ANIMATION);
        navFavoriteImageView.setBackgroundResource((isFavorites ? R.drawable.fav_on_button : R.drawable.fav_off_button));

        Fragment firstFragment = historyFragment.get(0);
        if (firstFragment instanceof FLTimelineFragment) {
            FLTimelineFragment timelineFragment = (FLTimelineFragment) firstFragment;
            timelineFragment.reloadDatas(true);
        }
    }




    public void setRightTitle(String title) {
        navRightTitleTextView.setText(title);
    }


    /**
     * Animates only when the request differs from isShareHidden. Hiding slides the button 37 dp
     * right while fading out; showing slides 37 dp left while fading in. At the end the right
     * margin becomes -37 dp or 0, so the final position holds once the animation is gone.
     */
    public void setShareHidden(final boolean shareHidden) {

        if (isShareHidden != shareHidden) {

            int from = 0;
            int to = FLUtils.getValueInDP(this, (shareHidden ? 37 : -37));
            TranslateAnimation slideAnimation = new TranslateAnimation(from, to, 0, 0);
            slideAnimation.setFillEnabled(true);
            slideAnimation.setDuration(TIME_ANIMATION);

            AlphaAnimation shareOnAnimation = new AlphaAnimation(0, 1);
            shareOnAnimation.setDuration(TIME_ANIMATION);

            AlphaAnimation shareOffAnimation = new AlphaAnimation(1, 0);
            shareOffAnimation.setDuration(TIME_ANIMATION);

            // Kept invisible until onAnimationStart, so the button does not flash at its old place
            // before the animation runs.
            navShareButton.setVisibility(View.INVISIBLE);

            AnimationSet animation = new AnimationSet(false);

            animation.addAnimation(slideAnimation);
            animation.addAnimation((shareHidden ? shareOffAnimation : shareOnAnimation));

            navShareButton.startAnimation(animation);

            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    navShareButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) navShareButton.getLayoutParams();
                    p.rightMargin = FLUtils.getValueInDP(FLMainActivity.this, (shareHidden ? -37 : 0));

                    navShareButton.requestLayout();

                    // The flag changes only at the end, so a call made during the animation still
                    // compares against the previous state.
                    isShareHidden = shareHidden;

                }
            });
        }

    }


    /**
     * restart is true when the title is already shown and is asked to show again; the fade-in then
     * replays without the slide. Hiding slides 80 dp right with a fade-out and ends with a right
     * margin of -140 dp; showing slides 80 dp left with a fade-in and ends at margin 0.
     */
    public void setRightButtonHidden(final boolean hidden) {

        boolean restart = (isRightTitleHidden == hidden && !hidden);

        if (isRightTitleHidden != hidden || restart) {

            int from = 0;
            int to = FLUtils.getValueInDP(this, (hidden ? 80 : -80));
            TranslateAnimation slideAnimation = new TranslateAnimation(from, to, 0, 0);
            slideAnimation.setFillEnabled(true);
            slideAnimation.setDuration(TIME_ANIMATION);

            AlphaAnimation shareOnAnimation = new AlphaAnimation(0, 1);
            shareOnAnimation.setDuration(TIME_ANIMATION);

            AlphaAnimation shareOffAnimation = new AlphaAnimation(1, 0);
            shareOffAnimation.setDuration(TIME_ANIMATION);

            navRightTitleTextView.setVisibility(View.INVISIBLE);

            AnimationSet animation = new AnimationSet(false);

            if (!restart) {
                animation.addAnimation(slideAnimation);
            }

            animation.addAnimation((hidden ? shareOffAnimation : shareOnAnimation));

            navRightTitleTextView.startAnimation(animation);

            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    navRightTitleTextView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) navRightTitleTextView.getLayoutParams();
                    p.rightMargin = FLUtils.getValueInDP(FLMainActivity.this, (hidden ? -140 : 0));

                    navRightTitleTextView.requestLayout();

                    isRightTitleHidden = hidden;

                }
            });
        }

    }


    /**
     * Returns at once while isAnimating is set, whether a back-button slide or a showMessage
     * message set it.
     */
    public void setBackButtonHidden(final boolean hidden, final boolean reporterHidden) {

        if (isAnimating) {
            return;
        }

        int from = 0;
        // Hiding slides the back button 44 dp left and the right buttons 111 dp left; showing
        // moves both the other way.
        int toBack = FLUtils.getValueInDP(this, (hidden ? -44 : 44));
        int toRightButton = FLUtils.getValueInDP(this, (hidden ? -111 : 111));
        // tmpToLogo is how far the logo moves between centred and left-aligned: half of the screen
        // width less 135 dp, then less 8 dp. If getValueInDP returned 135 and 8 unchanged on a
        // 720-pixel-wide screen, it is 585 / 2 - 8 = 292 - 8 = 284 pixels, using integer division.
        int tmpToLogo = ((metrics.widthPixels - FLUtils.getValueInDP(this, 135)) / 2) - FLUtils.getValueInDP(this, 8);
        final int toLogo = (hidden ? -tmpToLogo : tmpToLogo);

        // The back button and the right buttons move only when isHidden actually changes.
        if (isHidden != hidden) {

            navBackButton.setVisibility(View.INVISIBLE);
            TranslateAnimation backAnimation = new TranslateAnimation(from, toBack, 0, 0);
            backAnimation.setFillEnabled(true);
            backAnimation.setDuration(TIME_ANIMATION);

            navBackButton.startAnimation(backAnimation);

            backAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    navBackButton.setVisibility(View.VISIBLE);
                    isAnimating = true;
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // isAnimating is cleared and isHidden recorded only when the back slide ends.
                    isAnimating = false;
                    isHidden = hidden;

                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) navBackButton.getLayoutParams();
                    // A left margin of -44 dp keeps the hidden button off screen after the
                    // translation is removed.
                    p.leftMargin = FLUtils.getValueInDP(FLMainActivity.this, (hidden ? -44 : 0));

                    navBackButton.requestLayout();
                }
            });

            navRightButtonsLayout.setVisibility(View.INVISIBLE);
            TranslateAnimation animation;

            animation = new TranslateAnimation(from, toRightButton, 0, 0);
            animation.setFillEnabled(true);
            animation.setDuration(TIME_ANIMATION);
            navRightButtonsLayout.startAnimation(animation);

            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    navRightButtonsLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Empty
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) navRightButtonsLayout.getLayoutParams();
                    p.rightMargin = FLUtils.getValueInDP(FLMainActivity.this, (hidden ? 0 : -111));

                    navRightButtonsLayout.requestLayout();
                }
            });
        }

        // The logo AnimationSet collects the logo slide when isHidden changes and a fade when the
        // logo and reporter image swap; it starts only if at least one part was added.
        boolean haveAnimation = false;

        AlphaAnimation reporterOnAnimation = new AlphaAnimation(0, 1);
        reporterOnAnimation.setDuration(TIME_ANIMATION);

        AlphaAnimation reporterOffAnimation = new AlphaAnimation(1, 0);
        reporterOffAnimation.setDuration(TIME_ANIMATION);

        TranslateAnimation logoAnimation = new TranslateAnimation(from, toLogo, 0, 0);
        logoAnimation.setFillEnabled(true);
        logoAnimation.setDuration(TIME_ANIMATION);

        final AnimationSet animation = new AnimationSet(true);
        if (isHidden != hidden) {
            haveAnimation = true;

            animation.addAnimation(logoAnimation);
        }

        // For a swap, the logo fades in when the reporter image hides and fades out when it shows,
        // while the reporter image runs the opposite fade on its own.
        if (isReporterHidden != reporterHidden) {
            haveAnimation = true;

            animation.addAnimation((reporterHidden ? reporterOnAnimation : reporterOffAnimation));

            navBarReporter.startAnimation((reporterHidden ? reporterOffAnimation : reporterOnAnimation));
        }

        if (haveAnimation) {
            navBarLogo.setVisibility(View.INVISIBLE);
            navBarReporter.setVisibility(View.INVISIBLE);
            navBarLogo.startAnimation(animation);

            animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    if (isReporterHidden != reporterHidden) {
                        if (!reporterHidden) {
                            navBarReporter.setVisibility(View.VISIBLE);
                        }else {
                            navBarLogo.setVisibility(View.VISIBLE);

                        }

                    }


                    if (isHidden != hidden) {
                        navBarLogo.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // Empty
                }


                @Override
                public void onAnimationEnd(Animation animation) {

                    if (isHidden != hidden) {
                        // The shown state recentres the logo with CENTER_IN_PARENT; the hidden
                        // state drops that rule and pins the logo 8 dp from the left.
                        if (!hidden) {

                            RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) navBarLogo.getLayoutParams();
                            logoParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);

                        } else {

                            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) navBarLogo.getLayoutParams();
                            p.leftMargin = (hidden ? FLUtils.getValueInDP(FLMainActivity.this, 8) : (toLogo + FLUtils.getValueInDP(FLMainActivity.this, 8)));

                            RelativeLayout.LayoutParams logoParams = (RelativeLayout.LayoutParams) navBarLogo.getLayoutParams();
                            logoParams.addRule(RelativeLayout.CENTER_IN_PARENT, 0);

                        }

                        navBarLogo.requestLayout();
                    }

                    // At the end, whichever image faded out is set GONE, and isReporterHidden is
                    // recorded.
                    if (isReporterHidden != reporterHidden) {
                        if (reporterHidden) {
                            navBarReporter.setVisibility(View.GONE);
                        }
                        else {
                            navBarLogo.setVisibility(View.GONE);
                        }
                        
                        isReporterHidden = reporterHidden;
                    }

                }
            });
        }
    }


    /**
     * Offers camera and gallery when a camera is available, otherwise the gallery only. The chosen
     * entry is matched by its text rather than its index, because the gallery entry sits at index
     * 1 or 0 depending on the list.
     */
    private void pictureAction() {

        final CharSequence[] items;
        if (FLUtils.isCameraAvailable(this)) {
            CharSequence[] tmpItems = {
                    getResources().getString(R.string.prendre_nouvelle_photo),
                    getResources().getString(R.string.choisir_bibliotheque)
            };

            items = tmpItems;

        } else {
            CharSequence[] tmpItems = {
                    getResources().getString(R.string.choisir_bibliotheque)
            };

            items = tmpItems;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.live_reporter));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {

                if (items[item].toString().contentEquals(getResources().getString(R.string.prendre_nouvelle_photo))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1);

                    // EXTRA_OUTPUT points the capture at the temporary file, and its URI is kept
                    // in mImageCaptureUri so onActivityResult can read the photo back.
                    File file = FLUtils.getTmpFile();
                    mImageCaptureUri = Uri.fromFile(file);
                    try {
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
                        intent.putExtra("return-data", true);

                        startActivityForResult(intent, PICK_FROM_CAMERA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else {
                    Intent intent = new Intent();
                    intent.setType("image/*");
                    intent.setAction(Intent.ACTION_PICK);
                    intent.putExtra("android.intent.extra.LOCAL_ONLY", true);

                    startActivityForResult(Intent.createChooser(intent, "Complete action using"), PICK_FROM_FILE);
                }
            }
        }).show();
    }

    public RelativeLayout getNavBackButton() {
        return navBackButton;
    }

    public ImageView getNavBarLogo() {
        return navBarLogo;
    }

    public ImageView getNavBarReporter() {
        return navBarReporter;
    }

    public RelativeLayout getNavFavoriteButton() {
        return navFavoriteButton;
    }

    public RelativeLayout getNavSettingsButton() {
        return navSettingsButton;
    }

    public RelativeLayout getNavReporterButton() {
        return navReporterButton;
    }

    public TextView getNavRightTitleTextView() {
        return navRightTitleTextView;
    }

    public RelativeLayout getNavShareButton() {
        return navShareButton;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results first go to an FLProfilFragment at the top of the history; that case does not
        // return, so it still reaches the photo handling below. Otherwise request 1992, which
        // startVideo uses for the player, is handled here and returns.
        super.onActivityResult(requestCode, resultCode, data);

        if (historyFragment != null && historyFragment.size() > 0) {
            Fragment lastFragment = historyFragment.get(historyFragment.size() - 1);
            if (lastFragment instanceof FLProfilFragment) {
                ((FLProfilFragment) lastFragment).onActivityFinished(requestCode, resultCode, data);
            }
            else if (requestCode == 1992) {

                if (haveAdd) {
                    onActivityFinished();
                } else {
                    hideView(mainPopupLayout, false);
                }

                return;
            }
        }

        // Camera results take the path from the stored capture URI. Gallery results take the URI
        // from data, prefer a file path resolved by FLUtils, and fall back to the URI's own path;
        // a gallery result without data is dropped.
        if (requestCode == PICK_FROM_CAMERA || requestCode == PICK_FROM_FILE) {
            String path;
            if (requestCode == PICK_FROM_CAMERA) {
                path = mImageCaptureUri.getPath();
            } else {
                if (data == null) {
                    return;
                }

                mImageCaptureUri = data.getData();
                path = FLUtils.getRealPathFromURI(this, mImageCaptureUri);
                if (path == null) {
                    path = mImageCaptureUri.getPath();
                }
            }

            if (path != null && path != "") {
                // EXIF orientation maps to a rotation of 0, 90, 180 or 270 degrees, and unreadable
                // EXIF keeps 0. For example, ORIENTATION_ROTATE_90 gives 90, and the bitmap is
                // turned by 90 degrees below.
                int rotate = 0;

                try {
                    ExifInterface exif = new ExifInterface(path);
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
                        rotate = 90;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
                        rotate = 180;
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
                        rotate = 270;

                } catch (IOException e) {
                    Log.v("FLMainActivity", "Can't read exif " + e.getMessage());
                }

                // The image is loaded resized with bounds of 600 by 600, rotated through a Matrix
                // into a new bitmap, and given to FLLiveReporterFragment. Any exception here skips
                // the fragment and shows no message.
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    Bitmap bitmap = FLUtils.loadResizedBitmap(path, 600, 600, false);

                    Matrix matrix = new Matrix();
                    matrix.postRotate(rotate);
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);

                    bitmap.compress(Bitmap.CompressFormat.PNG, 90, bytes);

                    FLLiveReporterFragment fragment = new FLLiveReporterFragment();
                    fragment.setBitmap(bitmap);
                    pushFragment(fragment, true);

                } catch (Exception e) {
                }

                // The temporary directory is cleared for both sources once the bitmap is in memory
                // or loading has failed.
                FLUtils.deleteTmpDirectory();
            }

        } else if (requestCode == 999) {

            // For request 999, the temporary capture file is deleted if it exists.
            File file = FLUtils.getTmpFile();
            if (file.exists()) {
                file.delete();
            }

        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putParcelable("imageCaptureUri", mImageCaptureUri);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Starts a background send of readings, stops the article web view, and closes the video
        // asset; errors on close are ignored.
        SendReadingsTask task = new SendReadingsTask();
        task.startTask();
        stopVideo();
        if (mAssetFileDescriptor != null) {
            try {
                mAssetFileDescriptor.close();
            } catch (IOException e) {
            }
        }
    }

    public String getAdId() {
        return adId;
    }

    public void setAdId(String adId) {
        this.adId = adId;
    }

    /**
     * Image-splash path: reads the advertising id off the main thread and then waits 3 seconds.
     * endLaunch(false) then runs on the main thread and fades the image splash. Any exception is
     * swallowed, and adId stays null.
     */
    private class SplashTask extends FLAsyncTask {

        protected Void doInBackground(Void... empty) {

            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FLMainActivity.this);
                adId = adInfo.getId();
                SystemClock.sleep(3000L);

            }  catch (Exception e) {
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            endLaunch(false);
        }
    }

    /**
     * Video path: the same id lookup with a 100 ms pause. onPostExecute then plays the asset video
     * scaled to fill by cropping, and endLaunch(true) runs when playback ends.
     */
    private class VideoTask extends FLAsyncTask {

        protected Void doInBackground(Void... empty) {

            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(FLMainActivity.this);
                adId = adInfo.getId();
                SystemClock.sleep(100L);

            } catch (Exception e) {
            }

            return null;
        }

        protected void onPostExecute(Void result) {

            mFLTextureVideoView.stop();
            mFLTextureVideoView.setScaleType(FLTextureVideoView.ScaleType.CENTER_CROP);
            mFLTextureVideoView.setDataSource(mAssetFileDescriptor);
            mFLTextureVideoView.play();
            mFLTextureVideoView.setListener(new FLTextureVideoView.MediaPlayerListener() {
                @Override
                public void onVideoPrepared() {

                }

                @Override
                public void onVideoEnd() {
                    endLaunch(true);
                }
            });

        }

    }

    /**
     * Runs FLArticleDAO.sendReadings off the main thread; any exception is ignored.
     */
    private class SendReadingsTask extends FLAsyncTask {
        protected Void doInBackground(Void... empty) {
            try {
                FLArticleDAO.sendReadings(FLMainActivity.this);
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Marks the video as loaded, fades out the splash that was used, and tells the listener when
     * the tutorial was not shown this time. It then updates launch_count and either shows the
     * rating dialog or runs the update check, never both in one call.
     */
    private void endLaunch(boolean video)  {

        isVideoLoaded = true;

        hideView(video ? mainSplashLayout : mainSplashImageLayout, true);

        if (tutoLoaded && mainListener != null) {
            mainListener.videoEnd();
        }

        final SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        final SharedPreferences.Editor editor = mPrefs.edit();
        // launch_count is stored as 1 on the first launch and grows by one on each later launch.
        // The rating dialog shows when the stored count is a multiple of
        // FLUtils.kNotationOuverture and note_ok is false. If that constant were 5, a stored count
        // of 5 shows the dialog, stores 6 and returns before the update check.
        int launchCount = mPrefs.getInt("launch_count", 0);
        final boolean noteOk = mPrefs.getBoolean("note_ok", false);
        if (launchCount > 0) {
            if (launchCount % FLUtils.kNotationOuverture == 0 && !noteOk) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getResources().getString(R.string.note_message) + " " + getResources().getString(R.string.app_name));
                // Choices by index: 0 sets note_ok so the dialog never returns, 1 opens the app's
                // store page, 2 starts a feedback email through a chooser, and 3 only closes the
                // dialog.
                builder.setItems(new CharSequence[]
                                {getResources().getString(R.string.note_ne_plus_demander), getResources().getString(R.string.note_satisfait), getResources().getString(R.string.note_pas_satisfait), getResources().getString(R.string.note_plus_tard)}
                        , new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case 0:
                                        editor.putBoolean("note_ok", true);
                                        editor.commit();
                                        break;
                                    case 1:
                                        final String appPackageName = getPackageName();
                                        String url = "https://play.google.com/store/apps/details?id=" + appPackageName;
                                        Intent i = new Intent(Intent.ACTION_VIEW);
                                        i.setData(Uri.parse(url));
                                        startActivity(i);
                                        break;
                                    case 2:
                                        Intent intent = new Intent(Intent.ACTION_SEND);
                                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"contact@mail.example", "feedback@mail.example"});
                                        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " - " + getResources().getString(R.string.note_avis_utilisateur));
                                        intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.note_avis_utilisateur_message) + " " + getResources().getString(R.string.app_name) + " :");
                                        intent.setType("message/rfc822");
                                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.note_avis_utilisateur)));
                                        break;
                                }
                            }
                        });

                // Not cancelable, so the user must pick one of the four entries.
                builder.setCancelable(false);
                builder.create().show();
                launchCount++;
                editor.putInt("launch_count", launchCount);
                editor.commit();
                return;
            } else {
                launchCount++;
                editor.putInt("launch_count", launchCount);
            }
        } else {
            editor.putInt("launch_count", 1);
        }

        // Commits the count on the paths that did not return above, then runs the update check,
        // whose listener shows a dialog with a button to the store page.
        editor.commit();
        // Check MAJ
        FLCheckVersion checkVersion = new FLCheckVersion();
        checkVersion.setOnCheckVersionListener(new FLCheckVersion.FLCheckVersionListener() {
            @Override
            public void updateAvailable(FLCheckVersion checkVersion) {
                AlertDialog alertDialog = new AlertDialog.Builder(FLMainActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.mise_a_jour_title));
                alertDialog.setMessage(getResources().getString(R.string.mise_a_jour_message));
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Google Play", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        final String appPackageName = getPackageName();
                        String url = "https://play.google.com/store/apps/details?id=" + appPackageName;

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(url));
                        startActivity(i);
                    }
                });
                alertDialog.show();
            }
        });
        checkVersion.checkVersion(FLMainActivity.this);
    }


    /**
     * Slides mainPopupLayout up from the bottom edge when showing, or down past the bottom when
     * hiding; on a screen 1920 pixels high, showing animates the y offset from 1920 to 0. On show
     * the popup is added first. On hide all children are removed at the end, so one hide closes
     * every stacked popup.
     */
    public void showPopupVertically(final boolean show, final View popup) {

        int from = 0;
        int to = metrics.heightPixels;
        if (show) {
            int tmp = from;
            from = to;
            to = tmp;
        }

        mainPopupLayout.setVisibility(View.INVISIBLE);
        TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, from, to);
        slideAnimation.setFillEnabled(true);
        slideAnimation.setDuration(TIME_ANIMATION);

        if (show) {
            mainPopupLayout.addView(popup);
            mainPopupLayout.setVisibility(View.VISIBLE);
        }

        mainPopupLayout.startAnimation(slideAnimation);

        slideAnimation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (popup != null) {
                    popup.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Empty
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                if (!show) {
                    mainPopupLayout.setVisibility(View.GONE);
                    mainPopupLayout.removeAllViews();
                }

                // The top margin is reset to 0 after both directions.
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) mainPopupLayout.getLayoutParams();
                p.topMargin = FLUtils.getValueInDP(FLMainActivity.this, 0);

                mainPopupLayout.requestLayout();

                // On API 23 and above, each finished popup animation asks for fine location if it
                // is not yet granted; the answer comes back with requestCodePermissionLocation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ActivityCompat.checkSelfPermission(FLMainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(FLMainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

                        FLMainActivity.this.requestPermissions(
                                new String[]{
                                        android.Manifest.permission.ACCESS_FINE_LOCATION},
                                requestCodePermissionLocation);

                    }
                }

            }
        });

    }


    /**
     * Plays a two-phase overlay. Show zooms mainMessageView from 4x to 1x while fading from 0.75
     * to 1, and its end starts the hide phase, which zooms to 4x and fades to 0. Messages with a
     * picto and text are guarded by isAnimating, so a second such message is dropped while one is
     * running.
     */
    public void showMessage(final boolean show, final int picto, final String message, final long time) {
        if (picto != 0 && message.length() > 0) {
            if (isAnimating) {
                return;
            }
            isAnimating = true;
        }

        if (show) {
            mainMessageView.loadWithPictoAndText(picto, message);
        }

        float scaleFrom = (show ? 4 : 1);
        float scaleTo = (show ? 1 : 4);
        float alphaFrom = (show ? 0.75f : 1f);
        float alphaTo = (show ? 1f : 0f);

        Animation scaleAnimation = new ScaleAnimation(scaleFrom, scaleTo, scaleFrom, scaleTo, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setFillAfter(true);
        // time sets the zoom length, while the fade always lasts TIME_ANIMATION; with time 0 the
        // zoom jumps at once and only the fade is seen.
        scaleAnimation.setDuration(time);

        AlphaAnimation alphaOnAnimation = new AlphaAnimation(alphaFrom, alphaTo);
        alphaOnAnimation.setDuration(TIME_ANIMATION);

        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(scaleAnimation);
        animation.addAnimation(alphaOnAnimation);

        // The hide phase waits 500 ms before starting when time is positive, so the message stays
        // readable.
        if (!show && time > 0) {
            animation.setStartOffset(500);
        }

        mainMessageView.startAnimation(animation);

        animation.setAnimationListener(new AlphaAnimation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mainMessageView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Empty
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnimating = false;

                // isAnimating is cleared just before the hide call, so the hide phase passes the
                // guard and sets the flag again until it ends.
                if (show) {
                    showMessage(false, picto, message, time);
                } else {
                    mainMessageView.setVisibility(View.GONE);
                }
            }
        });

    }

    public RelativeLayout getMainPopupLayout() {
        return mainPopupLayout;
    }

    public void setMainPopupLayout(RelativeLayout mainPopupLayout) {
        this.mainPopupLayout = mainPopupLayout;
    }

    public boolean isFavorites() {
        return isFavorites;
    }

    public void setFavorites(boolean favorites) {
        isFavorites = favorites;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // A push that arrives while the activity exists opens its article the same way as in
        // onCreate.
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if (extras != null) {
            int idArticle = extras.getInt("article");

            readPush(idArticle);
        }

    }

    /**
     * Only positive ids are handled. The article is marked read and tracked, then an FLArticleView
     * is shown full size in the vertical popup, linked to history entry 0 cast to
     * FLTimelineFragment, or to null when the history is empty.
     */
    private  void readPush(int idArticle) {
        if (idArticle > 0) {

            FLArticleDAO.readNewsWithId(this, idArticle);
            FLTracking.trackEvent(this, "push_read", String.valueOf(idArticle), "", 0);

            // Show
            FLTimelineFragment fragment = null;
            if (historyFragment != null && historyFragment.size() > 0) {
                fragment = (FLTimelineFragment) historyFragment.get(0);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

            FLArticleView articleView = new FLArticleView(this, idArticle, fragment, FLUtils.FLArticleViewSource.FLArticleViewSourcePush);
            articleView.setLayoutParams(layoutParams);

            showPopupVertically(true, articleView);

        }

    }

    /**
     * Creates the interstitial ad object with the ad unit id from resources.
     */
    private void initInterstitialView() {
        mPublisherInterstitialAd = new PublisherInterstitialAd(this);
        mPublisherInterstitialAd.setAdUnitId(getResources().getString(R.string.dfp_ad_unit_interstitial));
    }

    /**
     * Stops the top web view of the current article scroll view, if there is one, so embedded
     * media halts on pause and destroy.
     */
    public void stopVideo() {
        // Stop Video
        FLNewsScrollView newsScrollView = getArticleNewsScrollView();

        if (newsScrollView != null && newsScrollView.getNewsScrollViewTopWebView() != null) {
            newsScrollView.getNewsScrollViewTopWebView().stopLoading();
            newsScrollView.getNewsScrollViewTopWebView().loadUrl("");
            newsScrollView.getNewsScrollViewTopWebView().reload();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        stopVideo();
        AppEventsLogger.deactivateApp(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A resume right after a share is skipped once: the flag is cleared and nothing else runs,
        // including the app events activation.
        if (FLUtils.fromShare) {
            FLUtils.fromShare = false;
        } else {
            if (historyFragment != null && historyFragment.size() > 0) {
                Fragment currentFragment = historyFragment.get(historyFragment.size() - 1);
                FLNewsScrollView newsScrollView = getArticleNewsScrollView();

                // Returning to an article whose scroll view has a top web view refreshes the
                // article adapter.
                if (currentFragment instanceof FLArticleFragment && newsScrollView != null
                        && newsScrollView.getNewsScrollViewTopWebView() != null) {
                    FLArticleFragment articleFragment = (FLArticleFragment) currentFragment;

                    if (articleFragment.getAdapter() != null) {
                        articleFragment.getAdapter().notifyDataSetChanged();
                    }

                }

            }

            if (isVideoLoaded && tutoLoaded) {
                if ((mFLTextureVideoView != null && !mFLTextureVideoView.isPlaying())) {
                }
            }

            AppEventsLogger.activateApp(this);
        }


    }

    public RelativeLayout getMainVideoView() {
        return mainVideoView;
    }

    public void setMainVideoView(RelativeLayout mainVideoView) {
        this.mainVideoView = mainVideoView;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Metrics are re-read on each configuration change, so the slide distances use the new
        // width and height.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
    }

    public DisplayMetrics getMetrics() {
        // Fills metrics on first use if they are still null, for example after setMetrics(null).
        if (metrics == null) {
            metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
        }

        return metrics;
    }

    public void setMetrics(DisplayMetrics metrics) {
        this.metrics = metrics;
    }

    public ProgressBar getNavProgressBar() {
        return navProgressBar;
    }

    public void setNavProgressBar(ProgressBar navProgressBar) {
        this.navProgressBar = navProgressBar;
    }

    public PendingIntent getPendingIntent() {
        // Intent that reopens this activity, with request code 0 and no flags.
        return PendingIntent.getActivity(this, 0, new Intent(this, FLMainActivity.class), 0);
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    public RelativeLayout getMainSplashLayout() {
        return mainSplashLayout;
    }

    public void setMainSplashLayout(RelativeLayout mainSplashLayout) {
        this.mainSplashLayout = mainSplashLayout;
    }


    /*
        Inverse l'état et renvoie la valeur précédente
     */
    public boolean isChanging() {
        // Example: from false, the field becomes true and the call returns false; a second call
        // returns true and leaves it false. After favoritesAction sets it to true, the next call
        // returns true.
        isChanging = !isChanging;
        return !isChanging;
    }

    public void setChanging(boolean changing) {
        isChanging = changing;
    }


    public boolean isCanStartMeteo() {
        return canStartMeteo;
    }

    public void setCanStartMeteo(boolean canStartMeteo) {
        this.canStartMeteo = canStartMeteo;
    }

    public FLMeteoVideoView getCurrentMeteoView() {
        return currentMeteoView;
    }

    public void setCurrentMeteoView(FLMeteoVideoView currentMeteoView) {
        this.currentMeteoView = currentMeteoView;
    }

    /**
     * Remembers the news item, shows a black full-screen container through the vertical popup,
     * then starts the player for its link and fills the ad targeting values.
     */
    public void podcastAction(FLNews news) {
        currentNews = news;


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        container = new RelativeLayout(this);
        container.setBackgroundColor(Color.BLACK);
        container.setLayoutParams(layoutParams);
        showPopupVertically(true, container);

        startVideo();
        initAd();
    }

    /**
     * Fills a targeting map with the publisher id from resources and fixed settings.
     */
    private void initAd() {

         Map<String, Object> targeting = new HashMap<>();

         targeting.put("LR_PUBLISHER_ID", getResources().getString(R.string.advideuum_id));
         targeting.put("LR_LAYOUT_SKIN_MESSAGE", "Publicité | Temps restant : {COUNTDOWN}");
         targeting.put("LR_VERTICALS", "renlalor_fr_app_android");
         targeting.put("LR_WATERFALL", "1");
         targeting.put("LR_DISABLE_UDS", "1");
         targeting.put("LR_TIMEOUT_ADSOURCE", "2");

    }

    /**
     * For FLNewsTypeRenlaLor news, the movie link holds values separated by |, and only the first
     * is played: a link a|b opens a. The player starts with request code 1992 and no transition,
     * and an empty link starts nothing.
     */
    private void startVideo() {

        if (this.currentNews != null) {

            String link = currentNews.getMovieLink();
            if (currentNews.getType() == FLNews.FLNewsType.FLNewsTypeRenlaLor) {
                String[] splitUrl = currentNews.getMovieLink().split("\\|");
                if (splitUrl != null && splitUrl.length > 0) {
                    link = splitUrl[0];
                }

            }
            if (link.length() > 0) {

                Intent startIntent = new Intent(this, FLPlayerActivity.class);
                startIntent.putExtra("url", link);
                startActivityForResult(startIntent, 1992);
                overridePendingTransition(0, 0);
            }

        }

    }



    /**
     * Called when the player returns with haveAdd set; it sets hide and fills the ad targeting
     * again.
     */
    public void onActivityFinished() {
        hide = true;
        initAd();
    }

    /**
     * Tracks the keyword tap, loads up to FLUtils.NEWS_LIMIT matching news items from offset 0,
     * and opens a modal search fragment only if at least one was found; with no match, nothing
     * visible happens.
     */
    public void keywordAction(FLNews news) {

        FLTracking.trackEvent(this, "keywords", String.valueOf(news.getIdNews()), news.getKeyword(), 0);

        ArrayList<FLNews> dataArray = FLArticleDAO.newsWithIdCategory(this, -1, -1, news.getKeyword(), FLUtils.NEWS_LIMIT, 0);

        if (dataArray != null && dataArray.size() > 0) {

            FLMainSearchFragment fragment = new FLMainSearchFragment();
            fragment.setNews(news);
            fragment.setNewsArray(dataArray);

            // The search frame lies under the popups: an open popup is closed first.
            if (mainPopupLayout.getChildCount() > 0) {
                showPopupVertically(false, null);
            }

            pushModalFragment(fragment, true);
        }


    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public RelativeLayout getMainSplashImageLayout() {
        return mainSplashImageLayout;
    }

    public void setMainSplashImageLayout(RelativeLayout mainSplashImageLayout) {
        this.mainSplashImageLayout = mainSplashImageLayout;
    }
}
