package galrolor.renlalor.renlalor;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.renlalor.gaylive.GCMIntentService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import galrolor.renlalor.renlalor.activities.FLPlayerActivity;
import galrolor.renlalor.renlalor.fragments.FLArticleFragment;
import galrolor.renlalor.renlalor.fragments.FLMainSearchFragment;
import galrolor.renlalor.renlalor.fragments.FLReporterFragment;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.QueriesLibrary;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLArticleView;
import galrolor.renlalor.renlalor.views.FLBrowserView;
import galrolor.renlalor.renlalor.views.FLCategoriesBarView;
import galrolor.renlalor.renlalor.views.FLNewsScrollView;
import galrolor.renlalor.renlalor.views.FLNewsView;
import galrolor.renlalor.renlalor.views.FLZoomView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 8 to 13 (article, follow, share, keyword search, player, push) and the rules they rest on. */
public class ArticleJobsTest extends FLTestCase {

    static final String T102 = "Fête de la musique : le programme dans les quartiers";

    /** Logs in as the connexion screen stores it; a new account on the server unless one is given. */
    static String login(String email, String password) throws Exception {
        if (email == null) {
            email = "article" + System.nanoTime() + "@example.com";
            new URL("http://admin.news-provider.example/data-provider/usercreate?app=1&pseudo=p&email=" + email + "&pwd=" + FLUtils.md5(password)).openStream().close();
        }
        prefs().edit().putString("email", email).putString("RenlaLorPassword", FLUtils.md5(password)).commit();
        return email;
    }

    /** Launches past the tutorial and waits for the timeline's news. */
    FLTimelineFragment timeline() {
        prefs().edit().putBoolean("tutoriel", true).commit();
        launch();
        FLTimelineFragment timeline = (FLTimelineFragment) activity.historyFragment.get(0);
        // The follow-up load replaces the list: a row tapped before it ends would show unread again.
        loaded(timeline);
        runUntil(() -> row(timeline, 101) >= 0);
        return timeline;
    }

    static int row(ListFragment fragment, int idNews) {
        ListView list = fragment.getListView();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof FLNews && ((FLNews) item).getIdNews() == idNews) {
                return i;
            }
        }
        return -1;
    }

    static View rowView(ListFragment fragment, int idNews) {
        ListView list = fragment.getListView();
        return list.getAdapter().getView(row(fragment, idNews), null, list);
    }

    static void tapRow(ListFragment fragment, int idNews) {
        int position = row(fragment, idNews);
        fragment.getListView().performItemClick(rowView(fragment, idNews), position, position);
        runUntil(() -> true);
    }

    /** Taps the timeline's row of the article and returns the article page shown. */
    FLNewsScrollView open(FLTimelineFragment timeline, int idNews) {
        tapRow(timeline, idNews);
        FLArticleFragment article = (FLArticleFragment) top();
        runUntil(() -> article.getView() != null);
        return page(article);
    }

    static FLNewsScrollView page(FLArticleFragment article) {
        return article.getAdapter().getMapScrollView().get(article.getIndex());
    }

    View popup() {
        ViewGroup layout = activity.getMainPopupLayout();
        return layout.getChildCount() == 0 ? null : layout.getChildAt(layout.getChildCount() - 1);
    }

    static void tap(View view, int id) {
        view.findViewById(id).performClick();
        runUntil(() -> true);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static int count(String sql) {
        Cursor cursor = new QueriesLibrary(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null);
        cursor.moveToFirst();
        int n = cursor.getInt(0);
        cursor.close();
        return n;
    }

    static String url(View view) {
        return shadowOf((WebView) view.findViewById(R.id.browserWebView)).getLastLoadedUrl();
    }

    /** The "à lire aussi" articles once loaded. */
    static List<Integer> related(FLNewsScrollView page) {
        ViewGroup layout = page.findViewById(R.id.newsScrollViewOtherLayout);
        runUntil(() -> layout.getChildCount() > 0);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            ids.add(((FLNewsView) layout.getChildAt(i)).getNews().getIdNews());
        }
        return ids;
    }

    /** Taps the "à lire aussi" article once the view lists it. */
    static void tapRelated(View view, int idNews) {
        ViewGroup layout = view.findViewById(R.id.newsScrollViewOtherLayout);
        runUntil(() -> {
            for (int i = 0; i < layout.getChildCount(); i++) {
                if (((FLNewsView) layout.getChildAt(i)).getNews().getIdNews() == idNews) {
                    layout.getChildAt(i).performClick();
                    return true;
                }
            }
            return false;
        });
        runUntil(() -> true);
    }

    static JSONObject device(String registrationId) throws Exception {
        JSONArray devices = server().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getJSONObject(i).getString("registration_id").equals(registrationId)) {
                return devices.getJSONObject(i);
            }
        }
        return null;
    }

    static boolean holds(Check check) {
        try {
            return check.get();
        } catch (Exception e) {
            return false;
        }
    }

    interface Check {
        boolean get() throws Exception;
    }

    /** Job 8: a tap opens the article, marks it read (SQLite, grey row), pages to its neighbours. */
    @Test
    public void articleOpensFromTimeline() {
        FLTimelineFragment timeline = timeline();
        FLNewsScrollView page = open(timeline, 102);
        assertEquals(T102, text(page, R.id.newsScrollViewTitleTextView));
        String body = shadowOf((WebView) page.findViewById(R.id.newsScrollViewWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(body.contains("Concerts, scènes ouvertes et fanfares"));
        // The default text size: 16px.
        assertTrue(body.contains("font-family:HelveticaNeue;font-size:16px;text-align:justify;margin:0px;-webkit-text-size-adjust:100%"));
        assertEquals(1, count("SELECT count(*) FROM readings WHERE id_news = 102"));
        // The one sponsored item of the article's category shows once.
        assertEquals(1, ((ViewGroup) page.findViewById(R.id.newsScrollViewSponsorise)).getChildCount());
        runUntil(() -> ((TextView) rowView(timeline, 102).findViewById(R.id.newsTitleTextView)).getCurrentTextColor() == 0xFF767676);
        assertEquals(0xFF333333, ((TextView) rowView(timeline, 103).findViewById(R.id.newsTitleTextView)).getCurrentTextColor());

        FLArticleFragment article = (FLArticleFragment) top();
        tap(page, R.id.newsTopRightButton);
        assertEquals("Travaux sur le périphérique cette nuit", text(page(article), R.id.newsScrollViewTitleTextView));
        tap(page(article), R.id.newsTopLeftButton);
        tap(page(article), R.id.newsTopLeftButton);
        assertEquals("Le tramway prolongé jusqu'au nouveau quartier", text(page(article), R.id.newsScrollViewTitleTextView));
        assertEquals(View.GONE, page(article).findViewById(R.id.newsTopLeftButton).getVisibility());
        // The first page was built again on the way back: the one recorded is the one shown.
        assertTrue(page(article).isShown());

        // A link of the related-video widget that no installed app opens leaves the article as it is.
        WebView widget = page(article).findViewById(R.id.ultimediaWidget);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, "market://details?id=com.example.video"));
        assertSame(article, top());
    }

    /** Job 8 on a tablet: the article opens in the right pane beside the list. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void articleOpensInRightPaneOnTablet() {
        FLTimelineFragment timeline = timeline();
        tapRow(timeline, 103);
        assertEquals(1, activity.historyFragment.size());
        ViewGroup right = timeline.getView().findViewById(R.id.timelineRightContentLayout);
        assertEquals("Travaux sur le périphérique cette nuit", text(right, R.id.newsScrollViewTitleTextView));
        assertEquals(1, count("SELECT count(*) FROM readings WHERE id_news = 103"));
    }

    /** Job 9: follow then unfollow the editor (server and local favourites, button text); a refused answer shows the error. */
    @Test
    public void followAndUnfollowEditor() throws Exception {
        String email = login(null, "pw");
        FLNewsScrollView page = open(timeline(), 102);
        assertEquals("SUIVRE", text(page, R.id.newsScrollViewFavoriteTextView));

        tap(page, R.id.newsScrollViewFavoriteLayout);
        runUntil(() -> count("SELECT count(*) FROM favorites WHERE id_editor = 1") == 1);
        assertEquals("ABONNÉ", text(page, R.id.newsScrollViewFavoriteTextView));
        assertEquals("[1]", serverUser(email).getJSONArray("favorites").toString());

        tap(page, R.id.newsScrollViewFavoriteLayout);
        runUntil(() -> count("SELECT count(*) FROM favorites WHERE id_editor = 1") == 0);
        assertEquals("SUIVRE", text(page, R.id.newsScrollViewFavoriteTextView));
        assertEquals("[]", serverUser(email).getJSONArray("favorites").toString());

        prefs().edit().putString("RenlaLorPassword", "changed elsewhere").commit();
        ShadowAlertDialog.reset();
        tap(page, R.id.newsScrollViewFavoriteLayout);
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Une erreur est survenue, veuillez réessayer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("[]", serverUser(email).getJSONArray("favorites").toString());
        assertEquals(0, count("SELECT count(*) FROM favorites"));
        // The refused follow leaves the button as it was, so the next tap follows again.
        assertEquals("SUIVRE", text(page, R.id.newsScrollViewFavoriteTextView));
        prefs().edit().putString("RenlaLorPassword", FLUtils.md5("pw")).commit();
        tap(page, R.id.newsScrollViewFavoriteLayout);
        runUntil(() -> count("SELECT count(*) FROM favorites WHERE id_editor = 1") == 1);
        assertEquals("ABONNÉ", text(page, R.id.newsScrollViewFavoriteTextView));
        assertEquals("[1]", serverUser(email).getJSONArray("favorites").toString());

        // With no account the button opens the reporter screen.
        prefs().edit().remove("email").remove("RenlaLorPassword").commit();
        tap(page, R.id.newsScrollViewFavoriteLayout);
        assertTrue(top() instanceof FLReporterFragment);
    }

    /** Rule: the button shows the favourites stored for the logged-in reader (lecteur follows editor 1 only). */
    @Test
    public void favouriteState() throws Exception {
        login("lecteur@example.com", "secret");
        FLTimelineFragment timeline = timeline();
        assertEquals(1, count("SELECT count(*) FROM favorites WHERE id_editor = 1"));
        FLNewsScrollView page = open(timeline, 102);
        assertEquals("ABONNÉ", text(page, R.id.newsScrollViewFavoriteTextView));
        tap(page, R.id.newsTopRightButton);
        FLNewsScrollView next = page((FLArticleFragment) top());
        assertEquals("Sport Hebdo", text(next, R.id.newsScrollViewEditorTextView));
        assertEquals("SUIVRE", text(next, R.id.newsScrollViewFavoriteTextView));
    }

    /** Job 10: share (shortened link in the chooser), zoom, related articles, in-app browser. */
    @Test
    public void shareZoomRelatedAndBrowser() throws Exception {
        FLNewsScrollView page = open(timeline(), 102);
        activity.getNavShareButton().performClick();
        runUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The editor's message url is shared (it wins over the article link), shortened by the server.
        JSONArray links = server().getJSONArray("links");
        JSONObject link = null;
        for (int i = 0; i < links.length(); i++) {
            if (links.getJSONObject(i).getString("long").equals("http://admin.news-provider.example/pages/abonnement.html")) {
                link = links.getJSONObject(i);
            }
        }
        String shareText = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(shareText.startsWith(T102 + "\nhttp://api.bit.ly/" + link.getString("code") + "\n"));

        tap(page, R.id.newsScrollViewTopImageView);
        assertTrue(popup() instanceof FLZoomView);
        runUntil(() -> holds(() -> ((BitmapDrawable) ((ImageView) popup().findViewById(R.id.zoomImageView)).getDrawable()).getBitmap() != null));
        activity.onBackPressed();
        runUntil(() -> popup() == null);

        assertEquals(2, related(page).size());
        ((ViewGroup) page.findViewById(R.id.newsScrollViewOtherLayout)).getChildAt(0).performClick();
        runUntil(() -> true);
        assertTrue(popup() instanceof FLArticleView);
        assertTrue(texts(popup()).contains("Fête de la musique : trois scènes en centre-ville"));
        // The popup shows its related articles in place, each with its own sponsored items (102's editor has some).
        List<Integer> sponsored = new ArrayList<Integer>();
        for (int id : new int[]{102, 302, 102}) {
            tapRelated(popup(), id);
            sponsored.add(Collections.frequency(texts(popup()), "Le marché de Noël ouvre ses portes"));
        }
        assertTrue(sponsored.get(0) > 0);
        assertEquals(Arrays.asList(sponsored.get(0), 0, sponsored.get(0)), sponsored);
        tap(popup(), R.id.navCloseButton);
        runUntil(() -> popup() == null);

        // The editor message opens its page in the browser; the test plays the web engine's part.
        tap(page, R.id.newsScrollViewMessageParent);
        View browser = popup();
        WebView web = browser.findViewById(R.id.browserWebView);
        ShadowWebView engine = shadowOf(web);
        assertEquals("http://admin.news-provider.example/pages/abonnement.html", engine.getLastLoadedUrl());
        engine.pushEntryToHistory(engine.getLastLoadedUrl());
        engine.getWebViewClient().shouldOverrideUrlLoading(web, "http://admin.news-provider.example/pages/cgu.html");
        engine.pushEntryToHistory(engine.getLastLoadedUrl());
        tap(browser, R.id.navPreviousButton);
        assertEquals("http://admin.news-provider.example/pages/abonnement.html", web.getUrl());
        tap(browser, R.id.navNextButton);
        assertEquals("http://admin.news-provider.example/pages/cgu.html", web.getUrl());
        tap(browser, R.id.navReloadButton);
        assertEquals(1, engine.getReloadInvocations());
        tap(browser, R.id.navCloseButton);
        runUntil(() -> popup() == null);

        tap(page, R.id.newsScrollViewSourceTextView);
        assertEquals("http://admin.news-provider.example/pages/article.html?id=102", url(popup()));
        activity.onBackPressed();
        runUntil(() -> popup() == null);
        WebView body = page.findViewById(R.id.newsScrollViewWebView);
        assertTrue(shadowOf(body).getWebViewClient().shouldOverrideUrlLoading(body, "http://admin.news-provider.example/pages/source.html"));
        runUntil(() -> true);
        assertTrue(popup() instanceof FLBrowserView);
        assertEquals("http://admin.news-provider.example/pages/source.html", url(popup()));
    }

    /** Job 11: a timeline keyword opens the search modal; an article opens inside it; back and close return. */
    @Test
    public void keywordOpensSearch() {
        FLTimelineFragment timeline = timeline();
        // Reading 102 stores the articles that share its keyword (its "à lire aussi").
        related(open(timeline, 102));
        activity.onBackPressed();
        runUntil(() -> top() == timeline);
        tap(rowView(timeline, 102), R.id.newsKeywordsTextView);
        FLMainSearchFragment search = (FLMainSearchFragment) top();
        runUntil(() -> search.historyFragment != null && search.historyFragment.get(0).getView() != null);
        ListFragment results = (ListFragment) search.historyFragment.get(0);
        assertEquals("Fête de la musique", text(search.getView(), R.id.navRightTitleTextView));
        assertEquals(3, results.getListView().getAdapter().getCount());
        assertTrue(row(results, 102) >= 0 && row(results, 302) >= 0 && row(results, 303) >= 0);

        tapRow(results, 302);
        runUntil(() -> search.historyFragment.size() == 2 && search.historyFragment.get(1).getView() != null);
        assertEquals("Fête de la musique : trois scènes en centre-ville", text(page((FLArticleFragment) search.historyFragment.get(1)), R.id.newsScrollViewTitleTextView));
        tap(search.getView(), R.id.navBackButton);
        assertEquals(1, search.historyFragment.size());
        tapRow(results, 303);
        activity.onBackPressed();
        runUntil(() -> true);
        assertEquals(1, search.historyFragment.size());
        tap(search.getView(), R.id.navCloseButton);
        assertSame(timeline, top());
        assertFalse(activity.historyFragment.contains(search));

        // The keyword of an article shown as a popup closes the popup and shows the search on top.
        FLNewsScrollView page = open(timeline, 102);
        related(page);
        ((ViewGroup) page.findViewById(R.id.newsScrollViewOtherLayout)).getChildAt(0).performClick();
        runUntil(() -> popup() instanceof FLArticleView);
        tap(popup(), R.id.newsScrollViewKeywordsTextView);
        runUntil(() -> popup() == null);
        assertEquals(View.GONE, activity.getMainPopupLayout().getVisibility());
        FLMainSearchFragment popupSearch = (FLMainSearchFragment) top();
        runUntil(() -> popupSearch.getView() != null);
        assertEquals("Fête de la musique", text(popupSearch.getView(), R.id.navRightTitleTextView));
    }

    /** Job 12: the podcast's play button opens the player; the done label, the end of the video and back close it. */
    @Test
    public void podcastPlays() throws Exception {
        FLTimelineFragment timeline = timeline();
        FLCategoriesBarView bar = timeline.getView().findViewById(R.id.timelineCategoriesBarView);
        bar.onSwipe(3);
        // As a person swipes: the next category once this one has loaded.
        loaded(timeline);
        bar.onSwipe(3);
        runUntil(() -> row(timeline, 301) >= 0);
        FLNewsScrollView page = open(timeline, 301);

        for (int close = 0; close < 4; close++) {
            tap(page, R.id.newsPodcastImageView);
            assertEquals(1, activity.getMainPopupLayout().getChildCount());
            Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals("http://admin.news-provider.example/media/podcast.mp4", intent.getStringExtra("url"));
            FLPlayerActivity player = Robolectric.buildActivity(FLPlayerActivity.class, intent).setup().get();
            ViewGroup sas = player.findViewById(R.id.mainMediaVideoView);
            VideoView video = null;
            WebView adPage = null;
            for (int i = 0; i < sas.getChildCount(); i++) {
                if (sas.getChildAt(i) instanceof VideoView) video = (VideoView) sas.getChildAt(i);
                if (sas.getChildAt(i) instanceof WebView) adPage = (WebView) sas.getChildAt(i);
            }
            // The test plays the engines' part: the ad page loads, the media is ready, then plays.
            shadowOf(adPage).getWebViewClient().onPageFinished(adPage, shadowOf(adPage).getLastLoadedUrl());
            shadowOf(video).getOnPreparedListener().onPrepared(new android.media.MediaPlayer());
            runUntil(() -> true);
            assertEquals("http://admin.news-provider.example/media/podcast.mp4", shadowOf(video).getVideoURIString());
            assertEquals(org.robolectric.shadows.ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
            if (close == 0) {
                // A link of the ad page that no installed app opens leaves the player as it is.
                shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
                assertTrue(shadowOf(adPage).getWebViewClient().shouldOverrideUrlLoading(adPage, "market://details?id=com.example.ad"));
                assertFalse(player.isFinishing());
                player.findViewById(R.id.mainMediaDoneTextView).performClick();
            } else if (close == 1) {
                shadowOf(video).getOnCompletionListener().onCompletion(null);
            } else if (close == 2) {
                player.onBackPressed();
            } else {
                // The page's script ends the postroll on its own thread; the screen closes on the UI thread.
                Object bridge = shadowOf(adPage).getJavascriptInterface("sasNativePlayer");
                java.lang.reflect.Method adBreakEnd = bridge.getClass().getMethod("adBreakEnd", String.class);
                adBreakEnd.setAccessible(true);
                Thread script = new Thread(() -> holds(() -> adBreakEnd.invoke(bridge, "postroll") == null));
                script.start();
                script.join();
                assertFalse(player.isFinishing());
                runUntil(() -> player.isFinishing());
            }
            assertTrue(player.isFinishing());
            shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
            assertEquals(0, activity.getMainPopupLayout().getChildCount());
        }
    }

    /** Job 13: registration reaches the server; a message becomes a notification that opens its article. */
    @Test
    public void pushRegistersAndOpensArticle() throws Exception {
        prefs().edit().putBoolean("tutoriel", true).commit();
        launch();
        // The test plays the GCM service: it runs the registration intent the app started.
        Intent registration = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(GCMIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(GCMIntentService.class, registration).create().startCommand(0, 1);
        String id = registration.getStringExtra("registration_id");
        runUntil(() -> holds(() -> device(id) != null));
        assertEquals("active", device(id).getString("status"));

        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Nouvelle exposition").putExtra("id", "304");
        Robolectric.buildIntentService(GCMIntentService.class, message).create().startCommand(0, 2);
        runUntil(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Nouvelle exposition", shadowOf(notification).getContentText());

        // The tap starts the app on the article, fetched as it is not stored.
        assertEquals(0, count("SELECT count(*) FROM news WHERE id_news = 304"));
        launch(shadowOf(notification.contentIntent).getSavedIntent());
        runUntil(() -> popup() instanceof FLArticleView && texts(popup()).contains("Exposition de photographies au musée"));
        assertEquals(1, count("SELECT count(*) FROM readings WHERE id_news = 304"));

        Intent silent = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("id", "101");
        Robolectric.buildIntentService(GCMIntentService.class, silent).create().startCommand(0, 3);
        Thread.sleep(500);
        runUntil(() -> true);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());

        // With the push setting off, the next start sends the stored id as uninstalled.
        prefs().edit().putBoolean("pushNotification", false).commit();
        launch();
        runUntil(() -> holds(() -> device(id).getString("status").equals("uninstalled")));
    }

    static int titleColor(FLTimelineFragment timeline, int idNews) {
        return ((TextView) rowView(timeline, idNews).findViewById(R.id.newsTitleTextView)).getCurrentTextColor();
    }

    /** Rule: read state comes from SQLite; an article read from "à lire aussi" greys its timeline row; a new start keeps both grey. */
    @Test
    public void readState() {
        FLTimelineFragment timeline = timeline();
        FLNewsScrollView page = open(timeline, 101);
        // "À lire aussi" is drawn at random; 104, the one premium article, has an unread title in the app colour.
        assertEquals(activity.getResources().getColor(R.color.app), titleColor(timeline, 104));
        List<Integer> related = related(page);
        int index = related.get(0) == 104 ? 1 : 0;
        int other = related.get(index);
        assertEquals(0xFF333333, titleColor(timeline, other));
        ((ViewGroup) page.findViewById(R.id.newsScrollViewOtherLayout)).getChildAt(index).performClick();
        runUntil(() -> popup() instanceof FLArticleView);
        assertEquals(1, count("SELECT count(*) FROM readings WHERE id_news = " + other));
        assertEquals(0xFF767676, titleColor(timeline, other));

        FLTimelineFragment again = timeline();
        assertEquals(0xFF767676, titleColor(again, 101));
        assertEquals(0xFF767676, titleColor(again, other));
        assertEquals(2, count("SELECT count(*) FROM readings"));
    }

    /** Rule: "à lire aussi" never holds the article itself: same keyword first, else three others at random. */
    @Test
    public void relatedArticlesLeaveOutTheCurrentOne() {
        FLTimelineFragment timeline = timeline();
        FLNewsScrollView page = open(timeline, 101);
        List<Integer> related = related(page);
        assertEquals(3, related.size());
        assertFalse(related.contains(101));

        FLArticleFragment article = (FLArticleFragment) top();
        tap(page, R.id.newsTopRightButton);
        related = related(page(article));
        assertEquals(2, related.size());
        assertTrue(related.contains(302) && related.contains(303));

        for (int i = 0; i < 3; i++) {
            tap(page(article), R.id.newsTopRightButton);
        }
        assertEquals("Ouverture d'une nouvelle médiathèque", text(page(article), R.id.newsScrollViewTitleTextView));
        related = related(page(article));
        assertEquals(3, related.size());
        assertFalse(related.contains(105));
    }

    /** Rule: "à lire aussi" shows 102, which shares categories 1 and 3 with 105, once. */
    @Test
    public void relatedArticleSharingTwoCategoriesShowsOnce() {
        FLTimelineFragment timeline = timeline();
        // 101 (from the top 3), 104 and 106 read, and no page of 102 opened (its keyword would store 302 and 303):
        // 102 and 103 are the unread ones, drawn first.
        ListView list = timeline.getListView();
        ((ViewGroup) list.getAdapter().getView(1, null, list).findViewById(R.id.widgetTop3ContentLayout)).getChildAt(0).performClick();
        runUntil(() -> popup() instanceof FLArticleView);
        tap(popup(), R.id.navCloseButton);
        for (int idNews : new int[]{104, 106}) {
            tapRow(timeline, idNews);
            activity.onBackPressed();
            runUntil(() -> top() == timeline);
        }
        FLNewsScrollView page = open(timeline, 105);
        assertEquals("Ouverture d'une nouvelle médiathèque", text(page, R.id.newsScrollViewTitleTextView));
        List<Integer> related = related(page);
        assertEquals(3, new HashSet<Integer>(related).size());
        assertTrue(related.contains(102) && related.contains(103));
    }

    /** Rule: the player gets the first link of a RenlaLor "|" list, a podcast's link whole, and nothing starts without a link. */
    @Test
    public void movieLinkChoice() {
        timeline();
        String[] expected = {"http://a.example/1.mp4", "http://a.example/1.mp4|http://a.example/2.mp4", null};
        FLNews.FLNewsType[] types = {FLNews.FLNewsType.FLNewsTypeRenlaLor, FLNews.FLNewsType.FLNewsTypePodcast, FLNews.FLNewsType.FLNewsTypeRenlaLor};
        String[] links = {"http://a.example/1.mp4|http://a.example/2.mp4", "http://a.example/1.mp4|http://a.example/2.mp4", ""};
        for (int i = 0; i < 3; i++) {
            FLNews news = new FLNews();
            news.setType(types[i]);
            news.setMovieLink(links[i]);
            activity.podcastAction(news);
            org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(expected[i], started == null ? null : started.intent.getStringExtra("url"));
        }
    }
}
