/*
 * Provides the home screen: it inflates fragment_main and puts the shared navigation bar into its
 * home state, showing the logo and the settings, favorite and reporter buttons and hiding back,
 * the reporter bar, the right button and share; construct does nothing.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;

public class FLMainFragment extends Fragment {

	private FLMainActivity activity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		construct();
		initNavbar();
	}

	public void initNavbar() {
		activity.getNavBackButton().setVisibility(View.GONE);
		activity.getNavBarLogo().setVisibility(View.VISIBLE);
		activity.getNavBarReporter().setVisibility(View.GONE);
		activity.getNavSettingsButton().setVisibility(View.VISIBLE);
		activity.getNavFavoriteButton().setVisibility(View.VISIBLE);
		activity.getNavReporterButton().setVisibility(View.VISIBLE);
		// Clearing the listener removes the handler that a previous screen, such as sign-up or
		// reporter, attached to the same shared back button.
		activity.getNavBackButton().setOnClickListener(null);
		activity.setBackButtonHidden(true, true);
		activity.setRightButtonHidden(true);
		activity.setShareHidden(true);
	}

	private void construct() {
		
	}
}
