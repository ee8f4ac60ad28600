/*
 * Draws one page of an onboarding tutorial, chosen by an index, and handles its three actions:
 * sign in, sign up and skip. Building the view with an index inflates the layout and applies that
 * page at once; loadWithIndex can switch pages later. The fromReporter flag is read when a button
 * is clicked. It decides how the sign-in and sign-up fragments are pushed, and whether skipping
 * hides the tutorial or goes back.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLConnexionFragment;
import galrolor.renlalor.renlalor.fragments.FLInscriptionFragment;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLTutorielView extends RelativeLayout {

    private ImageView tutorielBackgroundView;
    private ImageView tutorielPictoImageView;
    private TextView tutorielTextView;
    private TextView tutorielWelcomeTextView;
    private TextView tutorielIgnoreTextView;
    private TextView tutorielConnexionTextView;
    private LinearLayout tutorielInscriptionLayout;

    private FLMainActivity activity;

    private int index;
    private boolean fromReporter = false;

    public FLTutorielView(Context activity, int index) {
        super(activity);
        this.activity = (FLMainActivity) activity;
        this.index = index;

        construct();
        // The page is applied at once here. The attribute-set constructor skips this step, so its
        // view shows nothing page-specific until loadWithIndex is called.
        loadWithIndex(index);
    }

    public FLTutorielView(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        this.activity = (FLMainActivity) activity;
        construct();
    }

    public void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_tutoriel, this, true);

        tutorielBackgroundView = (ImageView) findViewById(R.id.tutorielBackgroundView);
        tutorielPictoImageView = (ImageView) findViewById(R.id.tutorielPictoImageView);
        tutorielWelcomeTextView = (TextView) findViewById(R.id.tutorielWelcomeTextView);
        tutorielTextView = (TextView) findViewById(R.id.tutorielTextView);
        tutorielIgnoreTextView = (TextView) findViewById(R.id.tutorielIgnoreTextView);
        tutorielInscriptionLayout = (LinearLayout) findViewById(R.id.tutorielInscriptionLayout);
        tutorielConnexionTextView = (TextView) findViewById(R.id.tutorielConnexionTextView);

        tutorielConnexionTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                connexionAction();
            }
        });

        tutorielIgnoreTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ignoreAction();
            }
        });

        tutorielInscriptionLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inscriptionAction();
            }
        });
    }

    public void loadWithIndex(int index){
        // The background drawable is named tutoriel_<index>_0, so index 2 looks up tutoriel_2_0.
        String backgroundName = "tutoriel_";
        backgroundName += String.valueOf(index);
        backgroundName += "_0";
        tutorielBackgroundView.setImageResource((FLUtils.getDrawableResourceByName(activity, backgroundName)));

        tutorielWelcomeTextView.setVisibility(index == 0 ? View.VISIBLE : View.GONE);

        String tutorielString = "";
        // Pages 0 to 3 have a text; any other index leaves the text empty.
        switch (index) {
            case 0:
                tutorielString = getResources().getString(R.string.retrouvez_actu_ville);
                break;
            case 1:
                tutorielString = getResources().getString(R.string.selectionnez_vos_sujets);
                break;
            case 2:
                tutorielString = getResources().getString(R.string.publiez_vos_photos);
                break;
            case 3:
                tutorielString = getResources().getString(R.string.inscrivez_vous_gratuitement);
                break;

            default:
                break;
        }

        tutorielTextView.setText(tutorielString);

        // Index 3 and above shows the skip, sign-in and sign-up controls and hides the picture. It
        // also raises the text to 155 dp to make room for them.
        if (index > 2) {
            tutorielIgnoreTextView.setVisibility(View.VISIBLE);
            tutorielConnexionTextView.setVisibility(View.VISIBLE);
            tutorielInscriptionLayout.setVisibility(View.VISIBLE);
            tutorielPictoImageView.setVisibility(View.GONE);

            ((LayoutParams)tutorielTextView.getLayoutParams()).bottomMargin = FLUtils.getValueInDP(activity, 155);
        }
        else {
            ((LayoutParams)tutorielTextView.getLayoutParams()).bottomMargin = FLUtils.getValueInDP(activity, 50);

            tutorielPictoImageView.setVisibility(View.VISIBLE);

            // Page 0 shows the logo in its layout position. Pages 1 and 2 show a 120 dp tall
            // picture named picto_tutoriel_<index>, such as picto_tutoriel_1, pinned 130 dp above
            // the bottom.
            if (index == 0)
                tutorielPictoImageView.setBackgroundResource(R.drawable.tutoriel_logo);
            else {
                ((LayoutParams)tutorielPictoImageView.getLayoutParams()).bottomMargin = FLUtils.getValueInDP(activity, 130);
                ((LayoutParams)tutorielPictoImageView.getLayoutParams()).height = FLUtils.getValueInDP(activity, 120);
                ((LayoutParams)tutorielPictoImageView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                tutorielPictoImageView.setBackgroundResource(FLUtils.getDrawableResourceByName(activity, "picto_tutoriel_" + index));
            }
        }
    }

    private void connexionAction(){
        FLConnexionFragment fragment = new FLConnexionFragment();
        // The fragment is pushed with the fromReporter flag. The tutorial is hidden afterwards
        // only outside the reporter flow.
        activity.pushFragment(fragment, fromReporter);
        if (!fromReporter)
            activity.hideTuto();
    }

    private void inscriptionAction(){
        FLInscriptionFragment fragment = new FLInscriptionFragment();
        activity.pushFragment(fragment, fromReporter);
        if (!fromReporter)
            activity.hideTuto();
    }

    private void ignoreAction(){
        // In the reporter flow, skipping calls back(true) instead of hiding the tutorial.
        if (fromReporter)
            activity.back(true);
        else
            activity.hideTuto();
    }

    public boolean isFromReporter() {
        return fromReporter;
    }

    /**
     * Set this before the user taps an action, because the three actions read it only at click
     * time.
     */
    public void setFromReporter(boolean fromReporter) {
        this.fromReporter = fromReporter;
    }
}
