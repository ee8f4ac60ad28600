/*
 * Shows one news item as a card with its image, editor logo and name, a relative date and the
 * title, greying the texts once the item is read. construct inflates view_news and rescales its
 * main children through FLUtils.scaleView according to the column mode. reloadDatas then fills the
 * views from an FLNews and can be called again to rebind the same card to another item.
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

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLDateUtils;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLNewsView extends RelativeLayout {

    /*********************************** PROPERTIES ***********************************/

    private FLMainActivity activity;

    /**
     * The item currently bound; reloadDatas and setNews replace it.
     */
    private FLNews news;

    private ImageLoader imageLoader;

    private TextView newsDateTextView;
    private ImageView newsImageView;
    private ImageView newsEditorImageView;
    private TextView newsEditorTextView;
    private TextView newsTitleTextView;

    /**
     * construct reads this when scaling, so it must be set before construct runs, as the
     * three-argument constructor does; with the attribute constructor it stays false.
     */
    private boolean twoColumns = false;

    /*********************************** INIT ***********************************/

    public FLNewsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The context must be an FLMainActivity or this cast fails.
        activity = (FLMainActivity)context;

        construct();
    }

    public FLNewsView(Context context, FLNews news, boolean twoColumns) {
        super(context);
        activity = (FLMainActivity)context;

        this.news = news;
        this.twoColumns = twoColumns;

        construct();
        reloadDatas(news);
    }

    private void construct() {
        // One ImageLoader per card, created before any reloadDatas call uses it.
        imageLoader = new ImageLoader(activity);

        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_news, this, true);

        newsImageView = (ImageView)findViewById(R.id.newsImageView);
        // Each scaleView call names the parent layout type of the view it resizes, RelativeLayout
        // or LinearLayout.
        FLUtils.scaleView(activity, newsImageView, FLUtils.LayoutType.RelativeLayout, twoColumns);

        LinearLayout newsParentLayout = (LinearLayout)findViewById(R.id.newsParentLayout);
        FLUtils.scaleView(activity, newsParentLayout, FLUtils.LayoutType.RelativeLayout, twoColumns);

        RelativeLayout newsRightLayout = (RelativeLayout)findViewById(R.id.newsRightLayout);
        FLUtils.scaleView(activity, newsRightLayout, FLUtils.LayoutType.RelativeLayout, twoColumns);

        newsEditorImageView = (ImageView)findViewById(R.id.newsEditorImageView);
        newsEditorTextView = (TextView)findViewById(R.id.newsEditorTextView);

        newsEditorImageView = (ImageView)findViewById(R.id.newsEditorImageView);
        FLUtils.scaleView(activity, newsEditorImageView, FLUtils.LayoutType.LinearLayout, twoColumns);

        newsEditorTextView = (TextView)findViewById(R.id.newsEditorTextView);
        FLUtils.scaleView(activity, newsEditorTextView, FLUtils.LayoutType.LinearLayout, twoColumns);

        newsDateTextView = (TextView)findViewById(R.id.newsDateTextView);
        FLUtils.scaleView(activity, newsDateTextView, FLUtils.LayoutType.RelativeLayout, twoColumns);

        newsTitleTextView = (TextView)findViewById(R.id.newsTitleTextView);
        FLUtils.scaleView(activity, newsTitleTextView, FLUtils.LayoutType.LinearLayout, twoColumns);
    }

    /**
     * Stores the item even when it is null, but a null item leaves the views showing their
     * previous content.
     */
    public void reloadDatas(FLNews news) {
        this.news = news;

        if (news != null) {
            // An empty image URL hides the view with GONE so it takes no space; a non-empty one
            // shows the view and hands the URL to the image loader.
            if (news.getImage().length() > 0) {
                newsImageView.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(news.getImage(), newsImageView, R.color.mid_gray);
            }
            else {
                newsImageView.setVisibility(View.GONE);
            }

            if (news.getEditor().getLogo().length() > 0){
                newsEditorImageView.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(news.getEditor().getLogo(), newsEditorImageView, R.color.mid_gray);
            }
            else {
                newsEditorImageView.setVisibility(View.GONE);
            }

            // Read items use mid_gray for the editor name and title, unread ones dark_gray; the
            // date keeps its own color.
            if (news.isRead()) {
                newsEditorTextView.setTextColor(getResources().getColor(R.color.mid_gray));
                newsTitleTextView.setTextColor(getResources().getColor(R.color.mid_gray));
            }
            else {
                newsEditorTextView.setTextColor(getResources().getColor(R.color.dark_gray));
                newsTitleTextView.setTextColor(getResources().getColor(R.color.dark_gray));
            }

            newsEditorTextView.setText(news.getEditor().getName());
            // FLDateUtils turns the date into a time-ago string when the card is bound; it changes
            // only when reloadDatas runs again.
            newsDateTextView.setText(FLDateUtils.getTimeAgoString(activity, news.getDate()));
            newsTitleTextView.setText(news.getTitle());
        }
    }

    /*********************************** GETTER AND SETTER ***********************************/

    public FLNews getNews() {
        return news;
    }

    /**
     * Only stores the item; unlike reloadDatas, it does not refresh any view.
     */
    public void setNews(FLNews news) {
        this.news = news;
    }
}
