/*
 * Shows a text-size screen whose seek bar sets a percentage stored under the "text_size"
 * preference, which defaults to 100 when unset. The bar's position is that percentage minus
 * FLUtils.sizeMin, so position 0 maps to sizeMin. While the user drags, a sample "A" is resized
 * live. The value is saved only when the drag ends. Setup runs in onActivityCreated, after
 * onCreateView has built the views that construct() looks up.
 */
package galrolor.renlalor.renlalor.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLTextsizeFragment extends Fragment {

    private FLMainActivity activity;

    private TextView textSizeTextView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    private int currentProgress = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not an FLMainActivity, which
        // the navbar calls rely on.
        this.activity = (FLMainActivity)activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_textsize,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        construct();
        initNavbar();
    }

    /*
    initNavbar
     */
    public void initNavbar() {

        activity.setBackButtonHidden(false, true);
        activity.setRightButtonHidden(true);
        activity.setShareHidden(true);
        activity.getNavBackButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });
    }

    /*
    construct
     */
    private void construct() {

        // préférences
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        editor = prefs.edit();

        // Turns the stored percentage into a seek bar position by subtracting sizeMin, the inverse
        // of the addition made in the listener.
        currentProgress = prefs.getInt("text_size",100) - FLUtils.sizeMin;

        // titre
        TextView textSizeTitleTextView = (TextView) getView().findViewById(R.id.textSizeTitleTextView);
        textSizeTitleTextView.setText(getResources().getString(R.string.taille_texte).toUpperCase(Locale.FRANCE));

        // A min
        TextView textSizeAMinTextView = (TextView) getView().findViewById(R.id.textSizeAMinTextView);
        textSizeAMinTextView.setText("A");
        // The min and max labels use the same 16sp base as updateSize but keep the fractional
        // size, so they show the exact ends of the range.
        textSizeAMinTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * (float) FLUtils.sizeMin / 100);

        // A max
        TextView textSizeAMaxTextView = (TextView) getView().findViewById(R.id.textSizeAMaxTextView);
        textSizeAMaxTextView.setText("A");
        textSizeAMaxTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16 * (float)FLUtils.sizeMax / 100);

        // A
        textSizeTextView = (TextView) getView().findViewById(R.id.textSizeTextView);
        updateSize(prefs.getInt("text_size",100));

        // seekbar
        SeekBar textSizeSeekbar = (SeekBar) getView().findViewById(R.id.textSizeSeekbar);
        // The position is set before the listener is attached, so this call does not trigger
        // onProgressChanged or a save.
        textSizeSeekbar.setProgress(currentProgress);
        textSizeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                currentProgress = progress;
                // Adding sizeMin back restores the percentage; only the preview changes here, not
                // the preference.
                updateSize(currentProgress + FLUtils.sizeMin);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // The percentage is written once per drag rather than on every tick, and commit()
                // writes it synchronously before returning.
                editor.putInt("text_size", currentProgress + FLUtils.sizeMin);
                editor.commit();
            }
        });
    }

    /*
    updateSize
     */
    private void updateSize(int textSize) {

        double coef = (double)textSize / 100;
        // The base is 16sp scaled by the percentage and truncated to a whole number. For example,
        // 120 gives 16 × 1.2 = 19.2, which becomes 19sp.
        int size = (int) (16 * coef);
        textSizeTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }

}
