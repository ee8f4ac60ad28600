/*
 * Draws a day bar from the weather's sunrise and sunset times. Each of those times, plus the
 * current clock and "24h00", is normalized to "HHhmm", parsed into milliseconds since midnight,
 * and turned into a fraction of the day. Those fractions size the bar's two segments and place the
 * hour marker, the sunrise and sunset labels and their icons through their layout margins. The
 * weather and the column mode must be set before construct and reloadDatas run, which the
 * three-argument constructor does; the attribute constructor only inflates the layout and leaves
 * the bar unsized.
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLMeteoThirdView extends RelativeLayout {

    /*********************************** PROPERTIES ***********************************/

    private FLMainActivity activity;

    /**
     * Source of the sunrise and sunset strings; while it is null, reloadDatas changes nothing.
     */
    private FLWeather weather;

    private View meteoThirdFirstPartView;
    private View meteoThirdSecondPartView;
    private TextView meteoThirdSunupTextView;
    private TextView meteoThirdSundownTextView;
    private ImageView meteoThirdHourPoint;
    private ImageView meteoThirdUpImageView;
    private ImageView meteoThirdDownImageView;

    /**
     * When true, the bar is laid out in a fixed 320dp width instead of the full screen width.
     */
    private boolean twoColumns = false;

    /*********************************** INIT ***********************************/

    public FLMeteoThirdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an FLMainActivity, since the view reads its display metrics; any
        // other context fails this cast.
        activity = (FLMainActivity)context;

        construct();
    }

    public FLMeteoThirdView(Context context, FLWeather weather, boolean twoColumns) {
        super(context);
        activity = (FLMainActivity)context;

        this.weather = weather;
        this.twoColumns = twoColumns;

        construct();
        reloadDatas();
    }

    private void construct() {
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself (attach true), so the findViewById calls below find the
        // children directly.
        mInflater.inflate(R.layout.view_meteo_third, this, true);

        meteoThirdFirstPartView = findViewById(R.id.meteoThirdFirstPartView);
        meteoThirdSecondPartView = findViewById(R.id.meteoThirdSecondPartView);
        meteoThirdSunupTextView = (TextView)findViewById(R.id.meteoThirdSunupTextView);
        meteoThirdSundownTextView = (TextView)findViewById(R.id.meteoThirdSundownTextView);
        meteoThirdHourPoint = (ImageView)findViewById(R.id.meteoThirdHourPoint);
        meteoThirdUpImageView = (ImageView)findViewById(R.id.meteoThirdUpImageView);
        meteoThirdDownImageView = (ImageView)findViewById(R.id.meteoThirdDownImageView);
    }

    private void reloadDatas() {
        if (weather != null) {
            // The pattern reads and writes times such as "14h05", with a literal h between hours
            // and minutes; the same formatter both formats the current time and parses all four
            // strings.
            SimpleDateFormat dateFormatter = new SimpleDateFormat("HH'h'mm");

            // SimpleDateFormat is lenient by default, so "24h00" parses to 24 hours past midnight,
            // 86,400,000 ms, the divisor for every fraction below.
            String dayFormatted = getDateFormatted("24h00");
            String sunupFormatted = getDateFormatted(weather.getSunup());
            String sundownFormatted = getDateFormatted(weather.getSundown());
            String currentFormatted = getDateFormatted(dateFormatter.format(new Date()));
            // The current time is formatted in the device's zone; all four are parsed in UTC, so
            // each date's millis are the time since midnight whatever the zone.
            dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));

            // A sunrise or sunset string that getDateFormatted rejects leaves the whole view as
            // inflated.
            if (sunupFormatted != null) {
                if (sundownFormatted != null) {
                    Date dayDate = null;
                    Date sunupDate = null;
                    Date sundownDate = null;
                    Date currentDate = null;

                    try {
                        // Parse failures are swallowed and leave the date null; the sunup and
                        // sundown checks below then skip the layout.
                        dayDate = dateFormatter.parse(dayFormatted);
                    }
                    catch(Exception e) {

                    }

                    try {
                        sunupDate = dateFormatter.parse(sunupFormatted);
                    }
                    catch(Exception e) {

                    }

                    try {
                        sundownDate = dateFormatter.parse(sundownFormatted);
                    }
                    catch(Exception e) {

                    }

                    try {
                        currentDate = dateFormatter.parse(currentFormatted);
                    }
                    catch(Exception e) {

                    }

                    if (sundownDate != null) {
                        if (sunupDate != null) {

                            long timestampDay = dayDate.getTime();
                            long timestampUp = sunupDate.getTime();
                            long timestampDown = sundownDate.getTime();
                            long timestampCurrent = currentDate.getTime();

                            // Position of each time as a fraction of the whole day
                            float percentUp = timestampUp / (float) timestampDay;
                            float percentDown = timestampDown / (float) timestampDay;
                            float percentCurrent = timestampCurrent / (float) timestampDay;

                            int availableWidth = 0;

                            // Two-column mode uses a fixed width, so the bar does not depend on
                            // the screen width there.
                            if (twoColumns) {
                                availableWidth = FLUtils.getValueInDP(activity, 320);
                            }
                            else {
                                availableWidth = activity.getMetrics().widthPixels;
                            }

                            // The bar width excludes fixed side insets of 24dp on the left and
                            // 26dp on the right, so the fractions map onto the drawn bar only.
                            int marginLeft = FLUtils.getValueInDP(activity, 4) + FLUtils.getValueInDP(activity, 20);
                            int marginRight = FLUtils.getValueInDP(activity, 6) + FLUtils.getValueInDP(activity, 20);

                            int widthBar = availableWidth - marginLeft - marginRight;

                            // Example: with widthBar 300 px, sunrise 07h30 gives 27,000,000 /
                            // 86,400,000 = 0.3125, so widthUp is 93; sunset 19h45 gives about
                            // 0.8229, or 246 px, so widthDown is 246 - 93 = 153, the segment
                            // between sunrise and sunset.
                            final int widthUp = (int)(widthBar * percentUp);
                            final int widthDown = (int)(widthBar * percentDown) - widthUp;
                            // At noon the fraction is 0.5, so the marker sits at half the bar and
                            // is then shifted 6dp to the left.
                            int leftCurrent = (int)(widthBar * percentCurrent) - FLUtils.getValueInDP(activity, 6);

                            ((RelativeLayout.LayoutParams)meteoThirdHourPoint.getLayoutParams()).leftMargin = leftCurrent;
                            meteoThirdHourPoint.requestLayout();

                            ((LinearLayout.LayoutParams)meteoThirdFirstPartView.getLayoutParams()).width = widthUp;
                            ((LinearLayout.LayoutParams)meteoThirdSecondPartView.getLayoutParams()).width = widthDown;
                            meteoThirdFirstPartView.requestLayout();
                            meteoThirdSecondPartView.requestLayout();

                            // The labels show the raw strings from the weather, not the padded
                            // forms used for parsing.
                            meteoThirdSunupTextView.setText(weather.getSunup());
                            meteoThirdSundownTextView.setText(weather.getSundown());

                            ((RelativeLayout.LayoutParams)meteoThirdSunupTextView.getLayoutParams()).leftMargin = widthUp - FLUtils.getValueInDP(activity, 30);
                            ((RelativeLayout.LayoutParams)meteoThirdSundownTextView.getLayoutParams()).leftMargin = widthUp + widthDown - FLUtils.getValueInDP(activity, 30);

                            ((RelativeLayout.LayoutParams)meteoThirdUpImageView.getLayoutParams()).leftMargin = widthUp - FLUtils.getValueInDP(activity, 33);
                            ((RelativeLayout.LayoutParams)meteoThirdDownImageView.getLayoutParams()).leftMargin = widthUp + widthDown - FLUtils.getValueInDP(activity, 33);

                            meteoThirdUpImageView.requestLayout();
                            meteoThirdDownImageView.requestLayout();
                        }
                    }
                }
            }
        }
    }

    // Pads a one-digit hour ("7h30" -> "07h30"); returns null if not in "HHhmm" form
    private String getDateFormatted(String date) {
        // An hour that already has two digits, such as "19h45", is returned unchanged.
        String finalDate = date;

        String hour;

        // split drops trailing empty strings, so "12h" yields one part and the method returns
        // null, and "1h2h3" yields three parts, also null; "24h00" splits into "24" and "00" and
        // passes unchanged.
        String[] dateArray = date.split("h");
        if (dateArray != null) {
            if (dateArray.length == 2) {
                hour = dateArray[0];
                if (hour.length() == 1) {
                    hour = "0" + hour;
                    finalDate = hour + "h" + dateArray[1];
                }
            }
            else {
                finalDate = null;
            }
        }
        else {
            finalDate = null;
        }

        return finalDate;
    }
}
