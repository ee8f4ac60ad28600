/*
 * Builds the rows of a mixed timeline list whose items are plain Objects: ad banners, news
 * articles, several kinds of widget, and a bare fallback row. getView dispatches on the item's
 * runtime class, and for FLWidget items on the widget type. Each branch inflates a layout, fills a
 * view holder, and sizes its views through FLUtils using the twoColumns flag. The traffic widget
 * keeps one inflated view in a static field and configures its map asynchronously through geoloc,
 * which fills the googleMap field. Ligatus widgets get HTML built by ligatus and loaded into a
 * WebView. Both the map setup and the Ligatus load run only after the location permission check in
 * getView passes, or directly below Android M.
 */
package galrolor.renlalor.renlalor.adapters;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.fragments.FLTimelineFragment;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLAd;
import galrolor.renlalor.renlalor.models.FLCategory;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.models.FLSponsorise;
import galrolor.renlalor.renlalor.models.FLTop3;
import galrolor.renlalor.renlalor.models.FLWeather;
import galrolor.renlalor.renlalor.models.FLWidget;
import galrolor.renlalor.renlalor.sqlite.FLArticleDAO;
import galrolor.renlalor.renlalor.sqlite.FLWeatherDAO;
import galrolor.renlalor.renlalor.tracker.FLTracking;
import galrolor.renlalor.renlalor.utils.FLDateUtils;
import galrolor.renlalor.renlalor.utils.FLUtils;
import galrolor.renlalor.renlalor.views.FLArticleView;
import galrolor.renlalor.renlalor.views.FLMapView;
import galrolor.renlalor.renlalor.views.FLMeteoVideoView;

/**
 * Row clicks go back to the activity, through keywordAction, podcastAction and
 * showPopupVertically. Data comes from the DAO classes, and for news rows from the FLNews objects
 * in the list.
 */
public class FLTimelineAdapter extends ArrayAdapter<Object> {

    /**
     * Supplies display metrics, resources, permission checks and requests, and the fragment
     * manager used by geoloc. It is also the context for every view created in code.
     */
    private FLMainActivity activity;
    /**
     * This is the same list handed to the ArrayAdapter superclass. getView reads rows from it by
     * position, so changes to the list appear after notifyDataSetChanged.
     */
    private List<Object> items;
    /**
     * Host fragment. News rows use the large header layout only when it is an FLTimelineFragment.
     * The same holds for the two-column selection highlight, the traffic map popup and the filled
     * sponsored rows.
     */
    private Fragment fragment;
    private LayoutInflater mInflater;
    /**
     * Loads image URLs into ImageViews. Each call passes its own placeholder color or drawable.
     */
    private ImageLoader imageLoader;
    /**
     * Refreshed from the activity at the start of every getView, so header sizing uses the current
     * screen dimensions.
     */
    private DisplayMetrics metrics;
    /**
     * Shared by every adapter instance. The traffic widget is inflated and set up once for each
     * activity, and later traffic rows of that activity get this same view back, so the map
     * inside it is initialised only once while the field holds it.
     */
    private static View mapView = null;
    /**
     * Assigned only inside geoloc's map-ready callback, so it stays null until the map fragment
     * reports ready.
     */
    private GoogleMap googleMap;
    /**
     * Base horizontal spacing for top 3 rows, computed once in the constructor from 8. Title
     * margins use twice this value plus getValueInDP(10).
     */
    private int kMargin = 0;
    /**
     * Passed to every scaleView and screenRatio call so sizes follow the chosen column mode. It
     * also turns on the highlight of the selected article.
     */
    private boolean twoColumns = false;

    /**
     * Ad row views keyed by list position. When a position has an entry, the ad branch returns
     * that view instead of inflating a banner.
     */
    private HashMap<Integer, View> smartAdMap = new HashMap<>();

    /**
     * textViewResourceId only reaches the superclass. getView inflates its own layouts for every
     * kind of item.
     */
    public FLTimelineAdapter(FLMainActivity activity, int textViewResourceId, List<Object> objects, Fragment fragment, boolean twoColumns) {
        super(activity, textViewResourceId, objects);
        this.activity = activity;
        this.items = objects;
        this.fragment = fragment;
        this.mInflater = LayoutInflater.from(activity);
        this.twoColumns = twoColumns;

        this.imageLoader = new ImageLoader(activity);
        kMargin = FLUtils.getValueInDP(activity, 8);
    }

    /**
     * The instanceof chain is tested in order FLAd, FLNews, FLWidget, then anything else, and only
     * the first match runs. Listeners are set fresh for the current item each time a row is built,
     * so no click handler from an earlier item survives on the returned view.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        metrics = activity.getMetrics();

        final Object item = items.get(position);

        // Starts null on each call, and the branches below assign it.
        View vi = null;

        if (item instanceof FLAd) {
            // A banner layout is inflated only when smartAdMap holds nothing for this position.
            // The top view is scaled for the column mode, and the shadow and content layouts are
            // looked up into a banner holder.
            if (smartAdMap.get(position) == null) {
                if (vi == null || !(vi.getTag() instanceof FLNews.FLBannerViewHolder)) {
                    vi = mInflater.inflate(R.layout.adapter_banner, null);

                    FLNews.FLBannerViewHolder bannerViewHolder = new FLNews.FLBannerViewHolder();
                    bannerViewHolder.bannerTopView = vi.findViewById(R.id.bannerTopView);
                    FLUtils.scaleView(activity, bannerViewHolder.bannerTopView, FLUtils.LayoutType.LinearLayout, twoColumns);
                    bannerViewHolder.bannerShadowView = vi.findViewById(R.id.bannerShadowView);
                    bannerViewHolder.bannerContentLayout = (LinearLayout) vi.findViewById(R.id.bannerContentLayout);
                }
            }
            else {
                vi = smartAdMap.get(position);
            }

        } else if (item instanceof FLNews) {

            FLNews.FLNewsViewHolder newsViewHolder;

            // With vi still null here, this block inflates adapter_news and looks up all its
            // children. The else path reads the holder back from a tag.
            if (vi == null || !(vi.getTag() instanceof FLNews.FLNewsViewHolder)) {
                vi = mInflater.inflate(R.layout.adapter_news, null);

                newsViewHolder = new FLNews.FLNewsViewHolder();
                newsViewHolder.newsTopView = vi.findViewById(R.id.newsTopView);
                // Scaling happens once per inflation. Views without a scaleView call keep their
                // XML size, or get an explicit height later in this branch.
                FLUtils.scaleView(activity, newsViewHolder.newsTopView, FLUtils.LayoutType.LinearLayout, twoColumns);
                newsViewHolder.newsResizableLayout = (RelativeLayout) vi.findViewById(R.id.newsResizableLayout);
                FLUtils.scaleView(activity, newsViewHolder.newsResizableLayout, FLUtils.LayoutType.LinearLayout, twoColumns);
                newsViewHolder.newsShadowView = vi.findViewById(R.id.newsShadowView);
                newsViewHolder.newsKeywordsTextView = (TextView) vi.findViewById(R.id.newsKeywordsTextView);
                newsViewHolder.newsBackgroundCellView = (RelativeLayout) vi.findViewById(R.id.newsBackgroundCellView);
                newsViewHolder.newsTopVideoLayout = (RelativeLayout) vi.findViewById(R.id.newsTopVideoLayout);
                newsViewHolder.newsTopImageView = (ImageView) vi.findViewById(R.id.newsTopImageView);
                newsViewHolder.newsTopClickableVideoView = vi.findViewById(R.id.newsTopClickableVideoView);
                newsViewHolder.newsVideoImageView = (ImageView) vi.findViewById(R.id.newsVideoImageView);
                newsViewHolder.newsImageContentLayout = (RelativeLayout) vi.findViewById(R.id.newsImageContentLayout);
                FLUtils.scaleView(activity, newsViewHolder.newsImageContentLayout, FLUtils.LayoutType.LinearLayout, twoColumns);
                newsViewHolder.newsImageView = (ImageView) vi.findViewById(R.id.newsImageView);
                FLUtils.scaleView(activity, newsViewHolder.newsImageView, FLUtils.LayoutType.RelativeLayout, twoColumns);
                newsViewHolder.newsVideoCellImageView = (ImageView) vi.findViewById(R.id.newsVideoCellImageView);
                newsViewHolder.newsContentLayout = (LinearLayout) vi.findViewById(R.id.newsContentLayout);
                newsViewHolder.newsEditorImageView = (ImageView) vi.findViewById(R.id.newsEditorImageView);
                FLUtils.scaleView(activity, newsViewHolder.newsEditorImageView, FLUtils.LayoutType.LinearLayout, twoColumns);
                newsViewHolder.newsEditorTextView = (TextView) vi.findViewById(R.id.newsEditorTextView);
                FLUtils.scaleView(activity, newsViewHolder.newsEditorTextView, FLUtils.LayoutType.LinearLayout, twoColumns);
                newsViewHolder.newsRightLayout = (RelativeLayout) vi.findViewById(R.id.newsRightLayout);
                FLUtils.scaleView(activity, newsViewHolder.newsRightLayout, FLUtils.LayoutType.RelativeLayout, twoColumns);
                newsViewHolder.newsDateTextView = (TextView) vi.findViewById(R.id.newsDateTextView);
                FLUtils.scaleView(activity, newsViewHolder.newsDateTextView, FLUtils.LayoutType.LinearLayout, twoColumns);
                newsViewHolder.newsTitleTextView = (TextView) vi.findViewById(R.id.newsTitleTextView);
                FLUtils.scaleView(activity, newsViewHolder.newsTitleTextView, FLUtils.LayoutType.LinearLayout, twoColumns);
                newsViewHolder.newsSignetImageView = (ImageView) vi.findViewById(R.id.newsSignetImageView);
                // Keeps the holder on the row so a row that already carries one can skip these
                // lookups.
                vi.setTag(newsViewHolder);
            }
            else
                newsViewHolder = (FLNews.FLNewsViewHolder) vi.getTag();

            final FLNews news =  (FLNews) item;
            newsViewHolder.newsResizableLayout.setTag(news.getIdNews());

            // Clears click targets left by an earlier article. Only the RenlaLor header branch
            // shows the video overlay again.
            newsViewHolder.newsKeywordsTextView.setOnClickListener(null);
            newsViewHolder.newsTopClickableVideoView.setVisibility(View.GONE);

            // The keyword chip shows only for a non-null, non-empty keyword. Its background uses
            // the article's own red, green and blue values, and a tap hands the whole article to
            // activity.keywordAction.
            if (news.getKeyword() != null && news.getKeyword().length() > 0) {
                newsViewHolder.newsKeywordsTextView.setVisibility(View.VISIBLE);
                newsViewHolder.newsKeywordsTextView.setText(news.getKeyword());
                newsViewHolder.newsKeywordsTextView.setBackgroundColor(Color.rgb(news.getRed(), news.getGreen(), news.getBlue()));
                newsViewHolder.newsKeywordsTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.keywordAction(news);
                    }
                });
            }
            else {
                newsViewHolder.newsKeywordsTextView.setVisibility(View.GONE);
            }

            // getLogo must not return null here. A non-empty URL is loaded with mid gray as
            // placeholder, and an empty string hides the logo.
            if (news.getEditor().getLogo().length() > 0) {
                newsViewHolder.newsEditorImageView.setVisibility(View.VISIBLE);
                imageLoader.DisplayImage(news.getEditor().getLogo(), newsViewHolder.newsEditorImageView, R.color.mid_gray);
            }
            else {
                newsViewHolder.newsEditorImageView.setVisibility(View.GONE);
            }

            // Read articles get mid gray title and editor text, unread ones dark gray. Further
            // down, a premium unread header or the two-column selection can override the title
            // color.
            if (news.isRead()) {
                newsViewHolder.newsEditorTextView.setTextColor(activity.getResources().getColor(R.color.mid_gray));
                newsViewHolder.newsTitleTextView.setTextColor(activity.getResources().getColor(R.color.mid_gray));
            }
            else {
                newsViewHolder.newsTitleTextView.setTextColor(activity.getResources().getColor(R.color.dark_gray));
                newsViewHolder.newsEditorTextView.setTextColor(activity.getResources().getColor(R.color.dark_gray));
            }
            newsViewHolder.newsEditorTextView.setText(news.getEditor().getName());
            // The date is shown relative to now, as a time-ago string computed by FLDateUtils.
            newsViewHolder.newsDateTextView.setText(FLDateUtils.getTimeAgoString(activity, news.getDate()));
            newsViewHolder.newsTitleTextView.setText(news.getTitle());

            // Row height when there is no header image. Ligatus rows use the same 74 base, so an
            // ad row matches a compact news row.
            int contentHeight = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 74.0F, twoColumns)); //Hauteur de la vue par défaut

            // Reset on every call because only front-page header rows swap the date for the
            // bookmark icon.
            newsViewHolder.newsDateTextView.setVisibility(View.VISIBLE);
            newsViewHolder.newsSignetImageView.setVisibility(View.GONE);

            // The large header layout is used for RenlaLor items, front-page items, or premium
            // items with an image, and only inside FLTimelineFragment. All other cases get the
            // compact thumbnail layout. A premium item's image must be non-null.
            if ((news.getType() == FLNews.FLNewsType.FLNewsTypeRenlaLor || news.isaLaUne() || (news.isPremium() && news.getImage().length() > 0)) && (fragment instanceof FLTimelineFragment)) {
                newsViewHolder.newsBackgroundCellView.setBackgroundResource(android.R.color.white);
                newsViewHolder.newsTopImageView.setVisibility(View.VISIBLE);
                newsViewHolder.newsImageContentLayout.setVisibility(View.GONE);
                newsViewHolder.newsTopVideoLayout.setVisibility(View.VISIBLE);
                // The header image fills the full-width top area. The compact thumbnail container
                // is hidden, so only one image slot is visible.
                imageLoader.DisplayImage(news.getImage(), newsViewHolder.newsTopImageView, R.drawable.placeholder);

                // Height keeps a 155 by 320 proportion of the smaller screen side, or of a fixed
                // column width in two-column mode. Example in one column: with widthPixels 1080,
                // heightPixels 1920 and getValueInDP(activity, 320) returning 640, height = 1080 *
                // 155 / 640 = 261 by integer division.
                int width = twoColumns ? FLUtils.getValueInDP(activity, 320) : metrics.widthPixels;
                int height = Math.min(width, metrics.heightPixels) * 155 / FLUtils.getValueInDP(activity, 320); //Ratio de 155 / 320

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newsViewHolder.newsTopVideoLayout.getLayoutParams();
                // The computed height goes through getValueInDP again before it becomes the layout
                // height. The video layout and the image inside it receive the same value.
                params.height = FLUtils.getValueInDP(activity, height);
                newsViewHolder.newsTopVideoLayout.requestLayout();

                RelativeLayout.LayoutParams topImageParams = (RelativeLayout.LayoutParams) newsViewHolder.newsTopImageView.getLayoutParams();
                topImageParams.height = FLUtils.getValueInDP(activity, height);
                newsViewHolder.newsTopImageView.requestLayout();

                // A header row is the default content height plus the image height, so the title
                // area below the image keeps its usual size.
                contentHeight = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 74.0F, twoColumns) + height); //Hauteur de la vue par défaut + la hauteur de l'image
                // The play badge over the header image is hidden only for text articles. Every
                // other type shows it.
                newsViewHolder.newsVideoImageView.setVisibility(news.getType() == FLNews.FLNewsType.FLNewsTypeText ? View.GONE : View.VISIBLE);

                // Only RenlaLor items get the clickable overlay that starts the podcast.
                if (news.getType() == FLNews.FLNewsType.FLNewsTypeRenlaLor) {
                    newsViewHolder.newsTopClickableVideoView.setVisibility(View.VISIBLE);
                    newsViewHolder.newsTopClickableVideoView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.podcastAction(news);
                        }
                    });
                }

                if (news.isPremium() && !news.isRead()) {
                    newsViewHolder.newsTitleTextView.setTextColor(activity.getResources().getColor(R.color.app));
                }

                // A front-page article shows the bookmark icon in place of its date.
                if (news.isaLaUne()) {
                    newsViewHolder.newsSignetImageView.setVisibility(View.VISIBLE);
                    newsViewHolder.newsDateTextView.setVisibility(View.GONE);
                }
            }
            else {
                // Compact layout: no header image. A thumbnail appears only when the image URL is
                // non-empty.
                newsViewHolder.newsTopImageView.setVisibility(View.GONE);
                newsViewHolder.newsTopVideoLayout.setVisibility(View.GONE);
                // getImage must be non-null here as well. An empty string hides the whole
                // thumbnail container, video badge included.
                if (news.getImage().length() > 0) {
                    newsViewHolder.newsImageContentLayout.setVisibility(View.VISIBLE);
                    imageLoader.DisplayImage(news.getImage(), newsViewHolder.newsImageView, R.drawable.placeholder);
                    // The small video badge on the thumbnail follows the same rule as the header
                    // badge: hidden only for text articles.
                    newsViewHolder.newsVideoCellImageView.setVisibility(news.getType() == FLNews.FLNewsType.FLNewsTypeText ? View.GONE : View.VISIBLE);
                }
                else {
                    newsViewHolder.newsImageContentLayout.setVisibility(View.GONE);
                }
                newsViewHolder.newsBackgroundCellView.setBackgroundResource(android.R.color.white);
            }


            // Height is applied last, once contentHeight holds either the compact default or the
            // header sum.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams ) newsViewHolder.newsResizableLayout.getLayoutParams();
            p.height = contentHeight;
            newsViewHolder.newsResizableLayout.requestLayout();

            // Base colors for every news cell (title and editor keep their read / premium colors
            // set above). In two-column mode, the selected article then switches to white text on
            // mid gray.
            newsViewHolder.newsBackgroundCellView.setBackgroundColor(Color.WHITE);
            newsViewHolder.newsDateTextView.setTextColor(activity.getResources().getColor(R.color.mid_gray));

            // The highlight needs an FLTimelineFragment, because the selected article id comes
            // from it. With any other host fragment, two-column rows keep the base colors.
            if (twoColumns) {
                FLTimelineFragment timelineFragment = null;
                if (fragment instanceof FLTimelineFragment) {
                    timelineFragment = (FLTimelineFragment) fragment;
                }

                // Matching is by article id. The highlight overrides the read, unread and premium
                // title colors set earlier.
                if (timelineFragment != null && news.getIdNews() == timelineFragment.getCurrentSelected()) {
                    newsViewHolder.newsBackgroundCellView.setBackgroundColor(activity.getResources().getColor(R.color.mid_gray));
                    newsViewHolder.newsEditorTextView.setTextColor(Color.WHITE);
                    newsViewHolder.newsDateTextView.setTextColor(Color.WHITE);
                    newsViewHolder.newsTitleTextView.setTextColor(Color.WHITE);
                }
            }
        } else if (item instanceof FLWidget) {

            FLWidget widget = (FLWidget) item;

            // The top 3 widget is rebuilt from scratch on every call: it inflates a layout,
            // queries FLArticleDAO and creates its rows in code.
            if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeTop3) {
                vi = mInflater.inflate(R.layout.widget_top3, null);

                // Queried each time this row is built, so the titles and read flags follow
                // whatever FLArticleDAO returns now.
                final ArrayList<FLTop3> top3Array = FLArticleDAO.top3(activity);

                // Rows are filled only when the list is non-null with exactly three entries.
                // Otherwise the inflated widget_top3 layout is returned with no rows added.
                if (top3Array != null && top3Array.size() == 3) {

                    FLTop3.FLTop3ViewHolder top3ViewHolder = new FLTop3.FLTop3ViewHolder();
                    top3ViewHolder.widgetTopTop3View = vi.findViewById(R.id.widgetTopTop3View);
                    FLUtils.scaleView(activity, top3ViewHolder.widgetTopTop3View, FLUtils.LayoutType.LinearLayout, twoColumns);
                    top3ViewHolder.widgetTop3Layout = (RelativeLayout) vi.findViewById(R.id.widgetTop3Layout);
                    FLUtils.scaleView(activity, top3ViewHolder.widgetTop3Layout, FLUtils.LayoutType.LinearLayout, twoColumns);
                    top3ViewHolder.widgetTop3ShadowView = vi.findViewById(R.id.widgetTop3ShadowView);
                    top3ViewHolder.widgetTop3ParentLayout = (LinearLayout) vi.findViewById(R.id.widgetTop3ParentLayout);
                    top3ViewHolder.widgetTop3ContentLayout = (LinearLayout) vi.findViewById(R.id.widgetTop3ContentLayout);
                    // Cleared first so that the three rows and two separators added below are the
                    // only children.
                    top3ViewHolder.widgetTop3ContentLayout.removeAllViews();

                    // i runs from 1 to 3. It is the rank printed in the number label, and i - 1
                    // indexes top3Array and becomes the row's tag.
                    for (int i = 1 ; i <= 3 ; i++) {

                        FLTop3 top3 = top3Array.get(i - 1);

                        // Each row spans the full width and is 44 units tall, scaled through
                        // screenRatio and then getValueInDP. The separators use the same path from
                        // 1 unit.
                        LinearLayout.LayoutParams paramsParent = new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 44.0F, twoColumns)));

                        RelativeLayout.LayoutParams paramsTextView = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        // The rank number sits kMargin in from the left edge.
                        paramsTextView.setMargins(kMargin, 0, 0, 0);

                        LinearLayout.LayoutParams paramsSeparator = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 1.0F, twoColumns)));
                        // Separators are inset by kMargin on both sides, so they do not touch the
                        // widget edges.
                        paramsSeparator.setMargins(kMargin, 0, kMargin, 0);

                        RelativeLayout.LayoutParams paramsTitleTextView = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);
                        // The title is inset equally on both sides to clear the rank on the left
                        // and the accessory image on the right. Example: with kMargin 16 and
                        // getValueInDP(activity, 10) returning 20, each side gets 16 * 2 + 20 =
                        // 52.
                        paramsTitleTextView.setMargins(kMargin * 2 + FLUtils.getValueInDP(activity, 10), 0, kMargin * 2 + FLUtils.getValueInDP(activity, 10), 0);

                        RelativeLayout.LayoutParams paramsAccessoryView = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        paramsAccessoryView.setMargins(0, 0, kMargin, 0);
                        // Pins the accessory image to the right edge, centred vertically, kMargin
                        // in from the edge.
                        paramsAccessoryView.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        paramsAccessoryView.addRule(RelativeLayout.CENTER_VERTICAL);

                        RelativeLayout parentRelativeLayout = new RelativeLayout(activity);
                        parentRelativeLayout.setLayoutParams(paramsParent);

                        TextView numberTextView = new TextView(activity);
                        numberTextView.setTextColor(Color.WHITE);
                        // Concatenating with an empty string turns the rank int into text.
                        numberTextView.setText(i + "");
                        numberTextView.setGravity(Gravity.CENTER_VERTICAL);
                        numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, (float) 12, twoColumns));
                        numberTextView.setTypeface(Typeface.DEFAULT_BOLD);
                        numberTextView.setLayoutParams(paramsTextView);
                        parentRelativeLayout.addView(numberTextView);

                        TextView titleTextView = new TextView(activity);
                        // Read entries are mid gray and unread ones white, on the widget's own
                        // background.
                        titleTextView.setTextColor(top3.isRead() ? activity.getResources().getColor(R.color.mid_gray) : activity.getResources().getColor(android.R.color.white));
                        titleTextView.setText(top3.getTitle());
                        // Long titles wrap to at most two lines, then end in an ellipsis.
                        titleTextView.setMaxLines(2);
                        titleTextView.setEllipsize(TextUtils.TruncateAt.END);
                        titleTextView.setGravity(Gravity.CENTER_VERTICAL);
                        titleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, FLUtils.screenRatio(activity, (float) 12, twoColumns));
                        titleTextView.setTypeface(Typeface.DEFAULT_BOLD);
                        titleTextView.setLayoutParams(paramsTitleTextView);

                        parentRelativeLayout.addView(titleTextView);

                        ImageView accessoryImageView = new ImageView(activity);
                        accessoryImageView.setBackgroundResource(R.drawable.accessory);
                        accessoryImageView.setLayoutParams(paramsAccessoryView);
                        parentRelativeLayout.addView(accessoryImageView);
                        top3ViewHolder.widgetTop3ContentLayout.addView(parentRelativeLayout);

                        // Separators go only after the first and second rows, so none trails the
                        // third.
                        if (i < 3) {
                            View separatorView = new View(activity);
                            separatorView.setBackgroundResource(android.R.color.white);
                            separatorView.setLayoutParams(paramsSeparator);
                            top3ViewHolder.widgetTop3ContentLayout.addView(separatorView);
                        }

                        // The tag is an Integer index, unboxed by the cast in the click handler.
                        parentRelativeLayout.setTag(i - 1);
                        parentRelativeLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The loop variable i is not effectively final, so the anonymous
                                // listener cannot capture it. The index travels through the view
                                // tag instead.
                                int position = (int) view.getTag();

                                FLArticleView articleView = null;

                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                        ViewGroup.LayoutParams.MATCH_PARENT,
                                        ViewGroup.LayoutParams.MATCH_PARENT);

                                // Marking read happens only the first time. The in-memory flag
                                // changes, the change is persisted with the article id, and then
                                // the timeline list is refreshed.
                                if (!top3Array.get(position).isRead()) {
                                    top3Array.get(position).setRead(true);

                                    FLArticleDAO.readNewsWithId(activity, top3Array.get(position).getIdNews());

                                    // The refresh rebuilds visible rows. This widget then queries
                                    // FLArticleDAO again, so the tapped title can show its read
                                    // color.
                                    if (fragment instanceof FLTimelineFragment) {
                                        ((FLTimelineFragment) fragment).getAdapter().notifyDataSetChanged();
                                    }
                                }

                                // Outside the timeline the article opens with no timeline fragment.
                                articleView = new FLArticleView(activity, top3Array.get(position).getIdNews(), fragment instanceof FLTimelineFragment ? (FLTimelineFragment) fragment : null, FLUtils.FLArticleViewSource.FLArticleViewSourceTop3);

                                // The article view fills the popup container.
                                articleView.setLayoutParams(params);

                                // The article opens in a vertical popup whether or not it was
                                // already read.
                                activity.showPopupVertically(true, articleView);
                            }
                        });
                    }
                }
            } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeTrafic) {

                // A new traffic view is built when none is stored, or when the stored one belongs
                // to a different activity context, for example after recreation. Otherwise the
                // stored view comes back as is, with its already configured map.
                if (mapView == null || mapView.getContext() != activity) {
                    try {
                        vi = mInflater.inflate(R.layout.widget_traffic, null);
                        // Tracked only when a new traffic view is built, not each time the stored
                        // view is reused.
                        FLTracking.trackView(activity, "trafic");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // The map is set up if either fine or coarse location is granted. If
                            // neither is, only fine location is requested, and geoloc is skipped
                            // in this call.
                            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                                activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, activity.requestCodePermissionLocation);
                            } else {
                                geoloc();
                            }
                        } else {
                            // Below Android M, permissions are granted at install, so the map is
                            // set up directly.
                            geoloc();
                        }

                        // Reached only if both inflation and geoloc finished without throwing. If
                        // geoloc threw, vi keeps the traffic layout for this row, but mapView is
                        // not updated, so the next traffic row builds anew.
                        mapView = vi;
                    } catch (Exception e) {
                        // Inflation failed (the map fragment's id already taken): the row is
                        // left empty.
                        if (vi == null) {
                            vi = mInflater.inflate(R.layout.adapter_trafic, null);
                        }
                    }
                } else {
                    vi = mapView;
                }

                // A fresh holder is made on every call, including for the stored view, and the
                // click listener is set again.
                FLWidget.FLTrafficViewHolder trafficViewHolder = new FLWidget.FLTrafficViewHolder();
                int margin = FLUtils.getValueInDP(activity, 6);
                trafficViewHolder.widgetTrafficTopView = vi.findViewById(R.id.widgetTrafficTopView);
                // When vi lacks widgetTrafficTopView, the row is returned without sizing or a
                // click handler.
                if (trafficViewHolder.widgetTrafficTopView != null) {
                    // Top spacing comes from 6, and the content height from 165; both are scaled
                    // through screenRatio for the column mode.
                    trafficViewHolder.widgetTrafficTopView.getLayoutParams().height = FLUtils.screenRatio(activity, margin, twoColumns);
                    int height = FLUtils.getValueInDP(activity, 165 + 0);
                    trafficViewHolder.widgetTrafficContentLayout = (RelativeLayout) vi.findViewById(R.id.widgetTrafficContentLayout);
                    trafficViewHolder.widgetTrafficContentLayout.getLayoutParams().height = FLUtils.screenRatio(activity, height, twoColumns);
                    trafficViewHolder.widgetTrafficShadowView = vi.findViewById(R.id.widgetTrafficShadowView);
                    trafficViewHolder.widgetTrafficMapParent = (RelativeLayout) vi.findViewById(R.id.widgetTrafficMapParent);
                    trafficViewHolder.widgetTrafficClickableView = vi.findViewById(R.id.widgetTrafficClickableView);
                    // A transparent clickable view over the map takes the taps, so touches open
                    // the popup instead of moving the small map.
                    trafficViewHolder.widgetTrafficClickableView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.MATCH_PARENT);

                            // The full map popup needs an FLTimelineFragment. With any other host
                            // fragment, the tap does nothing.
                            if (fragment instanceof FLTimelineFragment) {
                                // This local FLMapView is a new popup view. It is unrelated to the
                                // static mapView field, which it shadows inside this block.
                                FLMapView mapView = new FLMapView(activity, (FLTimelineFragment) fragment);
                                mapView.setLayoutParams(params);
                                activity.showPopupVertically(true, mapView);
                            }
                        }
                    });
                }

            } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSource) {
                // The source widget only inflates and scales its views. No data is bound, so it
                // shows whatever text its layout defines.
                vi = mInflater.inflate(R.layout.widget_source, null);
                FLNews.FLSourceViewHolder sourceViewHolder = new FLNews.FLSourceViewHolder();
                sourceViewHolder.sourceTopView = vi.findViewById(R.id.sourceTopView);
                FLUtils.scaleView(activity, sourceViewHolder.sourceTopView, FLUtils.LayoutType.LinearLayout, twoColumns);
                sourceViewHolder.widgetSourceParentLayout = (RelativeLayout) vi.findViewById(R.id.widgetSourceParentLayout);
                FLUtils.scaleView(activity, sourceViewHolder.widgetSourceParentLayout, FLUtils.LayoutType.LinearLayout, twoColumns);
                sourceViewHolder.widgetSourceShadow = vi.findViewById(R.id.widgetSourceShadow);
                sourceViewHolder.widgetSourceContentLayout = (RelativeLayout) vi.findViewById(R.id.widgetSourceContentLayout);
                sourceViewHolder.widgetSourceTextView = (TextView) vi.findViewById(R.id.widgetSourceTextView);
                FLUtils.scaleView(activity, sourceViewHolder.widgetSourceTextView, FLUtils.LayoutType.RelativeLayout, twoColumns);
            } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeWeather) {
                vi = mInflater.inflate(R.layout.widget_meteo, null);

                // The weather comes from FLWeatherDAO on every build, and its red, green and blue
                // values colour the widget background. weather must not be null here.
                FLWeather weather = FLWeatherDAO.weather(activity);

                FLWidget.FLWeatherViewHolder weatherViewHolder = new FLWidget.FLWeatherViewHolder();
                weatherViewHolder.widgetMeteoTopView = vi.findViewById(R.id.widgetMeteoTopView);
                FLUtils.scaleView(activity, weatherViewHolder.widgetMeteoTopView, FLUtils.LayoutType.LinearLayout, twoColumns);
                weatherViewHolder.widgetMeteoShadow = vi.findViewById(R.id.widgetMeteoShadow);
                weatherViewHolder.widgetMeteoContentLayout = (RelativeLayout) vi.findViewById(R.id.widgetMeteoContentLayout);
                weatherViewHolder.widgetMeteoContentLayout.setBackgroundColor(Color.rgb(weather.getRed(), weather.getGreen(), weather.getBlue()));
                weatherViewHolder.widgetMeteoView = (FLMeteoVideoView) vi.findViewById(R.id.widgetMeteoView);
                // The weather is handed to the custom meteo view, which renders it for the column
                // mode.
                weatherViewHolder.widgetMeteoView.loadWeather(weather, twoColumns);
            } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus1 ||
                    widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus2 ||
                    widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus3 ||
                    widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus4 ||
                    widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus5) {
                // Covers all five Ligatus widget types. They share one layout and differ only in
                // the tag and script that ligatus picks.
                vi = mInflater.inflate(R.layout.widget_ligatus, null);

                FLWidget.FLLigatusViewHolder ligatusViewHolder = new FLWidget.FLLigatusViewHolder();
                ligatusViewHolder.widgetLigatusShadow = vi.findViewById(R.id.widgetLigatusShadow);
                ligatusViewHolder.widgetLigatusLayout = (RelativeLayout) vi.findViewById(R.id.widgetLigatusLayout);

                // Same height as a compact news row, so ads blend into the list.
                LinearLayout.LayoutParams p = (LinearLayout.LayoutParams ) ligatusViewHolder.widgetLigatusLayout.getLayoutParams();
                p.height = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 74.0F, twoColumns));
                ligatusViewHolder.widgetLigatusLayout.requestLayout();

                ligatusViewHolder.widgetLigatusContentLayout = (RelativeLayout) vi.findViewById(R.id.widgetLigatusContentLayout);
                ligatusViewHolder.widgetLigatusWebView = (WebView) vi.findViewById(R.id.widgetLigatusWebView);
                // The default clients keep page loads inside the WebView. ligatus later swaps in
                // its own WebViewClient, which sends http and https links outward.
                ligatusViewHolder.widgetLigatusWebView.setWebChromeClient(new WebChromeClient());
                ligatusViewHolder.widgetLigatusWebView.setWebViewClient(new WebViewClient());
                // The ad markup depends on scripts, so JavaScript must be on. Scripts may also
                // open windows without a user gesture.
                ligatusViewHolder.widgetLigatusWebView.getSettings().setJavaScriptEnabled(true);
                ligatusViewHolder.widgetLigatusWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // Both checks ask for fine location. When it is missing, fine location is
                    // requested under the widget request code, and the WebView is left empty in
                    // this call.
                    if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, activity.requestCodePermissionLocationWidget);
                    } else {
                        ligatus(widget, ligatusViewHolder);
                    }
                } else {
                    // Below Android M, location was granted at install, so the ad loads straight
                    // away.
                    ligatus(widget, ligatusViewHolder);
                }
            } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite1 ||
                    widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite2 ||
                    widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite3) {
                // The layout is inflated for every sponsored type. It is filled only inside an
                // FLTimelineFragment with a current category; otherwise it is returned as
                // inflated.
                vi = mInflater.inflate(R.layout.widget_sponsorise, null);

                if (fragment instanceof FLTimelineFragment) {
                    FLCategory category = ((FLTimelineFragment) fragment).getCurrentCategory();
                    if (category != null) {
                        // This maps the three sponsored types to priorities 1 to 3, provided they
                        // are declared consecutively in that order. Example: Priorite2 has an
                        // ordinal one above Priorite1, giving priority 1 + 1 = 2.
                        int priority = widget.getType().ordinal() + 1 - FLWidget.FLWidgetType.FLWidgetTypeSponsorisePriorite1.ordinal();
                        int catId = category.getIdCategory();
                        // Picks a random sponsored entry for the category and priority, and may
                        // return null. The title, image and click handler below each fall back to
                        // app resources in that case.
                        final FLSponsorise sponsorise = FLArticleDAO.randomSponsoriseWithIdCategory(activity, catId, priority);

                        FLWidget.FLSponsoriseViewHolder sponsoriseViewHolder = new FLWidget.FLSponsoriseViewHolder();

                        sponsoriseViewHolder.sponsoriseTitleTextView = (TextView) vi.findViewById(R.id.sponsoriseTitleTextView);
                        sponsoriseViewHolder.sponsoriseImageView = (ImageView) vi.findViewById(R.id.sponsoriseImageView);
                        FLUtils.scaleView(activity, sponsoriseViewHolder.sponsoriseImageView, FLUtils.LayoutType.LinearLayout, twoColumns);
                        sponsoriseViewHolder.sponsoriseBackgroundCellView = (LinearLayout) vi.findViewById(R.id.sponsoriseBackgroundCellView);
                        sponsoriseViewHolder.sponsoriseResizableLayout = (RelativeLayout) vi.findViewById(R.id.sponsoriseResizableLayout);

                        sponsoriseViewHolder.sponsoriseTitleTextView.setText(sponsorise != null ? sponsorise.getTitle() : activity.getResources().getString(R.string.sponsorise_title));
                        int height = FLUtils.getValueInDP(activity, FLUtils.screenRatio(activity, 67.0F, twoColumns));

                        // The remote image is used only when the entry exists and has a non-empty
                        // URL. In every other case the bundled placeholder drawable is shown.
                        if (sponsorise != null && sponsorise.getImage() != null && sponsorise.getImage().length() > 0) {
                            imageLoader.DisplayImage(sponsorise.getImage(), sponsoriseViewHolder.sponsoriseImageView, R.color.light_gray);
                        }
                        else {
                            sponsoriseViewHolder.sponsoriseImageView.setImageResource(R.drawable.sponsorise_placeholder);
                        }

                        sponsoriseViewHolder.sponsoriseBackgroundCellView.setBackgroundResource(R.color.light_gray);

                        // Height comes from 67, scaled through screenRatio and getValueInDP,
                        // independent of the news row height.
                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams ) sponsoriseViewHolder.sponsoriseResizableLayout.getLayoutParams();
                        p.height = height;

                        sponsoriseViewHolder.sponsoriseResizableLayout.requestLayout();

                        sponsoriseViewHolder.sponsoriseResizableLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // A tap opens the entry's link if it is non-empty. Otherwise it
                                // opens the default sponsored link from resources.
                                if (sponsorise != null && sponsorise.getLink() != null && sponsorise.getLink().length() > 0) {
                                    FLUtils.webAction(activity, sponsorise.getLink());
                                }
                                else {
                                    FLUtils.webAction(activity, activity.getResources().getString(R.string.sponsorise_link));
                                }
                            }
                        });
                    }
                }
            }
        } else {
            // Any item that is not FLAd, FLNews or FLWidget gets the plain adapter_trafic layout,
            // tagged with an empty ViewHolder.
            if (vi == null || !(vi.getTag() instanceof ViewHolder)) {
                vi = mInflater.inflate(R.layout.adapter_trafic, null);

                ViewHolder viewHolder = new ViewHolder();
                vi.setTag(viewHolder);
            }
            else {
                ViewHolder viewHolder = (ViewHolder) vi.getTag();
            }
        }

        // The row as built or fetched by the branch that matched.
        return vi;
    }

    /**
     * Empty marker class. It exists only so fallback rows can be recognised by their tag type.
     */
    static class ViewHolder {
    }

    /**
     * Configures the traffic map. It is called right after widget_traffic is inflated, and only
     * when permission is granted or the device is below Android M. It finds the map fragment by id
     * through the activity's support fragment manager. If that returns null, the call throws into
     * getView's try block.
     */
    private void geoloc() {
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.widgetTrafficMap);
        // The map arrives later on the main thread, so any camera or UI setup must wait for this
        // callback.
        mapFragment.getMapAsync(new OnMapReadyCallback() {

            @Override
            public void onMapReady(GoogleMap gMap) {
                googleMap = gMap;
                // setMyLocationEnabled throws a SecurityException without a location permission,
                // so either grant is checked again here before it is called.
                if (googleMap != null && (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    googleMap.setMyLocationEnabled(true);
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    googleMap.getUiSettings().setCompassEnabled(true);
                    googleMap.getUiSettings().setZoomControlsEnabled(false);
                    googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                    // The map shows the live traffic layer and the blue location dot. Compass is
                    // on; zoom buttons and the my-location button are off, leaving the map as a
                    // static preview.
                    googleMap.setTrafficEnabled(true);

                    // The starting camera target and zoom come from string resources. Each must
                    // parse as a float, or Float.parseFloat throws NumberFormatException.
                    String zoomString = activity.getResources().getString(R.string.map_location_zoom);
                    String latString = activity.getResources().getString(R.string.map_location_lat);
                    String lonString = activity.getResources().getString(R.string.map_location_lon);

                    float zoom = Float.parseFloat(zoomString);
                    float lat = Float.parseFloat(latString);
                    float lon = Float.parseFloat(lonString);

                    LatLng latLng = new LatLng(lat, lon);

                    // The camera jumps straight to the resource position with no animation. It
                    // does not follow the user's location.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, zoom));
                }
            }
        });
    }

    // Gère les Ligatus.
    public void ligatus(FLWidget widget, FLWidget.FLLigatusViewHolder viewHolder) {

        // Dernière position GPS connue
        LocationManager mgr = (LocationManager) activity.getSystemService(FLMainActivity.LOCATION_SERVICE);
        // Uses only the GPS provider's cached fix. It performs no new location request, so it can
        // be null on a device that has never had a GPS fix.
        Location location = mgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);

        // Without a fix, both coordinates stay 0.0 and are written into the page as the text
        // "0.0".
        Double lat = 0.0;
        Double lon = 0.0;

        if(location != null) {
            lat = location.getLatitude();
            lon = location.getLongitude();
        }

        // Builds an inline script that defines ligDataObj. It carries the advertising id, app
        // name, package name, device model and name, a fixed page category, and the coordinates,
        // all as JavaScript string literals.
        String jsDataLig="";
        jsDataLig = jsDataLig + "<script type=\"text/javascript\">";
        jsDataLig = jsDataLig + " var ligDataObj = new Object();";
        // The advertising id from the activity is prefixed with AAID-ID- before it is quoted.
        jsDataLig = jsDataLig + " ligDataObj.id = \"AAID-ID-" + activity.getAdId() + "\";";
        jsDataLig = jsDataLig + " ligDataObj.name = \"" + activity.getString(R.string.app_name) + "\";";
        jsDataLig = jsDataLig + " ligDataObj.bundle = \"" + activity.getPackageName() + "\";";
        jsDataLig = jsDataLig + " ligDataObj.privacypolicy = \"0\" ;";
        jsDataLig = jsDataLig + " ligDataObj.pagecat = [\"IAB12-3\"];";
        jsDataLig = jsDataLig + " ligDataObj.model = \"" + FLUtils.getDeviceModel() + " " + FLUtils.getDeviceName() + "\";";
        jsDataLig = jsDataLig + " ligDataObj.content = \"\";";
        jsDataLig = jsDataLig + " ligDataObj.lat = \"" + lat + "\";";
        jsDataLig = jsDataLig + " ligDataObj.lon = \"" + lon + "\";";
        jsDataLig = jsDataLig + " </script>";
        jsDataLig = jsDataLig + "\n";


        String tagLigatus="";
        String scriptLigatus="";

        // Détermine le Ligatus à charger.
        if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus1) {
            tagLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_tag_tablette_0 : R.string.ligatus_tag_mobile_0);
            scriptLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_script_tablette_0 : R.string.ligatus_script_mobile_0);
        } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus2) {
            tagLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_tag_tablette_1 : R.string.ligatus_tag_mobile_1);
            scriptLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_script_tablette_1 : R.string.ligatus_script_mobile_1);
        } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus3) {
            tagLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_tag_tablette_2 : R.string.ligatus_tag_mobile_2);
            scriptLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_script_tablette_2 : R.string.ligatus_script_mobile_2);
        } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus4) {
            tagLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_tag_tablette_3 : R.string.ligatus_tag_mobile_3);
            scriptLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_script_tablette_3 : R.string.ligatus_script_mobile_3);
        } else if (widget.getType() == FLWidget.FLWidgetType.FLWidgetTypeLigatus5) {
            tagLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_tag_tablette_4 : R.string.ligatus_tag_mobile_4);
            scriptLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_script_tablette_4 : R.string.ligatus_script_mobile_4);
        } else {
            // Any other widget type falls back to the pair at index 0.
            tagLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_tag_tablette_0 : R.string.ligatus_tag_mobile_0);
            scriptLigatus = activity.getResources().getString(FLUtils.isTablet(activity) ? R.string.ligatus_script_tablette_0 : R.string.ligatus_script_mobile_0);
        }

        // Construit le flux.
        String ligatusWidget ="<html>" +
                "<head>" +
                "<style>" +
                "*{" +
                "-webkit-touch-callout:none;" +
                "-webkit-user-select:none;" +
                "margin:0px;" +
                "padding:0px}" +
                "</style>" +
                "</head>" +
                "<body>" +
                "<div id=\"";
        // The container div comes first, then the ligDataObj script, then the external script.
        // Inline and external scripts without async run in document order, so ligDataObj already
        // exists when the external script runs.
        ligatusWidget += tagLigatus;
        ligatusWidget += "\"></div>";
        ligatusWidget += jsDataLig;
        ligatusWidget += "<script language=\"javascript\" src=\"";
        ligatusWidget += scriptLigatus;
        ligatusWidget += "\"></script>" +
                "</body>" +
                "</html>";

        // The page is loaded from a string as UTF-8 HTML, so no base URL is set.
        viewHolder.widgetLigatusWebView.loadData(ligatusWidget, "text/html", "utf-8");

        // Set after loadData, and it replaces the default client from getView. It applies to later
        // navigations inside the ad, such as taps on its links.
        viewHolder.widgetLigatusWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean result = false;
                // http and https links are handed to FLUtils.webAction, and returning true stops
                // the WebView from loading them itself. Any other scheme returns false and is left
                // to the WebView.
                if (url.startsWith("http://") || url.startsWith("https://")) {
                    FLUtils.webAction(activity, url);
                    result = true;
                }

                return result;
            }
        });
    }
}
