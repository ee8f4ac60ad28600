/*
 * Drives the whole app under Robolectric against a stub server whose content lives in data.json,
 * going through launch, the timeline, its categories, paging, widgets, favourites and launch-time
 * dialogs. Each test starts the launcher activity, waits for the timeline's load task to finish,
 * then works the UI through the helpers at the end and checks adapter items, view texts and what
 * the server file holds. A test that needs other server data calls changeServer before launch, and
 * one that needs no network calls offline. The field restore and the static network carry what
 * @After needs to put the server file and the network back.
 */
package galrolor.renlalor.renlalor;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.fragments.FLWebviewFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.sqlite.FLWeatherDAO;
import galrolor.renlalor.renlalor.utils.FLDateUtils;
import galrolor.renlalor.renlalor.views.FLBrowserView;
import galrolor.renlalor.renlalor.views.FLMapView;
import galrolor.renlalor.renlalor.views.FLMeteoFifthView;
import galrolor.renlalor.renlalor.views.FLMeteoFirstView;
import galrolor.renlalor.renlalor.views.FLMeteoFourthView;
import galrolor.renlalor.renlalor.views.FLMeteoSecondView;
import galrolor.renlalor.renlalor.views.FLMeteoVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 7 of the plan (launch and timeline), each run from the launcher.
 */
public class TimelineJobsTest extends FLTestCase {

    /** What data.json held before a test changed it. */
    private String restore;

    /**
     * Every AsyncTask body is handed to the thread pool only after 50 ms of real time. Because
     * runUntil sleeps 10 ms between looper idles, the main looper keeps getting turns while tasks
     * that keep restarting themselves wait.
     */
    @Before
    public void pacedTasks() {
        // SystemClock.sleep does not wait here: the weather's 2.5 s auto-scroll task would follow
        // itself without pause and hold the main looper. Each task waits a little real time first.
        ShadowPausedAsyncTask.overrideExecutor(command -> AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The pause happens on a pool thread, not the caller's, so tasks started together
            // still run side by side once it ends.
            command.run();
        }));
    }

    /**
     * This runs after every test, failed ones too. It gives the network back first, then rewrites
     * data.json from the text changeServer saved, so the next test sees the server's first
     * content.
     */
    @After
    public void online() throws Exception {
        offline(false);
        // restore is still null when the test never called changeServer, and then there is nothing
        // to write back.
        if (restore != null) {
            Files.write(dataFile().toPath(), restore.getBytes("UTF-8"));
        }
    }

    /**
     * The tutorial shows only on the first launch. The second launch in the same test reuses the
     * default shared preferences and must go straight to the timeline.
     */
    @Test
    public void firstLaunchShowsTutorialThenTimelineAndNextLaunchNoTutorial() {
        launch();
        loaded();
        assertTrue(texts(list()).contains("Le tramway prolongé jusqu'au nouveau quartier"));
        View tuto = activity.findViewById(R.id.mainViewPagerParent);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.mainViewPager);
        LinearLayout dots = (LinearLayout) activity.findViewById(R.id.mainViewPagerPageControl);
        assertEquals(View.VISIBLE, tuto.getVisibility());
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        // Pages 0 to 2 each light only their own dot, and the pager takes a touch there, so it can
        // still be swiped.
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 4; i++) {
                assertEquals(i == page ? R.drawable.page_control_on : R.drawable.page_control_off,
                        shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
            }
            assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        }
        // On the last page the dots are hidden and the pager refuses a touch, so the user can only
        // leave through one of the page's three links.
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dots.getVisibility());
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        List<String> page4 = texts(pager);
        assertTrue(page4.toString(), page4.containsAll(Arrays.asList("Inscription gratuite", "J'ai déjà un compte", "Ignorer")));
        // visible() returns the first visible view with that id, so the click reaches the link the
        // user can actually see on page 4.
        visible(pager, R.id.tutorielIgnoreTextView).performClick();
        runUntil(() -> tuto.getVisibility() == View.GONE);

        // Destroying the activity and launching again plays the part of a second start of the app.
        controller.pause().stop().destroy();
        launch();
        loaded();
        assertEquals(View.GONE, activity.findViewById(R.id.mainViewPagerParent).getVisibility());
        assertTrue(texts(list()).contains("Le tramway prolongé jusqu'au nouveau quartier"));
    }

    @Test
    public void syncStoresAndShowsNewsThenOfflineShowsStoredPage() throws Exception {
        launch();
        loaded();
        // The first sync stores all three categories of the stub server, and the first category
        // has six articles.
        assertEquals(3, FLArticleDAO.categories(activity).size());
        ArrayList<FLNews> stored = FLArticleDAO.newsWithIdCategory(activity, -1, 1, null, 20, 0);
        assertEquals(6, stored.size());
        View row = row(news(102));
        // A row shows editor, time-ago text, category and title, in that order. The time-ago text
        // is worked out from the stored date through the same utility the app uses, so the check
        // holds at any run time.
        assertEquals(Arrays.asList("Le Courrier du Nord", ago(stored, 102), "Fête de la musique", "Fête de la musique : le programme dans les quartiers"), texts(row));
        runUntil(() -> ((ImageView) row.findViewById(R.id.newsEditorImageView)).getDrawable() instanceof BitmapDrawable);
        assertTrue(texts(row(news(103))).contains(ago(stored, 103)));
        FLNews old = stored.get(stored.size() - 1);
        // The last stored news, 106, is the oldest. Its row shows a French day-and-month date,
        // such as "3 juin", instead of a time-ago text.
        assertEquals(106, old.getIdNews());
        assertTrue(texts(row(news(106))).contains(new SimpleDateFormat("d MMMM", Locale.FRANCE).format(old.getDate())));

        controller.pause().stop().destroy();
        // Cut before the next launch, so that launch can only show what the first one stored.
        offline(true);
        launch();
        loaded();
        // All six stored rows come back offline, and the connection message stays hidden because
        // there is content to show.
        assertEquals(6, newsRows());
        assertTrue(texts(row(news(104))).contains("Le conseil municipal vote le budget"));
        TextView connexion = (TextView) activity.findViewById(R.id.timelineConnexionTextView);
        assertEquals(View.GONE, connexion.getVisibility());
        // A category with nothing stored asks to check the connection.
        touch(activity.findViewById(R.id.categoriesTouchView), 300, 50);
        loaded();
        assertEquals(0, newsRows());
        assertEquals(View.VISIBLE, connexion.getVisibility());
        assertEquals(activity.getString(R.string.verifier_connexion), connexion.getText().toString());
    }

    @Test
    public void categoriesBarTapAndSwipeSelectCategoryAndReloadIt() {
        launch();
        loaded();
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.categoriesBarContentLayout);
        View touch = activity.findViewById(R.id.categoriesTouchView);
        TextView sports = (TextView) bar.getChildAt(1);
        assertEquals("Sports", sports.getText().toString());
        // The middle of the Sports label in the touch view's coordinates: its left edge, minus how
        // far the bar is scrolled, plus half its width. Touching from x to the same x is a tap.
        int x = sports.getLeft() - activity.findViewById(R.id.categoriesBarScrollView).getScrollX() + sports.getWidth() / 2;
        touch(touch, x, x);
        loaded();
        assertSelected(bar, 1, 201);
        // A swipe from right to left moves one category forward to index 2, whose first news is
        // 302. The swipe back from 50 to 300 returns to index 1.
        touch(touch, 300, 50);
        loaded();
        assertSelected(bar, 2, 302);
        touch(touch, 50, 300);
        loaded();
        assertSelected(bar, 1, 201);
    }

    @Test
    public void pullToRefreshReloadsAndOfflineAlerts() throws Exception {
        launch();
        loaded();
        // Article 901 is dated 0 seconds ago in category 1, so after the refresh it is the seventh
        // row.
        changeServer(data -> data.getJSONArray("articles").put(article(901, "Dernière minute : la gare rouvre", 1, 0)));
        pullToRefresh();
        loaded();
        assertEquals(7, newsRows());
        assertTrue(texts(row(news(901))).contains("Dernière minute : la gare rouvre"));

        offline(true);
        // An offline refresh only shows the alert. The seven rows already loaded stay in the list.
        pullToRefresh();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.verifier_connexion_internet), shadowOf(alert).getMessage().toString());
        assertEquals(7, newsRows());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesWithoutRepeatOrGap() throws Exception {
        changeServer(data -> {
            // 1040, an older front-page article, comes first in the category, where the app sorts it too.
            for (int i = 1; i <= 45; i++) {
                // The date -20000 - i*60 makes each brief one minute older than the one before, so
                // 1001 is the newest and 1045 the oldest. Together with the category's six stub
                // articles this gives 51 news.
                data.getJSONArray("articles").put(article(1000 + i, "Brève sportive " + i, 2, -20000 - i * 60).put("a_la_une", i == 40));
            }
            // A widget of the second page, at row 30 of the list.
            data.getJSONArray("widgets").put(new JSONObject().put("type", 5).put("category", 2).put("position", 30)
                    .put("start", "00:00").put("end", "23:59").put("day", -1));
        });
        launch();
        loaded();
        touch(activity.findViewById(R.id.categoriesTouchView), 300, 50);
        loaded();
        // The first load of a category brings 20 news.
        assertEquals(20, newsRows());
        // Offline, the end of the list loads nothing and asks no more, and the articles still open.
        offline(true);
        endOfList();
        assertEquals(0, getNewsWhileResting());
        assertEquals(20, newsRows());
        // The footer holds the paging spinner. Once an offline load has failed it is hidden and no
        // new request follows.
        assertEquals(View.GONE, ((View) get(timeline(), "footerView")).getVisibility());
        int position = news(1003);
        list().performItemClick(row(position), position, position);
        // Tapping a row pushes an article fragment over the timeline, making two entries in the
        // history. Back pops it.
        runUntil(() -> activity.historyFragment.size() == 2);
        assertTrue(activity.historyFragment.get(1) instanceof FLArticleFragment);
        activity.onBackPressed();
        runUntil(() -> activity.historyFragment.size() == 1);
        // Back online, a pull to refresh pages again.
        offline(false);
        pullToRefresh();
        loaded();
        List<Integer> expected = newsIds();
        // 51 news need three pages (20 + 20 + 11). The loop asks for at most four ends of list and
        // stops as soon as all 51 are there.
        for (int i = 0; i < 4 && newsRows() < 51; i++) {
            endOfList();
        }
        List<Integer> ids = newsIds();
        assertEquals(51, ids.size());
        // A set of the same size as the list proves that no id was loaded twice.
        assertEquals(51, new HashSet<Integer>(ids).size());
        // At the end of the category the spinner is gone and nothing more is asked.
        assertEquals(0, getNewsWhileResting());
        assertEquals(View.GONE, ((View) get(timeline(), "footerView")).getVisibility());
        // The source widget declared at position 30 lands at adapter index 29, between the news of
        // the second page.
        assertEquals(FLWidget.FLWidgetType.FLWidgetTypeSource, ((FLWidget) items().get(29)).getType());
        // Paging only appends: the first 20 ids are the ones the refresh loaded.
        assertEquals(expected, ids.subList(0, 20));
        assertEquals(Arrays.asList(201, 1040), expected.subList(0, 2));
    }

    @Test
    public void widgetsShowAtTheirPositionsAndOpenTheirContent() throws Exception {
        String pkg = app().getPackageName();
        // The clips outlast the test: at each end of a looping clip the shadow player schedules its
        // next end twice, so a short clip would flood the main looper.
        for (String clip : new String[]{"sunny", "cloudy", "rain", "tstorms", "snow", "night", "nt_cloudy", "partlysunny"}) {
            // MediaInfo takes a duration and a preparation delay. Integer.MAX_VALUE ms as duration
            // means no clip ends during the test, and 0 lets it get ready at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), Uri.parse("android.resource://" + pkg + "/" + app().getResources().getIdentifier(clip, "raw", pkg))),
                    new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE, 0));
        }
        launch();
        loaded();
        // describe() writes N plus the id for a news item and W plus the type for a widget. Here
        // the first category has widgets placed between its news.
        assertEquals("N101 WFLWidgetTypeTop3 N102 WFLWidgetTypeWeather N103 WFLWidgetTypeTrafic N104 WFLWidgetTypeSponsorisePriorite1 N105 N106 ", describe());
        ViewGroup popups = (ViewGroup) activity.findViewById(R.id.mainPopupLayout);

        // Top 3: its three titles; a tap marks the article read and opens it in a popup.
        ViewGroup top3 = (ViewGroup) row(1).findViewById(R.id.widgetTop3ContentLayout);
        assertEquals(Arrays.asList("1", "Le tramway prolongé jusqu'au nouveau quartier", "2", "Le club local s'impose en fin de match", "3", "Fête de la musique : trois scènes en centre-ville"), texts(top3));
        // Child 2 of the top 3 layout opens article 201, "Le club local…". Its read is recorded
        // first, before the popup opens.
        top3.getChildAt(2).performClick();
        assertTrue(FLArticleDAO.readings(activity).startsWith("201,"));
        runUntil(() -> popups.getVisibility() == View.VISIBLE && texts(popups).contains("Le club local s'impose en fin de match"));

        // Weather: its clip plays, its pager moves by itself through the four pages until the user pages it.
        FLMeteoVideoView meteo = (FLMeteoVideoView) row(3).findViewById(R.id.widgetMeteoView);
        // The video view's player is a private field, read by reflection to check what it was
        // given to play.
        MediaPlayer player = (MediaPlayer) get(meteo.findViewById(R.id.meteoTextureVideo), "mediaPlayer");
        String animation = FLWeatherDAO.weather(activity).getAnimation();
        assertEquals(DataSource.toDataSource(activity, Uri.parse("android.resource://" + pkg + "/" + activity.getResources().getIdentifier(animation, "raw", pkg))),
                shadowOf(player).getDataSource());
        runUntil(player::isPlaying);
        ViewPager meteoPager = (ViewPager) meteo.findViewById(R.id.meteoViewPager);
        LinearLayout meteoDots = (LinearLayout) meteo.findViewById(R.id.meteoViewPagerPageControl);
        // The pager moves by itself, so waiting until position 2 shows that the automatic
        // scrolling runs.
        runUntil(() -> meteoPager.getCurrentItem() >= 2);
        // Going one page further by hand is a user interaction. The lit dot is position modulo 4
        // because the four pages repeat along the pager.
        int user = meteoPager.getCurrentItem() + 1;
        meteoPager.setCurrentItem(user);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(meteo.isInteractionUser());
        assertEquals(R.drawable.page_control_on, shadowOf(meteoDots.getChildAt(user % 4).getBackground()).getCreatedFromResId());
        Class[] pages = {FLMeteoFirstView.class, FLMeteoFourthView.class,
                FLMeteoSecondView.class, FLMeteoFifthView.class};
        for (int i = 0; i < 4; i++) {
            // Positions 8 to 11 hold the four page types in this order. page() moves the pager to
            // each position and picks the view bound there.
            assertTrue(pages[i].isInstance(page(meteoPager, 8 + i)));
        }
        // The days strip of the last page is back at its start when the pager comes back to it.
        HorizontalScrollView days = (HorizontalScrollView) page(meteoPager, 11).findViewById(R.id.meteoFifthScrollView);
        days.scrollTo(30, 0);
        assertTrue(days.getScrollX() > 0);
        // Moving away to 12 and back to 11 without animation has the pager show page 11 again, and
        // the strip must be scrolled back to 0.
        meteoPager.setCurrentItem(12, false);
        meteoPager.setCurrentItem(11, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, days.getScrollX());

        // Traffic: the map popup with its title; without location it opens again once closed.
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        // Location is refused for the map popup. The loop opens it twice, closing it in between
        // with its close button and waiting until no popup is left.
        shadowOf(app()).denyPermissions(location);
        for (int open = 0; open < 2; open++) {
            if (open > 0) {
                popups.getChildAt(popups.getChildCount() - 1).findViewById(R.id.navCloseButton).performClick();
                runUntil(() -> popups.getChildCount() == 0);
            }
            row(5).findViewById(R.id.widgetTrafficClickableView).performClick();
            runUntil(() -> popups.getChildAt(popups.getChildCount() - 1) instanceof FLMapView);
            assertTrue(texts(popups.getChildAt(popups.getChildCount() - 1)).contains(activity.getString(R.string.traffic_temps_reel)));
        }
        // Given back so the later steps run with location.
        shadowOf(app()).grantPermissions(location);

        // Sponsored: its title and picture; a tap opens its link in the in-app browser.
        View sponsored = row(7);
        assertEquals("Le marché de Noël ouvre ses portes", ((TextView) sponsored.findViewById(R.id.sponsoriseTitleTextView)).getText().toString());
        runUntil(() -> ((ImageView) row(7).findViewById(R.id.sponsoriseImageView)).getDrawable() instanceof BitmapDrawable);
        row(7).findViewById(R.id.sponsoriseResizableLayout).performClick();
        runUntil(() -> popups.getChildAt(popups.getChildCount() - 1) instanceof FLBrowserView);
        assertEquals("http://admin.news-provider.example/pages/partenaire.html",
                shadowOf((WebView) popups.getChildAt(popups.getChildCount() - 1).findViewById(R.id.browserWebView)).getLastLoadedUrl());

        // Sports: the Ligatus web widget, then the source widget that opens the contact page.
        touch(activity.findViewById(R.id.categoriesTouchView), 300, 50);
        loaded();
        assertEquals("N201 WFLWidgetTypeSource N202 WFLWidgetTypeLigatus1 N203 WFLWidgetTypeSponsorisePriorite2 N204 WFLWidgetTypeLigatus2 N205 N206 ", describe());
        // The web widget is loaded from a data string, so the check looks for its div and script
        // in that string.
        String ligatus = shadowOf((WebView) row(3).findViewById(R.id.widgetLigatusWebView)).getLastLoadData().data;
        assertTrue(ligatus, ligatus.contains("<div id=\"lig_mobile_0\">") && ligatus.contains("src=\"http://admin.news-provider.example/pages/ligatus.js\""));
        // Row 1 is the source widget. Clicking it pushes a web view fragment whose URL and post
        // data are checked next.
        list().performItemClick(row(1), 1, 1);
        runUntil(() -> activity.historyFragment.size() == 2);
        FLWebviewFragment contact = (FLWebviewFragment) activity.historyFragment.get(1);
        assertEquals(activity.getString(R.string.k_url_contact), contact.getUrl());
        assertTrue(contact.getPost().contains("&title=Proposition d'une source"));

        // Closed with the map popup open (as a rotation does), then started again: the traffic row
        // is built for the new activity.
        controller.pause().stop().destroy();
        launch();
        loaded();
        // The traffic row of the new timeline must be built with the new activity, not one kept
        // from the destroyed activity.
        assertSame(activity, row(5).getContext());
    }

    @Test
    public void favouritesSwitchTheFeedAndBackAndNeedAnAccount() {
        // An account signed in on this device (as a login leaves it).
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        // With both keys present the app counts as signed in, and the heart button switches the
        // feed to favourites.
        prefs.edit().putString("email", "lecteur@example.com").putString("RenlaLorPassword", "5eb65d433a752f20d1da4eb86c784c8a").commit();
        launch();
        loaded();
        View message = activity.findViewById(R.id.mainMessageView);
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.categoriesBarContentLayout);
        activity.findViewById(R.id.navFavoriteButton).performClick();
        // The message view first shows the name of the feed that was switched to, then hides.
        runUntil(() -> texts(message).contains("Favoris"));
        loaded();
        assertEquals(Arrays.asList("Favoris"), texts(bar));
        List<Integer> ids = new ArrayList<Integer>();
        for (Object item : items()) {
            if (item instanceof FLNews) {
                ids.add(((FLNews) item).getIdNews());
                assertEquals("Le Courrier du Nord", ((FLNews) item).getEditor().getName());
            }
        }
        assertEquals(describe(), 6, ids.size());
        // The favourites mix articles from all three categories, and each has the same editor.
        assertTrue(ids.containsAll(Arrays.asList(101, 102, 104, 203, 206, 304)));
        runUntil(() -> message.getVisibility() == View.GONE);

        activity.findViewById(R.id.navFavoriteButton).performClick();
        runUntil(() -> texts(message).contains("Actualités"));
        loaded();
        assertEquals(Arrays.asList("Actualités", "Sports", "Culture"), texts(bar));
        assertEquals(6, newsRows());
        // Back in the news feed, 101 is again the first row of the first category.
        assertEquals(0, news(101));

        // Without an account (as a logout leaves it) the heart opens the reporter screen.
        prefs.edit().remove("email").remove("RenlaLorPassword").commit();
        activity.findViewById(R.id.navFavoriteButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.historyFragment.get(activity.historyFragment.size() - 1) instanceof FLReporterFragment);
    }

    @Test
    public void ratingEveryTwentiethLaunchUpdateWhenNewerReadingsSentAndQuit() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app());
        prefs.edit().putBoolean("tutoriel", true).commit();
        // Each round starts with a count of 20, which brings up the rating dialog at launch and
        // leaves the count at 21. Item 1 opens the store page, item 2 a chooser wrapping
        // ACTION_SEND, and items 0 and 3 start nothing. Only item 0 sets note_ok.
        for (int choice = 3; choice >= 0; choice--) {
            prefs.edit().putInt("launch_count", 20).commit();
            launch();
            AlertDialog rating = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(rating.isShowing());
            assertEquals("Noter l'application " + activity.getString(R.string.app_name), shadowOf(rating).getTitle().toString());
            assertEquals(4, shadowOf(rating).getItems().length);
            shadowOf(rating).clickOnItem(choice);
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (choice == 1) {
                assertEquals("https://play.google.com/store/apps/details?id=com.renlalor.gaylive", started.getDataString());
            } else if (choice == 2) {
                assertEquals(Intent.ACTION_SEND, ((Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
            } else {
                assertEquals(null, started);
            }
            assertEquals(choice == 0, prefs.getBoolean("note_ok", false));
            assertEquals(21, prefs.getInt("launch_count", 0));
            loaded();
            controller.pause().stop().destroy();
        }

        // The store has 1.0.0: an app still at 0.9.0 is told to update.
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9.0";
        launch();
        runUntil(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().equals(activity.getString(R.string.mise_a_jour_title)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.renlalor.gaylive", shadowOf(activity).getNextStartedActivity().getDataString());
        loaded();

        // A reading goes to the server when the activity is destroyed, and is marked sent.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        int position = news(103);
        list().performItemClick(row(position), position, position);
        // Opening a news item puts its id first in the stored readings, followed by a comma.
        assertEquals("103,", FLArticleDAO.readings(activity).substring(0, 4));
        activity.onBackPressed();
        controller.pause().stop().destroy();
        // The readings go out when the activity is destroyed and are cleared once sent. The last
        // entry in the server's reads then holds the id and the device identifier.
        runUntil(() -> FLArticleDAO.readings(activity).isEmpty());
        JSONArray reads = server().getJSONArray("reads");
        JSONObject read = reads.getJSONObject(reads.length() - 1);
        assertEquals(103, read.getInt("id"));
        assertEquals("a1b2c3d4e5f60718", read.getString("identifier"));

        // Back at the root asks to quit.
        launch();
        loaded();
        // Back with only the timeline in history brings up the quit dialog instead of leaving, and
        // its positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Quitter " + activity.getString(R.string.app_name), shadowOf(quit).getTitle().toString());
        quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    // --- helpers

    /** The time-ago text of the stored news (its rules: TimelineRulesTest). */
    String ago(List<FLNews> stored, int id) {
        // The expected text comes from the stored date of that id, so it matches what the row
        // shows.
        for (FLNews news : stored) {
            if (news.getIdNews() == id) {
                return FLDateUtils.getTimeAgoString(activity, news.getDate());
            }
        }
        // An id not among the stored news fails the test with that id.
        throw new AssertionError(id);
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The weather page shown at the pager position. */
    static View page(ViewPager pager, int position) {
        // Moving without animation and idling lays out the page at that position. The pager can
        // hold several children, so the match is on the private position field of each child's
        // layout params.
        pager.setCurrentItem(position, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if ((Integer) get(child.getLayoutParams(), "position") == position) {
                return ((ViewGroup) child.findViewById(R.id.adapterMeteoLayout)).getChildAt(0);
            }
        }
        throw new AssertionError("no page " + position);
    }

    /** The getnews requests made while the list rests for a second (FLWebservices prints each url). */
    static int getNewsWhileResting() {
        // FLWebservices prints each request to System.out. Output is captured while the looper
        // runs for one second of real time, and is always handed back in the finally block.
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            long end = System.currentTimeMillis() + 1000;
            runUntil(() -> System.currentTimeMillis() > end);
        } finally {
            System.setOut(out);
        }
        // Splitting with limit -1 keeps a trailing empty part, so the part count minus one equals
        // the number of matches. For "a url getNews b url getNews", the parts are "a ", " b " and
        // "", so the result is 2.
        return log.toString().split("url getNews", -1).length - 1;
    }

    /** The pull to refresh gesture's end: the layout calls its listener. */
    void pullToRefresh() {
        ((SwipeRefreshLayout.OnRefreshListener) get(activity.findViewById(R.id.timelineSwipeRefreshLayout), "mListener")).onRefresh();
    }

    /** Scrolls to the end of the list and waits for the load it starts. */
    void endOfList() {
        // Showing the last item scrolls the list to its end, which is what starts the next page
        // load. The wait then lasts until the private loadingToken is false.
        row(items().size() - 1);
        runUntil(() -> !(Boolean) get(timeline(), "loadingToken"));
    }

    /**
     * The selected label is in the app colour and every other label dark gray. Category ids are
     * index + 1, and the category's first news must be the first item.
     */
    void assertSelected(LinearLayout bar, int index, int firstNews) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            assertEquals(activity.getResources().getColor(i == index ? R.color.app : R.color.dark_gray), ((TextView) bar.getChildAt(i)).getCurrentTextColor());
        }
        assertEquals(index + 1, timeline().getCurrentCategory().getIdCategory());
        assertEquals(describe(), 0, news(firstNews));
    }

    /** A finger on the view from x to x2 (a tap when both are equal). */
    static void touch(View view, int x, int x2) {
        // All events share the down time t, with event times 20, 40 and 50 ms later. A swipe adds
        // a move at the midpoint and one at x2, and y stays at 20.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        if (x != x2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + x2) / 2, 20, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x2, 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 20, 0));
    }

    /**
     * Lets a server change throw the JSON library's checked exceptions.
     */
    interface Change {
        void apply(JSONObject data) throws Exception;
    }

    /**
     * The same file server() reads, found under the stub.data system property.
     */
    static File dataFile() {
        return new File(System.getProperty("stub.data"), "data.json");
    }

    /** Changes what the server holds for this test (it is restored after). */
    void changeServer(Change change) throws Exception {
        // Only the first call in a test saves the text, so after several changes the file still
        // goes back to what it held before the test.
        JSONObject data = server();
        if (restore == null) {
            restore = data.toString(2);
        }
        change.apply(data);
        Files.write(dataFile().toPath(), data.toString(2).getBytes("UTF-8"));
    }

    /** An article of the category, dated seconds from now (0 or less). */
    static JSONObject article(int id, String title, int category, int date) throws Exception {
        // Article 2 of the server's list is copied through its text, so the template in the file
        // stays as it is while its id, title, date, flag and category are replaced.
        JSONObject article = new JSONObject(server().getJSONArray("articles").getJSONObject(2).toString());
        return article.put("id", id).put("title", title).put("date", date).put("a_la_une", false)
                .put("categories", new JSONArray().put(category));
    }

    /** The device's network while it is cut. */
    static NetworkInfo network;

    /** Cuts the network: no host resolves (as with no connection), and the device reports no network; or gives it back. */
    static void offline(boolean offline) throws Exception {
        // The default plain socket factory is shared. Its private resolver is set to one that
        // fails for every host, or back to null when online again.
        Field resolver = PlainSocketFactory.class.getDeclaredField("nameResolver");
        resolver.setAccessible(true);
        resolver.set(PlainSocketFactory.getSocketFactory(), !offline ? null : new HostNameResolver() {
            @Override
            public InetAddress resolve(String host) throws IOException {
                throw new UnknownHostException(host);
            }
        });
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept before it is cleared. It is given back only when one was
        // kept, so going back online when nothing was cut leaves the device's network as it is.
        if (offline) {
            network = cm.getActiveNetworkInfo();
            shadowOf(cm).setActiveNetworkInfo(null);
        } else if (network != null) {
            shadowOf(cm).setActiveNetworkInfo(network);
            network = null;
        }
    }

    /**
     * The timeline is always the first entry of the history, with later fragments pushed above it.
     */
    FLTimelineFragment timeline() {
        return (FLTimelineFragment) activity.historyFragment.get(0);
    }

    ListView list() {
        return timeline().getListView();
    }

    /** Waits until the timeline's last load has ended. */
    void loaded() {
        loaded(timeline());
    }

    /**
     * The timeline's items in adapter order, news and widgets alike. The list is empty when no
     * adapter is set yet.
     */
    List<Object> items() {
        List<Object> items = new ArrayList<Object>();
        if (timeline().getListAdapter() != null) {
            for (int i = 0; i < timeline().getAdapter().getCount(); i++) {
                items.add(timeline().getAdapter().getItem(i));
            }
        }
        return items;
    }

    String describe() {
        StringBuilder text = new StringBuilder();
        for (Object item : items()) {
            // Anything that is neither news nor widget is written out as it is.
            text.append(item instanceof FLNews ? "N" + ((FLNews) item).getIdNews() : item instanceof FLWidget ? "W" + ((FLWidget) item).getType() : item).append(' ');
        }
        return text.toString();
    }

    /** The ids of the news rows, in order. */
    List<Integer> newsIds() {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object item : items()) {
            if (item instanceof FLNews) {
                ids.add(((FLNews) item).getIdNews());
            }
        }
        return ids;
    }

    int newsRows() {
        int count = 0;
        for (Object item : items()) {
            count += item instanceof FLNews ? 1 : 0;
        }
        return count;
    }

    /** Position of the news in the timeline. */
    int news(int id) {
        List<Object> items = items();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof FLNews && ((FLNews) items.get(i)).getIdNews() == id) {
                return i;
            }
        }
        throw new AssertionError("no news " + id + " in " + items);
    }

    /** Scrolls the list to the row and answers its view. */
    View row(int position) {
        // setSelection scrolls the row into view and the idle lays it out. getChildAt takes an
        // index among the visible children, hence position minus the first visible position.
        ListView list = list();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /**
     * A depth-first search that skips every subtree that is not visible, returning the first match
     * in child order, or null.
     */
    static View visible(View root, int id) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root.getId() == id) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = visible(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
