/*
 * Shows a news image full screen with pinch zoom, under a navigation bar reduced to the logo and a
 * close button. Each constructor inflates the layout, which starts a background download of the
 * image, and then sets up the bar. When the task ends, the bitmap is put into the touch image view
 * with a zoom limit of four times; the bitmap is null if nothing loaded. The close button passes
 * this view to the activity's showPopupVertically with false.
 */
package galrolor.renlalor.renlalor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import galrolor.renlalor.renlalor.R;
import galrolor.renlalor.renlalor.activities.FLMainActivity;
import galrolor.renlalor.renlalor.custom.FLTouchImageView;
import galrolor.renlalor.renlalor.imageloader.ImageLoader;
import galrolor.renlalor.renlalor.models.FLNews;
import galrolor.renlalor.renlalor.utils.FLAsyncTask;
import galrolor.renlalor.renlalor.utils.FLUtils;

public class FLZoomView extends RelativeLayout {

    private FLTouchImageView zoomImageView;
    private Bitmap zoomBitmap;
    private FLMainActivity activity;
    private FLNews news;

    public FLZoomView(Context activity, AttributeSet attrs) {
        super(activity, attrs);
        this.activity = (FLMainActivity) activity;
        construct();
        initNavbar();
    }

    public FLZoomView(Context activity) {
        super(activity);
        this.activity = (FLMainActivity) activity;
        construct();
        initNavbar();
    }

    public FLZoomView(Context activity, FLNews news) {
        super(activity);
        this.activity = (FLMainActivity) activity;
        // The news is set before construct because construct starts the download that reads it.
        // The other constructors leave it null, so no image loads for them.
        this.news = news;
        construct();
        initNavbar();
    }

    private void construct(){
        LayoutInflater mInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mInflater.inflate(R.layout.view_zoom, this, true);

        zoomImageView = (FLTouchImageView) findViewById(R.id.zoomImageView);

        DownloadBitmap downloadBitmap = new DownloadBitmap();
        downloadBitmap.startTask();
    }

    private void initNavbar(){
        RelativeLayout navBackButton = (RelativeLayout) findViewById(R.id.navBackButton);
        RelativeLayout navCloseButton = (RelativeLayout) findViewById(R.id.navCloseButton);
        ImageView navBarLogo = (ImageView) findViewById(R.id.navBarLogo);
        ImageView navBarReporter = (ImageView) findViewById(R.id.navBarReporter);
        LinearLayout navRightButtonsLayout = (LinearLayout) findViewById(R.id.navRightButtonsLayout);
        TextView navRightTitleTextView = (TextView) findViewById(R.id.navRightTitleTextView);
        RelativeLayout navShareButton = (RelativeLayout) findViewById(R.id.navShareButton);

        // Only the logo and the close button stay visible. The share button is hidden here, so its
        // listener runs only if something else shows the button.
        navBackButton.setVisibility(View.GONE);
        navBarLogo.setVisibility(View.VISIBLE);
        navBarReporter.setVisibility(View.GONE);
        navRightButtonsLayout.setVisibility(View.GONE);
        navRightTitleTextView.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navBackButton.setVisibility(View.GONE);
        navCloseButton.setVisibility(View.VISIBLE);
        navShareButton.setVisibility(View.GONE);

        navShareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FLUtils.shareNews(activity, news);
            }
        });

        navCloseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showPopupVertically(false, FLZoomView.this);
            }
        });

        ((LayoutParams)(navBarLogo.getLayoutParams())).addRule(RelativeLayout.CENTER_IN_PARENT);
    }

    /**
     * Loads the zoom bitmap in doInBackground and applies it in onPostExecute, with the zoomBitmap
     * field carrying the result between the two.
     */
    class DownloadBitmap extends FLAsyncTask {

        @Override
        protected Void doInBackground(Void... params) {
            try {
                ImageLoader imageLoader = new ImageLoader(activity);
                // Only a non-empty image URL is fetched. Any exception is caught and ignored,
                // which leaves zoomBitmap null.
                if (news != null && news.getImage() != null && news.getImage().length()> 0) {
                    zoomBitmap = imageLoader.getBitmapForZoom(news.getImage());
                }
            }
            catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The image view is made to fill its parent before the bitmap is set, and 4f allows
            // zooming up to four times.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            zoomImageView.setLayoutParams(params);
            zoomImageView.setImageBitmap(zoomBitmap);
            zoomImageView.setMaxZoom(4f);
        }
    }
}
