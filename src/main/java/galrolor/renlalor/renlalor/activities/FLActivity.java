/*
 * Base activity that keeps its own stack of fragments in historyFragment and drives navigation
 * through it, treating the last entry as the visible screen. The push methods add a fragment on
 * top, and back and backModalFragment remove the top. replaceFragment and
 * pushFragmentAndRemoveOther prune the entries below after a 700 ms delay, while setFragment and
 * backToFirst reset the stack. After going back, backNavbar re-runs onResume and the navbar setup
 * of the new top fragment. onCreate also initialises constants, opens the query library and starts
 * push registration, and onStart and onStop report to analytics.
 */
package galrolor.renlalor.renlalor.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.ArrayList;
import java.util.HashMap;

import galrolor.renlalor.renlalor.GCMIntentService;
import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.adapters.FLArticlePagerAdapter;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLConnexionFragment;
import galrolor.renlalor.renlalor.fragments.FLInscriptionFragment;
import galrolor.renlalor.renlalor.fragments.FLLiveReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLMainFragment;
import galrolor.renlalor.renlalor.fragments.FLMainSearchFragment;
import galrolor.renlalor.renlalor.fragments.FLPasswordFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilEditFragment;
import galrolor.renlalor.renlalor.fragments.FLProfilFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLSettingsFragment;
import galrolor.renlalor.renlalor.fragments.FLTextsizeFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.fragments.FLWebviewFragment;
import galrolor.renlalor.renlalor.sqlite.QueriesLibrary;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;

public class FLActivity extends FragmentActivity {

	/**
	 * Fragments in stack order, with the root at index 0 and the top last. The list changes when a
	 * transaction is committed, not when it executes. Most methods read the last entry and so need
	 * the list to be non-empty.
	 */
	public ArrayList<Fragment> historyFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		historyFragment = new ArrayList<Fragment>();
		FLUtils.initConstant(this);
		QueriesLibrary.open(this);
		// The service object is created here only to call register(), so registration, and a
		// resend of any stored token, happens on every activity creation.
		GCMIntentService gcmService = new GCMIntentService();
		gcmService.register(this, this.getResources().getString(R.string.gcm_id));
	}

	/**
	 * With delay true, the removal is posted 1000 ms later on a Handler bound to the calling
	 * thread's looper.
	 */
	public void removeFragment(final Fragment fragment, boolean delay) {
		if (delay) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					removeFragment(fragment);
				}
			}, 1000);
		} else {
			removeFragment(fragment);
		}
	}

	public void removeFragment(Fragment fragment) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.remove(fragment);
		// The history changes right away; the view is removed only when the transaction executes.
		// A delayed removal may run after the activity's state was saved, hence the state loss allowed.
		historyFragment.remove(fragment);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onBackPressed() {
		back(true);
	}

	/**
	 * Adds the fragment on top of mainFrame unless the top entry has the same class name. Another
	 * instance of the same class is therefore ignored. Fails on an empty history.
	 */
	public void pushFragment(Fragment fragment, boolean animation) {
		if (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragment.getClass().getName())) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(animation)
				ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
			ft.add(R.id.mainFrame, fragment);
			ft.commit();
			historyFragment.add(fragment);
		}
	}

	/**
	 * Same duplicate rule as pushFragment, but adds into mainSearchFrame with a vertical
	 * animation; the entry shares the one history list, so back pops it too.
	 */
	public void pushModalFragment(Fragment fragment, boolean animation) {
		if (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragment.getClass().getName())) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(animation)
				ft.setCustomAnimations(R.anim.bottom_translate, R.anim.top_translate);
			ft.add(R.id.mainSearchFrame, fragment);
			ft.commit();
			historyFragment.add(fragment);
		}
	}

	/**
	 * Pops the top entry whatever its kind; the history must hold at least one entry.
	 */
	public void backModalFragment(boolean animation) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(animation) {
			ft.setCustomAnimations(R.anim.top_translate_back, R.anim.bottom_translate_back);
		}
		ft.remove(historyFragment.get(historyFragment.size() - 1));
		historyFragment.remove(historyFragment.size() - 1);
		ft.commit();
	}

	/**
	 * No duplicate check here. For example, with history [A, B], replacing with C gives [A, B, C]
	 * and then [A, C] at once, and B's view is removed 700 ms later.
	 */
	public void replaceFragment(Fragment fragment, boolean animation) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if(animation)
			ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
		ft.add(R.id.mainFrame, fragment);
		ft.commit();
		historyFragment.add(fragment);
		// Adds on top and drops the entry below from the history at once; its view is removed
		// after 700 ms, so the old fragment stays visible during the animation.
		if (historyFragment != null && historyFragment.size()>1) {
			final Fragment f = historyFragment.remove(historyFragment.size() -2);
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {  
				public void run() {
					removeFragment(f);
				}
			}, 700);	        
		}
	}

	/**
	 * Only FLMainActivity trims: one transaction removes entries from the top down to index 1 and
	 * keeps the root. backNavbar runs in every case.
	 */
	public void backToFirst(boolean animation) {
		if (this instanceof FLMainActivity) {
			if(historyFragment.size() > 1) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if(animation)
					ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
				for(int i = historyFragment.size() -1; i > 0; i--)
					ft.remove(historyFragment.get(i));
				Fragment fragment = historyFragment.get(0);
				historyFragment.clear();
				historyFragment.add(fragment);
				ft.commit();
				if (historyFragment.size() > 0) {
					historyFragment.get(historyFragment.size() - 1).onResume();
				}
			}
		}
		backNavbar();
	}

	/**
	 * Example: with [A, B, C], pushing D gives [A, B, C, D], and after 700 ms B and C are removed,
	 * leaving [A, D]. If the push was skipped as a duplicate, the entries between the root and the
	 * current top are still pruned.
	 */
	public void pushFragmentAndRemoveOther(Fragment fragment, boolean animation) {
		if (!historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragment.getClass().getName())) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(animation)
				ft.setCustomAnimations(R.anim.right_translate, R.anim.left_translate);
			ft.add(R.id.mainFrame, fragment);
			ft.commit();
			historyFragment.add(fragment);
		}
		Handler handler = new Handler();
		if(historyFragment.size() > 1)
			handler.postDelayed(new Runnable() {  
				public void run() {
					Fragment firstFragment = historyFragment.get(0);
					Fragment endFragment = historyFragment.get(historyFragment.size() - 1);
					// Skips the root at index 0 and the top (last index); each removal is its own
					// transaction, since this can run after the state was saved.
					for(int i = 1; i <= historyFragment.size() - 1; i++) {
						if(i != historyFragment.size() - 1) {
							FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
							ft.remove(historyFragment.get(i));
							ft.commitAllowingStateLoss();
						}
					}
					historyFragment.clear();
					historyFragment.add(firstFragment);
					// A back within the delay may have left the root alone.
					if (endFragment != firstFragment)
						historyFragment.add(endFragment);
				}
			}, 700);
	}

	/**
	 * Works on an empty history, and ignores a fragment whose class matches the top. replace swaps
	 * out what mainFrame holds, and the history becomes just this fragment.
	 */
	public void setFragment(Fragment fragment, boolean animation) {
		if (historyFragment.size() < 1 || !historyFragment.get(historyFragment.size() - 1).getClass().getName().contentEquals(fragment.getClass().getName())) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(animation)
				ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
			ft.replace(R.id.mainFrame, fragment);
			ft.commit();
			historyFragment.clear();
			historyFragment.add(fragment);
		}
	}

	/**
	 * On FLMainActivity the checks run in order: an open popup closes first, then a fullscreen
	 * article video exits, then a search fragment handles its own back. If none applies, the top
	 * entry is popped, or at the root the user is asked to confirm exit.
	 */
	public void back(boolean animation) {
		if(this instanceof FLMainActivity) {
			FLMainActivity main = (FLMainActivity)this;
			FLArticleFragment articleFragment = null;
			FLMainSearchFragment searchFragment = null;
			Fragment fragment = historyFragment.get(historyFragment.size() - 1);
			if (fragment instanceof FLArticleFragment) {
				articleFragment = (FLArticleFragment)fragment;
			}
			if (fragment instanceof FLMainSearchFragment) {
				searchFragment = (FLMainSearchFragment)fragment;
			}
			// The popup counts as open when the main popup layout has children; back only
			// dismisses it, showing it again first if it was hidden.
			if(main.getMainPopupLayout().getChildCount() > 0) {		
				if (main.isHide()) {
					main.setHide(false);
				}
				main.showPopupVertically(false, null);
				return;
			} else if (articleFragment != null) {
				// With an article on top, leaving fullscreen video consumes the back and sets
				// FLUtils.fromBack first. Otherwise any playing video is stopped and the article
				// is popped below.
				FLNewsScrollView view = getArticleNewsScrollView();
				if (view != null) {
					view.refreshLayerTypeWebView();
					if (view.getWebChromeClient() != null) {
						if (view.getWebChromeClient().isVideoFullscreen()) {
							FLUtils.fromBack = true;
							view.getWebChromeClient().onHideCustomView();
							return;
						} else {
							main.stopVideo();
						}
					}
				}
			} else if (searchFragment != null) {
				searchFragment.back(true);
				return;
			}
		} else if(this instanceof FLPlayerActivity) {
			finish();
			this.overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
			return;
		}
		// Pops only while more than the root remains, then refreshes the new top through
		// backNavbar.
		if (historyFragment.size() >1) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			if(animation) {
				ft.setCustomAnimations(R.anim.left_translate_back, R.anim.right_translate_back);
			}
			ft.remove(historyFragment.get(historyFragment.size() - 1));
			historyFragment.remove(historyFragment.size() - 1);
			ft.commit();
			backNavbar();
		} else {
			// At the root, "@appname" in the title and message is replaced by the app name; OK
			// finishes the activity and cancel does nothing.
			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(getString(R.string.exit).replace("@appname",getString(R.string.app_name)))
			.setMessage(getString(R.string.exit_message).replace("@appname",getString(R.string.app_name)))
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}

			})
			.show();
		}

	}

	/**
	 * Calls the top fragment's onResume directly, outside the lifecycle, then its initNavbar; the
	 * settings fragment also reloads its data, and other classes only get onResume.
	 */
	public void backNavbar()
	{
		if(historyFragment.size() > 0)
		{
			// on rappel on resume
			historyFragment.get(historyFragment.size() - 1).onResume();

			Fragment fragment = historyFragment.get(historyFragment.size() - 1);
			// A new screen type with a navbar must be added to this chain, or its navbar is not
			// restored after going back.
			if(fragment instanceof FLMainFragment)
			{
				((FLMainFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLInscriptionFragment)
			{
				((FLInscriptionFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLSettingsFragment)
			{
				((FLSettingsFragment)fragment).initNavbar();
				((FLSettingsFragment)fragment).reloadDatas();
			}
			else if(fragment instanceof FLWebviewFragment)
			{
				((FLWebviewFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLProfilFragment)
			{
				((FLProfilFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLConnexionFragment)
			{
				((FLConnexionFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLPasswordFragment)
			{
				((FLPasswordFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLProfilEditFragment)
			{
				((FLProfilEditFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLTimelineFragment)
			{
				((FLTimelineFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLReporterFragment)
			{
				((FLReporterFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLLiveReporterFragment)
			{
				((FLLiveReporterFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLArticleFragment)
			{
				((FLArticleFragment)fragment).initNavbar();
			}
			else if(fragment instanceof FLTextsizeFragment)
			{
				((FLTextsizeFragment)fragment).initNavbar();
			}
		}
	}

	public ArrayList<Fragment> getHistoryFragment() {
		return historyFragment;
	}

	/**
	 * The navigation methods work on whatever list is set here, and the getter returns the field
	 * itself, so callers share one list.
	 */
	public void setHistoryFragment(ArrayList<Fragment> historyFragment) {
		this.historyFragment = historyFragment;
	}
	
	   /**
	    * Paired analytics calls mark the activity as started in onStart and stopped in onStop.
	    */
	   @Override
	   protected void onStart() {
	      super.onStart();
	      EasyTracker.getInstance(this).activityStart(this);  
	   }

	   @Override
	   protected void onStop() {
	      super.onStop();
	      EasyTracker.getInstance(this).activityStop(this);
	   }
	   
	   /**
	    * Searches from the root for the first article fragment and returns the scroll view its
	    * pager adapter maps to its current index. Returns null when there is no article fragment,
	    * no adapter, or no view for that index.
	    */
	   public FLNewsScrollView getArticleNewsScrollView() {
		   FLNewsScrollView newsScrollView = null;
		   FLArticleFragment articleFragment = null;
			for (Fragment fragment : historyFragment) {
				if (fragment instanceof FLArticleFragment) {
					articleFragment = ((FLArticleFragment)fragment);
					break;
				}
			}
			if (articleFragment != null) {
				FLArticlePagerAdapter adapter = articleFragment.getAdapter();
				if (adapter != null) {
					HashMap<Integer,FLNewsScrollView> map = adapter.getMapScrollView();
					int index = articleFragment.getIndex();
					newsScrollView = map.get(index);
				}
			}
			return newsScrollView;
	   }
	
}
