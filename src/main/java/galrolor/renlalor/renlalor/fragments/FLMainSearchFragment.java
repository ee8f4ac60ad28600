/*
 * Hosts a search flow with its own navigation stack. Once the activity is created, it sets up a
 * local navigation bar. If a news item was given, it titles the bar with that item's keyword and
 * pushes a result fragment built from the news list. Further screens are stacked into the
 * searchFrame container by pushFragment and recorded in historyFragment. back pops the top screen
 * or, when only one remains, asks the activity to close this modal. setNews and setNewsArray must
 * be called before onActivityCreated, since reloadDatas reads them only then.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMainSearchFragment extends Fragment {
	private FLMainActivity activity;
	
	private RelativeLayout navBackButton;
	private RelativeLayout navCloseButton;
    private TextView navRightTitleTextView;
    private RelativeLayout navShareButton;

	private ArrayList<FLNews> newsArray;
	private FLNews news;

	/**
	 * Fragments pushed into searchFrame, oldest first; the last element is the screen on top.
	 */
	public ArrayList<Fragment> historyFragment;
	
	/**
	 * Duration in milliseconds of every navigation bar animation started here.
	 */
	private int TIME_ANIMATION = 300;
	/**
	 * Set in the start callback and cleared in the end callback of the back or close button
	 * animation; while it is true, hideBackButton and hideCloseButton ignore calls.
	 */
	private boolean isAnimating = false;
	/**
	 * These two flags change only when an animation ends, taking the hidden argument it ran with,
	 * and they pick the final margin.
	 */
	private boolean isCloseHidden = false;
	private boolean isBackHidden = true;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The fragment must be attached to an FLMainActivity, or this cast throws
		// ClassCastException.
		this.activity = (FLMainActivity)activity;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main_search, container, false);
	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initNavbar();
		
		// Created before reloadDatas runs, because pushFragment appends to it.
		historyFragment = new ArrayList<Fragment>();
		
		reloadDatas();
 	}
	
    private void initNavbar() {
        navBackButton = (RelativeLayout)getView().findViewById(R.id.navBackButton);
        navCloseButton = (RelativeLayout)getView().findViewById(R.id.navCloseButton);
        ImageView navBarLogo = (ImageView)getView().findViewById(R.id.navBarLogo);
        ImageView navBarReporter = (ImageView)getView().findViewById(R.id.navBarReporter);
        LinearLayout navRightButtonsLayout = (LinearLayout)getView().findViewById(R.id.navRightButtonsLayout);
        navRightTitleTextView = (TextView)getView().findViewById(R.id.navRightTitleTextView);
        navShareButton = (RelativeLayout)getView().findViewById(R.id.navShareButton);

        // Only the title stays visible. The back and close buttons start hidden until an animation
        // in hideBackButton or hideCloseButton makes them visible.
        navBackButton.setVisibility(View.GONE);
        navBarLogo.setVisibility(View.GONE);
        navBarReporter.setVisibility(View.GONE);
        navRightButtonsLayout.setVisibility(View.GONE);
        navRightTitleTextView.setVisibility(View.VISIBLE);
        navBackButton.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navCloseButton.setVisibility(View.GONE);
        navShareButton.setVisibility(View.GONE);
        
        // Both buttons pop a screen from this fragment's own stack, not the activity's.
        navBackButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back(true);
			}
		});
        navCloseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back(true);
			}
		});
        ((RelativeLayout.LayoutParams)navRightTitleTextView.getLayoutParams()).rightMargin = 0;
        ((RelativeLayout.LayoutParams)navRightTitleTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT);
        ((RelativeLayout.LayoutParams)navRightTitleTextView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        // The title's layout params were changed in place (right margin 0, centered,
        // right-alignment rule cleared), so requestLayout is needed for them to take effect.
        navRightTitleTextView.requestLayout();
    }
    
	/**
	 * Moves the share and back buttons in opposite directions while fading both. With hidden true,
	 * the share button slides right by the getValueInDP result for 37 and the back button slides
	 * left by that for 44, both fading out; false reverses both the directions and the fade. The
	 * slides are not kept after they end, so each end callback sets a margin instead (share right
	 * margin -37 or 0, back left margin -44 or 0) to hold the button where it slid.
	 */
	public void hideBackButton(final boolean hidden) {
		if (!this.isAnimating) {
			int fromXDelta;
			int toXDelta;
			int fromXDeltaBack;
			int toXDeltaBack;
			
			fromXDelta = 0;
			toXDelta = FLUtils.getValueInDP(activity, hidden ? 37 : -37);
			fromXDeltaBack = 0;
			toXDeltaBack = FLUtils.getValueInDP(activity, hidden ? -44 : 44);

			TranslateAnimation translateAnimation = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
			translateAnimation.setFillEnabled(true);
			translateAnimation.setDuration(this.TIME_ANIMATION);
			
			TranslateAnimation translateBackAnimation = new TranslateAnimation(fromXDeltaBack, toXDeltaBack, 0, 0);
			translateBackAnimation.setFillEnabled(true);
			translateBackAnimation.setDuration(this.TIME_ANIMATION);
			
			AlphaAnimation showAnimation = new AlphaAnimation(0, 1);
		 	showAnimation.setDuration(this.TIME_ANIMATION);
			
			AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
		 	hideAnimation .setDuration(this.TIME_ANIMATION);

			// The button is invisible until its animation's start callback shows it, so it is not
			// drawn before the animation begins.
			this.navShareButton.setVisibility(View.INVISIBLE);
			AnimationSet animation = new AnimationSet(false);
			animation.addAnimation(translateAnimation);
			animation.addAnimation(hidden ? hideAnimation : showAnimation);
			this.navShareButton.startAnimation(animation);
			animation.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					navShareButton.setVisibility(View.VISIBLE);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					((RelativeLayout.LayoutParams)navShareButton.getLayoutParams()).rightMargin = FLUtils.getValueInDP(activity, hidden ? -37 : 0);
					navShareButton.requestLayout();
				}
			});

			this.navBackButton.setVisibility(View.INVISIBLE);
			AnimationSet animationBack = new AnimationSet(false);
			animationBack.addAnimation(hidden ? hideAnimation : showAnimation);
			animationBack.addAnimation(translateBackAnimation);
			this.navBackButton.startAnimation(animationBack);
			animationBack.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					navBackButton.setVisibility(View.VISIBLE);
					// Only the back button's animation drives the isAnimating guard in this
					// method.
					isAnimating = true;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					isBackHidden = hidden;
					((RelativeLayout.LayoutParams)navBackButton.getLayoutParams()).leftMargin = FLUtils.getValueInDP(activity, isBackHidden ? -44 : 0);
					navBackButton.requestLayout();
				}
			});
			
		}
	}

	/**
	 * Runs the same slide-and-fade as the back button in hideBackButton, but on the close button
	 * alone. With hidden true it slides left by the value for 44 and fades out; its left margin
	 * then becomes -44, or 0 when shown.
	 */
	public void hideCloseButton(final boolean hidden) {
		if (!this.isAnimating) {
			int fromXDelta;
			int toXDelta;
			
			fromXDelta = 0;
			toXDelta = FLUtils.getValueInDP(activity, hidden ? -44 : 44);
			
			this.navCloseButton.setVisibility(View.INVISIBLE);
			TranslateAnimation translateAnimationBack = new TranslateAnimation(fromXDelta, toXDelta, 0, 0);
			translateAnimationBack.setFillEnabled(true);
			translateAnimationBack.setDuration(this.TIME_ANIMATION);
			AlphaAnimation showAnimation = new AlphaAnimation(0, 1);
		 	showAnimation.setDuration(this.TIME_ANIMATION);
			AlphaAnimation hideAnimation = new AlphaAnimation(1, 0);
		 	hideAnimation .setDuration(this.TIME_ANIMATION);
			AnimationSet animationBack = new AnimationSet(false);
			animationBack.addAnimation(hidden ? hideAnimation : showAnimation);
			animationBack.addAnimation(translateAnimationBack);
			this.navCloseButton.startAnimation(animationBack );
			animationBack.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					navCloseButton.setVisibility(View.VISIBLE);
					isAnimating = true;
				}
				@Override
				public void onAnimationRepeat(Animation animation) {
				}
				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimating = false;
					isCloseHidden = hidden;
					((RelativeLayout.LayoutParams)navCloseButton.getLayoutParams()).leftMargin = FLUtils.getValueInDP(activity, isCloseHidden ? -44 : 0);
					navCloseButton.requestLayout();
				}
			});
			
		}
	}
	
	/**
	 * Does nothing unless setNews was called first. The title comes from that item's keyword,
	 * while the result fragment receives the whole newsArray.
	 */
	private void reloadDatas() {		
		if (this.news != null) {
			this.navRightTitleTextView.setText(this.news.getKeyword());
			
			FLSearchResultFragment fragment = new FLSearchResultFragment();
			fragment.setNews(this.newsArray);
			fragment.setMainFragment(this);
			// Pushed without animation as the first, bottom entry of historyFragment.
			this.pushFragment(fragment, false);
		}
	}
    
	/**
	 * Adds the fragment over those already in searchFrame without removing them, and records it as
	 * the newest history entry. commitAllowingStateLoss lets the push go through even after the
	 * activity has saved its state.
	 */
	public void pushFragment(Fragment fragment, boolean animated) {
		FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
        if (animated) {
        	ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
        }
		ft.add(R.id.searchFrame, fragment);
		ft.commitAllowingStateLoss();
		
		this.historyFragment.add(fragment);
	}
    
    /**
     * With two or more screens, removes the top one from both the container and historyFragment,
     * then re-runs initNavbar on the new top if it is a search result screen. With exactly one
     * screen, the whole modal is closed through the activity; with none, nothing happens.
     */
    public void back(boolean animated) {
		if (this.historyFragment.size() > 1) {
			FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();
			if (animated) {
				ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
			}
			// The fragment is read from the list before its entry is removed; swapping these two
			// lines would remove the wrong fragment.
			ft.remove(this.historyFragment.get(this.historyFragment.size() - 1));
			this.historyFragment.remove(this.historyFragment.size() - 1);
			ft.commit();

			Fragment lastFragment =  this.historyFragment.get(this.historyFragment.size() - 1);
			if (lastFragment instanceof FLSearchResultFragment) {
				((FLSearchResultFragment)lastFragment).initNavbar();
			}
			
		} else if (this.historyFragment.size() == 1) {
			this.activity.backModalFragment(true);
		}
    }

	public ArrayList<FLNews> getNewsArray() {
		return newsArray;
	}

	public void setNewsArray(ArrayList<FLNews> newsArray) {
		this.newsArray = newsArray;
	}

	public FLNews getNews() {
		return news;
	}

	public void setNews(FLNews news) {
		this.news = news;
	}
	
}
