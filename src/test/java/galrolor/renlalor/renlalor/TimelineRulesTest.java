/*
 * Robolectric tests that pin down the rules behind the launch and timeline jobs: the store-version
 * update check, the sun bar widths, the "time ago" labels, which saved widgets a category query
 * returns, and when a launch asks for a rating. Tests share state with the rest of the suite (the
 * data file, default shared preferences, the installed versionName, the JVM default time zone), so
 * the data file and time zone are restored in finally blocks. The helpers widget and found build
 * widget JSON and flatten query results into one comparable string.
 */
package galrolor.renlalor.renlalor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.sqlite.FLWidgetDAO;
import galrolor.renlalor.renlalor.utils.FLCheckVersion;
import galrolor.renlalor.renlalor.utils.FLDateUtils;
import galrolor.renlalor.renlalor.views.FLMeteoThirdView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the launch and timeline jobs rest on.
 */
public class TimelineRulesTest extends FLTestCase {

    /**
     * Each case is {store version, installed version, listener expected}. "1.10.0" beating "1.9.0"
     * requires numeric part-by-part comparison, and "1.0" against "1.0.0" requires a missing part
     * to count as equal.
     */
    @Test
    public void updateOnlyWhenTheStoreVersionIsNewerPartByPart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String[][] cases = {
                {"1.0.0", "1.0.0", "no"}, {"1.0.0", "1.0.1", "no"}, {"1.0", "1.0.0", "no"}, {"1.9.0", "2.0.0", "no"},
                {"1.0.0", "0.9.9", "yes"}, {"1.10.0", "1.9.0", "yes"}, {"1.0.1", "1.0.0", "yes"}, {"1.0.1", "1.0", "yes"}, {"1.1", "1", "yes"}};
        // The file is rewritten on every case, so its original content is kept here and written
        // back at the end.
        String saved = server().toString(2);
        // A one-thread executor replaces AsyncTask's, so finished background work can be counted.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        ShadowPausedAsyncTask.overrideExecutor(executor);
        try {
            for (String[] c : cases) {
                JSONObject data = server();
                // The store version is looked up under the app's package name in the "store"
                // object.
                data.getJSONObject("store").put(app.getPackageName(), c[0]);
                Files.write(TimelineJobsTest.dataFile().toPath(), data.toString(2).getBytes("UTF-8"));
                shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = c[1];
                final List<String> told = new ArrayList<String>();
                FLCheckVersion check = new FLCheckVersion();
                check.setOnCheckVersionListener(task -> told.add("yes"));
                // The count is taken before the check starts; runUntil then waits for this check's
                // background task, and idling the main looper delivers the result AsyncTask posts
                // back.
                long done = executor.getCompletedTaskCount();
                check.checkVersion(app);
                runUntil(() -> executor.getCompletedTaskCount() > done);
                shadowOf(Looper.getMainLooper()).idle();
                // Arrays.toString(c) names the failing case in the message.
                assertEquals(Arrays.toString(c), c[2].equals("yes") ? Arrays.asList("yes") : Arrays.asList(), told);
            }
        } finally {
            // Written back even when an assertion fails.
            Files.write(TimelineJobsTest.dataFile().toPath(), saved.getBytes("UTF-8"));
        }
    }

    /** Rule: the sun bar puts sunrise and sunset at their share of the day in the device's time zone. */
    @Test
    public void sunBarAtTheShareOfTheDayInAnyTimeZone() {
        launch();
        FLWeather weather = new FLWeather();
        weather.setSunup("06h00");
        weather.setSundown("18h00");
        TimeZone zone = TimeZone.getDefault();
        // A non-UTC zone makes the widths depend on reading the times as local clock times; the
        // default zone is JVM-wide and is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Paris"));
        try {
            FLMeteoThirdView bar = new FLMeteoThirdView(activity, weather, false);
            // Midnight to sunrise is a quarter of the day, sunrise to sunset half of it.
            int night = bar.findViewById(R.id.meteoThirdFirstPartView).getLayoutParams().width;
            int day = bar.findViewById(R.id.meteoThirdSecondPartView).getLayoutParams().width;
            // Night is 6/24 and day 12/24 of the bar, so day is twice night; the 2-pixel tolerance
            // absorbs rounding.
            assertTrue(night + " " + day, night > 0 && Math.abs(2 * night - day) <= 2);
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void timeAgoInSecondsMinutesHoursThenDayAndMonth() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        // A date one minute in the future still reads as "just now".
        assertEquals("À l'instant", FLDateUtils.getTimeAgoString(app, new Date(now + 60000)));
        assertEquals("30 sec", FLDateUtils.getTimeAgoString(app, new Date(now - 30000)));
        // 90 s gives "1 min", so minutes are truncated, not rounded; likewise 3599 s gives "59
        // min" and 86399 s "23 h".
        assertEquals("1 min", FLDateUtils.getTimeAgoString(app, new Date(now - 90000)));
        assertEquals("59 min", FLDateUtils.getTimeAgoString(app, new Date(now - 3599000)));
        assertEquals("2 h", FLDateUtils.getTimeAgoString(app, new Date(now - 7200000)));
        assertEquals("23 h", FLDateUtils.getTimeAgoString(app, new Date(now - 86399000)));
        // Anything older than a day is shown as day and French month name.
        assertEquals("5 mars", FLDateUtils.getTimeAgoString(app, new SimpleDateFormat("yyyy-MM-dd", Locale.FRANCE).parse("2020-03-05")));
    }

    @Test
    public void widgetsOfTheCategoryForTodayAndNowAfterTheOffsetInPositionOrder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // DAY_OF_WEEK runs Sunday 1 to Saturday 7; (today + 5) % 7 maps Monday 2 to 0 and Sunday 1
        // to 6.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        // Monday is 0 for the widgets.
        int day = (today + 5) % 7;
        boolean late = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= 1;
        // Either window excludes the current hour: at 00:xx it is 23:00–23:30, otherwise
        // 00:00–00:30.
        String[] ended = late ? new String[]{"00:00", "00:30"} : new String[]{"23:00", "23:30"};
        // As the activity opens the store.
        galrolor.renlalor.renlalor.utils.FLUtils.initConstant(app);
        galrolor.renlalor.renlalor.sqlite.QueriesLibrary.open(app);
        JSONArray widgets = new JSONArray()
                .put(widget(9, 2, 9, "00:00", "23:59", -1))         // sponsored 3, position 9
                .put(widget(1, -1, 3, "00:00", "23:59", day))        // weather, every category, today
                .put(widget(3, 2, 1, "00:00", "23:59", -1))          // top 3, position 1
                .put(widget(5, -2, 6, "00:00", "23:59", -1))         // source, every category and favourites
                .put(widget(6, 3, 4, "00:00", "23:59", -1))          // another category
                .put(widget(7, 2, 5, "00:00", "23:59", (day + 1) % 7)) // another day
                .put(widget(8, 2, 7, ended[0], ended[1], -1))        // hours over
                .put(widget(10, 2, 8, "24:00", "24:00", -1));       // hours to come
        // The widgets saved here are what the four queries below read.
        FLWidgetDAO.saveWidgets(app, widgets);
        // Category 2 with no offset takes category 2, -1 and -2 widgets for today and the current
        // hour; reported positions are one less than the saved ones (1 becomes 0, 9 becomes 8).
        assertEquals("FLWidgetTypeTop3 0, FLWidgetTypeWeather 2, FLWidgetTypeSource 5, FLWidgetTypeSponsorisePriorite3 8", found(app, 2, -1));
        // An offset of 2 keeps only positions above 2.
        assertEquals("FLWidgetTypeSource 5, FLWidgetTypeSponsorisePriorite3 8", found(app, 2, 2));
        // Category 0 matches the -2 widget but not the -1 one.
        assertEquals("FLWidgetTypeSource 5", found(app, 0, -1));
        // Category 3 picks up its own widget (type 6) alongside the -1 and -2 ones.
        assertEquals("FLWidgetTypeWeather 2, FLWidgetTypeLigatus1 3, FLWidgetTypeSource 5", found(app, 3, -1));
    }

    @Test
    public void launchCounterAsksForARatingEveryTwentiethLaunchUntilToldNotTo() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean("tutoriel", true).commit();
        // With the installed version set low, the update dialog is the one expected whenever no
        // rating is asked.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9.0";
        // {count before the launch, note_ok, count after, last dialog shown}: a rating launch skips the update check.
        Object[][] cases = {{0, false, 1, "update"}, {19, false, 20, "update"}, {20, false, 21, "rating"}, {60, false, 61, "rating"}, {40, true, 41, "update"}};
        for (Object[] c : cases) {
            // Clearing shown dialogs makes getLatestAlertDialog refer to this launch only.
            ShadowAlertDialog.reset();
            prefs.edit().putInt("launch_count", (Integer) c[0]).putBoolean("note_ok", (Boolean) c[1]).commit();
            launch();
            long end = System.currentTimeMillis() + 1500;
            // Waits 1.5 s of wall time so the launch jobs can show their dialog.
            runUntil(() -> System.currentTimeMillis() > end);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(Arrays.toString(c), c[2], prefs.getInt("launch_count", 0));
            assertEquals(Arrays.toString(c), app.getString(c[3].equals("rating") ? R.string.note_message : R.string.mise_a_jour_title),
                    shadowOf(dialog).getTitle().toString().replace(" " + app.getString(R.string.app_name), ""));
            // Tearing the activity down lets the next case launch afresh with its own counter.
            controller.pause().stop().destroy();
        }
    }

    /**
     * Widget JSON with the keys saveWidgets is given; a day of -1 applies to every day.
     */
    static JSONObject widget(int type, int category, int position, String start, String end, int day) throws Exception {
        return new JSONObject().put("type", type).put("category", category).put("position", position).put("start", start).put("end", end).put("day", day);
    }

    /**
     * Returns "type position" pairs joined by ", " in query order, or an empty string when nothing
     * matches.
     */
    static String found(Application app, int category, int offset) {
        List<String> found = new ArrayList<String>();
        for (FLWidget widget : FLWidgetDAO.widgetsForCategory(app, category, offset)) {
            found.add(widget.getType() + " " + widget.getPosition());
        }
        return String.join(", ", found);
    }
}
