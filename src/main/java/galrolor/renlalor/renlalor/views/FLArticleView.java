/*
 * Shows one news article in an FLNewsScrollView, with a navbar offering share and close, as a
 * vertical popup of FLMainActivity. Every constructor runs construct() before initNavbar(),
 * because the navbar views are looked up in the layout that construct() inflates. The article
 * arrives in one of three ways: as an FLNews object, from the local store by id, or, when the
 * store has nothing for that id, from the web service, which saves it locally and then rereads it
 * from the store. The news and source fields must be set before reloadDatas() runs, since it
 * passes both to the scroll view.
 */
package galrolor.renlalor.renlalor.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.webservices.FLWebservices;

public class FLArticleView extends RelativeLayout {

    /**
     * Cast from the constructor context, so this view can only be created with an FLMainActivity;
     * any other context throws a ClassCastException.
     */
    private FLMainActivity activity;
    private int idArticle;
    private FLNewsScrollView articleScrollView;
    private FLUtils.FLArticleViewSource source;

    private RelativeLayout articleLoadLayout;
    private FLNews news;
    private FLTimelineFragment fragment;

    /**
     * The layout constructors build the view and navbar but load no article, leaving news and
     * source null.
     */
    public FLArticleView(Context context, AttributeSet attrs) {

        super(context, attrs);
        activity = (FLMainActivity) context;
        construct();
        initNavbar();
    }

    public FLArticleView(Context context) {

        super(context);
        activity = (FLMainActivity) context;
        construct();
        initNavbar();
    }

    /**
     * Shows an already loaded article at once, tagged with the FLArticleViewSourceALireEgalement
     * source. The fragment is assigned before construct(), which hands it to the scroll view.
     */
    public FLArticleView(Context context, FLNews news, FLTimelineFragment fragment) {

        super(context);
        activity = (FLMainActivity)context;
        this.news = news;
        this.fragment = fragment;
        this.source = FLUtils.FLArticleViewSource.FLArticleViewSourceALireEgalement;

        construct();
        initNavbar();
        reloadDatas();
    }

    /**
     * Loads the article by id, first from the local store and otherwise from the network. The
     * fields are assigned before construct() for the same reason as in the other constructors.
     */
    public FLArticleView(Context context, int idArticle, FLTimelineFragment fragment, FLUtils.FLArticleViewSource source) {

        super(context);
        activity = (FLMainActivity)context;
        this.idArticle = idArticle;
        this.fragment = fragment;
        this.source = source;

        construct();

        // Asks the local store for this id and shows the first entry when any comes back.
        ArrayList<FLNews> newsArray = FLArticleDAO.newsWithIdCategory(context, idArticle, 0, "", 1, 0);
        if (newsArray != null && newsArray.size() > 0) {
            news = newsArray.get(0);
            reloadDatas();
        } else {
            // Showing loading layout while the article is downloaded
            articleLoadLayout.setVisibility(View.VISIBLE);

            // The task fills news later and calls reloadDatas() itself, so nothing is rendered
            // until it finishes.
            LoadNewsTask loadNewsTask = new LoadNewsTask();
            loadNewsTask.startTask();
        }
        // Here the navbar is set up after the task starts, but navbar setup does not depend on the
        // article.
        initNavbar();
    }

    /**
     * Fetches the article when the local store lacks it. doInBackground fills newsArray and
     * onPostExecute reads it, so that field is the only hand-off between the two steps.
     */
    private class LoadNewsTask extends FLAsyncTask {

        ArrayList<FLNews> newsArray = null;

        @Override
        protected Void doInBackground(Void... params) {

            try {
                // A null or empty reply skips saving, and a thrown exception is caught. Both leave
                // newsArray null, so onPostExecute shows the error dialog.
                JSONArray newsJSONArray = FLWebservices.getNews(activity, idArticle, -1, null, 20, 0);
                if (newsJSONArray != null && newsJSONArray.length() > 0) {
                    FLArticleDAO.saveNews(activity, newsJSONArray);
                    // The article is reread from the local store after saving rather than built
                    // from the JSON, so the view shows exactly what the store holds.
                    newsArray = FLArticleDAO.newsWithIdCategory(activity, idArticle, -1, null, 20, 0);
                }
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Hide loading layout
            articleLoadLayout.setVisibility(View.GONE);

            if (newsArray != null && newsArray.size() > 0) {
                // Showing this article
                news = newsArray.get(0);
                reloadDatas();
            } else {
                // Showing error message, then going back
                new AlertDialog.Builder(activity)
                        .setMessage(getResources().getString(R.string.erreur))
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                // With no article to show, the view is left through
                                // activity.back(true) once the dialog is dismissed.
                                activity.back(true);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Inflates view_article into this view and wires the scroll view. It reads the fragment field,
     * so constructors must assign fragment first or the scroll view receives null.
     */
    private void construct() {

        // Inflating views
        LayoutInflater mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_article, this, true);

        // Componants
        articleScrollView = (FLNewsScrollView) findViewById(R.id.articleScrollView);
        articleScrollView.setTimelineFragment(fragment);
        articleLoadLayout = (RelativeLayout)findViewById(R.id.articleLoadLayout);

        // Default states
        articleLoadLayout.setVisibility(View.GONE);
    }

    private void reloadDatas() {
        // Renders news with the stored source; the remaining arguments are fixed for this view.
        articleScrollView.loadWithNews(activity, news, -1, false, false, source, null);
    }

    // Right navbar
    private void initNavbar() {

        // Get views
        RelativeLayout navBackButton = (RelativeLayout) findViewById(R.id.navBackButton);
        RelativeLayout navCloseButton = (RelativeLayout) findViewById(R.id.navCloseButton);
        ImageView navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        ImageView navBarReporter = (ImageView) findViewById(R.id.navBarReporter);
        LinearLayout navRightButtonsLayout = (LinearLayout) findViewById(R.id.navRightButtonsLayout);
        TextView navRightTitleTextView = (TextView) findViewById(R.id.navRightTitleTextView);
        RelativeLayout navShareButton = (RelativeLayout) findViewById(R.id.navShareButton);

        // Default actions
        navBackButton.setVisibility(View.GONE);
        navBarLogo.setVisibility(View.VISIBLE);
        navBarReporter.setVisibility(View.GONE);
        navRightButtonsLayout.setVisibility(View.GONE);
        navRightTitleTextView.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        // Close is the only exit control shown; the back button stays hidden.
        navCloseButton.setVisibility(View.VISIBLE);

        // Show share button
        navShareButton.setVisibility(VISIBLE);
        navShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares whatever news holds at tap time, which depends on whether the article has
                // been set by then.
                FLUtils.shareNews(activity, news);
            }
        });

        // Setting listeners click
        navCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Remove this view from main activity
                activity.showPopupVertically(false, FLArticleView.this);
            }
        });

        // Setting margin of share button
        RelativeLayout.LayoutParams params = (LayoutParams) navShareButton.getLayoutParams();
        // Clears the share button's right margin; requestLayout() makes the change take effect.
        params.rightMargin = 0;
        navShareButton.requestLayout();

        params = (LayoutParams) navBarLogo.getLayoutParams();
        // Centres the logo in the navbar. No requestLayout() follows, so the rule applies at the
        // next layout pass.
        params.addRule(CENTER_IN_PARENT);
    }
}
