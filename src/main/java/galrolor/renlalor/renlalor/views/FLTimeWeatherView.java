/*
 * Displays one forecast entry as a title, an optional humidity value, a weather icon and a
 * temperature. The three-argument constructor stores the title and forecast, inflates the layout
 * and fills it at once through reloadData.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLForecast;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLTimeWeatherView extends FrameLayout {

    private TextView timeWeatherTitleTextView;
    private TextView timeWeatherHumidityTextView;
    private TextView timeWeatherTemperatureTextView;
    private ImageView timeWeatherPictoImageView;
    private FLForecast forecast;
    private FLMainActivity activity;
    private String title;


    /**
     * This constructor leaves title and forecast null, so reloadData would throw on a view built
     * this way.
     */
    public FLTimeWeatherView(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        this.activity = (FLMainActivity) activity;
        construct();
    }

    public FLTimeWeatherView(Context activity, String title, FLForecast forecast) {
        super(activity);
        this.activity = (FLMainActivity) activity;
        this.forecast = forecast;
        this.title = title;
        construct();
        reloadData();
    }

    private void construct(){
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_time_weather, this, true);

        timeWeatherTitleTextView = (TextView) findViewById(R.id.timeWeatherTitleTextView);
        timeWeatherHumidityTextView = (TextView) findViewById(R.id.timeWeatherHumidityTextView);
        timeWeatherTemperatureTextView = (TextView) findViewById(R.id.timeWeatherTemperatureTextView);

        timeWeatherPictoImageView = (ImageView) findViewById(R.id.timeWeatherPictoImageView);
    }

    public void reloadData(){
        // Only the first letter is capitalized, so "MONDAY" becomes "Monday". An empty title makes
        // substring throw.
        timeWeatherTitleTextView.setText(title.substring(0,1).toUpperCase() + title.substring(1).toLowerCase());
        // Humidity is written only when it is positive and the forecast allows it; otherwise the
        // text view keeps its earlier or layout text.
        if (forecast.getHumidity() > 0 && forecast.isShowHumidity())
            timeWeatherHumidityTextView.setText(String.valueOf(forecast.getHumidity()));
        // The forecast image name, without its .png suffix, is looked up as a drawable: "x.png"
        // looks up "x".
        timeWeatherPictoImageView.setBackgroundResource(FLUtils.getDrawableResourceByName(activity, forecast.getImage().replace(".png", "")));
        // A degree sign is appended, so 21 shows as "21°".
        timeWeatherTemperatureTextView.setText(String.valueOf(forecast.getTemperature()) + "°");
    }
}
