package galrolor.renlalor.renlalor;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 1 to 7 of the plan (launch and timeline), each run from the launcher.
 */
public class TimelineJobsTest extends FLTestCase {

    /** What data.json held before a test changed it. */
    private String restore;

    @After
    public void online() throws Exception {
        offline(false);
        if (restore != null) {
            java.nio.file.Files.write(dataFile().toPath(), restore.getBytes("UTF-8"));
        }
    }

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
        for (int page = 0; page < 3; page++) {
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
            for (int i = 0; i < 4; i++) {
                assertEquals(i == page ? R.drawable.page_control_on : R.drawable.page_control_off,
                        shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
            }
            assertTrue(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        }
        pager.setCurrentItem(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, dots.getVisibility());
        assertFalse(pager.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        List<String> page4 = texts(pager);
        assertTrue(page4.toString(), page4.containsAll(java.util.Arrays.asList("Inscription gratuite", "J'ai déjà un compte", "Ignorer")));
        visible(pager, R.id.tutorielIgnoreTextView).performClick();
        runUntil(() -> tuto.getVisibility() == View.GONE);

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
        assertEquals(3, FLArticleDAO.categories(activity).size());
        ArrayList<FLNews> stored = FLArticleDAO.newsWithIdCategory(activity, -1, 1, null, 20, 0);
        assertEquals(6, stored.size());
        View row = row(news(102));
        List<String> texts = texts(row);
        assertEquals(java.util.Arrays.asList("Le Courrier du Nord", "Fête de la musique", "Fête de la musique : le programme dans les quartiers"), java.util.Arrays.asList(texts.get(0), texts.get(2), texts.get(3)));
        assertTrue(texts.get(1), texts.get(1).matches("3\\d min"));
        runUntil(() -> ((ImageView) row.findViewById(R.id.newsEditorImageView)).getDrawable() instanceof BitmapDrawable);
        assertTrue(texts(row(news(103))).toString().matches(".*, [12] h, .*"));
        FLNews old = stored.get(stored.size() - 1);
        assertEquals(106, old.getIdNews());
        assertTrue(texts(row(news(106))).contains(new SimpleDateFormat("d MMMM", Locale.FRANCE).format(old.getDate())));

        controller.pause().stop().destroy();
        offline(true);
        launch();
        loaded();
        assertEquals(6, newsRows());
        assertTrue(texts(row(news(104))).contains("Le conseil municipal vote le budget"));
        assertEquals(View.GONE, activity.findViewById(R.id.timelineConnexionTextView).getVisibility());
    }

    @Test
    public void categoriesBarTapAndSwipeSelectCategoryAndReloadIt() {
        launch();
        loaded();
        LinearLayout bar = (LinearLayout) activity.findViewById(R.id.categoriesBarContentLayout);
        View touch = activity.findViewById(R.id.categoriesTouchView);
        TextView sports = (TextView) bar.getChildAt(1);
        assertEquals("Sports", sports.getText().toString());
        int x = sports.getLeft() - activity.findViewById(R.id.categoriesBarScrollView).getScrollX() + sports.getWidth() / 2;
        touch(touch, x, x);
        loaded();
        assertSelected(bar, 1, 201);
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
        changeServer(data -> data.getJSONArray("articles").put(article(901, "Dernière minute : la gare rouvre", 1, 0)));
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) get(activity.findViewById(R.id.timelineSwipeRefreshLayout), "mListener")).onRefresh();
        loaded();
        assertEquals(7, newsRows());
        assertTrue(texts(row(news(901))).contains("Dernière minute : la gare rouvre"));

        offline(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) get(activity.findViewById(R.id.timelineSwipeRefreshLayout), "mListener")).onRefresh();
        android.app.AlertDialog alert = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(activity.getString(R.string.verifier_connexion_internet), shadowOf(alert).getMessage().toString());
        assertEquals(7, newsRows());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesWithoutRepeatOrGap() throws Exception {
        changeServer(data -> {
            for (int i = 1; i <= 45; i++) {
                data.getJSONArray("articles").put(article(1000 + i, "Brève sportive " + i, 2, -20000 - i * 60));
            }
        });
        launch();
        loaded();
        touch(activity.findViewById(R.id.categoriesTouchView), 300, 50);
        loaded();
        assertEquals(20, newsRows());
        // Offline, the end of the list loads nothing, and the articles still open.
        offline(true);
        row(items().size() - 1);
        long end = System.currentTimeMillis() + 1000;
        runUntil(() -> System.currentTimeMillis() > end);
        assertEquals(20, newsRows());
        int position = news(1003);
        list().performItemClick(row(position), position, position);
        runUntil(() -> activity.historyFragment.size() == 2);
        assertTrue(activity.historyFragment.get(1) instanceof galrolor.renlalor.renlalor.fragments.FLArticleFragment);
        activity.onBackPressed();
        runUntil(() -> activity.historyFragment.size() == 1);
        offline(false);
        List<Integer> expected = new ArrayList<Integer>();
        for (Object item : items()) {
            if (item instanceof FLNews) {
                expected.add(((FLNews) item).getIdNews());
            }
        }
        for (int i = 0; i < 4 && newsRows() < 51; i++) {
            endOfList();
        }
        List<Integer> ids = new ArrayList<Integer>();
        for (Object item : items()) {
            if (item instanceof FLNews) {
                ids.add(((FLNews) item).getIdNews());
            }
        }
        assertEquals(51, new java.util.HashSet<Integer>(ids).size());
        assertEquals(expected, ids.subList(0, 20));
    }

    // --- helpers

    /** Scrolls to the end of the list and waits for the load it starts. */
    void endOfList() {
        row(items().size() - 1);
        runUntil(() -> !(Boolean) get(timeline(), "loadingToken"));
    }

    void assertSelected(LinearLayout bar, int index, int firstNews) {
        for (int i = 0; i < bar.getChildCount(); i++) {
            assertEquals(activity.getResources().getColor(i == index ? R.color.app : R.color.dark_gray), ((TextView) bar.getChildAt(i)).getCurrentTextColor());
        }
        assertEquals(index + 1, timeline().getCurrentCategory().getIdCategory());
        assertEquals(describe(), 0, news(firstNews));
    }

    /** A finger on the view from x to x2 (a tap when both are equal). */
    static void touch(View view, int x, int x2) {
        long t = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        if (x != x2) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (x + x2) / 2, 20, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x2, 20, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x2, 20, 0));
    }

    interface Change {
        void apply(org.json.JSONObject data) throws Exception;
    }

    static java.io.File dataFile() {
        return new java.io.File(System.getProperty("stub.data"), "data.json");
    }

    /** Changes what the server holds for this test (it is restored after). */
    void changeServer(Change change) throws Exception {
        org.json.JSONObject data = server();
        if (restore == null) {
            restore = data.toString(2);
        }
        change.apply(data);
        java.nio.file.Files.write(dataFile().toPath(), data.toString(2).getBytes("UTF-8"));
    }

    /** An article of the category, dated seconds from now (0 or less). */
    static org.json.JSONObject article(int id, String title, int category, int date) throws Exception {
        org.json.JSONObject article = new org.json.JSONObject(server().getJSONArray("articles").getJSONObject(2).toString());
        return article.put("id", id).put("title", title).put("date", date).put("a_la_une", false)
                .put("categories", new org.json.JSONArray().put(category));
    }

    /** Cuts the network: no host resolves (as with no connection), and the device reports no network. */
    static void offline(boolean offline) throws Exception {
        Field resolver = PlainSocketFactory.class.getDeclaredField("nameResolver");
        resolver.setAccessible(true);
        resolver.set(PlainSocketFactory.getSocketFactory(), !offline ? null : new HostNameResolver() {
            @Override
            public java.net.InetAddress resolve(String host) throws java.io.IOException {
                throw new UnknownHostException(host);
            }
        });
        ConnectivityManager cm = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (offline) {
            shadowOf(cm).setActiveNetworkInfo(null);
        }
    }

    FLTimelineFragment timeline() {
        return (FLTimelineFragment) activity.historyFragment.get(0);
    }

    ListView list() {
        return timeline().getListView();
    }

    /** Waits until the timeline's last load has ended. */
    void loaded() {
        runUntil(() -> {
            AsyncTask task = (AsyncTask) get(timeline(), "loadNewsTask");
            return task != null && task.getStatus() == AsyncTask.Status.FINISHED;
        });
    }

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
            text.append(item instanceof FLNews ? "N" + ((FLNews) item).getIdNews() : item instanceof galrolor.renlalor.renlalor.models.FLWidget ? "W" + ((galrolor.renlalor.renlalor.models.FLWidget) item).getType() : item).append(' ');
        }
        return text.toString();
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
        ListView list = list();
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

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

    static Object get(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
