/*
 * Shows the tutorial view for the reporter screen, flagged as coming from the reporter and opened
 * at index 3. The nav bar shows only a back button, and no share or right button.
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
import galrolor.renlalor.renlalor.views.FLTutorielView;

public class FLReporterFragment extends Fragment {
	private FLMainActivity activity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (FLMainActivity)activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_reporter, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		construct();
		initNavbar();
	}

	public void initNavbar(){
		// The back listener hides the back button itself before navigating back, so it does not
		// stay visible on the previous screen.
		activity.setBackButtonHidden(false, true);
		activity.setRightButtonHidden(true);
		activity.setShareHidden(true);
		
		activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				activity.setBackButtonHidden(true, true);
				activity.back(true);
			}
		});
	}
	
	private void construct(){		
		FLTutorielView tutorielView = (FLTutorielView)getView().findViewById(R.id.reporterTutorielView);
		tutorielView.setFromReporter(true);
		tutorielView.loadWithIndex(3);
		
	}
}
