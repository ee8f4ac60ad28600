/*
 * Shows the current weather as a pictogram, a whole-degree temperature and a condition text,
 * filled once from the FLWeather passed to the second constructor. The AttributeSet constructor
 * only inflates the layout and leaves the views empty.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMeteoFirstView extends RelativeLayout {

    private ImageView meteoFirstPictoImageView = null;
    private TextView meteoFirstTemperatureTextView = null;
    private TextView meteoFirstConditionTextView = null;

    private FLWeather weather = null;
    private FLMainActivity activity = null;

    public FLMeteoFirstView(Context context, AttributeSet attrs) {
        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
    }

    public FLMeteoFirstView(Context context, FLWeather weather) {
        super(context);
        activity = (FLMainActivity) context;
        this.weather = weather;
        construct();
        reloadDatas();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_meteo_first, this, true);
        meteoFirstPictoImageView = (ImageView) findViewById(R.id.meteoFirstPictoImageView);
        meteoFirstTemperatureTextView = (TextView) findViewById(R.id.meteoFirstTemperatureTextView);
        meteoFirstConditionTextView = (TextView) findViewById(R.id.meteoFirstConditionTextView);
    }

    private void reloadDatas() {
        if (weather != null) {
            // The image name has .png stripped and is resolved as a drawable by name, which is
            // then set as the background rather than the image source. getImage must not return
            // null.
            meteoFirstPictoImageView.setBackgroundResource(FLUtils.getDrawableResourceByName(activity, weather.getImage().replace(".png", "")));
            // The cast to int drops the fraction toward zero, so 21.7 shows as 21° and -3.6 as
            // -3°.
            meteoFirstTemperatureTextView.setText(String.valueOf((int) weather.getTemperature()) + "°");
            meteoFirstConditionTextView.setText(weather.getCondition());
        }
    }

}
