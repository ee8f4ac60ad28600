/*
 * Shows wind, visibility and UV readings from one FLWeather, with a dash for any value that is
 * zero or negative. Wind and visibility also hide their unit labels in that case, and the wind
 * direction is hidden together with the wind unit. All the filling happens once, from the
 * constructor that takes the weather.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;

public class FLMeteoSecondView extends RelativeLayout {

    private TextView meteoSecondWindTextView = null;
    private TextView meteoSecondVisibilityTextView = null;
    private TextView meteoSecondUvTextView = null;
    private TextView meteoSecondDirectionTextView = null;
    private TextView meteoSecondWindUnitTextView = null;
    private TextView meteoSecondVisibilityUnitTextView = null;

    private FLWeather weather = null;
    private FLMainActivity activity = null;

    public FLMeteoSecondView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
    }

    public FLMeteoSecondView(Context context, FLWeather weather) {
        super(context);
        activity = (FLMainActivity) context;
        this.weather = weather;
        construct();
        reloadDatas();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_meteo_second, this, true);
        meteoSecondWindTextView = (TextView) findViewById(R.id.meteoSecondWindTextView);
        meteoSecondVisibilityTextView = (TextView) findViewById(R.id.meteoSecondVisibilityTextView);
        meteoSecondUvTextView = (TextView) findViewById(R.id.meteoSecondUvTextView);
        meteoSecondDirectionTextView = (TextView) findViewById(R.id.meteoSecondDirectionTextView);
        meteoSecondWindUnitTextView = (TextView) findViewById(R.id.meteoSecondWindUnitTextView);
        meteoSecondVisibilityUnitTextView = (TextView) findViewById(R.id.meteoSecondVisibilityUnitTextView);
    }

    private void reloadDatas() {
        if (weather != null) {
            // The direction text is set before the wind test, so it holds the value even when the
            // branch below hides it.
            meteoSecondDirectionTextView.setText(weather.getDirection());
            // A wind of zero or less counts as no reading: the value becomes a dash and both the
            // direction and the unit are hidden.
            if (weather.getWind() > 0) {
                meteoSecondDirectionTextView.setVisibility(View.VISIBLE);
                meteoSecondWindUnitTextView.setVisibility(View.VISIBLE);
                meteoSecondWindTextView.setText(String.valueOf(weather.getWind()));
            } else {
                meteoSecondWindTextView.setText("-");
                meteoSecondDirectionTextView.setVisibility(View.GONE);
                meteoSecondWindUnitTextView.setVisibility(View.GONE);
            }
            if (weather.getVisibility() > 0) {
                meteoSecondVisibilityUnitTextView.setVisibility(View.VISIBLE);
                // Formatted to one decimal with String.format in the default locale, then any dot
                // is replaced by a comma, so 12.34 becomes 12.3 and then 12,3.
                meteoSecondVisibilityTextView.setText(String.format("%.1f", weather.getVisibility()).replace(".", ","));
            } else {
                meteoSecondVisibilityUnitTextView.setVisibility(View.GONE);
                meteoSecondVisibilityTextView.setText("-");
            }
            // UV has no unit label, so only the text switches between the value and a dash.
            if (weather.getUv() > 0) {
                meteoSecondUvTextView.setText(String.valueOf(weather.getUv()));
            } else {
                meteoSecondUvTextView.setText("-");
            }
        }
    }

}
